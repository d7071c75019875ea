/*
 * Shows an upgrade web page, loaded by posting a JSON description of the app to the server, and
 * links that page to in-app purchasing. onCreate subscribes to product-load notifications and may
 * start a catalog load when billing is available but products are not loaded; onCreateView builds
 * the WebView with a centred progress bar. The page sends commands by navigating to URLs marked
 * appCmd or appTab. handleUrl stores them in pendingCommand, which runs at once, after product
 * data arrives, or from markPaused. pageLoading and purchaseDialogPending together drive the
 * progress bar, and purchaseSent lets purchase data reach the page at most once.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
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

/**
 * 显示升级网页并处理网页发出的购买命令
 */
public final class UpgradeFragment extends LifecycleFragment
{
	static void init()
	{
		ApplicationLog.logInfo("UpgradeFragment init");
	}

	static void deinit()
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (this.webView != null)
			this.webView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (this.webView != null)
			this.webView.onResume();
	}

	@Override
	void markResumed()
	{
		super.markResumed();

		// Show events are logged only while active, with the feature code attached, and a billing
		// warning follows if billing is unavailable.
		if (isActive())
		{
			TapstreamStubs.trackTapstreamEvent("upgrade-show");

			Bundle bundle = new Bundle();

			bundle.putInt("upgrade_feature", getFeature().getValue());

			EventLoggerStubs.logEvent("ab_upgrade_show", bundle);

			if (!AppUtils.isBillingAvailable())
				AppUtils.showBillingUnavailable(requireContext());
		}
	}

	@Override
	void markPaused()
	{
		super.markPaused();

		// Any command still queued is run and cleared here.
		runPendingCommand();
	}

	@Override
	void updateCreatedState()
	{
		super.updateCreatedState();

		updateProgressVisibility();
		AppUtils.refreshDisplay();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// One listener serves both product notifications by switching on the name, and it is kept
		// so onDestroy can unsubscribe it.
		EventHub.subscribe("ProductLoadProductDataSucceededNotification",
				productListener = new NotificationListener()
		{
			@Override
			public void onNotification(String name, Object object)
			{
				switch (name)
				{
					case "ProductLoadProductDataSucceededNotification":
					{
						onProductLoadSucceeded();

						break;
					}

					case "ProductLoadProductDataFailedNotification":
					{
						onProductLoadFailed();

						break;
					}
				}
			}
		});

		EventHub.subscribe("ProductLoadProductDataFailedNotification", productListener);

		// The page counts as loading until onPageFinished or an error handler clears this flag.
		this.pageLoading = true;

		if (AppUtils.isBillingAvailable())
		{
			this.billingHelper = new ProductLoader(requireContext());

			// While products are missing, purchaseDialogPending makes a purchase URL show a
			// progress dialog and wait, and keeps the progress bar visible.
			if (!this.purchaseSent &&
					!ProductCatalog.isLoaded())
			{
				// Wait for the product data before running a purchase command.
				this.purchaseDialogPending = true;

				ProductCatalog.loadProducts(false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Feature feature = getFeature();

		// Welcome setup features count as already sent, so purchase data is never pushed into
		// their page.
		this.purchaseSent = (feature == Feature.SetupWelcomeFree ||
				feature == Feature.SetupWelcomeElite);

		this.container = new ContentLayout(requireContext());

		if (AppUtils.isBillingAvailable())
		{
			// Without billing, or when createWebView returns null, the container is returned
			// empty.
			this.webView = createWebView(feature, getDismissalKind());

			if (this.webView != null)
			{
				ViewGroup.LayoutParams frameParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				this.container.addView(this.webView, frameParams);

				frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				((FrameLayout.LayoutParams) frameParams).gravity = Gravity.CENTER;

				this.loadingBar = new ProgressBar(requireContext());

				this.container.addView(this.loadingBar, frameParams);
			}
		}

		return this.container;
	}

	@Override
	public void onDestroy()
	{
		if (this.container != null)
		{
			// Views are detached before the web view is destroyed; then billing, the listener and
			// any pending command or dialog are released.
			this.container.removeAllViews();
			this.container = null;
		}

		if (this.webView != null)
		{
			this.webView.destroy();
			this.webView = null;
		}

		if (this.billingHelper != null)
		{
			this.billingHelper.dispose();
			this.billingHelper = null;
		}

		if (this.productListener != null)
		{
			EventHub.unsubscribeAll(this.productListener);

			this.productListener = null;
		}

		this.pendingCommand = null;

		if (this.purchaseDialog != null)
		{
			this.purchaseDialog.releaseContext();
			this.purchaseDialog = null;
		}

		super.onDestroy();
	}

	private ProductLoader billingHelper;

	private ContentLayout container;

	private WebView webView;

	private boolean pageLoading;

	private ProgressBar loadingBar;

	private boolean purchaseDialogPending;

	private boolean purchaseSent;

	private CancellableProgressDialog purchaseDialog;

	private String pendingCommand;

	private NotificationListener productListener;

	/**
	 * Target address and body for the initial POST load.
	 */
	private static class PostRequest
	{
		PostRequest(String url, byte[] body)
		{
			this.url = url;
			this.body = body;
		}

		private final String  url;
		private final byte[] body;
	}

	/**
	 * 创建WebView
	 * @return WebView实例
	 */
	private WebView createWebView(Feature feature, String dismissalKind)
	{
		WebView view = null;
		PostRequest postRequest = buildPostRequest(feature, dismissalKind);

		// With no body, no view is built and null is returned.
		if (postRequest.body != null)
			try
			{
				WebView newView = new WebView(requireContext());
				newView.getSettings().setJavaScriptEnabled(true);
				newView.postUrl(postRequest.url, postRequest.body);

				newView.setWebViewClient(new WebViewClient()
				{
					@Override
					public void onPageFinished(WebView view, String url)
					{
						// Once the page has loaded, purchase data may be pushed, and
						// checkWebPageLoaded is scheduled through startTask.
						pageLoading = false;
						updateProgressVisibility();
						sendPurchaseToWeb();

						startTask(7.0d, new AsyncRunner.DoneCallback()
						{
							@Override
							void onResult(Object result)
							{
								checkWebPageLoaded();
							}
						});
					}

					@Override
					public void onReceivedError(WebView wView, int errorCode, String description,
							String failingUrl)
					{
						// Favicon failures are ignored so a missing icon does not raise the error
						// dialog.
						if (!failingUrl.contains("favicon.ico"))
							// Not a failed favicon.
							showLoadError(description);
					}

					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request,
							WebResourceResponse errorResponse)
					{
						if (!request.getUrl().toString().contains("favicon.ico"))
							showLoadError(AppUtils.format("%s - %s", errorResponse.getStatusCode(), errorResponse.getReasonPhrase()));
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url)
					{
						return handleUrl(url);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
					{
						return handleUrl(request.getUrl().toString());
					}

					@Override
					public void onReceivedError(WebView view, WebResourceRequest request,
							WebResourceError error)
					{
						if (!request.getUrl().toString().contains("favicon.ico"))
							showLoadError(error.getDescription().toString());
					}

					// Stops the spinner, logs the error, and shows an alert only while the
					// activity has a window. If the localized text were "Cannot display" and the
					// details "404 - Not Found", the message would read "Cannot display: 404 - Not
					// Found."
					private void showLoadError(String details)
					{
						pageLoading = false;
						updateProgressVisibility();

						if (AppUtils.hasText(details))
							// Details are available.
							ApplicationLog.logFormatted("UpgradeActivity onReceivedError",
									"error, %s", details);
						else
							// No details are available.
							ApplicationLog.logLine("UpgradeActivity onReceivedError");

						if (getActivity() != null &&
								getActivity().getWindow() != null)
						{
							String message = AppUtils.getLocalizedString("UpgradeCannotDisplay");

							if (AppUtils.hasText(details))
								// Details are available.
								message = message.concat(AppUtils.format(": %s", details));

							if (!message.endsWith("."))
								message = message.concat(".");

							FadingAlertDialog alertDialog = new FadingAlertDialog(requireContext());

							alertDialog.setTitle(AppUtils.getLocalizedString("EliteTitle"));
							alertDialog.setMessage(message);
							alertDialog.setPositiveButton(AppUtils.getLocalizedString("OK"));
							alertDialog.show();
						}
					}

					// Returns true to consume the navigation, or false to let the WebView load the
					// URL. The appCmdDismiss and appCmdPurchase tests must come first, because
					// both strings also contain appCmd and would otherwise take the generic
					// branch.
					private boolean handleUrl(String url)
					{
						if (url.contains("appCmdDismiss"))
							dismiss();
						else if (url.contains("appCmdPurchase"))
						{
							pendingCommand = url;

							// If products are still loading, the command waits behind a progress
							// dialog until a product notification calls handlePendingCommand.
							if (purchaseDialogPending)
							{
								purchaseDialog = new CancellableProgressDialog(requireContext());

								purchaseDialog.setTitle(AppUtils.getLocalizedString("UpgradePurchase"));
								purchaseDialog.show();
							}
							else
								handlePendingCommand();
						}
						else if (url.contains("appTab") ||
								url.contains("appCmd"))
						{
							pendingCommand = url;

							// A modal screen is closed instead of running the command here.
							if (isModal())
								dismiss();
							else
								runPendingCommand();
						}
						else
							return false;

						return true;
					}
				});

				// Exposed to page scripts as android; onData closes the screen unless the value
				// normalizes to 1, and it also serves the javascript: fallback in
				// checkWebPageLoaded.
				class dummyObject
				{
					@SuppressWarnings("unused")
					@JavascriptInterface
					public void
					onData(String data)
					{
						if (data == null || !AppUtils.normalize(data).equals("1"))
							dismiss();
					}
				}

				newView.addJavascriptInterface(new dummyObject(), "android");

				view = newView;
			}
			catch (Exception exception)
			{
				// Any failure while building the view is reported and null is returned.
				AppUtils.reportException(requireContext(), exception);
			}

		return view;
	}

	private void checkWebPageLoaded()
	{
		// Only modal screens run this check: the page must set lantezaWebPageLoaded so that the
		// result normalizes to 1, or the screen closes.
		if (this.webView != null &&
				isModal())
			try
			{
				ValueCallback<String> valueCallback;

				valueCallback = new ValueCallback<String>()
				{
					public void a(String result)
					{
						if (result == null || !AppUtils.normalize(result).equals("1"))
							dismiss();
					}

					@Override
					public void onReceiveValue(String result)
					{
						a(result);
					}
				};

				this.webView.evaluateJavascript("lantezaWebPageLoaded", valueCallback);
			}
			catch (IllegalStateException exception)
			{
				ApplicationLog.logFormatted("UpgradeFragment checkWebPageLoaded",
						"exception, %s", exception.toString());

				// Fallback that hands the same value to android.onData, so the same rule decides.
				this.webView.loadUrl("javascript:android.onData(lantezaWebPageLoaded)");
			}
	}

	private void dismiss()
	{
		Activity activity = getActivity();

		if (activity != null)
			// The activity is available.
			activity.finish();
	}

	/**
	 * 创建Web请求
	 * @return 请求地址和请求体
	 */
	private static PostRequest buildPostRequest(Feature feature, String dismissalKind)
	{
		String instanceID = AppUtils.appInstanceId;

		// A missing instance id becomes empty, which drops the app-instance-id parameter from the
		// URL but is still passed to createHash.
		if (instanceID == null)
			instanceID = "";

		String productID = AppUtils.getProductId();
		String authKey = "HASH_KEY_PLACEHOLDER";
		String password = HashUtils.createHash(instanceID, authKey);
		String url = "https://%s/upgrade/?lang=%s%s&product=%s&hash=%s";

		// The placeholders take host, language, the optional instance-id parameter, product id and
		// hash in that order; with id abc the third becomes &app-instance-id=abc.
		url = AppUtils.format(url, AppUtils.getServerHost(),
				LanguageManager.getSupportedLanguage(),
				(!instanceID.isEmpty() ? AppUtils.format("&app-instance-id=%s", instanceID) : ""),
				productID, password);

		Map dictionary = Analytics.buildStatsMap();

		dictionary.put("feature", FeatureGate.getFeatureKey(feature));

		// Either a black or a dark navigation bar sets navBarIsBlack to 1; otherwise the key is
		// absent.
		if (AppUtils.hasBlackNavigationBar())
		{
			dictionary.put("navBarIsBlack", "1");
		}
		else if (AppUtils.hasDarkNavigationBar())
			dictionary.put("navBarIsBlack", "1");

		dictionary.put("dismissalKind", dismissalKind);

		JSONObject jsonObject = new JSONObject(dictionary);

		// Purchase data is attached only when the catalog is loaded and the JSON is not empty; a
		// JSONException just sends the body without it.
		if (ProductCatalog.isLoaded())
		{
			JSONObject purchase = PurchaseManager.buildPurchaseJson();

			if (purchase.length() > 0)
				try
				{
					jsonObject.put("purchase", purchase);
				}
				catch (JSONException ignore)
				{
				}
		}

		byte[] postData = AppUtils.toBytes(jsonObject.toString());

		return new PostRequest(url, postData);
	}

	private void updateProgressVisibility()
	{
		// Visible while the page loads or products are awaited; for example, a finished page with
		// products still pending keeps it shown.
		if (this.loadingBar != null)
			this.loadingBar.setVisibility((this.pageLoading || this.purchaseDialogPending ?
					View.VISIBLE : View.GONE));
	}

	private void onProductLoadSucceeded()
	{
		// Closes any waiting purchase dialog, pushes purchase data now that the catalog is loaded,
		// then resolves the queued command.
		if (this.purchaseDialog != null)
		{
			this.purchaseDialog.releaseContext();
			this.purchaseDialog = null;
		}

		this.purchaseDialogPending = false;

		updateProgressVisibility();
		sendPurchaseToWeb();
		handlePendingCommand();
	}

	/**
	 * Same cleanup as on success, but no data is pushed; if the catalog is still unloaded,
	 * handlePendingCommand shows the failure alert and drops the command.
	 */
	private void onProductLoadFailed()
	{
		if (this.purchaseDialog != null)
		{
			this.purchaseDialog.releaseContext();
			this.purchaseDialog = null;
		}

		this.purchaseDialogPending = false;

		updateProgressVisibility();
		handlePendingCommand();
	}

	private void sendPurchaseToWeb()
	{
		// Needs a web view, a finished page, a loaded catalog and no earlier send. It is called
		// from both onPageFinished and onProductLoadSucceeded, so whichever event completes the
		// conditions does the send.
		if (!this.purchaseSent &&
				this.webView != null &&
				!this.pageLoading &&
				ProductCatalog.isLoaded())
		{
			String json = PurchaseManager.getPurchaseJsonString();

			// The typeof guard lets pages without LantezaPurchaseUpdate ignore the script.
			String script = AppUtils.format("if (typeof LantezaPurchaseUpdate == 'function') " +
					"{var lantezaPurchase = %s; var systemName = 'Android'; LantezaPurchaseUpdate(lantezaPurchase);}", json);

			try
			{
				this.webView.evaluateJavascript(script, null);
			}
			catch (IllegalStateException exception)
			{
				ApplicationLog.logFormatted("UpgradeFragment sendPurchase",
						"exception, %s", exception.toString());

				this.webView.loadUrl("javascript:" + script);
			}

			// Marked as sent even when the javascript: fallback was used.
			this.purchaseSent = true;
		}
	}

	private void runPendingCommand()
	{
		if (this.pendingCommand != null)
		{
			String command = this.pendingCommand;

			// Cleared before processing so a call that re-enters this method cannot run the same
			// command twice.
			this.pendingCommand = null;

			MeterApplication.processLaunchQuery(command, getFeature(), getActivity(), this.billingHelper);
		}
	}

	private Feature getFeature()
	{
		// Arguments are read anew on each call; a missing feature id falls back to Feature.None.
		UpgradeArguments modalArguments = new UpgradeArguments(getArguments());

		return modalArguments.getFeature();
	}

	private String getDismissalKind()
	{
		UpgradeArguments modalArguments = new UpgradeArguments(getArguments());

		return modalArguments.getDismissalKind();
	}

	private void handlePendingCommand()
	{
		if (this.pendingCommand != null)
		{
			if (ProductCatalog.isLoaded())
			{
				// A modal screen only finishes its activity here, leaving the command queued.
				if (isModal())
				{
					if (getActivity() != null)
						getActivity().finish();
				}
				else
					runPendingCommand();
			}
			else
			{
				// Abort the command.
				FadingAlertDialog alertDialog = new FadingAlertDialog(requireContext());

				alertDialog.setTitle(AppUtils.getLocalizedString("LoadAvailablePurchasesFailedTitle"));
				alertDialog.setMessage(
						AppUtils.getLocalizedString("LoadAvailablePurchasesFailedMessage"));

				alertDialog.setPositiveButton(AppUtils.getLocalizedString("OK"));
				alertDialog.show();

				this.pendingCommand = null;
			}
		}
	}

	final static class UpgradeArguments extends ModalArguments
	{
		UpgradeArguments()
		{
		}

		/**
		 * Both values live in the Bundle under key(); dismissalKind defaults to none when unset.
		 */
		String getDismissalKind()
		{
			String dismissalKind = this.arguments.getString(key("dismissalKind"));

			if (dismissalKind == null)
				dismissalKind = "none";

			return dismissalKind;
		}

		Feature getFeature()
		{
			return Feature.fromValue(this.arguments.getInt(key("featureID"), Feature.None.getValue()));
		}

		void setDismissalKind(String dismissalKind)
		{
			this.arguments.putString(key("dismissalKind"), dismissalKind);
		}

		void setFeature(Feature feature)
		{
			this.arguments.putInt(key("featureID"), feature.getValue());
		}

		UpgradeArguments(Bundle arguments)
		{
			super(arguments);
		}
	}
}
