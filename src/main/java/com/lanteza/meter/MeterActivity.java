/*
 * Base class for the app's screens: subclasses supply their view through createContentView, and
 * this class wraps it in a drawer layout (screens opened for a tab), a toolbar layout, or nothing,
 * and optionally inside a banner container. Each Android lifecycle callback is forwarded to weakly
 * held ActivityLifecycleListener objects. Three static action queues let code post work to "an
 * activity" without holding one; a queue is drained on resume or when its EventHub notification
 * arrives, and only while the activity is running. Before any of that, shouldSkipLifecycle sends
 * an uninitialized launch to the splash screen. ActivityIntent and IntentBase read and write
 * intent extras under keys prefixed with the package name, which is how onCreate learns the tab
 * and modal flag.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class MeterActivity extends AppCompatActivity implements NotificationListener
{
    /**
     * Static so work posted while no screen is alive waits for the next one; runAnyActivityActions
     * drains it on any running instance with no isAllowedToRun check.
     */
    private static final ArrayList anyActivityActions = new ArrayList();
    /**
     * Drained by runActivityActions only on a running instance whose isAllowedToRun returns true;
     * other instances leave the entries queued.
     */
    private static final ArrayList activityActions = new ArrayList();
    /**
     * Set in onResume only by screens that have a tab, and cleared in onDestroy only when it still
     * points at the instance being destroyed, so a newer tab screen's reference survives an older
     * screen's teardown.
     */
    private static WeakReference currentActivity;
    /**
     * Drained only by a running, allowed instance that has a tab; screens without a tab never
     * empty it.
     */
    private static final ArrayList tabActions = new ArrayList();
    /**
     * Static, so UploadFile.resumeAll runs once per process, on the first resume of any tab
     * screen.
     */
    private static boolean firstRun = true;
    /**
     * Entries collected for the banner layout in onCreate or recreateActivity; set to null in
     * addBannerAd once it is empty and again in onDestroy.
     */
    private ArrayList bannerAds;
    private boolean bannerForced;
    private LinearLayout bannerContainer;
    /**
     * Raised in onCreate and recreateActivity and cleared by onResumeState one resume later: the
     * first resume sets wasCreating, the next resume clears creating.
     */
    private boolean creating;
    /**
     * Raised in onCreate and recreateActivity; updateLaunchState, called from onStart and at the
     * end of recreateActivity, sets wasLaunching on its first call and clears launching on the
     * next.
     */
    private boolean launching;
    /**
     * Only ever set to true in this class, so after the first create cycle a later raise of
     * creating is cleared at the very next resume.
     */
    private boolean wasCreating;
    /**
     * Only ever set to true in this class, so once it is set, recreateActivity's own
     * updateLaunchState call clears launching immediately.
     */
    private boolean wasLaunching;
    /**
     * True from onResumeState until onStopState, so it stays true while the activity is only
     * paused; running is the flag that follows onPause.
     */
    private boolean resumed;
    /**
     * Exists only on screens with a tab, created in setContentView and dropped in onDestroy; every
     * method that uses it checks for null first.
     */
    private DrawerController drawerController;
    /**
     * Read from the launch intent in onCreate and set to null in onDestroy; null and
     * MainSection.Unknown both mean the screen has no tab.
     */
    private MainSection currentTab;
    private Toolbar toolbar;
    private boolean toolbarEnabled = true;
    private boolean modal;
    /**
     * Once true, requestPermissionsIfNeeded does nothing more for this instance; it stays false
     * while neither of its branches applies, so the check repeats on later resumes.
     */
    private boolean permissionsChecked;
    /**
     * True between onResume and onPause and checked by all three queue drains, so actions posted
     * while paused wait for the next resume.
     */
    private boolean running;
    /**
     * Holds WeakReference wrappers, so a listener is kept only as long as something else
     * references it; cleared entries are pruned during each dispatch loop.
     */
    private final ArrayList lifecycleListeners = new ArrayList();
    /**
     * Created in onCreate and cancelled and nulled in onDestroy; requestAdLoad and dispatchPending
     * do nothing while it is null.
     */
    private AsyncRunner notifier;

    private void addBannerAd()
    {
        if (AppUtils.hasItems(bannerAds))
        {
            android.support.v4.media.session.UnimplementedTypeCast.cast(bannerAds.get(0));
            bannerAds.remove(0);
            new AbstractMarker() {};
            throw null;
        }

        // Once there are no entries left the list is replaced by null rather than kept empty.
        bannerAds = null;
    }

    /**
     * Rebuilds the drawer menu so the Friends entry appears or disappears; screens without a tab
     * have no drawer, so nothing happens there.
     */
    private void onFriendsUiChanged()
    {
        if (drawerController != null)
        {
            drawerController.populateMenu();
        }
    }

    /**
     * Rebuilds the whole menu because the friend badge count is baked into the Friends item title
     * by populateMenu.
     */
    private void onFriendsBadgeChanged()
    {
        if (drawerController != null)
        {
            drawerController.populateMenu();
        }
    }

    /**
     * Runs only while canShowAds holds. If the prompt was already shown, the check is just marked
     * done; if the Bluetooth permission is granted, the prompt is shown now and the check marked
     * done; otherwise nothing is marked, so the next resume tries again.
     */
    private void requestPermissionsIfNeeded()
    {
        if (!permissionsChecked && canShowAds())
        {
            if (BluetoothHelper.wasPromptShown())
            {
                permissionsChecked = true;
            }
            else if (BluetoothPermission.isGranted())
            {
                BluetoothHelper.showBluetoothPrompt(this);
                permissionsChecked = true;
            }
        }
    }

    /**
     * Acts only when the application's launch intent carries a jump request and the friends
     * feature is enabled: a ready store handles the request directly, and otherwise the connect
     * screen is started first.
     */
    private void checkFriendsSignIn()
    {
        if (FriendsStore.parseJumpIntent(MeterApplication.getLaunchIntent()) != null && FriendsStore.isEnabled())
        {
            if (FriendsStore.isReady())
            {
                FriendsStore.handleJumpRequest();
            }
            else
            {
                FriendsConnectActivity.start();
            }
        }
    }

    /**
     * Takes the pending import item held by the application and clears it at once so a later
     * resume cannot start it a second time. After 0.5 seconds on the notifier the import is posted
     * as an ActivityAction, so it runs on whichever running, allowed screen drains the queue, not
     * necessarily this one.
     */
    private void runPendingActivityAction()
    {
        final FileImporter.ImportItem importItem = MeterApplication.getAdHost();

        if (importItem != null)
        {
            MeterApplication.setAdHost(null);
            requestAdLoad(0.5, new AsyncRunner.DoneCallback()
            {
                @Override
                void onResult(Object result)
                {
                    postActivityAction(new ActivityAction()
                    {
                        @Override
                        void runOn(MeterActivity activity)
                        {
                            FileImporter.runImport(importItem, activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * True only while the last tab screen that resumed is still referenced and has not been
     * destroyed or collected.
     */
    static boolean isActivityAlive()
    {
        return currentActivity != null && currentActivity.get() != null;
    }

    /**
     * MainSection.Unknown is what ActivityIntent.getTab returns when the launch intent has no tab
     * extra.
     */
    private boolean hasTab()
    {
        return currentTab != null && currentTab != MainSection.Unknown;
    }

    /**
     * Queues without publishing, so the action runs at the next resume of an allowed screen
     * instead of right away; postActivityAction queues and publishes.
     */
    static void queueActivityAction(ActivityAction action)
    {
        activityActions.add(action);
    }

    private static void queueAnyActivityAction(AnyActivityAction action)
    {
        anyActivityActions.add(action);
    }

    /**
     * Applies only to tab screens: records whether canShowAds holds as the Bluetooth request
     * state, then sets up the permission handlers.
     */
    private void updateSignInState()
    {
        if (hasTab())
        {
            BluetoothPermission.setRequested(canShowAds());
            PermissionDispatcher.initHandlers();
        }
    }

    /**
     * Publishing makes every subscribed instance try to drain the queue; the first one that is
     * running and allowed takes every queued action.
     */
    static void postActivityAction(ActivityAction action)
    {
        queueActivityAction(action);
        EventHub.publish("MeterActivityRunFromActivityNotification");
    }

    private void runActivityActions()
    {
        // A paused or disallowed instance returns at once and leaves the queue for the next resume
        // or notification.
        if (running && isAllowedToRun())
        {
            // Each action is removed before it runs, so an action that throws is not retried. An
            // action queued from inside runOn runs in this same loop.
            while (!activityActions.isEmpty())
            {
                ActivityAction action = (ActivityAction) activityActions.get(0);
                activityActions.remove(0);
                action.runOn(this);
            }
        }
    }

    static void postAnyActivityAction(AnyActivityAction action)
    {
        queueAnyActivityAction(action);
        EventHub.publish("MeterActivityRunFromAnyActivityNotification");
    }

    /**
     * Unlike the other two drains there is no isAllowedToRun check, so a subclass returning false
     * there still runs these actions.
     */
    private void runAnyActivityActions()
    {
        if (running)
        {
            while (!anyActivityActions.isEmpty())
            {
                AnyActivityAction action = (AnyActivityAction) anyActivityActions.get(0);
                anyActivityActions.remove(0);
                action.run(this);
            }
        }
    }

    private void onRunStateChanged()
    {
        checkAppState();
    }

    /**
     * Queues and publishes in one step, so a running tab screen runs the action as soon as the
     * notification reaches it.
     */
    static void queueTabAction(TabAction action)
    {
        tabActions.add(action);
        EventHub.publish("MeterActivityRunFromTabNotification");
    }

    private void runTabActions()
    {
        if (running && isAllowedToRun() && hasTab())
        {
            while (!tabActions.isEmpty())
            {
                TabAction action = (TabAction) tabActions.get(0);
                tabActions.remove(0);
                action.run(this);
            }
        }
    }

    /**
     * Makes the status bar a darker shade of the toolbar color: the value channel of the scheme
     * color is scaled by 0.75, so a color with value 0.8 gives 0.6 and hue and saturation stay the
     * same. The transparent color set first is replaced by the final call.
     */
    private void applyStatusBarColor()
    {
        Window window = getWindow();
        // draw system bar backgrounds and clear the translucent status flag
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int color = ThemeColors.getColor(AppUtils.getColorScheme(), false);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.75f;
        window.setStatusBarColor(Color.HSVToColor(hsv));
    }

    /**
     * True when the screen allows a banner and the app state is not yet initialized. Every
     * lifecycle override then only calls super, and onCreate sends the user to the splash screen;
     * a subclass returning false from allowsBanner always takes the full path.
     */
    private boolean shouldSkipLifecycle()
    {
        return allowsBanner() && !AppState.isInitialized();
    }

    /**
     * Which connection check applies depends on whether the device subsystem is enabled; a screen
     * whose hasCustomLayout returns true passes regardless of any connection.
     */
    private boolean canShowAds()
    {
        return (DeviceSubsystem.isEnabled() ?
                WahooDevice.hasBtleDeviceConnected() :
                DeviceManager.hasConnectedSensor()) || hasCustomLayout();
    }

    private void checkAppState()
    {
        AppUtils.updateActivityState(this);
    }

    void verifyAppState()
    {
        AppUtils.verifyActivityState(this);
    }

    /**
     * Subclasses return false to hold back activity and tab actions; the any-activity queue
     * ignores this.
     */
    boolean isAllowedToRun()
    {
        return true;
    }

    /**
     * Cancels the notifier's pending entry matching this callback and result; it has no effect
     * once onDestroy has cleared the notifier.
     */
    void dispatchPending(DelayedTaskQueue.Callback callback, Object result)
    {
        if (notifier != null)
        {
            notifier.cancelFor(callback, result);
        }
    }

    /**
     * These four accessors all return this activity; being package-private and non-final, they can
     * be overridden by subclasses.
     */
    Context getThisContext()
    {
        return this;
    }

    Activity getHostActivity()
    {
        return this;
    }

    Context getHostContext()
    {
        return this;
    }

    Context getScreenContext()
    {
        return this;
    }

    /**
     * Follows onResumeState and onStopState, not onPause, so it reads true for a paused but still
     * visible screen.
     */
    boolean isResumedState()
    {
        return resumed;
    }

    boolean isCreating()
    {
        return creating;
    }

    boolean isLaunching()
    {
        return launching;
    }

    boolean isModal()
    {
        return modal;
    }

    /**
     * Called by onCreate and recreateActivity before the layout choice, so a subclass may call
     * setBannerForced or addLifecycleListener from here and still have it take effect for this
     * creation.
     */
    abstract View createContentView();

    /**
     * Rebuilds the drawer menu, which re-reads every tab title; onNotification calls it when the
     * language locale changes.
     */
    void refreshNavigation()
    {
        if (drawerController != null)
        {
            drawerController.populateMenu();
        }
    }

    /**
     * Hook run right after the content view is set, before lifecycle listeners hear
     * onActivityCreated.
     */
    void onContentReady()
    { }

    /**
     * Adds the screen's content fragment to its container. A fragment of the same class restored
     * from saved state still points at a container id that no longer exists, so it is removed.
     */
    void addContentFragment(int containerId, Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments())
        {
            if (fragment.getClass().isInstance(restored))
            {
                transaction.remove(restored);
            }
        }
        // Fragment transactions commit asynchronously, so the new fragment is attached only after
        // this method returns.
        transaction.add(containerId, fragment).commit();
    }

    /**
     * Stopwatch acts as the home screen: on Stopwatch, or with no tab at all, up finishes the
     * activity, and from any other tab it opens Stopwatch instead. Every attached
     * LifecycleFragment gets onFirstResume first.
     */
    void navigateUp()
    {
        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment != null && (fragment instanceof LifecycleFragment))
            {
                ((LifecycleFragment)fragment).onFirstResume();
            }
        }

        if (currentTab == null || currentTab == MainSection.Unknown || currentTab == MainSection.Stopwatch)
        {
            finish();
        }
        else
        {
            MeterApplication.openTab(MainSection.Stopwatch, this, false);
        }
    }

    /**
     * Hook run when the drawer item for the current tab is picked again, 350 ms after the tap.
     */
    void onDrawerItemReselected()
    { }

    void onBeforeCreate()
    { }

    /**
     * Schedules the callback afterSeconds from now with a null result; runPendingActivityAction
     * uses 0.5. Nothing is scheduled once the notifier is gone.
     */
    void requestAdLoad(double afterSeconds, DelayedTaskQueue.Callback callback)
    {
        if (notifier != null)
        {
            notifier.postAfterWith(afterSeconds, null, callback);
        }
    }

    /**
     * Rebuilds the content view in place, using the same layout choice as onCreate, but without
     * re-reading the intent, subscribing to events or notifying lifecycle listeners. It ends with
     * updateLaunchState so the launching flag advances as it would in onStart.
     */
    void recreateActivity()
    {
        TraceLog.log(getClass().getSimpleName() + ".recreateActivity");
        onBeforeCreate();
        launching = true;
        creating = true;
        View contentView = createContentView();

        // The && binds tighter than ||, so content goes in plainly when ads are off, or when the
        // screen has no tab and is not forced; with ads on, a forced screen without a tab still
        // takes the banner path.
        if (!AppState.showsAds() || !hasTab() && !bannerForced)
        {
            setContentView(contentView);
        }
        else
        {
            // If no entries come back, the else branch below uses the plain content view, so no
            // empty banner container is created.
            bannerAds = (new ActivityHelper(this, LaunchState.Banner)).collectEntries();

            if (AppUtils.hasItems(bannerAds))
            {
                bannerContainer = new LinearLayout(getThisContext());
                bannerContainer.setOrientation(LinearLayout.VERTICAL);
                // Height 0 with weight 1 lets the content fill whatever height the container's
                // other children leave.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);
                bannerContainer.addView(contentView, lp);
                setContentView(bannerContainer);
                addBannerAd();
            }
            else
            {
                setContentView(contentView);
            }
        }

        onContentReady();
        updateLaunchState();
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener itself; duplicates are
     * not checked, and a listener added twice hears each event twice.
     */
    void addLifecycleListener(ActivityLifecycleListener listener)
    {
        lifecycleListeners.add(new WeakReference(listener));
    }

    /**
     * Also decides shouldSkipLifecycle, so a subclass returning false never redirects to the
     * splash screen.
     */
    boolean allowsBanner()
    {
        return true;
    }

    /**
     * Read in onCreate and recreateActivity after createContentView returns, so setting it there
     * or earlier affects that layout.
     */
    void setBannerForced(boolean forced)
    {
        bannerForced = forced;
    }

    /**
     * Read in setContentView only for screens without a tab; false puts the content in without a
     * toolbar.
     */
    void setToolbarEnabled(boolean enabled)
    {
        toolbarEnabled = enabled;
    }

    /**
     * Order matters here: flags first, then one-time upload resume, pending import, friends
     * sign-in, launch URI, sign-in state and permissions, and only then the three action queues,
     * which by now see running set by onResume.
     */
    void onResumeState()
    {
        resumed = true;

        // creating stays set until the second resume after it was raised
        if (wasCreating)
        {
            creating = false;
        }

        if (creating)
        {
            wasCreating = true;
        }

        // Checked per process through the static flag, so only the first tab screen to resume
        // restarts uploads.
        if (hasTab() && firstRun)
        {
            UploadFile.resumeAll();
            firstRun = false;
        }

        runPendingActivityAction();
        checkFriendsSignIn();

        Uri launchUri = MeterApplication.getLaunchUri();

        // The launch URI is cleared only when the friends store handles it; any other URI stays
        // and is offered again on later resumes.
        if (launchUri != null && FriendsStore.handleUri(launchUri))
        {
            MeterApplication.setLaunchUri(null);
        }

        updateSignInState();
        requestPermissionsIfNeeded();
        runActivityActions();
        runAnyActivityActions();
        runTabActions();
    }

    /**
     * Called from onStop after listeners have been told, which is the only place resumed goes back
     * to false.
     */
    void onStopState()
    {
        resumed = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 990 is handled here and not forwarded to fragments.
        // Every other request goes to every attached fragment.
        if (requestCode == 990)
        {
            // Only a successful result publishes the change; a cancelled request is dropped
            // silently.
            if (resultCode == RESULT_OK)
            {
                EventHub.publish("DeviceSubsystemStateChangedNotification");
            }
        }
        else
        {
            for (Fragment fragment : getSupportFragmentManager().getFragments())
            {
                if (fragment != null)
                {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
        }
        catch (IllegalArgumentException | IllegalStateException e)
        {
            ApplicationLog.logFormatted("MeterActivityOnBackPressed", "exception, %s", e.toString());
        }

        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment != null && (fragment instanceof LifecycleFragment))
            {
                ((LifecycleFragment)fragment).onFirstStart();
            }
        }

        if (currentTab == null || currentTab == MainSection.Unknown || currentTab == MainSection.Stopwatch)
        {
            finish();
        }
        else
        {
            MeterApplication.openTab(MainSection.Stopwatch, this, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Forwarded to the drawer toggle so the hamburger indicator matches the new configuration.
        super.onConfigurationChanged(newConfig);

        if (drawerController != null)
        {
            drawerController.onConfigChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        TraceLog.log(getClass().getSimpleName() + ".onCreate");

        if (shouldSkipLifecycle())
        {
            // Passing null instead of the saved state means the instance that is redirected away
            // restores nothing before it finishes.
            super.onCreate((Bundle) null);
            AppUtils.startActivity(this, new Intent(this, SplashMainActivity.class),
                                   getClass().getSimpleName());
            finish();
        }
        else
        {
            // App state is checked and onBeforeCreate runs before super.onCreate; recreateActivity
            // calls onBeforeCreate too, so the hook must tolerate running more than once.
            checkAppState();
            verifyAppState();
            onBeforeCreate();
            super.onCreate(savedInstanceState);
            launching = true;
            creating = true;
            // The tab and modal flag come from the package-prefixed extras that
            // ActivityIntent.setTab and setModal wrote when this screen was started.
            ActivityIntent intent = new ActivityIntent(getIntent());
            currentTab = intent.getTab();
            modal = intent.isModal();
            // Created before createContentView so that code run during content creation can
            // already schedule work through requestAdLoad.
            notifier = new AsyncRunner();
            // Each subscription is matched by name in onNotification and removed together with the
            // others by EventHub.unsubscribeAll in onDestroy.
            EventHub.subscribe("AnimateCaseAwayNotification", this);
            EventHub.subscribe("ABApplicationWillTerminateNotification", this);
            EventHub.subscribe("LanguageLocaleChangedNotification", this);
            EventHub.subscribe("FriendsUpdateTabBadgeNotification", this);
            EventHub.subscribe("FriendsUIEnabledChangedNotification", this);
            EventHub.subscribe("RunStateChangedNotification", this);
            EventHub.subscribe("MeterActivityRunFromAnyActivityNotification", this);
            EventHub.subscribe("MeterActivityRunFromActivityNotification", this);
            EventHub.subscribe("MeterActivityRunFromTabNotification", this);
            EventHub.subscribe("SignInNotification", this);
            View contentView = createContentView();

            if (!AppState.showsAds() || !hasTab() && !bannerForced)
            {
                setContentView(contentView);
            }
            else
            {
                bannerAds = (new ActivityHelper(this, LaunchState.Banner)).collectEntries();

                if (AppUtils.hasItems(bannerAds))
                {
                    bannerContainer = new LinearLayout(getThisContext());
                    bannerContainer.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);
                    bannerContainer.addView(contentView, lp);
                    setContentView(bannerContainer);
                    addBannerAd();
                }
                else
                {
                    setContentView(contentView);
                }
            }

            onContentReady();

            // Listeners are held weakly. Collected ones are pruned during each pass, and
            // remove(i--) keeps the index on the next entry. Only listeners added before this
            // point, for example during createContentView, receive onActivityCreated.
            for (int i = 0; i < lifecycleListeners.size(); ++i)
            {
                ActivityLifecycleListener listener =
                        (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i))
                                .get();

                if (listener == null)
                {
                    lifecycleListeners.remove(i--);
                }
                else
                {
                    listener.onActivityCreated(savedInstanceState);
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Listeners hear onActivityDestroyed first, before the drawer, toolbar, notifier and
        // banner references they might use are torn down.
        if (shouldSkipLifecycle())
        {
            super.onDestroy();
        }
        else
        {
            for (int i = 0; i < lifecycleListeners.size(); ++i)
            {
                ActivityLifecycleListener listener =
                        (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i))
                                .get();

                if (listener == null)
                {
                    lifecycleListeners.remove(i--);
                }
                else
                {
                    listener.onActivityDestroyed();
                }
            }

            drawerController = null;

            if (toolbar != null)
            {
                toolbar.removeAllViews();
                toolbar = null;
            }

            currentTab = null;

            if (notifier != null)
            {
                notifier.cancelAll();
                notifier = null;
            }

            // Unsubscribing before super.onDestroy stops a late notification from draining a queue
            // into a destroyed activity.
            EventHub.unsubscribeAll(this);

            if (bannerContainer != null)
            {
                bannerContainer.removeAllViews();
                bannerContainer = null;
            }

            bannerAds = null;

            // Compares against this instance so a newer tab screen that already resumed keeps its
            // reference.
            if (currentActivity != null && currentActivity.get() == this)
            {
                currentActivity = null;
            }

            // Calls the framework setContentView directly, skipping the override, so no drawer or
            // toolbar is rebuilt while the old view hierarchy is dropped.
            super.setContentView(new View(this));

            try
            {
                super.onDestroy();
            }
            catch (IllegalArgumentException | IllegalStateException | NullPointerException e)
            {
                ApplicationLog.logFormatted("MeterActivity.onDestroy", "exception, %s",
                                            e.toString());
            }
        }
    }

    /**
     * Not gated by shouldSkipLifecycle, so listeners hear it even on an instance that is being
     * redirected.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        for (int i = 0; i < lifecycleListeners.size(); ++i)
        {
            ActivityLifecycleListener listener =
                    (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i)).get();

            if (listener == null)
            {
                lifecycleListeners.remove(i--);
            }
            else
            {
                listener.onActivityLowMemory();
            }
        }
    }

    /**
     * On drawer screens every item goes to the drawer toggle and its answer is returned as is; the
     * home and super branches run only on screens without a drawer, where home leads to
     * navigateUp.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (drawerController != null)
        {
            return drawerController.onOptionsSelected(item);
        }

        if (item.getItemId() == android.R.id.home)
        {
            navigateUp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        if (shouldSkipLifecycle())
        {
            super.onPause();
        }
        else
        {
            // Cleared before listeners and hooks run, so an action posted during pause is held for
            // the next resume.
            running = false;

            for (int i = 0; i < lifecycleListeners.size(); ++i)
            {
                ActivityLifecycleListener listener =
                        (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i))
                                .get();

                if (listener == null)
                {
                    lifecycleListeners.remove(i--);
                }
                else
                {
                    listener.onActivityPaused();
                }
            }

            // Subclass hook that runs after listeners have been told and before the framework
            // pause.
            onPauseHook();
            super.onPause();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Syncing after the framework has restored state makes the toggle icon match whether the
        // drawer came back open or closed.
        if (drawerController != null)
        {
            drawerController.onPostCreate(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the permissions and results are forwarded; the request code does not reach
        // PermissionDispatcher.
        PermissionDispatcher.dispatchResult(permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        if (shouldSkipLifecycle())
        {
            super.onResume();
        }
        else
        {
            // App state is updated and verified before the framework resume, as in onCreate.
            checkAppState();
            verifyAppState();

            try
            {
                super.onResume();
            }
            catch (IllegalArgumentException | IllegalStateException e)
            {
                ApplicationLog.logFormatted("MeterActivity.onResume", "exception, %s",
                                            e.toString());
            }

            // Set after super.onResume and before onResumeState, so the queue drains inside
            // onResumeState pass their running check.
            running = true;

            // Only tab screens become the instance isActivityAlive reports on.
            if (hasTab())
            {
                currentActivity = new WeakReference(this);
            }

            // Listeners are told last, after onResumeState and the subclass resume hook have
            // finished.
            onResumeState();
            onResumeHook();

            for (int i = 0; i < lifecycleListeners.size(); ++i)
            {
                ActivityLifecycleListener listener =
                        (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i))
                                .get();

                if (listener == null)
                {
                    lifecycleListeners.remove(i--);
                }
                else
                {
                    listener.onActivityResumed();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Runs after the framework has written its own state, so listeners add their entries to
        // the same bundle; it is not gated by shouldSkipLifecycle.
        for (int i = 0; i < lifecycleListeners.size(); ++i)
        {
            ActivityLifecycleListener listener =
                    (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i)).get();

            if (listener == null)
            {
                lifecycleListeners.remove(i--);
            }
            else
            {
                listener.onActivitySaveState(outState);
            }
        }
    }

    @Override
    protected void onStart()
    {
        if (shouldSkipLifecycle())
        {
            try
            {
                super.onStart();
            }
            catch (IllegalArgumentException | IllegalStateException e)
            {
                ApplicationLog.logFormatted("MeterActivity.onStart", "exception, %s",
                                            e.toString());
            }
        }
        else
        {
            try
            {
                super.onStart();
            }
            catch (IllegalArgumentException | IllegalStateException e)
            {
                ApplicationLog.logFormatted("MeterActivity.onStart", "exception, %s",
                                            e.toString());
            }

            // Each start advances the launching flag, so a screen counts as launching through its
            // first start and stops on the next, for example after returning from another screen.
            updateLaunchState();

            for (int i = 0; i < lifecycleListeners.size(); ++i)
            {
                ActivityLifecycleListener listener =
                        (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i))
                                .get();

                if (listener == null)
                {
                    lifecycleListeners.remove(i--);
                }
                else
                {
                    listener.onActivityStarted();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        if (shouldSkipLifecycle())
        {
            super.onStop();
        }
        else
        {
            for (int i = 0; i < lifecycleListeners.size(); ++i)
            {
                ActivityLifecycleListener listener =
                        (ActivityLifecycleListener)((WeakReference) lifecycleListeners.get(i))
                                .get();

                if (listener == null)
                {
                    lifecycleListeners.remove(i--);
                }
                else
                {
                    listener.onActivityStopped();
                }
            }

            // Listeners are told before resumed is cleared. Any exception from super.onStop is
            // logged.
            onStopState();

            try
            {
                super.onStop();
            }
            catch (Exception e)
            {
                ApplicationLog.logFormatted(getClass().getSimpleName() + ".onStop",
                                            "exception, %s", e.toString());
            }
        }
    }

    @Override
    public void setContentView(View view)
    {
        // Tab screens get the drawer layout, other screens the toolbar layout unless
        // setToolbarEnabled(false) was called, and the rest the bare view.
        if (hasTab())
        {
            // A new controller is built on each call, replacing any earlier one along with its
            // toggle and menu.
            drawerController = new DrawerController(currentTab);
            View contentLayout = drawerController.buildContent(this, view);
            applyStatusBarColor();
            super.setContentView(contentLayout);
        }
        else if (toolbarEnabled)
        {
            View contentLayout = getLayoutInflater().inflate(R.layout.fragment_with_extension, null);
            // The toolbar is kept in the field so onDestroy can clear its views.
            toolbar = (Toolbar)contentLayout.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(ThemeColors.getColor(AppUtils.getColorScheme(), false));
            FrameLayout extensionLayout =
                    (FrameLayout)contentLayout.findViewById(R.id.extensionLayout);
            extensionLayout.removeAllViews();
            extensionLayout.addView(view);
            setSupportActionBar(toolbar);
            // Shows the up arrow, which onOptionsItemSelected turns into navigateUp on these
            // drawer-less screens.
            AppUtils.setHomeAsUpEnabled(this, true);
            applyStatusBarColor();
            super.setContentView(contentLayout);
        }
        else
        {
            super.setContentView(view);
            // Here the status bar color is applied after the view is set, whereas the other two
            // branches apply it before.
            applyStatusBarColor();
        }
    }

    /**
     * Returning true makes canShowAds hold with no device connected.
     */
    boolean hasCustomLayout()
    {
        return false;
    }

    /**
     * Example: onCreate sets launching; the first onStart sets wasLaunching and leaves launching
     * true; the second onStart clears it.
     */
    void updateLaunchState()
    {
        // launching stays set until the second call after it was raised
        if (wasLaunching)
        {
            launching = false;
        }

        if (launching)
        {
            wasLaunching = true;
        }
    }

    @Override
    public void onNotification(String name, Object info)
    {
        // Names with no case here are ignored.
        switch (name)
        {
            // finishActivity can be overridden, so a subclass may do more than finish on
            // application termination.
            case "ABApplicationWillTerminateNotification":
                finishActivity(); break;

            case "FriendsUIEnabledChangedNotification":
                onFriendsUiChanged(); break;

            case "FriendsUpdateTabBadgeNotification":
                onFriendsBadgeChanged(); break;

            case "LanguageLocaleChangedNotification":
                refreshNavigation();
                break;

            case "MeterActivityRunFromActivityNotification":
                runActivityActions(); break;

            case "MeterActivityRunFromAnyActivityNotification":
                runAnyActivityActions(); break;

            case "MeterActivityRunFromTabNotification":
                runTabActions(); break;

            case "RunStateChangedNotification":
                onRunStateChanged(); break;

            case "SignInNotification":
                updateSignInState(); break;
        }
    }

    /**
     * Hook run in onPause after listeners are told and before the framework pause.
     */
    void onPauseHook()
    { }

    /**
     * The resume counterpart of onPauseHook; screens refresh their content here (as onReload).
     */
    void onResumeHook()
    {
        onReload();
    }

    /**
     * Does nothing by default; onResumeHook calls it on each resume.
     */
    void onReload()
    { }

    void finishActivity()
    {
        finish();
    }

    /**
     * Callbacks arrive in lifecycle order, but onActivityCreated reaches only listeners registered
     * before onCreate finished its content setup, and onActivityLowMemory and onActivitySaveState
     * also fire during a redirect.
     */
    interface ActivityLifecycleListener
    {
        void onActivityDestroyed();

        void onActivityLowMemory();

        void onActivityPaused();

        void onActivityCreated(Bundle savedInstanceState);

        void onActivityResumed();

        void onActivitySaveState(Bundle outState);

        void onActivityStarted();

        void onActivityStopped();
    }

    /**
     * runActivityActions calls runOn, which passes through run to perform, so a subclass can
     * override whichever level it needs; with none overridden the action does nothing.
     */
    static abstract class ActivityAction
    {
        void runOn(MeterActivity activity) { run(activity); }

        void run(MeterActivity activity) { perform(activity); }

        void perform(MeterActivity activity) { }
    }

    /**
     * Runs on whichever running activity drains the queue first, allowed or not.
     */
    static abstract class AnyActivityAction
    {
        abstract void run(MeterActivity activity);
    }

    /**
     * Runs only on a running, allowed activity that has a tab.
     */
    static abstract class TabAction
    {
        abstract void run(MeterActivity activity);
    }

    /**
     * Wraps an Intent and stores extras under the app package name plus a dot, so for package name
     * p the key modal is stored as p.modal; the reads in onCreate use the same prefix.
     */
    static class ActivityIntent
    {
        private Intent intent;
        /**
         * Set only by the Class constructor; start, startForResult and startFragmentForResult call
         * getActivityClass().getSimpleName(), so they need an instance built that way.
         */
        Class activityClass;
        private final Context appContext;
        private String keyPrefix;

        ActivityIntent(Class clazz)
        {
            activityClass = clazz;
            appContext = MeterApplication.getAppContext();
            // The intent targets the class directly and uses the application context, so the
            // screen can be prepared without an activity at hand.
            setIntent(new Intent(appContext, clazz));
        }

        ActivityIntent(Intent intent)
        {
            appContext = MeterApplication.getAppContext();
            setIntent(intent);
        }

        private void setIntent(Intent intent)
        {
            this.intent = intent;
            keyPrefix = appContext.getPackageName() + ".";
        }

        Class getActivityClass()
        {
            return activityClass;
        }

        /**
         * Returns -1 when the extra is missing, which the start methods treat as no index to carry
         * forward.
         */
        int getActivityIndex()
        {
            return getIntent().getIntExtra(prefixKey("activityIndex"), -1);
        }

        Intent getIntent()
        {
            return intent;
        }

        boolean isModal()
        {
            return getIntent().getBooleanExtra(prefixKey("modal"), false);
        }

        /**
         * A missing extra falls back to the code of MainSection.Unknown, which hasTab treats as no
         * tab.
         */
        MainSection getTab()
        {
            return MainSection.fromCode(getIntent().getIntExtra(prefixKey("tabNumber"),
                                                                 MainSection.Unknown.getCode()));
        }

        String prefixKey(String key) {
            return keyPrefix.concat(key);
        }

        void setActivityIndex(int index)
        {
            getIntent().putExtra(prefixKey("activityIndex"), index);
        }

        void setModal(boolean modal)
        {
            getIntent().putExtra(prefixKey("modal"), modal);
        }

        // Screens open each other modally under these names as well.
        void setEditing(boolean modal) { setModal(modal); }

        void setEditable(boolean modal) { setModal(modal); }

        void setReadOnly(boolean modal) { setModal(modal); }

        void setShowDetails(boolean modal) { setModal(modal); }

        void setFromSummary(boolean modal) { setModal(modal); }

        void setHistoryMode(boolean modal) { setModal(modal); }

        void setForActivity(boolean modal) { setModal(modal); }

        void launch(Context context) { start(context); }

        void putStringExtra(String key, String value)
        {
            getIntent().putExtra(prefixKey(key), value);
        }

        void setTab(MainSection section)
        {
            getIntent().putExtra(prefixKey("tabNumber"), section.getCode());
        }

        /**
         * When started from an activity whose intent holds an index of 0 or more, the new screen
         * gets that index plus one; for example 2 becomes 3. From a non-activity context, or a
         * parent without the extra, the index extra is left as it is.
         */
        void start(Context context)
        {
            if (context instanceof Activity)
            {
                ActivityIntent intent = new ActivityIntent(((Activity)context).getIntent());
                int activityIndex = intent.getActivityIndex();

                if (activityIndex >= 0)
                {
                    setActivityIndex(activityIndex + 1);
                }
            }

            AppUtils.startActivity(context, getIntent(), getActivityClass().getSimpleName());
        }

        void startForResult(Activity activity, int requestCode)
        {
            ActivityIntent intent = new ActivityIntent(activity.getIntent());
            int activityIndex = intent.getActivityIndex();

            if (activityIndex >= 0)
            {
                setActivityIndex(activityIndex + 1);
            }

            AppUtils.startActivityForResult(activity, getIntent(), requestCode,
                                            getActivityClass().getSimpleName());
        }

        /**
         * A fragment that is not attached to an activity starts nothing and reports nothing.
         */
        void startFragmentForResult(Fragment fragment, int requestCode)
        {
            Activity activity = fragment.getActivity();

            if (activity != null)
            {
                ActivityIntent intent = new ActivityIntent(activity.getIntent());
                int activityIndex = intent.getActivityIndex();

                if (activityIndex >= 0)
                {
                    setActivityIndex(activityIndex + 1);
                }

                AppUtils.startActivityFromFragment(fragment, getIntent(), requestCode,
                                                   getActivityClass().getSimpleName());
            }
        }
    }

    /**
     * Uses the same package-prefixed key scheme as ActivityIntent; the no-argument constructor
     * starts from an empty Intent.
     */
    static abstract class IntentBase
    {
        private final Context appContext;
        private Intent intent;
        private String keyPrefix;

        IntentBase(Intent intent)
        {
            appContext = MeterApplication.getAppContext();
            setIntent(intent);
        }

        IntentBase()
        {
            appContext = MeterApplication.getAppContext();
            setIntent(new Intent());
        }

        private void setIntent(Intent intent)
        {
            this.intent = intent;
            keyPrefix = appContext.getPackageName() + ".";
        }

        Intent getIntent()
        {
            return intent;
        }

        // The intent handed back as a screen's result.
        Intent toIntent()
        {
            return intent;
        }

        String prefixKey(String key) {
            return keyPrefix.concat(key);
        }
    }

    /**
     * Inner class because it writes the enclosing activity's toolbar field and calls its
     * setSupportActionBar and onDrawerItemReselected.
     */
    final class DrawerController implements NavigationView.OnNavigationItemSelectedListener
    {
        private final Handler handler;
        private Menu navMenu;
        private final long animDelay;
        private ActionBarDrawerToggle drawerToggle;
        private final MainSection tab;
        private DrawerLayout drawerLayout;

        DrawerController(MainSection section)
        {
            animDelay = 350L;
            // A Handler created with no looper argument binds to the current thread's looper,
            // which here is the thread running setContentView.
            handler = new Handler();
            tab = section;
        }

        /**
         * Inflates the drawer layout, puts the screen content in its extension frame, adds a 70 dp
         * header with the app icon and name, makes the toolbar the action bar, fills the menu and
         * attaches the drawer toggle; the returned layout becomes the activity's content.
         */
        View buildContent(final MeterActivity activity, View contentView)
        {
            View layout = MeterActivity.this.getLayoutInflater().inflate(R.layout.drawer_nav, null);
            drawerLayout = (DrawerLayout)layout.findViewById(R.id.drawer_layout);
            toolbar = (Toolbar)layout.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(ThemeColors.getColor(AppUtils.getColorScheme(), false));
            NavigationView navView = (NavigationView)layout.findViewById(R.id.nav_view);
            FrameLayout extensionLayout =
                    (FrameLayout)layout.findViewById(R.id.extensionLayout);
            extensionLayout.removeAllViews();
            extensionLayout.addView(contentView);
            RelativeLayout header = new RelativeLayout(activity);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(-1, AppUtils.dpToPx(70));
            header.setLayoutParams(layoutParams);
            header.setBackgroundColor(ThemeColors.getColor(AppUtils.getColorScheme(), false));
            RelativeLayout iconLayout = new RelativeLayout(activity);
            // The name text sits at a 50 dp left margin: a 10 dp icon margin plus the 36 dp icon
            // leaves a 4 dp gap.
            float iconSize = 36;
            layoutParams = new RelativeLayout.LayoutParams(-1, AppUtils.dpToPx(iconSize));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.bottomMargin = AppUtils.dpToPx(17);
            iconLayout.setLayoutParams(layoutParams);
            header.addView(iconLayout);
            ImageView iconView = new ImageView(getThisContext());
            iconView.setImageDrawable(AppUtils.getAppIcon());
            iconLayout.addView(iconView);
            layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(iconSize), AppUtils.dpToPx(iconSize));
            layoutParams.leftMargin = AppUtils.dpToPx(10);
            iconView.setLayoutParams(layoutParams);
            TextView nameView = new TextView(activity);
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = AppUtils.dpToPx(50);
            layoutParams.rightMargin = AppUtils.dpToPx(8);
            layoutParams.bottomMargin = AppUtils.dpToPx(8);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            nameView.setLayoutParams(layoutParams);
            nameView.setText(AppUtils.getAppName());
            nameView.setTextColor(Color.WHITE);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            iconLayout.addView(nameView);
            navView.addHeaderView(header);
            setSupportActionBar(toolbar);
            navView.setNavigationItemSelectedListener(this);
            // The menu is kept so populateMenu can rebuild it later without the NavigationView.
            navMenu = navView.getMenu();
            populateMenu();
            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, 2131820620,
                                                     2131820619)
            {
                // keep the drawer indicator from animating while the drawer slides
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                    super.onDrawerSlide(drawerView, 0);
                }
            };

            try
            {
                // A failure to attach the listener is logged and the layout is still returned.
                drawerLayout.setDrawerListener(drawerToggle);
            }
            catch (NullPointerException e)
            {
                ApplicationLog.logFormatted("MeterActivity.getDrawerLayout", "exception, %s",
                                            e.toString());
            }

            // Syncing right after attaching draws the indicator in its closed-drawer state.
            drawerToggle.syncState();
            AppUtils.setHomeAsUpEnabled(activity, true);
            AppUtils.setHomeButtonEnabled(activity, true);
            return layout;
        }

        void onConfigChanged(Configuration newConfig)
        {
            drawerToggle.onConfigurationChanged(newConfig);
        }

        boolean onOptionsSelected(MenuItem item)
        {
            return drawerToggle.onOptionsItemSelected(item);
        }

        @Override
        public boolean onNavigationItemSelected(final MenuItem item)
        {
            // The item is checked and the drawer closed at once; the tab change waits 350 ms so
            // the close animation is not cut short.
            item.setChecked(true);

            try
            {
                drawerLayout.closeDrawer(Gravity.START);
            }
            catch (NullPointerException e)
            {
                ApplicationLog
                        .logFormatted("MeterActivity.onNavigationItemSelected", "exception, %s",
                                      e.toString());
            }

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Menu item ids are section codes, as set in populateMenu, so the id maps
                    // straight back to a section.
                    MainSection newTab = MainSection.fromCode(item.getItemId());

                    if (newTab != tab)
                    {
                        MeterApplication.openTab(newTab, MeterActivity.this, false);
                    }
                    else
                    {
                        onDrawerItemReselected();
                    }

                    // Closes every drawer again in case one was reopened during the delay.
                    drawerLayout.closeDrawers();
                }
            }, 350);
            // Returning true tells NavigationView to show the item as selected.
            return true;
        }

        void onPostCreate(Bundle savedInstanceState)
        {
            drawerToggle.syncState();
        }

        void populateMenu()
        {
            // The loop below turns each table entry into a menu item whose group is g and whose id
            // is the section code s, and that id is what onNavigationItemSelected decodes.
            MarkerTable sectionAdapter = MarkerTable.create();
            sectionAdapter.addMarker();
            sectionAdapter.addValueNoData(MainSection.Stopwatch.getCode());
            sectionAdapter.addValueNoData(MainSection.Map.getCode());
            sectionAdapter.addValueNoData(MainSection.Graphs.getCode());
            sectionAdapter.addValueNoData(MainSection.Settings.getCode());
            sectionAdapter.addMarker();
            sectionAdapter.addValueNoData(MainSection.Calendar.getCode());
            sectionAdapter.addValueNoData(MainSection.History.getCode());
            sectionAdapter.addValueNoData(MainSection.Routes.getCode());
            sectionAdapter.addValueNoData(MainSection.Activities.getCode());
            sectionAdapter.addMarker();

            // The Friends entry appears only while the feature is enabled; onFriendsUiChanged
            // rebuilds the menu when that changes.
            if (FriendsStore.isEnabled())
            {
                sectionAdapter.addValueNoData(MainSection.Friends.getCode());
            }

            sectionAdapter.addValueNoData(MainSection.EmailUpdates.getCode());
            sectionAdapter.addValueNoData(MainSection.Twitter.getCode());

            // The same two entries are listed in both branches; only their order depends on
            // whether the activity type is Walk, and one of them only when BaseFirmwareHelper
            // supports it.
            if (AppUtils.getActivityType() == ActivityType.Walk)
            {
                if (BaseFirmwareHelper.isSupported())
                {
                    sectionAdapter.addValueNoData(MainSection.MyFitnessPal.getCode());
                }

                sectionAdapter.addValueNoData(MainSection.Strava.getCode());
            }
            else
            {
                sectionAdapter.addValueNoData(MainSection.Strava.getCode());

                if (BaseFirmwareHelper.isSupported())
                {
                    sectionAdapter.addValueNoData(MainSection.MyFitnessPal.getCode());
                }
            }

            sectionAdapter.addMarker();
            sectionAdapter.addValueNoData(MainSection.Upgrade.getCode());

            if (FeatureGate.isAllowed(Feature.Backup))
            {
                sectionAdapter.addValueNoData(MainSection.Backup.getCode());
            }

            if (FeatureGate.isAllowed(Feature.AppleWatch))
            {
                sectionAdapter.addValueNoData(MainSection.AppleWatch.getCode());
            }

            if (FeatureGate.isAllowed(Feature.Sensors))
            {
                sectionAdapter.addValueNoData(MainSection.Sensors.getCode());
            }

            sectionAdapter.addValueNoData(MainSection.ZoneSets.getCode());
            sectionAdapter.addValueNoData(MainSection.Plans.getCode());
            sectionAdapter.addMarker();
            sectionAdapter.addValueNoData(MainSection.Help.getCode());

            if (AppUtils.hasSupportOption(1) || AppUtils.hasSupportOption(2))
            {
                sectionAdapter.addValueNoData(MainSection.Support.getCode());
            }

            sectionAdapter.addValueNoData(MainSection.About.getCode());
            // Clearing first means repeated calls, on locale, badge or feature changes, replace
            // the items instead of adding them again.
            navMenu.clear();

            for (int g = 0; g < sectionAdapter.size(); ++g)
            {
                for (int code = 0; code < sectionAdapter.countMatching(g); ++code)
                {
                    int s = sectionAdapter.indexOfPair(g, code);
                    MainSection section = MainSection.fromCode(s);
                    AppTab tab = AppTab.getTab(section);

                    // Sections that AppTab has no tab for are skipped, leaving no menu item.
                    if (tab != null)
                    {
                        String title = tab.getTitle();

                        if (section == MainSection.Friends)
                        {
                            // A positive count is added to the title, so a badge count of 3 turns
                            // the title T into T (3); zero leaves the title unchanged.
                            int friendCount = FriendsStore.getBadgeCount();

                            if (friendCount > 0)
                            {
                                title += AppUtils.format(" (%d)", friendCount);
                            }
                        }

                        MenuItem item = navMenu.add(g, s, 0, title);
                        // Exclusive checking lets only one item in each group be checked at a
                        // time.
                        navMenu.setGroupCheckable(g, true, true);
                        item.setIcon(AppUtils.getDrawable(tab.getIconName()));

                        // The item for the application's selected tab starts checked, so the
                        // drawer opens with the current screen highlighted.
                        if (section == MeterApplication.getSelectedTab())
                        {
                            item.setChecked(true);
                        }
                    }
                }
            }
        }
    }
}
