/*
 * Exposes a single integer power value through getValue.
 */
package app.capability;

public interface PowerLevel {
    int getValue();
}
