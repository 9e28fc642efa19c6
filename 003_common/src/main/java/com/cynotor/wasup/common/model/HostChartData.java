package com.cynotor.wasup.common.model;

import java.util.List;

/**
 * <pre>
 *  Host Summary 차트 class
 * </pre>
 *
 */
public class HostChartData {

    /**
     * labelList holds Long labels, the same type as HostMonitors.label.
     */
    private List<Long>labelList;
    private List<Hosts>hostsList;

}
