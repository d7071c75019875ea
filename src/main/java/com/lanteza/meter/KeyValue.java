package com.lanteza.meter;

/**
 * Key and value are set once in the constructor and nothing here changes them.
 */
final class KeyValue {
    private String key;
    private String value;

    KeyValue(String str, String str2) {
        this.key = str;
        this.value = str2;
    }

    String getKey() {
        return this.key;
    }
}
