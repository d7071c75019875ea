/*
 * Sends an update for an imported run and reads the result back from the emailUpdatesMailbox
 * table, where sent messages are kept with their subject and recipients. Each test starts the app
 * with its server, imports the fixture GPX track and sets one recipient. The items to mail are
 * chosen per trigger, as a CSV of metric fields.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * E-mail updates: the message for a run is built from the items chosen for its trigger and kept
 * in the mailbox of sent updates with its recipients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class EmailJobBuilderTest {
    private MeterServer server;
    private int runId;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        runId = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));
        AutoMessageSettings.setToList("ann@example.org");
    }

    @After
    public void stop() {
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void doneUpdateOfARunIsMailedWithTheChosenItems() {
        AutoMessageSettings.setSendOnDoneItems(MetricField.toCsv(MetricField.Distance, MetricField.RunTime));

        // The job is built for the done trigger, whose items were just set.
        EmailJobBuilder.create(runId, MessageChannel.Email, ActivityContext.OnDone).send();

        String[] sent = lastSent();
        assertEquals(ActivityStore.getNameFor(runId, ActivityTab.Run), sent[0]);
        assertEquals("ann@example.org", sent[1]);
        // Two chosen items give two lines, in the chosen order, each reading "title: value".
        assertEquals(2, sent[2].split("\n").length);
        assertTrue(sent[2], sent[2].startsWith(AppUtils.metricTitle(MetricField.Distance) + ": "));
        // The fixture track's ten points, 5 s apart, span 45 s, shown as 0:45.
        assertTrue(sent[2], sent[2].contains(AppUtils.metricTitle(MetricField.RunTime) + ": 0:45"));
    }

    @Test
    public void updateWithoutItemsIsNotMailed() {
        AutoMessageSettings.setSendOnDoneItems("");
        // With no items nothing is queued, so the mailbox keeps its count.
        int before = mailboxSize();

        EmailJobBuilder.create(runId, MessageChannel.Email, ActivityContext.OnDone).send();

        assertEquals(before, mailboxSize());
    }

    /** Subject, recipients and message of the update sent last. */
    private static String[] lastSent() {
        SQLStatement statement = new SQLStatement("SELECT subject, toList, message FROM emailUpdatesMailbox ORDER BY messageID DESC LIMIT 1");
        statement.step();
        // Each columnString call reads the next column of the row, in SELECT order.
        String[] sent = {statement.columnString(), statement.columnString(), statement.columnString()};
        statement.close();
        return sent;
    }

    private static int mailboxSize() {
        SQLStatement statement = new SQLStatement("SELECT COUNT(*) FROM emailUpdatesMailbox");
        statement.step();
        int count = statement.columnInt();
        statement.close();
        return count;
    }
}
