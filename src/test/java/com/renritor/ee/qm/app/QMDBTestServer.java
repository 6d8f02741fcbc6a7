package com.renritor.ee.qm.app;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Starts the launcher as the client does, in a JVM of its own (it redirects stdout and may halt),
 * and talks to it over H2's TCP server with the shipped 2.3.232 driver.
 */
final class QMDBTestServer {
    static final String LATEST_H2 = "2.3.232";
    static final String[] HISTORY_SQL = {
        "CREATE TABLE HISTORY(ID INT PRIMARY KEY, QUERY VARCHAR)",
        "INSERT INTO HISTORY VALUES (1, 'select 1'), (2, 'select 2')"
    };
    private static final Path DRIVERS_DIR = Path.of("target", "qmdb-drivers");
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\":(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}]+)");
    private static final Map<String, Driver> DRIVERS = new HashMap<>();
    private static final List<Process> STARTED = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> STARTED.forEach(Process::destroyForcibly)));
    }

    private QMDBTestServer() {
    }

    /** A new database folder under tmp holding the shipped manifest; returns its base path "qmdb". */
    static Path newFolder(Path tmp) throws IOException {
        Path dir = Files.createDirectories(tmp.resolve("db"));
        Files.copy(Path.of(QMDBServerProtocol.DRIVERS_MANIFEST_FILE), dir.resolve(QMDBServerProtocol.DRIVERS_MANIFEST_FILE));
        return dir.resolve("qmdb");
    }

    /** Cuts the folder's manifest down to its 2.3.232 driver, so the database is the bare base name. */
    static void keepOnlyLatestDriver(Path base) throws IOException {
        Path manifest = base.resolveSibling(QMDBServerProtocol.DRIVERS_MANIFEST_FILE);
        Files.writeString(manifest, Files.readString(manifest).lines().filter(line -> line.startsWith("drivers.2."))
            .map(line -> line.replace("drivers.2.", "drivers.0.")).collect(Collectors.joining("\n")));
    }

    static Process start(Path base, String... options) throws IOException {
        List<String> args = new ArrayList<>(List.of(base.toString()));
        args.addAll(List.of(options));
        return launch(base.getParent().resolveSibling("launcher.out"), List.of(), args.toArray(String[]::new));
    }

    /** Runs the launcher with the given JVM options and arguments; its console output goes to the file out. */
    static Process launch(Path out, List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(Path.of(QMDBServerLauncher.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toString());
        command.add(QMDBServerLauncher.class.getName());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        STARTED.add(process);
        return process;
    }

    static Properties readMeta(Path base) throws IOException {
        Properties meta = new Properties();
        try (InputStream in = Files.newInputStream(base.resolveSibling(QMDBServerMain.META_FILE))) {
            meta.load(in);
        }
        return meta;
    }

    /** Polls qm-server.meta until it is RUNNING and passes the check, for at most 60 s. */
    static Properties awaitMeta(Path base, Predicate<Properties> check) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                Properties meta = readMeta(base);
                if (QMDBServerMain.STATE_RUNNING.equals(meta.getProperty(QMDBServerMain.STATE_PROPERTY)) && check.test(meta)) {
                    return meta;
                }
            } catch (IOException notYet) {
                // written atomically, so only a missing file lands here
            }
        }
        throw new AssertionError("qm-server.meta not ready in " + base.getParent());
    }

    static Properties awaitMeta(Path base) throws Exception {
        return awaitMeta(base, meta -> true);
    }

    static boolean awaitExit(Process process) throws InterruptedException {
        return process.waitFor(60, TimeUnit.SECONDS);
    }

    /** Ends a server that the test no longer needs: the signal runs its shutdown hook. */
    static void stop(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor(60, TimeUnit.SECONDS);
    }

    /** Creates a database file at dbPath with the given H2 version, user and statements. */
    static void createDatabase(String h2Version, Path dbPath, String user, String password, String... sql) throws Exception {
        try (Connection connection = open(h2Version, "jdbc:h2:" + dbPath, user, password);
             Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }

    static Driver driver(String h2Version) throws Exception {
        synchronized (DRIVERS) {
            Driver driver = DRIVERS.get(h2Version);
            if (driver == null) {
                QMDBDriverManifest.DriverDescriptor descriptor = new QMDBDriverManifest.DriverDescriptor(
                    h2Version, "org.h2.Driver", List.of(DRIVERS_DIR.resolve("h2-" + h2Version + ".jar").toString()));
                driver = QMDBDriverSupport.instantiateDriver(descriptor.driverClass(), QMDBDriverSupport.createDriverClassLoader(descriptor));
                DRIVERS.put(h2Version, driver);
            }
            return driver;
        }
    }

    static Connection open(String h2Version, String url, String user, String password) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        return driver(h2Version).connect(url, properties);
    }

    /** Connects to the served database that qm-server.meta names, with the password of its credentials file. */
    static Connection connect(Path base, String user) throws Exception {
        Properties meta = readMeta(base);
        Path dbPath = Path.of(meta.getProperty(QMDBServerProtocol.DB_PATH_PROPERTY));
        String password = Files.readString(QMDBServerMain.getCredentialsFile(dbPath)).trim();
        int port = Integer.parseInt(meta.getProperty(QMDBServerProtocol.PORT_PROPERTY));
        return open(LATEST_H2, QMDBServerMain.buildDbTcpUrl(dbPath, port), user, password);
    }

    static Connection connect(Path base) throws Exception {
        return connect(base, "qm-admin");
    }

    static String control(Connection connection, String command, String payload) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("CALL QMDB_CONTROL(?, ?)")) {
            statement.setString(1, command);
            statement.setString(2, payload);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    /** The QUERY column of the tests' HISTORY table in the served database. */
    static List<String> queries(Path base) throws Exception {
        try (Connection connection = connect(base); Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT QUERY FROM HISTORY ORDER BY ID")) {
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        }
    }

    /** Fields of GET_STATUS's flat JSON object; string values keep their quotes. */
    static Map<String, String> status(Connection connection) throws SQLException {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(control(connection, "GET_STATUS", null));
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    /** Waits until a maintenance run has moved the server to a new port and finished its work. */
    static void awaitMaintenance(Path base, String oldPort) throws Exception {
        awaitMeta(base, m -> !oldPort.equals(m.getProperty(QMDBServerProtocol.PORT_PROPERTY)));
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Connection connection = connect(base)) {
                if ("false".equals(status(connection).get("maintenanceInProgress"))) {
                    return;
                }
            } catch (SQLException notYet) {
                // REPAIR serves the new database before its replayed dump brings QMDB_CONTROL back
            }
        }
        throw new AssertionError("maintenance did not finish");
    }
}
