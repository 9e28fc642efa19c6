/*
 * Every 10 seconds this loads every web application server and starts one new thread per server to
 * ask that server's host agent for its status. Each thread looks up the agent session for the
 * server's host. With no session it records "Unknown" at once. Otherwise it sends a
 * CHECK_SERVER_STATUS command tagged with a fresh UUID and polls CommandResultHelper under that
 * UUID for the reply. It records the reply's data as the status, or "Unknown" when the reply is
 * missing or not successful; all statuses go to the session listener.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;

@Deprecated
public class AppServerStatusCheckTask {
    private static final Logger logger = LoggerFactory.getLogger(AppServerStatusCheckTask.class);

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private WasupSessionListener sessionListener;

    public AppServerStatusCheckTask() {
    }

    /**
     * With fixedDelay the next run starts 10 seconds after check() returns; check() returns as
     * soon as its threads are started, so threads from one run can still be polling when the next
     * run starts more.
     */
    @Scheduled(initialDelay=500, fixedDelay=10000)
    private void check() {
        try{
            List<WebAppServer> webAppServerList = appServerRepository.findAll();
            for(final WebAppServer webAppServer : webAppServerList){
                new java.lang.Thread(){
                    public void run() {
                        Host host = hostRepository.findById(webAppServer.getHost().getId()).orElse(null);
                        // The session is looked up by host id, so all servers on one host share
                        // the same agent session and queue.
                        String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());
                        if(sessionId == null){
                            sessionListener.setServerStatus(EngineType.WAS, webAppServer.getId(), webAppServer.getName(), host.getId(), host.getName(), "Unknown");
                        }else {
                            try {
                                HashMap<String, String> dataMap = new HashMap<>();
                                dataMap.put("command", "CHECK_SERVER_STATUS");
                                dataMap.put("path", webAppServer.getInstallPath());

                                // The UUID is the only link between command and reply: it travels
                                // as the message text, and the same value is the key passed to
                                // CommandResultHelper.getResult below.
                                String uuid  = UUID.randomUUID().toString();
                                WasupMessage message = new WasupMessage();
                                message.setStatus(Status.success);
                                message.setCode(8);
                                message.setMessage(uuid);
                                message.setData( dataMap );
                                // The command goes to the user destination of that session, on a
                                // queue path ending in the host id.
                                simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + host.getId(), message, sessionListener.createHeaders(sessionId));

                                // Poll for the command result, giving up after maxCnt attempts
                                WasupMessage result = null;
                                // Trace: cnt is tested before it is incremented, so getResult is
                                // called at most 21 times with 20 sleeps of 200 ms in between,
                                // giving the agent about 4 seconds to reply.
                                int cnt = 0;
                                int maxCnt = 20;
                                do {
                                    result = CommandResultHelper.getResult(uuid);
                                    if (result != null) break;
                                    if( cnt++ >= maxCnt ) break;

                                    Thread.sleep( 200 );
                                } while(true);
                                // A timeout (null) and a non-success reply are handled the same
                                // way.
                                if( result == null || !result.getStatus().equals( Status.success ) ){
                                    sessionListener.setServerStatus(EngineType.WAS, webAppServer.getId(), webAppServer.getName(), host.getId(), host.getName(), "Unknown");
                                }else{
                                    // The reply data is cast to String and stored as the status
                                    // text shown for the server.
                                    sessionListener.setServerStatus(EngineType.WAS, webAppServer.getId(), webAppServer.getName(), host.getId(), host.getName(), (String)result.getData());
                                }
                            } catch (Exception e1) {
                            }
                        }
                    }
                }.start();
            }
        }catch(Exception e){
            // Only failures of findAll reach this handler; exceptions thrown inside the spawned
            // threads never get here.
            logger.error("Unhandled exception occurred while execute collect()", e);
        }

    }
}
