/*
 * Runs a standalone process that serves one H2 database over TCP on the loopback address, and
 * coordinates with other processes through a lock file and a properties meta file in the database
 * directory. main sets up file logging, builds the server, registers it with QMDBControlBridge,
 * parses options and calls init. init either reuses a live server recorded in the meta file, or
 * resolves and migrates the database, prepares credentials, starts an H2 TCP server with a random
 * management password and publishes its port. An idle monitor counts sessions through a per-port
 * in-memory database, stops H2 once clients are gone past the timeout, and releases the latch main
 * waits on. Control commands answer pings and status, schedule shutdown, or pass backup, compact,
 * clean and repair to a lazily built maintenance helper that calls back through a Host to stop,
 * rebuild and restart the database.
 */
package com.renritor.ee.qm.app;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jkiss.dbeaver.process.NameSetter;

public class QMDBServerMain {
    /**
     * Set by initLogger to write only to the server log file at FINE and above, with no parent
     * console handlers.
     */
    private static final Logger log = Logger.getLogger(QMDBServerMain.class.getName());

    public static final String PROCESS_NAME = "DBeaver QMDB";
    public static final String META_FILE = "qm-server.meta";
    public static final String LOCK_FILE = "qm-server.lock";
    public static final String SERVER_LOG = "qm-server.log";

    private static final String CREDS_FILE_NAME = ".database-credentials";
    private static final String CREDS_FILE_EXT = ".dat";
    /**
     * Name used for the legacy version-1 credentials file; versioned files insert "_v" and the
     * version before ".dat", e.g. version 3 gives ".database-credentials_v3.dat".
     */
    public static final String CREDS_FILE = CREDS_FILE_NAME + CREDS_FILE_EXT;

    public static final String BACKUP_FILE_PREFIX = "qmdb-backup-";
    public static final String DB_FILE_EXT = ".mv.db";

    /**
     * SQLState that isCorruption compares against; prepareDatabase resets the database only on
     * this state and rethrows every other open failure.
     */
    public static final String H2_CORRUPTED_CODE = "90030";
    static final String AUTH_FAILED_SQL_STATE = "28000";

    public static final DateTimeFormatter LOG_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        .withZone(ZoneId.systemDefault());
    /**
     * Exit code passed to Runtime.halt when an OutOfMemoryError appears anywhere in the startup
     * exception's cause chain; halt skips shutdown hooks.
     */
    public static final int STARTUP_OOM_EXIT_CODE = 73;

    private static final String QM_USER_NAME = "qm-admin";

    /**
     * Key and values of the state entry in the meta file; readMeta treats a missing state as
     * RUNNING.
     */
    public static final String STATE_PROPERTY = "state";
    public static final String STATE_RUNNING = "RUNNING";
    public static final String STATE_MAINTENANCE = "MAINTENANCE";
    public static final String STATE_NEWER_DATABASE = "NEWER_DATABASE";

    /**
     * Upper and lower bounds for the idle check period; resolveIdleCheckPeriodMs clamps the idle
     * timeout between them.
     */
    private static final long CHECK_PERIOD_MS = 10_000;
    private static final long MIN_CHECK_PERIOD_MS = 500;
    public static final long DEFAULT_IDLE_TIMEOUT_SECONDS = 60;
    public static final String LOG_FORMAT = "%s - [QMDB Server] [%s] %s%n";

    public static final String ARG_IDLE_TIMEOUT = "--idle-timeout";
    public static final String ARG_USER = "--user";
    public static final String ARG_FORCE_CREATE = "--force-create";

    private static final String TCP_PREFIX = "tcp://";
    public static final String JDBC_H2_PREFIX = "jdbc:h2:";
    private static final String DB_VERSION_SUFFIX = "_v";

    /**
     * Snapshot published to the meta file; port is 0 when state is NEWER_DATABASE and no server
     * was started.
     */
    record ServerMeta(long pid, int port, String state, String dbPath) {}

    /**
     * Set once by the first shutdown path that calls stopH2 with markShuttingDown, so later paths
     * return without stopping H2 again.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * H2 server instance held as Object because its class comes from the runtime driver's class
     * loader and is driven through H2ServerReflection; null when no server is running.
     */
    private Object dbServer;
    /**
     * Lock channel and lock are held for the whole process life and released only in the shutdown
     * hook.
     */
    private FileChannel lockChannel;
    private FileLock keepLock;
    private ScheduledExecutorService idleExecutor;

    private Driver runtimeDriver;
    /**
     * TCP password of the running H2 server; regenerated on every start and used for session
     * counting and shutdownTcpServer.
     */
    private String managementPassword;
    /**
     * Volatile because the idle monitor thread writes it and getStatus reads it from the control
     * path.
     */
    private volatile long lastActive = System.currentTimeMillis();
    /**
     * main blocks on this latch; the idle monitor and the shutdown command each count it down.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);
    private long idleTimeoutMs = DEFAULT_IDLE_TIMEOUT_SECONDS * 1000;
    private Path serverMetaFile;
    private volatile ServerMeta currentMeta;
    private QMDBMaintenanceOperations maintenanceOperations;
    /**
     * baseDbPath is the unversioned path given on the command line; dbPath starts equal to it and
     * is replaced by the migrator's result, which may carry a "_v<n>" suffix.
     */
    private final Path baseDbPath;
    private H2ServerReflection h2Server;
    private Path dbPath;
    private String adminUser = QM_USER_NAME;
    private boolean forceCreate;
    private final long startedAtMs = System.currentTimeMillis();

    /**
     * Normalizes to an absolute path and rejects a base name that already ends in "_v" plus
     * digits, so versioned names are only derived, never given.
     */
    public QMDBServerMain(Path dbPath) {
        Path normalized = dbPath.normalize().toAbsolutePath();
        validateBaseDbPath(normalized);
        this.baseDbPath = normalized;
        this.dbPath = normalized;
    }

    // ---------- Entry point ----------
    public static void main(String[] args) throws Exception {
        try {
            // The database path is the only required argument; the usage message goes to the real
            // stderr because initLogger has not yet redirected it.
            if (args.length < 1) {
                System.err.println("Usage: QMDBServerMain <dbPath> [--user <username>] [--idle-timeout <seconds>]");
                System.exit(2);
            }

            Path dbPath = Path.of(args[0]).toAbsolutePath().normalize();
            Path dbDir = dbPath.getParent();

            // Logging is set up before anything else so every later step, including failures,
            // lands in the server log next to the database.
            initLogger(dbDir);
            setProcName();

            Path metaFile = dbDir.resolve(META_FILE);
            QMDBServerMain server = new QMDBServerMain(dbPath);
            QMDBControlBridge.bind(server);

            // parseArgs changes fields of the already bound instance, so --user, --idle-timeout
            // and --force-create must be applied before init uses them.
            parseArgs(server, args);

            // init returns false when another process holds the lock or the database is newer than
            // supported; main then returns without waiting on the latch.
            if (!server.init(metaFile)) {
                return;
            }

            // Returns once the idle monitor or the shutdown command counts the latch down.
            server.shutdownLatch.await();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Unexpected error ", e);
            // An OutOfMemoryError wrapped at any depth ends the process at once with
            // STARTUP_OOM_EXIT_CODE instead of rethrowing.
            if (containsOutOfMemory(e)) {
                Runtime.getRuntime().halt(STARTUP_OOM_EXIT_CODE);
            }
            throw e;
        }
    }

    /**
     * Catches Throwable so a failure to set the process name, including errors from native code,
     * never stops startup.
     */
    private static void setProcName() {
        try {
            NameSetter.setRuntimeProcessName(PROCESS_NAME);
            log.fine("Process name set");
        } catch (Throwable e) {
            log.log(Level.WARNING, "Failed to set process name/branding", e);
        }
    }

    /**
     * Both the FileHandler and the redirected System.out and System.err append to the same
     * qm-server.log, so stack traces printed by libraries end up beside the formatted records.
     */
    private static void initLogger(Path qmdbDir) throws IOException {
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord logRecord) {
                // Timestamps use LOG_TIMESTAMP_FORMATTER in the system default zone, e.g.
                // "2024-01-02 03:04:05.678 - [QMDB Server] [INFO] DB started on ...".
                String time = LOG_TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(logRecord.getMillis()));
                String msg = String.format(LOG_FORMAT,
                    time,
                    logRecord.getLevel(), formatMessage(logRecord));
                if (logRecord.getThrown() != null) {
                    // write exception stack trace right after message
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    logRecord.getThrown().printStackTrace(pw);
                    msg += sw.toString();
                }
                return msg;
            }
        };
        Path logFile = qmdbDir.resolve(SERVER_LOG);
        FileHandler fh = new FileHandler(logFile.toString(), true);
        fh.setFormatter(formatter);
        fh.setLevel(Level.FINE);
        log.setLevel(Level.FINE);
        log.setUseParentHandlers(false);
        log.addHandler(fh);

        // Autoflush is on, so printed output reaches the file without an explicit flush.
        PrintStream ps = new PrintStream(new FileOutputStream(logFile.toFile(), true), true);
        System.setOut(ps);
        System.setErr(ps);
    }

    /**
     * Order matters: the lock is taken first so only one process decides; then either reuse or
     * resolve, prepare, start, write meta, add the hook and start monitoring.
     */
    private boolean init(Path metaFile) throws IOException {
        serverMetaFile = metaFile;
        Path dir = metaFile.getParent();
        Path lockFile = dir.resolve(LOCK_FILE);
        // CREATE makes the lock file on first run; the file's content is never used, only its
        // lock.
        lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = getLock();
        if (lock == null) {
            log.info("Another process owns the lock, exiting");
            if (lockChannel != null) {
                lockChannel.close();
                lockChannel = null;
            }
            return false;
        }
        keepLock = lock;

        // reuse if possible
        ServerMeta meta = readMeta(metaFile);
        if (meta != null && isServerReusable(meta.port(), meta.pid())) {
            // A server left in MAINTENANCE or another state is republished as RUNNING; no H2
            // server object or shutdown hook belongs to this process on this path.
            if (!STATE_RUNNING.equals(meta.state())) {
                meta = new ServerMeta(meta.pid(), meta.port(), STATE_RUNNING, meta.dbPath());
                writeMeta(metaFile, meta);
            }
            currentMeta = meta;
            startIdleMonitor(meta);
            log.log(Level.INFO, "Reusing existing server pid={0} port={1}", new Object[]{meta.pid(), meta.port()});
            return true;
        }

        try {
            resolveRuntimeDatabase();
        } catch (QMDBDatabaseMigrator.NewerDatabaseVersionException e) {
            // Records NEWER_DATABASE with port 0 and the newer database's path so readers of the
            // meta file can see why no server runs; no shutdown hook is added, so the file stays.
            writeMeta(metaFile, new ServerMeta(
                ProcessHandle.current().pid(),
                0,
                STATE_NEWER_DATABASE,
                e.dbPath().toString()));
            log.log(Level.INFO, "Detected newer QMDB database runtime version {0}, supported version is {1}",
                new Object[]{e.databaseVersion(), e.supportedVersion()});
            return false;
        }

        // Must follow resolveRuntimeDatabase, which loads the runtime driver that openConnection
        // needs and sets the final dbPath.
        prepareDatabase();

        // start new server
        currentMeta = startServerWithRetry();

        // The maintenance helper needs the runtime driver and the resolved dbPath, both available
        // from this point.
        initMaintenanceOperationsIfNeeded();

        // The meta file is written only after the server listens, so a reader never finds a port
        // that is not yet open; the hook added next deletes it on exit.
        writeMeta(metaFile, currentMeta);
        addShutdownHook(metaFile);
        startIdleMonitor(currentMeta);

        log.log(Level.INFO, "DB started on " + InetAddress.getLoopbackAddress().getHostAddress()+":" + currentMeta.port());
        return true;
    }

    private void resolveRuntimeDatabase() throws IOException {
        // Set before the driver and server classes are used so H2 binds its TCP listener to the
        // loopback address only.
        System.setProperty("h2.bindAddress", InetAddress.getLoopbackAddress().getHostAddress());
        Path manifestFile = baseDbPath.getParent().resolve(QMDBServerProtocol.DRIVERS_MANIFEST_FILE);
        // The drivers manifest sits next to the base database; its latest driver is loaded before
        // migration so migration and the server use the same classes.
        QMDBDriverManifest drivers = QMDBDriverManifest.read(manifestFile);
        loadRuntimeDriver(drivers.latestDriver());
        try {
            QMDBDatabaseMigrator migrator = new QMDBDatabaseMigrator(
                baseDbPath,
                drivers,
                this::readConnectionProperties);
            QMDBDatabaseMigrator.MigrationResult result = migrator.migrateIfNeeded(forceCreate);
            // From here on every URL, credentials file name and meta dbPath derive from this
            // possibly versioned path.
            dbPath = result.dbPath();
            // Only a migration that produced a new password writes a credentials file, named after
            // the new versioned dbPath.
            if (result.migrationPerformed() && result.password() != null) {
                writeCredentialsFile(getCredsFile(), result.password());
            }
            log.log(Level.INFO, "Resolved DB path: {0}", dbPath);
            log.log(Level.INFO, "Resolved DB version: {0}", result.version());
            log.log(Level.INFO, "Resolved DB driver: {0}", result.driverId());
            log.log(Level.INFO, "Migration performed: {0}", result.migrationPerformed());
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IOException("Failed to resolve QMDB runtime database", e);
        }
    }

    /**
     * Callback for the migrator; for a given path it prefers the versioned credentials file and
     * falls back to the legacy one, and returns empty properties when neither exists, e.g.
     * "qmdb_v2" checks ".database-credentials_v2.dat" then ".database-credentials.dat".
     */
    private Properties readConnectionProperties(Path dbPath) throws IOException {
        Properties properties = new Properties();
        Path credsFile = getCredentialsFile(dbPath);
        Path legacyCredsFile = getLegacyCredentialsFile(dbPath);
        Path actualCredsFile = Files.exists(credsFile) ? credsFile : legacyCredsFile;
        if (Files.exists(actualCredsFile)) {
            properties.setProperty("user", adminUser);
            properties.setProperty("password", readPassword(actualCredsFile));
        }
        return properties;
    }

    /**
     * tryLock returns null when another process holds the lock and throws
     * OverlappingFileLockException, an IllegalStateException, when this JVM already holds it; both
     * cases and I/O errors yield null, which init treats as "another process owns it".
     */
    private FileLock getLock() {
        try {
            return lockChannel.tryLock();
        } catch (IOException | IllegalStateException e) {
            log.log(Level.WARNING, "Failed to acquire lock", e);
            return null;
        }
    }

    private void addShutdownHook(Path metaFile) {
        // Stops H2 first (a no-op if an idle or shutdown path already marked shuttingDown), then
        // the monitor, deletes the meta file, releases the lock and closes the driver class loader
        // last because stopping H2 still needs its classes; any exception ends the sequence and is
        // logged at FINE.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.fine("Shutdown hook triggered");
            try {
                // shutdown h2 server if still running
                if (dbServer != null && currentMeta != null) {
                    shutdownDb(currentMeta);
                }
                if (idleExecutor != null) idleExecutor.shutdownNow();
                Files.deleteIfExists(metaFile);
                if (keepLock != null) keepLock.release();
                if (lockChannel != null) lockChannel.close();
                ClassLoader runtimeLoader = runtimeDriver == null ? null : runtimeDriver.getClass().getClassLoader();
                if (runtimeLoader instanceof URLClassLoader urlClassLoader) {
                    urlClassLoader.close();
                }
            } catch (Exception e) {
                log.log(Level.FINE, "Shutdown hook cleanup failed", e);
            }
        }));
    }

    /**
     * Walks the cause chain with an identity set so a cause cycle ends the loop, e.g. an
     * IOException caused by an OutOfMemoryError returns true.
     */
    private static boolean containsOutOfMemory(Throwable throwable) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = throwable;
        while (current != null && visited.add(current)) {
            if (current instanceof OutOfMemoryError) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Up to 20 attempts, sleeping 200 ms times the attempt number after each failure: 200, 400,
     * ... 4000 ms, 42 seconds of sleep in total before IllegalStateException; an interrupt
     * restores the flag and aborts with IOException.
     */
    private ServerMeta startServerWithRetry() throws IOException {
        final int maxAttempts = 20;

        int attempt = 0;
        while (attempt++ < maxAttempts) {
            try {
                return startServer();
            } catch (Exception e) {
                log.log(Level.WARNING, "Failed to start DB, retry {0}/{1}", new Object[]{attempt, maxAttempts});
                log.log(Level.WARNING, "Cause", e);
                try {
                    Thread.sleep(200L * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Startup interrupted", ie);
                }
            }
        }

        throw new IllegalStateException("Cannot start DB after " + maxAttempts + " attempts");
    }

    private ServerMeta startServer() throws ReflectiveOperationException {
        // Each attempt gets a new random password, and port 0 lets the OS choose a free port, so a
        // retry does not collide with a port taken in between.
        String password = generatePassword();

        Object server = h2Server.createTcpServer("-tcp", "-tcpPort", "0", "-tcpPassword", password);
        h2Server.start(server);

        // Fields are set only after start succeeds, so a failed attempt leaves the previous values
        // in place.
        this.dbServer = server;
        this.managementPassword = password;

        int port = h2Server.getPort(server);
        return new ServerMeta(ProcessHandle.current().pid(), port, STATE_RUNNING, dbPath.toString());
    }

    /**
     * Any TCP listener on that loopback port counts as alive; the check does not confirm that the
     * listener is H2.
     */
    private static boolean isPortAlive(int port) {
        try {
            new Socket(InetAddress.getLoopbackAddress().getHostAddress(), port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------- Idle monitor ----------
    /**
     * Periodically counts client sessions and shuts down the server
     * once none have been active for {@link #idleTimeoutMs}.
     */
    private void startIdleMonitor(ServerMeta meta) {
        // Daemon thread so the monitor never keeps the JVM alive; each call makes a new executor
        // and overwrites the field, so callers shut the old one down first.
        idleExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "QMDB-IdleMonitor");
            t.setDaemon(true);
            return t;
        });

        // The URL is fixed at start from meta's port; after a restart on a new port onDbRestarted
        // starts a new monitor with a new URL.
        String url = buildManagementDbUrl(meta.port());

        final long checkPeriodMs = resolveIdleCheckPeriodMs();

        idleExecutor.scheduleWithFixedDelay(() -> checkIdle(meta, url),
            checkPeriodMs, checkPeriodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Clamps the timeout into 500..10000 ms: the default 60000 ms gives a 10000 ms period, a 2000
     * ms timeout gives 2000 ms, and 100 ms gives 500 ms.
     */
    private long resolveIdleCheckPeriodMs() {
        return Math.min(CHECK_PERIOD_MS, Math.max(MIN_CHECK_PERIOD_MS, idleTimeoutMs));
    }

    /**
     * Connects to the in-memory management database with an empty user, so the count includes this
     * connection itself; failures return Integer.MAX_VALUE, which callers read as busy.
     */
    private int countSessions(String password, String url) {
        try (Connection c = openConnection(url, "", password);
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PUBLIC.SESSIONS")) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            log.log(Level.WARNING, "Failed to query sessions", e);
            return Integer.MAX_VALUE; // treat as busy if unable to query
        }
    }

    /**
     * With the default 60 s timeout and 10 s period, lastActive keeps the time of the last check
     * that saw more than one session, and shutdown happens on the first check at least 60 s after
     * it, about 60 to 70 s after the last client left.
     */
    private void checkIdle(ServerMeta meta, String url) {
        try {
            int sessions = countSessions(managementPassword, url);
            // Above 1 means at least one client besides the counting connection; a failed count
            // (MAX_VALUE) also refreshes lastActive.
            if (sessions > 1) {
                lastActive = System.currentTimeMillis();
            } else {
                long idle = System.currentTimeMillis() - lastActive;
                if (idle >= idleTimeoutMs) {
                    log.info("No client sessions left -> shutting down");
                    ScheduledExecutorService exec = idleExecutor;
                    if (exec != null) {
                        // Shuts down its own executor from inside the running task; the task
                        // continues, and the field is cleared so no other path acts on it.
                        exec.shutdownNow();
                        idleExecutor = null;
                    }
                    try {
                        shutdownDb(meta);
                    } finally {
                        // Counted down in finally so main returns even when stopping H2 fails.
                        shutdownLatch.countDown();
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Idle check failed", e);
        }
    }

    private void shutdownDb(ServerMeta meta) {
        stopH2(meta, true);
    }

    /**
     * markShuttingDown is false for maintenance, so a maintenance stop leaves shuttingDown unset
     * and a later final shutdown still runs.
     */
    private void stopH2(ServerMeta meta, boolean markShuttingDown) {
        // protect multiple shutdown paths
        if (markShuttingDown && !shuttingDown.compareAndSet(false, true)) {
            log.finest("Shutdown already in progress");
            return;
        }
        // first try primary Server reference if exists
        if (dbServer != null) {
            try {
                h2Server.stop(dbServer);
                log.info("H2 stopped via server.stop()");
                dbServer = null;
                return;
            } catch (Exception e) {
                log.log(Level.WARNING, "server.stop() failed, fallback to shutdownTcpServer", e);
            }
        }
        // fallback to shutdownTcpServer using stored management password
        try {
            h2Server.shutdownTcpServer(TCP_PREFIX + InetAddress.getLoopbackAddress().getHostAddress()+":" + meta.port(), managementPassword, false, false);
            log.info("H2 stopped via shutdownTcpServer");
            dbServer = null;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Callback shutdownDb failed", e);
        }
    }

    // ---------- Helpers ----------
    private static String generatePassword() {
        // A random UUID without hyphens, 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String buildManagementDbUrl(int port) {
        return JDBC_H2_PREFIX + TCP_PREFIX + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/mem:management_db_" + port;
    }

    public static String buildDbTcpUrl(Path dbPath, int port) {
        String normalized = dbPath.toAbsolutePath().normalize().toString().replace('\\', '/');
        return JDBC_H2_PREFIX + TCP_PREFIX + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/" + normalized;
    }

    private static void writeMeta(Path metaFile, ServerMeta meta) throws IOException {
        Properties props = new Properties();
        props.setProperty(QMDBServerProtocol.PORT_PROPERTY, String.valueOf(meta.port()));
        props.setProperty(QMDBServerProtocol.PID_PROPERTY, String.valueOf(meta.pid()));
        props.setProperty(STATE_PROPERTY, meta.state());
        props.setProperty(QMDBServerProtocol.DB_PATH_PROPERTY, meta.dbPath());
        // Publishes this process's H2 allowed-classes setting, or "*" when the system property is
        // unset.
        props.setProperty(QMDBServerProtocol.H2_ALLOWED_CLASSES_PROPERTY, System.getProperty(QMDBServerProtocol.H2_ALLOWED_CLASSES_PROPERTY, "*"));

        Path dir = metaFile.getParent();
        Files.createDirectories(dir);
        String base = metaFile.getFileName().toString();
        Path tmp = dir.resolve(base + ".tmp");

        ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        props.store(out, null);
        byte[] data = out.toByteArray();

        // Data is written to a ".tmp" sibling and forced to disk before the rename, so a reader
        // sees either the old file or the full new one.
        try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ch.write(ByteBuffer.wrap(data));
            ch.force(true);
        }

        try {
            Files.move(tmp, metaFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, metaFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns null when the file is missing, lacks port, pid or dbPath, or fails to parse; a
     * missing state falls back to RUNNING.
     */
    private static ServerMeta readMeta(Path file) {
        if (Files.exists(file)) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
                String portStr = props.getProperty(QMDBServerProtocol.PORT_PROPERTY);
                String pidStr = props.getProperty(QMDBServerProtocol.PID_PROPERTY);
                String state = props.getProperty(STATE_PROPERTY, STATE_RUNNING);
                String dbPath = props.getProperty(QMDBServerProtocol.DB_PATH_PROPERTY);
                if (portStr == null || pidStr == null || dbPath == null) return null;
                int port = Integer.parseInt(portStr);
                long pid = Long.parseLong(pidStr);
                return new ServerMeta(pid, port, state, dbPath);
            } catch (Exception e) {
                log.log(Level.FINE, "Bad meta file", e);
            }
        }
        return null;
    }

    private static boolean isProcessAlive(long pid) {
        // False when the pid has no process handle or the process has ended.
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    private static boolean isServerReusable(int port, long pid) {
        return isProcessAlive(pid) && isPortAlive(port);
    }

    // ---------- DB prepare + default user handling ----------
    private void prepareDatabase() throws IOException {
        Files.createDirectories(dbPath.getParent());

        // H2 keeps the database in the path plus ".mv.db"; its absence means a new database.
        Path dbFile = Path.of(dbPath + DB_FILE_EXT);
        boolean dbExists = Files.exists(dbFile);

        Path credsFile = getCredsFile();
        // For a version-1 dbPath both names resolve to the same legacy file, so credsExists and
        // legacyCredsExists are equal there.
        Path legacyCredsFile = getLegacyCredsFile();
        boolean credsExists = Files.exists(credsFile);
        boolean legacyCredsExists = Files.exists(legacyCredsFile);

        log.log(Level.INFO, "DB file exists: {0}", dbExists);
        log.log(Level.INFO, "Creds file exists: {0}", credsExists);
        log.log(Level.INFO, "Legacy creds file exists: {0}", legacyCredsExists);
        if (dbExists) {
            log.log(Level.INFO, "DB version: {0}", resolveDBVersion(dbPath));
        }

        // An embedded file URL, not a TCP one; the same URL with fill rate 40 is built for repair.
        String url = JDBC_H2_PREFIX + dbPath.toAbsolutePath() + ";AUTO_COMPACT_FILL_RATE=50";

        if (!dbExists) {
            log.info("Creating new DB");
            initDb(url);
            return;
        }

        // Without current credentials: no legacy file either means try an unauthenticated open and
        // upgrade, otherwise the legacy password must open the database to be adopted.
        if (!credsExists) {
            if (!legacyCredsExists) {
                if (isLegacyDatabase(url)) {
                    initLegacyDb(url);
                    return;
                }
                throw new IOException("Credentials file is missing and existing DB cannot be opened without credentials");
            }
            if (!adoptLegacyCredentials(url, legacyCredsFile, credsFile)) {
                throw new IOException("Credentials file is missing and legacy credentials do not match existing DB");
            }
        }

        String password = readAdminPassword();
        try (Connection conn = openConnection(url, adminUser, password)) {
            conn.setAutoCommit(true);
            log.info("DB opened successfully");
            ensureControlAlias(conn);
            log.info("Existing DB with credentials — no prepare needed");
        } catch (SQLException openError) {
            log.log(Level.SEVERE, "Cannot open DB", openError);
            // Only SQLState 90030 triggers backup and recreation; other open errors, such as a
            // wrong password, are rethrown and leave the files untouched.
            if (isCorruption(openError)) {
                resetDb(url, "Corruption detected");
                return;
            }
            throw new IOException("Failed to open QMDB DB", openError);
        }
    }

    /**
     * The legacy password is copied to the versioned credentials file only after it opens the
     * database, and the control alias is ensured on that same connection.
     */
    private boolean adoptLegacyCredentials(String url, Path legacyCredsFile, Path credsFile) throws IOException {
        String password = readPassword(legacyCredsFile);
        try (Connection conn = openConnection(url, adminUser, password)) {
            conn.setAutoCommit(true);
            ensureControlAlias(conn);
            writeCredentialsFile(credsFile, password);
            log.log(Level.INFO, "Legacy credentials adopted: {0}", credsFile);
            return true;
        } catch (SQLException e) {
            log.log(Level.WARNING, "Legacy credentials cannot open existing DB", e);
            return false;
        }
    }

    /**
     * Success with an empty user and password means the database still has no admin credentials;
     * the connection is closed at once.
     */
    private boolean isLegacyDatabase(String url) {
        try (Connection conn = openConnection(url, "", "")) {
            return true;
        } catch (SQLException e) {
            log.log(Level.WARNING, "Legacy no-auth open failed", e);
            return false;
        }
    }

    private void initLegacyDb(String url) throws IOException {
        log.info("Credentials file is missing for existing DB, upgrading legacy no-auth DB");
        initDb(url);
        log.info("Existing legacy DB successfully upgraded to admin credentials");
    }

    private void initDb(String url) throws IOException {
        initDb(url, true);
    }

    /**
     * Connects with an empty user and password, creates the admin user and its credentials file,
     * optionally adds the control alias, then finalize reconnects as admin; the bootstrap step
     * needs a new file or one that still accepts empty credentials.
     */
    private void initDb(String url, boolean createControlAlias) throws IOException {
        try (Connection conn = openConnection(url, "", "")) {
            conn.setAutoCommit(true);
            createAdminUser(conn);

            if (createControlAlias) {
                ensureControlAlias(conn);
            }
        } catch (SQLException e) {
            throw new IOException("Failed to bootstrap DB", e);
        }
        finalizeDbInitialization(url);
    }

    private void finalizeDbInitialization(String url) throws IOException {
        String password = readAdminPassword();

        try (Connection conn = openConnection(url, adminUser, password)) {
            conn.setAutoCommit(true);

            try (Statement st = conn.createStatement()) {
                // Removes the empty-name user used for bootstrapping, so later unauthenticated
                // opens fail and isLegacyDatabase no longer reports true.
                st.execute("DROP USER IF EXISTS \"\"");
            }

            log.info("DB successfully initialized");
        } catch (SQLException e) {
            throw new IOException("Failed to finalize DB initialization", e);
        }
    }

    /**
     * Files are backed up first and any leftovers deleted; the credentials file is removed too so
     * initDb writes a new password that matches the new database.
     */
    private void resetDb(String url, String reason) throws IOException {
        log.severe(reason + ". Backing up and recreating DB.");
        backupDatabaseFiles(dbPath);
        deleteDatabaseFiles(dbPath);
        Files.deleteIfExists(getCredsFile());
        log.warning("Recreating DB");
        initDb(url);
    }

    private Path getCredsFile() {
        return getCredentialsFile(dbPath);
    }

    private Path getLegacyCredsFile() {
        return getLegacyCredentialsFile(dbPath);
    }

    private String readAdminPassword() throws IOException {
        return readPassword(getCredsFile());
    }

    private static String readPassword(Path credsFile) throws IOException {
        // trim drops surrounding whitespace such as a trailing newline added by an editor.
        return Files.readString(credsFile).trim();
    }

    /**
     * Uses the lenient version parse on the file name: "qmdb" and "qmdb_vx" give version 1 and
     * ".database-credentials.dat", "qmdb_v3" gives ".database-credentials_v3.dat".
     */
    public static Path getCredentialsFile(Path dbPath) {
        int dbVersion = resolveDBVersion(dbPath.getFileName().toString());
        if (dbVersion <= 1) {
            return getLegacyCredentialsFile(dbPath);
        }
        return dbPath.getParent().resolve(CREDS_FILE_NAME + DB_VERSION_SUFFIX + dbVersion + CREDS_FILE_EXT);
    }

    public static Path getLegacyCredentialsFile(Path dbPath) {
        return dbPath.getParent().resolve(CREDS_FILE);
    }


    /**
     * Compared by SQLState only; the error code is not consulted.
     */
    private boolean isCorruption(SQLException e) {
        return H2_CORRUPTED_CODE.equals(e.getSQLState());
    }

    private void backupDatabaseFiles(Path dbPath) throws IOException {
        Path dir = dbPath.getParent();
        if (dir == null || !Files.exists(dir)) return;

        // Second-resolution timestamp; a second backup within the same second finds the directory
        // and throws instead of merging.
        String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        Path backupDir = dir.resolve(BACKUP_FILE_PREFIX + ts);

        if (Files.exists(backupDir)) {
            throw new IOException("Backup directory '" + backupDir + "' already exists. Can't backup again.");
        }
        Files.createDirectories(backupDir);

        String prefix = dbPath.getFileName().toString();
        // Moves every regular file named by the database file name and a dot, e.g. "qmdb.mv.db"
        // and "qmdb.trace.db" for "qmdb", but not "qmdb_v2.mv.db" or "qmdb-drivers.properties".
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, prefix + ".*")) {
            for (Path src : ds) {
                if (!Files.isRegularFile(src)) continue;
                Files.move(src, backupDir.resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Chat images live beside the unversioned base path; a failed move is logged and does not
        // stop the reset.
        Path chatImages = QMChatImageFiles.getDirectory(baseDbPath);
        if (Files.isDirectory(chatImages)) {
            try {
                Files.move(chatImages, backupDir.resolve(chatImages.getFileName()));
            } catch (IOException e) {
                log.log(Level.SEVERE, "Cannot back up AI chat images at " + chatImages, e);
            }
        }

        log.warning("backup created at " + backupDir);
    }

    /**
     * After a backup most matches are already moved away; deleteIfExists tolerates files that
     * vanished between listing and deletion.
     */
    private void deleteDatabaseFiles(Path dbPath) throws IOException {
        Path dir = dbPath.getParent();
        // Only names of the database name, a dot and an ending in ".db" are deleted.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, dbPath.getFileName() + ".*.db")) {
            for (Path f : ds) {
                Files.deleteIfExists(f);
            }
        }
    }


    /**
     * The name is used as a quoted identifier; validateUsername limits --user values to letters,
     * digits, underscore and hyphen, none of which need escaping inside quotes, while the password
     * is bound as a parameter.
     */
    private void createAdminUser(Connection conn) throws SQLException, IOException {
        String pwd = generatePassword();

        String userIdentifier = "\"" + adminUser + "\"";

        log.info("Creating admin user");
        try (PreparedStatement ps = conn.prepareStatement("CREATE USER IF NOT EXISTS " + userIdentifier + " PASSWORD ? ADMIN")) {
            ps.setString(1, pwd);
            ps.execute();
        }
        // A user left by an interrupted earlier init keeps its old password unless it is set here.
        try (PreparedStatement ps = conn.prepareStatement("ALTER USER " + userIdentifier + " SET PASSWORD ?")) {
            ps.setString(1, pwd);
            ps.execute();
        }

        // Written only after both statements succeed, so the file never holds a password the
        // database rejects.
        writeCredentialsFile(getCredsFile(), pwd);
    }

    /**
     * Same temp-then-rename pattern as writeMeta, so a crash leaves either the old password file
     * or the new one.
     */
    private void writeCredentialsFile(Path file, String pwd) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, pwd, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        log.log(Level.FINE, "Credentials file written: {0}", file);
    }

    /**
     * Rejects only a trailing "_v" plus one or more digits: "qmdb_v2" throws, while "qmdb_v",
     * "qmdb_vx" and "my_vault" pass.
     */
    private void validateBaseDbPath(Path dbPath) {
        String fileName = dbPath.getFileName().toString();
        int suffixIndex = fileName.lastIndexOf(DB_VERSION_SUFFIX);
        if (suffixIndex < 0) {
            return;
        }
        String version = fileName.substring(suffixIndex + DB_VERSION_SUFFIX.length());
        if (!version.isEmpty() && version.chars().allMatch(Character::isDigit)) {
            throw new IllegalArgumentException("QMDB base path must not contain version suffix: " + dbPath);
        }
    }

    /**
     * Version of a path relative to the base name, using the strict rules below.
     */
    private int resolveDBVersion(Path dbPath) {
        return resolveDBVersion(baseDbPath.getFileName().toString(), dbPath.getFileName().toString());
    }

    /**
     * Lenient parse: no "_v", an empty suffix or a non-number all give 1, e.g. "qmdb_v4" gives 4
     * and "qmdb_vbeta" gives 1.
     */
    private static int resolveDBVersion(String dbName) {
        int suffixIndex = dbName.lastIndexOf(DB_VERSION_SUFFIX);
        if (suffixIndex < 0) {
            return 1;
        }
        String version = dbName.substring(suffixIndex + DB_VERSION_SUFFIX.length());
        if (version.isEmpty()) {
            return 1;
        }
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Strict parse: the base name itself is 1, a name not starting with base plus "_v" is 0, and
     * an empty or non-numeric suffix throws, e.g. base "qmdb" with "qmdb_v4" gives 4 and "other"
     * gives 0.
     */
    private static int resolveDBVersion(String baseName, String dbName) {
        if (dbName.equals(baseName)) {
            return 1;
        }
        String prefix = baseName + DB_VERSION_SUFFIX;
        if (!dbName.startsWith(prefix)) {
            return 0;
        }
        String version = dbName.substring(prefix.length());
        if (version.isEmpty()) {
            throw new IllegalStateException("Invalid database version suffix: " + dbName);
        }
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid database version suffix: " + dbName, e);
        }
    }

    private static void parseArgs(QMDBServerMain serverMain, String[] args) {
        // Starts at 1 because index 0 is the database path; options that take a value advance i
        // past it, e.g. "--idle-timeout 30" sets 30000 ms.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case ARG_USER -> {
                    String username = requireNext(args, arg, ++i);
                    validateUsername(username);
                    serverMain.adminUser = username;
                }
                case ARG_IDLE_TIMEOUT -> {
                    String value = requireNext(args, arg, ++i);
                    long seconds = parsePositiveLong(value, arg);
                    serverMain.idleTimeoutMs = seconds * 1000;
                }
                case ARG_FORCE_CREATE -> serverMain.forceCreate = true;
                default -> throw new IllegalArgumentException("Unknown argument: " + arg);
            }
        }
    }

    /**
     * valueIndex is the already advanced index, so an option given as the last argument fails
     * here.
     */
    private static String requireNext(String[] args, String optName, int valueIndex) {
        if (valueIndex >= args.length) {
            throw new IllegalArgumentException(optName + " requires a value");
        }
        return args[valueIndex];
    }

    private static void validateUsername(String username) {
        if (!username.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid username: " + username);
        }
    }

    /**
     * Rejects non-numbers and values of zero or less, so the idle timeout is at least 1000 ms.
     */
    private static long parsePositiveLong(String value, String optName) {
        long seconds;
        try {
            seconds = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + optName + " value: " + value, e);
        }
        if (seconds <= 0) {
            throw new IllegalArgumentException(optName + " must be > 0");
        }
        return seconds;
    }

    // ---------- Control command handling ----------
    public String handleControl(String command, String payload) {
        return switch (command) {
            case QMDBControlProtocol.COMMAND_PING -> QMDBControlProtocol.RESPONSE_PONG;
            case QMDBControlProtocol.COMMAND_GET_STATUS -> getStatus();
            case QMDBControlProtocol.COMMAND_BACKUP -> backup(payload);
            case QMDBControlProtocol.COMMAND_COMPACT -> compact();
            case QMDBControlProtocol.COMMAND_CLEAN -> clean();
            case QMDBControlProtocol.COMMAND_REPAIR -> repair();
            case QMDBControlProtocol.COMMAND_SHUTDOWN -> shutdown();
            default -> throw new IllegalArgumentException("Unknown command: " + command);
        };
    }

    /**
     * The payload is the backup target handed to the maintenance helper and must be present.
     */
    private String backup(String payload) {
        if (payload == null) {
            throw new IllegalArgumentException("Backup path must not be null");
        }
        initMaintenanceOperationsIfNeeded();
        return maintenanceOperations.requestBackup(payload);

    }

    private String compact() {
        initMaintenanceOperationsIfNeeded();
        return maintenanceOperations.requestCompact();
    }

    private String clean() {
        initMaintenanceOperationsIfNeeded();
        return maintenanceOperations.requestClean();
    }

    private String repair() {
        initMaintenanceOperationsIfNeeded();
        return maintenanceOperations.requestRepair();
    }

    private String shutdown() {
        // stop asynchronously after a short delay
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(100);
                ServerMeta meta = currentMeta;
                if (meta == null) {
                    meta = new ServerMeta(ProcessHandle.current().pid(), resolveServerPort(), STATE_RUNNING, dbPath.toString());
                }
                shutdownDb(meta);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // The latch is released even when the sleep is interrupted, so main always returns
                // after this command.
                shutdownLatch.countDown();
            }
        }, "QMDB-Shutdown");
        worker.setDaemon(true);
        worker.start();
        return QMDBControlProtocol.RESPONSE_SHUTDOWN_ACCEPTED;
    }

    /**
     * Builds the status JSON by hand; activeClientSessions stays -1 when no port or password is
     * known or the count failed.
     */
    private String getStatus() {
        long pid = ProcessHandle.current().pid();
        long now = System.currentTimeMillis();
        // Clamped to 0 in case the wall clock moved backwards since start.
        long uptimeMs = Math.max(0, now - startedAtMs);

        Runtime rt = Runtime.getRuntime();
        long heapUsed = rt.totalMemory() - rt.freeMemory();
        long heapMax = rt.maxMemory();

        int port = resolveServerPort();
        int activeClientSessions = -1;
        if (port > 0 && managementPassword != null) {
            String url = buildManagementDbUrl(port);
            int sessionCount = countSessions(managementPassword, url);
            if (sessionCount >= 0 && sessionCount != Integer.MAX_VALUE) {
                // Removes the counting connection itself, e.g. a count of 3 reports 2 client
                // sessions.
                activeClientSessions = Math.max(0, sessionCount - 1); // exclude management session
            }
        }

        String status = shuttingDown.get() ? "SHUTTING_DOWN" : "OK";
        boolean maintenanceInProgress = maintenanceOperations != null && maintenanceOperations.isMaintenanceInProgress();
        String maintenanceOp = maintenanceOperations == null ? null : maintenanceOperations.currentOperation();

        return "{"
            + toJsonField("status", status) + ","
            + toJsonField("pid", pid) + ","
            + toJsonField("uptimeMs", uptimeMs) + ","
            + toJsonField("port", port) + ","
            + toJsonField("dbPath", dbPath.toString()) + ","
            + toJsonField("adminUser", adminUser) + ","
            + toJsonField("idleTimeoutMs", idleTimeoutMs) + ","
            + toJsonField("lastActiveEpochMs", lastActive) + ","
            + toJsonField("heapUsedBytes", heapUsed) + ","
            + toJsonField("heapMaxBytes", heapMax) + ","
            + toJsonField("activeClientSessions", activeClientSessions) + ","
            + toJsonField("maintenanceInProgress", maintenanceInProgress) + ","
            + toJsonField("maintenanceOperation", maintenanceOp)
            + "}";
    }

    private static String toJsonField(String name, String value) {
        return toJsonString(name) + ":" + toJsonString(value);
    }

    private static String toJsonField(String name, long value) {
        return toJsonString(name) + ":" + value;
    }

    private static String toJsonField(String name, boolean value) {
        return toJsonString(name) + ":" + value;
    }

    private static String toJsonString(String value) {
        if (value == null) return "null";
        StringBuilder json = new StringBuilder(value.length() + 16);
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> json.append("\\\"");
                case '\\' -> json.append("\\\\");
                case '\b' -> json.append("\\b");
                case '\f' -> json.append("\\f");
                case '\n' -> json.append("\\n");
                case '\r' -> json.append("\\r");
                case '\t' -> json.append("\\t");
                case '\u2028' -> json.append("\\u2028");
                case '\u2029' -> json.append("\\u2029");
                default -> {
                    if (ch <= 0x1F) {
                        json.append(String.format("\\u%04x", (int) ch));
                    } else {
                        json.append(ch);
                    }
                }
            }
        }
        json.append('"');
        return json.toString();
    }

    /**
     * Creates the helper once and reuses it; it needs the runtime driver, which only
     * resolveRuntimeDatabase loads, so without it requireRuntimeDriver throws
     * IllegalStateException.
     */
    private void initMaintenanceOperationsIfNeeded() {
        if (maintenanceOperations != null) {
            return;
        }

        maintenanceOperations = new QMDBMaintenanceOperations(
            log,
            dbPath,
            QMChatImageFiles.getDirectory(baseDbPath),
            adminUser,
            requireRuntimeDriver(),
            new QMDBMaintenanceOperations.Host() {
            @Override
            public ServerMeta currentMeta() {
                // Reads the field on each call, so the helper sees the meta of the latest restart.
                ServerMeta meta = QMDBServerMain.this.currentMeta;
                if (meta == null) {
                    throw new IllegalStateException("Server meta is not initialized");
                }
                return meta;
            }

            @Override
            public void stopDbForMaintenance() {
                QMDBServerMain.this.stopDbForMaintenance();
            }

            @Override
            public void restartDb() throws IOException {
                QMDBServerMain.this.restartDb();
            }

            @Override
            public void onDbRestarted() throws IOException {
                QMDBServerMain.this.onDbRestarted();
            }

            @Override
            public void deleteDbFiles() throws IOException {
                QMDBServerMain.this.deleteDbFiles();
            }

            @Override
            public void deleteCredsFile() throws IOException {
                QMDBServerMain.this.deleteCredsFile();
            }

            @Override
            public void prepareDb() throws IOException {
                QMDBServerMain.this.prepareDb();
            }

            @Override
            public void prepareDbForRepair() throws IOException {
                QMDBServerMain.this.prepareDbForRepair();
            }

            @Override
            public String readAdminPassword() throws IOException {
                return QMDBServerMain.this.readAdminPassword();
            }
        });
    }

    /**
     * Order: stop the monitor, publish MAINTENANCE in the meta file, then stop H2, so readers see
     * maintenance rather than a dead port.
     */
    private void stopDbForMaintenance() {
        // stop the idle monitor while maintenance is running
        ScheduledExecutorService exec = idleExecutor;
        if (exec != null) {
            exec.shutdownNow();
            idleExecutor = null;
        }

        ServerMeta meta = currentMeta;
        if (meta == null) {
            throw new IllegalStateException("Server meta is not initialized");
        }

        // The old meta is kept for stopH2 because it still names the port of the server being
        // stopped.
        currentMeta = new ServerMeta(meta.pid(), meta.port(), STATE_MAINTENANCE, meta.dbPath());
        Path metaFile = serverMetaFile;
        if (metaFile != null) {
            try {
                writeMeta(metaFile, currentMeta);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to write maintenance state", e);
            }
        }

        stopH2(meta, false);
    }

    /**
     * A restarted server gets a new port and password; only currentMeta changes here, and
     * onDbRestarted republishes the meta file and restarts monitoring.
     */
    private void restartDb() throws IOException {
        currentMeta = startServerWithRetry();
    }

    private void deleteDbFiles() throws IOException {
        deleteDatabaseFiles(dbPath);
    }

    private void deleteCredsFile() throws IOException {
        Files.deleteIfExists(getCredsFile());
    }

    private void prepareDb() throws IOException {
        prepareDatabase();
    }

    /**
     * Bootstraps a fresh admin on the database path without the control alias, with fill rate 40;
     * it relies on the file accepting empty credentials, such as a newly created one.
     */
    private void prepareDbForRepair() throws IOException {
        Files.createDirectories(dbPath.getParent());
        String url = JDBC_H2_PREFIX + dbPath.toAbsolutePath() + ";AUTO_COMPACT_FILL_RATE=40";
        initDb(url, false);
    }

    /**
     * Resetting lastActive gives the restarted server a full idle window before the new monitor
     * can stop it.
     */
    private void onDbRestarted() throws IOException {
        ServerMeta meta = currentMeta;
        writeMeta(serverMetaFile, meta);
        lastActive = System.currentTimeMillis();
        startIdleMonitor(meta);
    }

    /**
     * Returns -1 when no server object is held or the reflective port lookup fails.
     */
    private int resolveServerPort() {
        Object server = dbServer;
        if (server == null) {
            return -1;
        }
        try {
            return h2Server.getPort(server);
        } catch (Exception e) {
            log.log(Level.FINE, "Failed to resolve server port", e);
            return -1;
        }
    }

    /**
     * Registers SQL function QMDB_CONTROL bound to the static method QMDBControlBridge.control, so
     * sessions in the database can call it; IF NOT EXISTS makes repeated calls harmless.
     */
    private void ensureControlAlias(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE ALIAS IF NOT EXISTS QMDB_CONTROL\n" +
                "FOR \"com.renritor.ee.qm.app.QMDBControlBridge.control\"\n");
        }
    }

    /**
     * The driver and the H2 server wrapper share one class loader, so the server classes match the
     * loaded driver version.
     */
    private void loadRuntimeDriver(QMDBDriverManifest.DriverDescriptor driverDescriptor) throws IOException {
        try {
            URLClassLoader driverClassLoader = QMDBDriverSupport.createDriverClassLoader(driverDescriptor);
            this.runtimeDriver = QMDBDriverSupport.instantiateDriver(driverDescriptor.driverClass(), driverClassLoader);
            this.h2Server = new H2ServerReflection(driverClassLoader);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Failed to initialize QMDB runtime driver: " + driverDescriptor.id(), e);
        }
    }

    private Driver requireRuntimeDriver() {
        if (runtimeDriver == null) {
            throw new IllegalStateException("QMDB runtime driver is not initialized");
        }
        return runtimeDriver;
    }

    /**
     * Package-private access to the runtime driver's class loader; throws IllegalStateException
     * before the driver is loaded.
     */
    ClassLoader requireDriverClassLoader() {
        return requireRuntimeDriver().getClass().getClassLoader();
    }

    /**
     * Calls Driver.connect directly, so the driver from its own class loader is used without
     * registration in DriverManager; JDBC drivers return null for a URL they do not accept, which
     * becomes an SQLException here.
     */
    private Connection openConnection(String url, String user, String password) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        Connection connection = requireRuntimeDriver().connect(url, properties);
        if (connection == null) {
            throw new SQLException("Driver returned null connection for " + url);
        }
        return connection;
    }
}
