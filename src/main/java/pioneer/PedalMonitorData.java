package pioneer;

/**
 * One pedal stroke as the pedal monitor assembles it: force magnitudes and angles.
 */
public interface PedalMonitorData {
}
