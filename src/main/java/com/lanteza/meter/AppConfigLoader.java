package com.lanteza.meter;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// Fetches the app configuration JSON from the server and caches it in the database.
abstract class AppConfigLoader
{
	// AppConfig properties.
	private static JSONObject cachedConfig;
	/**
	 * Non-null only while a request is in flight; getConfig checks it so that no second request
	 * starts while one is running.
	 */
	private static HttpConnection configRequest;
	/**
	 * Set when getConfig is called before init; init then replays one fetch and clears it.
	 */
	private static boolean fetchPending;
	private static boolean configLoaded;
	private static boolean enabled;

	// Holds the request url and the form body.
	private static class RequestData
	{
		// Constructs a new RequestData object with the given parameters.
		RequestData(final String Url, final byte[] Body)
		{
			url = Url;
			body = Body;
		}

		private final String url;
		private final byte[] body;

	}

	// HTTP Connection delegate methods.
	private static final class ConfigHttpListener extends HttpConnection.ConnectionListener
	{
		@Override
		void onFinished(final HttpConnection Connection)
		{
			// Only a 200 response with a JSON content type and a non-empty body replaces the
			// cache. Any other outcome leaves cachedConfig and configLoaded unchanged, so a later
			// getConfig sends the request again.
			if (Connection.getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				final String contentType;
				if (Connection.getHeaders() != null)
					contentType = (String)Connection.getHeaders().get("Content-Type");
				else
					contentType = "";

				if ((contentType != null) &&
					(contentType.startsWith("application/json") ||
					(contentType.startsWith("text/json"))))
				{
					final int dataLength = (Connection.getResponseData() != null) ? Connection.getResponseData().length : 0;
					if (dataLength > 0)
					{
						final String parsedJSONValue = AppUtils.bytesToString(Connection.getResponseData());
						try
						{
							// A parse failure throws here, before the database write, so both the
							// stored copy and configLoaded stay as they were.
							cachedConfig = new JSONObject(parsedJSONValue);

							// Save the json contents to the SQL database.
							final SQLStatement update = new SQLStatement("UPDATE meter SET appConfig=? WHERE key=1");
							update.bindJsonObject(cachedConfig);
							update.step();
							update.close();

							configLoaded = true;
						}
						catch(final JSONException Exception)
						{
							Logger.logFormatted("AppConfig httpConnectionDidFinish", "exception, %s", Exception.toString());
						}
					}
				}
			}

			// The request is cleared on every outcome so the next getConfig can start a new one.
			// The done notification fires on success and failure alike.
			if (configRequest != null)
			{
				configRequest.cancel();
				configRequest = null;
			}

			EventHub.publish("AppConfigDoneNotification");
		}

		@Override
		void onError(final HttpConnection Connection, final Exception Error)
		{
			if (Error != null)
				Logger.logFormatted("AppConfig httpConnectionDidFail", "exception, %s", Error.getLocalizedMessage());
			else
				Logger.logLine("AppConfig httpConnectionDidFail");

			if (configRequest != null)
			{
				configRequest.cancel();
				configRequest = null;
			}

			EventHub.publish("AppConfigDoneNotification");
		}
	}

	static void init()
	{
		Logger.logDebug("AppConfig init");

		// Release anything currently in use.
		configLoaded = false;

		// Load the cached contents of appConfig.
		final SQLStatement select = new SQLStatement("SELECT appConfig FROM meter WHERE key=1");
		select.step();

		final JSONObject sqlConfig = select.columnJsonObject();
		cachedConfig = sqlConfig;

		select.close();

		// This must be set before the pending fetch is replayed, otherwise getConfig would only
		// set fetchPending again.
		enabled = true;

		// If anyone was waiting to fetch the config.
		if (fetchPending)
		{
			getConfig();
			fetchPending = false;
		}
	}

	static void reset()
	{
		// Release anything currently in use.
		cachedConfig = null;

		if (configRequest != null)
		{
			configRequest.cancel();
			configRequest = null;
		}

		fetchPending = false;
		configLoaded = false;

		enabled = false;
	}

	/**
	 * Returns true only when a request was started. It returns false when disabled, when already
	 * loaded, or when the connection could not be opened.
	 */
	private static boolean sendRequest()
	{
		boolean result = false;

		// Only send the request if we have not already loaded the config.
		if (enabled && !configLoaded)
		{
			// Construct a request object.
			final RequestData httpRequest = buildRequest();

			if (configRequest != null)
				configRequest.cancel();

			// Create a connection with a listener for the response.
			configRequest = HttpConnection.open(httpRequest.url, false, new ConfigHttpListener());
			if (configRequest != null)
			{
				// Set required parameters.
				configRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				configRequest.setContentLength(httpRequest.body.length);
				configRequest.setRequestBody(httpRequest.body);
				configRequest.setMethod("POST");

				// And go!
				configRequest.start();
				result = true;
			}
		}

		return result;
	}

	private static RequestData buildRequest()
	{
		// Construct the url.
		final String server = AppUtils.getServerHost();

		String instanceId = AppUtils.appInstanceId;
		if (instanceId == null)
			instanceId = "";

		// The placeholders are filled in this order: host, language, the optional instance id
		// fragment (which carries its own leading &), product, and hash.
		final String requestFormat = "https://%s/app-config/?lang=%s%s&product=%s&hash=%s";

		final String language = LanguageManager.getSupportedLanguage();

		String instanceIdText = "";
		// The instance id parameter is only added when an id is known.
		if (!instanceId.isEmpty())
			instanceIdText = AppUtils.formatString("&app-instance-id=%s", instanceId);

		final String productId = AppUtils.getProductId();

		// Salted hash of the instance id.
		final String hashValue = "HASH_SALT_PLACEHOLDER";
		final String hash = HashUtils.createHash(instanceId, hashValue);

		final String urlValue = AppUtils.formatString(requestFormat, server, language, instanceIdText, productId, hash);

		// Construct the form data.
		final String postValue = Analytics.buildQueryString(Analytics.buildStatsMap());

		final byte[] formData = AppUtils.toBytes(postValue);

		return new RequestData(urlValue, formData);
	}

	/**
	 * Returns the cached config at once, which may be null or older than the server copy, and
	 * starts at most one fetch at a time. Callers wanting the fetched value wait for
	 * AppConfigDoneNotification. Before init this returns null and only marks the fetch as
	 * pending.
	 */
	static JSONObject getConfig()
	{
		final JSONObject result;
		if (enabled)
		{
			if (!configLoaded && configRequest == null)
				sendRequest();

			result = cachedConfig;
		}
		else
		{
			// We are not enabled, so just remember we are waiting to fetch the config.
			fetchPending = true;
			result = null;
		}

		return result;
	}

	static boolean isLoaded()
	{
		return configLoaded;
	}
}
