/*
 * Tracks live STOMP WebSocket sessions for two kinds of peers: agent hosts keyed by host id, and
 * browsers keyed by session id. It also keeps the last reported status of each monitored server
 * per engine type. Callers register peers through registerHost and registerBrowserSession, while
 * Spring's connect and disconnect events log new connections and drop entries when a session
 * closes. Host registration, host disconnection and server status changes hand off to
 * NotificationManager on a new thread, so callers return without waiting for the sends. All maps
 * are static, so every instance of this listener shares the same state.
 */
package com.cynotor.wasup.api.listener;

import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.notification.NotificationManager;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.model.BrowserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionConnectedEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

/**
 * <pre>
 * WebSocket Session 등록 및 제거를 감시한다.
 * </pre>
 */
@Component
public class WasupSessionListener {

    private static final Logger logger = LoggerFactory.getLogger(WasupSessionListener.class);
    /**
     * Maps host id to its current WebSocket session id; a host with no entry counts as not
     * running, which drives the Running and Stopped notifications.
     */
    private static Map<Long, String> sessionMap = new ConcurrentHashMap<>();
    /**
     * Last reported status per server id, one map per engine family; setServerStatus compares
     * against these to detect a change.
     */
    private static Map<Long, String> wasStatusMap = new ConcurrentHashMap<>();
    private static Map<Long, String> webStatusMap = new ConcurrentHashMap<>();
    private static Map<Long, String> sessionStatusMap = new ConcurrentHashMap<>();
    private static Map<Long, String> scouterStatusMap = new ConcurrentHashMap<>();
    private static Map<Long, String> atlassianStatusMap = new ConcurrentHashMap<>();
    /**
     * Browser sessions keyed by WebSocket session id; an entry is removed on disconnect only when
     * that session id is not a host's.
     */
    private static Map<String, BrowserSession> browerSessionMap = new ConcurrentHashMap<>();

    private final NotificationManager notificationManager;

    @Value("${wasup.notification.status.running.level}")
    private String statusRunningLevel;

    @Value("${wasup.notification.status.stopped.level}")
    private String statusStoppedLevel;

    public WasupSessionListener(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Websocket 최초 접속 시 발생하는 이벤트를 수신한다.
     * @param event
     */
    @EventListener
    private void onSessionConnectedEvent(SessionConnectedEvent event) {
        StompHeaderAccessor sha = StompHeaderAccessor.wrap(event.getMessage());
        // The CONNECTED event carries the original CONNECT message under this header, and its
        // session attributes hold the handshake attributes, where 'client-ip' is the key
        // IPHookHandshakeInterceptor writes.
        GenericMessage msg = (GenericMessage) sha.getMessageHeaders().get("simpConnectMessage");

        String clientIp = null;
        if (msg != null) {
            clientIp = (String)((Map)msg.getHeaders().get("simpSessionAttributes")).get("client-ip");
        }

        logger.info("Received a new web socket connection. Client IP : [{}], Session ID : [{}]", clientIp, sha.getSessionId());
    }

    /**
     * Websocket 연결 끊어짐 시 발생하는 이벤트를 수신한다.
     * @param event
     */
    @EventListener
    private void onSessionDisconnectEvent(SessionDisconnectEvent event) {
        StompHeaderAccessor sha = StompHeaderAccessor.wrap(event.getMessage());
        // Host sessions are searched first: a match means an agent host went away, otherwise the
        // id is treated as a browser session.
        Long hostId = findHostId(sha.getSessionId());

        if (hostId != null) {
            sessionMap.remove(hostId);

            // Removing the entry first means a later registerHost for the same host finds no value
            // and sends Running again; the send runs on its own thread so this event callback does
            // not wait for it.
            new Thread(()-> {
                notificationManager.sendHostNotification(hostId, "Stopped", SettingsInitializer.getSettingsValue("wasup.notification.status.stopped.level"));
            }).start();

        } else {
            browerSessionMap.remove(sha.getSessionId());
        }

        logger.info("Web socket session closed. Message : [{}]", event.getMessage());
    }

    /**
     * Host 단위로 WebSocket 커넥션 정보를 등록한다.
     * @param hostId
     * @param sessionId
     */
    public synchronized void registerHost(Long hostId, String sessionId) {
        // A Running notification goes out only when the host had no session, that is, on first
        // registration or after a disconnect removed it; re-registering with a new session id
        // while an entry exists just replaces the id without notifying.
        String value = sessionMap.get(hostId);

        if (value == null) {
            new Thread(()-> {
                notificationManager.sendHostNotification(hostId, "Running", SettingsInitializer.getSettingsValue("wasup.notification.status.running.level"));
            }).start();
        }

        sessionMap.put(hostId, sessionId);
    }

    /**
     * Browser 단위로 WebSocket 커넥션 정보를 등록한다.
     * @param sessionId
     * @param browserSession
     */
    public synchronized void registerBrowserSession(String sessionId, BrowserSession browserSession) {
        browerSessionMap.put(sessionId, browserSession);
    }

    /**
     * 특정 호스트 ID 의 Socket Session ID 를 반환한다.
     * @param hostId
     * @return
     */
    public String findSessionId(Long hostId) {
        return sessionMap.get(hostId);
    }

    /**
     * 특정 Socket Session ID 의 호스트 ID 를 반환한다.
     * @param sessionId
     * @return
     */
    public Long findHostId(String sessionId) {
        Long hostId = null;
        // Linear scan over all hosts; returns the first host whose session id matches, or null
        // when none does, which onSessionDisconnectEvent reads as a browser session.
        for (Map.Entry<Long, String> entry : sessionMap.entrySet()) {
            if (entry.getValue().equals(sessionId)) {
                hostId = entry.getKey();
                break;
            }
        }

        return hostId;
    }

    /**
     * 특정 멤버에 종속된 모든 브라우저의 Socket Session ID 목록을 반환한다.
     * @param memberId
     * @return
     */
    public List<String> findSessionIdsByMemberId(Long memberId) {
        List<String> sessionIdList = new ArrayList<>();

        // Collects every browser session of the member; an empty list means the member has none
        // open.
        for (Map.Entry<String, BrowserSession> entry : browerSessionMap.entrySet()) {
            if (entry.getValue().getMemberId().equals(memberId)) {
                sessionIdList.add(entry.getKey());
            }
        }

        return sessionIdList;
    }

    /**
     * 특정 도메인에 종속된 모든 브라우저의 Socket Session ID 목록을 반환한다.
     * @param domainId
     * @return
     */
    public List<String> findSessionIdsByDomainId(Long domainId) {
        List<String> sessionIdList = new ArrayList<>();

        for (Map.Entry<String, BrowserSession> entry : browerSessionMap.entrySet()) {
            // A browser matches when the domain id is in its domain list, so one session can be
            // returned for several domains.
            if (entry.getValue().getDomainIdList().contains(domainId)) {
                sessionIdList.add(entry.getKey());
            }
        }

        return sessionIdList;
    }

    /**
     * 컨넥션 된 모든 브라우저의 Socket Session ID 목록을 반환한다.
     * @return
     */
    public List<String> getAllBrowserSessionIds() {
        return browerSessionMap.keySet().stream().collect(Collectors.toList());
    }

    /**
     * HttpSession UUID에 맞는 Spring Socket SessionId를 가져온다.
     * @param uuid
     * @return
     */
    public String findSessionIdByUUID(String uuid) {
        String sessionId = null;

        // Returns the first session whose uuid matches, or null; if several sessions share a uuid,
        // which one is found depends on map iteration order.
        for (Map.Entry<String, BrowserSession> entry : browerSessionMap.entrySet()) {
            if (entry.getValue().getUuid().equals(uuid)) {
                sessionId = entry.getKey();
                break;
            }
        }

        return sessionId;
    }

    public BrowserSession findBrowserSession(String sessionId) {
        return browerSessionMap.get(sessionId);
    }

    /**
     * 등록되어 있는 WebSocket 연결 정보 수를 반환한다.
     * @return
     */
    public int getSessionCount() {
        // Counts host sessions only; browser sessions are not included.
        return sessionMap.size();
    }

    /**
     * 특정 Session ID에 대한 Header를 생성한다.
     * @param sessionId
     * @return
     */
    public MessageHeaders createHeaders(String sessionId) {
        SimpMessageHeaderAccessor headerAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        headerAccessor.setSessionId(sessionId);
        // Keeps the accessor mutable so the returned headers can still be modified when a message
        // is built from them.
        headerAccessor.setLeaveMutable(true);

        return headerAccessor.getMessageHeaders();
    }

    /**
     * WAS 상태를 설정한다.(미사용)
     * @param id
     * @param status
     */
    @Deprecated
    public synchronized void setWasStatus(Long id, String status) {
        wasStatusMap.put(id, status);
    }

    /**
     * Stores a server's new status in the map for its engine type and notifies only on a change. A
     * first report, with no previous status, is stored silently, and the same status twice sends
     * nothing. For example, null to Running only stores, while Running to Stopped sends with the
     * stopped level. A type with no branch here leaves beforeStatus null and is neither stored nor
     * notified.
     */
    public synchronized void setServerStatus(EngineType type, Long serverId, String serverName, Long hostId, String hostName, String status) {
        String beforeStatus = null;

        if(EngineType.WAS.equals(type)) {
            beforeStatus = wasStatusMap.get(serverId);
            wasStatusMap.put(serverId, status);
        } else if(EngineType.WS.equals(type)) {
            beforeStatus = webStatusMap.get(serverId);
            webStatusMap.put(serverId, status);
        } else if(EngineType.SS.equals(type)) {
            beforeStatus = sessionStatusMap.get(serverId);
            sessionStatusMap.put(serverId, status);
        } else if(EngineType.APM.equals(type)) {
            beforeStatus = scouterStatusMap.get(serverId);
            scouterStatusMap.put(serverId, status);
        } else if(EngineType.JIRA.equals(type) || EngineType.CONFLUENCE.equals(type) || EngineType.BITBUCKET.equals(type) || EngineType.CROWD.equals(type) || EngineType.BAMBOO.equals(type)) {
            beforeStatus = atlassianStatusMap.get(serverId);
            atlassianStatusMap.put(serverId, status);
        }

        if(beforeStatus != null && !beforeStatus.equals(status)) {
            new Thread(()-> {
                // Only the exact string Running uses the running level; every other status, such
                // as Stopped, uses the stopped level.
                if("Running".equals(status)) {
                    notificationManager.sendServerNotification(type, serverId, serverName, hostId, hostName, status, SettingsInitializer.getSettingsValue("wasup.notification.status.running.level"));
                } else {
                    notificationManager.sendServerNotification(type, serverId, serverName, hostId, hostName, status, SettingsInitializer.getSettingsValue("wasup.notification.status.stopped.level"));
                }
            }).start();
        }
    }

    /**
     * WAS 상태를 반환한다.
     * @param id
     * @return
     */
    public String getWasStatus(Long id) {
        String status = wasStatusMap.get(id);

        return status;
    }

    /**
     * WebSocket Session 을 식별하기 위한 Map을 반환한다.
     * @return
     */
    public Map<Long, String> getSessionMap() {
        // Returns the shared map itself, so changes made by a caller affect host lookups here.
        return sessionMap;
    }
}
