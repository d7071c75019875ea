/*
 * Keeps an ordered list of observers, each held once by identity with a retained flag. Callers
 * walk it with size and get, and can drop every unretained entry or every entry for one observer.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class ObserverList {
    private final ArrayList entries = new ArrayList();

    ObserverList() {
    }

    private static final class Entry {
        private Object observer;
        private boolean retained;

        private Entry() {
        }
    }

    /**
     * The match is by identity, not equals. Registering the same object again never adds a
     * duplicate. It can only raise retained from false to true, never lower it.
     */
    void register(Object observer, boolean retained) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.get(i);
            if (entry.observer == observer) {
                if (retained && !entry.retained) {
                    entry.retained = true;
                    return;
                }
                return;
            }
        }
        Entry entry2 = new Entry();
        entry2.observer = observer;
        entry2.retained = retained;
        entries.add(entry2);
    }

    int size() {
        return entries.size();
    }

    Object get(int index) {
        return ((Entry) entries.get(index)).observer;
    }

    /**
     * The index advances only when nothing was removed, because remove shifts the later entries
     * down one place.
     */
    void removeUnretained() {
        if (entries.isEmpty()) {
            return;
        }
        int index = 0;
        while (index < entries.size()) {
            if (!((Entry) entries.get(index)).retained) {
                entries.remove(index);
            } else {
                index++;
            }
        }
    }

    void unregister(Object observer) {
        int index = 0;
        while (index < entries.size()) {
            if (((Entry) entries.get(index)).observer == observer) {
                entries.remove(index);
            } else {
                index++;
            }
        }
    }
}
