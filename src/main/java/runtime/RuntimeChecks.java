/*
 * Static helpers that throw NullPointerException for null values, naming the parameter or
 * expression, and that compare two possibly null objects.
 */
package runtime;

/**
 * Null and equality checks.
 */
public final class RuntimeChecks {

    private RuntimeChecks() {
    }

    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal, and a null first value never equals a non-null one. Otherwise
        // first.equals(second) decides.
        return first == null ? second == null : first.equals(second);
    }
}
