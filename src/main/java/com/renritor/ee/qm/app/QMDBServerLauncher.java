/*
 * Entry point that passes each command-line argument through StringUtils.unescapeUnicode and hands
 * the resulting array to QMDBServerMain.main.
 */
package com.renritor.ee.qm.app;

import org.jkiss.utils.StringUtils;

public final class QMDBServerLauncher {
    private QMDBServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        String[] decoded = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            decoded[i] = StringUtils.unescapeUnicode(args[i]);
        }
        QMDBServerMain.main(decoded);
    }
}
