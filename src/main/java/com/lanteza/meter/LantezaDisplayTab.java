/*
 * A status item that always reports disconnected, with a fixed icon name and a localized display
 * name.
 */
package com.lanteza.meter;

final class LantezaDisplayTab extends StatusItem {
    @Override
    boolean isConnected() {
        return false;
    }

    @Override
    String getIconName() {
        return "status_icon_lanteza_display";
    }

    @Override
    String getDisplayName() {
        return AppUtils.getString("TabLantezaDisplay");
    }
}
