package com.lanteza.meter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * A purchase ticket, a product with the day it expires, and the app's paid state that the tickets
 * give. Tickets are kept in the shared preferences named "keychain", one entry a product, as
 * TicketStore removes them. A ticket's short code counts days from 1 January 2000; 0 never
 * expires. Only a provisioned, unexpired ticket unlocks a feature.
 */
final class AppState {
    private static final String STORE = "keychain";
    private static final String TRIAL_KEY = "trial";
    private static final long DAY_MILLIS = 86400000L;

    private final ProductId productId;
    private final short shortCode;

    AppState(ProductId productId, short shortCode) {
        this.productId = productId;
        this.shortCode = shortCode;
    }

    ProductId getProductId() {
        return productId;
    }

    /** The expiry, or null for a ticket that never expires. */
    Timestamp getExpirationDate() {
        return shortCode == 0 ? null : new Timestamp(epochStart() + shortCode * (DAY_MILLIS / 1000.0));
    }

    boolean isExpired() {
        return shortCode != 0 && toShortCode(Timestamp.now()) > shortCode;
    }

    boolean isDuplicate() {
        Short stored = storedCode(productId);
        return stored != null && stored == shortCode;
    }

    private static double epochStart() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2000, Calendar.JANUARY, 1);
        return calendar.getTimeInMillis() / 1000.0;
    }

    /** Days from 1 January 2000 to time; at least 1, since 0 means no expiry. */
    static short toShortCode(Timestamp time) {
        long days = (long) Math.floor((time.toEpoch() - epochStart()) / 86400.0);
        return (short) Math.max(1, Math.min(Short.MAX_VALUE, days));
    }

    /** start moved on by months. */
    static Timestamp findPeriodEnd(Timestamp start, int months) {
        if (months <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        calendar.add(Calendar.MONTH, months);
        return new Timestamp(calendar);
    }

    /** The months an Elite group ticket runs, from its name: Years1 is 12, Months1 is 1. */
    static int periodOf(ProductId productId) {
        String name = productId.name();
        if (name.endsWith("Years1")) {
            return 12;
        }
        if (name.endsWith("Months1")) {
            return 1;
        }
        return 0;
    }

    // The kinds of product

    static boolean isElite(ProductId productId) {
        return productId.name().startsWith("Elite");
    }

    static boolean isFromFree(ProductId productId) {
        return productId.name().startsWith("EliteFromFree");
    }

    static boolean isFromPro(ProductId productId) {
        return productId.name().startsWith("EliteFromPro");
    }

    /** Elite bought for a span that the store reports, e.g. a month or two years. */
    static boolean isEliteTimed(ProductId productId) {
        switch (productId) {
            case EliteMonth:
            case EliteTwoMonth:
            case EliteThreeMonth:
            case EliteTwoYear:
            case EliteAndroid:
            case EliteAndroidDay:
            case EliteAndroidTrial:
            case EliteiOS:
                return true;
            default:
                return productId.name().startsWith("EliteTest");
        }
    }

    /** Elite bought for a group's fixed period. */
    static boolean isElitePeriod(ProductId productId) {
        return productId.name().startsWith("EliteGroup");
    }

    /** Permanent upgrades change the app's pages, so the app restarts after them. */
    static boolean requiresRestart(ProductId productId) {
        return productId == ProductId.Pro || isElite(productId);
    }

    // The ticket store

    private static SharedPreferences store() {
        return AppUtils.appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static Short storedCode(ProductId productId) {
        SharedPreferences store = store();
        String key = Integer.toString(productId.getCode());
        return store.contains(key) ? (short) store.getInt(key, 0) : null;
    }

    static boolean isInitialized() {
        return AppUtils.appContext != null;
    }

    static boolean isStable() {
        return isInitialized();
    }

    /** Whether a ticket for productId is held and has not expired. */
    static boolean isProvisioned(ProductId productId) {
        Short code = storedCode(productId);
        return code != null && !new AppState(productId, code).isExpired();
    }

    static boolean hasTicket(ProductId productId) {
        return isProvisioned(productId);
    }

    static void provision(AppState ticket) {
        store().edit().putInt(Integer.toString(ticket.productId.getCode()), ticket.shortCode).apply();
        PaidUserDefaults.save();
    }

    /**
     * Adds a ticket or extends the one held. An expired ticket, or one not later than the ticket
     * held, is refused.
     */
    static TicketStatus activate(AppState ticket) {
        if (ticket.isExpired()) {
            return TicketStatus.SubscriptionExpired;
        }
        Short held = storedCode(ticket.productId);
        if (held != null) {
            if (held == ticket.shortCode) {
                return TicketStatus.TicketDuplicate;
            }
            if (held == 0 || (ticket.shortCode != 0 && ticket.shortCode < held)) {
                return TicketStatus.TicketOlder;
            }
            provision(ticket);
            return TicketStatus.TicketUpdated;
        }
        provision(ticket);
        return TicketStatus.TicketAdded;
    }

    /** A timed ticket that runs trialDays past expiration; a trial is remembered as such. */
    static TicketStatus provisionTimed(ProductId productId, Timestamp expiration, int trialDays) {
        Timestamp end = expiration.addingSeconds(Math.max(trialDays, 0) * 86400.0);
        TicketStatus status = activate(new AppState(productId, toShortCode(end)));
        if (status.isSuccess()) {
            store().edit().putBoolean(TRIAL_KEY, trialDays > 0 || productId == ProductId.EliteAndroidTrial).apply();
        }
        return status;
    }

    /**
     * Upgrade codes are checked by the licence server, which this build does not reach, so none
     * parses.
     */
    static AppState parseCode(String text) {
        return null;
    }

    /** The Elite ticket that runs longest; without one a None ticket, which has no expiry date. */
    static AppState getSubscription() {
        AppState best = null;
        for (Map.Entry<String, ?> entry : store().getAll().entrySet()) {
            if (!(entry.getValue() instanceof Integer)) {
                continue;
            }
            ProductId productId = ProductId.fromCode(Integer.parseInt(entry.getKey()));
            AppState ticket = productId != null ? new AppState(productId, (short) (int) (Integer) entry.getValue()) : null;
            if (ticket != null && isElite(productId) && !ticket.isExpired()
                    && (best == null || best.shortCode != 0 && (ticket.shortCode == 0 || ticket.shortCode > best.shortCode))) {
                best = ticket;
            }
        }
        return best != null ? best : new AppState(ProductId.None, (short) 0);
    }

    // The paid state

    static boolean isElite() {
        return getSubscription().productId != ProductId.None;
    }

    static boolean hasElite() {
        return isElite();
    }

    /** Elite bought for good, before subscriptions. */
    static boolean hasEliteLegacy() {
        AppState subscription = getSubscription();
        return subscription.productId != ProductId.None && subscription.shortCode == 0;
    }

    static boolean isTrial() {
        return isElite() && store().getBoolean(TRIAL_KEY, false);
    }

    static boolean hasPro() {
        return isProvisioned(ProductId.Pro);
    }

    static boolean isPro() {
        return hasPro();
    }

    static boolean hasRflkt() {
        return isProvisioned(ProductId.Rflkt);
    }

    static boolean isFree() {
        return !hasPro() && !isElite();
    }

    static boolean isPremium() {
        return isElite();
    }

    static boolean isPlus() {
        return hasPro() || isElite();
    }

    static boolean showsAds() {
        return isFree();
    }

    /** The features an upgrade from Free or from Pro brings: those of Elite. */
    static boolean hasFreeFeature() {
        return isElite();
    }

    static boolean hasProFeature() {
        return isElite();
    }
}
