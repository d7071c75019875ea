/*
 * Runs the first-launch setup flow. initializeSetup fills the static list of SetupStep pages and
 * decides from the app config whether setup is complete, and it must run before the activity
 * builds its pager. A ViewPager shows one fragment per step; the adapter reports the selected
 * position to showPage, which updates currentPage, the title and the menu. Moving forward or back
 * visits only pages that are done or required. Going forward or finishing first checks the stored
 * consent version; if it is too low, a consent dialog is shown and the intended action is kept in
 * two flags, which runPendingConsentActions replays after acceptance or on resume.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the first launch setup pages and the user consent.
 */
public final class SetupActivity extends MeterActivity {

    /**
     * Static and shared by all instances; filled by initializeSetup and read without null checks
     * by the page-search methods.
     */
    private static ArrayList setupPages;
    /**
     * True when no page is required, when the config sets setupEnabled to false, or after
     * finishSetup runs.
     */
    private static boolean setupComplete;
    /**
     * Holds the inverse of setupComplete as computed by initializeSetup; finishSetup does not
     * change it.
     */
    private static boolean setupRequired;

    private ViewPager pager;
    /**
     * Index of the page on screen; set by showPage and read by navigation, finishing and the menu.
     */
    private int currentPage;
    private NotificationListener navigationListener;
    /**
     * Which action to replay after consent: set by goToNextPage or finishSetup when consent is
     * missing, and cleared once replayed.
     */
    private boolean nextAfterConsent;
    private boolean doneAfterConsent;

    /**
     * Created once per process and reused for each instance, so the pager keeps the same view id
     * across activity recreations.
     */
    private static final int pagerId = AppUtils.newViewId();


    // --- Helpers ------------------------------------------------------------------------------

    private void finishSetup() {
        // Check user consent before finishing
        if (needsUserConsent()) {
            // The dialog's callbacks run later, so setting the flags after show still takes effect
            // before any replay.
            showUserConsentDialog();
            nextAfterConsent = false;
            doneAfterConsent = true;
            return;
        }

        // Complete current page
        SetupStep page = null;
        // page stays null when the list is missing or currentPage is out of range, and launching
        // is then skipped.
        if (setupPages != null && currentPage >= 0 && currentPage < setupPages.size()) {
            page = (SetupStep) setupPages.get(currentPage);
        }
        if (page != null) {
            // Launches the current page, as goToNextPage does for each page it leaves, before
            // setup is marked complete.
            page.launch();
        }

        setupComplete = true;
        finish();
        // Published after finish(), so listeners see setupComplete already set.
        EventHub.publish("SetupDoneNotification");
        EventLoggerStubs.logScreen("ab_setup_end");
    }

    private int findFirstPendingPage() {
        // Search for the first page that is done or required
        int index = 0;
        // Returns the first page that is done or required; for example, with an optional
        // unfinished page followed by a required one, the result is 1. The result is -1 when no
        // page qualifies.
        while (index < setupPages.size()) {
            SetupStep page = (SetupStep) setupPages.get(index);
            if (!(page.isDone() || page.isRequired())) {
                index++;
            } else {
                return index;
            }
        }

        // If there's no such page, return -1
        return -1;
    }

    private void showUserConsentDialog() {
        FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
        dialog.setTitle(AppUtils.getString("UserConsentTitle"));
        String message = AppUtils.getString("UserConsentAlertMessageFmt");
        // Inserts the user's name into the formatted consent message.
        dialog.setMessage(AppUtils.format(message, AppUtils.getUserName()));
        dialog.setNegativeButton(AppUtils.getString("View"));
        dialog.setPositiveButton(AppUtils.getString("UserConsentAccept"));
        dialog.setListener(new FadingAlertDialog.DialogListener() {
            @Override
            void onPositive() {
                // Records acceptance first, so the replayed action's consent check passes.
                UserConsentActivity.acceptUserConsent();
                runPendingConsentActions();
            }

            @Override
            void onNegative() {
                // Opens the consent screen modally; pending actions are replayed from onResume
                // when the user returns.
                MeterActivity.ActivityIntent start = new UserConsentActivity.ConsentRoute();
                start.setModal(true);
                start.start(getThisContext());
                EventLoggerStubs.logScreen("ab_user_consent_view");
            }
        });
        dialog.show();
    }


    // --- Static methods -----------------------------------------------------------------------

    static void initializeSetup() {
        TraceLog.log("SetupActivity.initialize");

        // Create pages
        setupPages = SetupStep.createSteps();

        // If there are any mandatory pages, check the config
        int requiredCount = 0;
        // Counts required pages; the config is consulted only when at least one exists.
        for (int index = 0; index < setupPages.size(); index++) {
            SetupStep page = (SetupStep) setupPages.get(index);
            if (page.isRequired()) {
                requiredCount++;
            }
        }

        // Setup is considered complete by default. With required pages and no config it becomes
        // incomplete. With config, only an explicit setupEnabled changes it. A config without a
        // "setup" object throws JSONException, which is ignored, so setup stays complete.
        setupComplete = true;
        if (requiredCount > 0) {
            JSONObject config = AppConfigLoader.getConfig();
            if (config != null) {
                try {
                    JSONObject setupModel = config.getJSONObject("setup");
                    if (setupModel.has("setupEnabled")) {
                        // For example, setupEnabled true gives setupComplete false, so setup is
                        // required.
                        setupComplete = !setupModel.getBoolean("setupEnabled");
                    }
                } catch (JSONException ignored) {}
            } else {
                setupComplete = false;
            }
        }

        // Now we know whether init is required
        setupRequired = !setupComplete;
    }

    static boolean isSetupComplete() {
        return setupComplete;
    }


    // --- Ui helpers ---------------------------------------------------------------------------

    private boolean needsUserConsent() {
        // True if user consent must be requested
        SQLStatement query = new SQLStatement("SELECT userConsentVersion FROM meter WHERE key=1");
        // Reads the consent version from the single row with key 1; a value of 1 needs consent,
        // and 2 or more does not.
        query.step();
        int consentVersion = query.columnInt();
        query.close();
        return consentVersion < 2;
    }

    private void goToNextPage() {
        // Check user consent before moving on
        if (needsUserConsent()) {
            showUserConsentDialog();
            nextAfterConsent = true;
            doneAfterConsent = false;
            return;
        }

        // Move to next step page
        int nextItem = findNextPage();
        // A negative result means no later page is done or required, so setup finishes instead.
        if (nextItem >= 0) {
            // Launch current page
            SetupStep page = (SetupStep) setupPages.get(currentPage);
            // The page being left is launched before the pager moves on.
            page.launch();

            // Display next page
            try {
                // A failure to switch pages is logged and not propagated.
                pager.setCurrentItem(nextItem, false);
            } catch (Exception e) {
                ApplicationLog.logFormatted("SetupActivity next",
                    "exception, %s", e.toString());
            }
        } else {
            // Finish if there are no pending setup steps
            finishSetup();
        }
    }

    private int findNextPage() {
        // Scans forward from the page after currentPage. For example, with the current page at 0,
        // page 1 optional and not done, and page 2 required, the result is 2; reaching the end
        // gives -1.
        int index = currentPage;
        while (true) {
            index++;
            if (index < setupPages.size()) {
                SetupStep page = (SetupStep) setupPages.get(index);
                if (!(page.isDone() || page.isRequired())) {
                    continue;
                }
                return index;
            } else {
                return -1;
            }
        }
    }

    private void goToPreviousPage() {
        // Move to previous step page
        int nextItem = findPreviousPage();
        // On the first visitable page there is no earlier page, and nothing happens.
        if (nextItem >= 0) {
            pager.setCurrentItem(nextItem, false);
        }
    }

    private int findPreviousPage() {
        // Scans backward for the nearest page that is done or required; -1 when none is found.
        int index = currentPage - 1;
        while (index >= 0) {
            SetupStep page = (SetupStep) setupPages.get(index);
            if (page.isDone() || page.isRequired()) {
                return index;
            }
            index--;
        }
        return -1;
    }

    private void showPage(int index) {
        // Set before the menu is invalidated, because onCreateOptionsMenu reads currentPage.
        currentPage = index;
        SetupStep page = (SetupStep) setupPages.get(index);

        ApplicationLog.logLine(AppUtils.format("%s select", page.getClass().getSimpleName()));
        setTitle(page.getSubtitle());
        refreshOptionsMenu();

        Bundle params = new Bundle();
        params.putInt("setup_page", page.getStepType().getCode());
        EventLoggerStubs.logEvent("ab_setup_page", params);

        // Marking the page done lets later forward and backward searches return to it even if it
        // is optional.
        page.markDone();
    }

    private void refreshOptionsMenu() {
        // Invalidate menu
        invalidateOptionsMenu();
    }

    private void runPendingConsentActions() {
        // Run pending actions
        requestAdLoad(.5, new DelayedTaskQueue.DoneCallback() {
            @Override
            void onResult(Object result) {
                // Each flag is replayed only when consent is no longer pending, and it is cleared
                // after its action runs.
                if (nextAfterConsent && !UserConsentActivity.isConsentPending()) {
                    goToNextPage();
                    nextAfterConsent = false;
                }
                if (doneAfterConsent && !UserConsentActivity.isConsentPending()) {
                    finishSetup();
                    doneAfterConsent = false;
                }
            }
        });
    }


    // --- MeterActivity overrides ---------------------------------------------------------------

    @Override
    boolean isAllowedToRun() {
        return false;
    }

    @Override
    View createContentView() {
        ViewGroup root = new ContentLayout(getThisContext());

        // Create pager
        pager = new SafeViewPager(getThisContext());
        pager.setId(pagerId);
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            private Object primaryItem;

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object obj) {
                super.setPrimaryItem(container, position, obj);
                // setPrimaryItem can be called many times for the same page; the identity check
                // keeps showPage, its logging and markDone from running again. It also moves menu
                // visibility to the new fragment.
                if (obj != primaryItem) {
                    if (primaryItem instanceof Fragment) {
                        ((Fragment) primaryItem).setMenuVisibility(false);
                    }
                    primaryItem = obj;
                    if (obj instanceof Fragment) {
                        ((Fragment) obj).setMenuVisibility(true);
                    }
                    showPage(position);
                }
            }

            @Override
            public Fragment getItem(int param) {
                // Each position's fragment is created by its SetupStep.
                return ((SetupStep) setupPages.get(param)).createFragment();
            }

            @Override
            public int getCount() {
                // Reports no pages when initializeSetup has not filled the list.
                return setupPages != null ? setupPages.size() : 0;
            }
        });
        pager.setCurrentItem(findFirstPendingPage());
        root.addView(pager);
        EventLoggerStubs.logScreen("ab_setup_begin");

        // Return the root view
        return root;
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        // Setup toolbar
        setTitle(AppUtils.getString("History"));
        // Subscribe to notifications from pages
        EventHub.subscribe("AppCmdPreviousNotification",
            navigationListener = new NotificationListener() {
                @Override
                public void onNotification(String regKey, Object payload) {
                    switch (regKey) {
                        case "AppCmdPreviousNotification":
                            goToPreviousPage();
                            break;
                        case "AppCmdNextNotification":
                            goToNextPage();
                            break;
                        case "AppCmdDoneNotification":
                            finishSetup();
                            break;
                    }
                }
            });
        EventHub.subscribe("AppCmdNextNotification", navigationListener);
        EventHub.subscribe("AppCmdDoneNotification", navigationListener);

        // Hide toolbar and system bars
        AppUtils.setToolbarVisible(this, false);
        AppUtils.setStatusBarVisible(this, false);
        AppUtils.setNavigationBarVisible(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add previous button
        if (findPreviousPage() >= 0) {
            MenuItem button = menu.add(AppUtils.getString("Previous"));
            button.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            button.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // In support mode, each menu button closes the activity instead of navigating.
                    if (MeterApplication.supportMode) {
                        finish();
                    } else {
                        goToPreviousPage();
                    }
                    return true;
                }
            });
        }

        // Add next or done button
        if (findNextPage() >= 0) {
            // Add next button using title from current entry
            if (currentPage < setupPages.size()) {
                SetupStep page = (SetupStep) setupPages.get(currentPage);
                String buttonTitle = page.getTitle();
                if (AppUtils.isEmpty(buttonTitle)) {
                    buttonTitle = AppUtils.getString("Next");
                }
                MenuItem button = menu.add(buttonTitle);
                button.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                button.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (MeterApplication.supportMode) {
                            finish();
                        } else {
                            goToNextPage();
                        }
                        return true;
                    }
                });
            }
        } else {
            // Add done button using title from current entry
            String buttonTitle = null;
            if (currentPage < setupPages.size()) {
                SetupStep page = (SetupStep) setupPages.get(currentPage);
                buttonTitle = page.getTitle();
            }
            if (AppUtils.isEmpty(buttonTitle)) {
                buttonTitle = AppUtils.getString("Done");
            }
            MenuItem button = menu.add(buttonTitle);
            button.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            button.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (MeterApplication.supportMode) {
                        finish();
                    } else {
                        finishSetup();
                    }
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        if (navigationListener != null) {
            EventHub.unsubscribeAll(navigationListener);
            navigationListener = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays an action left pending by the consent dialog, for example after returning from
        // the consent screen.
        runPendingConsentActions();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // --- Route --------------------------------------------------------------------------------

    static final class SetupRoute extends MeterActivity.ActivityIntent {
        /**
         * Launch intent bound to this activity class.
         */
        SetupRoute() { super(SetupActivity.class); }
    }

}
