/*
 * Runs database maintenance for the QMDB server: a synchronous backup, plus three background jobs
 * (compact, clean and repair) that stop, rebuild and restart the database through the Host
 * callbacks. A single AtomicBoolean admits one operation at a time. Each request claims it with
 * compareAndSet and the operation's finally block releases it, while currentOperation names the
 * running job for status queries. H2 tools are called by reflection through the runtime driver's
 * class loader. SQL work goes over a TCP URL built from the port the Host reports at that moment,
 * which is read again after every restart.
 */
package com.renritor.ee.qm.app;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class QMDBMaintenanceOperations {
    /**
     * Written two directory levels above dbPath by resolveBackupFile; compact creates this file
     * and deletes it again.
     */
    private static final String BACKUP_FILE = "qmdb-backup-auto.zip";
    private static final String BACKUP_SQL_PREFIX = "BACKUP TO '";
    private static final String H2_TOOLS_RESTORE = "org.h2.tools.Restore";
    private static final String H2_TOOLS_RECOVER = "org.h2.tools.Recover";
    private static final String H2_TOOLS_RUN_SCRIPT = "org.h2.tools.RunScript";
    private static final String H2_EXECUTE_METHOD = "execute";

    private final Logger log;
    private final Path dbPath;
    private final Path chatImagesDirectory;
    private final String adminUser;
    private final Driver runtimeDriver;
    /**
     * Supplies the server state and the stop, delete, prepare and restart steps; this class only
     * decides their order.
     */
    private final Host host;

    /**
     * Shared by all four operations. It is true from a successful compareAndSet until that
     * operation's finally block, so overlapping requests get RESPONSE_MAINTENANCE_IN_PROGRESS
     * instead of running.
     */
    private final AtomicBoolean maintenanceInProgress;
    /**
     * Volatile because the request thread sets it, worker threads clear it and status callers read
     * it; it is null when idle.
     */
    private volatile String currentOperation;

    public QMDBMaintenanceOperations(
        Logger log,
        Path dbPath,
        Path chatImagesDirectory,
        String adminUser,
        Driver runtimeDriver,
        Host host
    ) {
        this.maintenanceInProgress = new AtomicBoolean(false);
        this.log = log;
        this.dbPath = dbPath;
        this.chatImagesDirectory = chatImagesDirectory;
        this.adminUser = adminUser;
        this.runtimeDriver = runtimeDriver;
        this.host = host;
    }

    public boolean isMaintenanceInProgress() {
        return maintenanceInProgress.get();
    }

    public String currentOperation() {
        return currentOperation;
    }

    /**
     * Runs on the caller's thread and returns only after the archive is complete. Any failure
     * surfaces as an IllegalStateException with the cause attached.
     */
    public String requestBackup(String backupPath) {
        if (!maintenanceInProgress.compareAndSet(false, true)) {
            return QMDBControlProtocol.RESPONSE_MAINTENANCE_IN_PROGRESS;
        }
        String path = backupPath.trim();
        // The flag is already claimed and the try/finally below has not been entered yet, so it
        // must be reset here or every later request would be refused.
        if (path.isEmpty()) {
            maintenanceInProgress.set(false);
            throw new IllegalArgumentException("Backup path is empty");
        }
        currentOperation = "BACKUP";
        try {
            Path target = Path.of(path).toAbsolutePath().normalize();
            QMDBServerMain.ServerMeta meta = host.currentMeta();
            // The image directory is staged in a temporary directory under its own name, copied
            // there both before and after the database backup, and then added to the archive at
            // target. The temporary directory is deleted even when a step fails.
            Path tempDirectory = Files.createTempDirectory("qmdb-images");
            try {
                Path images = tempDirectory.resolve(chatImagesDirectory.getFileName());
                QMChatImageFiles.copy(chatImagesDirectory, images);
                backupDatabase(meta.port(), target);
                QMChatImageFiles.copy(chatImagesDirectory, images);
                QMChatImageFiles.addToBackup(target, images);
            } finally {
                QMChatImageFiles.delete(tempDirectory);
            }
            return QMDBControlProtocol.RESPONSE_BACKUP_ACCEPTED;
        } catch (Exception e) {
            throw new IllegalStateException("QMDB backup failed", e);
        } finally {
            currentOperation = null;
            maintenanceInProgress.set(false);
        }
    }

    public String requestCompact() {
        if (!maintenanceInProgress.compareAndSet(false, true)) {
            return QMDBControlProtocol.RESPONSE_MAINTENANCE_IN_PROGRESS;
        }
        currentOperation = "COMPACT";
        // The flag and the operation name are set on the caller's thread before the worker starts,
        // so a status query right after acceptance already sees COMPACT. The daemon thread does
        // not keep the JVM alive.
        Thread worker = new Thread(this::runCompact, "QMDB-Maintenance-Compact");
        worker.setDaemon(true);
        worker.start();
        return QMDBControlProtocol.RESPONSE_COMPACT_ACCEPTED;
    }

    public String requestClean() {
        if (!maintenanceInProgress.compareAndSet(false, true)) {
            return QMDBControlProtocol.RESPONSE_MAINTENANCE_IN_PROGRESS;
        }
        currentOperation = "CLEAN";
        // Same hand-off as requestCompact; runClean releases the flag when it ends.
        Thread worker = new Thread(this::runClean, "QMDB-Maintenance-Clean");
        worker.setDaemon(true);
        worker.start();
        return QMDBControlProtocol.RESPONSE_CLEAN_ACCEPTED;
    }

    public String requestRepair() {
        if (!maintenanceInProgress.compareAndSet(false, true)) {
            return QMDBControlProtocol.RESPONSE_MAINTENANCE_IN_PROGRESS;
        }
        currentOperation = "REPAIR";
        // Same hand-off as requestCompact; runRepair releases the flag when it ends.
        Thread worker = new Thread(this::runRepair, "QMDB-Maintenance-Repair");
        worker.setDaemon(true);
        worker.start();
        return QMDBControlProtocol.RESPONSE_REPAIR_ACCEPTED;
    }

    /**
     * Rewrites the database from a fresh archive: an online BACKUP on the current port, then a
     * stop, an H2 Restore of the archive into the database directory, and a restart. Example:
     * dbPath /data/qm/db/qmdb gives /data/qm/qmdb-backup-auto.zip. The archive is deleted only
     * after a successful restart, so a failure leaves it on disk.
     */
    private void runCompact() {
        try {
            Path backupFile = resolveBackupFile();
            log.info("QMDB compact started");
            log.fine("QMDB compact backup file: " + backupFile.toAbsolutePath());
            Files.deleteIfExists(backupFile);

            QMDBServerMain.ServerMeta before = host.currentMeta();
            log.fine("QMDB compact current port: " + before.port());
            backupDatabase(before.port(), backupFile);
            log.fine("QMDB compact backup step completed");

            // Restore writes the database files, so the server is stopped first and restarted only
            // after the restore returns.
            host.stopDbForMaintenance();
            log.fine("QMDB compact stop step completed");

            restoreDatabase(backupFile);
            log.fine("QMDB compact restore step completed");

            host.restartDb();
            host.onDbRestarted();
            QMDBServerMain.ServerMeta after = host.currentMeta();
            log.fine("QMDB compact restart step completed, new port: " + after.port());
            Files.deleteIfExists(backupFile);
            log.log(Level.INFO, "QMDB compact backup file deleted: {0}", backupFile.toAbsolutePath());
            log.info("QMDB compact finished successfully");
        } catch (Exception e) {
            log.log(Level.SEVERE, "QMDB compact failed", e);
        } finally {
            currentOperation = null;
            maintenanceInProgress.set(false);
        }
    }

    /**
     * Discards all data. While the server is stopped, the database files, the credentials file and
     * the chat images are deleted; the Host then prepares a new database and restarts it. Nothing
     * is backed up first.
     */
    private void runClean() {
        try {
            log.info("QMDB clean started");
            host.stopDbForMaintenance();
            log.fine("QMDB clean stop step completed");
            host.deleteDbFiles();
            host.deleteCredsFile();
            QMChatImageFiles.delete(chatImagesDirectory);
            log.fine("QMDB clean delete step completed");
            host.prepareDb();
            log.fine("QMDB clean prepare step completed");
            host.restartDb();
            host.onDbRestarted();
            QMDBServerMain.ServerMeta after = host.currentMeta();
            log.fine("QMDB clean restart step completed, new port: " + after.port());
            log.info("QMDB clean finished successfully");
        } catch (Exception e) {
            log.log(Level.SEVERE, "QMDB clean failed", e);
        } finally {
            currentOperation = null;
            maintenanceInProgress.set(false);
        }
    }

    /**
     * Rebuilds the database through SQL. After the stop, H2 Recover writes a script from the
     * database files, the files and credentials are deleted, the Host prepares a database and
     * restarts it, and the script is run against the new server. Recover must run before the
     * delete because it reads the old files.
     */
    private void runRepair() {
        try {
            Path sqlDumpFile = resolveRepairDumpFile();
            log.info("QMDB repair started");
            // Removes any script left by an earlier run, since a failure anywhere before the
            // deletion at the end leaves the file behind.
            Files.deleteIfExists(sqlDumpFile);

            host.stopDbForMaintenance();
            log.fine("QMDB repair stop step completed");

            dumpDatabaseToSql();
            log.fine("QMDB repair dump step completed");

            host.deleteDbFiles();
            host.deleteCredsFile();
            log.fine("QMDB repair delete step completed");

            host.prepareDbForRepair();
            log.fine("QMDB repair prepare step completed");

            host.restartDb();
            host.onDbRestarted();
            QMDBServerMain.ServerMeta after = host.currentMeta();
            log.fine("QMDB repair restart step completed, new port: " + after.port());

            // Uses the port reported after the restart, because the server is reached through
            // whatever port it now holds.
            restoreFromSql(after.port(), sqlDumpFile);
            log.fine("QMDB repair restore step completed");

            Files.deleteIfExists(sqlDumpFile);
            log.log(Level.INFO, "QMDB repair dump file deleted: {0}", sqlDumpFile.toAbsolutePath());
            log.info("QMDB repair finished successfully");
        } catch (Exception e) {
            log.log(Level.SEVERE, "QMDB repair failed", e);
        } finally {
            currentOperation = null;
            maintenanceInProgress.set(false);
        }
    }

    /**
     * Issues H2's BACKUP TO statement over a connection made as adminUser, so the database server
     * itself writes the archive. For /tmp/o'b.zip the statement is BACKUP TO '/tmp/o''b.zip'.
     */
    private void backupDatabase(int port, Path backupFile) throws Exception {
        String url = QMDBServerMain.buildDbTcpUrl(dbPath, port);
        String password = host.readAdminPassword();
        String sql = BACKUP_SQL_PREFIX + escapeSqlLiteral(backupFile.toAbsolutePath().toString()) + "'";

        try (Connection conn = openConnection(url, adminUser, password);
             Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Loads H2's Restore tool from the same class loader as the runtime driver and calls its
     * static execute with the archive, the database directory and the database name.
     */
    private void restoreDatabase(Path backupFile) throws ReflectiveOperationException {
        Class<?> restoreClass = Class.forName(H2_TOOLS_RESTORE, true, runtimeDriver.getClass().getClassLoader());
        restoreClass.getMethod(H2_EXECUTE_METHOD, String.class, String.class, String.class)
            .invoke(
                null,
                backupFile.toAbsolutePath().toString(),
                dbPath.getParent().toAbsolutePath().toString(),
                dbPath.getFileName().toString()
            );
    }

    /**
     * Recover is given the database directory and name; resolveRepairDumpFile expects its script
     * as <name>.h2.sql in that same directory.
     */
    private void dumpDatabaseToSql() throws ReflectiveOperationException {
        Class<?> recoverClass = Class.forName(H2_TOOLS_RECOVER, true, runtimeDriver.getClass().getClassLoader());
        recoverClass.getMethod(H2_EXECUTE_METHOD, String.class, String.class)
            .invoke(
                null,
                dbPath.getParent().toAbsolutePath().toString(),
                dbPath.getFileName().toString()
            );
    }

    /**
     * Runs the script through H2's RunScript over TCP as adminUser, reading it as UTF-8. The final
     * true is RunScript's continue-on-error flag, so a failing statement does not stop the rest.
     * The password is read here, after the credentials file was deleted and the database prepared
     * again.
     */
    private void restoreFromSql(int port, Path sqlDumpFile) throws Exception {
        String url = QMDBServerMain.buildDbTcpUrl(dbPath, port);
        String password = host.readAdminPassword();
        Class<?> runScriptClass = Class.forName(H2_TOOLS_RUN_SCRIPT, true, runtimeDriver.getClass().getClassLoader());
        runScriptClass.getMethod(
                H2_EXECUTE_METHOD,
                String.class,
                String.class,
                String.class,
                String.class,
                Charset.class,
                boolean.class
            )
            .invoke(
                null,
                url,
                adminUser,
                password,
                sqlDumpFile.toAbsolutePath().toString(),
                StandardCharsets.UTF_8,
                true
            );
    }

    private Connection openConnection(String url, String user, String password) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        // Driver.connect returns null when the driver does not accept the URL, so that case
        // becomes an SQLException instead of a later NullPointerException.
        Connection connection = runtimeDriver.connect(url, properties);
        if (connection == null) {
            throw new SQLException("Driver returned null connection for " + url);
        }
        return connection;
    }

    private Path resolveBackupFile() {
        // Needs at least two ancestors: db/qmdb has no grandparent and throws an
        // IllegalStateException.
        Path dbBase = dbPath.getParent();
        Path root = dbBase == null ? null : dbBase.getParent();
        if (root == null) {
            throw new IllegalStateException("Invalid db path: " + dbPath);
        }
        return root.resolve(BACKUP_FILE);
    }

    private Path resolveRepairDumpFile() {
        Path parent = dbPath.getParent();
        if (parent == null) {
            throw new IllegalStateException("Invalid db path: " + dbPath);
        }
        // Example: /data/qm/db/qmdb gives /data/qm/db/qmdb.h2.sql.
        return parent.resolve(dbPath.getFileName().toString() + ".h2.sql");
    }

    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote so that the path stays inside the SQL string literal.
        return value.replace("'", "''");
    }

    /**
     * Callbacks the owning server implements. The run methods call stop before any file change,
     * and call restartDb and then onDbRestarted before currentMeta is read for the new port.
     */
    public interface Host {
        QMDBServerMain.ServerMeta currentMeta();

        void stopDbForMaintenance() throws IOException;

        void restartDb() throws IOException;

        void onDbRestarted() throws IOException;

        void deleteDbFiles() throws IOException;

        void deleteCredsFile() throws IOException;

        void prepareDb() throws IOException;

        void prepareDbForRepair() throws IOException;

        String readAdminPassword() throws IOException;
    }
}
