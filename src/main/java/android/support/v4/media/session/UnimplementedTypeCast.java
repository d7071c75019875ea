package android.support.v4.media.session;

/**
 * The cast check that the compiler left where a listener set is iterated whose listener type
 * nothing implements: handing it an element always fails.
 */
public final class UnimplementedTypeCast {

    private UnimplementedTypeCast() {
    }

    public static void cast(Object listener) {
        throw new ClassCastException(String.valueOf(listener));
    }
}
