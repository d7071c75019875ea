/*
 * Keeps options identified by integer ids, each with an order position and an optional value,
 * usually text. Two SparseArrays index the same entries, one by id and one by order. add and
 * addWithValue append at the next order, and refresh sorts all entries by their text with the
 * app's collator and renumbers them from 0. Lookups by a missing id or position give -1 or null.
 * Adding an id twice replaces it in the id index while both entries stay in the order index, so
 * size counts both.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class OptionList {

    private final SparseArray entriesById;
    private final SparseArray entriesByOrder;
    /**
     * Starts at -1 so the first entry gets order 0. reindex does not change it, so after three
     * adds and a refresh the next add still gets order 3.
     */
    private int lastOrder;
    private String title;

    private OptionList() {
        entriesById = new SparseArray();
        entriesByOrder = new SparseArray();
        lastOrder = -1;
    }

    static OptionList create() {
        return new OptionList();
    }

    /**
     * Both keys are the numbers themselves.
     */
    private static int idKey(int id) {
        return id;
    }

    private static int orderKey(int order) {
        return order;
    }

    // Sorts the entries by their text and renumbers their order.
    private void reindex() {
        // Entries are gathered from the id index.
        ArrayList entries = new ArrayList();
        int count = this.entriesById.size();
        for (int i = 0; i < count; ++i) {
            int key = this.entriesById.keyAt(i);
            OrderedEntry entry = (OrderedEntry) this.entriesById.get(key);
            entries.add(entry);
        }
        int index = 0;
        int size = entries.size();
        // Every entry leaves both indexes before reinsertion, so no old order key can remain.
        while (index < size) {
            OrderedEntry entry = (OrderedEntry) entries.get(index);
            this.entriesById.remove(entry.getKey());
            this.entriesByOrder.remove(entry.getOrder());
            ++index;
        }
        // A null value sorts as an empty string.
        Collections.sort(entries, new TitleComparator());
        int order = 0;
        size = entries.size();
        while (order < size) {
            OrderedEntry entry = (OrderedEntry) entries.get(order);
            // For example, values "b", "a" and "c" added in that order end up with orders 1, 0 and
            // 2.
            entry.order = order;
            this.entriesById.put(entry.getKey(), entry);
            this.entriesByOrder.put(entry.getOrder(), entry);
            ++order;
        }
    }

    void add(int id) {
        this.addWithValue(id, (Object) null);
    }

    void addWithValue(int id, Object value) {
        this.lastOrder = 1 + this.lastOrder;
        OrderedEntry orderedEntry = new OrderedEntry(id, this.lastOrder, value);
        this.entriesById.put(orderedEntry.getKey(), orderedEntry);
        this.entriesByOrder.put(orderedEntry.getOrder(), orderedEntry);
    }

    void addText(int id, CharSequence text) {
        this.addWithValue(id, text);
    }

    /**
     * Gives -1 when no entry has this position.
     */
    int idAt(int position) {
        int key = OptionList.orderKey(position);
        OrderedEntry orderedEntry = (OrderedEntry) this.entriesByOrder.get(key);
        if (orderedEntry != null) {
            return orderedEntry.getId();
        }
        return -1;
    }

    Object valueById(int id) {
        int key = idKey(id);
        BaseEntry baseEntry = (BaseEntry) this.entriesById.get(key);
        if (baseEntry != null) {
            return baseEntry.getValue();
        }
        return null;
    }

    Object valueAt(int position) {
        int key = OptionList.orderKey(position);
        OrderedEntry orderedEntry = (OrderedEntry) this.entriesByOrder.get(key);
        if (orderedEntry != null) {
            return orderedEntry.getValue();
        }
        return null;
    }

    /**
     * Gives null for an empty list, and otherwise the largest id in the order index.
     */
    Integer maxId() {
        int count = this.entriesByOrder.size();
        Integer maximum = null;
        for (int i = 0; i < count; ++i) {
            int key = this.entriesByOrder.keyAt(i);
            OrderedEntry orderedEntry = (OrderedEntry) this.entriesByOrder.get(key);
            if (maximum == null || orderedEntry.getId() > maximum.intValue()) {
                maximum = orderedEntry.getId();
            }
        }
        return maximum;
    }

    int size() {
        return this.entriesByOrder.size();
    }

    int orderOf(int id) {
        int key = OptionList.idKey(id);
        OrderedEntry orderedEntry = (OrderedEntry) this.entriesById.get(key);
        if (orderedEntry != null) {
            return orderedEntry.order;
        }
        return -1;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void refresh() {
        this.reindex();
    }

    /**
     * Gives null when the value is missing or isn't text.
     */
    CharSequence textById(int id) {
        Object value = this.valueById(id);
        if (value instanceof CharSequence) {
            return (CharSequence) value;
        }
        return null;
    }

    CharSequence textAt(int position) {
        Object value = this.valueAt(position);
        if (value instanceof CharSequence) {
            return (CharSequence) value;
        }
        return null;
    }

    String getTitle() {
        return this.title;
    }

    abstract static class BaseEntry {

        private final int id;
        private final Object value;

        BaseEntry(int id, Object value) {
            this.id = id;
            this.value = value;
        }

        int getId() {
            return this.id;
        }

        Integer getKey() {
            return OptionList.idKey(this.id);
        }

        Object getValue() {
            return this.value;
        }
    }

    private static final class OrderedEntry extends BaseEntry {

        /**
         * Not final because reindex rewrites it.
         */
        private int order;

        OrderedEntry(int id, int order, Object value) {
            super(id, value);
            this.order = order;
        }

        int getOrder() {
            return OptionList.orderKey(this.order);
        }
    }

    private static final class TitleComparator
            implements Comparator {

        /**
         * Shared by all comparators; each new one reloads it from AppUtils.
         */
        private static Collator collator;

        TitleComparator() {
            collator = AppUtils.getCollator();
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareEntries((BaseEntry) first, (BaseEntry) second);
        }

        /**
         * Compares the values' text with the collator, so the order follows the collator's rules
         * rather than raw character codes.
         */
        public int compareEntries(BaseEntry first, BaseEntry second) {
            String firstText = first.value == null ? "" : first.value.toString();
            String secondText = second.value == null ? "" : second.value.toString();
            return collator.compare(firstText, secondText);
        }
    }
}
