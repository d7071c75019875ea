/*
 * Start, pause and stop commands with no attached codes or data.
 */
package app.packet.field;

public enum ControlCommand {

    START,
    PAUSE,
    STOP;
}
