package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import meterserver.MeterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The weather at the user's position is an Elite feature: with the billing stand-in nobody has
 * paid, so the app asks the weather service nothing, even with a good fix and a forced refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class WeatherManagerTest {
    private MeterServer server;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        server.setWeather("{\"time\":\"2024-05-01T07:00:00Z\",\"temperature\":21.6,\"conditionCode\":\"Clear\"}");
    }

    @After
    public void stop() {
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void weatherStaysLockedForAnUnpaidApp() throws Exception {
        RecordingApp.fix(0.0, 5f);
        assertNotNull(RunModel.getLocation());

        WeatherManager.requestObservation(true);
        Thread.sleep(500);
        ExchangeFixture.idle(2);

        assertFalse(AppState.isElite());
        assertFalse(server.getRequests().stream().anyMatch(request -> request.path.startsWith("/weather/")));
        assertNull(WeatherManager.getLastObservation());
    }

    /** A run's stored weather that names no condition reads as its reading alone, with no icon. */
    @Test
    public void storedWeatherWithoutAConditionIsSummedUp() throws Exception {
        WeatherSnapshot weather = new WeatherSnapshot();
        weather.readFrom(new JsonValueReader(new JSONObject("{\"kWeatherTempF\":71,\"kWeatherTempC\":22,\"kWeatherHumidity\":-1,"
                + "\"kWeatherWindSpeedKTS\":-1,\"kWeatherWindSpeedMPH\":-1,\"kWeatherWindSpeedKMH\":-1}")));

        assertEquals(AppUtils.useCelsius ? "22 \u2103" : "71 \u2109", weather.getSummary());
        assertNull(weather.getConditionIcon());
    }
}
