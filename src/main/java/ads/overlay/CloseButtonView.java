/*
 * Builds a frame holding one transparent image button that serves as a close control, and sends
 * taps on either the frame or the button to the CloseListener. The icon, the padding, the button
 * size and an optional fade-in length are all read from ConfigRegistry and from the
 * BaseUpgradeHelper passed in, and sizes go through Log2.toPixels. When the configured delay is
 * positive, the button starts invisible and fades in over that many milliseconds. setHidden later
 * toggles the button's visibility and stops a fade that is still running.
 */
package ads.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.context.ContextHolder;
import app.core.ConfigRegistry;
import app.core.Logger;
import app.device.DeviceCheck;
import app.resource.Log2;
import app.resource.ResourceLog;
import app.ui.CloseIconIds;

import com.google.android.gms.internal.ads.Lf;
import com.google.android.gms.internal.ads.Uf;

public final class CloseButtonView extends FrameLayout implements View.OnClickListener {
    private final CloseListener clickListener;
    private final ImageButton closeButton;

    public CloseButtonView(
            Context context,
            BaseUpgradeHelper config,
            CloseListener closeListener) {
        super(context);
        this.clickListener = closeListener;
        // The frame and the button share this listener, so a tap anywhere in the frame closes, not
        // just a tap on the icon.
        setOnClickListener(this);

        this.closeButton = new ImageButton(context);
        applyCloseImage();
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(this);

        Logger.instance();
        int leftPadding = Log2.toPixels(context, config.paddingLeft);
        Logger.instance();
        // Top padding is fixed at zero, which is why the height computed below adds only the
        // bottom padding to the icon size.
        int topPadding = Log2.toPixels(context, 0);
        Logger.instance();
        int rightPadding = Log2.toPixels(context, config.paddingRight);
        Logger.instance();
        int bottomPadding = Log2.toPixels(context, config.paddingBottom);
        closeButton.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        closeButton.setContentDescription("Interstitial close button");

        Logger.instance();
        // Width is icon size plus left and right padding, and height is icon size plus bottom
        // padding; for example size 32 with paddings 8, 8 and 4 gives 48 by 36 before pixel
        // conversion.
        int buttonSize =
                Log2.toPixels(context, config.size + config.paddingLeft + config.paddingRight);
        Logger.instance();
        int buttonHeight = Log2.toPixels(context, config.size + config.paddingBottom);
        addView(
                closeButton,
                new FrameLayout.LayoutParams(buttonSize, buttonHeight, Gravity.CENTER));

        Lf closeButtonDelayKey = Uf.d1;
        long delayMillis = (Long) ConfigRegistry.get().getValue(closeButtonDelayKey);
        // A zero or negative delay leaves the button fully opaque, with no animation, and the
        // listener flag is never read.
        if (delayMillis <= 0) return;

        Lf configKey = Uf.e1;
        boolean useListener = (Boolean) ConfigRegistry.get().getValue(configKey);
        // The SwitchCell is built only when the flag is true; with a null listener the fade still
        // runs but nothing is told when it ends.
        SwitchCell listener = useListener ? new SwitchCell(this) : null;

        // Fade the button in over the configured delay.
        closeButton.setAlpha(0.0f);
        closeButton.animate().alpha(1.0f).setDuration(delayMillis).setListener(listener);
    }

    /**
     * Gives code in the same package access to the private button.
     */
    static ImageButton getCloseButton(CloseButtonView view) {
        return view.closeButton;
    }

    /**
     * The platform btn_dialog drawable is used unless the device check passes and the config value
     * is exactly "white" or "black"; an empty value, "default", any other string, null resources
     * or a missing drawable all fall back to it.
     */
    private final void applyCloseImage() {
        Lf closeImageKey = Uf.c1;
        String imageSource = (String) ConfigRegistry.get().getValue(closeImageKey);
        if (!DeviceCheck.isSupported()
                || TextUtils.isEmpty(imageSource)
                || "default".equals(imageSource)) {
            closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }

        Resources resources = ContextHolder.instance().getResources();
        if (resources == null) {
            closeButton.setImageResource(android.R.drawable.btn_dialog);
            return;
        }

        Drawable icon;
        try {
            if ("white".equals(imageSource))
                icon = resources.getDrawable(CloseIconIds.closeWhite);
            else if ("black".equals(imageSource))
                icon = resources.getDrawable(CloseIconIds.closeBlack);
            else icon = null;
        } catch (Resources.NotFoundException e) {
            ResourceLog.log("Close button resource not found, falling back to default.");
            icon = null;
        }

        if (icon == null) {
            closeButton.setImageResource(android.R.drawable.btn_dialog);
        } else {
            closeButton.setImageDrawable(icon);
            // Only custom icons are centred without scaling; the fallback keeps the button's
            // default scale type.
            closeButton.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    /**
     * Hiding uses GONE, so the button frees its layout space, and any running fade is cancelled
     * only when a delay is configured; showing again does not restart the fade, so the button
     * keeps the alpha it had when the fade stopped.
     */
    public final void setHidden(boolean isHidden) {
        if (isHidden) {
            closeButton.setVisibility(View.GONE);

            Lf fadeDurationKey = Uf.d1;
            if ((Long) ConfigRegistry.get().getValue(fadeDurationKey) > 0) {
                closeButton.animate().cancel();
                closeButton.clearAnimation();
            }
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onClick(View view) {
        // With a null listener, taps are ignored.
        if (clickListener != null) {
            clickListener.onClose();
        }
    }
}
