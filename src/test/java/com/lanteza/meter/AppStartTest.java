package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import meterserver.MeterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: MeterApplication, as the manifest names it, then the launcher's
 * SplashMainActivity; Robolectric's clock runs, and each activity that the app starts is started,
 * until the screen that a first run opens shows. It prints that screen's views and texts and saves
 * a PNG of it to target/start.png; then a later start, with setup done, opens the Stopwatch, shown
 * the same way and saved to target/start-later.png. The app's classes are instrumented so that
 * they read Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.lanteza.meter")
public class AppStartTest {

    @Test
    public void firstRunOpensSetupAndALaterStartTheStopwatch() throws Exception {
        MeterServer server = MeterServer.start();
        activities.add(Robolectric.buildActivity(SplashMainActivity.class).setup());
        Activity screen = runClock();
        show(screen, "target/start.png");
        assertEquals(SetupActivity.class, screen.getClass());

        // A later start, with the setup steps done: the app's own restart runs its start-up again
        // and opens the saved tab, Stopwatch by default.
        for (String step : new String[] {"setupWelcomeFree", "setupBuyElite", "setupBattery"}) {
            DoneFlagStore.markDone(step);
        }
        MeterApplication.restartApp(screen, "AppStartTest");
        screen = runClock();
        show(screen, "target/start-later.png");
        assertEquals(StopwatchActivity.class, screen.getClass());
        server.stop();
    }

    /**
     * Runs the clock for a minute, a second at a time, starting each activity of the app that the
     * app starts and, as Android does, destroying those that finish or that a new task clears.
     */
    private Activity runClock() throws Exception {
        for (int second = 0; second < 60; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    activities.forEach(c -> c.get().finish());
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, next).setup());
            }
            activities.removeIf(c -> c.get().isFinishing() && c.pause().stop().destroy() != null);
        }
        return activities.get(activities.size() - 1).get();
    }

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** Prints the screen's views and texts and saves a PNG of it. */
    private static void show(Activity screen, String png) throws Exception {
        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(decor, "  ");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hidden = view.getVisibility() != View.VISIBLE ? " (hidden)" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + hidden);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
