/*
 * Frame layout whose measure pass survives a NullPointerException or IllegalStateException from
 * the standard FrameLayout measure. If both specs bound the size, it takes the spec sizes;
 * otherwise it rethrows as AppException naming the owner and the specs.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.FrameLayout;

class ContentLayout extends FrameLayout {

    /**
     * Captured once at construction, so the error message names the owner as it was when the
     * layout was created.
     */
    private final String owner = AppUtils.describeOwner();

    ContentLayout(Context context) {

        super(context);
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {

        try {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } catch (NullPointerException | IllegalStateException exn) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

            // For example, width EXACTLY 400 and height AT_MOST 800 give a measured size of 400 by
            // 800. UNSPECIFIED on either side leaves no size to fall back to, so the exception is
            // wrapped and thrown.
            if ((widthSpecMode == MeasureSpec.EXACTLY || widthSpecMode == MeasureSpec.AT_MOST) &&
                    (heightSpecMode == MeasureSpec.EXACTLY || heightSpecMode == MeasureSpec.AT_MOST)) {

                // Both dimensions are bounded, so fall back to the spec sizes

                setMeasuredDimension(
                        MeasureSpec.getSize(widthMeasureSpec),
                        MeasureSpec.getSize(heightMeasureSpec));

            } else {

                String message = AppUtils.format("ABFrameLayout.onMeasure, exception %s, owner %s, measureSpecs %s",
                        exn.toString(), owner, AppUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec));

                throw new AppException(message, exn);
            }

        }

    }
}
