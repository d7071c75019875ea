package app.capability;

import datatypes.DateValue;

public interface DateSource {
    /**
     * Returns the DateValue from the implementer.
     */
    DateValue getDate();
}
