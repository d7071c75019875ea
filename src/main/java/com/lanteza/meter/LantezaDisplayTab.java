package com.lanteza.meter;

final class LantezaDisplayTab extends Sensor2 {
    @Override
    boolean isConnected() {
        // This tab always reports itself as not connected.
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
