package android.support.v4.media.session;

/**
 * Minified cast check that the compiler left where a listener set is iterated whose listener type
 * nothing implements: handing it an element always fails.
 */
public final class b_2 {

    private b_2() {
    }

    public static void a(Object listener) {
        throw new ClassCastException(String.valueOf(listener));
    }
}
