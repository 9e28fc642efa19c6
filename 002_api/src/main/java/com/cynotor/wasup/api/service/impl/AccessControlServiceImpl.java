/*
 * Manages access control rules and their links to web servers, and writes a History record for
 * each create, update, delete and apply step. Create, update and delete catch their own failures
 * and return a History marked Failed instead of throwing. Update re-applies the edited rule to
 * every server it is linked to through applyWebServers. That method relinks servers in memory and
 * rejects any server whose rule set would mix different positions. It then saves one History and
 * only after that queues an AccessControlApplyTask per affected server, all tagged with that
 * History's process UUID.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.repository.AccessControlRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.service.AccessControlService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.AccessControlApplyTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.AccessControl;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;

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
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Every public method runs in a transaction that rolls back on WasupException or
 * NoPermissionException. An exception that a method catches and does not rethrow never reaches
 * this rule, so updateAccessControl marks the rollback itself.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class AccessControlServiceImpl implements AccessControlService {

    private static Logger logger = LoggerFactory.getLogger(AccessControlServiceImpl.class);

    @Autowired
    private AccessControlRepository accessControlRepository;
    @Autowired
    private WebServerRepository webServerRepository;
    @Autowired
    private HistoryRepository historyRepository;
    // Runs one AccessControlApplyTask per affected web server, queued only after applyWebServers
    // has saved its History.
    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;


    @Override
    public List<AccessControl> getAccessControlList() throws WasupException {
        return accessControlRepository.findAll();
    }

    @Override
    public AccessControl getAccessControl(Long id) throws WasupException {
        // Returns null rather than throwing when no row has this id.
        return accessControlRepository.findById(id).orElse(null);
    }

    @Override
    public History createAccessControl(AccessControl accessControl) throws WasupException {
        // The History is filled in for success up front and downgraded to Failed in the catch, so
        // failures come back as a History with status Failed rather than as a thrown exception.
        History history = new History();

        try {
            history.setCode(102);
            history.setTitle("Create an access control(" + accessControl.getName() + ")");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("Access control created successfully.");
            history.setStatusCode("Success");

            // The creating user is also recorded as the first updater.
            accessControl.setCreateUser(WebUtil.getId());
            accessControl.setUpdateUser(WebUtil.getId());

            accessControl = accessControlRepository.save(accessControl);

            // The History can only point at the rule once the save has given the rule its id.
            history.setAccessControlId(accessControl.getId());
            history = historyRepository.save(history);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while create an access control.", e);
            history.setStatusCode("Failed");
            history.setMessage("Access control create failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            // The History has an id only if the save in the try succeeded, so this saves the
            // Failed record when anything went wrong before that point. On success, readYn and
            // endDate are set on the object after its save call.
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }

    @Override
    public History updateAccessControl(AccessControl origAccessControl, AccessControl newAccessControl) throws WasupException {
        History history = new History();

        try {
            history.setCode(105);
            history.setTitle("Update an access control(" + newAccessControl.getName() + ")");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("Access control updated successfully.");
            history.setStatusCode("Success");
            history.setAccessControlId(origAccessControl.getId());

            // Only these six fields are copied from the new values. The id, the creator, the
            // linked web servers and the delete flag stay as they are on origAccessControl.
            origAccessControl.setName(newAccessControl.getName());
            origAccessControl.setType(newAccessControl.getType());
            origAccessControl.setAllow(newAccessControl.getAllow());
            origAccessControl.setDeny(newAccessControl.getDeny());
            origAccessControl.setPosition(newAccessControl.getPosition());
            origAccessControl.setDescription(newAccessControl.getDescription());

            origAccessControl.setUpdateUser(WebUtil.getId());
            origAccessControl.setUpdateDate(new Date());
            origAccessControl = accessControlRepository.save(origAccessControl);
            history = historyRepository.save(history);

            // Passing exactly the currently linked server ids makes applyWebServers build an ADD
            // entry for each of them, so every server's rule set is re-checked and re-pushed. For
            // example, a rule linked to servers 4 and 7 yields ids [4, 7] and an entry for each.
            if (origAccessControl.getWebServers() != null && origAccessControl.getWebServers().size() > 0) {
                List<Long> webServerIds = origAccessControl.getWebServers().stream().map(WebServer::getId).collect(Collectors.toList());
                applyWebServers(origAccessControl, webServerIds);
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update an access control.", e);
            // A WasupException can come from the position check in applyWebServers. The exception
            // is swallowed here and would not trigger rollbackFor, so marking the transaction
            // rollback-only is what undoes the rule and History saves above.
            if (e instanceof WasupException) {
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            }
            history.setStatusCode("Failed");
            history.setMessage("Access control update failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            // If the History was already saved before the failure, as when applyWebServers throws,
            // it keeps its id and is not saved again. The Failed status is then set on the object
            // that was saved earlier.
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }

    @Override
    public History deleteAccessControl(Long id) throws WasupException {
        History history = new History();

        try {
            history.setCode(103);
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("Access control deleted successfully.");
            history.setStatusCode("Success");

            // When no row has this id, accessControl is null and the next line throws. The catch
            // then returns a Failed History whose title was never set.
            AccessControl accessControl = accessControlRepository.findById(id).orElse(null);
            history.setAccessControlId(accessControl.getId());
            history.setTitle("Delete an access control(" + accessControl.getName() + ")");

            // The rule is soft-deleted by flagging deleteYn. Its row and its web server links are
            // not removed here.
            accessControl.setDeleteYn("Y");
            accessControl.setUpdateUser(WebUtil.getId());
            accessControl.setUpdateDate(new Date());

            history = historyRepository.save(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete an access control.", e);
            history.setStatusCode("Failed");
            history.setMessage("Access control delete failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }


    @Override
    public History applyWebServers(AccessControl accessControl, List<Long> serverIds) throws WasupException {
        // serverIds is the full set of servers the rule should be linked to afterwards, and null
        // means unlink it from every server. This one UUID becomes the History's processUUID and
        // is passed to every queued task.
        String uuid = UUID.randomUUID().toString();
        // Keyed by server id, with each value holding the server and its ADD and DELETE rule
        // lists. The add loop covers serverIds and the delete loop covers only servers outside it,
        // so the keys never collide.
        Map<Long, Map<String, Object>> refreshByServerIdhMap = new HashMap<>();
        Map<String, Object> refreshMap = null;

        String before = null;
        String after = null;

        // 기존 연결되었던 서버 정보를 DB에서 가져옴
        List<WebServer> beforeWebServerList = null;
        // With serverIds null, every linked server is to be unlinked. Otherwise only the linked
        // servers missing from serverIds are.
        if (serverIds == null) {
            beforeWebServerList = webServerRepository.findByAccessControlsId(accessControl.getId());
        } else {
            beforeWebServerList = webServerRepository.findByAccessControlsIdAndIdNotIn(accessControl.getId(), serverIds);
        }
        List<Long> beforeWebServerIdList = new ArrayList<>();
        if (beforeWebServerList != null) {
            for (WebServer server : beforeWebServerList) {
                beforeWebServerIdList.add(server.getId());
            }

            before = beforeWebServerIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        // The unlink ids exclude serverIds, so for any non-empty serverIds the two joined strings
        // differ and the refresh below runs. With serverIds null, after stays null and
        // StringUtils.compare ranks null lower, so a non-null before also differs. For example,
        // null with servers 3 and 5 linked gives before "3,5", after null, and two DELETE entries.
        if (serverIds != null) {
            after = serverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        // 이전 서버 정보와 비교해 다를 경우에만 연결
        if (StringUtils.compare(before, after) != 0) {
            // 추가해야 하는 경우
            if (serverIds != null) {
                for (Long webServerId : serverIds) {
                    refreshMap = new HashMap<>();

                    WebServer addWebServer = webServerRepository.findById(webServerId).orElse(null);
                    // The rule is linked in memory only if it is not already there, so a repeated
                    // apply adds no duplicate.
                    if (!addWebServer.getAccessControls().contains(accessControl)) {
                        addWebServer.getAccessControls().add(accessControl);
                    }

                    // ADD holds the rules the repository returns as linked to this server, not
                    // only this rule. DELETE stays null because nothing is removed from servers
                    // that stay linked.
                    refreshMap.put("ADD", accessControlRepository.findByWebServersId(addWebServer.getId()));
                    refreshMap.put("DELETE", null);
                    refreshMap.put("webServer", addWebServer);
                    refreshByServerIdhMap.put(addWebServer.getId(), refreshMap);
                }
            }

            // 삭제해야 하는 경우
            if (beforeWebServerIdList != null) {
                for (Long deleteServerId : beforeWebServerIdList) {
                    refreshMap = new HashMap<>();
                    WebServer deleteWebServer = webServerRepository.findById(deleteServerId).orElse(null);
                    deleteWebServer.getAccessControls().remove(accessControl);

                    List<AccessControl> deleteAccessControlList = new ArrayList<>();
                    deleteAccessControlList.add(accessControl);

                    // On a partial unlink, ADD stays null and the task receives only the deletion.
                    // When unlinking from all servers, ADD carries the server's rules that remain
                    // after the removal.
                    List<AccessControl> addList = null;
                    if (serverIds == null) {
                        addList = deleteWebServer.getAccessControls();
                    }

                    refreshMap.put("ADD", addList);
                    refreshMap.put("DELETE", deleteAccessControlList);
                    refreshMap.put("webServer", deleteWebServer);
                    refreshByServerIdhMap.put(deleteWebServer.getId(), refreshMap);
                }
            }

            // 서버에 적용되는 rule들간의 position 값이 같은지 확인
            for (Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {

                refreshMap = entry.getValue();
                WebServer webServer = (WebServer) refreshMap.get("webServer");
                List<AccessControl> addList = (List<AccessControl>) refreshMap.get("ADD");

                // A null ADD list, which means pure deletions, is checked as empty and always
                // passes.
                if (addList == null) {
                    addList = new ArrayList<>();
                }

                String ruleNames = addList.stream().map(AccessControl::getName).collect(Collectors.joining(", "));

                // Every rule in a server's ADD list must share the first rule's position. For
                // example, rule A at "1" and rule B at "2" on server web1 throw "[web1] trying to
                // apply rules(A, B) with different orders." before any History is saved or any
                // task is queued.
                String position = null;
                for (AccessControl ac : addList) {
                    if (position == null) {
                        position = ac.getPosition();
                    } else {
                        if (!position.equals(ac.getPosition())) {
                            throw new WasupException("[" + webServer.getName() + "] trying to apply rules(" + ruleNames + ") with different orders.");
                        }
                    }
                }
            }
        }

        // This History is saved on every call that passes the check, even when nothing changed and
        // no task is queued. It is stored as Success with its end date already set, before any
        // task runs.
        History history = null;
            history = new History();
            history.setProcessUUID(uuid);
            history.setCode(101);
            history.setTitle("Access control apply to web server(s).");
            history.setAccessControlId(accessControl.getId());
            history.setTaskUser(WebUtil.getId());
            history.setReadYn("Y");
            history.setStatusCode("Success");
            history.setCreateDate(new Date());
            history.setEndDate(new Date());

            history = historyRepository.save(history);

        // 데이터 변경 적용
        for (Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {

            refreshMap = entry.getValue();
            WebServer webServer = (WebServer) refreshMap.get("webServer");
            List<AccessControl> addList = (List<AccessControl>) refreshMap.get("ADD");
            List<AccessControl> deleteList = (List<AccessControl>) refreshMap.get("DELETE");

            // The user id is read here and handed to the task rather than read inside it, along
            // with the same uuid as the History.
            threadPoolExecutor.execute(new AccessControlApplyTask(WebUtil.getId(), webServer, addList, deleteList, uuid));
        }

        return history;
    }

    @Override
    public List<AccessControl> getAccessControlByName(String name) {
        return accessControlRepository.findByName(name);
    }

}
