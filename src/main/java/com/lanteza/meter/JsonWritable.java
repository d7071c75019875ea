package com.lanteza.meter;

/**
 * What is saved as one JSON object, e.g. a stopwatch page or pane: JsonWriter.encodeArrayList
 * writes each element of a list through it, and the owner reads it back from the same keys.
 */
interface JsonWritable {

    void writeTo(JsonWriter writer);

    void readFrom(JsonValueReader reader);
}
