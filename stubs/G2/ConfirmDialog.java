/* Stand-in for Firebase Crashlytics internals, which no registry serves. */
package G2;

/**
 * A source of breadcrumbs.
 */
public interface ConfirmDialog {

    void registerReceiver(Activity2 receiver);
}
