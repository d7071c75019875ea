package com.lanteza.meter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import meterserver.MeterServer;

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
}
