package app.status;

/**
 * Interface for objects that perform a test for a condition.
 */
public interface ResultPredicate {

    /**
     * Tests if the predicate's condition is met.
     * @return True if condition is met, false otherwise
     */
    boolean check();
}
