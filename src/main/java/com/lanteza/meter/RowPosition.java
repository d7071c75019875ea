package com.lanteza.meter;

/**
 * A row of a table: its section, and its row within that section.
 */
final class RowPosition {
    private final int section;
    private final int row;

    RowPosition(int section, int row) {
        this.section = section;
        this.row = row;
    }

    int getSection() {
        return section;
    }

    int getRow() {
        return row;
    }
}
