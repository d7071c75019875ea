package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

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
        StravaIntegration.clearTokens();
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void linkedAppUploadsARun() throws Exception {
        int runId = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));
        redirect(server.stravaAuthorizationCode("Ann", "Lee"), authorize());
        ExchangeFixture.await(StravaIntegration::canUpload);

        StravaIntegration.queueUpload(runId);
        ExchangeFixture.await(() -> server.getStravaUploads().size() == 1);

        String body = new String(server.getStravaUploads().get(0), StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"file\""));
        assertTrue(body.contains("47.0009"));
    }

    /**
     * The ten-point ride trimmed to 0:10-0:30, as the trim screen saves it: its TCX, opened in
     * from run info and posted to Strava from there, holds the kept part's five points, 0:10 to
     * 0:30, and none other (the exported file's own extensions keep the whole stored run).
     */
    @Test
    public void trimmedRunsTcxHoldsItsKeptPart() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        int runId = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));
        redirect(server.stravaAuthorizationCode("Ann", "Lee"), authorize());
        ExchangeFixture.await(StravaIntegration::canUpload);
        ActivityStore.setTrim(runId, 10, 30);
        shadowOf(app).clearNextStartedActivities(); // the setup screen that this class's start leaves unopened
        RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
        intent.setRunIndex(0);
        intent.setRunIds(new ArrayList<>(List.of(runId)));
        intent.start(app);
        RunInfoActivity info = Robolectric.buildActivity(RunInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ExchangeFixture.idle(1);

        tapRow(info, "OpenIn");
        PopupMenu openIn = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < openIn.getMenu().size(); i++) {
            if (openIn.getMenu().getItem(i).getTitle().toString().equals(AppUtils.localize("TCXFile"))) {
                shadowOf(openIn).getOnMenuItemClickListener().onMenuItemClick(openIn.getMenu().getItem(i));
            }
        }
        ExchangeFixture.idle(2);
        String exported = Files.readString(Paths.get(shadowOf(info).getNextStartedActivity().getData().getPath()));
        tapRow(info, "Post");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RoboMenu post = new RoboMenu(share);
        share.onCreateOptionsMenu(post);
        ((RoboMenuItem) post.getItem(0)).click();
        ExchangeFixture.await(() -> server.getStravaUploads().size() == 1);

        for (String tcx : List.of(exported, new String(server.getStravaUploads().get(0), StandardCharsets.UTF_8))) {
            assertEquals(5, tcx.split("<Trackpoint>").length - 1);
            assertTrue(tcx, tcx.contains("<LatitudeDegrees>47.000200<") && tcx.contains("<LatitudeDegrees>47.000600<"));
        }
    }

    /** Taps run info's row with that label. */
    private static void tapRow(RunInfoActivity info, String label) {
        TableView rows = info.getGridView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (LauncherScreens.find(row, AppUtils.localize(label)) != null) {
                rows.performItemClick(row, i, i);
            }
        }
    }

    @Test
    public void redirectOfAnotherAuthorizationIsDropped() throws Exception {
        authorize();
        redirect(server.stravaAuthorizationCode("Ann", "Lee"), "0123456789abcdef0123456789abcdef");
        ExchangeFixture.idle(2);

        assertFalse(StravaIntegration.hasAccessToken());
        assertTrue(server.getRequests().isEmpty() || server.getRequests().stream().noneMatch(r -> r.path.equals("/oauth/token")));
    }

    @Test
    public void codeTheServerRefusesLinksNothing() throws Exception {
        redirect("not-issued", authorize());
        ExchangeFixture.await(() -> server.getRequests().stream().anyMatch(r -> r.path.equals("/oauth/token")));
        ExchangeFixture.idle(2);

        assertFalse(StravaIntegration.hasAccessToken());
    }

    /** Opens the authorization page as the Strava screen does; the state it asks back. */
    private String authorize() {
        StravaIntegration.startAuthorization(app);
        Intent page = shadowOf(app).getNextStartedActivity();
        Uri url = page.getData();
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
