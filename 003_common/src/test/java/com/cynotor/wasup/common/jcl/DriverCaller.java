package com.cynotor.wasup.common.jcl;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Calls JarClassLoader the way the datasource test of the agent and the API do: look for a driver,
 * add the jar when there is none, load the class by name, then connect through DriverManager.
 */
public class DriverCaller {

    public static String connect(File jar, String driverClassName, String url) throws Exception {
        Driver driver = null;
        try {
            driver = DriverManager.getDriver(url);
        } catch (SQLException e) {
            // No driver yet
        }

        if (driver == null) {
            JarClassLoader.addJar(jar);
            Class.forName(driverClassName);
        }

        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            return connection.getMetaData().getDriverName();
        }
    }
}
