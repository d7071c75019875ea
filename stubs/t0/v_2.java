/* Stand-in for a WorkManager work request, which no served package of this build holds. */
package t0;

/**
 * A work request that an OutcomeListener hears about.
 */
public class v_2 {
}
