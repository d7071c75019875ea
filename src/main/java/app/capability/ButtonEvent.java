package app.capability;

/**
 * DOWN and UP report the raw press and release; the other values are whole gestures.
 */
public enum ButtonEvent {

    /**
     * A press of the button.
     */
    PRESS,

    /**
     * The button has been pressed.
     */
    DOWN,

    /**
     * The button has been released.
     */
    UP,

    /**
     * A long press of the button.
     */
    LONG_PRESS,

    LONG_PRESS_CONTINUE,

    /**
     * A double press of the button
     */
    DOUBLE_PRESS
}
