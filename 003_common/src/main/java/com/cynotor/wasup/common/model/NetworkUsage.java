package com.cynotor.wasup.common.model;

import java.util.List;

/**
 * Listening ports and received/transmitted bytes of the host.
 */
public class NetworkUsage {

    private List<Long> listeningPorts;

    /**
     * Public because callers read them directly.
     */
    public long rx;
    public long tx;

    public List<Long> getListeningPorts() {
        return listeningPorts;
    }

    public void setListeningPorts(List<Long> listeningPorts) {
        this.listeningPorts = listeningPorts;
    }

    public long getRx() {
        return rx;
    }

    public void setRx(long rx) {
        this.rx = rx;
    }

    public long getTx() {
        return tx;
    }

    public void setTx(long tx) {
        this.tx = tx;
    }
}
