package app.observable;

/**
 * A value that others can watch.
 */
public interface ObservableValue {
}
