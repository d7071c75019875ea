package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The email update settings: kept in the emailUpdates row, read back at each start. */
@RunWith(RobolectricTestRunner.class)
public class AutoMessageSettingsTest {

    @Before
    public void openDatabase() {
        SQLStatement.initializeStatics();
    }

    @After
    public void closeDatabase() {
        AutoMessageSettings.clearSettings();
        SQLStatement.releaseStatics();
    }

    /** The job: what the user chose on the settings screen is there after a restart. */
    @Test
    public void choicesSurviveARestart() {
        AutoMessageSettings.loadSettings();
        AutoMessageSettings.setEnabled(true);
        AutoMessageSettings.setSendOnStop(true);
        AutoMessageSettings.setTimeInterval(ReminderInterval.Minutes10);
        AutoMessageSettings.setToList(AutoMessageSettings.normalizeRecipients("a@x.com; b@y.org ,c@z.net"));
        AutoMessageSettings.clearSettings();

        AutoMessageSettings.loadSettings();
        assertTrue(AutoMessageSettings.isEnabled());
        assertTrue(AutoMessageSettings.isSendOnStop());
        assertEquals(ReminderInterval.Minutes10, AutoMessageSettings.getTimeInterval());
        assertEquals("a@x.com, b@y.org, c@z.net", AutoMessageSettings.getToList());
        assertEquals(MetricField.toCsv(MetricField.Route, MetricField.MapLink, MetricField.Notes),
                AutoMessageSettings.getItemsFor(ActivityContext.OnStart));
    }

    /** A row never set up gets the defaults; intervals under five minutes come back as five. */
    @Test
    public void defaultsAndShortIntervals() {
        AutoMessageSettings.loadSettings();
        assertTrue(AutoMessageSettings.isSendOnStart());
        assertTrue(AutoMessageSettings.isSendOnDone());
        assertFalse(AutoMessageSettings.isSendOnStop());
        assertEquals(ReminderInterval.Off, AutoMessageSettings.getTimeInterval());
        assertEquals(DistanceInterval.Off, AutoMessageSettings.getDistanceInterval());
        assertEquals(AutoMessageSettings.getSendOnStopItems(), AutoMessageSettings.getItemsFor(ActivityContext.OnDone));

        AutoMessageSettings.setTimeInterval(ReminderInterval.Minutes2);
        AutoMessageSettings.loadSettings();
        assertEquals(ReminderInterval.Minutes5, AutoMessageSettings.getTimeInterval());
        assertEquals(300.0, AppUtils.intervalSeconds(AutoMessageSettings.getTimeInterval()), 0.0);
    }

    /** Addresses typed with commas, semicolons or blanks become one tidy list. */
    @Test
    public void recipientsAreTidied() {
        assertEquals("a@x.com, b@y.org", AutoMessageSettings.normalizeRecipients("  a@x.com\n\tb@y.org ,, "));
        assertEquals("", AutoMessageSettings.normalizeRecipients(" ;, "));
    }
}
