/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.resource;

import android.content.Context;
import android.util.TypedValue;

/**
 * Sizes for the ads' views.
 */
public final class Log2 {

    private Log2() {
    }

    /** Pixels of a size in density-independent pixels on this screen. */
    public static int toPixels(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
