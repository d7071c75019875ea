package com.lanteza.meter;

/**
 * What a graph's horizontal axis runs along: clock time, running time or distance. The id is the
 * stored value and the row id of the column tables.
 */
enum StatsColumn {
    None(0),
    Time(1),
    RunTime(2),
    Distance(3);

    private final int id;

    StatsColumn(int id) {
        this.id = id;
    }

    /**
     * None for an unknown id.
     */
    static StatsColumn fromId(int id) {
        for (StatsColumn column : values()) {
            if (column.id == id) {
                return column;
            }
        }
        return None;
    }

    int getId() {
        return id;
    }
}
