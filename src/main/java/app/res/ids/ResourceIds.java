/*
 * Holds one fixed resource id constant.
 */
package app.res.ids;

public abstract class ResourceIds
{
    public static final int resourceId = 2131099746;
}
