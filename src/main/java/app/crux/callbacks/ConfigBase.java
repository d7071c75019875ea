package app.crux.callbacks;

/**
 * The configuration of a crux callback.
 */
public interface ConfigBase {
}
