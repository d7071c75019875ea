package com.lanteza.meter;

import android.content.Context;

/**
 * The purchase tickets the app keeps: the purchase rows and upgrade times of the database, and
 * the copies kept in the shared preferences named "keychain" and "cloud". Removing them leaves
 * the app unpaid until the store's purchases are restored.
 */
abstract class TicketStore {
    private TicketStore() {
    }

    static void removeDatabaseTickets() {
        SQLStatement.executeSql("DELETE FROM androidPurchase");
        SQLStatement.executeSql("UPDATE meter SET proLegacy=0, proUpgradeTime='', eliteUpgradeTime='', elitePurchaseTime='' WHERE key=1");
    }

    static void removeKeychainTickets() {
        clear("keychain");
    }

    static void removeCloudTickets() {
        clear("cloud");
    }

    private static void clear(String name) {
        MeterApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
