/*
 * Shows the in-app help as a local HTML page in a WebView, choosing the page by the supported UI
 * language. Link taps go first to the app's launch-query handler; other web links open in an
 * external viewer, and anything else loads in place. An anchor passed in the launching intent is
 * read in onContentReady and applied on resume through JavaScript, once. A menu item reloads the
 * page to return to its top.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class HelpActivity extends MeterActivity {
    /**
     * Intent wrapper that launches this activity and reads the optional anchor extra under a
     * prefixed key.
     */
    static final class HelpIntent extends ActivityIntent {
        HelpIntent() {
            super(HelpActivity.class);
        }

        HelpIntent(Intent intent) {
            super(intent);
        }

        String getAnchor() {
            return getIntent().getStringExtra(prefixKey("anchor"));
        }
    }

    private String anchor;
    private WebView webView;

    private void scrollToAnchor() {
        // Quote the anchor as a JS string literal so it cannot break out of the script
        String script = AppUtils.format("location.hash = %s", JSONObject.quote(this.anchor));
        if (AppUtils.isNotEmpty(script)) {
            this.webView.evaluateJavascript(script, null);
        }
        // Cleared so later resumes do not scroll again, because onResumeState only schedules a
        // scroll while an anchor is set.
        this.anchor = null;
    }

    private String getHelpPage() {
        char c;
        String language = LanguageManager.getSupportedLanguage();
        // Matches by hash code, then confirms with equals; 65535 marks no match. "en" gets its own
        // marker yet still falls to the default, so English and any unlisted language load
        // help_en.html. For example, "es" hashes to 3246, matches no case, and returns
        // help_en.html.
        switch (language.hashCode()) {
            case 3201:
                if (language.equals("de")) {
                    c = 0;
                    break;
                }
                c = 65535;
                break;
            case 3241:
                if (language.equals("en")) {
                    c = 2;
                    break;
                }
                c = 65535;
                break;
            case 3276:
                if (language.equals("fr")) {
                    c = 3;
                    break;
                }
                c = 65535;
                break;
            case 3371:
                if (language.equals("it")) {
                    c = 4;
                    break;
                }
                c = 65535;
                break;
            case 3383:
                if (language.equals("ja")) {
                    c = 5;
                    break;
                }
                c = 65535;
                break;
            default:
                c = 65535;
                break;
        }
        switch (c) {
            case 0:
                return "help_de.html";
            case 3:
                return "help_fr.html";
            case 4:
                return "help_it.html";
            case 5:
                return "help_ja.html";
            default:
                return "help_en.html";
        }
    }

    private void loadHelp() {
        String page = getHelpPage();
        EmailTemplate template = new EmailTemplate(page);
        // The base URL resolves relative links and resources against the assets root folder; the
        // HTML comes from an EmailTemplate built from the page name.
        this.webView.loadDataWithBaseURL("file:///android_asset/root/", template.getText(), "text/html", "UTF-8", null);
    }

    @Override
    View createContentView() {
        try {
            this.webView = new WebView(getThisContext());
            // JavaScript must be on for the location.hash script in scrollToAnchor to run.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setWebViewClient(new WebViewClient() {
                private boolean handleUrl(String url) {
                    if (MeterApplication.processLaunchQuery(url, Feature.Help, HelpActivity.this, null)) {
                        return true;
                    }
                    // Returning false lets the WebView load non-web URLs itself; the "http" prefix
                    // also matches https.
                    if (!url.startsWith("http")) {
                        return false;
                    }
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    // NEW_TASK opens the external viewer in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.openExternalUrl(HelpActivity.this, intent, url);
                    return true;
                }

                // Both the string overload and the request overload go to handleUrl, so whichever
                // callback the platform uses gives the same result.
                @Override // android.webkit.WebViewClient
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }

                @Override // android.webkit.WebViewClient
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl().toString());
                }
            });
            loadHelp();
            return this.webView;
        } catch (Exception ex) {
            AppUtils.logError(getThisContext(), ex);
            return new View(getThisContext());
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        HelpIntent intent = new HelpIntent(getIntent());
        this.anchor = intent.getAnchor();
        setTitle(AppUtils.getString("Help"));
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        // The scroll runs in the callback passed to requestAdLoad rather than directly; the anchor
        // was set earlier in onContentReady.
        if (AppUtils.isNotEmpty(this.anchor)) {
            requestAdLoad(1.5d, new DelayedTaskQueue.Callback() {
                @Override // com.lanteza.meter.DelayedTaskQueue.Callback
                void onResult(Object result) {
                    HelpActivity.this.scrollToAnchor();
                }
            });
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu item reloads the help page, which drops any hash and shows the page from the
        // top.
        MenuItem item = menu.add(AppUtils.getString("HelpTop"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override // android.view.MenuItem.OnMenuItemClickListener
            public boolean onMenuItemClick(MenuItem menuItem) {
                HelpActivity.this.loadHelp();
                return true;
            }
        });
        return true;
    }
}
