/*
 * Two parallel lists of labels and values, kept the same length so that index i pairs a label with
 * its value.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class TextPairList {


    private final ArrayList labels = new ArrayList<>();
    private final ArrayList values = new ArrayList<>();

    void add(String label, String value) {


        // A null or empty label becomes " ", while the value is stored as given, null included.
        if (label == null || label.isEmpty()) {

            // Empty labels are stored as a single space
            label = " ";
        }

        labels.add(label);
        values.add(value);

    }


    ArrayList getLabels() {

        return labels;
    }


    ArrayList getValues() {

        return values;
    }
}
