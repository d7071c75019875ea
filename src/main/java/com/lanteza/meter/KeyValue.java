/*
 * Holds a string key and value pair; only the key has a getter.
 */
package com.lanteza.meter;

final class KeyValue {
    private String key;
    private String value;

    KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return this.key;
    }
}
