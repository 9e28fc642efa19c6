/*
 * Converts text to a DBType by upper-casing it, so "mysql" becomes MYSQL; unknown names throw
 * IllegalArgumentException.
 */
package com.cynotor.wasup.common.domain.converter;

import com.cynotor.wasup.common.domain.enums.DBType;

import java.beans.PropertyEditorSupport;

public class DBTypeConverter extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        setValue(DBType.valueOf(text.toUpperCase()));
    }
}
