package com.cynotor.wasup.api.dto;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SettingsDto {

    /**
     * DB 정보를 기준으로 데이터를 생성할 것인지 설정 파일의 정보를 기준으로 데이터를 생성할 것인지 결정한다.
     * (DB | PROPERTIES)
     */
    @Value("${wasup.env.priority:DB}")
    private String envPriority;

    /**
     * Wasup Web Server를 모니터링 하는 기능과 해당 Web Server를 제거하는 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.web.server.enabled:true}")
    private boolean webServerEnabled;

    /**
     * Wasup Session Server를 모니터링 하는 기능과 해당 Session Server를 제거하는 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.session.server.enabled:true}")
    private boolean sessionServerEnabled;

    /**
     * Wasup Scouter Server를 모니터링 하는 기능과 해당 Scouter Server를 제거하는 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.scouter.server.enabled:true}")
    private boolean scouterServerEnabled;

    /**
     * Wasup Atlassian Server를 모니터링 하는 기능과 해당 Atlassian Server를 제거하는 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.atlassian.server.enabled:true}")
    private boolean atlassianServerEnabled;

    /**
     * Defaults to INFO when the key is absent. It is kept as a free string, and nothing here
     * checks it against a fixed set of levels.
     */
    @Value("${wasup.notification.status.running.level:INFO}")
    private String statusRunningLevel;

    /**
     * Defaults to WARNING when the key is absent. Like the running level, the string is not
     * checked here.
     */
    @Value("${wasup.notification.status.stopped.level:WARNING}")
    private String statusStoppedLevel;

    /**
     * Notification(알림)을 전송할 최소 중요도 수준을 설정한다.
     * (INFO | WARNING | ERROR)
     */
    @Value("${wasup.notification.send.level:INFO}")
    private String notificationSendLevel;

    /**
     * Notification(알림) history를 데이터베이스에 저장할 것인지 설정한다. (true | false)
     */
    @Value("${wasup.notification.history.save.enabled}")
    private boolean notificationHistorySaveEnabled;

    /**
     * Wasup Slack 알림을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.notification.slack.enabled:false}")
    private boolean slackEnabled;

    /**
     * Wasup Slack 알림에 사용할 웹훅(Webhook) URL을 설정한다.
     */
    @Value("${wasup.notification.slack.webhook.url}")
    private String slackWebhookUrl;

    /**
     * Wasup Slack 알림에 사용할 채널 이름을 설정한다.
     */
    @Value("${wasup.notification.slack.channel}")
    private String slackChannel;

    /**
     * Wasup Slack 알림에 사용할 봇(Bot) 이름을 설정한다.
     */
    @Value("${wasup.notification.slack.botName}")
    private String slackBotName;

    /**
     * Wasup Slack 알림에 사용할 봇(Bot) 아이콘을 설정한다. (Emoji)
     */
    @Value("${wasup.notification.slack.icon.emoji}")
    private String slackIconEmoji;

    /**
     * Wasup Slack 알림에 사용할 봇(Bot) 아이콘(url)을 설정한다.
     */
    @Value("${wasup.notification.slack.icon.url}")
    private String slackIconUrl;

    /**
     * Wasup Email 알림을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.notification.email.enabled:false}")
    private boolean emailEnabled;

    /**
     * Wasup Email 알림에 사용할 SMTP 서버의 호스트 이름을 설정한다.
     */
    @Value("${wasup.notification.email.smtp.hostname:smtp.gmail.com}")
    private String smtpHostName;

    /**
     * Wasup Email 알림에 사용할 SMTP 서버의 Port를 설정한다. (SSL: 465 | TLS: 587)
     */
    @Value("${wasup.notification.email.smtp.port:587}")
    private int smtpPort;

    /**
     * Wasup Email 알림에 사용할 SMTP 서버의 SMTP 인증을 사용할지 여부를 설정한다. (Gmail: true)
     */
    @Value("${wasup.notification.email.smtpauth.enabled:true}")
    private boolean smtpAuthEnabled;

    /**
     * Wasup Email 알림에 사용할 이메일 계정을 설정한다.
     */
    @Value("${wasup.notification.email.username}")
    private String emailUsername;

    /**
     * Wasup Email 알림에 사용할 이메일 비밀번호를 설정한다. (Gmail App Password)
     */
    @Value("${wasup.notification.email.password}")
    private String emailPassword;

    /**
     * Wasup Email 알림에 사용할 SMTP 서버의 SSL을 사용할지 여부를 설정한다. (SMTP Port 465에 사용)
     */
    @Value("${wasup.notification.email.ssl.enabled:true}")
    private boolean sslEnabled;

    /**
     * Wasup Email 알림에 사용할 SMTP 서버의 TLS를 사용할지 여부를 설정한다. (SMTP Port 587에 사용)
     */
    @Value("${wasup.notification.email.starttls.enabled:true}")
    private boolean tlsEnabled;

    /**
     * Wasup Email 알림에 사용할 발신인의 이메일 주소를 설정한다.
     */
    @Value("${wasup.notification.email.from.address}")
    private String fromAddress;

    /**
     * Wasup Email 알림에 사용할 수신인의 이메일 주소를 설정한다.
     */
    @Value("${wasup.notification.email.to.address}")
    private String toAddress;

    /**
     * Wasup Email 알림에 사용할 참조인의 이메일 주소를 설정한다.
     */
    @Value("${wasup.notification.email.cc.address}")
    private String ccAddress;

    /**
     * Wasup Telegram 알림을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.notification.telegram.enabled:true}")
    private boolean telegramEnabled;

    /**
     * Wasup Telegram 알림에 사용할 bot 토큰을 설정한다.
     */
    @Value("${wasup.notification.telegram.bot.token}")
    private String botToken;

    /**
     * Wasup Telegram 알림에 사용할 chat id를 설정한다.
     */
    @Value("${wasup.notification.telegram.chat.id}")
    private String chatId;

    /**
     * Wasup Telegram 알림에 사용할 Bot API 주소를 설정한다.
     */
    @Value("${wasup.notification.telegram.api.url:https://api.telegram.org}")
    private String telegramApiUrl;

    /**
     * wasup Scheduler: Alarm 데이터를 자동으로 제거하는 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.auto.delete.alarm.enabled:false}")
    private boolean deleteAlarmEnabled;

    /**
     * wasup Scheduler: Alarm 데이터를 자동으로 제거하는 작업의 주기를 시간(단위) 단위로 설정한다.
     */
    @Value("${wasup.auto.delete.alarm.schedule.hours}")
    private int deleteAlarmScheduleHours;

    /**
     * wasup Scheduler: Alarm 데이터를 자동으로 제거하는 작업을 수행할 때 남겨둘 데이터의 수를 설정한다.
     */
    @Value("${wasup.auto.delete.alarm.remain.rows:100000}")
    private int deleteAlarmRemainRows;

    /**
     * wasup Scheduler: Alarm 데이터를 자동으로 제거하는 작업을 수행할 때 남겨둘 데이터의 날짜를 설정한다.
     */
    @Value("${wasup.auto.delete.alarm.remain.days:30}")
    private int deleteAlarmRemainDays;

    /**
     * wasup Scheduler: History 데이터를 자동으로 제거하는 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.auto.delete.history.enabled:false}")
    private boolean deleteHistoryEnabled;

    /**
     * wasup Scheduler: History 데이터를 자동으로 제거하는 작업의 주기를 시간(단위) 단위로 설정한다.
     */
    @Value("${wasup.auto.delete.history.schedule.hours}")
    private int deleteHistoryScheduleHours;

    /**
     * wasup Scheduler: History 데이터를 자동으로 제거하는 작업을 수행할 때 남겨둘 데이터의 수를 설정한다.
     */
    @Value("${wasup.auto.delete.history.remain.rows:100000}")
    private int deleteHistoryRemainRows;

    /**
     * wasup Scheduler: History 데이터를 자동으로 제거하는 작업을 수행할 때 남겨둘 데이터의 날짜를 설정한다.
     */
    @Value("${wasup.auto.delete.history.remain.days:30}")
    private int deleteHistoryRemainDays;

    /**
     * wasup Scheduler: wasup 자체 모니터링 데이터를 자동으로 제거하는 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.auto.delete.monitoring.enabled:false}")
    private boolean deleteMonitoringEnabled;

    /**
     * wasup Scheduler: wasup 자체 모니터링 데이터를 자동으로 제거하는 작업의 주기를 시간(단위) 단위로 설정한다.
     */
    @Value("${wasup.auto.delete.monitoring.schedule.hours}")
    private int deleteMonitoringScheduleHours;

    /**
     * wasup Scheduler: wasup 자체 모니터링 데이터를 자동으로 제거하는 작업을 수행할 때 남겨둘 데이터의 날짜를 설정한다.
     */
    @Value("${wasup.auto.delete.monitoring.remain.days:30}")
    private int deleteMonitoringRemainDays;

    /**
     * SSH2Connection 이용 시 Host 서버 접속에 사용할 Port 번호를 설정한다.
     */
    @Value("${wasup.host.ssh.port:22}")
    private int hostSshPort;

    /**
     * SSH2Connection 이용 시 Host 서버 접속에 사용할 Username을 설정한다.
     */
    @Value("${wasup.host.user.name}")
    private String hostUsername;

    /**
     * wasup-agent 설치 경로를 설정한다.
     */
    @Value("${wasup.agent.install.path}")
    private String agentInstallPath;

    /**
     * wasup-engine 설치 경로를 설정한다.
     */
    @Value("${wasup.engine.install.path}")
    private String engineInstallPath;

    /**
     * 서버들이 설치될 기본 경로를 설정한다.
     */
    @Value("${wasup.server.install.path}")
    private String serverInstallPath;

    /**
     * Java Home 경로를 설정한다.
     */
    @Value("${wasup.java.home}")
    private String javaHome;

    /**
     * 서버를 실행할 사용자를 설정한다.
     */
    @Value("${wasup.run.user}")
    private String runUser;

    /**
     * Application Server 서비스를 실행할 때 사용할 java 관련 Option 값을 설정한다.
     */
    @Value("${wasup.app.server.java.options:-Xms1024m -Xmx1024m -XX:MaxMetaspaceSize=256m -XX:MetaspaceSize=256m}")
    private String appServerJavaOption;

    /**
     * Web Server 프로비저닝 시 디폴트 값으로 사용할 Documentation Root 디렉터리 경로를 설정한다.
     * (Apache Web Server)
     */
    @Value("${wasup.web.server.document.root}")
    private String webServerDocumentRoot;

    /**
     * Session Server 서비스를 실행할 때 사용할 java 관련 Option 값을 설정한다.
     */
    @Value("${wasup.session.server.java.options:-Xms2048m -Xmx2048m -XX:MaxMetaspaceSize=256m -XX:MetaspaceSize=256m}")
    private String sessionServerJavaOption;

    /**
     * Web Terminal 기능을 활성화(On/Off)한다. (true | false)
     */
    @Value("${wasup.web.terminal.enabled:true}")
    private boolean webTerminalEnabled;

    /**
     * WebSocket Message Verbose 여부
     */
    @Value("${wasup.websocket.verbose.log.enabled:false}")
    private boolean webSocketVerboseLogEnabled;

    /**
     * Self-signed Certificate 생성 시 SAN에 Hostname을 추가할지 여부
     */
    @Value("${wasup.hostname.sans.autoscaled.enabled}")
    private boolean hostnameSansAutoscaledEnabled;

    /**
     * Returns whatever string was configured. A value other than DB or PROPERTIES is not rejected
     * here.
     */
    public String getEnvPriority() {
        return envPriority;
    }

    public void setEnvPriority(String envPriority) {
        this.envPriority = envPriority;
    }

    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }

    public void setWebServerEnabled(boolean webServerEnabled) {
        this.webServerEnabled = webServerEnabled;
    }

    public boolean isSessionServerEnabled() {
        return sessionServerEnabled;
    }

    public void setSessionServerEnabled(boolean sessionServerEnabled) {
        this.sessionServerEnabled = sessionServerEnabled;
    }

    public boolean isScouterServerEnabled() {
        return scouterServerEnabled;
    }

    public void setScouterServerEnabled(boolean scouterServerEnabled) {
        this.scouterServerEnabled = scouterServerEnabled;
    }

    public boolean isAtlassianServerEnabled() {
        return atlassianServerEnabled;
    }

    public void setAtlassianServerEnabled(boolean atlassianServerEnabled) {
        this.atlassianServerEnabled = atlassianServerEnabled;
    }

    public String getStatusRunningLevel() {
        return statusRunningLevel;
    }

    public void setStatusRunningLevel(String statusRunningLevel) {
        this.statusRunningLevel = statusRunningLevel;
    }

    public String getStatusStoppedLevel() {
        return statusStoppedLevel;
    }

    public void setStatusStoppedLevel(String statusStoppedLevel) {
        this.statusStoppedLevel = statusStoppedLevel;
    }

    public String getNotificationSendLevel() {
        return notificationSendLevel;
    }

    public void setNotificationSendLevel(String notificationSendLevel) {
        this.notificationSendLevel = notificationSendLevel;
    }

    /**
     * This key has no default, so the flag has to be set explicitly in the configuration.
     */
    public boolean isNotificationHistorySaveEnabled() {
        return notificationHistorySaveEnabled;
    }

    public void setNotificationHistorySaveEnabled(boolean notificationHistorySaveEnabled) {
        this.notificationHistorySaveEnabled = notificationHistorySaveEnabled;
    }

    public boolean isSlackEnabled() {
        return slackEnabled;
    }

    public void setSlackEnabled(boolean slackEnabled) {
        this.slackEnabled = slackEnabled;
    }

    public String getSlackWebhookUrl() {
        return slackWebhookUrl;
    }

    public void setSlackWebhookUrl(String slackWebhookUrl) {
        this.slackWebhookUrl = slackWebhookUrl;
    }

    public String getSlackChannel() {
        return slackChannel;
    }

    public void setSlackChannel(String slackChannel) {
        this.slackChannel = slackChannel;
    }

    public String getSlackBotName() {
        return slackBotName;
    }

    public void setSlackBotName(String slackBotName) {
        this.slackBotName = slackBotName;
    }

    public String getSlackIconEmoji() {
        return slackIconEmoji;
    }

    public void setSlackIconEmoji(String slackIconEmoji) {
        this.slackIconEmoji = slackIconEmoji;
    }

    public String getSlackIconUrl() {
        return slackIconUrl;
    }

    public void setSlackIconUrl(String slackIconUrl) {
        this.slackIconUrl = slackIconUrl;
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public String getSmtpHostName() {
        return smtpHostName;
    }

    public void setSmtpHostName(String smtpHostName) {
        this.smtpHostName = smtpHostName;
    }

    /**
     * The default of 587 goes with STARTTLS, and 465 is the SSL port. Both sslEnabled and
     * tlsEnabled default to true, and nothing in this class keeps the port and those two flags
     * consistent.
     */
    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public boolean isSmtpAuthEnabled() {
        return smtpAuthEnabled;
    }

    public void setSmtpAuthEnabled(boolean smtpAuthEnabled) {
        this.smtpAuthEnabled = smtpAuthEnabled;
    }

    public String getEmailUsername() {
        return emailUsername;
    }

    public void setEmailUsername(String emailUsername) {
        this.emailUsername = emailUsername;
    }

    public String getEmailPassword() {
        return emailPassword;
    }

    public void setEmailPassword(String emailPassword) {
        this.emailPassword = emailPassword;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isTlsEnabled() {
        return tlsEnabled;
    }

    public void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    /**
     * Defaults to true, unlike Slack and email. The bot token and chat id have no default and must
     * be configured.
     */
    public boolean isTelegramEnabled() {
        return telegramEnabled;
    }

    public void setTelegramEnabled(boolean telegramEnabled) {
        this.telegramEnabled = telegramEnabled;
    }

    public String getBotToken() {
        return botToken;
    }

    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getTelegramApiUrl() {
        return telegramApiUrl;
    }

    public void setTelegramApiUrl(String telegramApiUrl) {
        this.telegramApiUrl = telegramApiUrl;
    }

    public boolean isDeleteAlarmEnabled() {
        return deleteAlarmEnabled;
    }

    public void setDeleteAlarmEnabled(boolean deleteAlarmEnabled) {
        this.deleteAlarmEnabled = deleteAlarmEnabled;
    }

    /**
     * This key has no default, so the alarm cleanup period must be configured even when alarm
     * cleanup is disabled. The same holds for the history and monitoring schedule hours.
     */
    public int getDeleteAlarmScheduleHours() {
        return deleteAlarmScheduleHours;
    }

    public void setDeleteAlarmScheduleHours(int deleteAlarmScheduleHours) {
        this.deleteAlarmScheduleHours = deleteAlarmScheduleHours;
    }

    /**
     * The defaults keep 100000 rows and 30 days. Both limits are plain ints with no lower bound
     * checked here, and how the two combine is decided by the caller.
     */
    public int getDeleteAlarmRemainRows() {
        return deleteAlarmRemainRows;
    }

    public void setDeleteAlarmRemainRows(int deleteAlarmRemainRows) {
        this.deleteAlarmRemainRows = deleteAlarmRemainRows;
    }

    public int getDeleteAlarmRemainDays() {
        return deleteAlarmRemainDays;
    }

    public void setDeleteAlarmRemainDays(int deleteAlarmRemainDays) {
        this.deleteAlarmRemainDays = deleteAlarmRemainDays;
    }

    public boolean isDeleteHistoryEnabled() {
        return deleteHistoryEnabled;
    }

    public void setDeleteHistoryEnabled(boolean deleteHistoryEnabled) {
        this.deleteHistoryEnabled = deleteHistoryEnabled;
    }

    public int getDeleteHistoryScheduleHours() {
        return deleteHistoryScheduleHours;
    }

    public void setDeleteHistoryScheduleHours(int deleteHistoryScheduleHours) {
        this.deleteHistoryScheduleHours = deleteHistoryScheduleHours;
    }

    public int getDeleteHistoryRemainRows() {
        return deleteHistoryRemainRows;
    }

    public void setDeleteHistoryRemainRows(int deleteHistoryRemainRows) {
        this.deleteHistoryRemainRows = deleteHistoryRemainRows;
    }

    public int getDeleteHistoryRemainDays() {
        return deleteHistoryRemainDays;
    }

    public void setDeleteHistoryRemainDays(int deleteHistoryRemainDays) {
        this.deleteHistoryRemainDays = deleteHistoryRemainDays;
    }

    public boolean isDeleteMonitoringEnabled() {
        return deleteMonitoringEnabled;
    }

    public void setDeleteMonitoringEnabled(boolean deleteMonitoringEnabled) {
        this.deleteMonitoringEnabled = deleteMonitoringEnabled;
    }

    public int getDeleteMonitoringScheduleHours() {
        return deleteMonitoringScheduleHours;
    }

    public void setDeleteMonitoringScheduleHours(int deleteMonitoringScheduleHours) {
        this.deleteMonitoringScheduleHours = deleteMonitoringScheduleHours;
    }

    public int getDeleteMonitoringRemainDays() {
        return deleteMonitoringRemainDays;
    }

    public void setDeleteMonitoringRemainDays(int deleteMonitoringRemainDays) {
        this.deleteMonitoringRemainDays = deleteMonitoringRemainDays;
    }

    /**
     * Defaults to port 22 when the key is absent.
     */
    public int getHostSshPort() {
        return hostSshPort;
    }

    public void setHostSshPort(int hostSshPort) {
        this.hostSshPort = hostSshPort;
    }

    public String getHostUsername() {
        return hostUsername;
    }

    public void setHostUsername(String hostUsername) {
        this.hostUsername = hostUsername;
    }

    public String getAgentInstallPath() {
        return agentInstallPath;
    }

    public void setAgentInstallPath(String agentInstallPath) {
        this.agentInstallPath = agentInstallPath;
    }

    public String getEngineInstallPath() {
        return engineInstallPath;
    }

    public void setEngineInstallPath(String engineInstallPath) {
        this.engineInstallPath = engineInstallPath;
    }

    public String getServerInstallPath() {
        return serverInstallPath;
    }

    public void setServerInstallPath(String serverInstallPath) {
        this.serverInstallPath = serverInstallPath;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    public String getRunUser() {
        return runUser;
    }

    public void setRunUser(String runUser) {
        this.runUser = runUser;
    }

    /**
     * Only the first colon in "${key:default}" separates the key from the default, so the -XX:
     * options stay inside the default. The whole option list is one space-separated string. The
     * default sets the start and maximum heap to the same 1024m.
     */
    public String getAppServerJavaOption() {
        return appServerJavaOption;
    }

    public void setAppServerJavaOption(String appServerJavaOption) {
        this.appServerJavaOption = appServerJavaOption;
    }

    public String getWebServerDocumentRoot() {
        return webServerDocumentRoot;
    }

    public void setWebServerDocumentRoot(String webServerDocumentRoot) {
        this.webServerDocumentRoot = webServerDocumentRoot;
    }

    /**
     * Same form as the application server options, with a 2048m start and maximum heap by default.
     */
    public String getSessionServerJavaOption() {
        return sessionServerJavaOption;
    }

    public void setSessionServerJavaOption(String sessionServerJavaOption) {
        this.sessionServerJavaOption = sessionServerJavaOption;
    }

    public boolean isWebTerminalEnabled() {
        return webTerminalEnabled;
    }

    public void setWebTerminalEnabled(boolean webTerminalEnabled) {
        this.webTerminalEnabled = webTerminalEnabled;
    }

    public boolean isWebSocketVerboseLogEnabled() {
        return webSocketVerboseLogEnabled;
    }

    public void setWebSocketVerboseLogEnabled(boolean webSocketVerboseLogEnabled) {
        this.webSocketVerboseLogEnabled = webSocketVerboseLogEnabled;
    }

    /**
     * This key has no default, so it must be present even though the value is a plain boolean.
     */
    public boolean isHostnameSansAutoscaledEnabled() {
        return hostnameSansAutoscaledEnabled;
    }

    public void setHostnameSansAutoscaledEnabled(boolean hostnameSansAutoscaledEnabled) {
        this.hostnameSansAutoscaledEnabled = hostnameSansAutoscaledEnabled;
    }
}
