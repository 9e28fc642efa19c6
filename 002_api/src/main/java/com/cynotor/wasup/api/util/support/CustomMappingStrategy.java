package com.cynotor.wasup.api.util.support;

import com.opencsv.bean.BeanField;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.CsvBindByName;
import com.opencsv.exceptions.CsvRequiredFieldEmptyException;

/**
 * Writes columns in @CsvBindByPosition order under a header line taken from @CsvBindByName.
 */
public class CustomMappingStrategy<T> extends ColumnPositionMappingStrategy<T> {

    @Override
    public String[] generateHeader(T bean) throws CsvRequiredFieldEmptyException {
        // The parent prepares the column order for writing but returns no header.
        super.generateHeader(bean);

        String[] header = new String[getFieldMap().values().size()];
        for (int i = 0; i < header.length; i++) {
            BeanField<T, Integer> beanField = findField(i);
            CsvBindByName bindByName = beanField == null ? null : beanField.getField().getAnnotation(CsvBindByName.class);
            header[i] = bindByName == null ? "" : bindByName.column();
        }
        return header;
    }
}
