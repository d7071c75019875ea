package com.ralrevio.crux.display;

/**
 * A field that a display page shows.
 */
public interface ICruxDefn {
}
