package app.executor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the executor that runs work in the background.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExecutorKey {
}
