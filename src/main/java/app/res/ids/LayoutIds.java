/*
 * Holds one fixed layout id constant.
 */
package app.res.ids;

public abstract class LayoutIds
{
    public static final int layoutId = 2130903436;
}
