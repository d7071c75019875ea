package resources;

/** Holds a single resource id. */
public abstract class Resources2 {

    /**
     * A compile-time constant, so callers get this value inlined.
     */
    public static final int resourceId = 0x7f0700ae;

}
