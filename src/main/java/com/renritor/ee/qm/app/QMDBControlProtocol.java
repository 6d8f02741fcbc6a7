/*
 * String constants for the control channel: the command names a client can send and the reply
 * strings the server can return. They only define the shared vocabulary; the handling of each
 * command lives elsewhere.
 */
package com.renritor.ee.qm.app;

public final class QMDBControlProtocol {

    public static final String COMMAND_PING = "PING";
    public static final String COMMAND_GET_STATUS = "GET_STATUS";
    public static final String COMMAND_BACKUP = "BACKUP";
    public static final String COMMAND_COMPACT = "COMPACT";
    public static final String COMMAND_CLEAN = "CLEAN";
    public static final String COMMAND_REPAIR = "REPAIR";
    public static final String COMMAND_SHUTDOWN = "SHUTDOWN";

    public static final String RESPONSE_PONG = "PONG";
    public static final String RESPONSE_MAINTENANCE_IN_PROGRESS = "MAINTENANCE_IN_PROGRESS";
    public static final String RESPONSE_BACKUP_ACCEPTED = "BACKUP_ACCEPTED";
    public static final String RESPONSE_COMPACT_ACCEPTED = "COMPACT_ACCEPTED";
    public static final String RESPONSE_CLEAN_ACCEPTED = "CLEAN_ACCEPTED";
    public static final String RESPONSE_REPAIR_ACCEPTED = "REPAIR_ACCEPTED";
    public static final String RESPONSE_SHUTDOWN_ACCEPTED = "SHUTDOWN_ACCEPTED";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private QMDBControlProtocol() {
    }
}
