package app.provider;

import app.observable.ObservableValue;

/**
 * Base interface to implementation of {@link ObservableValue
 * Observable Values (o.v.)}.
 */
public interface ValueProvider<T> extends ObservableValue {

    /**
     * Returns the provided value.
     * @return The provided value.
     */
    Object get();
}
