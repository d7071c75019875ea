package ble;

/**
 * Names of the notification modes that BleConnection.setupNotification takes: 0 indications,
 * 1 notifications, anything else disables them.
 */
public final class NotificationType {

    private NotificationType() {
    }

    public static String toName(int mode) {
        switch (mode) {
            case 0:
                return "INDICATE";
            case 1:
                return "NOTIFY";
            default:
                return "DISABLE";
        }
    }
}
