/*
 * Configures a styled text view as a button: centered, all-caps text in the button text color,
 * with the font from getFont(17, true) and a minimum width of 100 dp.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;

final class StyledButton extends StyledTextView
{
    StyledButton(Context context)
    {
        super(context);

        init(context);
    }

    //region Init

    private void init(Context context)
    {
        setGravity(Gravity.CENTER);
        applyStyle(AppUtils.getFont(17, true));
        setMinimumWidth(AppUtils.dpToPx(100));
        setTextColor(ColorRes.buttonText);
        setAllCaps(true);
    }

    //endregion
}
