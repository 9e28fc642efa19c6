/*
 * Every 2 seconds this fetches the ids of unread task histories and starts one new thread per id.
 * Each thread loads the history, builds an alarm message marked as task failed or succeeded, and
 * sends it to every open session of the user who ran the task. It then marks the history as read
 * through its process UUID.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.HistoryService;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HistoryNotificationTask {
    private static final Logger logger = LoggerFactory.getLogger(HistoryNotificationTask.class);

    @Autowired
    private HistoryService historyService;

    @Autowired
    private HistoryRepository historyRepository;

    @Autowired
    private WasupSessionListener sessionListener;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    public HistoryNotificationTask() {
    }

    /**
     * The first run comes 5 seconds after startup; later runs come 2 seconds after the previous
     * run returns, and a run returns once its threads are started.
     */
    @Scheduled(initialDelay=5000, fixedDelay=2000)
    private void notification() {
        try{
            List<Long> historyIdList = historyService.getUnreadHistoryIdList();
            for(Long id: historyIdList){
                new java.lang.Thread(){
                    public void run() {
                        try {
                            History history = historyService.getHistory(id);

                            String msg = null;
                            // Only the exact status code "Failed" gives the failure prefix; any
                            // other code is reported as succeeded.
                            if( history.getStatusCode().equals("Failed") ) msg = "[Task Failed] : " + history.getTitle();
                            else msg = "[Task Succeed] : " + history.getTitle();

                            WasupMessage message = new WasupMessage();
                            message.setCode(48);
                            message.setMessage(msg);
                            message.setTimestamp( System.currentTimeMillis() );
                            message.setStatus( Status.success );
                            message.setData( history );

                            // A user with several sessions gets one copy per session, each on that
                            // session's own alarm queue. With no sessions nothing is sent, but the
                            // history is still marked read below.
                            List<String> sessionIdList = sessionListener.findSessionIdsByMemberId(history.getTaskUser());
                            for(String sessionId: sessionIdList) {
                                simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/alarm/" + sessionId, message, sessionListener.createHeaders(sessionId));
                            }

                            // The read flag is set by the history's process UUID, not by the id
                            // taken from the unread list.
                            historyService.setReadYn(history.getProcessUUID());
                        } catch (WasupException e1) {
                        }
                    }
                }.start();
            }
        }catch(WasupException e){
            // Only a WasupException from fetching the unread id list is logged here; errors inside
            // the threads are caught there and dropped.
            logger.error("Unhandled exception occurred while notify task result.", e);
        }
    }
}
