/*
 * Holds two nullable CPU readings, one for the process and one for the system; toString prints
 * both.
 */
package com.cynotor.wasup.common.model;

public class Cpu {

    /**
     * No unit or range is enforced here.
     */
    private Double process;
    private Double system;

    public Double getProcess() {
        return process;
    }

    public void setProcess(Double process) {
        this.process = process;
    }

    public Double getSystem() {
        return system;
    }

    public void setSystem(Double system) {
        this.system = system;
    }

    @Override
    public String toString() {
        return "Cpu{" +
                "process=" + process +
                ", system=" + system +
                '}';
    }
}
