package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.WasupMessage;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <pre>
 * Admin service
 * </pre>
 *
 */
public interface AdminService {

    WasupMessage batchRegister(XSSFWorkbook workbook) throws WasupException;

    WasupMessage deleteTableData(String table, Long remainRows, Integer remainDays) throws WasupException;

    WasupMessage syncHostAllConfigFiles() throws WasupException;
}
