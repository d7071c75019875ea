package app.provider;

/**
 * Something that can go back to its initial state.
 */
public interface Resettable {
}
