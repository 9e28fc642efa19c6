/*
 * Turns host and server status changes and alarm alerts into a multi-line text and sends it to
 * Slack, email and Telegram, in that order. Each public method formats its text with one of the
 * private builders and builds a Host. For server notifications it also builds a type and id map
 * that the senders use to tag their records. It sends only when the event's level is at least the
 * configured wasup.notification.send.level. Lines are joined with the platform line separator and
 * the last starts with '[Message] : ', which EmailSender uses for its subject. Exceptions thrown
 * while building or sending are logged inside each public method, not passed to the caller.
 */
package com.cynotor.wasup.api.notification;

import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.domain.enums.LogLevel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * <pre>
 * 상태 변경, 알람 발생 시, Notification 전송을 담당한다.
 * </pre>
 */
@Component
public class NotificationManager {

    private Logger logger = LoggerFactory.getLogger(NotificationManager.class);

    private final SlackSender slackSender;

    private final EmailSender emailSender;

    private final TelegramSender telegramSender;

    private final HostRepository hostRepository;

    @Value("${wasup.notification.send.level}")
    private String sendLevel;

    public NotificationManager(SlackSender slackSender, EmailSender emailSender, TelegramSender telegramSender, HostRepository hostRepository) {
        this.slackSender = slackSender;
        this.emailSender = emailSender;
        this.telegramSender = telegramSender;
        this.hostRepository = hostRepository;
    }

    public void sendHostNotification(Long hostId, String status, String statusLevel) {
        try {
            // The host is loaded so its name and IP can appear in the text; if no host has this
            // id, getName throws on the null host, the exception is logged and nothing is sent.
            Host host = hostRepository.findById(hostId).orElse(null);

            String contents = getHostStatusMessage(hostId, host.getName(), host.getIpAddress(), status, statusLevel);

            // LogLevel 설정값과 비교하여 설정값 보다 크거나 같을 경우 Send
            if(!StringUtils.isEmpty(statusLevel) && !StringUtils.isEmpty(SettingsInitializer.getSettingsValue("wasup.notification.send.level")) && LogLevel.valueOf(statusLevel).getValue() >= LogLevel.valueOf(SettingsInitializer.getSettingsValue("wasup.notification.send.level")).getValue()) {
                // Levels are compared by LogLevel's numeric value against the send level, which is
                // read on every call. An empty level or setting sends nothing, and a name that is
                // not a LogLevel constant throws IllegalArgumentException, which is caught and
                // logged. statusLevel is used as given, so its case must already match. The three
                // senders run in sequence inside one try, so an exception that escapes one skips
                // those after it.
                slackSender.sendSlack(contents, host, null);
                emailSender.sendEmail(contents, host, null);
                telegramSender.sendTelegram(contents, host, null);
            }

        } catch(Exception e) {
            logger.error("Unhandled exception occurred while send Host notification.", e);
        }
    }

    public void sendServerNotification(EngineType type, Long id, String name, Long hostId, String hostName, String status, String statusLevel) {
        try {
            String contents = getServerStatusMessage(type, id, name, hostId, hostName, status, statusLevel);

            // Only the id is set on this Host, so the senders get no host name for their records;
            // the name appears only in the text.
            Host host = new Host();
            host.setId(hostId);

            // type and id tell the senders which server the notification concerns; EmailSender,
            // for instance, picks the History server field from type.
            Map<String, Object> serverMap = new HashMap<>();
            serverMap.put("type", type);
            serverMap.put("id", id);

            // LogLevel 설정값과 비교하여 설정값 보다 크거나 같을 경우 Send
            if(!StringUtils.isEmpty(statusLevel) && !StringUtils.isEmpty(SettingsInitializer.getSettingsValue("wasup.notification.send.level")) && LogLevel.valueOf(statusLevel).getValue() >= LogLevel.valueOf(SettingsInitializer.getSettingsValue("wasup.notification.send.level")).getValue()) {
                slackSender.sendSlack(contents, host, serverMap);
                emailSender.sendEmail(contents, host, serverMap);
                telegramSender.sendTelegram(contents, host, serverMap);
            }

        } catch(Exception e) {
            logger.error("Unhandled exception occurred while send Server notification.", e);
        }
    }

    public void sendHostAlarmNotification(Alert alert) {
        try {
            String contents = getHostAlarmMessage(alert);

            Host host = new Host();
            host.setId(alert.getHost().getId());

            // LogLevel 설정값과 비교하여 설정값 보다 크거나 같을 경우 Send
            if(!StringUtils.isEmpty(alert.getLevel()) && !StringUtils.isEmpty(SettingsInitializer.getSettingsValue("wasup.notification.send.level")) && LogLevel.valueOf(alert.getLevel().toUpperCase()).getValue() >= LogLevel.valueOf(SettingsInitializer.getSettingsValue("wasup.notification.send.level")).getValue()) {
                // Unlike the status paths, the alert level is upper-cased before the LogLevel
                // lookup, so a level stored in lower case still resolves.
                slackSender.sendSlack(contents, host, null);
                emailSender.sendEmail(contents, host, null);
                telegramSender.sendTelegram(contents, host, null);
            }

        } catch(Exception e) {
            logger.error("Unhandled exception occurred while send Host alarm notification.", e);
        }
    }

    public void sendServerAlarmNotification(Alert alert) {
        try {
            String contents = getServerAlarmMessage(alert);

            Host host = new Host();
            host.setId(alert.getHost().getId());

            Map<String, Object> serverMap = new HashMap<>();
            // Server alarms are always tagged as WAS, with the id of the alert's web application
            // server.
            serverMap.put("type", EngineType.WAS);
            serverMap.put("id", alert.getWebAppServer().getId());

            // LogLevel 설정값과 비교하여 설정값 보다 크거나 같을 경우 Send
            if(!StringUtils.isEmpty(alert.getLevel()) && !StringUtils.isEmpty(SettingsInitializer.getSettingsValue("wasup.notification.send.level")) && LogLevel.valueOf(alert.getLevel().toUpperCase()).getValue() >= LogLevel.valueOf(SettingsInitializer.getSettingsValue("wasup.notification.send.level")).getValue()) {
                slackSender.sendSlack(contents, host, serverMap);
                emailSender.sendEmail(contents, host, serverMap);
                telegramSender.sendTelegram(contents, host, serverMap);
            }

        } catch(Exception e) {
            logger.error("Unhandled exception occurred while send Server alarm notification.", e);
        }
    }


    /**
     * Produces five labeled lines ending with the [Message] line, for example '[Status] : Stopped'
     * and '[Message] : web01 status changed to Stopped.', with hostId in parentheses after the
     * host name.
     */
    private String getHostStatusMessage(Long hostId, String hostName, String ipAddress, String status, String statusLevel) {
        StringBuffer sb = new StringBuffer();
        sb.append("[Type] : ").append("Status Changed").append(System.getProperty("line.separator"))
        .append("[Host] : " + hostName).append(" (" + hostId + ")").append(System.getProperty("line.separator"))
        .append("[IP Address] : " + ipAddress).append(System.getProperty("line.separator"))
        .append("[Status] : ").append(status).append(System.getProperty("line.separator"))
        .append("[Level] : ").append(statusLevel).append(System.getProperty("line.separator"))
        .append("[Message] : ").append(hostName).append(" status changed to ").append(status).append(".");

        return sb.toString();
    }

    /**
     * Same layout as the host message, except that the third line is labeled with the engine
     * type's description and shows the server name and id instead of the IP address.
     */
    private String getServerStatusMessage(EngineType type, Long id, String name, Long hostId, String hostName, String status, String statusLevel) {
        StringBuffer sb = new StringBuffer();
        sb.append("[Type] : ").append("Status Changed").append(System.getProperty("line.separator"))
        .append("[Host] : " + hostName).append(" (" + hostId + ")").append(System.getProperty("line.separator"))
        .append("[" + type.getDescription() + "] : " + name).append(" (" + id + ")").append(System.getProperty("line.separator"))
        .append("[Status] : ").append(status).append(System.getProperty("line.separator"))
        .append("[Level] : ").append(statusLevel).append(System.getProperty("line.separator"))
        .append("[Message] : ").append(name).append(" status changed to ").append(status).append(".");

        return sb.toString();
    }

    /**
     * Alarm texts have no Status line; the level is upper-cased and the last line carries the
     * alert's own message as stored.
     */
    private String getHostAlarmMessage(Alert alert) {
        StringBuffer sb = new StringBuffer();
        sb.append("[Type] : ").append("Alarm").append(System.getProperty("line.separator"))
        .append("[Host] : " + alert.getHostName()).append(" (" + alert.getHost().getId() + ")").append(System.getProperty("line.separator"))
        .append("[IP Address] : " + alert.getHost().getIpAddress()).append(System.getProperty("line.separator"))
        .append("[Level] : " + alert.getLevel().toUpperCase()).append(System.getProperty("line.separator"))
        .append("[Message] : ").append(alert.getMessage());

        return sb.toString();
    }

    /**
     * The server line is labeled with the string form of EngineType.WAS rather than a description,
     * followed by the alert's web application server name and id.
     */
    private String getServerAlarmMessage(Alert alert) {
        StringBuffer sb = new StringBuffer();
        sb.append("[Type] : ").append("Alarm").append(System.getProperty("line.separator"))
        .append("[Host] : " + alert.getHostName()).append(" (" + alert.getHost().getId() + ")").append(System.getProperty("line.separator"))
        .append("[" + EngineType.WAS + "] : " + alert.getWebAppServerName()).append(" (" + alert.getWebAppServer().getId() + ")").append(System.getProperty("line.separator"))
        .append("[Level] : " + alert.getLevel().toUpperCase()).append(System.getProperty("line.separator"))
        .append("[Message] : ").append(alert.getMessage());

        return sb.toString();
    }
}
