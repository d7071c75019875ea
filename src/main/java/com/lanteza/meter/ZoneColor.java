package com.lanteza.meter;

/**
 * The colour of a zone. None is the colour of a session that no zone has set yet.
 */
enum ZoneColor {
    None(0),
    Red(1),
    Orange(2),
    Yellow(3),
    Green(4),
    Blue(5),
    Violet(6),
    Gray(7),
    BackgroundGray(8),
    Transparent(9);

    private final int id;

    ZoneColor(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }
}
