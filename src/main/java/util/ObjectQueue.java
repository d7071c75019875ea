package util;

import java.util.ArrayList;
import java.util.List;

/**
 * A first-in first-out list of objects, compared with equals. Callers lock it themselves.
 */
public class ObjectQueue {

    private final List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }

    /** Removes every entry equal to item. */
    public void removeAll(Object item) {
        while (items.remove(item)) {
        }
    }

    /** The oldest entry, or null when the queue is empty. */
    public Object getFirst() {
        return items.isEmpty() ? null : items.get(0);
    }
}
