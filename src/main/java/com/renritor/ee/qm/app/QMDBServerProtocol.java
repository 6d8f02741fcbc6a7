/*
 * Holds constant names: the drivers manifest file name, several property keys, and the
 * drivers.<index><suffix> keys that QMDBDriverManifest reads for each driver entry.
 */
package com.renritor.ee.qm.app;

public final class QMDBServerProtocol {
    public static final String DRIVERS_MANIFEST_FILE = "qmdb-drivers.properties";
    public static final String PORT_PROPERTY = "port";
    public static final String PID_PROPERTY = "pid";
    public static final String DB_PATH_PROPERTY = "dbPath";
    public static final String H2_ALLOWED_CLASSES_PROPERTY = "h2.allowedClasses";

    private static final String DRIVERS_PREFIX = "drivers.";
    private static final String DRIVER_ID_SUFFIX = ".id";
    private static final String DRIVER_CLASS_SUFFIX = ".driverClass";
    private static final String DRIVER_JARS_SUFFIX = ".jars";

    private QMDBServerProtocol() {
    }

    public static String driverIdProperty(int index) {
        return driverProperty(index, DRIVER_ID_SUFFIX);
    }

    public static String driverClassProperty(int index) {
        return driverProperty(index, DRIVER_CLASS_SUFFIX);
    }

    public static String driverJarsProperty(int index) {
        return driverProperty(index, DRIVER_JARS_SUFFIX);
    }

    public static String driverIndexPrefix() {
        return DRIVERS_PREFIX;
    }

    public static String driverIdSuffix() {
        return DRIVER_ID_SUFFIX;
    }

    /**
     * Example: driverClassProperty(2) gives drivers.2.driverClass. QMDBDriverManifest.read
     * recovers the index by stripping driverIndexPrefix and driverIdSuffix from .id keys.
     */
    private static String driverProperty(int index, String suffix) {
        return DRIVERS_PREFIX + index + suffix;
    }
}
