/*
 * Restarts one server by killing it and then starting it through the service for its kind. Only
 * the first non-null of the web application server, the web server and the session server is
 * restarted. The task user is stored under the MEMBER_ID thread-local key before any service call.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.util.ThreadLocalUtil;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.WasupException;

/**
 * <pre>
 *     서버 restart 를 처리하는 스레드이다.
 * </pre>
 */
public class ServerRestartTask extends BaseTask {
    private WebAppServer webAppServer;
    private WebServer webServer;
    private SessionServer sessionServer;
    private String sessionId;
    private String processUUID;
    private Long taskUser;

    private AppServerService appServerService;
    private WebServerService webServerService;
    private SessionServerService sessionServerService;

    public ServerRestartTask(WebAppServer webAppServer, WebServer webServer, SessionServer sessionServer, String sessionId, String processUUID, Long taskUser) {
        this.webAppServer = webAppServer;
        this.webServer = webServer;
        this.sessionServer = sessionServer;
        this.sessionId = sessionId;
        this.processUUID = processUUID;
        this.taskUser = taskUser;

        this.appServerService = AppContext.getApplicationContext()
                .getBean(AppServerService.class);
        this.webServerService = AppContext.getApplicationContext()
                .getBean(WebServerService.class);
        this.sessionServerService = AppContext.getApplicationContext()
                .getBean(SessionServerService.class);
    }

    @Override
    protected void taskRun() {
        // The thread-local value must be set on the thread running the task, because values set in
        // the calling thread are not visible here.
        ThreadLocalUtil.add("MEMBER_ID", this.taskUser);

        String serverName = null;
        try {
            if (webAppServer != null) {
                serverName = "Web Application Server(" + webAppServer.getName();
                // Kill comes before start, and if kill throws WasupException the start is skipped.
                appServerService.serverKill(webAppServer, sessionId, processUUID);
                appServerService.serverStart(webAppServer, sessionId, processUUID);
            } else if (webServer != null) {
                serverName = "Web Server(" + webServer.getName();
                webServerService.serverKill(webServer, sessionId, processUUID);
                webServerService.serverStart(webServer, sessionId, processUUID);
            } else if (sessionServer != null) {
                serverName = "Session Server(" + sessionServer.getName();
                sessionServerService.serverKill(sessionServer, sessionId, processUUID);
                sessionServerService.serverStart(sessionServer, sessionId, processUUID);
            }
        } catch (WasupException e) {
            // Only WasupException is caught and logged. The parenthesis opened in serverName is
            // closed in the log text, for example "Web Server(web01) stop and start". If all three
            // servers are null, nothing runs and no log is written.
            logger.error("Unhandled exception occurred while " + serverName + ") stop and start.");
        }
    }
}
