package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The screens two taps from the drawer's tabs: what is chosen, typed or done there works and
 * stays. Reached from the launcher with setup done and a paid tier granted, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class ScreensDeepTest {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private MeterServer server;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        for (String step : new String[] {"setupWelcomeFree", "setupBuyElite", "setupBattery"}) {
            DoneFlagStore.markDone(step);
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the setup screen that the first start asked for: its steps are marked done
        }
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
    }

    @After
    public void stop() {
        // The screens left are closed, as when the app's task is removed, so that the next start
        // finds no tab screen alive and opens its own.
        for (int k = screens.size() - 1; k >= 0; k--) {
            if (k == screens.size() - 1) {
                screens.get(k).pause().stop();
            }
            screens.get(k).destroy();
        }
        ExchangeFixture.stopApp(server);
    }

    /** Plans: a plan's row held down offers Delete, which removes the plan with its workouts. */
    @Test
    public void aPlanIsDeleted() {
        open(MainSection.Plans);
        int plans = RecordingApp.count("SELECT COUNT(*) FROM plan");
        hold("5K");
        choose("Delete");
        assertFalse(texts().contains("5K"));
        assertEquals(plans - 1, RecordingApp.count("SELECT COUNT(*) FROM plan"));
    }

    /**
     * Run info's support row: optimizing a run with heights stores them compacted, and the run's
     * heights read back from there.
     */
    @Test
    public void aRunWithHeightsIsOptimizedAndItsHeightsReadBack() throws Exception {
        int runId = importHills();
        open(MainSection.History);
        tap("6:30");
        tap(AppUtils.localize("SupportOptimization"));
        choose(AppUtils.localize("SupportOptimize"));
        assertTrue(RunDataMaintenance.hasCompactVersion(runId));
        RunAltitude heights = RunAltitude.create(runId);
        assertEquals(40, heights.getCount());
        assertEquals(400, heights.getSamples()[0].altitude, 0.1);
    }

    /** Settings: the official distance that a new route takes is kept when the app starts again. */
    @Test
    public void theNewRouteDistanceIsKeptAfterARestart() {
        open(MainSection.Settings);
        tap(AppUtils.localize("RouteOfficialDistance"));
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).get(2).setValue(5);
        tap("OK");
        AppUtils.routeDistance = 0; // a new process remembers nothing but the database
        restart();
        open(MainSection.Settings);
        assertEquals("5.00 mi", valueOf(AppUtils.localize("RouteOfficialDistance")));
    }

    /** Run info's Analyze opens again on the page that was shown last, after a restart too. */
    @Test
    public void theAnalysisOpensOnTheLastPageAfterARestart() throws Exception {
        importHills();
        open(MainSection.History);
        tap("6:30");
        tap("Analyze");
        tap("Zones");
        AppUtils.displayMode = 0; // a new process remembers nothing but the database
        restart();
        open(MainSection.History);
        tap("6:30");
        tap("Analyze");
        assertEquals(2, views(top().getWindow().getDecorView(), ViewPager.class).get(0).getCurrentItem());
    }

    /** The app's own restart, as after a language change: the start stages run again. */
    private void restart() {
        MeterApplication.restartApp(null, "ScreensDeepTest");
        settle(10);
    }

    /** The value that the list row with the label shows beside it. */
    private String valueOf(String label) {
        View row = locate(label);
        assertTrue(label, row != null);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        List<String> cells = new ArrayList<>();
        views(row, TextView.class).forEach(view -> cells.add(view.getText().toString()));
        return cells.get(cells.indexOf(label) + 1);
    }

    /** Opens a GPX file of 40 points 10 s apart, with heights and heart rates, as a file manager does. */
    private int importHills() throws Exception {
        String day = String.format(Locale.US, "%1$tY-%1$tm-01", System.currentTimeMillis());
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n<trk><trkseg>\n");
        for (int i = 0; i < 40; i++) {
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"8.5\"><ele>%d</ele><time>%sT07:%02d:%02dZ</time>"
                    + "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions></trkpt>\n",
                    47.0 + i * 35 / 111195.0, 400 + i % 7 * 3, day, i * 10 / 60, i * 10 % 60, 120 + i));
        }
        // In a folder of its own, as other test runs on the machine write files of the same name.
        File file = new File(Files.createTempDirectory("import").toFile(), "hills.gpx");
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>\n").toString().getBytes(StandardCharsets.UTF_8));
        int before = ExchangeFixture.lastRunId();
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), SplashImportActivity.class));
        for (int i = 0; i < 30 && ExchangeFixture.lastRunId() == before; i++) {
            settle(1);
        }
        settle(1);
        tap("OK"); // on "Import succeeded"
        return ExchangeFixture.lastRunId();
    }

    /** Opens a tab as its drawer item does. */
    private void open(MainSection section) {
        MeterApplication.openTab(section, screens.isEmpty() ? null : top(), true);
        settle(2);
    }

    /**
     * Runs the clock a second at a time, starting each screen that the app asks for and closing
     * those that finish, as Android does.
     */
    private void settle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ExchangeFixture.idle(1);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.lanteza.meter")) {
                    start(next);
                }
            }
            boolean closed = false;
            for (int k = screens.size() - 1; k >= 0; k--) {
                if (screens.get(k).get().isFinishing()) {
                    closed |= k == screens.size() - 1;
                    screens.remove(k).pause().stop().destroy();
                }
            }
            if (closed && !screens.isEmpty()) {
                screens.get(screens.size() - 1).restart().resume();
            }
        }
    }

    /**
     * Starts a screen: the one below pauses, the new one is set up, then the one below stops; a
     * new task closes the screens below.
     */
    private void start(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            screens.forEach(screen -> screen.get().finish());
        }
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Taps the row or control that shows the text, on the screen or its open dialog. */
    private void tap(String text) {
        View view = locate(text);
        assertTrue(text, view != null);
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle(1);
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(1);
    }

    /** Holds down the list row that shows the text. */
    private void hold(String text) {
        View row = locate(text);
        assertTrue(text, row != null);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        settle(1);
    }

    /** Chooses the item with the title in the popup menu that shows. */
    private void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                popup.dismiss();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                settle(1);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The view that shows the text, on the open dialog or else the screen, its lists scrolled to it. */
    private View locate(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = find(root, text);
        for (ListView list : views(root, ListView.class)) {
            for (int position = 0; view == null && position < list.getCount(); position++) {
                list.setSelection(position);
                ShadowLooper.idleMainLooper();
                view = find(root, text);
            }
        }
        return view;
    }

    private static TextView find(View root, String text) {
        return views(root, TextView.class).stream().filter(view -> text.contentEquals(view.getText())).findFirst().orElse(null);
    }

    /** The texts of the screen, its lists scrolled from top to bottom. */
    private List<String> texts() {
        View root = top().getWindow().getDecorView();
        List<TextView> shown = views(root, TextView.class);
        for (ListView list : views(root, ListView.class)) {
            for (int position = 0; position < list.getCount(); position++) {
                list.setSelection(position);
                ShadowLooper.idleMainLooper();
                shown.addAll(views(list.getChildAt(0), TextView.class));
            }
        }
        List<String> texts = new ArrayList<>();
        shown.forEach(view -> texts.add(view.getText().toString()));
        return texts;
    }

    /** The views of the type under the view, itself included, that show. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            views.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return views;
    }
}
