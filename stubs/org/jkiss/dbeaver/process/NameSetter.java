// Stand-in for the host application's process-naming class, which no registry serves: only the
// member that QMDBServerMain.setProcName calls, written from that caller.
package org.jkiss.dbeaver.process;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NameSetter {
    private static final Path PROC_COMM = Path.of("/proc/self/comm");

    private NameSetter() {
    }

    /**
     * Renames the running process where the system allows it: on Linux the name written to
     * /proc/self/comm is what ps shows (the kernel keeps its first 15 bytes). Elsewhere it throws.
     */
    public static void setRuntimeProcessName(String name) throws IOException {
        if (!Files.isWritable(PROC_COMM)) {
            throw new UnsupportedOperationException("Process name cannot be set on this system");
        }
        Files.write(PROC_COMM, name.getBytes(StandardCharsets.UTF_8));
    }
}
