/*
 * Shows news in a WebView. It posts a JSON body to a news URL carrying stats, display mode, the
 * dismissal kind and, if the product catalog is loaded, purchase data. It then reacts to page
 * loads, errors and app-command links. Catalog loading runs alongside the page: its success or
 * failure notifications clear purchaseRequired, push purchase data into the page and resume any
 * purchase link tapped meanwhile. Tab and command links wait in pendingUrl and are opened either
 * at once or from onStopState after a modal screen finishes.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OldNewsActivity extends MeterActivity {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Read from the intent in onBeforeCreate; when true, the query carries flash=1 and load errors
     * show no dialog.
     */
    private boolean flash;
    private String dismissalKind;

    /**
     * Finishes a purchase link once the catalog attempt is over. With products loaded, a modal
     * screen is finished, leaving the link for openPendingUrl in onStopState; a non-modal screen
     * opens the link at once. Otherwise it shows a failure dialog and drops the link. It does
     * nothing when no link is pending.
     */
    private void handlePendingPurchase() {
        if (pendingUrl == null) {
            return;
        }
        if (ProductCatalog.isLoaded()) {
            if (isModal()) {
                finish();
            } else {
                openPendingUrl();
            }
        } else {
            FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
            dialog.setTitle(AppUtils.getString("LoadAvailablePurchasesFailedTitle"));
            dialog.setMessage(AppUtils.getString("LoadAvailablePurchasesFailedMessage"));
            dialog.setPositiveButton(AppUtils.getString("OK"));
            dialog.show();
            pendingUrl = null;
        }
    }

    // Closes the screen unless the page has flagged itself as loaded.
    private void checkWebPageLoaded() {
        if (isModal()) {
            try {
                // evaluateJavascript hands back the value JSON-encoded, so a string "1" arrives
                // quoted and is unquoted before the check; null or any other value dismisses.
                webView.evaluateJavascript("lantezaWebPageLoaded", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value == null || !AppUtils.unquote(value).equals("1")) {
                            dismissNews();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                // When evaluateJavascript throws, the value is routed through a javascript: URL to
                // the android bridge's onData, which applies the same "1" rule.
                ApplicationLog.logFormatted("NewsActivity checkWebPageLoaded", "exception, %s", e.toString());
                webView.loadUrl("javascript:android.onData(lantezaWebPageLoaded)");
            }
        }
    }

    private void dismissNews() {
        finish();
    }

    /**
     * Returns null when the request body is null or when building the WebView throws;
     * createContentView then adds no page. isUpdate is sent as the check query parameter.
     */
    private WebView createWebView(boolean isFlash, boolean isUpdate, String kind) {
        WebView view = null;
        NewsRequest request = buildNewsRequest(isFlash, isUpdate, kind);
        if (request.body != null) {
            WebViewClient client = new android.webkit.WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    // Once the page finishes, the bar may hide, purchase data is pushed if ready,
                    // and after requestAdLoad (given 7.0) completes, the page-loaded flag is
                    // checked.
                    pageLoading = false;
                    updateProgressVisibility();
                    sendPurchaseUpdate();
                    requestAdLoad(7.0, new AsyncRunner.DoneCallback() {
                        @Override
                        void onResult(Object o) {
                            checkWebPageLoaded();
                        }
                    });
                }

                private void handleError(String description) {
                    pageLoading = false;
                    updateProgressVisibility();
                    if (AppUtils.isNotBlank(description)) {
                        ApplicationLog.logFormatted("NewsActivity onReceivedError", "error, %s", description);
                    } else {
                        ApplicationLog.logLine("NewsActivity onReceivedError");
                    }
                    // No dialog for flash news or when there is no window. The message gets ":
                    // description" appended and a final period if missing; for example, the
                    // description "timeout" yields the news error text followed by ": timeout.".
                    if (!flash && getWindow() != null) {
                        String message = AppUtils.getString("CannotDisplayNews");
                        if (AppUtils.isNotBlank(description)) {
                            message = message.concat(AppUtils.format(": %s", description));
                        }
                        if (!message.endsWith(".")) {
                            message = message.concat(".");
                        }
                        final String text = message;
                        postActivityAction(new ActivityAction() {
                            @Override
                            void runOn(MeterActivity activity) {
                                FadingAlertDialog dialog = new FadingAlertDialog(activity);
                                dialog.setTitle(AppUtils.getString("News"));
                                dialog.setMessage(text);
                                dialog.setPositiveButton(AppUtils.getString("OK"));
                                dialog.show();
                            }
                        });
                    }
                }

                // Handles the app commands that the news page links to.
                private boolean handleUrl(String url) {
                    // appCmdDismiss and appCmdPurchase both contain "appCmd", so they must be
                    // tested before the general appTab/appCmd branch, or they would be opened as
                    // plain commands.
                    if (url.contains("appCmdDismiss")) {
                        dismissNews();
                        return true;
                    } else if (url.contains("appCmdPurchase")) {
                        pendingUrl = url;
                        // While products are still loading, a progress dialog is shown and the
                        // link waits for onProductsLoaded or onProductsLoadFailed to call
                        // handlePendingPurchase.
                        if (purchaseRequired) {
                            upgradeDialog = new CancellableProgressDialog(getThisContext());
                            upgradeDialog.setTitle(AppUtils.getString("UpgradeTitle"));
                            upgradeDialog.show();
                        } else {
                            handlePendingPurchase();
                        }
                        return true;
                    } else if (url.contains("appTab") || url.contains("appCmd")) {
                        pendingUrl = url;
                        if (isModal()) {
                            dismissNews();
                        } else {
                            openPendingUrl();
                        }
                        return true;
                    }
                    // Returning false lets the WebView load any other URL itself.
                    return false;
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    handleError(description);
                }

                @Override
                public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // HTTP status failures of the page itself are reported like load errors, e.g.
                    // "500 - Internal Server Error".
                    if (request.isForMainFrame()) {
                        handleError(AppUtils.format("%s - %s", errorResponse.getStatusCode(), errorResponse.getReasonPhrase()));
                    }
                }


                // Both overloads route to handleUrl, so old and new WebView callbacks treat links
                // the same way.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only main-frame failures count; a failed subresource of the page is ignored.
                    if (request.isForMainFrame()) {
                        handleError(error.getDescription().toString());
                    }
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl().toString());
                }

            };
            try {
                WebView webView = new WebView(getThisContext());
                // JavaScript must be on for the page script, the evaluateJavascript calls and the
                // android bridge.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.postUrl(request.url, request.body);
                webView.setWebViewClient(client);
                // Exposed to page script as "android"; onData is the fallback target for
                // checkWebPageLoaded and dismisses unless it gets "1".
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void onData(String serializedData) {
                        if (serializedData == null || !AppUtils.unquote(serializedData).equals("1")) {
                            dismissNews();
                        }
                    }
                }, "android");
                view = webView;
            } catch (Exception e) {
                AppUtils.reportError(getThisContext(), e);
            }
        }
        return view;
    }

    /**
     * Does the same clean-up as onProductsLoaded but pushes no purchase data.
     * handlePendingPurchase then decides by whether the catalog reports loaded.
     */
    private void onProductsLoadFailed() {
        if (upgradeDialog != null) {
            upgradeDialog.releaseContext();
            upgradeDialog = null;
        }
        purchaseRequired = false;
        updateProgressVisibility();
        handlePendingPurchase();
    }

    private void onProductsLoaded() {
        if (upgradeDialog != null) {
            upgradeDialog.releaseContext();
            upgradeDialog = null;
        }
        purchaseRequired = false;
        updateProgressVisibility();
        sendPurchaseUpdate();
        handlePendingPurchase();
    }

    /**
     * The query carries flash and check as 0 or 1, the language, product code, a hash of the
     * instance id, and the id itself only when present. A missing id is hashed as an empty string.
     * For example, flash=true and check=false with no id give
     * "...?flash=1&check=0&lang=...&product=...&hash=...&version=2".
     */
    private static NewsRequest buildNewsRequest(boolean flash, boolean check, String dismissal) {
        String instanceId = AppUtils.appInstanceId != null ? AppUtils.appInstanceId : "";
        String product = AppUtils.getProductCode();
        String hash = HashUtils.createHash(instanceId, new String(new char[]{'N', 'E', 'W', 'S', '_', 'H', 'A', 'S', 'H', '_', 'K', 'E', 'Y'}));
        String url = AppUtils.format("https://%s/news-1/?flash=%d&check=%d&lang=%s%s&product=%s&hash=%s&version=2", AppUtils.getNewsHost(),
                flash ? 1 : 0,
                check ? 1 : 0,
                LanguageManager.getSupportedLanguage(),
                !instanceId.isEmpty() ? AppUtils.format("&app-instance-id=%s", instanceId) : "",
                product,
                hash);
        Map<String, String> postData = Analytics.buildStatsMap();
        // Dark mode and night mode both add navBarIsBlack "1"; otherwise this method adds no such
        // key.
        if (AppUtils.isDarkMode()) {
            postData.put("navBarIsBlack", "1");
        } else if (AppUtils.isNightMode()) {
            postData.put("navBarIsBlack", "1");
        }
        postData.put("dismissalKind", dismissal);
        JSONObject root = new JSONObject(postData);
        // Purchase data is attached only when the catalog is loaded and the JSON has entries. A
        // JSONException from put is ignored, so the request still goes out without it.
        if (ProductCatalog.isLoaded()) {
            JSONObject productObj = PurchaseManager.buildPurchaseJson();
            if (productObj.length() > 0) {
                try {
                    root.put("purchase", productObj);
                } catch (JSONException e) {
                }
            }
        }
        byte[] bytes = AppUtils.toUtf8Bytes(root.toString());
        return new NewsRequest(url, bytes);
    }

    private void openPendingUrl() {
        if (pendingUrl != null) {
            // pendingUrl is cleared before processing so the link is handled once, even if this
            // runs again from onStopState after handleUrl already opened it.
            String url = pendingUrl;
            pendingUrl = null;
            MeterApplication.processLaunchQuery(url, Feature.News, this, productLoader);
        }
    }

    private void sendPurchaseUpdate() {
        // Runs at most once per activity and needs the WebView, a finished page and a loaded
        // catalog. It is tried from both onPageFinished and onProductsLoaded, and whichever comes
        // second sends the data.
        if (!purchaseSent && webView != null && !pageLoading && ProductCatalog.isLoaded()) {
            // The typeof check keeps a page without LantezaPurchaseUpdate from raising a script
            // error.
            String js = AppUtils.format("if (typeof LantezaPurchaseUpdate == 'function') {var lantezaPurchase = %s; var systemName = 'Android'; LantezaPurchaseUpdate(lantezaPurchase);}", PurchaseManager.getPurchaseJsonString());
            try {
                webView.evaluateJavascript(js, null);
            } catch (IllegalStateException e) {
                ApplicationLog.logFormatted("NewsActivity sendPurchase", "exception, %s", e.toString());
                // Fallback when evaluateJavascript throws; purchaseSent is set either way.
                webView.loadUrl("javascript:" + js);
            }
            purchaseSent = true;
        }
    }

    private static void recordNewsRead() {
        // Stores the current UTC time as the news-read time on the meter row with key 1, and the
        // news announced as the last one read, so that it is not shown again.
        SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE meter SET newsReadTime=? WHERE key=1");
        stmt.bindUtcDate(Timestamp.now());
        stmt.stepWithRetry(false);
        stmt.deactivate();
        AppPropertiesStore.setNewsId(AppPropertiesStore.getInt("newsAvailableID"));
    }

    private void updateProgressVisibility() {
        if (progressBar != null) {
            // For example, a finished page with the catalog still loading keeps the bar shown.
            progressBar.setVisibility(pageLoading || purchaseRequired ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    View createContentView() {
        // Without WebView support, or if creation fails, the screen is an empty container with no
        // progress bar.
        ViewGroup container = new ContentLayout(getThisContext());
        if (AppUtils.isWebViewSupported()) {
            webView = createWebView(flash, false, dismissalKind);
            if (webView != null) {
                // The bar sits centred over a full-size WebView.
                container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                progressBar = new ProgressBar(getThisContext());
                container.addView(progressBar, params);
            }
        }
        if (isModal()) {
            setToolbarEnabled(false);
        }
        return container;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.getString("News"));
        // The same listener handles both catalog notifications and is unsubscribed in onDestroy.
        productListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object params) {
                switch (name) {
                    case "ProductLoadProductDataSucceededNotification":
                        onProductsLoaded();
                        break;
                    case "ProductLoadProductDataFailedNotification":
                        onProductsLoadFailed();
                        break;
                }
            }
        };
        EventHub.subscribe("ProductLoadProductDataSucceededNotification", productListener);
        EventHub.subscribe("ProductLoadProductDataFailedNotification", productListener);
        // pageLoading stays true until onPageFinished or an error clears it, which keeps
        // sendPurchaseUpdate from running early.
        pageLoading = true;
        if (AppUtils.isWebViewSupported()) {
            productLoader = new ProductLoader(getThisContext());
            // Loading starts only when the catalog is not already loaded; otherwise
            // purchaseRequired stays false and the bar follows the page alone.
            if (!purchaseSent && !ProductCatalog.isLoaded()) {
                purchaseRequired = true;
                ProductCatalog.loadProducts(false);
            }
        }
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        NewsIntentArgs args = new NewsIntentArgs(getIntent());
        flash = args.isFlash();
        dismissalKind = args.getDismissalKind();
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        // The show event, screen log and news-read record are made only on a resume during
        // creation, so later resumes are not counted again.
        if (isCreating()) {
            Analytics.trackEvent("news-show");
            EventLoggerStubs.logScreen("ab_news_show");
            recordNewsRead();
            if (!AppUtils.isWebViewSupported()) {
                AppUtils.showUnsupported(getThisContext());
            }
        }
    }

    @Override
    void onStopState() {
        super.onStopState();
        openPendingUrl();
    }

    @Override
    protected void onDestroy() {
        // The loader, listener, dialog and pending link are released first; the pending link is
        // dropped here, not opened. The WebView is stopped, detached from its parent and destroyed
        // before super.onDestroy.
        if (productLoader != null) {
            productLoader.release();
            productLoader = null;
        }
        if (productListener != null) {
            EventHub.unsubscribeAll(productListener);
            productListener = null;
        }
        pendingUrl = null;
        if (upgradeDialog != null) {
            upgradeDialog.releaseContext();
            upgradeDialog = null;
        }
        if (webView != null) {
            webView.stopLoading();
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        updateProgressVisibility();
        AppUtils.resetLaunchState();
    }

    /**
     * Pairs the news URL with the UTF-8 JSON POST body built by buildNewsRequest.
     */
    private static class NewsRequest {
        private final String url;
        private final byte[] body;

        NewsRequest(String url, byte[] body) {
            this.url = url;
            this.body = body;
        }
    }

    /**
     * pageLoading and purchaseRequired drive the progress bar. purchaseSent keeps purchase data
     * from being pushed twice. pendingUrl holds a tapped app link until it is opened or dropped.
     */
    private boolean pageLoading;
    private boolean purchaseRequired;
    private boolean purchaseSent;
    private String pendingUrl;
    private NotificationListener productListener;
    private ProductLoader productLoader;
    private CancellableProgressDialog upgradeDialog;


    /**
     * Reads the intent extras under keys passed through prefixKey. isFlash defaults to false, and
     * getDismissalKind gives null when the extra is absent.
     */
    static final class NewsIntentArgs extends MeterActivity.ActivityIntent {
        NewsIntentArgs(Intent intent) {
            super(intent);
        }

        String getDismissalKind() {
            return getIntent().getStringExtra(prefixKey("dismissalKind"));
        }

        boolean isFlash() {
            return getIntent().getBooleanExtra(prefixKey("isFlash"), false);
        }
    }
}
