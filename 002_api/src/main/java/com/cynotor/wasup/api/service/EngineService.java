package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <pre>
 * Engine service
 * </pre>
 *
 */
public interface EngineService {

    List<Engine> getEngineList(Engine engine) throws WasupException;

    List<Engine> getEngineListWithPermission(Engine engine) throws WasupException;

    List<Engine> getEngineList(String type) throws WasupException;

    Engine getEngine(Long engineId) throws WasupException;

    Engine getEngineWithPermission(Long engineId) throws WasupException;

    List<Engine> getEngineList(Engine engine, Long hostId) throws WasupException;

    List<Engine> getEngineListWithPermission(Engine engine, Long hostId) throws WasupException;

    History createEngine(MultipartFile patchFile) throws WasupException;
}
