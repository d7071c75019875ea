/*
 * Coarse activity states that MachineState.toActivityStatus maps every machine state onto.
 */
package app.packet.field;

public enum ActivityStatus {
    STOPPED,
    ACTIVE,
    PAUSED,
    UNKNOWN;
}
