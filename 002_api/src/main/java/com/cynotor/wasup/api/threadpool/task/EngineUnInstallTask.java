/*
 * Uninstalls an engine from a host by reading the install path from the host-engine record,
 * sending the dto's command to the host's web socket queue and polling briefly for the reply. A
 * success reply marks the host-engine record deleted. For an APM engine uninstall with a server
 * id, it also marks the ScouterServer deleted. Each outcome, including a timeout, is written to
 * the history passed in the dto.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.dto.EngineInstallDto;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.springframework.messaging.simp.SimpMessagingTemplate;

public class EngineUnInstallTask extends BaseTask {
    private EngineInstallDto dto;
    private HistoryRepository historyRepository;
    private HostsEnginesRepository hostsEnginesRepository;
    private ScouterServerRepository scouterServerRepository;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    public EngineUnInstallTask(EngineInstallDto dto) {
        this.dto = dto;

        this.historyRepository = AppContext.getApplicationContext()
                .getBean(HistoryRepository.class);
        this.hostsEnginesRepository = AppContext.getApplicationContext()
                .getBean(HostsEnginesRepository.class);
        this.scouterServerRepository = AppContext.getApplicationContext()
            .getBean(ScouterServerRepository.class);
            
        this.simpMessagingTemplate = AppContext.getApplicationContext()
        		.getBean(SimpMessagingTemplate.class);
        this.sessionListener = AppContext.getApplicationContext()
        		.getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("command", dto.getCommand());
        // The record has to exist for this host and engine. Its install path tells the host what
        // to remove, and the same entity is marked deleted later.
        HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(dto.getHost().getId(), dto.getEngine().getId());
        data.put("installPath", hostsEngines.getInstallPath());
        WasupMessage message = new WasupMessage(8);
        String uuid = UUID.randomUUID().toString();
        message.setMessage(uuid);
        message.setData(data);
        simpMessagingTemplate.convertAndSendToUser(dto.getSessionId(), "/queue/host/" + dto.getHost().getId(), message, sessionListener.createHeaders(dto.getSessionId()));

        History history = dto.getHistory();
        WasupMessage result = null;
        int cnt = 0;
        // 30 with 200 ms sleeps: up to 31 polls, about six seconds, before the timeout is written
        // to the history.
        int maxCnt = 30;
        while (true) {
            result = CommandResultHelper.getResult(uuid);
            if (result != null) {
                break;
            }
            if (cnt++ >= maxCnt) {
                history.setStatusCode("Failed");
                history.setMessage("Timeout for an engine uninstall.");
                break;
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ee) {
                }
            }
        }

        // Deletion is soft: deleteYn becomes Y and the row is saved, not removed, along with the
        // user and time of the change.
        if (result != null && result.getStatus().equals(Status.success)) {
            hostsEngines.setDeleteYn("Y");
            hostsEngines.setUpdateUser(history.getTaskUser());
            hostsEngines.setUpdateDate(new Date());
            hostsEnginesRepository.save(hostsEngines);

            history.setStatusCode("Success");
            history.setMessage("Engine uninstalled successfully.");

            // scouter uninstall 인 경우, ScouterServer 테이블의 데이터도 삭제(deleteYn=Y) 처리해 준다.
            if (dto.getCommand().equals("APM_ENGINE_UNINSTALL") && dto.getServerId() != null) {
                // An unknown server id is skipped without error, and the engine record stays
                // marked deleted.
                ScouterServer scouterServer = scouterServerRepository.findById(dto.getServerId()).orElse(null);
                if (scouterServer != null) {
                    scouterServer.setDeleteYn("Y");
                    scouterServer.setUpdateUser(history.getTaskUser());
                    scouterServer.setUpdateDate(new Date());
                    scouterServerRepository.save(scouterServer);
                }
            }
        } else if (result != null) {
            // A failure reply stores its data text as the message. After a timeout, the status set
            // inside the loop is kept.
            history.setStatusCode("Failed");
            history.setMessage(result.getData().toString());
        }
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
