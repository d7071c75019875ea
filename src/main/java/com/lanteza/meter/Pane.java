package com.lanteza.meter;

/**
 * A stopwatch page or pane, written to and read back from the saved page list.
 */
interface Pane extends JsonWritable {
}
