/*
 * Mutable label rectangle edges together with a visibility flag.
 */
package com.lanteza.meter;

final class LabelBounds {
    boolean visible;
    float top;
    float left;
    float right;
    float bottom;

    LabelBounds() {
    }
}
