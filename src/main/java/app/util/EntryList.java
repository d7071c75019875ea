package app.util;

import java.util.LinkedList;

/**
 * A list of entries in arrival order, cheap to add at the end and to drop from the front.
 */
public class EntryList<E> extends LinkedList<E> {
}
