package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <pre>
 * Datasource service
 * </pre>
 *
 */
public interface DatasourceService {

    List<Datasource> getDatasourceList() throws WasupException;

    History createDatasource(Datasource datasource, MultipartFile driverFile) throws WasupException;

    Datasource getDatasource(long id) throws WasupException;

    void connectionTest(long id) throws WasupException;

    History modifyDatasource(Datasource originDatasource, Datasource newDatasource, MultipartFile driverFile) throws WasupException;

    History removeDatasource(Datasource datasource) throws WasupException;

    History registerAppServers(Datasource datasource, List<Long> serverIds) throws WasupException;

    History cloneDatasource(Datasource originDatasource, Datasource newDatasource, MultipartFile driverFile) throws WasupException;
}
