/*
 * Merges two T values into one through combine, and exposes a resettable CombinerConfig through
 * getConfig.
 */
package app.crux.callbacks;

import app.provider.Resettable;

public abstract interface ValueCombiner<T> extends ValueSource, Resettable {

    public abstract interface CombinerConfig extends ConfigBase, Resettable {};

    public abstract CombinerConfig getConfig();

    public abstract T combine(T value0, T value1);

}
