/*
 * Tests the language override in LanguageManager. Setting an override language or locale string
 * changes getLocale, the supported language with its ISO-3 code, and the locale identifier, and
 * stores the choice in the preferences. Each change is announced through EventHub, and the test's
 * listener records it. Each test subscribes before it runs and clears both overrides after.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The language setting: an override kept in the preferences wins over the system's. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    /**
     * Names of the notifications that the listener received, in arrival order. Only their count is
     * checked.
     */
    private final List<String> notified = new ArrayList<>();
    private final NotificationListener listener = (name, info) -> notified.add(name);

    @Before
    public void listen() {
        EventHub.init();
        EventHub.subscribe("LanguageLocaleChangedNotification", listener);
    }

    @After
    public void backToTheSystemLanguage() {
        // Both overrides are reset here so that a choice stored in the preferences by one test
        // does not carry into the next.
        LanguageManager.setOverrideLanguage(null);
        LanguageManager.setOverrideLocaleString(null);
    }

    /** The job: the user picks German for Switzerland; the app follows and keeps the choice. */
    @Test
    public void chosenLanguageIsUsedAndKept() {
        LanguageManager.setOverrideLanguage("de");
        LanguageManager.setOverrideLocaleString("de_CH");
        assertEquals(new Locale("de", "CH"), LanguageManager.getLocale());
        assertEquals("de", LanguageManager.getSupportedLanguage());
        assertEquals("deu", LanguageManager.getSupportedIso3Code());
        // The locale identifier is "de_DE" even though getLocale keeps the region, giving de_CH.
        assertEquals("de_DE", LanguageManager.getLocaleIdentifier());
        assertEquals("de_CH", AppUtils.getPreferences().getString("kUserDefaultsOverrideLocaleString", null));
        assertEquals("de", AppUtils.getPreferences().getString("kUserDefaultsOverrideLanguage", null));
        // Two setter calls gave two LanguageLocaleChangedNotification posts.
        assertEquals(2, notified.size());
    }

    @Test
    public void unsupportedLanguagesAndBadLocalesFallBack() {
        // "pt" is not supported, so the language falls back to "en" and the ISO-3 code to "eng".
        LanguageManager.setOverrideLanguage("pt");
        assertEquals("en", LanguageManager.getSupportedLanguage());
        assertEquals("eng", LanguageManager.getSupportedIso3Code());
        LanguageManager.setOverrideLanguage("en");
        LanguageManager.setOverrideLocaleString("en_US");
        assertEquals("en_US", LanguageManager.getLocaleIdentifier());
        // For English, "en_US" stays as it is, but "en_AU" becomes the identifier "en_GB".
        LanguageManager.setOverrideLocaleString("en_AU");
        assertEquals("en_GB", LanguageManager.getLocaleIdentifier());

        // A four-part locale string is rejected. The override and its stored preference are both
        // gone, and getLocale gives Locale.US.
        LanguageManager.setOverrideLocaleString("a_b_c_d");
        assertNull(LanguageManager.getOverrideLocale());
        assertNull(AppUtils.getPreferences().getString("kUserDefaultsOverrideLocaleString", null));
        assertEquals(Locale.US, LanguageManager.getLocale());
    }
}
