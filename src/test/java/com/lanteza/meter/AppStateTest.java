/*
 * Two Robolectric tests check the paid state through AppState's static calls and FeatureGate. The
 * first moves one install from free to an Elite month and back, and checks the feature tiers at
 * each step. The second passes tickets to activate in a fixed order, so each status depends on the
 * ticket held before it.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paid state: only a held, unexpired ticket unlocks; a fresh install is free. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    /**
     * Timestamp offsets here are in seconds, so 30 * DAY is 2,592,000 seconds ahead of now.
     */
    private static final double DAY = 86400.0;

    /** The job: an Elite month bought in the store unlocks until its day has passed. */
    @Test
    public void boughtMonthUnlocksUntilItEnds() {
        // With no ticket held, ads show and Weather is gated while Help stays open.
        assertTrue(AppState.isFree());
        assertTrue(AppState.showsAds());
        assertFalse(AppState.isElite());
        assertFalse(FeatureGate.checkTier(Feature.Weather));
        assertTrue(FeatureGate.checkTier(Feature.Help));

        assertEquals(TicketStatus.TicketAdded, AppState.provisionTimed(ProductId.EliteMonth, Timestamp.sinceNow(30 * DAY), 0));
        assertTrue(AppState.isElite());
        assertFalse(AppState.showsAds());
        assertFalse(AppState.isTrial());
        assertTrue(FeatureGate.checkTier(Feature.Weather));

        // A ticket that expired two days ago replaces the month, so the state falls back to free
        // and Weather locks again.
        AppState.provision(new AppState(ProductId.EliteMonth, AppState.toShortCode(Timestamp.sinceNow(-2 * DAY))));
        assertFalse(AppState.isElite());
        assertTrue(AppState.isFree());
        assertFalse(FeatureGate.checkTier(Feature.Weather));
    }

    /** Expired, older and repeated tickets are refused; no code is taken without the server. */
    @Test
    public void ticketsThatCannotExtendAreRefused() {
        // Later tickets are built by adding or subtracting 5 from this code, so their order
        // follows from code arithmetic alone.
        short inTenDays = AppState.toShortCode(Timestamp.sinceNow(10 * DAY));
        assertEquals(TicketStatus.SubscriptionExpired, AppState.activate(new AppState(ProductId.EliteMonth, AppState.toShortCode(Timestamp.sinceNow(-DAY)))));
        assertEquals(TicketStatus.TicketAdded, AppState.activate(new AppState(ProductId.EliteMonth, inTenDays)));
        assertEquals(TicketStatus.TicketDuplicate, AppState.activate(new AppState(ProductId.EliteMonth, inTenDays)));
        assertEquals(TicketStatus.TicketOlder, AppState.activate(new AppState(ProductId.EliteMonth, (short) (inTenDays - 5))));
        assertEquals(TicketStatus.TicketUpdated, AppState.activate(new AppState(ProductId.EliteMonth, (short) (inTenDays + 5))));
        assertEquals(inTenDays + 5, AppState.toShortCode(AppState.getSubscription().getExpirationDate()));
        assertNull(AppState.parseCode("ELITE-0000"));
    }
}
