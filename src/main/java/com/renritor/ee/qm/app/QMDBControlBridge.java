/*
 * Lets code running inside the database reach the running server. bind stores the server in a
 * static AtomicReference, and control forwards a command to it and wraps the string reply in a
 * one-column H2 SimpleResultSet. That result set is built reflectively from the server's driver
 * class loader, and calling control before bind throws.
 */
package com.renritor.ee.qm.app;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class QMDBControlBridge {

    private static final AtomicReference<QMDBServerMain> SERVER = new AtomicReference<>();

    public static void bind(QMDBServerMain server) {
        SERVER.set(Objects.requireNonNull(server));
    }

    public static ResultSet control(String command, String payload) {
        QMDBServerMain server = SERVER.get();
        if (server == null) {
            throw new IllegalStateException("QMDB server is not bound");
        }
        try {
            // Loading through the driver class loader makes the result set class match the H2
            // version the server runs.
            Class<?> srsClass = Class.forName("org.h2.tools.SimpleResultSet", true, server.requireDriverClassLoader());
            Object rs = srsClass.getConstructor().newInstance();
            Method addColumn = srsClass.getMethod("addColumn", String.class, int.class, int.class, int.class);
            addColumn.invoke(rs, "RESULT", Types.VARCHAR, 4096, 0);
            // With a null command the column layout is returned with no rows, and the server is
            // not asked.
            if (command == null) {
                return (ResultSet) rs;
            }
            String result = server.handleControl(command, payload);
            Method addRow = srsClass.getMethod("addRow", Object[].class);
            addRow.invoke(rs, (Object) new Object[] { result });
            return (ResultSet) rs;
        } catch (Exception e) {
            // Any reflective failure or exception from handleControl reaches the caller wrapped in
            // this exception.
            throw new IllegalStateException("Failed to build control result set", e);
        }
    }
}
