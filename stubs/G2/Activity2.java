/* Stand-in for Firebase Crashlytics internals, which no registry serves. */
package G2;

/**
 * Receives breadcrumbs for the next crash report.
 */
public interface Activity2 {

    void handleBreadcrumb(String breadcrumb);
}
