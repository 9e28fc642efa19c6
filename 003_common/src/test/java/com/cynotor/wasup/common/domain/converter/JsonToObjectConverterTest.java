package com.cynotor.wasup.common.domain.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonToObjectConverterTest {

    @Test
    void mapOfIdListsRoundTripsWithLongKeysAndElements() {
        JsonToObjectConverter converter = new JsonToObjectConverter();
        HashMap<Long, List<Long>> map = new HashMap<>();
        map.put(3L, Arrays.asList(1L, 2L));
        map.put(7L, Arrays.asList(5L));

        HashMap<Long, List<Long>> back = converter.convertToEntityAttribute(converter.convertToDatabaseColumn(map));

        assertEquals(map, back);
        assertTrue(back.containsKey(3L));
        assertTrue(back.get(3L).contains(2L));
    }
}
