/*
 * Exposes a flags byte together with a current and a target integer value.
 */
package app.packet.field;

public interface MachineMetrics {

    byte getFlags();

    int getCurrentValue();

    int getTargetValue();
}
