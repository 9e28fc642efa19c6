package com.cynotor.wasup.common.model;

/**
 *  JVM 모니터링에 사용되는 JMX 연결정보 및 설정 값 관리
 */
public class JvmMonitoringTarget {
    /**
     * 웹 어플리케이션 서버 ID
     */
    private Long webAppServerId;

    /**
     * JMX 접속을 위한 RMI port
     */
    private Integer rmiPort;

    public Long getWebAppServerId() {
        return webAppServerId;
    }

    public void setWebAppServerId(Long webAppServerId) {
        this.webAppServerId = webAppServerId;
    }

    public Integer getRmiPort() {
        return rmiPort;
    }

    /**
     * rmiPort is a boxed Integer. When no port was set it stays null, and toString prints it as
     * null.
     */
    public void setRmiPort(Integer rmiPort) {
        this.rmiPort = rmiPort;
    }

    @Override
    public String toString() {
        return "JvmMonitoringTarget{" +
                "webAppServerId=" + webAppServerId +
                ", rmiPort=" + rmiPort +
                '}';
    }
}
