/*
 * Collects host hardware and usage metrics through one lazily created Sigar instance and maps them
 * into the common model objects. getSystemStatus is the main path: it reads CPU percentages and
 * memory, then calls getNetUsage and getDiskUsage, which turn cumulative byte counters into
 * per-second rates by comparing them with totals kept in static fields from the previous call.
 * Those baselines are shared by the whole JVM, so each call to either rate method moves the
 * baseline for the next caller. getNetUsage reads the sigar field directly, so getInstance must
 * have run first; getSystemStatus ensures this through getCpuPerc.
 */
package com.cynotor.wasup.agent.util;

import com.cynotor.wasup.common.model.CPUUsage;
import com.cynotor.wasup.common.model.DiskUsage;
import com.cynotor.wasup.common.model.MemoryUsage;
import com.cynotor.wasup.common.model.NetworkUsage;
import com.cynotor.wasup.common.model.SystemStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.list.SetUniqueList;
import org.apache.commons.io.IOUtils;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetConnection;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInfo;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SigarUtil {
    private static final Logger logger = LoggerFactory.getLogger(SigarUtil.class);

    /**
     * Mount paths are matched by substring, not equality, so "/dev" also excludes "/dev/pts" or
     * any mount path containing "/dev".
     */
    private static final List<String> IGNORE_DIRECTORIES = Arrays.asList("/var/vm", "/dev", "/dev/shm", "/sys/kernel");
    /**
     * Filesystem type names matched exactly; a filesystem whose type is in this list is neither
     * measured nor listed.
     */
    private static final List<String> IGNORE_SYSTYPES = Arrays.asList("proc", "dfsfuse_DFS", "cgroup", "pstore", "securityfs", "rootfs", "nfsd", "configfs", "rpc_pipefs", "selinuxfs", "systemd-1", "debugfs", "cdrom");
    /**
     * Device names matched exactly against the filesystem's device name, which excludes virtual
     * and in-memory mounts such as tmpfs.
     */
    private static final List<String> IGNORE_DEVICES = Arrays.asList("none", "udev", "sysfs", "cgroup", "pstore", "securityfs", "rootfs", "nfsd", "configfs", "rpc_pipefs", "selinuxfs", "autofs", "debugfs", "devtmpfs",	"tmpfs",	"drivefs",	"devfs",	"devpts",	"binfmt_misc",	"systemd",	"gvfsd-fuse");

    /**
     * Shared by every method; created on first use by getInstance and never replaced afterwards.
     */
    private static Sigar sigar;

    /**
     * Cumulative totals and timestamps from the previous getNetUsage and getDiskUsage calls; a
     * zero byte total marks "no previous sample", so the first call reports rates of 0.
     */
    private static long previousRxBytes = 0;
    private static long previousTxBytes = 0;
    private static long previousReadBytes = 0;
    private static long previousWriteBytes = 0;
    private static long lastNetCheckTime = 0;
    private static long lastDiskCheckTime = 0;

    private SigarUtil() {

    }

    /**
     * Get sigar instance
     *
     * @return
     */
    public static Sigar getInstance() {
        // Lazy creation: the first caller builds the instance and all later calls reuse it.
        if (sigar == null) {
            sigar = new Sigar();
        }

        return sigar;
    }

    /**
     * Get cpu clock
     *
     * @return
     * @throws SigarException
     */
    public static int getCpuClock() throws SigarException {
        // Reads only the first CPU entry, assuming all entries match; an empty list would throw
        // ArrayIndexOutOfBoundsException.
        return getInstance().getCpuInfoList()[0].getMhz();
    }

    /**
     * Get CPU number
     *
     * @return
     * @throws SigarException
     */
    public static int getCpuNum() throws SigarException {
        // Counts the entries Sigar reports, which may be logical processors rather than physical
        // packages.
        return getInstance().getCpuInfoList().length;
    }

    /**
     * Get CPU model
     *
     * @return
     * @throws SigarException
     */
    public static String getCpuModel() throws SigarException {
        return getInstance().getCpuInfoList()[0].getModel();
    }

    /**
     * Get CPU vendor
     *
     * @return
     * @throws SigarException
     */
    public static String getCpuVendor() throws SigarException {
        return getInstance().getCpuInfoList()[0].getVendor();
    }

    /**
     * Get memory size
     *
     * @return
     * @throws SigarException
     */
    public static long getMemSize() throws SigarException {
        return getMem().getTotal();
    }

    /**
     * Get memory info
     *
     * @return
     * @throws SigarException
     */
    public static Mem getMem() throws SigarException {
        return getInstance().getMem();
    }

    /**
     * Get Swap memory size
     *
     * @return
     * @throws SigarException
     */
    public static long getSwapSize() throws SigarException {
        return getSwap().getTotal();
    }

    /**
     * Get swap memory info
     *
     * @return
     * @throws SigarException
     */
    public static Swap getSwap() throws SigarException {
        return getInstance().getSwap();
    }

    public static CpuPerc getCpuPerc() throws SigarException {
        return getInstance().getCpuPerc();
    }

    public static CpuPerc[] getCpuPercList() throws SigarException {
        return getInstance().getCpuPercList();
    }

    public static NetInfo getNetInfo() throws SigarException {
        return getInstance().getNetInfo();
    }

    public static NetworkUsage getNetUsage() throws SigarException {
        NetworkUsage networkUsage = new NetworkUsage();
        long receivedBytes = 0;
        long sentBytes = 0;

        // Sums the counters of every interface that passes the same filter used in getIpList,
        // giving one host-wide total.
        for (String interfaceName : sigar.getNetInterfaceList()) {
            NetInterfaceConfig cfg = sigar.getNetInterfaceConfig(interfaceName);

            // Skip loopback, unassigned and hardware-less interfaces.
            if (!"127.0.0.1".equals(cfg.getAddress()) &&
                    (cfg.getFlags() & NetFlags.IFF_LOOPBACK) == 0 &&
                    !"0.0.0.0".equals(cfg.getAddress()) &&
                    !"00:00:00:00:00:00".equals(cfg.getHwaddr())) {
                NetInterfaceStat stat = sigar.getNetInterfaceStat(interfaceName);
                receivedBytes += stat.getRxBytes();
                sentBytes += stat.getTxBytes();
            }
        }
        long currentTimestamp = System.currentTimeMillis();
        // Whole seconds since the previous sample, truncated by integer division: 2,500 ms gives
        // 2, and anything under 1,000 ms gives 0, which is raised to 1 to avoid dividing by zero.
        long interval =  (System.currentTimeMillis() - lastNetCheckTime) / 1000;
        if (interval == 0) {
            interval = 1;
        }
        lastNetCheckTime = currentTimestamp;

        long rxDelta = 0;
        long txDelta = 0;

        // Skipped on the first call because the previous total is still 0; otherwise, for example,
        // 10,000 bytes more over 2 seconds gives a rate of 5,000.
        if (previousRxBytes != 0) {
            rxDelta = (receivedBytes - previousRxBytes) / interval;
            txDelta = (sentBytes - previousTxBytes) / interval;
        }

        // Stored after the delta is computed so the next call measures from this sample.
        previousRxBytes = receivedBytes;
        previousTxBytes = sentBytes;

        // Listening ports are looked up fresh on every call; they are not part of the rate
        // calculation.
        networkUsage.setListeningPorts(getListenPortList());
        networkUsage.setRx(rxDelta);
        networkUsage.setTx(txDelta);

        return networkUsage;
    }

    public static String getKernel() {
        String kernel = null;

        try {
            String command = null;

            // The Windows branch runs "ver", whose output carries product words and brackets; the
            // replacements below strip them so only the version number remains. On other systems
            // "uname -r" prints the kernel release directly.
            if( System.getProperty("os.name").toLowerCase().contains("win") ) {
                command = "cmd /c ver C:\\WINDOWS\\SYSTEM32";
            } else {
                command = "uname -r";
            }

            Process process = Runtime.getRuntime().exec(command);

            InputStream in = process.getInputStream();

            // Reads the command's standard output in full as UTF-8.
            kernel = IOUtils.toString(in, "UTF-8");

            kernel = kernel.replaceAll("Microsoft", "")
                    .replaceAll("Windows", "")
                    .replaceAll("Version", "")
                    .replaceAll("\\[", "")
                    .replaceAll("\\]", "")
                    .trim();
        } catch (IOException e) {
        } finally {
            // If starting or reading the command throws IOException, kernel stays null and the
            // JVM's os.version property is used instead.
            if (kernel == null) {
                kernel = System.getProperty("os.version");
            }
        }
        return kernel;
    }

    /**
     * Get all IP addresses except localhost
     *
     * @return
     * @throws SigarException
     */
    public static List<String> getIpList() throws SigarException {

        String[] ifaces = getInstance().getNetInterfaceList();

        List<String> ipList = new ArrayList<>();

        // Only interfaces passing the loopback, unassigned-address and zero-hardware-address
        // checks contribute their address.
        for (int i = 0; i < ifaces.length; i++) {
            NetInterfaceConfig cfg = SigarUtil.getInstance().getNetInterfaceConfig(ifaces[i]);

            // Skip loopback, unassigned and hardware-less interfaces.
            if (!"127.0.0.1".equals(cfg.getAddress()) &&
                    (cfg.getFlags() & NetFlags.IFF_LOOPBACK) == 0 &&
                    !"0.0.0.0".equals(cfg.getAddress()) &&
                    !"00:00:00:00:00:00".equals(cfg.getHwaddr())) {
                ipList.add(cfg.getAddress());
            }
        }

        return ipList;
    }

    public static DiskUsage getDiskUsage() throws SigarException {
        DiskUsage diskUsage = null;

        long readBytes = 0;
        long writeBytes = 0;

        // The same three ignore lists are applied here and in getDiskUsageList, so both see the
        // same set of filesystems.
        for (FileSystem fs : getFileSystemList()) {
            boolean ignore = false;
            for (String dir : IGNORE_DIRECTORIES) {
                if (fs.getDirName().indexOf(dir) > -1) {
                    ignore = true;
                    break;
                }
            }

            if (!ignore && fs.getDevName() != null && !IGNORE_DEVICES.contains(fs.getDevName()) && fs.getSysTypeName() != null && !IGNORE_SYSTYPES.contains(fs.getSysTypeName())) {
                FileSystemUsage fsu = getFileSystemUsage(fs.getDirName());

                // Filesystems whose usage lookup failed (null) or report zero capacity are skipped
                // entirely, including for read and write counters.
                if (fsu != null && fsu.getTotal() != 0) {
                    // Capacity fields come only from the first qualifying filesystem in Sigar's
                    // order; later ones add only to the read and write totals.
                    if (diskUsage == null) {
                        diskUsage = new DiskUsage();

                        // KB to Byte
                        diskUsage.setTotal(fsu.getTotal() * 1024);
                        diskUsage.setPath(fs.getDirName());
                        diskUsage.setUsed(fsu.getUsed() * 1024);
                        diskUsage.setAvailable(fsu.getAvail() * 1024);
                        // Sigar's use percentage is scaled by 100 before storing.
                        diskUsage.setPercentage(fsu.getUsePercent() * 100);
                    }

                    try{
                        // A device whose I/O counters cannot be read adds nothing to the totals
                        // and does not stop the loop.
                        readBytes += sigar.getDiskUsage(fs.getDevName()).getReadBytes();
                        writeBytes += sigar.getDiskUsage(fs.getDevName()).getWriteBytes();
                    } catch(Exception e) {
                        //	Do not anything....
                    }
                }
            }
        }

        long currentTimestamp = System.currentTimeMillis();
        // Same whole-second interval and first-call rule as getNetUsage, but with separate disk
        // timestamps and counters.
        long interval =  (System.currentTimeMillis() - lastDiskCheckTime) / 1000;

        if (interval == 0) {
            interval = 1;
        }

        lastDiskCheckTime = currentTimestamp;

        long readDelta = 0;
        long writeDelta = 0;

        if (previousReadBytes != 0) {
            readDelta = (readBytes - previousReadBytes) / interval;
            writeDelta = (writeBytes - previousWriteBytes) / interval;
        }

        previousReadBytes = readBytes;
        previousWriteBytes = writeBytes;

        // With no qualifying filesystem, an empty result is still returned so read, write and the
        // per-disk list can be set.
        if (diskUsage == null) {
            diskUsage = new DiskUsage();
        }

        diskUsage.setRead(readDelta);
        diskUsage.setWrite(writeDelta);

        // Disk 전체 사용량 설정
        diskUsage.setDiskUsageList(getDiskUsageList());

        return diskUsage;
    }

    public static List<DiskUsage> getDiskUsageList() throws SigarException {
        List<DiskUsage> diskUsageList = new ArrayList<>();
        DiskUsage diskUsage = null;

        for (FileSystem fs : getFileSystemList()) {
            boolean ignore = false;

            for (String dir : IGNORE_DIRECTORIES) {
                if (fs.getDirName().indexOf(dir) > -1) {
                    ignore = true;
                    break;
                }
            }

            if (!ignore && fs.getDevName() != null && !IGNORE_DEVICES.contains(fs.getDevName()) && fs.getSysTypeName() != null && !IGNORE_SYSTYPES.contains(fs.getSysTypeName())) {
                long readBytes = 0;
                long writeBytes = 0;

                try{
                    // Per-filesystem read and write are raw cumulative counters, not per-second
                    // rates as in getDiskUsage; a failed lookup leaves both at 0.
                    readBytes = sigar.getDiskUsage(fs.getDevName()).getReadBytes();
                    writeBytes = sigar.getDiskUsage(fs.getDevName()).getWriteBytes();
                } catch(Exception e) {
                    //	Do not anything....
                }

                FileSystemUsage fsu = getFileSystemUsage(fs.getDirName());

                if (fsu != null && fsu.getTotal() != 0) {

                    // A new object per qualifying filesystem; the variable outside the loop only
                    // holds the latest one.
                    diskUsage = new DiskUsage();

                    // KB -> Byte
                    diskUsage.setTotal(fsu.getTotal() * 1024);
                    diskUsage.setPath(fs.getDirName());
                    diskUsage.setUsed(fsu.getUsed() * 1024);
                    diskUsage.setAvailable(fsu.getAvail() * 1024);
                    diskUsage.setPercentage(fsu.getUsePercent() * 100);
                    diskUsage.setRead(readBytes);
                    diskUsage.setWrite(writeBytes);

                    diskUsageList.add(diskUsage);
                }
            }
        }

        return diskUsageList;
    }

    /**
     * Sums the byte capacities of every filesystem getDiskUsageList returns; an empty list gives
     * 0.
     */
    public static long getTotalDiskSize() throws SigarException {
        long diskSize = 0;

        List<DiskUsage> diskUsageList = getDiskUsageList();

        for (DiskUsage diskUsage : diskUsageList) {
            diskSize += diskUsage.getTotal();
        }

        return diskSize;
    }

    public static SystemStatus getSystemStatus(long hostId) throws SigarException {
        SystemStatus systemStatus = new SystemStatus();

        systemStatus.setHostId(hostId);

        CPUUsage cpuUsage = new CPUUsage();
        MemoryUsage memoryUsage = new MemoryUsage();

        // CPU usage
        CpuPerc cpuPerc = getCpuPerc();
        // Sigar reports each CPU share as a fraction, so multiplying by 100 stores a percentage,
        // for example 0.25 becomes 25.0.
        cpuUsage.setCombined(cpuPerc.getCombined() * 100);
        cpuUsage.setUser(cpuPerc.getUser() * 100);
        cpuUsage.setSystem(cpuPerc.getSys() * 100);
        cpuUsage.setNice(cpuPerc.getNice() * 100);
        cpuUsage.setWait(cpuPerc.getWait() * 100);
        cpuUsage.setIdle(cpuPerc.getIdle() * 100);

        systemStatus.setCpuUsage(cpuUsage);

        // Memory usage
        Mem mem = getMem();
        memoryUsage.setTotal(mem.getTotal());
        memoryUsage.setUsed(mem.getUsed());
        memoryUsage.setActualUsed(mem.getActualUsed());
        memoryUsage.setFree(mem.getFree());
        memoryUsage.setActualFree(mem.getActualFree());
        memoryUsage.setUsedPercentage(mem.getUsedPercent());
        memoryUsage.setFreePercentage(mem.getFreePercent());

        systemStatus.setMemoryUsage(memoryUsage);

        // Network usage
        systemStatus.setNetworkUsage(getNetUsage());

        // Disk Usage
        systemStatus.setDiskUsage(getDiskUsage());

        return systemStatus;
    }

    public static FileSystem[] getFileSystemList() throws SigarException {
        return getInstance().getFileSystemList();
    }

    public static FileSystemUsage getFileSystemUsage(String dirName) throws SigarException {
        try{
            // Any exception from Sigar is logged and turned into null; callers must check for
            // null, as the disk methods do.
            return getInstance().getFileSystemUsage(dirName);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while get filesystem usage info. Path : [" + dirName + "], Message : [" + e.getMessage() + "]");
            return null;
        }
    }

    public static List<Long> getListenPortList() throws SigarException {
        // Only TCP connections in the server (listening) state are requested.
        int flags = NetFlags.CONN_SERVER | NetFlags.CONN_TCP;
        NetConnection[] netConnectionList = getInstance().getNetConnectionList(flags);

        List<Long> portList = new ArrayList<>();

        for (NetConnection netConnection : netConnectionList) {
            portList.add(netConnection.getLocalPort());
        }

        // Removes duplicates while keeping first-seen order, so a port reported twice, such as 80,
        // 80, 443, becomes 80, 443.
        return SetUniqueList.setUniqueList(portList);
    }

    public static boolean isPortListen(long port) throws SigarException {
        List<Long> portList = getListenPortList();
        // The long argument is boxed to Long, so it compares equal to the stored port values.
        return portList.contains(port);
    }
}
