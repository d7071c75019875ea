package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import meterserver.MeterServer;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The online services as a user meets them, from the launcher, with the server stand-in running:
 * e-mail updates, Friends, Strava, weather, news and registration. Each screen that the app starts
 * opens over the one below in Android's order (the one below paused, the new one set up, the one
 * below stopped), and a screen that finishes hands its result back the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class OnlineServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Class<? extends Activity>> opened = new ArrayList<>();
    /** The screens of other apps that the app started, which the test plays. */
    private final List<Intent> hostScreens = new ArrayList<>();
    private MeterServer server;

    /** The observation that the weather stand-in holds: 21.6 C, clear. */
    private static final String WEATHER = "{\"time\":\"2024-05-01T07:00:00Z\",\"temperature\":21.6,\"conditionCode\":\"Clear\"}";

    /** The friends that the stand-in lists for the user who signs in: Me and Ann. */
    private static final String FRIENDS = "{\"userID\":\"u1\",\"usersData\":{"
            + "\"u1\":{\"name\":\"Me\",\"email\":\"me@example.org\",\"isMe\":true},"
            + "\"u2\":{\"name\":\"Ann\",\"email\":\"ann@example.org\"}},"
            + "\"friendsArray\":[{\"userID\":\"u1\"},{\"userID\":\"u2\"}]}";

    /** The server stand-in runs, on a device with a WebView. */
    @Before
    public void startServer() throws Exception {
        server = MeterServer.start();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.webview", true);
    }

    /** Starts the app from its launcher, runs the clock until it is up, and goes through setup. */
    private void startApp() {
        screens.add(Robolectric.buildActivity(SplashMainActivity.class).setup());
        for (int second = 0; second < 60 && !MeterApplication.isAppReady(); second++) {
            run(1);
        }
        run(5);
        completeSetup();
    }

    /** The user closes the app: its screens go, then the app releases itself. */
    @After
    public void stop() {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
            for (int i = screens.size() - 1; i >= 0; i--) {
                screens.get(i).destroy();
            }
        }
        MeterApplication.appRelease(false, "test");
        server.stop();
    }

    /** E-mail updates: the first address typed into the recipients list is kept. */
    @Test
    public void emailUpdatesTakeAnAddress() {
        startApp();
        AppState.provision(new AppState(ProductId.Pro, (short) 0));
        openTab(MainSection.Settings);
        tapRow(AppUtils.localize("TabEmailUpdates"));
        tapRow(AppUtils.localize("EmailUpdatesNoRecipients"));
        tapRow(AppUtils.localize("EmailUpdatesEnterRecipient"));
        type("ann@example.org");
        top().onBackPressed();
        run(1);

        assertEquals("ann@example.org", AutoMessageSettings.getToList());
        assertTrue(showsRow("ann@example.org"));
    }

    /** E-mail updates of a recording: Start, a five-minute interval and Done each mail the run. */
    @Test
    public void recordingMailsItsUpdates() throws Exception {
        startApp();
        // The user turns the updates on and has them sent every five minutes too.
        turnEmailUpdatesOn();
        tapRow(AppUtils.localize("EmailUpdatesSendSettings"));
        tapRow(AppUtils.localize("AutoMessageAtTimeInterval"));
        tapRow(AppUtils.localize("AutoMessageAtTimeInterval"));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.createTimeIntervalOptions(true).textById(ReminderInterval.Minutes5.getMinutes()).toString());
        UserActivity.selectActivity(1);
        openTab(MainSection.Stopwatch);
        RecordingApp.fix(0.0, 5f);

        press("Start");
        for (int second = 0; second < 305; second++) {
            RecordingApp.fix(second * 3.0, 5f);
        }
        press("Stop");
        press("Done");
        run(2);

        // The start's message names the run, the others give its time so far.
        List<String> runTimes = new ArrayList<>();
        for (String message : mailed()) {
            Matcher runTime = Pattern.compile(AppUtils.metricTitle(MetricField.RunTime) + ": (\\S+)").matcher(message);
            runTimes.add(runTime.find() ? runTime.group(1) : "none");
        }
        assertEquals(List.of("none", "5:00", "5:06"), runTimes);
    }

    /** A Pro user with a recipient turns e-mail updates on in Settings, and stays on that screen. */
    private void turnEmailUpdatesOn() throws Exception {
        AppState.provision(new AppState(ProductId.Pro, (short) 0));
        AutoMessageSettings.setToList("ann@example.org");
        openTab(MainSection.Settings);
        tapRow(AppUtils.localize("TabEmailUpdates"));
        ListView table = first(top().getWindow().getDecorView(), ListView.class);
        first(table.getAdapter().getView(rowOf(table, AppUtils.localize("EmailUpdatesOn")), null, table), CheckableSwitch.class).performClick();
    }

    /** Strava connects on its screen, shows the athlete, and takes the run on Done (Always). */
    @Test
    public void stravaConnectsAndTakesTheRunOnDone() throws Exception {
        startApp();
        connectStrava("StravaDoneUploadAlways");
        assertTrue(showsRow(AppUtils.format(AppUtils.localize("StravaConnectedAsFmt"), "Ann Lee")));

        recordAndDone();
        ExchangeFixture.await(() -> server.getStravaUploads().size() == 1);
    }

    /** With Strava on Prompt, Done opens the share screen, and its Post uploads the run. */
    @Test
    public void shareScreenOnDonePostsToStrava() throws Exception {
        startApp();
        connectStrava("StravaDoneUploadPrompt");

        recordAndDone();
        assertEquals(ShareActivity.class, top().getClass());
        tapMenu(AppUtils.localize("Post"));
        ExchangeFixture.await(() -> server.getStravaUploads().size() == 1);
    }

    /**
     * E-mail updates that ask on Done with TCX and FIT links: the share screen's Post writes both
     * files to hand to the uploader, and closes.
     */
    @Test
    public void shareScreenOnDonePostsTheTcxAndFitLinks() throws Exception {
        startApp();
        turnEmailUpdatesOn();
        AutoMessageSettings.setPromptOnDone(true);
        AutoMessageSettings.setSendOnDoneItems(MetricField.toCsv(MetricField.RunTime, MetricField.TCXLink, MetricField.FITLink));

        recordAndDone();
        assertEquals(ShareActivity.class, top().getClass());
        int runId = new ShareActivity.ShareRequest(top().getIntent()).getRunId();
        tapMenu(AppUtils.localize("Post"));

        assertTrue(new File(AppUtils.getExportDirectory(false), ActivityStore.buildFileName(runId, "tcx", ActivityTab.Run)).length() > 0);
        assertTrue(new File(AppUtils.getExportDirectory(false), ActivityStore.buildFileName(runId, "fit", ActivityTab.Run)).length() > 0);
        assertTrue(opened.contains(ShareActivity.class) && !(top() instanceof ShareActivity));
    }

    /**
     * With Elite, the user turns Strava on, picks what Done does, and connects: the authorization
     * page opens in the app, and once the athlete allows the app Strava sends them back to it.
     */
    private void connectStrava(String doneUpload) {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        openTab(MainSection.Strava);
        ListView table = first(top().getWindow().getDecorView(), ListView.class);
        first(table.getAdapter().getView(rowOf(table, AppUtils.localize("TabStrava")), null, table), CheckableSwitch.class).performClick();
        tapRow(AppUtils.localize("Done"));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.localize(doneUpload));
        table = first(top().getWindow().getDecorView(), ListView.class);
        int connect = rowOf(table, AppUtils.localize("TabStrava")) - 1;
        table.performItemClick(table.getAdapter().getView(connect, null, table), connect, 0);
        run(1);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.localize("StravaConnect")).performClick();
        run(1);

        WebView page = first(top().getWindow().getDecorView(), WebView.class);
        Uri authorization = Uri.parse(shadowOf(page).getLastLoadedUrl());
        String back = authorization.getQueryParameter("redirect_uri") + "?code=" + server.stravaAuthorizationCode("Ann", "Lee")
                + "&state=" + authorization.getQueryParameter("state");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));
        run(1);
        ExchangeFixture.await(StravaIntegration::canUpload);
        run(1);
        assertEquals(StravaActivity.class, top().getClass());
    }

    /** Records half a minute of a run on the Stopwatch, then Stop and Done. */
    private void recordAndDone() throws Exception {
        UserActivity.selectActivity(1);
        openTab(MainSection.Stopwatch);
        press("Start");
        for (int second = 0; second < 30; second++) {
            RecordingApp.fix(second * 3.0, 5f);
        }
        press("Stop");
        press("Done");
        run(2);
    }

    /**
     * Weather (Elite): a recording fetches the weather where it runs as its timer comes round, and
     * the Stopwatch's weather page shows it.
     */
    @Test
    public void recordingFetchesTheWeather() throws Exception {
        server.setWeather(WEATHER);
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        startApp();
        UserActivity.selectActivity(1);
        openTab(MainSection.Stopwatch);
        press("Start");
        for (int second = 0; second < 125; second++) {
            RecordingApp.fix(second * 3.0, 5f);
        }
        ExchangeFixture.await(() -> WeatherManager.getLastObservation() != null);

        assertEquals(1, server.getRequests().stream().filter(request -> request.path.equals("/weather/")).count());

        // The user swipes to the Stopwatch's weather page.
        ViewPager pages = first(top().getWindow().getDecorView(), ViewPager.class);
        for (int page = 0; page < StopwatchPageList.getInstance().getPages().size(); page++) {
            if (((StopwatchPage) StopwatchPageList.getInstance().getPages().get(page)).getPageType() == RunLayout.WeatherAndRoute) {
                pages.setCurrentItem(page, false);
            }
        }
        run(1);
        WeatherCardView card = first(top().getWindow().getDecorView(), WeatherCardView.class);
        assertNotNull(find(card, (AppUtils.useCelsius ? 22 : 71) + "\u00b0"));
    }

    /** Weather (Elite): run info's Add weather fetches the weather and shows it. */
    @Test
    public void runInfoAddsTheWeather() throws Exception {
        server.setWeather(WEATHER);
        startApp();
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        recordAndDone();
        openTab(MainSection.History);
        ListView runs = first(top().getWindow().getDecorView(), ListView.class);
        // The run's row, under the list's header.
        runs.performItemClick(runs.getAdapter().getView(1, null, runs), 1, runs.getAdapter().getItemId(1));
        run(1);
        assertEquals(RunInfoActivity.class, top().getClass());
        tapRow(AppUtils.localize("Weather"));
        View weather = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tapRow(weather, AppUtils.localize("AddWeather"));
        ExchangeFixture.await(() -> WeatherManager.getLastObservation() != null);
        run(1);

        assertTrue(rowOf(first(weather, ListView.class), AppUtils.useCelsius ? "22 \u2103" : "71 \u2109") >= 0);

        // Back in History, the run's row tells the weather in words, not as its stored data.
        ShadowDialog.getLatestDialog().dismiss();
        top().onBackPressed();
        run(1);
        assertEquals(1, rowOf(runs, (AppUtils.useCelsius ? "22 \u2103, " : "71 \u2109, ") + AppUtils.localize("WeatherStrClearDay")));
    }

    /** About: the weather attribution's logo, which its host serves, shows on the screen. */
    @Test
    public void aboutShowsTheWeatherAttribution() {
        startApp();
        openTab(MainSection.About);
        ExchangeFixture.await(() -> picture(top().getWindow().getDecorView()) != null);

        // The stand-in's logo is 96 by 24 pixels.
        Bitmap logo = picture(top().getWindow().getDecorView());
        assertEquals(96, logo.getWidth());
        assertEquals(24, logo.getHeight());
    }

    /**
     * Friends: an invitation link opens the connect page over the Friends tab; once the user has
     * signed in there, the tab lists the friends.
     */
    @Test
    public void friendsSignInListsTheFriends() throws Exception {
        server.setFriendsData("listFriends", FRIENDS);
        startApp();
        openTab(MainSection.Friends);
        MeterApplication.setLaunchUri(Uri.parse("lanteza://meter.lanteza.com/invite/AB12"));
        leaveAndReturn();
        signInOnConnectScreen();

        top().onBackPressed();
        run(1);
        assertEquals(FriendsTabActivity.class, top().getClass());
        assertTrue(showsRow("Ann"));
    }

    /**
     * Friends: Ann's push message, tapped while the user is signed out, opens one connect screen;
     * once the user has signed in there, Ann's run opens.
     */
    @Test
    public void friendsPushWhileSignedOutOpensTheRunAfterSignIn() throws Exception {
        server.setFriendsData("listFriends", FRIENDS);
        startApp();
        Robolectric.setupService(ABFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("meter").setData(Map.of(
                "notifyKind", String.valueOf(NotificationType.FriendsDone.getCode()), "notifyMessage", "Ann finished her run",
                "runUserID", "u2", "runAppInstanceIDEncoded", "ab12", "runID", "7")).build());
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationType.FriendsDone.getCode()).contentIntent.send();
        run(8);
        assertEquals(List.of(FriendsConnectActivity.class), opened.stream().filter(FriendsConnectActivity.class::equals).toList());
        signInOnConnectScreen();

        top().onBackPressed();
        run(2);
        assertEquals(ServerRunActivity.class, top().getClass());
        assertEquals("u2/ab12/7", new ServerRunActivity.ActivityIntent(top().getIntent()).getRun().toString());
    }

    /** Friends: Ann's finish and then Bob's start come as pushes; Ann's notification still opens her run. */
    @Test
    public void eachFriendsPushOpensItsOwnRun() throws Exception {
        startApp();
        ABFirebaseMessagingService service = Robolectric.setupService(ABFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("meter").setData(Map.of("notifyKind",
                String.valueOf(NotificationType.FriendsDone.getCode()), "notifyMessage", "Ann finished her run", "runID", "7")).build());
        service.onMessageReceived(new RemoteMessage.Builder("meter").setData(Map.of("notifyKind",
                String.valueOf(NotificationType.FriendsStart.getCode()), "notifyMessage", "Bob started a run", "runID", "9")).build());
        Intent ann = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationType.FriendsDone.getCode()).contentIntent).getSavedIntent();
        assertEquals(7, ann.getIntExtra(MeterNotificationBuilder.prefixedKey("runID"), -1));
    }

    /** Friends settings: the account row shows the user's name, with the email under it. */
    @Test
    public void friendsSettingsShowTheAccount() throws Exception {
        openFriendsSettings();

        assertEquals(FriendsSettingsActivity.class, top().getClass());
        assertTrue(showsRow("Me"));
        assertTrue(showsRow("me@example.org"));

        // The account row opens the user's settings, whose full name row shows the name and edits it.
        tapRow("Me");
        assertEquals(UserSettingsActivity.class, top().getClass());
        tapRow("Me");
        assertEquals("Me", first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    /** Me, signed in with friends on the server, opens Friends settings. */
    private void openFriendsSettings() throws Exception {
        server.setFriendsData("listFriends", FRIENDS);
        startApp();
        SignInPrefs.setAccount("me@example.org", "Me");
        ExchangeFixture.await(() -> FriendsStore.getActiveUser() != null);
        openTab(MainSection.Settings);
        tapRow(AppUtils.localize("Friends"));
    }

    /** Friends settings: Revoke invitations, once confirmed, asks the friends service to revoke the user's invitations. */
    @Test
    public void friendsSettingsRevokeTheInvitations() throws Exception {
        openFriendsSettings();
        tapRow(AppUtils.localize("RevokeInvitations"));
        ((FadingAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();

        ExchangeFixture.await(() -> server.getRequests().stream().anyMatch(request -> request.path.equals("/friends/revokeInvitations")
                && request.bodyText().contains("\"userKey\":\"u1\"")));
    }

    /** Support: a file other than the database that support sends lands in its own file, and the database stays. */
    @Test
    public void supportDownloadOfAnotherFileKeepsTheDatabase() throws Exception {
        startApp();
        File database = new File(SQLStatement.getDatabasePath());
        long size = database.length();
        File notes = new File(database.getParent(), "notes.txt");
        new FileDownloader("notes.txt");
        ExchangeFixture.await(() -> notes.exists() || database.length() != size);

        assertEquals(size, database.length());
        assertEquals("OK", Files.readString(notes.toPath()));
        assertFalse(SQLStatement.isReleased());
        run(1);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The download from support is complete."));
    }

    /** On the connect screen on top, the user signs in with Google as Me. */
    private void signInOnConnectScreen() throws Exception {
        assertEquals(FriendsConnectActivity.class, top().getClass());
        WebView page = first(top().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("appCmdFriendsSignInGoogle"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/appCmdFriendsSignInGoogle");
        run(1);
        // Google's sign-in screen, which Play services shows, hands back the account chosen.
        shadowOf(top()).receiveResult(hostScreens.remove(0), Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.zab("{\"email\":\"me@example.org\",\"displayName\":\"Me\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"me\"}")));
        ExchangeFixture.await(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Signed in as Me"));
        run(1);
    }

    /** Friends: a recording shares its start, each minute's split and its stop with friends. */
    @Test
    public void recordingSharesWithFriends() throws Exception {
        server.setFriendsData("listFriends", FRIENDS);
        startApp();
        SignInPrefs.setAccount("me@example.org", "Me");
        UserActivity.selectActivity(1);
        openTab(MainSection.Stopwatch);
        ExchangeFixture.await(() -> FriendsStore.getActiveUser() != null);
        press("Start");
        ExchangeFixture.await(() -> livePosts().size() == 1);
        for (int second = 0; second < 65; second++) {
            RecordingApp.fix(second * 3.0, 5f);
        }
        ExchangeFixture.await(() -> livePosts().size() == 2);
        press("Stop");
        ExchangeFixture.await(() -> livePosts().size() == 3);

        List<JSONObject> posts = livePosts();
        assertEquals(NotificationType.FriendsStart.getCode(), posts.get(0).getInt("notifyKind"));
        assertEquals(AppUtils.formatString(AppUtils.getString("FriendsStartWorkoutMessageFmt"), "Me"), posts.get(0).getString("notifyMessage"));
        assertEquals(60.0, posts.get(1).getDouble("distance"), 0.0);
        assertEquals(NotificationType.None.getCode(), posts.get(2).getInt("notifyKind"));
        assertTrue(posts.get(2).getBoolean("startTimer"));
    }

    /** What the app posted of the recording to the friends service. */
    private List<JSONObject> livePosts() {
        List<JSONObject> posts = new ArrayList<>();
        for (MeterServer.Request request : server.getRequests()) {
            if (request.path.equals("/friends/shareRuns") && request.bodyText().contains("notifyKind")) {
                try {
                    posts.add(new JSONObject(request.bodyText()));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return posts;
    }

    /** News: an item opens when the app comes to the front, and once read stays read. */
    @Test
    public void newsItemOpensOnce() {
        readNews();
        top().onBackPressed();
        run(1);
        for (int visit = 0; visit < 2; visit++) {
            leaveAndReturn();
        }

        assertEquals(1, opened.stream().filter(OldNewsActivity.class::equals).count());
    }

    /** Registration: a link of a news page opens the Register screen through the app's command. */
    @Test
    public void newsLinkOpensRegister() {
        readNews();
        WebView page = first(top().getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://meter.lanteza.com/news-1/?appTabRegister");
        run(2);

        assertEquals(RegisterActivity.class, top().getClass());
        assertTrue(showsRow(AppUtils.localize("RegisterEmail")));
    }

    /**
     * The server has a news item when the app starts; once setup is done, the news opens when the
     * app next comes to the front.
     */
    private void readNews() {
        server.setNewsId(1);
        startApp();
        ExchangeFixture.await(() -> new NewsActivity.NewsStatus().hasNews());
        leaveAndReturn();
        assertEquals(OldNewsActivity.class, top().getClass());
    }

    /** Goes through the setup pages with their Next and Done buttons, accepting the consent. */
    private void completeSetup() {
        for (int page = 0; page < 10 && top() instanceof SetupActivity; page++) {
            Menu menu = new RoboMenu(top());
            top().onCreateOptionsMenu(menu);
            ((RoboMenuItem) menu.getItem(menu.size() - 1)).click();
            run(1);
            Dialog consent = ShadowDialog.getLatestDialog();
            if (consent != null && consent.isShowing()) {
                ((FadingAlertDialog) consent).getPositiveButton().performClick();
                run(1);
            }
        }
        assertTrue(SetupActivity.isSetupComplete());
    }

    /** The user goes to another app for a minute and comes back. */
    private void leaveAndReturn() {
        screens.get(screens.size() - 1).pause().stop();
        run(60);
        screens.get(screens.size() - 1).restart().resume();
        run(5);
    }

    // region The user's hands

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Opens a tab as its drawer item does. */
    private void openTab(MainSection section) {
        MeterApplication.openTab(section, top(), true);
        run(1);
    }

    /**
     * Runs the clock a second at a time. Each screen that the app started opens over the top one;
     * the screens that finished close, the top one handing its result to the one below.
     */
    private void run(int seconds) {
        for (int second = 0; second < seconds; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() == null) {
                    continue;
                }
                if (!next.getComponent().getClassName().startsWith("com.lanteza.meter.")) {
                    hostScreens.add(next);
                    continue;
                }
                assertTrue("screens keep opening", screens.size() < 20);
                // A tab that opens another from the bottom of the stack has finished by now.
                ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    screens.forEach(screen -> screen.get().finish());
                }
                if (below != null) {
                    below.pause();
                }
                try {
                    opened.add(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                screens.add(Robolectric.buildActivity(opened.get(opened.size() - 1), next).setup());
                if (below != null) {
                    below.stop();
                }
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> screen = screens.get(i);
                if (!screen.get().isFinishing()) {
                    continue;
                }
                screens.remove(i);
                if (i == screens.size()) {
                    screen.pause();
                    if (i > 0) {
                        ActivityController<? extends Activity> below = screens.get(i - 1);
                        Intent request = shadowOf(below.get()).peekNextStartedActivityForResult() != null
                                ? shadowOf(below.get()).getNextStartedActivityForResult().intent : null;
                        if (request != null) {
                            shadowOf(below.get()).receiveResult(request, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
                        }
                        below.restart().resume();
                    }
                    screen.stop();
                }
                screen.destroy();
            }
        }
    }

    /** Taps the row of the top screen's table that shows this text. */
    private void tapRow(String text) {
        tapRow(top().getWindow().getDecorView(), text);
    }

    private void tapRow(View root, String text) {
        ListView table = first(root, ListView.class);
        int position = rowOf(table, text);
        assertTrue("no row " + text, position >= 0);
        table.performItemClick(table.getAdapter().getView(position, null, table), position, table.getAdapter().getItemId(position));
        run(1);
    }

    private boolean showsRow(String text) {
        return rowOf(first(top().getWindow().getDecorView(), ListView.class), text) >= 0;
    }

    private static int rowOf(ListView table, String text) {
        for (int position = 0; position < table.getAdapter().getCount(); position++) {
            if (find(table.getAdapter().getView(position, null, table), text) != null) {
                return position;
            }
        }
        return -1;
    }

    /** Presses the top screen's button with this label. */
    private void press(String label) {
        View button = find(top().getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        run(1);
    }

    /** Taps the top screen's menu item with this title. */
    private void tapMenu(String title) {
        Menu menu = new RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((RoboMenuItem) menu.getItem(i)).click();
                run(1);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Types into the dialog that shows and confirms it. */
    private void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((FadingAlertDialog) dialog).getPositiveButton().performClick();
        run(1);
    }

    /** The messages of the e-mail updates sent, in order. */
    private static List<String> mailed() {
        List<String> messages = new ArrayList<>();
        SQLStatement select = new SQLStatement("SELECT message FROM emailUpdatesMailbox ORDER BY messageID");
        while (select.step()) {
            messages.add(select.columnString());
        }
        select.close();
        return messages;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The picture that the first image view on show under this view holds, if any. */
    private static Bitmap picture(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap found = picture(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // endregion
}
