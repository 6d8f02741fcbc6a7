/*
 * Starts the launcher on fresh folders and checks what it creates: a versioned database file, a v3
 * credentials file holding 32 hex digits, a meta file naming dbPath, pid and port, and a server
 * that answers PING. The second test cuts the manifest down to one driver, and then expects the
 * database under the bare base name qmdb with the plain credentials file.
 */
package com.renritor.ee.qm.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QMDBServerStartTest {

    @Test
    void newFolderGetsDatabaseAdminAndServerThatAnswersPing(@TempDir Path tmp) throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        Path dir = base.getParent();
        Process server = QMDBTestServer.start(base);
        Properties meta = QMDBTestServer.awaitMeta(base);

        assertEquals(dir.resolve("qmdb_v3").toString(), meta.getProperty("dbPath"));
        assertEquals(String.valueOf(server.pid()), meta.getProperty("pid"));
        assertEquals("*", meta.getProperty("h2.allowedClasses"));
        assertTrue(Files.exists(dir.resolve("qmdb_v3.mv.db")));
        assertTrue(Files.readString(dir.resolve(".database-credentials_v3.dat")).trim().matches("[0-9a-f]{32}"));
        // The process-name check runs only where /proc exists, so on systems without it this step
        // is skipped.
        Path comm = Path.of("/proc", String.valueOf(server.pid()), "comm");
        if (Files.exists(comm)) {
            assertEquals(QMDBServerMain.PROCESS_NAME, Files.readString(comm).trim());
        }
        String url = QMDBServerMain.buildDbTcpUrl(dir.resolve("qmdb_v3"), Integer.parseInt(meta.getProperty("port")));
        // Logging in with an empty user and password must fail.
        assertThrows(SQLException.class, () -> QMDBTestServer.open(QMDBTestServer.LATEST_H2, url, "", "").close());

        try (Connection connection = QMDBTestServer.connect(base)) {
            assertEquals("PONG", QMDBTestServer.control(connection, "PING", null));
            assertEquals("SHUTDOWN_ACCEPTED", QMDBTestServer.control(connection, "SHUTDOWN", null));
        }
        assertTrue(QMDBTestServer.awaitExit(server));
        // After exit, the log must hold the start line with the port that the meta file gave.
        assertTrue(Files.readString(dir.resolve(QMDBServerMain.SERVER_LOG)).contains("DB started on 127.0.0.1:" + meta.getProperty("port")));
    }

    @Test
    void singleDriverServesTheBareBaseName(@TempDir Path tmp) throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        QMDBTestServer.keepOnlyLatestDriver(base);
        Process server = QMDBTestServer.start(base);
        assertEquals(base.toString(), QMDBTestServer.awaitMeta(base).getProperty("dbPath"));
        assertTrue(Files.exists(base.resolveSibling("qmdb.mv.db")));
        assertTrue(Files.exists(base.resolveSibling(QMDBServerMain.CREDS_FILE)));
        try (Connection connection = QMDBTestServer.connect(base)) {
            assertEquals("PONG", QMDBTestServer.control(connection, "PING", null));
        }
        // stop sends the signal that runs the shutdown hook; this test does not check the exit
        // code.
        QMDBTestServer.stop(server);
    }
}
