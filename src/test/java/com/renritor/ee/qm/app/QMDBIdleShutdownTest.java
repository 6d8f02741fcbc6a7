/*
 * Checks the idle timeout on servers in their own temp folders. With no client, a server exits by
 * itself and removes its meta file. An open connection keeps a server running, and it exits once
 * the connection is closed.
 */
package com.renritor.ee.qm.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QMDBIdleShutdownTest {

    @Test
    void exitsByItselfWithNoClient(@TempDir Path tmp) throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        Process server = QMDBTestServer.start(base, "--idle-timeout", "1");
        QMDBTestServer.awaitMeta(base);
        // With an idle timeout of 1, the test allows 10 s for the process to exit.
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertFalse(Files.exists(base.resolveSibling(QMDBServerMain.META_FILE)));
    }

    @Test
    void stayUpWhileAClientIsConnected(@TempDir Path tmp) throws Exception {
        Path base = QMDBTestServer.newFolder(tmp);
        Process server = QMDBTestServer.start(base, "--idle-timeout", "3");
        QMDBTestServer.awaitMeta(base);
        try (Connection connection = QMDBTestServer.connect(base)) {
            // With a 3 s timeout, the process must still be running after 5 s while the connection
            // is open; once the connection closes, it must exit within 15 s.
            assertFalse(server.waitFor(5, TimeUnit.SECONDS));
        }
        assertTrue(server.waitFor(15, TimeUnit.SECONDS));
    }
}
