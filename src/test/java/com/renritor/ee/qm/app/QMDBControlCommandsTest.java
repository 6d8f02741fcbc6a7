/*
 * Drives one running server through its control commands over JDBC, with JUnit running the test
 * methods on a single instance in the order their Order values give. The BeforeAll method starts
 * the server with a 300-second idle timeout, writes two HISTORY rows and puts one image in the
 * chat image folder. Later tests build on that state: BACKUP expects the image in its archive,
 * COMPACT and REPAIR expect both rows to survive, and CLEAN removes them. SHUTDOWN must come last
 * because it ends the process that every earlier test connects to, and the four fields are set
 * once in setup and shared by all tests.
 */
package com.renritor.ee.qm.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The control commands on one running server; the methods run in order and SHUTDOWN ends it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QMDBControlCommandsTest {
    private Path tmp;
    /**
     * Base path "qmdb" inside the test folder; every helper resolves the meta, credentials and
     * database files beside it.
     */
    private Path base;
    /**
     * Folder holding base, where the tests read the credentials file, the server logs and the meta
     * file.
     */
    private Path dir;
    /**
     * The first launched process; its pid is compared with the meta file, and SHUTDOWN must end
     * it.
     */
    private Process server;

    /**
     * The PER_CLASS lifecycle lets this non-static method run once and keep its fields for every
     * test.
     */
    @BeforeAll
    void startServerWithRows(@TempDir Path tmp) throws Exception {
        this.tmp = tmp;
        base = QMDBTestServer.newFolder(tmp);
        dir = base.getParent();
        // A 300-second idle timeout keeps the server up between tests; the status test expects it
        // back as 300000 ms.
        server = QMDBTestServer.start(base, "--idle-timeout", "300");
        // Waits for the meta file to report RUNNING, since connect takes the port and dbPath from
        // it.
        QMDBTestServer.awaitMeta(base);
        try (Connection connection = QMDBTestServer.connect(base); Statement st = connection.createStatement()) {
            for (String sql : QMDBTestServer.HISTORY_SQL) {
                st.execute(sql);
            }
        }
        // The image sits under a chat subfolder; BACKUP must keep that subpath in the zip, and
        // CLEAN must delete the whole folder.
        Files.createDirectories(QMChatImageFiles.getDirectory(base).resolve("chat"));
        Files.writeString(QMChatImageFiles.getDirectory(base).resolve("chat/a.png"), "image");
    }

    @Test
    @Order(1)
    void pingStatusAndUnknownCommand() throws Exception {
        // Meta is read first so the status reply can be compared with what the server published.
        Properties meta = QMDBTestServer.readMeta(base);
        try (Connection connection = QMDBTestServer.connect(base)) {
            assertEquals("PONG", QMDBTestServer.control(connection, "PING", null));
            Map<String, String> status = QMDBTestServer.status(connection);
            // status() keeps JSON string values in their quotes, while numbers, booleans and null
            // come back bare.
            assertEquals("\"OK\"", status.get("status"));
            assertEquals(meta.getProperty("pid"), status.get("pid"));
            assertEquals(meta.getProperty("port"), status.get("port"));
            assertEquals("\"" + meta.getProperty("dbPath") + "\"", status.get("dbPath"));
            assertEquals("\"qm-admin\"", status.get("adminUser"));
            // The launch option is in seconds and the status is in milliseconds: 300 * 1000 =
            // 300000.
            assertEquals("300000", status.get("idleTimeoutMs"));
            // At least this connection counts as a client session.
            assertTrue(Integer.parseInt(status.get("activeClientSessions")) >= 1);
            assertEquals("false", status.get("maintenanceInProgress"));
            assertEquals("null", status.get("maintenanceOperation"));
            // Pins the number of status fields, so adding or dropping a GET_STATUS field fails
            // here.
            assertEquals(13, status.size());
            // A command the server does not know reaches the client as an SQLException rather than
            // as a reply string.
            assertThrows(SQLException.class, () -> QMDBTestServer.control(connection, "VACUUM", null));
        }
    }

    @Test
    @Order(2)
    void backupZipsDatabaseAndChatImages() throws Exception {
        // The archive path lies outside the database folder, and the test creates its parent
        // folder first.
        Path zip = tmp.resolve("backups/history.zip");
        Files.createDirectories(zip.getParent());
        try (Connection connection = QMDBTestServer.connect(base)) {
            // a path the file system rejects fails this call only
            assertThrows(SQLException.class, () -> QMDBTestServer.control(connection, "BACKUP", "history\0.zip"));
            // This request succeeds on the same connection, so the rejected path above left both
            // the connection and the server usable.
            assertEquals("BACKUP_ACCEPTED", QMDBTestServer.control(connection, "BACKUP", zip.toString()));
            // A blank path is rejected as well.
            assertThrows(SQLException.class, () -> QMDBTestServer.control(connection, "BACKUP", "  "));
        }
        // The archive is read right after the reply, so the test expects the zip to be complete by
        // the time BACKUP_ACCEPTED arrives.
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            Set<String> names = archive.stream().map(ZipEntry::getName).collect(Collectors.toSet());
            // Exactly two entries: the v3 database file at the root, and the image under the
            // artifacts folder name with its chat subpath kept.
            assertEquals(Set.of("qmdb_v3.mv.db", "qmdb-ai-chat-artifacts/chat/a.png"), names);
        }
    }

    @Test
    @Order(3)
    void secondStartOnTheFolderExitsAndLeavesTheFirstServing() throws Exception {
        // The second start uses the same base folder while the first server still holds it.
        Process second = QMDBTestServer.start(base);
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        // Finding the folder owned ends the second process with exit code 0 rather than as a
        // failure.
        assertEquals(0, second.exitValue());
        // Log files are matched by the SERVER_LOG prefix, so the lock message may sit in any file
        // whose name starts with it.
        try (Stream<Path> logs = Files.list(dir)) {
            assertTrue(logs.filter(p -> p.getFileName().toString().startsWith(QMDBServerMain.SERVER_LOG))
                .anyMatch(p -> read(p).contains("Another process owns the lock")));
        }
        // The meta file still names the first server's pid, so the second start did not overwrite
        // it.
        assertEquals(String.valueOf(server.pid()), QMDBTestServer.readMeta(base).getProperty("pid"));
        try (Connection connection = QMDBTestServer.connect(base)) {
            assertEquals("PONG", QMDBTestServer.control(connection, "PING", null));
        }
    }

    @Test
    @Order(4)
    void compactKeepsDataOnANewPort() throws Exception {
        // runMaintenance returns only after the server has moved to a new port and reports no
        // maintenance in progress.
        runMaintenance("COMPACT");
        // Both HISTORY rows survive compaction.
        assertEquals(List.of("select 1", "select 2"), QMDBTestServer.queries(base));
    }

    @Test
    @Order(5)
    void repairKeepsDataWithNewCredentials() throws Exception {
        // The password is read before REPAIR so that the change can be checked afterwards.
        String password = Files.readString(dir.resolve(".database-credentials_v3.dat"));
        runMaintenance("REPAIR");
        // REPAIR writes a new password to the v3 credentials file.
        assertNotEquals(password, Files.readString(dir.resolve(".database-credentials_v3.dat")));
        assertEquals(List.of("select 1", "select 2"), QMDBTestServer.queries(base));
        // connect reads the new password from the file, so this PING shows the server accepts it.
        try (Connection connection = QMDBTestServer.connect(base)) {
            assertEquals("PONG", QMDBTestServer.control(connection, "PING", null));
        }
    }

    @Test
    @Order(6)
    void cleanLeavesANewEmptyDatabase() throws Exception {
        String password = Files.readString(dir.resolve(".database-credentials_v3.dat"));
        runMaintenance("CLEAN");
        assertNotEquals(password, Files.readString(dir.resolve(".database-credentials_v3.dat")));
        // The chat image folder made in setup is gone.
        assertFalse(Files.exists(QMChatImageFiles.getDirectory(base)));
        // The new database has no HISTORY table, so the query fails.
        assertThrows(SQLException.class, () -> QMDBTestServer.queries(base));
    }

    @Test
    @Order(7)
    void shutdownEndsProcessAndDeletesMeta() throws Exception {
        try (Connection connection = QMDBTestServer.connect(base)) {
            assertEquals("SHUTDOWN_ACCEPTED", QMDBTestServer.control(connection, "SHUTDOWN", null));
        }
        // awaitExit waits up to 60 s for the process to end.
        assertTrue(QMDBTestServer.awaitExit(server));
        // The meta file is removed on shutdown.
        assertFalse(Files.exists(dir.resolve(QMDBServerMain.META_FILE)));
    }

    /**
     * Sends a maintenance command and blocks until it has finished. The port is read first because
     * awaitMaintenance detects the restart by a changed port. Either the command's own ACCEPTED
     * reply or MAINTENANCE_IN_PROGRESS counts as success.
     */
    private void runMaintenance(String command) throws Exception {
        String port = QMDBTestServer.readMeta(base).getProperty("port");
        try (Connection connection = QMDBTestServer.connect(base)) {
            String reply = QMDBTestServer.control(connection, command, null);
            // The reply is passed as the assertion message, so an unexpected reply shows up in the
            // failure.
            assertTrue(Set.of(command + "_ACCEPTED", "MAINTENANCE_IN_PROGRESS").contains(reply), reply);
        } catch (SQLException stoppedUnderTheCall) {
            // the server may stop before the reply arrives; the effect is checked below
        }
        QMDBTestServer.awaitMaintenance(base, port);
    }

    /**
     * Wraps the checked IOException so the file can be read inside the stream lambda of the
     * second-start test.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
