package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The actions on the screens near the tabs: options menu items, the menus that a row offers and
 * the rows' own taps, used from the launcher with setup done and a paid tier granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class ScreensActionsTest {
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
        for (int k = screens.size() - 1; k >= 0; k--) {
            if (k == screens.size() - 1) {
                screens.get(k).pause().stop();
            }
            screens.get(k).destroy();
        }
        ExchangeFixture.stopApp(server);
    }

    /**
     * A new plan's days: a day cleared is left empty and the days after it keep their workouts;
     * a week deleted takes its seven days, and the next week moves up in their place.
     */
    @Test
    public void aPlanDayIsClearedAndAWeekDeletedInPlace() {
        open(MainSection.Plans);
        menu(AppUtils.localize("Add"), AppUtils.localize("PlanNewPlan"));
        tap("10K");
        List<String> days = rows();
        int thursday = days.indexOf("Thursday,Run for distance");
        assertTrue(days.toString(), thursday > 0);
        List<String> secondWeek = days.subList(days.indexOf("WEEK 2") + 1, days.indexOf("WEEK 3"));
        tapRow(thursday);
        choose(AppUtils.localize("PlanActivityClear"));
        List<String> cleared = rows();
        assertEquals("Thursday", cleared.get(thursday).replace(",", ""));
        days.set(thursday, cleared.get(thursday));
        assertEquals(days, cleared);
        tapRow(days.indexOf("WEEK 2") - 1);
        choose(AppUtils.localize("PlanWeekDelete"));
        List<String> after = rows();
        assertEquals(secondWeek, after.subList(after.indexOf("WEEK 1") + 1, after.indexOf("WEEK 2")));
    }

    /** A week deleted from a new plan leaves the stored plan too: it holds seven days fewer. */
    @Test
    public void aDeletedWeekLeavesTheStoredPlan() {
        open(MainSection.Plans);
        menu(AppUtils.localize("Add"), AppUtils.localize("PlanNewPlan"));
        tap("10K");
        String stored = "SELECT COUNT(*) FROM planActivity WHERE planID=(SELECT MAX(planID) FROM plan WHERE planID<10000)";
        int days = RecordingApp.count(stored);
        tapRow(rows().indexOf("WEEK 2") - 1);
        choose(AppUtils.localize("PlanWeekDelete"));
        assertEquals(days - 7, RecordingApp.count(stored));
    }

    /**
     * Plans, Summary: a run of a plan's workout is totalled under that plan, and its row opens
     * the plan, adding none.
     */
    @Test
    public void thePlansSummaryTotalsEachPlanAndOpensIt() {
        UserActivity.selectActivity(TrainingPlans.getPlanById(10000).getActivities().get(1).getId());
        AppData.record(600, 2000);
        open(MainSection.Plans);
        tap(AppUtils.localize("Summary"));
        List<String> summary = rows(1);
        assertTrue(summary.toString(), summary.get(0).startsWith(AppUtils.localize("CalendarCount") + ",1,Distance,1.24 mi,"));
        assertEquals("5K", summary.get(1));
        int plans = RecordingApp.count("SELECT COUNT(*) FROM plan");
        tapRow(1, 0);
        assertEquals(PlanActivity.class, top().getClass());
        assertTrue(rows().contains(AppUtils.localize("Settings") + ",5K"));
        assertEquals(plans, RecordingApp.count("SELECT COUNT(*) FROM plan"));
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

    /** Starts a screen: the one below pauses, the new one is set up, then the one below stops. */
    private void start(Intent intent) {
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

    /** Chooses the options menu item, through its submenus, as the action bar does. */
    private void menu(String... path) {
        Menu menu = new MenuBuilder(top());
        top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (String title : path) {
            MenuItem chosen = null;
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    chosen = menu.getItem(i);
                }
            }
            assertTrue(title, chosen != null);
            if (chosen.hasSubMenu()) {
                menu = chosen.getSubMenu();
            } else if (!((MenuItemImpl) chosen).invoke()) {
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
            }
        }
        settle(1);
    }

    /** Taps the row at the position of the screen's list, scrolled to it. */
    private void tapRow(int position) {
        tapRow(0, position);
    }

    /** Taps the row at the position of the screen's list at the index (a pager's page), scrolled to it. */
    private void tapRow(int listIndex, int position) {
        ListView list = views(top().getWindow().getDecorView(), ListView.class).get(listIndex);
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle(1);
    }

    /** Taps the first shown row or control with the text, on the open dialog or else the screen. */
    private void tap(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = views(root, TextView.class).stream().filter(shown -> text.contentEquals(shown.getText())).findFirst().orElse(null);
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

    /** Each row of the screen's list, its texts joined by commas, as its adapter makes them. */
    private List<String> rows() {
        return rows(0);
    }

    /** The rows of the screen's list at the index (a pager's page). */
    private List<String> rows(int listIndex) {
        ListView list = views(top().getWindow().getDecorView(), ListView.class).get(listIndex);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < adapter.getCount(); position++) {
            List<String> texts = new ArrayList<>();
            views(adapter.getView(position, null, list), TextView.class).forEach(view -> texts.add(view.getText().toString()));
            rows.add(String.join(",", texts));
        }
        return rows;
    }

    /** The views of the type under the view, itself included, that show. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return views;
        }
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return views;
    }
}
