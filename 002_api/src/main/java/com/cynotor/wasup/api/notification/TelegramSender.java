/*
 * Sends a text message through the Telegram Bot API sendMessage method and, when history saving is
 * enabled, records the attempt as a History row. sendTelegram reads the token, chat id and base
 * URL from SettingsInitializer on each call and returns at once unless Telegram is enabled. It
 * fills the History before sending, linking it to the host (id and name) and to one server chosen
 * by the serverMap type. The request posts a JSON body, and the finally block stores Success or
 * Failed whichever way the call ended.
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
public class TelegramSender {

    private Logger logger = LoggerFactory.getLogger(TelegramSender.class);

    /**
     * Spring injects this field; it is used only in the finally block to save the History.
     */
    @Autowired
    private HistoryRepository historyRepository;

    /**
     * host and serverMap may be null. serverMap is read through the keys "type" (matched against
     * EngineType constants) and "id", which is cast directly to Long.
     */
    public void sendTelegram(String contents, Host host, Map<String, Object> serverMap) {
        String uuid = UUID.randomUUID().toString();
        // Any value other than "true" in any case disables the method entirely, so no History is
        // built or saved.
        boolean telegramEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.telegram.enabled").toLowerCase());
        String token = SettingsInitializer.getSettingsValue("wasup.notification.telegram.bot.token");
        String chatId = SettingsInitializer.getSettingsValue("wasup.notification.telegram.chat.id");
        String apiUrl = SettingsInitializer.getSettingsValue("wasup.notification.telegram.api.url");
        // This history flag is shared with the Slack sender.
        boolean saveHistoryEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.history.save.enabled").toLowerCase());

        if (telegramEnabled) {
            // History 등록.
            History history = new History();
            history.setProcessUUID(uuid);
            history.setCreateDate(new Date());
            history.setCode(397);
            history.setTitle("Notification(Telegram) has been sent.");
            // Unlike the Slack sender, the host name is copied into the History along with its id.
            if (host != null) {
                history.setHostId(host.getId());
                history.setHostName(host.getName());
            }

            if (serverMap != null) {
                // The enum equals check means a String type value matches nothing. Only the first
                // matching branch assigns an id.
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

            // The token is embedded in the path. For example, base URL A and token T give
            // A/botT/sendMessage, so a trailing slash on the base URL yields a double slash.
            String url = apiUrl + "/bot" + token + "/sendMessage";

            try {
                // The chat id and the text are serialized together into the JSON body, and Gson
                // omits null fields by default.
                TelegramMessage telegramMessage = new TelegramMessage(chatId, contents);
                String param = new Gson().toJson(telegramMessage);

                RestTemplate restTemplate = new RestTemplate();

                HttpHeaders headers = new HttpHeaders();
                headers.set("Content-Type", "application/json");
                HttpEntity<String> entity = new HttpEntity<>(param, headers);

                // An error status from the API throws under the default RestTemplate error handler
                // and is handled by the catch block. The reply body is ignored.
                restTemplate.postForObject(url, entity, String.class);

                history.setStatusCode("Success");
                history.setMessage("Notification(Telegram) send successfully.");
            } catch (Exception e) {
                logger.error("Unhandled exception occurred while send Telegram.", e);

                history.setStatusCode("Failed");
                history.setMessage("Notification(Telegram) send failed. [Reason] : " + e.getMessage());
            } finally {
                // These run on both outcomes; the save happens only for a History without an id
                // when saving is enabled.
                history.setReadYn("Y");
                history.setEndDate(new Date());
                if (history.getId() == null && saveHistoryEnabled) {
                    historyRepository.save(history);
                }
            }
        }
    }

}
