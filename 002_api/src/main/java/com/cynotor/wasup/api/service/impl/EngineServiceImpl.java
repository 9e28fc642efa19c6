/*
 * Looks up engine records, narrowed by type, category or the engines linked to a host, and offers
 * "WithPermission" variants that strip out web app servers, web servers and session servers whose
 * domains the current user cannot read. createEngine takes an uploaded patch archive, unpacks it
 * to read its package.info, copies the archive into the repository tree by engine type, and then
 * either registers a new Engine (plus a template cloned from one with the same leading version
 * character) or refreshes the file path of an existing record with the same version. Every upload
 * attempt, successful or not, ends in a saved History record that is returned to the caller.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.api.util.SubscriptionUtil;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.util.UnzipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * The class-level transaction covers every public method; rollbackFor adds these two exceptions to
 * the rollback rule, so they also undo repository writes when they propagate out of a method.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class EngineServiceImpl implements EngineService {

    private static final Logger logger = LoggerFactory.getLogger(EngineServiceImpl.class);

    @Autowired
    private EngineRepository engineRepository;

    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    @Autowired
    private HistoryRepository historyRepository;

    // Joined to the relative "engines/..." path by plain string concatenation, so the configured
    // value needs a trailing separator for files to land inside that directory.
    @Value("${wasup.repository.path}")
    private String repositoryPath;

    /**
     * Engine 정보 목록 조회.
     *
     * @param engine
     * @return
     * @throws WasupException
     */
    @Override
    public List<Engine> getEngineList(Engine engine) throws WasupException {
        List<Engine> engineList = null;

        // The four branches cover every null/non-null combination of type and category, e.g. type
        // "WAS" with a null category takes the findByType branch.
        if (engine.getType() == null && engine.getCategory() == null) {
            engineList = engineRepository.findAll();
        } else if (engine.getType() != null && engine.getCategory() != null) {
            engineList = engineRepository.findByTypeAndCategory(engine.getType(), engine.getCategory());
        } else if (engine.getType() == null) {
            engineList = engineRepository.findByCategory(engine.getCategory());
        } else if (engine.getCategory() == null) {
            engineList = engineRepository.findByType(engine.getType());
        }
        return engineList;
    }

    @Override
    public List<Engine> getEngineListWithPermission(Engine engine) throws WasupException {
        List<Engine> engineList = this.getEngineList(engine);

        if (engine.getType() == null && engine.getCategory() == null) {
            engineList = engineRepository.findAll();
        } else if (engine.getType() != null && engine.getCategory() != null) {
            engineList = engineRepository.findByTypeAndCategory(engine.getType(), engine.getCategory());
        } else if (engine.getType() == null) {
            engineList = engineRepository.findByCategory(engine.getCategory());
        } else if (engine.getCategory() == null) {
            engineList = engineRepository.findByType(engine.getType());
        }

        // Each engine's child collections are pruned in place with Iterator.remove, which avoids
        // the ConcurrentModificationException that removing inside a for-each loop would throw.
        for(Engine e : engineList) {
            if(e.getWebAppServers() != null) {
                Iterator<WebAppServer> it = e.getWebAppServers().iterator();
                while(it.hasNext()) {
                    WebAppServer was = it.next();
                    // A web app server is kept only when its own domain is readable; its domain
                    // must be non-null or getId fails.
                    if(!WebUtil.hasReadPermission(was.getDomain().getId())) {
                        it.remove();
                    }
                }
            }

            if(e.getWebServers() != null) {
                Iterator<WebServer> it = e.getWebServers().iterator();
                while(it.hasNext()) {
                    WebServer ws = it.next();
                    if(!WebUtil.hasReadPermission(ws.getDomain().getId())) {
                        it.remove();
                    }
                }
            }

            if(e.getSessionServers() != null) {
                Iterator<SessionServer> it = e.getSessionServers().iterator();
                while(it.hasNext()) {
                    SessionServer ss = it.next();

                    // A session server belongs to a cluster that can span several domains and
                    // stays if any one of them is readable, e.g. domains 3 and 7 with only 7
                    // readable keeps it; a cluster with no domains leaves the flag false and the
                    // server is removed.
                    boolean hasPermission = false;
                    for(Domain domain : ss.getCluster().getDomain()) {
                        hasPermission = false;

                        if(WebUtil.hasReadPermission(domain.getId())) {
                            hasPermission = true;
                            break;
                        }
                    }

                    if(!hasPermission) {
                        it.remove();
                    }
                }
            }
        }

        return engineList;
    }

    /**
     * Type 에 따른 Engine 정보 목록 조회.
     *
     * @param type
     * @return
     * @throws WasupException
     */
    @Override
    public List<Engine> getEngineList(String type) throws WasupException {
        return engineRepository.findByType(type);
    }

    /**
     * Engine 정보 단건 조회.
     *
     * @param engineId
     * @return
     * @throws WasupException
     */
    @Override
    public Engine getEngine(Long engineId) throws WasupException {
        // Returns null rather than throwing when no engine has this id, so callers must
        // null-check.
        return engineRepository.findById(engineId).orElse(null);
    }

    @Override
    public Engine getEngineWithPermission(Long engineId) throws WasupException {
        Engine e = getEngine(engineId);

        // Unlike the list variant, the three collections are not null-checked here, so each must
        // be non-null on the loaded engine.
        if(e != null) {
            Iterator<WebAppServer> it = e.getWebAppServers().iterator();
            while(it.hasNext()) {
                WebAppServer was = it.next();
                if(!WebUtil.hasReadPermission(was.getDomain().getId())) {
                    it.remove();
                }
            }

            Iterator<WebServer> it1 = e.getWebServers().iterator();
            while(it1.hasNext()) {
                WebServer ws = it1.next();
                if(!WebUtil.hasReadPermission(ws.getDomain().getId())) {
                    it1.remove();
                }
            }

            Iterator<SessionServer> it2 = e.getSessionServers().iterator();
            while(it2.hasNext()) {
                SessionServer ss = it2.next();

                boolean hasPermission = false;
                for(Domain domain : ss.getCluster().getDomain()) {
                    hasPermission = false;

                    if(WebUtil.hasReadPermission(domain.getId())) {
                        hasPermission = true;
                        break;
                    }
                }

                if(!hasPermission) {
                    it2.remove();
                }
            }
        }

        return e;
    }

    /**
     * 특정 호스트 ID에 설치된 엔진 정보 목록 조회.
     *
     * @param engine
     * @param hostId
     * @return
     * @throws WasupException
     */
    @Override
    public List<Engine> getEngineList(Engine engine, Long hostId) throws WasupException {
        List<Long> engineIds = new ArrayList<>();
        List<Engine> engineList = null;

        // Maps the host's link rows to engine ids, which then bound the engine query below.
        List<HostsEngines> hostsEngines = hostsEnginesRepository.findByHostId(hostId);

        for (HostsEngines en : hostsEngines) {
            engineIds.add(en.getEngine().getId());
        }

        // Only the type of the filter narrows this lookup; its category is not used.
        if (engine.getType() == null) {
            engineList = engineRepository.findByIdIn(engineIds);
        } else {
            engineList = engineRepository.findByTypeAndIdIn(engine.getType(), engineIds);
        }

        return engineList;
    }

    @Override
    public List<Engine> getEngineListWithPermission(Engine engine, Long hostId) throws WasupException {
        // Applies the same per-domain pruning as getEngineWithPermission to each engine linked to
        // the host, again expecting all three collections to be non-null.
        List<Engine> engineList = this.getEngineList(engine, hostId);

        for(Engine e : engineList) {
            Iterator<WebAppServer> it = e.getWebAppServers().iterator();
            while(it.hasNext()) {
                WebAppServer was = it.next();
                if(!WebUtil.hasReadPermission(was.getDomain().getId())) {
                    it.remove();
                }
            }

            Iterator<WebServer> it1 = e.getWebServers().iterator();
            while(it1.hasNext()) {
                WebServer ws = it1.next();
                if(!WebUtil.hasReadPermission(ws.getDomain().getId())) {
                    it1.remove();
                }
            }

            Iterator<SessionServer> it2 = e.getSessionServers().iterator();
            while(it2.hasNext()) {
                SessionServer ss = it2.next();

                boolean hasPermission = false;
                for(Domain domain : ss.getCluster().getDomain()) {
                    hasPermission = false;

                    if(WebUtil.hasReadPermission(domain.getId())) {
                        hasPermission = true;
                        break;
                    }
                }

                if(!hasPermission) {
                    it2.remove();
                }
            }
        }

        return engineList;
    }

    /**
     * Engine 패치 파일 업로드
     *
     * @param patchFile
     * @return
     * @throws WasupException
     */
    @Override
    public History createEngine(MultipartFile patchFile) throws WasupException {
        Engine engine = null;

        // The History is filled in as a success up front; the catch block overwrites status and
        // message on failure, so both outcomes end in one record.
        History history = new History();
        try {
            history.setCode(121);
            history.setTitle("Upload patch");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("Patch uploaded successfully.");
            history.setStatusCode("Success");

            // A null or zero-byte upload throws here, which the catch below turns into a Failed
            // history entry.
            if (patchFile != null && patchFile.getSize() > 0) {
                // 업로드 파일명에서 경로 부분은 제외
                File tmpFile = new File(FileUtils.getTempDirectory(), new File(patchFile.getOriginalFilename()).getName());
                // The temporary copy is later copied again into the repository tree.
                patchFile.transferTo(tmpFile);

                // 임시 디렉토리에 압축 해제
                String patchDir = UnzipUtil.unzip(tmpFile.getAbsolutePath(), FileUtils.getTempDirectoryPath(), false);

                // package.info 파일에서 패키지 정보 추출
                String packageInfo = IOUtils.toString(new File(patchDir, "package.info").toURI(), "UTF-8");

                // Engine 정보 생성
                engine = SubscriptionUtil.getEngine(packageInfo);

                // The name declared in package.info must equal the raw uploaded name exactly, e.g.
                // package "wasup-1.2.zip" with upload "wasup-1.2.zip" passes, while "wasup-1.2
                // (1).zip" fails with this message.
                if (!engine.getFileName().equals(patchFile.getOriginalFilename())) {
                    throw new Exception("Filename must be [" + engine.getFileName() + "]");
                }

                // repository에 적합한 위치 설정
                StringBuilder sb = new StringBuilder("engines").append(File.separator);
                if (engine.getType().equals(EngineType.WAS)) {
                    sb.append("wasup").append(File.separator);
                } else if (engine.getType().equals(EngineType.WS)) {
                    if (engine.getName().toLowerCase().indexOf("apache") > -1) {
                        sb.append("apache").append(File.separator);
                    } else {
                        sb.append("nginx").append(File.separator);
                    }
                } else if (engine.getType().equals(EngineType.SS)) {
                    sb.append("dolly").append(File.separator);
                } else if (engine.getType().equals(EngineType.APM)) {
                    sb.append("scouter").append(File.separator);
                }  else if(engine.getType().equals(EngineType.JIRA) || engine.getType().equals(EngineType.CONFLUENCE) || engine.getType().equals(EngineType.CROWD) || engine.getType().equals(EngineType.BITBUCKET) || engine.getType().equals(EngineType.BAMBOO)) {
                    sb.append("atlassian").append(File.separator);
                }
                sb.append(new File(patchFile.getOriginalFilename()).getName());

                // 위치 설정
                File file = new File(repositoryPath + sb.toString());
                // Missing parent directories are created so the copy below has a destination.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                // 적합한 위치에 파일 복사
                FileUtils.copyFile(tmpFile, file);

                // Engine 정보에 파일 경로 설정
                engine.setFilePath("/static/repository/" + sb.toString());
                engine.setUploadDate(new Date());

                // An existing engine of the same type, category and version is only given the new
                // file path and upload date, and the newly parsed engine is not saved; no save
                // call is made, so the change relies on the loaded entity being written back when
                // the transaction commits.
                boolean isExists = false;
                List<Engine> engineList = engineRepository.findByTypeAndCategory(engine.getType(), engine.getCategory());
                for (Engine e : engineList) {
                    // 기존 업로드된 패치와 같은 버전이면 FILE PATH만 업데이트.
                    if (e.getVersion().equals(engine.getVersion())) {
                        isExists = true;
                        e.setFilePath(engine.getFilePath());
                        e.setUploadDate(new Date());
                        break;
                    }
                }

                // 엔진 정보가 없으면 DB에 패치 정보 저장
                if (!isExists) {
                    engine = engineRepository.save(engine);

                    // 같은 메이저 버전의 Template이 있으면 새 버전용 Template 생성.
                    String newMajorVersion = engine.getVersion().substring(0,1);
                    engineList = engineRepository.findByTypeAndCategory(engine.getType(), EngineCategory.TEMPLATE);
                    for (Engine t : engineList) {
                        if (t.getVersion().startsWith(newMajorVersion)) {
                            // The clone keeps the template's name, category, type, file and
                            // release date, but takes the new engine's version and points refId at
                            // the new engine's generated id, which is why the engine is saved
                            // first.
                            Engine template = new Engine();
                            template.setRefId(engine.getId());
                            template.setName(t.getName());
                            template.setCategory(t.getCategory());
                            template.setType(t.getType());
                            template.setVersion(engine.getVersion());
                            template.setFilePath(t.getFilePath());
                            template.setReleaseDate(t.getReleaseDate());
                            template.setUploadDate(new Date());

                            engineRepository.save(template);

                            break;
                        }
                    }
                }

                // History 저장.
                history = historyRepository.save(history);
            } else {
                throw new WasupException("Patch file is empty.");
            }
        } catch (Exception e) {
            // Any exception, including the empty-file and filename-mismatch cases, is caught here
            // and not rethrown, so the caller always receives a History and learns of failure only
            // through its status and message.
            history.setStatusCode("Failed");
            history.setMessage("Patch upload failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());

            // A null id means the success-path save never ran, so the failed record is persisted
            // here once.
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }
}
