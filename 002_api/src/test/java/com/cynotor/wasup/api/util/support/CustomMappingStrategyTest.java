package com.cynotor.wasup.api.util.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvBindByPosition;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CustomMappingStrategyTest {

    public static class Row {
        @CsvBindByPosition(position = 1)
        @CsvBindByName(column = "Message")
        private String message;

        @CsvBindByPosition(position = 0)
        @CsvBindByName(column = "ID")
        private Long id;

        private String notWritten;

        Row(Long id, String message) {
            this.id = id;
            this.message = message;
            this.notWritten = "x";
        }
    }

    @Test
    void headerNamesFollowThePositions() throws Exception {
        CustomMappingStrategy<Row> mappingStrategy = new CustomMappingStrategy<>();
        mappingStrategy.setType(Row.class);
        StringWriter out = new StringWriter();

        StatefulBeanToCsv<Row> writer = new StatefulBeanToCsvBuilder<Row>(out)
                .withMappingStrategy(mappingStrategy)
                .build();
        writer.write(Arrays.asList(new Row(1L, "first"), new Row(2L, "second")));

        assertEquals("\"ID\",\"Message\"\n\"1\",\"first\"\n\"2\",\"second\"\n", out.toString());
    }
}
