/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.ui;

/**
 * The ads' close images; the ads module's resources are not here, so there are none (0).
 */
public final class CloseIconIds {

    public static final int closeWhite = 0;

    public static final int closeBlack = 0;

    private CloseIconIds() {
    }
}
