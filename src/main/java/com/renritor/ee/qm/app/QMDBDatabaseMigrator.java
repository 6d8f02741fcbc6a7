/*
 * Finds the newest versioned copy of a database beside a base path and upgrades it when it is
 * older than the newest driver in the manifest. The upgrade exports the database to an SQL script
 * with the old driver, then runs that script into a new file with the new driver. Each driver gets
 * its own class loader, so both versions can be open in one process. Versions come either from the
 * file name (base, base_v2, base_v3) or from the store header. The import is written under a
 * hidden temporary name and moved into place only after it succeeds; on failure the moved files,
 * temporary files and script are deleted, and the source files are left as they were.
 */
package com.renritor.ee.qm.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Migrates QMDB databases to the latest configured driver version.
 */
public final class QMDBDatabaseMigrator {

    private static final Logger log = Logger.getLogger(QMDBDatabaseMigrator.class.getName());
    private static final String SCRIPT_EXPORT = "SCRIPT TO ?";
    private static final String SCRIPT_IMPORT = "RUNSCRIPT FROM ?";
    /**
     * Used when the source is version 1, whose script needs the FROM_1X import option.
     */
    private static final String SCRIPT_IMPORT_FROM_1X = "RUNSCRIPT FROM ? FROM_1X";
    private static final String DB_FILE_EXT = ".mv.db";
    /**
     * Used as a glob, not a regex: a dot, any text, then ".db".
     */
    private static final String DB_FILE_MASK = ".*.db";
    private static final String DB_VERSION_SUFFIX = "_v";
    private static final String EXPORT_SUFFIX = ".migration.sql";
    private static final String STORE_HEADER_FORMAT = "format:";
    /**
     * Number of bytes, 4096, read from the start of a store file when looking for its header
     * fields.
     */
    private static final int STORE_HEADER_LENGTH = 0x1000;

    private final Path baseDbPath;
    private final QMDBDriverManifest drivers;
    private final PropertiesProvider propertiesProvider;
    private final VersionSource versionSource;

    /**
     * Creates a migrator that detects the database version from the file name.
     */
    public QMDBDatabaseMigrator(Path baseDbPath, QMDBDriverManifest drivers, PropertiesProvider propertiesProvider) {
        this(baseDbPath, drivers, propertiesProvider, VersionSource.FILE_NAME);
    }

    /**
     * Creates a migrator with the configured source of database version information.
     */
    public QMDBDatabaseMigrator(
        Path baseDbPath,
        QMDBDriverManifest drivers,
        PropertiesProvider propertiesProvider,
        VersionSource versionSource
    ) {
        // Normalizing to an absolute path ensures getParent is not null, even for a bare file
        // name.
        this.baseDbPath = baseDbPath.toAbsolutePath().normalize();
        validateBaseDbPath(this.baseDbPath);
        this.drivers = drivers;
        this.propertiesProvider = propertiesProvider;
        this.versionSource = versionSource;
    }

    /**
     * Migrates the latest found older database to the latest configured version.
     */
    public MigrationResult migrateIfNeeded(boolean forceCreate) throws IOException, SQLException, ReflectiveOperationException {
        int latestVersion = drivers.latestVersion();
        QMDBDriverManifest.DriverDescriptor latestDriverDescriptor = drivers.latestDriver();
        String latestDriverId = latestDriverDescriptor.id();
        // For example, latest version 3 gives "base_v3" and version 1 gives the base path itself.
        Path latestDbPath = resolveVersionedDbPath(latestVersion);

        ExistingDatabase existingDatabase = findExistingDatabase();
        if (existingDatabase == null) {
            // With no database on disk, the caller gets the latest path with databaseExists false
            // and can create a new database there.
            return new MigrationResult(latestDbPath, latestDriverId, latestVersion, false, false);
        }
        if (existingDatabase.version() > latestVersion) {
            // forceCreate ignores the newer database and runs on the latest path, reporting
            // whether files already exist there.
            if (forceCreate) {
                if (hasDatabaseFiles(latestDbPath)) {
                    return new MigrationResult(latestDbPath, latestDriverId, latestVersion, true, false);
                }
                return new MigrationResult(latestDbPath, latestDriverId, latestVersion, false, false);
            }
            throw new NewerDatabaseVersionException(existingDatabase.dbPath(), existingDatabase.version(), latestVersion);
        }
        if (existingDatabase.version() == latestVersion) {
            // The found path is returned; in header mode it can differ from latestDbPath, because
            // the version comes from file content.
            return new MigrationResult(existingDatabase.dbPath(), latestDriverId, latestVersion, true, false);
        }

        QMDBDriverManifest.DriverDescriptor sourceDriverDescriptor = drivers.driverForVersion(existingDatabase.version());
        Path exportFile = buildExportFilePath(existingDatabase.dbPath());
        Path tempTargetDbPath = buildTemporaryTargetDbPath(latestDbPath);
        // Records files already moved into their final names so the catch block can remove them.
        List<Path> movedTargetFiles = new ArrayList<>();
        // Both loaders are closed when the block ends, after every connection opened through them
        // has been closed.
        try (
            URLClassLoader sourceClassLoader = QMDBDriverSupport.createDriverClassLoader(sourceDriverDescriptor);
            URLClassLoader targetClassLoader = QMDBDriverSupport.createDriverClassLoader(latestDriverDescriptor)
        ) {
            Driver sourceDriver = QMDBDriverSupport.instantiateDriver(sourceDriverDescriptor.driverClass(), sourceClassLoader);
            Driver targetDriver = QMDBDriverSupport.instantiateDriver(latestDriverDescriptor.driverClass(), targetClassLoader);
            // The same properties open the target, so the new database gets the source's
            // credentials.
            Properties connectionProperties = propertiesProvider.read(existingDatabase.dbPath());
            try {
                exportDatabase(sourceDriver, existingDatabase.dbPath(), exportFile, connectionProperties);
            } catch (SQLException e) {
                // An authentication failure is treated as a skip only when no credentials were
                // supplied; the result then reports that no database exists at the latest path.
                if (connectionProperties.isEmpty() && isAuthFailed(e)) {
                    log.log(
                        Level.WARNING,
                        "QMDB migration skipped for password-protected DB without matching credentials: {0}",
                        existingDatabase.dbPath()
                    );
                    deleteDatabaseFiles(tempTargetDbPath, exportFile);
                    return new MigrationResult(latestDbPath, latestDriverId, latestVersion, false, false);
                }
                throw e;
            }
            // Clears any temporary files left by an earlier failed run before importing.
            deleteDatabaseFiles(tempTargetDbPath, null);
            importDatabase(targetDriver, existingDatabase.version(), tempTargetDbPath, exportFile, connectionProperties);

            for (Path tempFile : listDatabaseFiles(tempTargetDbPath)) {
                String tempFileName = tempFile.getFileName().toString();
                // Swaps the temporary name prefix for the target name, for example
                // ".qm_v3.tmp.mv.db" becomes "qm_v3" plus ".mv.db".
                String targetFileName = latestDbPath.getFileName() + tempFileName.substring(
                    tempTargetDbPath.getFileName().toString().length()
                );
                Path targetFile = latestDbPath.resolveSibling(targetFileName);
                try {
                    // An atomic move is tried first; file systems that cannot do one fall back to
                    // a plain replacing move.
                    Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                }
                movedTargetFiles.add(targetFile);
            }
            Files.deleteIfExists(exportFile);
            return new MigrationResult(
                latestDbPath,
                latestDriverId,
                latestVersion,
                true,
                true,
                connectionProperties.getProperty("password")
            );
        } catch (IOException | SQLException | ReflectiveOperationException e) {
            // Cleanup errors are only logged so they do not hide the original failure rethrown
            // below.
            for (Path movedTargetFile : movedTargetFiles) {
                try {
                    Files.deleteIfExists(movedTargetFile);
                } catch (IOException deleteError) {
                    log.warning("QMDB migration moved target cleanup failed: " + deleteError.getMessage());
                }
            }
            deleteDatabaseFiles(tempTargetDbPath, exportFile);
            throw e;
        }
    }

    private boolean isAuthFailed(SQLException e) {
        return QMDBServerMain.AUTH_FAILED_SQL_STATE.equals(e.getSQLState());
    }

    private ExistingDatabase findExistingDatabase() throws IOException {
        Path dir = baseDbPath.getParent();
        // A missing parent directory means no database exists yet.
        if (dir == null || !Files.exists(dir)) {
            return null;
        }
        String baseName = baseDbPath.getFileName().toString();
        ExistingDatabase latest = null;
        // The glob prefilters candidates; the extension check and version parsing then reject
        // names such as "qm-old.mv.db".
        try (var stream = Files.newDirectoryStream(dir, baseName + "*" + DB_FILE_EXT)) {
            for (Path candidateFile : stream) {
                String fileName = candidateFile.getFileName().toString();
                if (!fileName.endsWith(DB_FILE_EXT)) {
                    continue;
                }
                // Strips the extension, so "qm_v2.mv.db" gives "qm_v2".
                String dbName = fileName.substring(0, fileName.length() - DB_FILE_EXT.length());
                Integer version = parseDatabaseVersion(baseName, dbName);
                if (version == null) {
                    continue;
                }
                if (VersionSource.FILE_HEADER == versionSource) {
                    // The name must still parse as a version, but in header mode the header value
                    // replaces it.
                    version = readStoreFormat(candidateFile);
                    if (version == null) {
                        log.log(Level.WARNING, "Cannot detect QMDB store format, file ignored: {0}", candidateFile);
                        continue;
                    }
                }
                Path resolvedPath = dir.resolve(dbName);
                // The comparison is strict, so when versions tie, the first file in directory
                // order wins.
                if (latest == null || version > latest.version()) {
                    latest = new ExistingDatabase(resolvedPath, version);
                }
            }
        }
        return latest;
    }

    private void validateBaseDbPath(Path dbPath) {
        String fileName = dbPath.getFileName().toString();
        // Rejects base names such as "qm_v2" that would be mistaken for versioned files; "qm_v"
        // and "qm_vx" are allowed.
        int suffixIndex = fileName.lastIndexOf(DB_VERSION_SUFFIX);
        if (suffixIndex < 0) {
            return;
        }
        String versionSuffix = fileName.substring(suffixIndex + DB_VERSION_SUFFIX.length());
        if (!versionSuffix.isEmpty() && versionSuffix.chars().allMatch(Character::isDigit)) {
            throw new IllegalArgumentException("QMDB base path must not contain version suffix: " + dbPath);
        }
    }

    /**
     * Parses a database version from a file name (without extension).
     */
    private Integer parseDatabaseVersion(String baseName, String dbName) {
        if (baseName.equals(dbName)) {
            // The bare base name is version 1.
            return 1;
        }
        if (!dbName.startsWith(baseName + DB_VERSION_SUFFIX)) {
            return null;
        }
        String suffix = dbName.substring((baseName + DB_VERSION_SUFFIX).length());
        if (suffix.isEmpty()) {
            return null;
        }
        try {
            int version = Integer.parseInt(suffix);
            // "_v1" and "_v0" are rejected because version 1 is only the unsuffixed name.
            return version > 1 ? version : null;
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * Reads the MVStore "format:" field from the fileStore header.
     */
    private static Integer readStoreFormat(Path dbFile) throws IOException {
        byte[] header = new byte[STORE_HEADER_LENGTH];
        int headerLength;
        try (InputStream inputStream = Files.newInputStream(dbFile)) {
            // readNBytes stops at end of file, so files shorter than the header length are read
            // without error.
            headerLength = inputStream.readNBytes(header, 0, header.length);
        }
        if (headerLength <= 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one character, so binary bytes in the header cannot fail
        // decoding.
        String headerText = new String(header, 0, headerLength, StandardCharsets.ISO_8859_1);
        // Fields are comma-separated and matched at their start; the first "format:" field
        // decides, for example "format:3" gives 3, and an unparsable value gives null without
        // checking later fields.
        for (String field : headerText.split(",")) {
            if (!field.startsWith(STORE_HEADER_FORMAT)) {
                continue;
            }
            try {
                return Integer.parseInt(field.substring(STORE_HEADER_FORMAT.length()).trim());
            } catch (NumberFormatException ignore) {
                return null;
            }
        }
        return null;
    }

    private Path resolveVersionedDbPath(int version) {
        if (version <= 1) {
            return baseDbPath;
        }
        return baseDbPath.resolveSibling(baseDbPath.getFileName() + DB_VERSION_SUFFIX + version);
    }

    private Path buildExportFilePath(Path sourceDbPath) {
        // A hidden script beside the source, for example ".qm.migration.sql".
        return sourceDbPath.resolveSibling("." + sourceDbPath.getFileName() + EXPORT_SUFFIX);
    }

    private void exportDatabase(Driver driver, Path sourceDbPath, Path exportFile, Properties connectionProperties)
        throws SQLException, IOException {
        // A stale script from an earlier run is removed before SCRIPT TO writes the file.
        Files.deleteIfExists(exportFile);
        Files.createDirectories(exportFile.getParent());
        try (Connection connection = openConnection(driver, sourceDbPath, connectionProperties);
             PreparedStatement statement = connection.prepareStatement(SCRIPT_EXPORT)) {
            statement.setString(1, exportFile.toString());
            statement.execute();
        }
        log.log(Level.INFO, "QMDB migration export created: {0}", exportFile);
    }

    private void importDatabase(
        Driver runtimeDriver,
        int sourceVersion,
        Path targetDbPath,
        Path exportFile,
        Properties connectionProperties
    ) throws SQLException, IOException {
        Files.createDirectories(targetDbPath.getParent());
        String importScript = sourceVersion == 1 ? SCRIPT_IMPORT_FROM_1X : SCRIPT_IMPORT;
        try (Connection connection = openConnection(runtimeDriver, targetDbPath, connectionProperties);
             PreparedStatement statement = connection.prepareStatement(importScript)) {
            statement.setString(1, exportFile.toString());
            statement.execute();
        }
        log.log(Level.INFO, "QMDB migration import completed: {0}", targetDbPath);
    }

    private Connection openConnection(Driver driver, Path dbPath, Properties connectionProperties) throws SQLException {
        // The URL carries the path without an extension.
        String jdbcUrl = QMDBServerMain.JDBC_H2_PREFIX + dbPath.toAbsolutePath();
        Connection connection = driver.connect(jdbcUrl, connectionProperties);
        // Driver.connect returns null when the driver does not accept the URL, so this is turned
        // into an error.
        if (connection == null) {
            throw new SQLException("Driver returned null connection for " + dbPath);
        }
        return connection;
    }

    private Path buildTemporaryTargetDbPath(Path targetDbPath) {
        // For example "qm_v3" gives ".qm_v3.tmp".
        return targetDbPath.resolveSibling("." + targetDbPath.getFileName() + ".tmp");
    }

    private void deleteDatabaseFiles(Path dbPath, Path extraFile) throws IOException {
        for (Path file : listDatabaseFiles(dbPath)) {
            Files.deleteIfExists(file);
        }
        // extraFile is optional; null deletes only the database files.
        if (extraFile != null) {
            Files.deleteIfExists(extraFile);
        }
    }

    private boolean hasDatabaseFiles(Path dbPath) throws IOException {
        return !listDatabaseFiles(dbPath).isEmpty();
    }

    private List<Path> listDatabaseFiles(Path dbPath) throws IOException {
        List<Path> result = new ArrayList<>();
        Path dir = dbPath.getParent();
        // Returns an empty list when the directory does not exist.
        if (dir == null || !Files.exists(dir)) {
            return result;
        }
        // Any ".db" file named by the path's name and a dot matches, e.g. "qm.mv.db" and
        // "qm.trace.db", but not "qm_v2.mv.db".
        try (var stream = Files.newDirectoryStream(dir, dbPath.getFileName() + DB_FILE_MASK)) {
            for (Path candidate : stream) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Provides JDBC properties required to open the source database.
     */
    public interface PropertiesProvider {
        /**
         * Called once per migration with the source path; an IOException aborts the migration.
         */
        Properties read(Path dbPath) throws IOException;
    }

    /**
     * Defines where the migrator reads the existing database version from.
     */
    public enum VersionSource {
        FILE_NAME,
        FILE_HEADER
    }

    /**
     * Result of database migration.
     */
    public record MigrationResult(Path dbPath, String driverId, int version, boolean databaseExists, boolean migrationPerformed, String password) {
        /**
         * Shorthand for results that carry no password.
         */
        public MigrationResult(Path dbPath, String driverId, int version, boolean databaseExists, boolean migrationPerformed) {
            this(dbPath, driverId, version, databaseExists, migrationPerformed, null);
        }
    }

    /**
     * Found database file and detected version.
     */
    private record ExistingDatabase(Path dbPath, int version) {
    }

    /**
     * Extending IOException lets it pass through migrateIfNeeded's throws clause while carrying
     * both versions and the path for the caller.
     */
    static final class NewerDatabaseVersionException extends IOException {
        private final Path dbPath;
        private final int databaseVersion;
        private final int supportedVersion;

        /**
         * Only the migrator creates this exception.
         */
        private NewerDatabaseVersionException(Path dbPath, int databaseVersion, int supportedVersion) {
            super("QMDB database version " + databaseVersion + " is newer than supported version " + supportedVersion);
            this.dbPath = dbPath;
            this.databaseVersion = databaseVersion;
            this.supportedVersion = supportedVersion;
        }

        Path dbPath() {
            return dbPath;
        }

        int databaseVersion() {
            return databaseVersion;
        }

        int supportedVersion() {
            return supportedVersion;
        }
    }

}
