/*
 * Joins ValueSource with the app.provider ValueProvider contract, where get returns a T.
 */
package app.crux.callbacks;

public abstract interface ValueProvider<T> extends ValueSource, app.provider.ValueProvider<T> {

    public abstract T get();

}
