/*
 * Holds one public static int constant, layoutResId, and nothing else.
 */
package app.resources;

public abstract class LayoutResourceIds {
    public static final int layoutResId = 2131689472;
}
