/*
 * Builds the About screen in code: a logo, version and sensor info, localized support, privacy and
 * terms links, a bottom text, an optional weather attribution image and a sources link, all in a
 * vertical LinearLayout centered inside a RelativeLayout root. createContentView makes the root
 * and shows the about view. onContentReady then sets the title, may start the sensor connector,
 * creates the logo's resetCallback, and subscribes one listener that refreshes the version text
 * and attribution image when device or attribution notifications arrive. onDestroy unsubscribes
 * that listener and drops every view reference.
 */
package com.lanteza.meter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class AboutActivity extends MeterActivity {
    /**
     * Intent helper that starts this activity through the MeterActivity.ActivityIntent base.
     */
    static final class Launcher extends MeterActivity.ActivityIntent {
        Launcher() {
            super(AboutActivity.class);
        }
    }

    /**
     * Opened when the attribution image is lifted on, either by an external viewer or by the
     * in-app web view.
     */
    private static final String ATTRIBUTION_URL = "https://weatherkit.apple.com/legal-attribution.html";

    // region Private content view

    private View createBadgeView() {
        // Shown by the logo's release handler in place of the whole about view; it holds one image
        // loaded from an asset by file name.
        ImageView imageView = new ImageView(getThisContext());

        imageView.setImageDrawable(AppUtils.loadDrawable("b2b.jpg"));

        return imageView;
    }

    /**
     * Rebuilds every child view and reassigns the view fields on each call, so a second call
     * replaces the old references; updateVersionInfo and updateAttribution run at the end to fill
     * in the new views.
     */
    private View createAboutView() {
        LinearLayout layout = new LinearLayout(getThisContext());

        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView logoView = new ImageView(getThisContext());

        logoView.setImageDrawable(AppUtils.getAppLogo());
        // A press clears attributionShown and requests a 7.0 load with resetCallback, which sets
        // attributionShown to true when it runs. On release, if that has not happened yet, the
        // badge replaces the content and a 1.0 request brings back a fresh about view; in either
        // case resetCallback is then handed to dispatchPending.
        logoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // handled stays true so the logo keeps receiving the rest of the gesture,
                // including ACTION_UP.
                boolean handled = true;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        attributionShown = false;
                        requestAdLoad(7.0, resetCallback);
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!attributionShown) {
                            showContent(createBadgeView());
                            requestAdLoad(1.0, new AsyncRunner.Callback() {
                                @Override
                                void onResult(Object data) {
                                    // showContent removed the old tree, so a new one is built and
                                    // the view fields point at it.
                                    showContent(createAboutView());
                                }
                            });
                        }

                        dispatchPending(resetCallback, null);
                        break;
                }

                return handled;
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The logo gets a 12 dp gap below it; spaceSize is then reused and reset to 16 dp for the
        // side margins of the views below.
        int spaceSize = AppUtils.dpToPx(12);

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0, 0, 0, spaceSize);
        logoView.setLayoutParams(layoutParams);
        layout.addView(logoView);

        infoView = new ThemedTextView(getThisContext());
        infoView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        spaceSize = AppUtils.dpToPx(16);
        layoutParams.setMargins(spaceSize, 0, spaceSize, 0);
        infoView.setLayoutParams(layoutParams);
        layout.addView(infoView);

        supportLink = new ThemedTextView(getThisContext());

        // All three site links share this host. Each is an anchor wrapped in HTML, which
        // Html.fromHtml turns into a span that LinkMovementMethod makes clickable.
        String siteName = AppUtils.getWebHost();
        String text = AppUtils.formatString("<html><span style=color:black><a href=\"https://%s/support\">%s</a></span></html>",
                siteName, AppUtils.getLocalizedString("TabSupport"));

        supportLink.setText(Html.fromHtml(text));
        supportLink.setMovementMethod(LinkMovementMethod.getInstance());
        supportLink.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        spaceSize = AppUtils.dpToPx(16);
        layoutParams.setMargins(spaceSize, AppUtils.dpToPx(12), spaceSize, 0);
        supportLink.setLayoutParams(layoutParams);
        layout.addView(supportLink);

        privacyLink = new ThemedTextView(getThisContext());
        text = AppUtils.formatString("<html><span style=color:black><a href=\"https://%s/privacy\">%s</a></span></html>",
                siteName, AppUtils.getLocalizedString("AboutPrivacy"));
        privacyLink.setText(Html.fromHtml(text));
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        privacyLink.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        spaceSize = AppUtils.dpToPx(16);
        layoutParams.setMargins(spaceSize, 0, spaceSize, 0);
        privacyLink.setLayoutParams(layoutParams);
        layout.addView(privacyLink);

        termsLink = new ThemedTextView(getThisContext());
        text = AppUtils.formatString("<html><span style=color:black><a href=\"https://%s/terms\">%s</a></span></html>",
                siteName, AppUtils.getLocalizedString("AboutTerms"));
        termsLink.setText(Html.fromHtml(text));
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());
        termsLink.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        spaceSize = AppUtils.dpToPx(16);
        layoutParams.setMargins(spaceSize, 0, spaceSize, 0);
        termsLink.setLayoutParams(layoutParams);
        layout.addView(termsLink);

        bottomText = new ThemedTextView(getThisContext());
        bottomText.setText(AppUtils.getLocalizedString("AboutTextBottom"));
        bottomText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        spaceSize = AppUtils.dpToPx(16);
        layoutParams.setMargins(spaceSize, AppUtils.dpToPx(12), spaceSize, 0);
        bottomText.setLayoutParams(layoutParams);
        layout.addView(bottomText);

        attributionImage = new ImageView(getThisContext());
        // Hidden until updateAttribution finds a logo, so the layout leaves no gap when none is
        // loaded.
        attributionImage.setVisibility(View.GONE);
        attributionImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts only on the lift but returns true for every event, so the whole press
                // stream stays with this view.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = AppUtils.createViewIntent(ATTRIBUTION_URL);

                    try {
                        // If no activity can handle the view intent, the page opens modally in the
                        // in-app WebViewActivity; otherwise AppUtils.openLink opens it.
                        if (intent.resolveActivity(MeterApplication.getAppContext().getPackageManager()) == null) {
                            WebViewActivity.WebViewArgs args = new WebViewActivity.WebViewArgs();

                            args.setUrl(ATTRIBUTION_URL);

                            args.setStravaLogin(true);
                            args.setModal(true);
                            args.start(getThisContext());
                        } else {
                            AppUtils.openLink(getThisContext(), intent, ATTRIBUTION_URL);
                        }
                    } catch (final ActivityNotFoundException e) {
                        // An ActivityNotFoundException from either path is reported through
                        // postActivityAction, which shows the error on the MeterActivity passed to
                        // run.
                        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                            @Override
                            void run(MeterActivity context) {
                                AppUtils.showError(context, e);
                            }
                        });
                    }
                }

                return true;
            }
        });

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // spaceSize still holds the 16 dp set for bottomText, so the image gets the same side
        // margins.
        layoutParams.setMargins(spaceSize, AppUtils.dpToPx(12), spaceSize, 0);
        attributionImage.setLayoutParams(layoutParams);
        layout.addView(attributionImage);

        sourcesLink = new ThemedTextView(getThisContext());
        // Points at the same page as the attribution image, but as a plain text link rather than
        // through the touch handler.
        text = AppUtils.formatString("<html><span style=color:black><a href=\"https://weatherkit.apple.com/legal-attribution.html\">%s</a></span></html>",
                AppUtils.getLocalizedString("AboutSources"));
        sourcesLink.setText(Html.fromHtml(text));
        sourcesLink.setMovementMethod(LinkMovementMethod.getInstance());
        sourcesLink.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        spaceSize = AppUtils.dpToPx(16);
        layoutParams.setMargins(spaceSize, 0, spaceSize, 0);
        sourcesLink.setLayoutParams(layoutParams);
        layout.addView(sourcesLink);

        // Both run after the fields are assigned: updateVersionInfo needs infoView and
        // updateAttribution needs attributionImage.
        updateVersionInfo();
        updateAttribution();

        return layout;
    }

    /**
     * Keeps a single child in the root at a time by clearing it, then adds the view centered at
     * full width with wrapped height.
     */
    private void showContent(View view) {
        rootLayout.removeAllViews();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(layoutParams);
        rootLayout.addView(view);
    }

    private void updateVersionInfo() {
        if (infoView != null) {
            StringBuilder builder = new StringBuilder();

            builder.append(AppUtils.getAppName());
            builder.append('\n');
            builder.append(AppUtils.getBuildInfo());
            builder.append('\n');
            builder.append(AppUtils.formatString(AppUtils.getLocalizedString("AboutVersionFmt"), AppUtils.getVersionName(), AppUtils.getBuildNumber()));

            boolean hasBluetooth = WahooConnector.isBtleReady();
            boolean hasANT = WahooConnector.isAntReady();

            if (hasBluetooth || hasANT) {
                builder.append('\n');

                String supportedSensors = "";

                if (hasBluetooth) {
                    supportedSensors = AppUtils.appendPart(supportedSensors, ", ", AppUtils.getLocalizedString("SensorsBluetoothType"));
                }

                if (hasANT) {
                    supportedSensors = AppUtils.appendPart(supportedSensors, ", ", AppUtils.getLocalizedString("SensorsAntPlusType"));
                }

                builder.append(supportedSensors);
            }

            builder.append('\n').append(AppUtils.getLocalizedString("AboutCopyright"));

            infoView.setText(builder.toString());
        }
    }

    /**
     * Shows the image only when a logo is available. A null result leaves the current state, so a
     * later WeatherAttributionLoadedNotification can still show it.
     */
    private void updateAttribution() {
        Drawable drawable = loadAttributionDrawable();

        if (drawable != null) {
            attributionImage.setImageDrawable(drawable);
            attributionImage.setVisibility(View.VISIBLE);
        }
    }

    private Drawable loadAttributionDrawable() {
        return WeatherAttribution.getLightLogo();
    }

    // endregion

    // region MeterActivity overrides

    @Override
    View createContentView() {
        // The root must exist before showContent is called, because showContent adds into
        // rootLayout.
        rootLayout = new RelativeLayout(getThisContext());

        showContent(createAboutView());

        return rootLayout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.getLocalizedString("TabAbout"));

        // The sensor connector only starts when the device subsystem is enabled; updateVersionInfo
        // reads its readiness.
        if (DeviceSubsystem.isEnabled()) {
            WahooConnector.start();
        }

        // Opens the utility screen modally and sets attributionShown, so the logo's release
        // handler skips the badge once this has run.
        resetCallback = new AsyncRunner.Callback() {
            @Override
            void onResult(Object data) {
                MeterActivity.ActivityIntent entry = new UtilityActivity.UtilityActivityEntry();

                entry.setModal(true);
                entry.start(getThisContext());
                attributionShown = true;
            }
        };

        // A single listener handles both events so that onDestroy can remove it with one
        // unsubscribeAll call.
        attributionListener = new NotificationListener() {
            @Override
            public void onNotification(String eventName, Object data) {
                switch (eventName) {
                    case "DeviceSubsystemStateChangedNotification":
                        updateVersionInfo();
                        break;
                    case "WeatherAttributionLoadedNotification":
                        updateAttribution();
                        break;
                }
            }
        };

        NotificationCenter.subscribe("DeviceSubsystemStateChangedNotification", attributionListener);
        NotificationCenter.subscribe("WeatherAttributionLoadedNotification", attributionListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one Notices item that opens NoticesActivity modally; returning true lets the menu
        // be shown.
        MenuItem item = menu.add(AppUtils.getLocalizedString("Notices"));

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MeterActivity.ActivityIntent entry = new NoticesActivity.NoticesEntry();

                entry.setModal(true);
                entry.start(getThisContext());

                return true;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing comes first so that no notification reaches the update methods after the
        // view fields below are cleared.
        if (attributionListener != null) {
            NotificationCenter.unsubscribeAll(attributionListener);
            attributionListener = null;
        }

        rootLayout = null;
        infoView = null;
        supportLink = null;
        privacyLink = null;
        termsLink = null;
        bottomText = null;
        sourcesLink = null;
        attributionImage = null;
        resetCallback = null;

        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        // Refreshes the version line and attribution after the base launch-state update, so they
        // reflect the state at that point.
        super.updateLaunchState();

        updateVersionInfo();
        updateAttribution();
    }

    @Override
    boolean hasCustomLayout() {
        return true;
    }

    // endregion

    // region Private data members

    private AsyncRunner.Callback resetCallback;
    private NotificationListener attributionListener;
    private RelativeLayout rootLayout;
    private ThemedTextView infoView;
    private ThemedTextView supportLink;
    private ThemedTextView privacyLink;
    private ThemedTextView termsLink;
    private ThemedTextView bottomText;
    private ThemedTextView sourcesLink;
    private ImageView attributionImage;
    /**
     * Set false on each logo press and true by resetCallback; it decides whether the release shows
     * the badge.
     */
    private boolean attributionShown;

    // endregion
}
