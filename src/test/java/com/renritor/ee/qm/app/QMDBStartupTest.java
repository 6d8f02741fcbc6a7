/*
 * Starts the launcher on prepared folders to exercise each start-up path. The paths are argument
 * parsing, restart over a stale meta file, upgrades of legacy users and credentials, and migration
 * from H2 1.4.200 and 2.1.214 files. They also include the newer-database stop, moving a corrupt
 * file aside, manifest errors and the out-of-memory exit code. Most tests build the folder with
 * QMDBTestServer.createDatabase using a chosen H2 driver, start a server, read the served HISTORY
 * rows back and stop it.
 */
package com.renritor.ee.qm.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the launcher starts on what it finds in the folder. */
class QMDBStartupTest {
    /**
     * With the default per-method lifecycle, each test gets its own folder.
     */
    @TempDir
    Path tmp;

    @Test
    void escapedUserNameIsDecoded() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // The backslash escape reaches the launcher literally, and the test expects it decoded so
        // that the admin user is named admin.
        Process server = QMDBTestServer.start(base, "--user", "adm\\u0069n");
        QMDBTestServer.awaitMeta(base);
        // Connects as admin instead of the default qm-admin.
        try (Connection connection = QMDBTestServer.connect(base, "admin")) {
            assertEquals("\"admin\"", QMDBTestServer.status(connection).get("adminUser"));
        }
        QMDBTestServer.stop(server);
    }

    @Test
    void badArgumentsStopTheLauncher() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        Path out = tmp.resolve("usage.out");
        // With no arguments at all, the launcher prints usage to its console output and exits with
        // 2.
        Process noArguments = QMDBTestServer.launch(out, List.of());
        assertTrue(QMDBTestServer.awaitExit(noArguments));
        assertEquals(2, noArguments.exitValue());
        assertTrue(Files.readString(out).startsWith("Usage:"));

        // Each wrong argument list pairs by index with the IllegalArgumentException message
        // expected in the server log.
        List<List<String>> wrong = List.of(List.of("--bogus"), List.of("--user", "a b"), List.of("--idle-timeout", "0"),
            List.of("--idle-timeout", "soon"), List.of("--idle-timeout"));
        List<String> messages = List.of("Unknown argument: --bogus", "Invalid username: a b", "--idle-timeout must be > 0",
            "Invalid --idle-timeout value: soon", "--idle-timeout requires a value");
        for (int i = 0; i < wrong.size(); i++) {
            // start puts the base path first, so only the option is wrong.
            Process launcher = QMDBTestServer.start(base, wrong.get(i).toArray(String[]::new));
            assertTrue(QMDBTestServer.awaitExit(launcher));
            assertNotEquals(0, launcher.exitValue());
            String log = Files.readString(base.resolveSibling(QMDBServerMain.SERVER_LOG));
            assertTrue(log.contains("IllegalArgumentException: " + messages.get(i)), messages.get(i));
        }
        // None of the failed launches left a meta file.
        assertFalse(Files.exists(base.resolveSibling(QMDBServerMain.META_FILE)));
    }

    @Test
    void restartKeepsDataAndReplacesMetaOfADeadServer() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        Process first = QMDBTestServer.start(base);
        QMDBTestServer.awaitMeta(base);
        try (Connection connection = QMDBTestServer.connect(base); Statement st = connection.createStatement()) {
            for (String sql : QMDBTestServer.HISTORY_SQL) {
                st.execute(sql);
            }
        }
        Properties meta = QMDBTestServer.readMeta(base);
        QMDBTestServer.stop(first);
        // Writing the old meta back after the stop makes the folder look like a server that died
        // without cleaning up.
        try (var staleMeta = Files.newBufferedWriter(base.resolveSibling(QMDBServerMain.META_FILE))) {
            meta.store(staleMeta, null);
        }

        Process second = QMDBTestServer.start(base);
        // Waits for a meta file with a different pid, so the restored stale file is not mistaken
        // for the new server.
        QMDBTestServer.awaitMeta(base, m -> !meta.getProperty("pid").equals(m.getProperty("pid")));
        assertEquals(List.of("select 1", "select 2"), QMDBTestServer.queries(base));
        QMDBTestServer.stop(second);
    }

    @Test
    void legacyDatabaseWithEmptyUserIsUpgradedToAdmin() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // A v3 database whose user name and password are empty, holding the two rows.
        QMDBTestServer.createDatabase(QMDBTestServer.LATEST_H2, base.resolveSibling("qmdb_v3"), "", "", QMDBTestServer.HISTORY_SQL);
        // the admin user of an upgrade that stopped before its credentials file was written
        QMDBTestServer.createDatabase(QMDBTestServer.LATEST_H2, base.resolveSibling("qmdb_v3"), "", "", "CREATE USER \"qm-admin\" PASSWORD 'lost' ADMIN");
        Process server = QMDBTestServer.start(base);
        Properties meta = QMDBTestServer.awaitMeta(base);
        assertEquals(List.of("select 1", "select 2"), QMDBTestServer.queries(base));
        String url = QMDBServerMain.buildDbTcpUrl(base.resolveSibling("qmdb_v3"), Integer.parseInt(meta.getProperty("port")));
        // Once the server runs, logging in with the empty user and password must fail.
        assertThrows(SQLException.class, () -> QMDBTestServer.open(QMDBTestServer.LATEST_H2, url, "", "").close());
        QMDBTestServer.stop(server);
    }

    @Test
    void versionedDatabaseAdoptsLegacyCredentials() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // The database already has qm-admin with the legacy password, but only the unversioned
        // credentials file holds that password.
        QMDBTestServer.createDatabase(QMDBTestServer.LATEST_H2, base.resolveSibling("qmdb_v3"), "qm-admin", "legacy-pw", QMDBTestServer.HISTORY_SQL);
        Files.writeString(base.resolveSibling(QMDBServerMain.CREDS_FILE), "legacy-pw");
        Process server = QMDBTestServer.start(base);
        QMDBTestServer.awaitMeta(base);
        // Start-up copies the legacy password into the v3 credentials file.
        assertEquals("legacy-pw", Files.readString(base.resolveSibling(".database-credentials_v3.dat")));
        assertEquals(List.of("select 1", "select 2"), QMDBTestServer.queries(base));
        QMDBTestServer.stop(server);
    }

    @Test
    void databaseWithoutUsableCredentialsStopsStartUp() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // With no credentials file at all, start-up has no password for the protected database.
        QMDBTestServer.createDatabase(QMDBTestServer.LATEST_H2, base.resolveSibling("qmdb_v3"), "qm-admin", "pw", QMDBTestServer.HISTORY_SQL);
        assertStartFails(base, "Credentials file is missing and existing DB cannot be opened without credentials");
        // A legacy file whose password does not match leads to the second message.
        Files.writeString(base.resolveSibling(QMDBServerMain.CREDS_FILE), "other-pw");
        assertStartFails(base, "Credentials file is missing and legacy credentials do not match existing DB");
    }

    @Test
    void version1DatabaseIsMigratedWithItsPassword() throws Exception {
        // 1.x BINARY is variable-length: its script imports only with FROM_1X
        assertMigrates("1.4.200", "qmdb", QMDBServerMain.CREDS_FILE, "ALTER TABLE HISTORY ADD HASH BINARY", "UPDATE HISTORY SET HASH = X'0102'");
    }

    @Test
    void version2DatabaseIsMigratedWithItsPassword() throws Exception {
        // An H2 2.1.214 database under the v2 name, with its v2 credentials file.
        assertMigrates("2.1.214", "qmdb_v2", ".database-credentials_v2.dat");
    }

    @Test
    void protectedOldDatabaseWithoutCredentialsIsLeftAlone() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // An H2 1.4.200 database under the bare base name, protected by a password that no
        // credentials file holds.
        QMDBTestServer.createDatabase("1.4.200", base, "qm-admin", "lost", QMDBTestServer.HISTORY_SQL);
        Process server = QMDBTestServer.start(base);
        QMDBTestServer.awaitMeta(base);
        // The server runs but cannot serve HISTORY from that file.
        assertThrows(SQLException.class, () -> QMDBTestServer.queries(base));
        QMDBTestServer.stop(server);
        // Reopening with the old driver and password and counting HISTORY shows the file still
        // opens and keeps its table.
        QMDBTestServer.createDatabase("1.4.200", base, "qm-admin", "lost", "SELECT COUNT(*) FROM HISTORY");
    }

    @Test
    void fileHeaderVersionSourceReadsTheStoreFormat() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // A file made by the latest driver but given the v2 name.
        QMDBTestServer.createDatabase(QMDBTestServer.LATEST_H2, base.resolveSibling("qmdb_v2"), "qm-admin", "pw", QMDBTestServer.HISTORY_SQL);
        QMDBDriverManifest drivers = QMDBDriverManifest.read(base.resolveSibling(QMDBServerProtocol.DRIVERS_MANIFEST_FILE));
        // Builds the migrator directly with an empty credentials lookup and the FILE_HEADER
        // source, so the version comes from the file's store format and not from its name.
        QMDBDatabaseMigrator.MigrationResult result = new QMDBDatabaseMigrator(base, drivers, path -> new Properties(),
            QMDBDatabaseMigrator.VersionSource.FILE_HEADER).migrateIfNeeded(false);
        assertEquals(base.resolveSibling("qmdb_v2"), result.dbPath());
        // Version 3 despite the v2 name, and nothing is migrated.
        assertEquals(3, result.version());
        assertFalse(result.migrationPerformed());
    }

    @Test
    void newerDatabaseStopsStartUpUnlessForced() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // A v4 file is made with plain text content.
        Files.writeString(base.resolveSibling("qmdb_v4.mv.db"), "from a newer client");
        Process server = QMDBTestServer.start(base);
        // Without --force-create, the process exits by itself.
        assertTrue(QMDBTestServer.awaitExit(server));
        Properties meta = QMDBTestServer.readMeta(base);
        assertEquals(QMDBServerMain.STATE_NEWER_DATABASE, meta.getProperty("state"));
        // The meta file records the stop with port 0 and the v4 path.
        assertEquals("0", meta.getProperty("port"));
        assertEquals(base.resolveSibling("qmdb_v4").toString(), meta.getProperty("dbPath"));

        // --force-create serves a new v3 database beside the v4 file.
        Process forced = QMDBTestServer.start(base, "--force-create");
        meta = QMDBTestServer.awaitMeta(base);
        assertEquals(base.resolveSibling("qmdb_v3").toString(), meta.getProperty("dbPath"));
        // The v4 file is left unchanged.
        assertEquals("from a newer client", Files.readString(base.resolveSibling("qmdb_v4.mv.db")));
        QMDBTestServer.stop(forced);
    }

    @Test
    void corruptDatabaseIsMovedToABackupFolder() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // with one driver the database "qmdb" shares its prefix with the manifest, which stays
        QMDBTestServer.keepOnlyLatestDriver(base);
        // 16384 random bytes from a fixed seed, so the content is the same on every run.
        byte[] garbage = new byte[16384];
        new Random(7).nextBytes(garbage);
        Files.write(base.resolveSibling("qmdb.mv.db"), garbage);
        Files.writeString(base.resolveSibling(QMDBServerMain.CREDS_FILE), "pw");
        Path images = Files.createDirectories(QMChatImageFiles.getDirectory(base));
        Files.writeString(images.resolve("a.png"), "image");

        Process server = QMDBTestServer.start(base);
        QMDBTestServer.awaitMeta(base);
        Path backup;
        try (Stream<Path> files = Files.list(base.getParent())) {
            // The backup folder is found by its prefix, since the test does not know its full
            // name.
            backup = files.filter(p -> p.getFileName().toString().startsWith(QMDBServerMain.BACKUP_FILE_PREFIX)).findFirst().orElseThrow();
        }
        // The backup holds the corrupt file byte for byte.
        assertArrayEquals(garbage, Files.readAllBytes(backup.resolve("qmdb.mv.db")));
        assertTrue(Files.exists(base.resolveSibling(QMDBServerProtocol.DRIVERS_MANIFEST_FILE)));
        // Chat images move into the backup under the artifacts folder name, and the original
        // folder is removed.
        assertEquals("image", Files.readString(backup.resolve("qmdb-ai-chat-artifacts/a.png")));
        assertFalse(Files.exists(images));
        // A new database is served at the same path.
        try (Connection connection = QMDBTestServer.connect(base)) {
            assertEquals("PONG", QMDBTestServer.control(connection, "PING", null));
        }
        QMDBTestServer.stop(server);
    }

    @Test
    void manifestRulesNameTheFile() throws Exception {
        // Template for one driver entry; %<d reuses the same index for all three keys.
        String driver = "drivers.%d.id=h2\ndrivers.%<d.driverClass=org.h2.Driver\ndrivers.%<d.jars=h2.jar\n";
        // Three bad manifests: entries 0 and 2 with no entry 1, a blank jars value, and an entry
        // without an id.
        List<String> broken = List.of(
            String.format(driver, 0) + String.format(driver, 2),
            String.format(driver, 0).replace("h2.jar", " "),
            "drivers.0.driverClass=org.h2.Driver\ndrivers.0.jars=h2.jar\n");
        for (String content : broken) {
            // Each content has a different length, so each manifest gets its own file name.
            Path manifest = Files.writeString(tmp.resolve("manifest-" + content.length() + ".properties"), content);
            IOException error = assertThrows(IOException.class, () -> QMDBDriverManifest.read(manifest));
            // Every error message must name the manifest file.
            assertTrue(error.getMessage().contains(manifest.toString()), error.getMessage());
        }
    }

    @Test
    void outOfMemoryDuringStartUpExitsWith73() throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        // -Xmx4m caps the heap at 4 MB, which the test expects start-up to run out of; console
        // output goes to oom.out.
        Process launcher = QMDBTestServer.launch(tmp.resolve("oom.out"), List.of("-Xmx4m"), base.toString());
        assertTrue(QMDBTestServer.awaitExit(launcher));
        assertEquals(QMDBServerMain.STARTUP_OOM_EXIT_CODE, launcher.exitValue());
    }

    /**
     * Creates a database with the given old H2 version and name, writes old-pw to the given
     * credentials file, and starts a server. It then expects the database served as qmdb_v3, with
     * the password copied to the v3 file and both rows kept.
     */
    private void assertMigrates(String h2Version, String dbName, String credsFile, String... moreSql) throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        QMDBTestServer.createDatabase(h2Version, base.resolveSibling(dbName), "qm-admin", "old-pw", QMDBTestServer.HISTORY_SQL);
        // moreSql runs in a second connection after the rows exist; with no statements, this call
        // only opens and closes the database.
        QMDBTestServer.createDatabase(h2Version, base.resolveSibling(dbName), "qm-admin", "old-pw", moreSql);
        Files.writeString(base.resolveSibling(credsFile), "old-pw");
        Process server = QMDBTestServer.start(base);
        Properties meta = QMDBTestServer.awaitMeta(base);
        assertEquals(base.resolveSibling("qmdb_v3").toString(), meta.getProperty("dbPath"));
        assertEquals("old-pw", Files.readString(base.resolveSibling(".database-credentials_v3.dat")));
        assertEquals(List.of("select 1", "select 2"), QMDBTestServer.queries(base));
        QMDBTestServer.stop(server);
    }

    /**
     * Launches with default options and expects a nonzero exit and the given message in the server
     * log.
     */
    private void assertStartFails(Path base, String message) throws Exception {
        Process launcher = QMDBTestServer.start(base);
        assertTrue(QMDBTestServer.awaitExit(launcher));
        assertNotEquals(0, launcher.exitValue());
        assertTrue(Files.readString(base.resolveSibling(QMDBServerMain.SERVER_LOG)).contains(message), message);
    }
}
