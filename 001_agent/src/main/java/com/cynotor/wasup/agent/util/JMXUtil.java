/*
 * Polls a JVM through the platform MXBeans over a local JMX/RMI connection, keyed by RMI port.
 * `getStatus` opens or reuses a cached connector and then fills a `VMStatus` with heap, thread,
 * class-loading, CPU and GC figures. Each group runs in its own try block, so one failing group
 * leaves only its own field unset. The GC figures are deltas against the last totals stored per
 * port, so repeated polls of one port share that state. `close` drops the cached connector so the
 * next poll reconnects.
 */
package com.cynotor.wasup.agent.util;

import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Classes;
import com.cynotor.wasup.common.model.Cpu;
import com.cynotor.wasup.common.model.Heap;
import com.cynotor.wasup.common.model.Threads;
import com.cynotor.wasup.common.model.VMStatus;

import java.io.IOException;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JMXUtil {
	private static final Logger logger = LoggerFactory.getLogger(JMXUtil.class);

	private static final String EMBEDDED_URL_PREFIX = "service:jmx:rmi:///jndi/rmi://localhost:";
	private static final int RETRY_CNT = 3;

	private static final String CPU_OBJECT_NAME = "java.lang:type=OperatingSystem";
	private static final String HEAP_OBJECT_NAME = "java.lang:type=Memory";
	private static final String THREADING_OBJECT_NAME = "java.lang:type=Threading";
	private static final String CLASS_LOADING_OBJECT_NAME = "java.lang:type=ClassLoading";

	private static final String JMX_ATTR_HEAP_MEM = "HeapMemoryUsage";
	private static final String JMX_ATTR_PROC_CPU = "ProcessCpuLoad";
	private static final String JMX_ATTR_SYS_CPU = "SystemCpuLoad";
	private static final String JMX_ATTR_PEAK_THREADS = "PeakThreadCount";
	private static final String JMX_ATTR_LIVE_THREADS = "ThreadCount";
	private static final String JMX_ATTR_DAEMON_THREADS = "DaemonThreadCount";
	private static final String JMX_ATTR_TOTAL_THREADS = "TotalStartedThreadCount";
	private static final String JMX_ATTR_LOADED_CLASS = "LoadedClassCount";
	private static final String JMX_ATTR_UNLOADED_CLASS = "UnloadedClassCount";
	private static final String JMX_ATTR_TOTAL_CLASS = "TotalLoadedClassCount";
	private static final String GC_COLLECTION_COUNT = "CollectionCount";
	private static final String GC_COLLECTION_TIME = "CollectionTime";

	private static final Double TO_KB = 1024d;
	private static final Double TO_MB = 1024d * 1024d;

	/**
	 * Holds one open connector per RMI port. `getConnector` fills it and `close` removes entries;
	 * it is a plain `HashMap`, unlike the GC maps.
	 */
	private static Map<Integer, JMXConnector> connectorMap = new HashMap<>();

	// Last GC count / time per RMI port
	private static Map<Integer, Long> gcCountMap = new ConcurrentHashMap<>();
	private static Map<Integer, Long> gcTimeMap = new ConcurrentHashMap<>();
	// Garbage collector object name per RMI port
	private static Map<Integer, String> gcNameMap = new ConcurrentHashMap<>();

	/**
	 * Holds only static members, so no instances are made.
	 */
	private JMXUtil() {
	}

	public static VMStatus getStatus(long webAppServerId, int rmiPort) throws Exception {
		return getStatus(webAppServerId, rmiPort, null, null);
	}

	/**
	 * A connection failure propagates to the caller, while a failure inside any metric group is
	 * only logged at warn level and its field stays unset.
	 */
	public static VMStatus getStatus(long webAppServerId, int rmiPort, String user, String password) throws Exception {
		VMStatus vmStatus = new VMStatus();
		vmStatus.setWebAppServerId(webAppServerId);
		vmStatus.setPort(rmiPort);

		// Make MBeanServerConnection from JMXConnector
		MBeanServerConnection connection = JMXUtil.getConnector(rmiPort, user, password).getMBeanServerConnection();

		try {
			// Heap
			JMXUtil.getHeap(connection, vmStatus);
		} catch (Exception e) {
			logger.warn("Unhandled exception occurred while collect JVM's Heap status. [Reason] : " + e.getMessage());
		}

		try {
			// Thread
			JMXUtil.getThreads(connection, vmStatus);
		} catch (Exception e) {
			logger.warn("Unhandled exception occurred while collect JVM's Thread status. [Reason] : " + e.getMessage());
		}

		try {
			// Class
			JMXUtil.getClasses(connection, vmStatus);
		} catch (Exception e) {
			logger.warn("Unhandled exception occurred while collect JVM's Classes status. [Reason] : " + e.getMessage());
		}

		try {
			// CPU
			JMXUtil.getCpu(connection, vmStatus);
		} catch (Exception e) {
			logger.warn("Unhandled exception occurred while collect JVM's CPU status. [Reason] : " + e.getMessage());
		}

		try {
			// GC
			JMXUtil.getGC(connection, vmStatus);
		} catch (Exception e) {
			logger.warn("Unhandled exception occurred while collect JVM's GC status. [Reason] : " + e.getMessage());
		}

		return vmStatus;
	}

	/**
	 * A failure while closing is ignored and the entry is still removed, so the next `getStatus`
	 * builds a new connector. The GC name and counter maps for the port are kept.
	 */
	public static void close(int rmiPort) {
		JMXConnector jmxConnector = connectorMap.get(rmiPort);

		if (jmxConnector != null) {
			try {
				jmxConnector.close();
			} catch (IOException e) {
			}

			connectorMap.remove(rmiPort);
		}
	}

	/**
	 * Returns the cached connector when one exists; otherwise it connects, caches the connector
	 * and returns it, or throws `WasupException` after the retries are used up.
	 */
	private static JMXConnector getConnector(int rmiPort, String user, String password) throws Exception {
		JMXConnector jmxConnector = connectorMap.get(rmiPort);

		if (jmxConnector == null) {
			// Make variables for JMXConnector
			JMXServiceURL serviceURL = new JMXServiceURL(EMBEDDED_URL_PREFIX + rmiPort + "/jmxrmi");
			Map<String, Object> environment = new HashMap<>();

			// Credentials are sent only when both user and password are non-empty, as a `String[]`
			// {user, password} under the standard JMX credentials key.
			if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(password)) {
				String[] authValues = new String[]{user, password};
				environment.put("jmx.remote.credentials", authValues);
			}

			int cnt = 0;
			// The post-increment test passes for cnt 0, 1 and 2, giving three attempts with no
			// pause between them; each failure is discarded.
			while (cnt++ < RETRY_CNT) {
				try {
					jmxConnector = JMXConnectorFactory.connect(serviceURL, environment);
					connectorMap.put(rmiPort, jmxConnector);

					break;
				} catch (Exception e) {
				}
			}

			// `jmxConnector` is still null here only when all three attempts failed.
			if (jmxConnector == null) {
				throw new WasupException("Can NOT initiate JXMConnector. Check RMI port(" + rmiPort + ") is listening.");
			} else {
				return jmxConnector;
			}

		} else {
			return jmxConnector;
		}
	}

	private static void getHeap(MBeanServerConnection connection, VMStatus vmStatus) throws Exception {
		Object data = connection.getAttribute(new ObjectName(HEAP_OBJECT_NAME), JMX_ATTR_HEAP_MEM);
		// The attribute arrives as `CompositeData`, and `MemoryUsage.from` turns it into typed
		// used, committed and max values.
		MemoryUsage memUsage = MemoryUsage.from((CompositeData) data);
		double used = memUsage.getUsed();
		double committed = memUsage.getCommitted();
		double max = memUsage.getMax();
		// Used 256 MB against a max of 1024 MB gives 25.0. When the JVM reports no defined max,
		// `MemoryUsage` gives -1, which makes the percentage negative.
		double percentage = used * 100D / max;

		Heap heap = new Heap();
		heap.setUsed(used);
		heap.setCommitted(committed);
		heap.setMax(max);
		heap.setPercentage(percentage);

		vmStatus.setHeap(heap);
	}

	private static void getThreads(MBeanServerConnection connection, VMStatus vmStatus) throws Exception {
		String[] values = new String[]{
				JMX_ATTR_PEAK_THREADS,
				JMX_ATTR_LIVE_THREADS,
				JMX_ATTR_DAEMON_THREADS,
				JMX_ATTR_TOTAL_THREADS
		};

		// The values are read by position below, so indexes 0–3 follow the order of the names in
		// `values`.
		AttributeList attrList = connection.getAttributes(new ObjectName(THREADING_OBJECT_NAME), values);

		Integer peackThreadCount = 0;
		Integer liveThreadCount = 0;
		Integer daemonThreadCount = 0;
		Long totalThreadCount = 0L;

		// An empty list leaves `threads` unset on `vmStatus`; a wrong cast throws and is logged by
		// `getStatus`.
		if (!attrList.isEmpty()) {
			peackThreadCount = (Integer) ((Attribute) attrList.get(0)).getValue();
			liveThreadCount = (Integer) ((Attribute) attrList.get(1)).getValue();
			daemonThreadCount = (Integer) ((Attribute) attrList.get(2)).getValue();
			// `TotalStartedThreadCount` is a long, while the other three thread counts are ints.
			totalThreadCount = (Long) ((Attribute) attrList.get(3)).getValue();

			Threads threads = new Threads();
			threads.setPeak(peackThreadCount);
			threads.setLive(liveThreadCount);
			threads.setDaemon(daemonThreadCount);
			threads.setTotal(totalThreadCount);

			vmStatus.setThreads(threads);
		}
	}

	private static void getClasses(MBeanServerConnection connection, VMStatus vmStatus) throws Exception {
		String[] values = new String[]{
				JMX_ATTR_LOADED_CLASS,
				JMX_ATTR_UNLOADED_CLASS,
				JMX_ATTR_TOTAL_CLASS
		};

		// Indexes 0–2 below follow the order of the names in `values`.
		AttributeList attrList = connection.getAttributes(new ObjectName(CLASS_LOADING_OBJECT_NAME), values);

		Integer loadedClassCount = 0;
		Long unloadedClassCount = 0L;
		Long totalClassCount = 0L;

		if (!attrList.isEmpty()) {

			loadedClassCount = (Integer) ((Attribute) attrList.get(0)).getValue();
			// Unloaded and total class counts are longs, while the loaded count is an int.
			unloadedClassCount = (Long) ((Attribute) attrList.get(1)).getValue();
			totalClassCount = (Long) ((Attribute) attrList.get(2)).getValue();

			Classes classes = new Classes();
			classes.setLoaded(loadedClassCount);
			classes.setUnloaded(unloadedClassCount);
			classes.setTotal(totalClassCount);

			vmStatus.setClasses(classes);
		}
	}

	private static void getCpu(MBeanServerConnection connection, VMStatus vmStatus) throws Exception {
		String[] values = new String[]{
				JMX_ATTR_PROC_CPU,
				JMX_ATTR_SYS_CPU
		};

		// Both loads are fractions of 1.0, and the platform reports a negative value when a load
		// is unavailable.
		AttributeList attrList = connection.getAttributes(new ObjectName(CPU_OBJECT_NAME), values);

		Double processCpu = Double.NaN;
		Double sysCpu = Double.NaN;

		if (!attrList.isEmpty()) {
			// Scaled to percent, so a load of 0.25 becomes 25.0.
			processCpu = ((Double) ((Attribute) attrList.get(0)).getValue()) * 100D;
			sysCpu = ((Double) ((Attribute) attrList.get(1)).getValue()) * 100D;

			Cpu cpu = new Cpu();
			cpu.setProcess(processCpu);
			cpu.setSystem(sysCpu);

			vmStatus.setCpu(cpu);
		}
	}


	private static void getGC(MBeanServerConnection connection, VMStatus vmStatus) throws Exception {
		// Prefer the old generation collector; otherwise the last one found
		String gcObjectName = gcNameMap.get(vmStatus.getPort());
		if (StringUtils.isEmpty(gcObjectName)) {
			// The pattern matches every registered garbage collector MXBean.
			ObjectName wasupScope = new ObjectName("java.lang:type=GarbageCollector,name=*");
			Set objectNames = connection.queryNames(wasupScope, null);
			Iterator i = objectNames.iterator();
			String name = null;
			while (i.hasNext()) {
				// The canonical string form is kept so it can be turned back into an `ObjectName`
				// for the attribute query.
				name = i.next().toString();
				// The match is case-insensitive on "marksweep", "old" or "mixed"; for example "PS
				// MarkSweep" or "G1 Old Generation" is chosen over a young-generation collector.
				if (name.toLowerCase().indexOf("marksweep") > -1 || name.toLowerCase().indexOf("old") > -1 || name.toLowerCase().indexOf("mixed") > -1) {
					gcObjectName = name;
					break;
				}
			}

			if (StringUtils.isEmpty(gcObjectName)) {
				// When nothing matched, this falls back to whichever name the set's iteration
				// order gave last; `name` is null when no collector exists.
				gcObjectName = name;
			}
			// When no name is found, nothing is cached, so the next poll queries again.
			if (gcObjectName != null) {
				gcNameMap.put(vmStatus.getPort(), gcObjectName);
			}
		}

		String values[] = {GC_COLLECTION_COUNT, GC_COLLECTION_TIME};
		AttributeList attrList = connection.getAttributes(new ObjectName(gcObjectName), values);
		Long collectionCount = null;
		Long collectionTime = null;
		// With no stored value the baseline is 0, so the first poll for a port reports the totals
		// since the JVM started.
		long previousGCCount = gcCountMap.get(vmStatus.getPort()) == null ? 0 : gcCountMap.get(vmStatus.getPort());
		long previousGCTime = gcTimeMap.get(vmStatus.getPort()) == null ? 0 : gcTimeMap.get(vmStatus.getPort());

		if (!attrList.isEmpty()) {
			collectionCount = (Long) ((Attribute) attrList.get(0)).getValue();
			collectionTime = (Long) ((Attribute) attrList.get(1)).getValue();

			long gcCount = 0, gcTime = 0;
			// Reports the increase since the last poll; the Manager sums these over each window.
			// With a previous count of 10 and time of 200 ms, a new reading of 12 and 230 ms
			// reports 2 and 30. An unchanged reading reports 0 and 0.
			// Unboxing makes this a numeric comparison.
			if (collectionCount != previousGCCount || collectionTime != previousGCTime) {
				gcCount = collectionCount - previousGCCount;
				gcTime = collectionTime - previousGCTime;
			}

			// The raw totals are stored rather than the deltas, so the next poll subtracts from
			// them.
			gcCountMap.put(vmStatus.getPort(), collectionCount);    //gc count
			gcTimeMap.put(vmStatus.getPort(), collectionTime);        //gc time

			// These are set only when the attributes came back; otherwise `vmStatus` keeps its GC
			// fields as they were.
			vmStatus.setGcCount(gcCount);
			vmStatus.setGcTime(gcTime);
		}
	}
}
