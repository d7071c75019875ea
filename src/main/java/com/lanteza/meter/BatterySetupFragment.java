/*
 * Builds the battery setup page inside a WebView. It picks a localized HTML asset and fills its
 * placeholders with the app name, the device manufacturer and a reminder sentence chosen from the
 * fragment arguments. It then loads the result against the asset root. Links starting with http or
 * mailto open in an external activity, and any other link stays in the WebView. If building the
 * view throws, the error is reported and an empty View is shown instead.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the battery setup guide in the user's language.
public final class BatterySetupFragment extends LifecycleFragment
{
	private WebView webView;

	/**
	 * Maps the language code from LanguageManager to an asset name. Any code other than the five
	 * listed falls back to the English page.
	 */
	private String getBatteryGuideFile()
	{
		String preferred = LanguageManager.getSupportedLanguage();

		String file;
		switch (preferred)
		{
			case "en":
				file = "setup_battery_en.html";
				break;
			case "de":
				file = "setup_battery_de.html";
				break;
			case "fr":
				file = "setup_battery_fr.html";
				break;
			case "it":
				file = "setup_battery_it.html";
				break;
			case "ja":
				file = "setup_battery_ja.html";
				break;
			default:
				file = "setup_battery_en.html";
				break;
		}

		return file;
	}

	private void loadBatteryGuide()
	{
		String html = AppUtils.readAsset(getBatteryGuideFile());
		// When readAsset yields null, nothing is loaded and the WebView stays blank.
		if (html != null)
		{
			html = html.replace("APP-DISPLAY-NAME", AppUtils.getAppDisplayName());
			html = html.replace("BUILD-MANUFACTURER", AppUtils.toDisplayText(Build.MANUFACTURER));

			// The count comes from the fragment arguments and defaults to 0 when the key is
			// absent. For example, 3 gives the plural format filled with 3, 1 gives the singular
			// string, and 0 or a negative value removes the placeholder.
			int remaining = new BatteryReminderState(getArguments()).getRemainingTimes();
			String reminderSentence;
			if (remaining > 1)
				reminderSentence = AppUtils.formatString(AppUtils.getLocalizedString("SetupBatteryReminderPluFmt"), remaining);
			else if (remaining == 1)
				reminderSentence = AppUtils.getLocalizedString("SetupBatteryReminderSng");
			else
				reminderSentence = "";
			html = html.replace("REMINDER-SENTENCE", reminderSentence);

			// The base URL lets relative links and resources in the page resolve under the asset
			// root folder.
			webView.loadDataWithBaseURL("file:///android_asset/root/", html, "text/html", "UTF-8", null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View content;
		try
		{
			webView = new WebView(requireContext());

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);

			// Both overloads send the URL through handleUrl so that older and newer WebView
			// versions behave alike. Returning true stops the WebView from loading the URL itself.
			webView.setWebViewClient(new WebViewClient()
			{
				private boolean handleUrl(String url)
				{
					boolean handled;
					// The "http" prefix also matches https URLs.
					if (url.startsWith("http") || url.startsWith("mailto"))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// NEW_TASK is added because the intent is started from a context that may
						// not be an activity task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						AppUtils.startActivitySafely(requireContext(), intent, url);
						handled = true;
					}
					else
						handled = false;
					return handled;
				}

				@Override
				public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
				{
					return handleUrl(url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest req)
				{
					return handleUrl(req.getUrl().toString());
				}
			});

			// The page is loaded only after the client is set, so that links clicked in it are
			// intercepted.
			loadBatteryGuide();
			content = webView;
		}
		catch (Exception e)
		{
			// Falling back to a plain View means the fragment still returns a view when WebView
			// creation fails.
			AppUtils.reportException(requireContext(), e);
			content = new View(requireContext());
		}

		return content;
	}

	/**
	 * A typed view over a fragment argument Bundle that stores the number of remaining reminders
	 * under a key built by key().
	 */
	static final class BatteryReminderState extends LifecycleFragment.ModalArguments
	{
		BatteryReminderState()
		{
			super();
		}

		BatteryReminderState(Bundle args)
		{
			super(args);
		}

		int getRemainingTimes()
		{
			return arguments.getInt(key("remainingTimes"), 0);
		}

		void setRemainingTimes(int remainingTimes)
		{
			arguments.putInt(key("remainingTimes"), remainingTimes);
		}
	}
}
