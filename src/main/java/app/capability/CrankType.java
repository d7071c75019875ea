/*
 * Names two crank kinds, SINGLE and DOUBLE, with no codes attached.
 */
package app.capability;

public enum CrankType {
    SINGLE,
    DOUBLE
}
