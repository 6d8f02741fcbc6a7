/*
 * Turns a manifest driver descriptor into a class loader over its jar files, and creates a JDBC
 * Driver instance from a class reached through such a loader.
 */
package com.renritor.ee.qm.app;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;

final class QMDBDriverSupport {
    private QMDBDriverSupport() {
    }

    static URLClassLoader createDriverClassLoader(QMDBDriverManifest.DriverDescriptor driverDescriptor) throws IOException {
        URL[] urls = new URL[driverDescriptor.jars().size()];
        for (int i = 0; i < driverDescriptor.jars().size(); i++) {
            // Relative jar entries resolve against the process working directory, and a missing
            // file fails before any loader is built.
            Path jarPath = Path.of(driverDescriptor.jars().get(i)).toAbsolutePath().normalize();
            if (!Files.exists(jarPath)) {
                throw new IOException("QMDB driver library not found: " + jarPath);
            }
            try {
                urls[i] = jarPath.toUri().toURL();
            } catch (MalformedURLException e) {
                throw new IOException("Invalid QMDB driver library path: " + jarPath, e);
            }
        }
        // The parent is the platform class loader, so the driver sees the JDK platform modules and
        // its own jars but not the application class path. Closing the returned loader is left to
        // the caller.
        return new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    }

    static Driver instantiateDriver(String driverClassName, ClassLoader classLoader) throws ReflectiveOperationException {
        // Initializing the class runs its static initializers. The class needs an accessible
        // no-argument constructor, and a class that is not a java.sql.Driver fails the cast with a
        // ClassCastException.
        Class<?> driverClass = Class.forName(driverClassName, true, classLoader);
        return (Driver) driverClass.getDeclaredConstructor().newInstance();
    }
}
