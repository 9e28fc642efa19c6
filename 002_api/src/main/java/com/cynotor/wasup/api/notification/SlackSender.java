/*
 * Posts a text message to a Slack incoming webhook and, when history saving is switched on,
 * records the attempt as a History row. Every call to sendSlack reads its settings through
 * SettingsInitializer, does nothing unless Slack is enabled, and builds the History before sending
 * so that it can be linked to the host and to one server picked by the serverMap type. The send
 * runs inside try/catch/finally, so the outcome is stored as Success or Failed and the save step
 * runs whether the webhook call returned or threw.
 */
package com.cynotor.wasup.api.notification;

import com.google.gson.Gson;
import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SlackSender {

    private Logger logger = LoggerFactory.getLogger(SlackSender.class);

    /**
     * Spring injects this field; it is used only in the finally block to persist the History.
     */
    @Autowired
    private HistoryRepository historyRepository;

    /**
     * host and serverMap may be null. When serverMap is given, it is read through the keys "type"
     * (compared against EngineType constants) and "id", which is cast straight to Long, so it must
     * hold a Long or null.
     */
    public void sendSlack(String contents, Host host, Map<String, Object> serverMap) {
        // A fresh random id per call, stored as the History processUUID so that this one send can
        // be told apart.
        String uuid = UUID.randomUUID().toString();
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
        // turns the whole method into a no-op.
        boolean slackEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.slack.enabled").toLowerCase());
        String webHookUrl = SettingsInitializer.getSettingsValue("wasup.notification.slack.webhook.url");
        String channel = SettingsInitializer.getSettingsValue("wasup.notification.slack.channel");
        String botName = SettingsInitializer.getSettingsValue("wasup.notification.slack.botName");
        String iconEmoji = SettingsInitializer.getSettingsValue("wasup.notification.slack.icon.emoji");
        String iconUrl = SettingsInitializer.getSettingsValue("wasup.notification.slack.icon.url");
        // The same history flag is read by the Telegram sender, so one setting controls history
        // for both channels.
        boolean saveHistoryEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.history.save.enabled").toLowerCase());

        if (slackEnabled) {
            // History 등록.
            History history = new History();
            history.setProcessUUID(uuid);
            history.setCreateDate(new Date());
            history.setCode(396);
            history.setTitle("Notification(Slack) has been sent.");

            if (host != null) {
                history.setHostId(host.getId());
            }

            if (serverMap != null) {
                // EngineType.equals compares enum identity, so a map holding a String such as
                // "WAS" matches no branch. Only the first matching branch sets an id, and types
                // not listed leave every server id unset.
                if (EngineType.WAS.equals(serverMap.get("type"))) {
                    history.setWebAppServerId((Long) serverMap.get("id"));
                } else if (EngineType.WS.equals(serverMap.get("type"))) {
                    history.setWebServerId((Long) serverMap.get("id"));
                } else if (EngineType.SS.equals(serverMap.get("type"))) {
                    history.setSessionServerId((Long) serverMap.get("id"));
                } else if (EngineType.APM.equals(serverMap.get("type"))) {
                    history.setScouterServerId((Long) serverMap.get("id"));
                } else if (EngineType.JIRA.equals(serverMap.get("type")) || EngineType.BITBUCKET.equals(serverMap.get("type")) ||
                        EngineType.CROWD.equals(serverMap.get("type")) || EngineType.CONFLUENCE.equals(serverMap.get("type")) ) {
                    history.setAtlassianServerId((Long) serverMap.get("id"));
                }
            }
            history.setTaskUser(1L);

            try {
                // Gson serializes the message with its default settings, which leave out fields
                // whose value is null.
                SlackMessage slackMessage = new SlackMessage(contents, channel, botName, iconEmoji, iconUrl);
                String payload = new Gson().toJson(slackMessage);

                RestTemplate restTemplate = new RestTemplate();

                HttpHeaders headers = new HttpHeaders();
                headers.set("Content-Type", "application/json");
                HttpEntity<String> entity = new HttpEntity<>(payload, headers);

                // With RestTemplate's default error handler, a 4xx or 5xx reply throws and lands
                // in the catch block. The response body is discarded.
                restTemplate.postForObject(webHookUrl, entity, String.class);

                history.setStatusCode("Success");
                history.setMessage("Notification(Slack) send successfully.");
            } catch (Exception e) {
                logger.error("Unhandled exception occurred while send Slack.", e);

                history.setStatusCode("Failed");
                history.setMessage("Notification(Slack) send failed. [Reason] : " + e.getMessage());
            } finally {
                history.setReadYn("Y");
                history.setEndDate(new Date());
                // The History is saved only when it has no id yet and history saving is enabled,
                // so turning the setting off still sends the message but leaves no record.
                if (history.getId() == null && saveHistoryEnabled) {
                    historyRepository.save(history);
                }
            }
        }
    }

}
