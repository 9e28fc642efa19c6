package com.cynotor.wasup.common.jcl;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * <pre>
 * Adds a jar (a JDBC driver) to the class loader that loaded this class, which is also the loader
 * of its callers. Afterwards Class.forName(name) from a caller finds the jar's classes, and a
 * driver registered by its static initializer passes DriverManager's caller check.
 *
 * Both ways reach a non-public JDK method by reflection, so on Java 17 the JVM needs
 *  - in a Spring Boot jar (a URLClassLoader): --add-opens java.base/java.net=ALL-UNNAMED,
 *    or "Add-Opens: java.base/java.net" in the manifest of the jar started with java -jar;
 *  - on a plain class path (the JDK's app loader):
 *    --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
 * </pre>
 */
public class JarClassLoader {

    public static void addJar(File file) throws Exception {
        ClassLoader loader = JarClassLoader.class.getClassLoader();

        if (loader instanceof URLClassLoader) {
            Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addURL.setAccessible(true);
            addURL.invoke(loader, file.toURI().toURL());
        } else {
            // The JDK's application class loader, which is no URLClassLoader since Java 9.
            Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            append.setAccessible(true);
            append.invoke(loader, file.getAbsolutePath());
        }
    }
}
