package com.cynotor.wasup.common.domain.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LongToStringConverterTest {

    private final LongToStringConverter converter = new LongToStringConverter();

    @Test
    void idsRoundTripAsCommaSeparatedLongs() {
        List<Long> ids = Arrays.asList(1L, 22L, 333L);

        String column = converter.convertToDatabaseColumn(ids);
        List<Long> back = converter.convertToEntityAttribute(column);

        assertEquals("1,22,333", column);
        assertEquals(ids, back);
        assertEquals(Long.class, back.get(0).getClass());
    }

    @Test
    void emptyListIsStoredAsEmptyStringAndReadBackEmpty() {
        String column = converter.convertToDatabaseColumn(new ArrayList<>());

        assertEquals("", column);
        assertEquals(new ArrayList<Long>(), converter.convertToEntityAttribute(column));
    }
}
