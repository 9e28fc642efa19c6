package com.cynotor.wasup.api.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.task.JVMMonitoringTask;
import com.cynotor.wasup.agent.task.SystemMonitoringTask;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HostMonitorRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.JvmMonitorRepository;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.HostMonitor;
import com.cynotor.wasup.common.domain.JvmMonitor;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.model.UsageSummary;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

class AgentMonitoringJobTest extends JobTestSupport {

    private static final long TEN_MINUTES = 10 * 60 * 1000;

    @Autowired
    private HostMonitoringTask hostMonitoringTask;

    @Autowired
    private HostTimeMonitoringTask hostTimeMonitoringTask;

    @Autowired
    private JvmMonitoringTask jvmMonitoringTask;

    @Autowired
    private JvmTimeMonitoringTask jvmTimeMonitoringTask;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostMonitorRepository hostMonitorRepository;

    @Autowired
    private JvmMonitorRepository jvmMonitorRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private EngineRepository engineRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Test
    void systemMetricsShowOnTheDashboard() throws Exception {
        long hostId = sendSystemStatus();

        Map<?, ?> usage = (Map<?, ?>) get("/api/dashboard/usage/host").get("data");
        for (String key : new String[] {"cpu", "memory", "disk"}) {
            assertTrue(((List<?>) usage.get(key)).stream().anyMatch(info -> ((Number) ((Map<?, ?>) info).get("hostId")).longValue() == hostId), key);
        }

        Map<?, ?> summary = (Map<?, ?>) ((Map<?, ?>) get("/api/dashboard/summary").get("data")).get("summary");
        assertEquals((int) hostRepository.count(), summary.get("host"));
    }

    @Test
    @Transactional
    void hostMetricsAreStoredEveryFiveMinutesAndRolledUp() throws Exception {
        long hostId = sendSystemStatus();

        ReflectionTestUtils.invokeMethod(hostMonitoringTask, "collect");

        HostMonitor row = hostMonitorRepository.findAll().stream()
                .filter(m -> m.getHost().getId() == hostId && "5M".equals(m.getType())).findFirst().get();
        assertTrue(row.getMemTotal() > 0);

        Date end = row.getMonitorDate();
        ReflectionTestUtils.invokeMethod(hostTimeMonitoringTask, "calcHostMonitor", end, new Date(end.getTime() - TEN_MINUTES), "10M");

        HostMonitor rollUp = hostMonitorRepository.findAll().stream()
                .filter(m -> m.getHost().getId() == hostId && "10M".equals(m.getType())).findFirst().get();
        assertEquals(end, rollUp.getMonitorDate());
        assertEquals(row.getMemTotal(), rollUp.getMemTotal());
    }

    @Test
    void jvmMetricsOfAMonitoredServerAreStoredAndRolledUp() throws Exception {
        long hostId = startAgent();

        // This test JVM stands in for the app server: JMX on a local RMI port.
        int rmiPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            rmiPort = socket.getLocalPort();
        }
        Registry registry = LocateRegistry.createRegistry(rmiPort);
        JMXConnectorServer jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + rmiPort + "/jmxrmi"), null, ManagementFactory.getPlatformMBeanServer());
        jmxServer.start();

        WebAppServer server = appServerRepository.save(newAppServer(hostId, rmiPort));

        try {
            // The agent learns its JVM targets from the code 2 reply.
            stopAgent();
            startAgent();
            assertEquals(server.getId(), MonitoringRequest.getRmiPortMap().get(rmiPort));

            agentContext().getBean(JVMMonitoringTask.class).monitorInternal();
            await(() -> UsageSummary.getHeap(server.getId()) != null, "the JVM status");

            Map<?, ?> heap = (Map<?, ?>) ((List<?>) get("/api/dashboard/usage/app").get("data")).stream()
                    .filter(info -> ((Number) ((Map<?, ?>) info).get("webAppServerId")).longValue() == server.getId()).findFirst().get();
            assertTrue(((Number) heap.get("value")).doubleValue() > 0);

            ReflectionTestUtils.invokeMethod(jvmMonitoringTask, "collect");

            JvmMonitor row = jvmMonitors(server.getId(), "5M");
            assertTrue(row.getHeapTotal() > 0);

            Date end = row.getMonitorDate();
            ReflectionTestUtils.invokeMethod(jvmTimeMonitoringTask, "calcJvmMonitor", end, new Date(end.getTime() - TEN_MINUTES), "10M");

            assertEquals(end, jvmMonitors(server.getId(), "10M").getMonitorDate());
        } finally {
            MonitoringRequest.getRmiPortMap().remove(rmiPort);
            jmxServer.stop();
            UnicastRemoteObject.unexportObject(registry, true);

            server.setDeleteYn("Y");
            appServerRepository.save(server);
        }
    }

    private long sendSystemStatus() throws Exception {
        long hostId = startAgent();

        agentContext().getBean(SystemMonitoringTask.class).monitorInternal();
        await(() -> HostMonitoringTask.getHostStatMap().get(hostId) != null && UsageSummary.getCpu(hostId) != null, "the system status");

        return hostId;
    }

    private JvmMonitor jvmMonitors(long webAppServerId, String type) {
        return jvmMonitorRepository.findAll().stream()
                .filter(m -> m.getWebAppServer().getId() == webAppServerId && type.equals(m.getType())).findFirst().get();
    }

    private WebAppServer newAppServer(long hostId, int rmiPort) {
        Engine engine = new Engine();
        engine.setName("jvm-monitoring-test");
        engine.setCategory(EngineCategory.ENGINE);
        engine.setType(EngineType.WAS);
        engine.setVersion("9.0");
        engine.setFilePath("/static/repository/engines/wasup/jvm-monitoring-test.zip");
        engine.setReleaseDate(new Date());
        engine.setUploadDate(new Date());

        WebAppServer server = new WebAppServer();
        server.setHost(hostRepository.findById(hostId).get());
        server.setDomain(domainRepository.findById(1L).get());
        server.setEngine(engineRepository.save(engine));
        server.setName("jvm-monitoring-test");
        server.setJavaHome(System.getProperty("java.home"));
        server.setInstallPath("/tmp/jvm-monitoring-test");
        server.setRmiPort(rmiPort);

        WebAppServerAlarm alarm = new WebAppServerAlarm();
        alarm.setWebAppServer(server);
        server.setAlarm(alarm);

        return server;
    }
}
