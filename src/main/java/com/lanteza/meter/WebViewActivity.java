/*
 * Hosts a WebView for one of three sign-in flows, chosen by boolean extras in the launching
 * intent, and loads the URL passed in the url extra. When a URL in the active flow has a scheme
 * accepted by AppUtils.isWebScheme, the activity stores that URI with
 * MeterApplication.setLaunchUri, closes itself and keeps the WebView from loading it. WebViewArgs
 * reads and writes those extras under keys built by prefixKey.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows a web page for a sign-in flow and hands the matching redirect URI
// back to the application.
public final class WebViewActivity
extends MeterActivity {

	@Override
	boolean isAllowedToRun()
	{
		return false;
	}

	@Override
	View createContentView()
	{
		final WebViewArgs intentIn = new WebViewArgs(getIntent());
		// The flags are checked in a fixed order, so if several are set, the first of the three
		// decides both the title and the URL handling.
		final boolean isTwitter = intentIn.isTwitterSignIn();
		final boolean isDailymile = intentIn.isDailymileLogin();
		final boolean isStrava = intentIn.isStravaLogin();
		WebView webView;

		// Set the page title.
		if (isTwitter)
			setTitle(AppUtils.getString("TwitterSignInWithTwitter"));
		else if (isDailymile)
			setTitle(AppUtils.getString("DailymileLogin"));
		else if (isStrava)
			setTitle(AppUtils.getString("StravaConnect"));

		try
		{
			webView = new WebView(getThisContext());
			webView.setWebViewClient(new WebViewClient() {
				// Returning true tells the WebView not to load the URL itself; with no flag set,
				// every URL returns false and loads normally.
				private boolean handleUrl(String sUrl)
				{
					if (isTwitter)
					{
						Uri uri = Uri.parse(sUrl);
						if (AppUtils.isWebScheme(uri.getScheme()))
						{
							ApplicationLog.logFormatted("WebViewActivity shouldOverrideUrlLoading", "twitter, %s", uri.getScheme());
							MeterApplication.setLaunchUri(uri);
							finish();
							return true;
						}
					}
					else if (isDailymile)
					{
						Uri uri = Uri.parse(sUrl);
						if (AppUtils.isWebScheme(uri.getScheme()))
						{
							ApplicationLog.logFormatted("WebViewActivity shouldOverrideUrlLoading", "dailymile, %s", uri.getScheme());
							MeterApplication.setLaunchUri(uri);
							finish();
							return true;
						}
					}
					else if (isStrava)
					{
						Uri uri = Uri.parse(sUrl);
						if (AppUtils.isWebScheme(uri.getScheme()))
						{
							ApplicationLog.logFormatted("WebViewActivity shouldOverrideUrlLoading", "strava, %s", uri.getScheme());
							MeterApplication.setLaunchUri(uri);
							finish();
							return true;
						}
					}

					return false;
				}

				// Both overloads feed handleUrl: the string form is called on older platform
				// versions, the request form on newer ones.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					return handleUrl(url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return handleUrl(request.getUrl().toString());
				}
			});
			webView.loadUrl(intentIn.getUrl());
		}
		catch (Exception e)
		{
			// Handle gracefully.
			AppUtils.reportException(getThisContext(), e);
			// A plain WebView is returned after a failure so the activity still has a content
			// view.
			webView = new WebView(getThisContext());
		}

		return webView;
	}

	final static class WebViewArgs
		extends MeterActivity.ActivityIntent {

		WebViewArgs()
		{
			super(WebViewActivity.class);
		}

		WebViewArgs(Intent args)
		{
			super(args);
		}

		/**
		 * Absent boolean extras read as false, and getUrl returns null when no url extra was put.
		 */
		boolean isDailymileLogin()
		{
			return getIntent().getBooleanExtra(prefixKey("loginToDailymile"), false);
		}

		boolean isStravaLogin()
		{
			return getIntent().getBooleanExtra(prefixKey("loginWithStrava"), false);
		}

		boolean isTwitterSignIn()
		{
			return getIntent().getBooleanExtra(prefixKey("signInWithTwitter"), false);
		}

		String getUrl()
		{
			return getIntent().getStringExtra(prefixKey("url"));
		}

		void setStravaLogin(boolean value)
		{
			getIntent().putExtra(prefixKey("loginWithStrava"), value);
		}

		void setUrl(String value)
		{
			getIntent().putExtra(prefixKey("url"), value);
		}

	}

}
