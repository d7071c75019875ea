/*
 * Supplies a date as a DateValue each time getDate is called.
 */
package app.capability;

import app.time.DateValue;

public interface DateSource {
    DateValue getDate();
}
