/*
 * Checks that a TimedAsyncTask started with start runs its background work and hands the result to
 * onComplete on the main looper. It also checks that the run is counted in the statistics that
 * dumpStats writes as CSV. The inline executor set in the test is reset after each test.
 */
package com.ralrevio.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimedAsyncTaskTest {

    @After
    public void restoreExecutor() {
        // Undoes overrideExecutor after every test, so the inline executor set by one test does
        // not carry into the next.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void startedTaskCompletesOnTheMainThreadAndIsCounted() {
        // Running the background work inline on the calling thread makes the order fixed. The
        // result still has to travel to the main looper, which is why the looper is idled before
        // the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<Object> completed = new ArrayList<>();
        new TimedAsyncTask<Integer, Void, Integer>("Parent", "square") {
            @Override
            protected Integer onBackground(Integer... params) {
                return params[0] * params[0];
            }

            @Override
            protected void onComplete(Integer result, boolean cancelled) {
                completed.add(result);
                completed.add(cancelled);
                completed.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }.start(7);
        // Idling the main looper runs the posted completion; without it, completed would still be
        // empty here.
        shadowOf(Looper.getMainLooper()).idle();

        // 7 squared gives 49; the task is not cancelled, and the completion ran on the main
        // looper.
        assertEquals(List.of(49, false, true), completed);
        StringBuilder sb = new StringBuilder();
        TimedAsyncTask.dumpStats(sb);
        assertTrue(sb.toString(), sb.toString().startsWith("Task,Current,Max,Total,AvgMs\n"));
        // The row key joins the two constructor strings with a hyphen. The expected Current 0, Max
        // 1 and Total 1 fit one run that has finished. AvgMs is left unchecked because it depends
        // on timing.
        assertTrue(sb.toString(), sb.toString().contains("\nParent-square,0,1,1,"));
    }
}
