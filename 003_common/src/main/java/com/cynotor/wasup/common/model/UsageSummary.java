/*
 * Keeps the latest usage reading per host for CPU, memory and disk, and per web app server for
 * heap, in static concurrent maps that the whole JVM shares. Each set method builds a fresh
 * UsageInfo, rounds the value to two decimals and replaces whatever entry that key held. The list
 * methods stream one map's values and keep only entries whose last collect time falls within the
 * last five seconds. They then sort by value from highest to lowest, and the Top5 variants cut the
 * result at five. No call order is required, and a key that was never set yields null from the get
 * methods.
 */
package com.cynotor.wasup.common.model;

import com.cynotor.wasup.common.util.JsonUtil;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class UsageSummary {

    /**
     * Static, so every caller in the JVM shares one set of readings; ConcurrentHashMap lets
     * collectors put while readers stream the values, giving a weakly consistent view rather than
     * a snapshot.
     */
    private static Map<Long, UsageInfo> cpuMap = new ConcurrentHashMap<>();
    private static Map<Long, UsageInfo> memoryMap = new ConcurrentHashMap<>();
    private static Map<Long, UsageInfo> diskMap = new ConcurrentHashMap<>();
    /**
     * Keyed by web app server id, unlike the other three maps, which are keyed by host id; no
     * getter hands out this whole map.
     */
    private static Map<Long, UsageInfo> heapMap = new ConcurrentHashMap<>();

    /**
     * Returns the live shared map, not a copy, so anything put or removed through it is seen by
     * every other caller.
     */
    public static Map<Long, UsageInfo> getCpuMap() {
        return cpuMap;
    }

    public static Map<Long, UsageInfo> getMemoryMap() {
        return memoryMap;
    }

    public static Map<Long, UsageInfo> getDiskMap() {
        return diskMap;
    }

    public static void setCpu(Long hostId, String name, Double value) {
        UsageInfo usageInfo = new UsageInfo();
        usageInfo.setName(name);
        // Rounds to two decimals: 12.345 becomes 1234.5, Math.round gives 1235, and 1235.0 / 100
        // is 12.35. A null value throws NullPointerException when unboxed.
        usageInfo.setValue((double) Math.round(value * 100) / 100);
        usageInfo.setHostId(hostId);
        // Replaces any earlier reading for the same host, so the map holds at most one entry per
        // host.
        cpuMap.put(hostId, usageInfo);
    }

    public static void setMemory(Long hostId, String name, Double value) {
        UsageInfo usageInfo = new UsageInfo();
        usageInfo.setName(name);
        usageInfo.setValue((double) Math.round(value * 100) / 100);
        usageInfo.setHostId(hostId);
        memoryMap.put(hostId, usageInfo);
    }

    public static void setDisk(Long hostId, String name, Double value) {
        UsageInfo usageInfo = new UsageInfo();
        usageInfo.setName(name);
        usageInfo.setValue((double) Math.round(value * 100) / 100);
        usageInfo.setHostId(hostId);
        diskMap.put(hostId, usageInfo);
    }

    public static void setHeap(Long appServerId, Long hostId, String name, Double value) {
        UsageInfo usageInfo = new UsageInfo();
        usageInfo.setName(name);
        usageInfo.setValue((double) Math.round(value * 100) / 100);
        usageInfo.setHostId(hostId);
        usageInfo.setWebAppServerId(appServerId);
        // Two servers on one host each keep their own entry, since the key is the server id rather
        // than the host id.
        heapMap.put(appServerId, usageInfo);
    }



    public static UsageInfo getCpu(Long hostId) {
        return cpuMap.get(hostId);
    }

    public static UsageInfo getMemory(Long hostId) {
        return memoryMap.get(hostId);
    }

    public static UsageInfo getDisk(Long hostId) {
        return diskMap.get(hostId);
    }

    public static UsageInfo getHeap(Long appServerId) {
        return heapMap.get(appServerId);
    }


    public static List<UsageInfo> getCpuTop5List() {
        long currentTimeMillis = System.currentTimeMillis();
        return cpuMap.values()
                .stream()
                .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                .limit(5)
                .collect(Collectors.toList());
    }

    public static List<UsageInfo> getCpuList() {
        long currentTimeMillis = System.currentTimeMillis();
        return cpuMap.values()
                .stream()
                .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                .collect(Collectors.toList());
    }

    public static List<UsageInfo> getMemoryTop5List() {
        long currentTimeMillis = System.currentTimeMillis();
        return memoryMap.values()
                .stream()
                .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                .limit(5)
                .collect(Collectors.toList());
    }

    public static List<UsageInfo> getMemoryList() {
        long currentTimeMillis = System.currentTimeMillis();
        return memoryMap.values()
                .stream()
                .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                .collect(Collectors.toList());
    }

    public static List<UsageInfo> getDiskTop5List() {
        long currentTimeMillis = System.currentTimeMillis();
        return diskMap.values()
                .stream()
                .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                .limit(5)
                .collect(Collectors.toList());
    }

    public static List<UsageInfo> getDiskList() {
        long currentTimeMillis = System.currentTimeMillis();
        return diskMap.values()
                .stream()
                .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                .collect(Collectors.toList());
    }

    public static List<UsageInfo> getHeapTop5List(List<Long> appServerIds) {
        long currentTimeMillis = System.currentTimeMillis();
        // A null id list applies no server filter, while a non-null list keeps only matching
        // servers, so an empty list returns an empty result.
        if(appServerIds == null)
        return heapMap.values()
                .stream()
                .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                .limit(5)
                .collect(Collectors.toList());
        else
            return heapMap.values()
                    .stream()
                    .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                    .filter(info -> appServerIds.contains(info.getWebAppServerId()))
                    .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                    .limit(5)
                    .collect(Collectors.toList());
    }

    public static List<UsageInfo> getHeapList(List<Long> webAppServerIds) {
        long currentTimeMillis = System.currentTimeMillis();
        if(webAppServerIds == null)
            return heapMap.values()
                    .stream()
                    .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                    .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                    .collect(Collectors.toList());
        else
            return heapMap.values()
                    .stream()
                    .filter(time -> time.getLastCollectTime() >= currentTimeMillis - (5 * 1000))
                    .filter(info -> webAppServerIds.contains(info.getWebAppServerId()))
                    .sorted(Comparator.comparing(UsageInfo::getValue).reversed())
                    .collect(Collectors.toList());
    }




    /**
     * Loads ten sample CPU readings and prints the top five to standard error as JSON; among
     * entries that pass the freshness filter, the order would be 99.0, 75.0, 66.0, 58.0, 44.0.
     */
    public static void main(String[] args) throws IOException {
        UsageSummary.setCpu(1L,"test" , 99.000);
        UsageSummary.setCpu(2L,"test-aa" , 10.000);
        UsageSummary.setCpu(3L,"test-bb" , 15.000);
        UsageSummary.setCpu(4L,"test-cc" , 22.000);
        UsageSummary.setCpu(5L,"test-dd" , 17.000);
        UsageSummary.setCpu(6L,"test-ee" , 75.000);
        UsageSummary.setCpu(7L,"test-ff" , 66.000);
        UsageSummary.setCpu(8L,"test-gg" , 31.000);
        UsageSummary.setCpu(9L,"test-hh" , 44.000);
        UsageSummary.setCpu(10L,"test-ii" , 58.000);

        List<UsageInfo> temp = UsageSummary.getCpuTop5List();

        for(UsageInfo u : temp) {
            System.err.println(JsonUtil.objToJson(u));
        }
    }



}
