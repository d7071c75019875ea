package app.crux.callbacks;

/**
 * A source of values that crux callbacks read.
 */
public interface ValueSource {
}
