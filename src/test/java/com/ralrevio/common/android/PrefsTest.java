/*
 * Checks Prefs over the SharedPreferences file "store": how getInt reads other stored types, and
 * what putInt and putString return.
 */
package com.ralrevio.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void intsStoredAsLongsAreReadAndWritesReportChange() {
        context.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
                .putLong("manufacturer", 4294967297L).putString("text", "x").apply();
        Prefs prefs = new Prefs(context, "store");
        // 4294967297 is 2^32 + 1, and its low 32 bits give 1, as a narrowing cast to int would; a
        // string value or a missing key gives the default.
        assertEquals(1, prefs.getInt("manufacturer", 9));
        assertEquals(9, prefs.getInt("text", 9));
        assertEquals(9, prefs.getInt("missing", 9));

        // A put returns true only when the stored value changes: 1 already reads back here, while
        // a key never set counts as a change even for 0.
        assertFalse(prefs.putInt("manufacturer", 1));
        assertTrue(prefs.putInt("manufacturer", 32));
        assertEquals(32, prefs.getInt("manufacturer", 9));
        assertTrue(prefs.putInt("fresh", 0));
        assertFalse(prefs.putInt("fresh", 0));

        assertTrue(prefs.putString("name", "KICKR"));
        assertFalse(prefs.putString("name", "KICKR"));
        assertTrue(prefs.putString("name", "TICKR"));
        assertEquals("TICKR", new Prefs(context, "store").getString("name"));
    }
}
