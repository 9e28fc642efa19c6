/*
 * Contract for enums exposed as a key and display-value string pair.
 */
package com.cynotor.wasup.common.domain.enums;

public interface EnumModel {

    String getKey();

    String getValue();
}
