package util;

import java.util.ArrayList;

/**
 * The file transfers waiting for a slot, in the order they were queued.
 */
public class TransferList<T> extends ArrayList<T> {
}
