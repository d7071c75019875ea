/*
 * Five button positions: two on the left, two on the right, and one center.
 */
package app.capability;

public enum ButtonPosition {

    LEFT_1,

    LEFT_2,

    RIGHT_1,

    RIGHT_2,

    CENTER,
}
