/*
 * Links the app to Strava through a MeterServer started for each test and checks the outcome.
 * authorize() opens the authorization page and returns the state it carries, and redirect() hands
 * the app a return link with a code and a state. A matching state with an issued code leads to an
 * upload reaching the server, while a foreign state or a refused code leaves no access token.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Linking the app with Strava (the authorization redirect exchanged for tokens) and uploading a
 * run there, through the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class StravaIntegrationTest {
    private MeterServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        StravaIntegration.setStravaEnabled(true);
    }

    @After
    public void stop() {
        // Tokens are cleared before the server stops, so a link made in one test does not carry
        // into the next.
        StravaIntegration.clearTokens();
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void linkedAppUploadsARun() throws Exception {
        int runId = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));
        // Arguments evaluate left to right, so the server issues the code before authorize() opens
        // the page, and the state sent back is the one the app asked for.
        redirect(server.stravaAuthorizationCode("Ann", "Lee"), authorize());
        // Waits until the app reports it can upload, that is, until the code has been exchanged
        // for tokens.
        ExchangeFixture.await(StravaIntegration::canUpload);

        StravaIntegration.queueUpload(runId);
        ExchangeFixture.await(() -> server.getStravaUploads().size() == 1);

        String body = new String(server.getStravaUploads().get(0), StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"file\""));
        assertTrue(body.contains("47.0009"));
    }

    @Test
    public void redirectOfAnotherAuthorizationIsDropped() throws Exception {
        authorize();
        // The state given is not the one authorize() returned, so the app must drop the redirect
        // without calling the token endpoint.
        redirect(server.stravaAuthorizationCode("Ann", "Lee"), "0123456789abcdef0123456789abcdef");
        ExchangeFixture.idle(2);

        assertFalse(StravaIntegration.hasAccessToken());
        assertTrue(server.getRequests().isEmpty() || server.getRequests().stream().noneMatch(r -> r.path.equals("/oauth/token")));
    }

    @Test
    public void codeTheServerRefusesLinksNothing() throws Exception {
        redirect("not-issued", authorize());
        ExchangeFixture.await(() -> server.getRequests().stream().anyMatch(r -> r.path.equals("/oauth/token")));
        // Once the token request is seen, idling lets the app handle the server's refusal before
        // the check.
        ExchangeFixture.idle(2);

        assertFalse(StravaIntegration.hasAccessToken());
    }

    /** Opens the authorization page as the Strava screen does; the state it asks back. */
    private String authorize() {
        StravaIntegration.startAuthorization(app);
        Intent page = shadowOf(app).getNextStartedActivity();
        Uri url = page.getData();
        // A null extras bundle is iterated as an empty set, and an extra whose value starts with
        // the authorize address replaces the intent's data URL.
        for (String key : page.getExtras() != null ? page.getExtras().keySet() : java.util.Set.<String>of()) {
            if (String.valueOf(page.getExtras().get(key)).startsWith("https://www.strava.com/oauth/authorize")) {
                url = Uri.parse(page.getExtras().getString(key));
            }
        }
        assertEquals("activity:write", url.getQueryParameter("scope"));
        return url.getQueryParameter("state");
    }

    /** The page sends the user back to the app with a code, as the system opens the app's link. */
    private static void redirect(String code, String state) {
        MeterApplication.setLaunchUri(Uri.parse("sampleapp-default://default.example/oauth/strava/default/?code=" + code + "&state=" + state));
        StravaIntegration.handleOpenUrl();
    }
}
