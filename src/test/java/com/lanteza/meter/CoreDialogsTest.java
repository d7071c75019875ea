/*
 * Drives two dialogs through their real views under Robolectric. A test shows a dialog, finds its
 * EditText or NumberPicker widgets by walking the window's view tree, and changes them. It then
 * clicks the positive button and idles the main looper so the result callback runs. Text results
 * land in results as "text|changed", which records the returned value and whether it differed from
 * the initial text.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The dialogs that take what the user types or picks. */
@RunWith(RobolectricTestRunner.class)
public class CoreDialogsTest {

    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> results = new ArrayList<>();

    /**
     * Walks depth-first, parent before children, so widgets come out in layout order and get(0) is
     * the first one.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Empty text is refused unless acceptEmpty is set, and each accepted result is added to
     * results.
     */
    private TextInputDialog nameDialog(String initial, boolean acceptEmpty) {
        TextInputDialog dialog = new TextInputDialog(activity, InputType.Title);
        dialog.setListener(new TextInputDialog.TextInputCallback() {
            String getInitialText() { return initial; }
            boolean isAcceptable(String text) { return acceptEmpty || !text.isEmpty(); }
            void onResult(String text, boolean changed) { results.add(text + "|" + changed); }
        });
        return dialog;
    }

    /**
     * Idling the main looper runs what the click posted before anything is checked.
     */
    private void type(TextInputDialog dialog, String text) {
        dialog.show();
        find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(text);
        dialog.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The job: a name typed into the dialog reaches its caller, blanks tidied. */
    @Test
    public void typedNameReachesTheCaller() {
        TextInputDialog dialog = nameDialog("Run", false);
        // Outer blanks are dropped and the inner three shrink to one, giving "Morning run"; that
        // differs from "Run", so changed is true.
        type(dialog, "  Morning   run ");
        assertEquals(List.of("Morning run|true"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unchangedRefusedAndUntransformedText() {
        // Once tidied, "Run " equals the initial text, so changed is false.
        type(nameDialog("Run", false), "Run ");
        TextInputDialog refused = nameDialog("Run", false);
        // Three blanks tidy to empty, which is refused: nothing is reported and the dialog stays
        // open.
        type(refused, "   ");
        assertTrue(refused.isShowing());
        TextInputDialog raw = nameDialog(null, true);
        // With the transform off, the text comes back exactly as typed, and against a null initial
        // text it counts as changed.
        raw.setTransform(false);
        type(raw, " a  b ");
        assertEquals(List.of("Run|false", " a  b |true"), results);
    }

    /** The job: a duration picked on the wheels comes back in seconds. */
    @Test
    public void durationIsPickedInHoursMinutesAndSeconds() {
        final double[] confirmed = new double[2];
        TimeDurationPickerDialog dialog = new TimeDurationPickerDialog(activity);
        dialog.setListener(new TimeDurationPickerDialog.Listener() {
            void onCancel(TimeDurationPickerDialog d) { }
            void onConfirm(TimeDurationPickerDialog d, boolean modified) {
                confirmed[0] = d.getSeconds();
                confirmed[1] = modified ? 1 : 0;
            }
        });
        // 3725.6 s is 1 h, 2 min and 5.6 s; the seconds wheel shows 6, so the fraction is rounded
        // and the confirmed value comes back whole.
        dialog.setSeconds(3725.6);
        dialog.show();
        List<NumberPicker> wheels = find(dialog.getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
        assertEquals(List.of(1, 2, 6), List.of(wheels.get(0).getValue(), wheels.get(1).getValue(), wheels.get(2).getValue()));
        // Setting the minutes wheel to 30 gives 1 × 3600 + 30 × 60 + 6 = 5406 s, reported as
        // modified.
        wheels.get(1).setValue(30);
        dialog.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5406.0, confirmed[0], 0.0);
        assertEquals(1.0, confirmed[1], 0.0);

        TimeDurationPickerDialog longest = new TimeDurationPickerDialog(activity);
        // 500000 s is more than the wheels can hold, so each wheel shows its top value: 99, 59 and
        // 59.
        longest.setSeconds(500000.0);
        longest.show();
        wheels = find(longest.getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
        assertEquals(List.of(99, 59, 59), List.of(wheels.get(0).getValue(), wheels.get(1).getValue(), wheels.get(2).getValue()));
    }
}
