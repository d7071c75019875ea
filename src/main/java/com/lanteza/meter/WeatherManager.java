/*
 * Keeps the latest weather observation for the current location in static state. A repeating
 * timer, foreground and background events and location updates all lead to requestObservation.
 * That method checks enablement, requests in flight, location, GPS quality, feature tier and the
 * age and distance of the last result. It then starts an HTTP weather request and, when a fetcher
 * exists, an address lookup, both of which fill pendingObservation. publishObservation promotes
 * the snapshot to lastObservation and announces it only after neither request is in flight.
 * initWeather must run first to subscribe and start the timer, and shutdown undoes it.
 */
package com.lanteza.meter;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WeatherManager
{
    /**
     * Built by the request in progress, filled by both callbacks and cleared after each publish
     * attempt.
     */
    private static WeatherSnapshot pendingObservation;
    /**
     * The last observation that had a time, kept until replaced or shut down; it is also the
     * baseline for the age and distance check.
     */
    private static WeatherSnapshot lastObservation;
    private static HttpConnection observationRequest;
    private static ReverseGeocoder weatherFetcher;
    private static RepeatingTimer refreshTimer;

    private static NotificationListener foregroundListener;

    /**
     * There are two flags because the HTTP request and the address lookup finish independently.
     * Publishing waits until both are false, and a new request is refused while either one is set.
     */
    private static boolean observationInFlight;
    private static boolean fetcherInFlight;
    /**
     * True once a fetcher was created after the tier check, and it stays true until shutdown, so
     * the check is not repeated.
     */
    private static boolean fetcherAvailable;
    private static boolean enabled;
    /**
     * Set when a request could not run for lack of a location, or on return to the foreground; the
     * next location update then retries.
     */
    private static boolean refreshPending;

    private static void markPending()
    {
        // With no app context set, weather is switched on here as well.
        if (AppUtils.appContext == null)
        {
            enabled = true;
        }
        // A stopped timer marks a return from the background: the next fix asks at once. At
        // launch the timer runs, and its first tick asks.
        if (refreshTimer == null)
        {
            refreshPending = true;
        }
    }

    static void resumeTimer()
    {
        startTimer();
    }

    static void onBackground()
    {
        stopTimer();
    }

    static void onLocationUpdate()
    {
        refreshIfPending();
    }

    static void onTimerTick()
    {
        refreshWeather();
    }

    static void notifyObservation()
    {
        publishObservation();
    }

    static void initWeather()
    {
        ApplicationLog.logDebug("Weather init");

        // Enabling before the timer starts lets its first tick send a request.
        enabled = true;
        startTimer();

        foregroundListener = new NotificationListener() {
            @Override
            public void onNotification(String sender, Object data) {
                // Becoming active marks a refresh as due before restarting the timer. Entering the
                // background stops the timer, and a location update retries a refresh left
                // pending.
                switch (sender) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        markPending();
                        resumeTimer();
                        break;
                    case "ABApplicationDidEnterBackgroundNotification":
                        onBackground();
                        break;
                    case "ModelLocationServicesReceivingNotification":
                        onLocationUpdate();
                        break;
                }
            }
        };

        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", foregroundListener);
        EventHub.subscribe("ABApplicationDidEnterBackgroundNotification", foregroundListener);
        EventHub.subscribe("ModelLocationServicesReceivingNotification", foregroundListener);
    }

    static void shutdown()
    {
        stopTimer();

        if (foregroundListener != null)
        {
            // Drops all three subscriptions so the old listener receives no more events after
            // shutdown.
            EventHub.unsubscribeAll(foregroundListener);
            foregroundListener = null;
        }

        pendingObservation = null;
        lastObservation = null;
        refreshPending = false;

        if (observationRequest != null)
        {
            observationRequest.cancel();
            observationRequest = null;
        }

        if (weatherFetcher != null)
        {
            weatherFetcher.setListener(null);
            weatherFetcher = null;
        }
        // The fetcher is gone, so the next start checks the tier again before it makes one.
        fetcherAvailable = false;
    }

    /**
     * Only switches requests on; unlike initWeather, it starts no timer and subscribes to nothing.
     */
    static void enable()
    {
        enabled = true;
    }

    private static boolean canRequestWeather()
    {
        // The tier is checked only while no fetcher exists, so after one success later calls
        // return true at once. A failed tier check is asked again on the next call.
        if (!fetcherAvailable && FeatureGate.checkTier(Feature.Weather))
        {
            weatherFetcher = new ReverseGeocoder();

            fetcherAvailable = true;
        }
        return fetcherAvailable;
    }

    static WeatherSnapshot getLastObservation()
    {
        return lastObservation;
    }

    private static void refreshWeather()
    {
        requestObservation(false);
    }

    private static void refreshIfPending()
    {
        if (refreshPending)
        {
            requestObservation(false);
        }
    }

    /**
     * force skips only the age and distance test; every other check still applies.
     */
    static void requestObservation(boolean force)
    {
        /*
		 * If weather updates are not enabled, do nothing.
		 */
        if (!enabled)
        {
            return;
        }

        /*
		 * If there is a pending request, wait until that one finishes.
		 */
        if (observationInFlight || fetcherInFlight)
        {
            return;
        }

        CoordinateConverter location = RunModel.getLocation();

        if (location == null)
        {
            // Remembering the miss lets the next location update retry through refreshIfPending.
            refreshPending = true;

            return;
        }

        // Cleared once a location exists, even if a later check below stops the request.
        refreshPending = false;

        /*
		 * If the current location is invalid, don't send a weather request.
		 */
        if (!AppUtils.isValidLocation(location))
        {
            return;
        }

        /*
		 * If the current GPS signal quality is not adequate, don't send a weather request.
		 */
        if (GpsStatusTracker.signalScore(location.getAccuracy()) < AppUtils.minGPSStatusForStart)
        {
            return;
        }

        if (!canRequestWeather())
        {
            return;
        }

        /*
		 * If the last observation is less than 30 minutes old and less than 8 km away, do nothing.
		 */
        if (!force && lastObservation != null)
        {
            boolean needsRefresh = false;

            // Negating secondsUntil gives the age of the last request. An age of 40 minutes
            // refreshes at once. An age of 20 minutes at 9 km away refreshes on distance, and 20
            // minutes at 3 km returns.
            if (-lastObservation.getRequestTime().secondsUntil() > (30.0 * 60.0))
            {
                needsRefresh = true;
            }

            if (!needsRefresh && location.distanceTo(lastObservation.getRequestLatitude(), lastObservation.getRequestLongitude()) > 8000.0)
            {
                needsRefresh = true;
            }
            if (!needsRefresh)
            {
                return;
            }
        }

        // The request time and position stored here become the baseline for later freshness checks
        // once this snapshot is published.
        pendingObservation = new WeatherSnapshot();
        pendingObservation.setRequestTime(Timestamp.now());

        pendingObservation.setRequestLatitude(location.getLatitude());
        pendingObservation.setRequestLongitude(location.getLongitude());

        /*
		 * Key combined with the app instance id to build the request hash.
		 */
        String weatherKey = "WEATHER_HASH_KEY_PLACEHOLDER";
        // The hash is sent as the hash query parameter next to the same instance id.
        String weatherHash = HashUtils.createHash(AppUtils.appInstanceId, weatherKey);

        String latitude = AppUtils.formatCoordinate(location.getLatitude(), false);
        String longitude = AppUtils.formatCoordinate(location.getLongitude(), false);

        String host = AppUtils.getWeatherHost();
        String language = LanguageManager.getSupportedLanguage();
        String product = AppUtils.getProductId();
        String timeZone = TimeZone.getDefault().getID();

        // Values fill the format in order: host, lang, app instance id, product, hash, lat, lon,
        // tz.
        String requestUrl = AppUtils.buildUrl("https://%s/weather/?lang=%s&app-instance-id=%s&product=%s&hash=%s&version=1&lat=%s&lon=%s&tz=%s", host, language, AppUtils.appInstanceId, product, weatherHash, latitude, longitude, timeZone);

        if (observationRequest != null)
        {
            // Any earlier connection is cancelled before the new one replaces it in
            // observationRequest.
            observationRequest.cancel();
        }
        // Set before the connection opens; both callback paths clear it.
        observationInFlight = true;
        observationRequest = HttpConnection.open(requestUrl, true, new HttpConnection.ConnectionListener() {
            @Override
            void onError(HttpConnection connection, Exception error) {
                // Unlike onFinished, this path only clears state and reports failure; it does not
                // call notifyObservation.
                observationInFlight = false;

                if (observationRequest != null)
                {
                    observationRequest.cancel();
                    observationRequest = null;
                }

                if (error != null)
                {
                    ApplicationLog.logFormatted("Weather httpConnectionDidFail", "exception, %s", error.toString());

                    // Listeners get the error's localized message when an error exists, and no
                    // payload otherwise.
                    EventHub.publish("WeatherObservationFailureNotification", error.getLocalizedMessage());
                }
                else
                {
                    ApplicationLog.logLine("Weather httpConnectionDidFail");

                    EventHub.publish("WeatherObservationFailureNotification");
                }
            }

            @Override
            void onFinished(HttpConnection connection) {
                boolean succeeded = false;

                observationInFlight = false;

                String reason = null;

                // Any status other than 200 becomes the failure reason through describeStatus.
                int status = connection.getStatusCode();
                if (status != 200)
                {
                    reason = HttpConnection.describeStatus(status, null);

                    ApplicationLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                }
                else
                {
                    Map headers = connection.getHeaders();
                    if (headers == null)
                    {
                        reason = "no responseHeaders";

                        ApplicationLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                    }
                    else
                    {
                        String responseType = (String)headers.get("Content-Type");
                        // Only a Content-Type beginning with application/json is read; a missing
                        // or different type fails with "no contentType".
                        if (AppUtils.isPresent(responseType) && responseType.startsWith("application/json"))
                        {
                            byte[] responseData = connection.getResponseData();
                            if (AppUtils.hasBytes(responseData))
                            {
                                String responseBody = AppUtils.toUtf8String(responseData);

                                try
                                {
                                    JSONObject jsonResponse = new JSONObject(responseBody);

                                    // A non-empty "error" member is taken as the failure reason,
                                    // and no weather is parsed.
                                    reason = jsonResponse.optString("error");
                                    if (!reason.isEmpty())
                                    {
                                        ApplicationLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                                    }
                                    else
                                    {
                                        JSONObject weatherData = jsonResponse.optJSONObject("weather");
                                        if (weatherData != null)
                                        {
                                            // Parsing fills pendingObservation first, and
                                            // notifyObservation then publishes it only if the
                                            // address lookup has also finished.
                                            parseObservation(weatherData);

                                            notifyObservation();

                                            reason = null;
                                            succeeded = true;
                                        }
                                        else
                                        {
                                            reason = "no weather";

                                            ApplicationLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                                        }
                                    }
                                }
                                catch (JSONException e)
                                {
                                    // Unparseable JSON leaves the reason null, so the failure
                                    // notification carries no message.
                                    reason = null;
                                }
                            }
                            else
                            {
                                reason = "no data";

                                ApplicationLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                            }
                        }
                        else
                        {
                            reason = "no contentType";

                            ApplicationLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                        }
                    }
                }
                // The connection is cancelled and cleared on every outcome, so the next request
                // opens a fresh one.
                if (observationRequest != null)
                {
                    observationRequest.cancel();
                    observationRequest = null;
                }

                if (!succeeded)
                {
                    EventHub.publish("WeatherObservationFailureNotification", reason);
                }
            }
        });
        // Once canRequestWeather has passed, the fetcher exists, so the address lookup runs
        // alongside the HTTP request and each side clears its own flag.
        if (weatherFetcher != null)
        {
            fetcherInFlight = true;
            weatherFetcher.setListener(new ReverseGeocoder.AddressListener() {
                @Override
                void onError(ReverseGeocoder fetcher, Exception error) {
                    fetcherInFlight = false;

                    ApplicationLog.logFormatted("Weather requestObservation", "exception, %s", error.toString());

                    // A failed lookup still tries to publish, so weather data is kept when only
                    // the locality is missing.
                    notifyObservation();
                }

                @Override
                void onAddress(ReverseGeocoder fetcher, String locality) {
                    fetcherInFlight = false;

                    if (locality != null)
                    {
                        // The locality is attached to the same pending snapshot that the HTTP
                        // reply fills.
                        pendingObservation.setRequestLocality(locality);
                    }
                    else
                    {
                        ApplicationLog.logPair("Weather requestObservation", "no locality");
                    }
                    notifyObservation();
                }
            });
            weatherFetcher.reverseGeocode(location.getLatitude(), location.getLongitude());
        }
    }
    private static void parseObservation(JSONObject jsonObservation)
    {
        // Each field is copied only when present. optString gives an empty string for a missing
        // key, and has() guards the numeric and boolean fields, so absent values leave the
        // snapshot unchanged.
        String timeString = jsonObservation.optString("time");
        if (!timeString.isEmpty())
        {
            pendingObservation.setTime(AppUtils.parseTimestamp(timeString));
            // The parsed time is tagged with the device's default time zone, not one taken from
            // the response.
            pendingObservation.setTimeZone(TimeZone.getDefault());
        }
        String conditionString = jsonObservation.optString("conditionCode");
        if (!conditionString.isEmpty())
        {
            pendingObservation.setConditionCode(conditionString);
        }
        if (jsonObservation.has("temperature"))
        {
            double tempC = jsonObservation.optDouble("temperature");

            // Both scales are rounded to whole degrees from the same Celsius value; for example,
            // 21.6 gives 22 C.
            pendingObservation.setTempC((int)Math.round(tempC));
            pendingObservation.setTempF((int)Math.round(AppUtils.celsiusToFahrenheit(tempC)));
        }
        if (jsonObservation.has("humidity"))
        {
            int humidity = jsonObservation.optInt("humidity");

            pendingObservation.setHumidity(humidity);
        }
        if (jsonObservation.has("windSpeed"))
        {
            double windSpeedKmh = jsonObservation.optDouble("windSpeed");

            // Conversion goes through metres. 18 km/h is 18000 m, so 18000/1852 = 9.7 rounds to 10
            // kts and 18000/1609.344 = 11.2 rounds to 11 mph, while km/h keeps 18.
            pendingObservation.setWindSpeedKts((int)Math.round((windSpeedKmh * 1000.0) / 1852.0));

            pendingObservation.setWindSpeedMph((int)Math.round((windSpeedKmh * 1000.0) / 1609.344));

            pendingObservation.setWindSpeedKmh((int)Math.round(windSpeedKmh));
        }
        String windDirection = jsonObservation.optString("windDirectionCode");
        if (!windDirection.isEmpty())
        {
            pendingObservation.setWindDirectionCode(windDirection);
        }
        if (jsonObservation.has("daylight"))
        {
            boolean daylight = jsonObservation.optBoolean("daylight");

            pendingObservation.setDay(daylight);
        }
        String sunriseString = jsonObservation.optString("sunrise");
        if (!sunriseString.isEmpty())
        {
            pendingObservation.setSunrise(AppUtils.parseTimestamp(sunriseString));
        }
        String sunsetString = jsonObservation.optString("sunset");
        if (!sunsetString.isEmpty())
        {
            pendingObservation.setSunset(AppUtils.parseTimestamp(sunsetString));
        }
        String logMessage = "";
        logMessage = AppUtils.appendValue(logMessage, ", ", "%d F", pendingObservation.getTempF());
        logMessage = AppUtils.appendValue(logMessage, ", ", "%d C", pendingObservation.getTempC());

        ApplicationLog.logFormatted("Weather observation", "%s", logMessage);
    }

    private static void publishObservation()
    {
        // Returns while either request is in flight, so the callback that finishes last does the
        // publishing.
        if (observationInFlight)
        {
            return;
        }
        if (fetcherInFlight)
        {
            return;
        }
        // Only a snapshot whose time was parsed replaces lastObservation. The pending one is
        // dropped either way, so a reply without a time leaves the previous observation in place.
        if (pendingObservation.getTime() != null)
        {
            lastObservation = pendingObservation;

            EventHub.publish("WeatherObservationSuccessNotification", lastObservation);
        }
        pendingObservation = null;
    }

    private static void startTimer()
    {
        // Does nothing while a timer exists, so repeated starts never stack timers. stopTimer
        // nulls the timer so the next start builds one again, with interval 120.0.
        if (refreshTimer == null)
        {
            refreshTimer = new RepeatingTimer(120.0, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer timer) {
                    onTimerTick();
                }
            });
        }
    }

    private static void stopTimer()
    {
        if (refreshTimer != null)
        {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    static void release() {
        shutdown();
    }
}
