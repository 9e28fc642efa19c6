/*
 * Manages application records and their assignment to web application servers, and records every
 * operation as a History row. Create, modify and clone store an optional uploaded file under a
 * folder named after a fresh UUID. getApplicationFile builds that path and checks it, and the same
 * UUID becomes the history's process UUID. registerAppServers works out which servers gain or lose
 * the application and queues one ApplicationDeployTask per affected server on the shared thread
 * pool. The exceptions these methods catch are not rethrown, so a failed step still commits a
 * "Failed" history.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ApplicationRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ApplicationService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.ApplicationDeployTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class ApplicationServiceImpl implements ApplicationService {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationServiceImpl.class);

    @Autowired
    private ApplicationRepository applicationRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private WasupSessionListener sessionListener;

    @Autowired
    private HistoryRepository historyRepository;

    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    // Root folder for uploaded files. getApplicationFile appends "applications" directly to it, so
    // the value needs a trailing separator for the folder to sit inside it.
    @Value("${wasup.repository.path}")
    private String repositoryPath;


    /**
     * Get application list
     *
     * @return
     * @throws WasupException
     */
    @Override
    public List<Application> getApplicationList() throws WasupException {
        // Returns every row the repository holds. No filter on deleteYn is applied here.
        return applicationRepository.findAll();
    }

    /**
     * Create an application
     *
     * @param application
     * @return
     * @throws WasupException
     */
    @Override
    public History createApplication(Application application, MultipartFile applicationFile) throws WasupException {
        // A single UUID per call names the upload folder and is stored as the history's process
        // UUID, which ties the saved file to its history row.
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            String title = "Application(" + application.getName() + ") has been created.";

            // An upload of zero bytes counts as no file, so the application keeps whatever file
            // path it was given.
            if (applicationFile != null && applicationFile.getSize() > 0) {
                // This relative path is stored in the public path below, while getApplicationFile
                // resolves the same segments under repositoryPath for the actual write.
                String applicationFilePath = "applications" + File.separator + uuid + File.separator + applicationFile.getOriginalFilename();
                File file = getApplicationFile(uuid, applicationFile.getOriginalFilename());
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // getApplicationFile throws IOException if the original file name would resolve
                // outside the UUID folder, so nothing is written in that case.
                applicationFile.transferTo(file);

                application.setFilePath("/static/repository/" + applicationFilePath);

                title += " [" + application.getFilePath() + "] file has been saved.";
            }

            // The saved instance is reassigned so that getId below returns the id the repository
            // generated.
            application = applicationRepository.save(application);

            /* Save history data */
            history.setProcessUUID(uuid);
            history.setCode(183);
            history.setTitle(title);
            history.setApplicationId(application.getId());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Success");
            history.setCreateDate(new Date());
        } catch (Exception e) {
            // The exception is handled here and not rethrown. On this path only status, message,
            // readYn and the end date are set before the history is saved.
            logger.error("Unhandled exception occurred while create application.", e);

            /* Save history data */
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());

            // The history is saved in the finally block, so a row is written on both success and
            // failure. The returned history is the saved instance.
            history = historyRepository.save(history);
        }

        return history;
    }

    /**
     * Get an application
     *
     * @param id
     * @return
     * @throws WasupException
     */
    @Override
    public Application getApplication(long id) throws WasupException {
        // Returns null, not an exception, when no application has this id.
        return applicationRepository.findById(id).orElse(null);
    }

    /**
     * Modify an application
     *
     * @param originApplication
     * @param newApplication
     * @return
     * @throws WasupException
     */
    @Override
    public History modifyApplication(Application originApplication, Application newApplication, MultipartFile applicationFile, String fileDeleteYn) throws WasupException {
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            // The title uses the name from before the update, because the name is only overwritten
            // further down.
            String title = "Application(" + originApplication.getName() + ") has been updated.";

            /* 신규 파일이 있을 경우 등록 */
            if (applicationFile != null && applicationFile.getSize() > 0) {
                String applicationFilePath = "applications" + File.separator + uuid + File.separator + applicationFile.getOriginalFilename();
                File file = getApplicationFile(uuid, applicationFile.getOriginalFilename());
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                applicationFile.transferTo(file);

                // A new upload replaces the stored path. The old path is dropped from the record,
                // while any file already in the repository folder stays on disk.
                originApplication.setFilePath("/static/repository/" + applicationFilePath);

                title += " [" + originApplication.getFilePath() + "] file has been saved.";
            }
            /* 업로드 된 파일이 없고 삭제 요청이 있으면 기존 파일 정보 제거 */
            else if ("Y".equals(fileDeleteYn) && StringUtils.isNotEmpty(originApplication.getFilePath())) {
                // Removal only applies when no new file was uploaded, the flag is exactly "Y" and
                // a path exists. For example, a flag of "Y" with an empty path adds nothing to the
                // title.
                title += " [" + originApplication.getFilePath() + "] file has been removed.";

                originApplication.setFilePath(null);
            }

            // Only these fields and the audit fields are copied from newApplication. The id and
            // the file path come from originApplication or the upload logic above.
            originApplication.setName(newApplication.getName());
            originApplication.setContext(newApplication.getContext());
            originApplication.setDocBase(newApplication.getDocBase());
            originApplication.setDescription(newApplication.getDescription());
            originApplication.setVersion(newApplication.getVersion());
            originApplication.setUpdateUser(WebUtil.getId());
            originApplication.setUpdateDate(new Date());

            /* Save history data */
            history.setProcessUUID(uuid);
            history.setCode(185);
            history.setTitle(title);
            history.setApplicationId(originApplication.getId());
            history.setTaskUser(WebUtil.getId());
            // Here readYn is set inside the try block, so a failed update leaves it unset. The
            // create and remove methods set it in finally instead.
            history.setReadYn("Y");
            history.setStatusCode("Success");
            history.setCreateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update application.", e);

            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setEndDate(new Date());

            history = historyRepository.save(history);
        }

        return history;
    }

    /**
     * Delete application (Physical deletion X)
     *
     * @param application
     * @return
     * @throws WasupException
     */
    @Override
    public History removeApplication(Application application) throws WasupException {
        // Deletion is logical: the record is kept and only flagged, and no file or server
        // assignment is touched.
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            /* Save history data */
            history.setProcessUUID(uuid);
            history.setCode(184);
            history.setTitle("Application(" + application.getName() + ") has been deleted.");
            history.setApplicationId(application.getId());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Success");
            history.setCreateDate(new Date());

            /* Marked for deletion */
            application.setDeleteYn("Y");
            // The same user id is stored on the application and on the history.
            application.setUpdateUser(WebUtil.getId());
            application.setUpdateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete an application.", e);

            /* Save history data */
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());

            history = historyRepository.save(history);
        }

        return history;
    }

    /**
     * Register applications for server selection.
     *
     * @param application
     * @param serverIds
     * @return
     * @throws WasupException
     */
    @Override
    public History registerAppServers(Application application, List<Long> serverIds) throws WasupException {
        // The manager URL is passed to every deploy task so that remote servers can fetch
        // application files from it.
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);
        String uuid = UUID.randomUUID().toString();
        // Maps a server id to its refresh entry, which holds "ADD", "DELETE" and "webAppServer".
        // Keying by id gives at most one deploy task per server.
        Map<Long, Map<String, Object>> refreshByServerIdhMap = new HashMap<>();
        Map<String, Object> refreshMap = null;

        /**
         * 1. 등록된 서버 중 선택정보에 없는 서버 조회
         */
        String before = null;
        String after = null;
        List<WebAppServer> beforeWebAppServerList = null;
        // A null selection means every server currently linked counts as one to detach. Otherwise
        // only linked servers outside the selection count.
        if (serverIds == null) {
            beforeWebAppServerList = appServerRepository.findByApplicationsId(application.getId());
        } else {
            beforeWebAppServerList = appServerRepository.findByApplicationsIdAndIdNotIn(application.getId(), serverIds);
        }
        List<Long> beforeWebAppServerIdList = new ArrayList<>();
        if (beforeWebAppServerList != null) {
            for (WebAppServer server : beforeWebAppServerList) {
                beforeWebAppServerIdList.add(server.getId());
            }

            // The two joined strings are compared to decide whether anything changed. For example,
            // linked {1,2} with selection [2,3] gives before "1" and after "2,3", so 2 and 3 are
            // refreshed and 1 is detached.
            before = beforeWebAppServerIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        if (serverIds != null) {
            // When the selection is null, after stays null. StringUtils.compare treats null as
            // smaller, so even an empty before of "" counts as a change.
            after = serverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        /**
         * 2. 등록 또는 해제 수행
         */
        if (StringUtils.compare(before, after) != 0) {
            /* 등록 */
            if (serverIds != null) {
                for (Long addServerId : serverIds) {
                    refreshMap = new HashMap<>();

                    WebAppServer addWebAppServer = appServerRepository.findById(addServerId).orElse(null);
                    // The contains check keeps the application from being added twice to a server
                    // that already has it.
                    if (!addWebAppServer.getApplications().contains(application)) {
                        addWebAppServer.getApplications().add(application);
                    }

                    // For an added server, ADD carries the application list the repository returns
                    // for that server and DELETE is null.
                    refreshMap.put("ADD", applicationRepository.findByWebAppServersId(addWebAppServer.getId()));
                    refreshMap.put("DELETE", null);
                    refreshMap.put("webAppServer", addWebAppServer);
                    // If serverIds repeats an id, the later entry overwrites the earlier one, so
                    // that server still gets one task.
                    refreshByServerIdhMap.put(addWebAppServer.getId(), refreshMap);
                }
            }
            /* 해제 */
            if (beforeWebAppServerIdList != null) {
                // These ids never overlap with serverIds when a selection is given, so an entry
                // from the add loop is not overwritten here.
                for (Long deleteServerId : beforeWebAppServerIdList) {
                    refreshMap = new HashMap<>();

                    WebAppServer deleteWebAppServer = appServerRepository.findById(deleteServerId).orElse(null);
                    deleteWebAppServer.getApplications().remove(application);

                    List<Application> deleteApplicationList = new ArrayList<>();
                    deleteApplicationList.add(application);

                    List<Application> addList = null;
                    // When the whole selection is cleared (null), a detached server is also sent
                    // the applications it still holds. Otherwise ADD is null and only the removal
                    // is deployed.
                    if (serverIds == null) {
                        addList = deleteWebAppServer.getApplications();
                    }

                    refreshMap.put("ADD", addList);
                    refreshMap.put("DELETE", deleteApplicationList);
                    refreshMap.put("webAppServer", deleteWebAppServer);
                    refreshByServerIdhMap.put(deleteWebAppServer.getId(), refreshMap);
                }
            }
        }

        History history = null;
        history = new History();

        /* Save history data */
        history.setProcessUUID(uuid);
        history.setCode(221);
        history.setTitle("Deploy application(s)");
        history.setApplicationId(application.getId());
        history.setTaskUser(WebUtil.getId());
        history.setReadYn("Y");
        history.setStatusCode("Success");
        history.setCreateDate(new Date());
        history.setEndDate(new Date());

        // The history is saved as "Success" with its end date set before any task runs. The tasks
        // run later and receive the same uuid to correlate their work with this row.
        history = historyRepository.save(history);

        /**
         * Async deploy per server
         */
        for (Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {
            refreshMap = entry.getValue();
            List<Application> addList = (List<Application>) refreshMap.get("ADD");
            List<Application> deleteList = (List<Application>) refreshMap.get("DELETE");
            WebAppServer appServer = (WebAppServer) refreshMap.get("webAppServer");

            // Each task receives its own server and its lists. If nothing changed, the map is
            // empty and no task is queued.
            threadPoolExecutor.execute(new ApplicationDeployTask(WebUtil.getId(), appServer, addList, deleteList, uuid, downloadUrl));
        }

        return history;
    }

    /**
     * Clone an application
     *
     * @param originApplication
     * @param newApplication
     * @return
     * @throws WasupException
     */
    @Override
    public History cloneApplication(Application originApplication, Application newApplication, MultipartFile applicationFile) throws WasupException {
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            // Without a usable upload, the clone points at the original's file path, so both
            // records share one stored file.
            if (applicationFile != null && applicationFile.getSize() > 0) {
                String applicationFilePath = "applications" + File.separator + uuid + File.separator + applicationFile.getOriginalFilename();
                File file = getApplicationFile(uuid, applicationFile.getOriginalFilename());
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                applicationFile.transferTo(file);

                newApplication.setFilePath("/static/repository/" + applicationFilePath);
            } else {
                newApplication.setFilePath(originApplication.getFilePath());
            }

            // Clearing the id makes the repository insert a new row instead of updating the record
            // the clone was copied from.
            newApplication.setId(null);
            newApplication = applicationRepository.save(newApplication);

            /* Save history data */
            history.setProcessUUID(uuid);
            history.setCode(183);
            history.setTitle("Application(" + newApplication.getName() + ") has been created.");
            history.setApplicationId(newApplication.getId());
            history.setTaskUser(WebUtil.getId());
            history.setReadYn("Y");
            history.setStatusCode("Success");
            history.setCreateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while clone application.", e);

            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setEndDate(new Date());

            // The history for a clone uses the same code as the one for creation, and it is saved
            // on both success and failure.
            history = historyRepository.save(history);
        }

        return history;
    }

    // Returns the target file inside repositoryPath/applications/uuid. It throws IOException if
    // the name does not resolve to a direct child of that folder.
    private File getApplicationFile(String uuid, String fileName) throws IOException {
        String directoryPath = repositoryPath + "applications" + File.separator + uuid;
        File directory = new File(directoryPath);
        File file = new File(directoryPath + File.separator + fileName);
        // Canonicalising resolves segments such as ".." and separators inside fileName. For
        // example, "../x.war" yields the "applications" folder as parent, and "sub/x.war" yields
        // ".../uuid/sub".
        File parent = file.getCanonicalFile().getParentFile();

        // Both sides are canonicalised so that the comparison does not depend on symbolic links or
        // relative parts of repositoryPath. Any parent other than the UUID folder is rejected.
        if (parent == null || !parent.equals(directory.getCanonicalFile())) {
            throw new IOException("Invalid application file name : " + fileName);
        }

        // The returned File keeps the path as it was built, not the canonical form. The folder is
        // created by callers only after this check passes.
        return file;
    }
}
