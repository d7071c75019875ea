package app.provider;

/**
 * Gives an instance when asked, so that it is made only then.
 */
public interface ProviderStore {

    Object get();
}
