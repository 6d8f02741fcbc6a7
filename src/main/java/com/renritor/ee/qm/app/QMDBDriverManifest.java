/*
 * Loads and holds an ordered, unmodifiable list of JDBC driver descriptors, each holding a driver
 * id, a driver class name and a list of jars. The list comes either from a caller or from a
 * properties manifest whose keys follow QMDBServerProtocol's drivers.<index>.<field> form. read
 * scans the .id keys to find the highest index, then requires id, driverClass and jars for every
 * index from 0 up to that maximum. A descriptor's position also serves as its version number:
 * version N maps to index N-1, so the last entry is the latest version.
 */
package com.renritor.ee.qm.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class QMDBDriverManifest {
    private final List<DriverDescriptor> drivers;

    private QMDBDriverManifest(List<DriverDescriptor> drivers) {
        // List.copyOf gives an unmodifiable copy that the caller's later edits do not reach, and
        // it rejects null elements with a NullPointerException.
        this.drivers = List.copyOf(drivers);
    }

    /**
     * Refuses an empty list so that latestDriver always has an element; read gets the same
     * guarantee from its maxIndex check.
     */
    public static QMDBDriverManifest of(List<DriverDescriptor> drivers) {
        if (drivers.isEmpty()) {
            throw new IllegalArgumentException("QMDB drivers manifest is empty");
        }
        return new QMDBDriverManifest(drivers);
    }

    public static QMDBDriverManifest read(Path manifestFile) throws IOException {
        if (!Files.exists(manifestFile)) {
            throw new IOException("QMDB drivers manifest not found: " + manifestFile);
        }

        Properties manifest = new Properties();
        try (InputStream inputStream = Files.newInputStream(manifestFile)) {
            manifest.load(inputStream);
        }

        // Only keys of the form drivers.<n>.id are counted, and n must parse as a non-negative
        // int. With drivers.0.id and drivers.2.id, maxIndex ends at 2.
        int maxIndex = -1;
        for (String propertyName : manifest.stringPropertyNames()) {
            if (!propertyName.startsWith(QMDBServerProtocol.driverIndexPrefix()) || !propertyName.endsWith(QMDBServerProtocol.driverIdSuffix())) {
                continue;
            }

            String driverIndex = propertyName.substring(
                QMDBServerProtocol.driverIndexPrefix().length(),
                propertyName.length() - QMDBServerProtocol.driverIdSuffix().length()
            );

            int manifestIndex;
            try {
                manifestIndex = Integer.parseInt(driverIndex);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid driver index in manifest property: " + propertyName, e);
            }
            if (manifestIndex < 0) {
                throw new IOException("Negative driver index in manifest: " + manifestIndex);
            }
            maxIndex = Math.max(maxIndex, manifestIndex);
        }

        if (maxIndex < 0) {
            throw new IOException("QMDB drivers manifest is empty: " + manifestFile);
        }

        List<DriverDescriptor> result = new ArrayList<>(maxIndex + 1);
        // Every index up to maxIndex must be complete, so gaps fail. With only drivers.0.id and
        // drivers.2.id, index 1 has no id and requireProperty throws an IOException.
        for (int manifestIndex = 0; manifestIndex <= maxIndex; manifestIndex++) {
            String id = requireProperty(manifest, QMDBServerProtocol.driverIdProperty(manifestIndex), manifestFile);
            String driverClass = requireProperty(manifest, QMDBServerProtocol.driverClassProperty(manifestIndex), manifestFile);
            List<String> jars = parseDriverJars(requireProperty(manifest, QMDBServerProtocol.driverJarsProperty(manifestIndex), manifestFile), manifestFile);
            result.add(new DriverDescriptor(id, driverClass, jars));
        }

        return new QMDBDriverManifest(result);
    }

    /**
     * Versions are 1-based, so three descriptors give a latest version of 3.
     */
    int latestVersion() {
        return drivers.size();
    }

    DriverDescriptor latestDriver() {
        return drivers.getLast();
    }

    DriverDescriptor driverForVersion(int version) throws IOException {
        // Example: version 1 returns the first descriptor, while version 0, or one above the list
        // size, throws an IOException.
        int driverIndex = version - 1;
        if (driverIndex < 0 || driverIndex >= drivers.size()) {
            throw new IOException("QMDB driver descriptor for version " + version + " not found");
        }
        return drivers.get(driverIndex);
    }

    private static String requireProperty(Properties properties, String propertyName, Path manifestFile) throws IOException {
        String value = properties.getProperty(propertyName);
        // A blank value counts as missing, so a key set to spaces fails the same way as an absent
        // key.
        if (value == null || value.isBlank()) {
            throw new IOException("Missing manifest property '" + propertyName + "' in " + manifestFile);
        }
        return value;
    }

    private static List<String> parseDriverJars(String rawJars, Path manifestFile) throws IOException {
        // Splits on the platform path separator, which is ':' on Unix and ';' on Windows, then
        // trims each piece and drops blank ones. On Unix, ' a.jar: :b.jar' yields [a.jar, b.jar].
        // A value with no non-blank piece throws.
        String[] jarEntries = rawJars.split(File.pathSeparator);
        List<String> result = new ArrayList<>(jarEntries.length);
        for (String jarEntry : jarEntries) {
            String trimmed = jarEntry.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        if (result.isEmpty()) {
            throw new IOException("Empty driver jars in " + manifestFile);
        }
        return result;
    }

    public record DriverDescriptor(String id, String driverClass, List<String> jars) {
    }
}
