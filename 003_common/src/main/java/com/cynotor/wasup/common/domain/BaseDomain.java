/*
 * Serializable base for domain classes. Jackson skips the Hibernate proxy properties
 * hibernateLazyInitializer and handler, and toString prints every field by reflection, one per
 * line.
 */
package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class BaseDomain implements Serializable {
	
	@Override
	public String toString() {

		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
