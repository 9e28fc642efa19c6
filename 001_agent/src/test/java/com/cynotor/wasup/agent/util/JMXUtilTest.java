package com.cynotor.wasup.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.common.model.VMStatus;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JMXUtilTest {

    @TempDir
    File dir;

    @Test
    void readsAJvmThroughItsRmiPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        File main = new File(dir, "Idle.java");
        Files.write(main.toPath(), "public class Idle { public static void main(String[] a) throws Exception { Thread.sleep(120000); } }".getBytes(StandardCharsets.UTF_8));

        Process jvm = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java",
                "-Dcom.sun.management.jmxremote.port=" + port,
                "-Dcom.sun.management.jmxremote.rmi.port=" + port,
                "-Dcom.sun.management.jmxremote.authenticate=false",
                "-Dcom.sun.management.jmxremote.ssl=false",
                main.getAbsolutePath())
                .inheritIO().start();

        try {
            VMStatus status = null;
            for (int i = 0; status == null && i < 60; i++) {
                try {
                    status = JMXUtil.getStatus(3L, port);
                } catch (Exception e) {
                    Thread.sleep(500);
                }
            }

            assertNotNull(status, "JMX did not answer on port " + port);
            assertEquals(3L, status.getWebAppServerId());
            assertEquals(port, status.getPort());
            assertTrue(status.getHeap().getUsed() > 0);
            assertTrue(status.getThreads().getLive() > 0);
            assertTrue(status.getClasses().getLoaded() > 0);
            assertNotNull(status.getCpu());
        } finally {
            JMXUtil.close(port);
            jvm.destroy();
        }
    }

    @Test
    void reportsTheGcsSinceTheLastPoll() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // This JVM answers on the port, and System.gc() runs its old generation collector.
        Registry registry = LocateRegistry.createRegistry(port);
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, ManagementFactory.getPlatformMBeanServer());
        server.start();

        try {
            System.gc();
            System.gc();
            JMXUtil.getStatus(4L, port);

            System.gc();
            assertEquals(1L, JMXUtil.getStatus(4L, port).getGcCount());
            assertEquals(0L, JMXUtil.getStatus(4L, port).getGcCount());
        } finally {
            JMXUtil.close(port);
            server.stop();
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
