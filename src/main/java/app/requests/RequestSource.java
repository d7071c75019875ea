/*
 * Supplies Task objects: one primary, and one chosen by a boolean flag.
 */
package app.requests;

import com.google.android.gms.tasks.Task;

public interface RequestSource {
    Task createPrimary();

    Task createForFlag(boolean flag);
}
