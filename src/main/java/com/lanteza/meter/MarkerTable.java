/*
 * Builds a sectioned table in which markers open sections in order and each added item takes the
 * next row within the latest marker, forming a section and row position. Items are indexed both by
 * caller id and by that position packed into one int, so ids map to positions and back. Markers
 * are indexed by their caller-given index and by their sequence number. addValue opens section 0
 * itself when no marker exists, and each new marker restarts row numbering at 0. A later entry
 * with the same id, position or marker index replaces the earlier one in that map.
 */
package com.lanteza.meter;

import android.util.SparseArray;

final class MarkerTable {

    private final SparseArray itemsById = new SparseArray();
    private final SparseArray itemsByKey = new SparseArray();
    /**
     * Keyed by the caller's marker index, which is -1 for addMarker and addMarkerWith, so those
     * markers share one slot.
     */
    private final SparseArray markersByIndex = new SparseArray();
    /**
     * Keyed by marker sequence 0, 1, 2 and so on; its size is the marker count that size returns.
     */
    private final SparseArray markersByOrder = new SparseArray();

    /**
     * Sequence of the latest marker and row of the latest item in it; -1 means none yet, so the
     * first increment yields 0.
     */
    private int markerSeq = -1;
    private int itemSeq = -1;

    static MarkerTable create() {
        MarkerTable table = new MarkerTable();
        return table;
    }

    private static int identity(int value) {
        return value;
    }

    private static int keyOf(RowPosition indexPath) {
        return combineKeys(indexPath.getSection(), indexPath.getRow());
    }

    private static int combineKeys(int group, int seq) {
        return PackedInts.pack(group, seq);
    }

    /**
     * Returns the payload at that position only when it is a CharSequence, and null otherwise,
     * including when no item is there.
     */
    CharSequence findText(int group, int seq) {
        Object value = getValueByPair(group, seq);
        if (!(value instanceof CharSequence)) {
            value = null;
        }
        return (CharSequence) value;
    }

    void addValueNoData(int id) {
        addValue(id, null);
    }

    void addValue(int id, Object value) {
        // With no marker yet, section 0 is opened so the first item lands at section 0, row 0.
        if (size() == 0) {
            addMarker();
        }
        int nextSeq = itemSeq;
        nextSeq++;
        itemSeq = nextSeq;
        Item item = new Item(id, markerSeq, nextSeq, value);
        // Both maps hold the same item; reusing an id leaves the older item reachable only by its
        // position.
        itemsById.put(item.getKey(), item);
        itemsByKey.put(item.key(), item);
    }

    // The stats item list builds its table under these names.
    void initMarker(int markerIndex) {
        addMarkerAt(markerIndex);
    }

    void addKey(int id) {
        addValueNoData(id);
    }

    /**
     * Items added here all share id -1, so getValue finds only the newest of them.
     */
    void addUnkeyed(Object value) {
        addValue(-1, value);
    }

    void addMarker() {
        addMarkerFor(-1, null);
    }

    void addMarkerWith(Object value) {
        addMarkerFor(-1, value);
    }

    void addMarkerAt(int markerIndex) {
        addMarkerFor(markerIndex, null);
    }

    void addMarkerFor(int markerIndex, Object value) {
        int nextMarkerSeq = markerSeq;
        nextMarkerSeq++;
        markerSeq = nextMarkerSeq;
        // Row numbering restarts for the new section: after items at rows 0 and 1 of section 0, a
        // new marker followed by an item yields section 1, row 0.
        itemSeq = -1;
        Marker marker = new Marker(markerIndex, nextMarkerSeq, value);
        markersByIndex.put(markerIndex, marker);
        markersByOrder.put(markerSeq, marker);
    }

    int indexOfKey(RowPosition indexPath) {
        int key = keyOf(indexPath);
        Item item = (Item) itemsByKey.get(key);
        if (item != null) {
            return item.getId();
        }
        return -1;
    }

    int indexOfPair(int group, int seq) {
        int key = combineKeys(group, seq);
        Item item = (Item) itemsByKey.get(key);
        if (item != null) {
            return item.getId();
        }
        return -1;
    }

    Object getValue(int id) {
        Item item = (Item) itemsById.get(identity(id));
        if (item != null) {
            return item.getPayload();
        }
        return null;
    }

    Object getValueByKey(RowPosition indexPath) {
        int key = keyOf(indexPath);
        Item item = (Item) itemsByKey.get(key);
        if (item != null) {
            return item.getPayload();
        }
        return null;
    }

    Object getMarkerValue(int markerSeq) {
        Marker marker = (Marker) markersByOrder.get(markerSeq);
        if (marker != null) {
            return marker.value;
        }
        return null;
    }

    Object getValueByPair(int group, int seq) {
        int key = combineKeys(group, seq);
        Item item = (Item) itemsByKey.get(key);
        if (item != null) {
            return item.getPayload();
        }
        return null;
    }

    RowPosition getKeyAt(int id) {
        Item item = (Item) itemsById.get(identity(id));
        if (item != null) {
            return new RowPosition(item.group, item.seq);
        }
        return null;
    }

    /**
     * Scans every item for the largest id and adds 10; ids 3 and 7 give 17, and an empty table
     * gives 10.
     */
    int maxOrder() {
        int count = itemsByKey.size();
        Integer max = null;
        for (int i = 0; i < count; i++) {
            int key = itemsByKey.keyAt(i);
            Item item = (Item) itemsByKey.get(key);
            int itemId = item.getId();
            if (max != null) {
                if (itemId > max.intValue()) {
                    max = Integer.valueOf(itemId);
                }
            } else {
                max = Integer.valueOf(itemId);
            }
        }

        int result;
        if (max != null) {
            result = max.intValue();
        } else {
            result = 0;
        }
        return 10 + result;
    }

    /**
     * Counts the items whose section equals group, by a full scan.
     */
    int countMatching(int group) {
        int matches = 0;
        int count = itemsByKey.size();
        for (int i = 0; i < count; i++) {
            int key = itemsByKey.keyAt(i);
            Item item = (Item) itemsByKey.get(key);
            if (item.group == group) {
                matches++;
            }
        }
        return matches;
    }

    int size() {
        return markersByOrder.size();
    }

    /**
     * Looks the argument up as a marker's caller index and returns that marker's sequence number,
     * or -1.
     */
    int markerIndex(int markerSeq) {
        Marker marker = (Marker) markersByIndex.get(markerSeq);
        if (marker != null) {
            return marker.order;
        }
        return -1;
    }

    /**
     * The reverse lookup: takes a sequence number and returns the marker's caller-given index, or
     * -1.
     */
    int markerOrder(int markerIndex) {
        Marker marker = (Marker) markersByOrder.get(markerIndex);
        if (marker != null) {
            return marker.index;
        }
        return -1;
    }

    /**
     * Applies the same CharSequence filter as findText, looked up by id instead.
     */
    CharSequence getText(int id) {
        Object value = getValue(id);
        if (!(value instanceof CharSequence)) {
            value = null;
        }
        return (CharSequence) value;
    }

    /**
     * Carries the caller id and payload of an item; getKey is the id boxed for the id map.
     */
    abstract static class BaseItem {

        private final int id;
        private final Object payload;

        BaseItem(int id, Object payload) {
            this.id = id;
            this.payload = payload;
        }

        int getId() {
            return this.id;
        }

        Integer getKey() {
            return Integer.valueOf(MarkerTable.identity(this.id));
        }

        Object getPayload() {
            return this.payload;
        }
    }

    /**
     * An item placed at section group and row seq; key packs the two for itemsByKey.
     */
    private static final class Item extends BaseItem {

        private final int group;
        private int seq;

        Item(int id, int group, int seq, Object payload) {
            super(id, payload);
            this.group = group;
            this.seq = seq;
        }

        int key() {
            return MarkerTable.combineKeys(this.group, this.seq);
        }
    }

    private static final class Marker {

        private final int index;
        private int order;
        private final Object value;

        Marker(int index, int order, Object value) {
            this.index = index;
            this.order = order;
            this.value = value;
        }
    }
}
