/*
 * Holds one public static int constant, dimensionResId, and nothing else.
 */
package app.resources;

public abstract class AdResourceIds {
    public static final int dimensionResId = 2131296308;
}
