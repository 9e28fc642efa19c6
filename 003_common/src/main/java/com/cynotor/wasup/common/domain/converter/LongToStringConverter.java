package com.cynotor.wasup.common.domain.converter;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores a list of ids as "1,2,3". An empty list is stored as "" and a null list as null.
 */
@Converter
public class LongToStringConverter implements AttributeConverter<List<Long>, String> {

    @Override
    public String convertToDatabaseColumn(List<Long> attribute) {
        if (attribute == null) {
            return null;
        }
        return StringUtils.join(attribute, ",");
    }

    @Override
    public List<Long> convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }

        List<Long> list = new ArrayList<>();
        for (String id : StringUtils.split(dbData, ",")) {
            list.add(Long.valueOf(id.trim()));
        }
        return list;
    }
}
