package com.cynotor.wasup.common.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/**
 * The H2 jar is kept off the test class path (see the pom), so only addJar can make it visible.
 */
class JarClassLoaderTest {

    private static final String DRIVER = "org.h2.Driver";

    private final File h2Jar = new File(System.getProperty("h2.jar"));

    @Test
    void driverJarAddedToTheApplicationClassLoaderConnects() throws Exception {
        assertThrows(ClassNotFoundException.class, () -> Class.forName(DRIVER));

        assertEquals("H2 JDBC Driver", DriverCaller.connect(h2Jar, DRIVER, "jdbc:h2:mem:flat"));
    }

    /**
     * As in a Spring Boot jar, where the callers and this class are loaded by a URLClassLoader.
     */
    @Test
    void driverJarAddedToAUrlClassLoaderConnects() throws Exception {
        URL[] urls = {
                JarClassLoader.class.getProtectionDomain().getCodeSource().getLocation(),
                DriverCaller.class.getProtectionDomain().getCodeSource().getLocation()
        };

        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class<?> caller = loader.loadClass(DriverCaller.class.getName());
            assertEquals(loader, caller.getClassLoader());

            Object name = caller.getMethod("connect", File.class, String.class, String.class)
                    .invoke(null, h2Jar, DRIVER, "jdbc:h2:mem:boot");

            assertEquals("H2 JDBC Driver", name);
        }
    }
}
