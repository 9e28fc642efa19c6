/*
 * Sends one notification text by SMTP using Apache Commons Email and records the attempt as a
 * History entry. Every call rereads the mail settings from SettingsInitializer and derives the
 * subject from the text's [Message] line. It does nothing further unless email is enabled. Success
 * or failure is written to the same History object, which is saved in the finally block when
 * history saving is enabled.
 */
package com.cynotor.wasup.api.notification;

import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * <pre>
 * 이메일 발송.
 * </pre>
 */
@Service
public class EmailSender {

    private Logger logger = LoggerFactory.getLogger(EmailSender.class);

    @Autowired
    private HistoryRepository historyRepository;

    public void sendEmail(String contents, Host host, Map<String, Object> serverMap) {
        // Each call gets a fresh process UUID, stored on its History record.
        String uuid = UUID.randomUUID().toString();

        // Common
        boolean emailEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.email.enabled").toLowerCase());
        // These settings are read and parsed before the enabled check and outside the try, so a
        // missing or non-numeric port setting throws from this method even when email is disabled.
        String hostName = SettingsInitializer.getSettingsValue("wasup.notification.email.smtp.hostname");
        int port = Integer.parseInt(SettingsInitializer.getSettingsValue("wasup.notification.email.smtp.port"));
        boolean authEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.email.smtpauth.enabled"));
        String userName = SettingsInitializer.getSettingsValue("wasup.notification.email.username");
        String password = SettingsInitializer.getSettingsValue("wasup.notification.email.password");
        boolean sslEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.email.ssl.enabled"));
        boolean tlsEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.email.starttls.enabled"));
        String from = SettingsInitializer.getSettingsValue("wasup.notification.email.from.address");
        String to = SettingsInitializer.getSettingsValue("wasup.notification.email.to.address");
        String cc = SettingsInitializer.getSettingsValue("wasup.notification.email.cc.address");
        boolean saveHistoryEnabled = Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.notification.history.save.enabled").toLowerCase());

        // Splitting on the platform line separator matches how NotificationManager joins its
        // message lines, so each element is one labeled line.
        String[] contentArr = contents.split(System.getProperty("line.separator"));
        String subject = null;
        for(String str : contentArr) {
            if(str.contains("[Message] : ")) {
                // '[Message] : ' is 12 characters, so substring(12) keeps the text after it when
                // the marker starts the line. For example, '[Message] : web01 status changed to
                // Stopped.' gives the subject '[WASup] web01 status changed to Stopped.'. If no
                // line contains the marker, the subject stays null.
                subject = "[WASup] " + str.substring(12);
                break;
            }
        }

        if(emailEnabled) {
            History history = new History();
            history.setProcessUUID(uuid);
            history.setCreateDate(new Date());
            history.setCode(395);
            history.setTitle("Notification(Email) has been sent.");
            if(host != null) {
                history.setHostId(host.getId());
                history.setHostName(host.getName());
            }
            if(serverMap != null) {
                // The type in serverMap selects which server id field of History receives the id;
                // a type with no branch here leaves every server id unset.
                if(EngineType.WAS.equals(serverMap.get("type"))) {
                    history.setWebAppServerId((Long)serverMap.get("id"));
                } else if(EngineType.WS.equals(serverMap.get("type"))) {
                    history.setWebServerId((Long)serverMap.get("id"));
                } else if(EngineType.SS.equals(serverMap.get("type"))) {
                    history.setSessionServerId((Long)serverMap.get("id"));
                } else if(EngineType.APM.equals(serverMap.get("type"))) {
                    history.setScouterServerId((Long)serverMap.get("id"));
                } else if(EngineType.JIRA.equals(serverMap.get("type")) || EngineType.BITBUCKET.equals(serverMap.get("type")) || EngineType.CROWD.equals(serverMap.get("type")) || EngineType.CONFLUENCE.equals(serverMap.get("type"))) {
                    history.setAtlassianServerId((Long)serverMap.get("id"));
                }
            }
            history.setTaskUser(1L);

            try {
                Email email = new SimpleEmail();
                email.setHostName(hostName);

                // With SSL on connect the port is set as the SSL SMTP port, otherwise as the plain
                // SMTP port; STARTTLS is set from its own setting in either case.
                if(sslEnabled) {
                    email.setSSLOnConnect(true);
                    email.setSslSmtpPort(Integer.toString(port));
                } else {
                    email.setSmtpPort(port);
                }

                if(authEnabled) {
                    email.setAuthenticator(new DefaultAuthenticator(userName, password));
                }

                email.setStartTLSEnabled(tlsEnabled);
                email.setFrom(from);
                email.setSubject(subject);
                email.setMsg(contents);
                // The to setting is a comma-separated list, and each part is added exactly as
                // written, without trimming.
                for(String addr : to.split(",")) {
                    email.addTo(addr);
                }

                // CC is optional; a null or empty setting adds no CC recipients.
                if(cc != null && !StringUtils.isEmpty(cc)) {
                    for(String addr : cc.split(",")) {
                        email.addCc(addr);
                    }
                }

                email.send();

                history.setStatusCode("Success");
                history.setMessage("Notification(Email) send successfully.");

            } catch(Exception e) {
                // Any exception from building or sending, such as a bad address or an SMTP error,
                // is logged and recorded as Failed with its message instead of propagating.
                logger.error("Unhandled exception occurred while send Email.", e);

                history.setStatusCode("Failed");
                history.setMessage("Notification(Email) send failed. [Reason] : " + e.getMessage());
            } finally {
                history.setReadYn("Y");
                history.setEndDate(new Date());

                // The record is saved only when history saving is enabled and it has no id yet, so
                // one entry is inserted whether the send succeeded or failed.
                if(history.getId() == null && saveHistoryEnabled) {
                    historyRepository.save(history);
                }
            }
        }
    }
}
