package app.capability;

public interface DeviceConnector extends SensorMessages {
    enum AdminMode {
        /**
         * getCode gives the byte for each mode: 0x01 for ADMIN, 0x00 for MASTER.
         */
        ADMIN((byte) 0x01),
        MASTER((byte) 0x00);
        private final byte code;

        AdminMode(int i) {
            this.code = (byte) i;
        }

        public byte getCode() {
            return code;
        }
    }

    enum ConnectResult {
        /** Connection attempt was ACCEPTED */
        ACCEPTED,
        /** The connection attempt FAILED */
        FAILED,
        /** The devices was already READY */
        READY,
        /** The device has rejected our connection attempt */
        REJECTED,
        /** Waiting for setup */
        WAITING_SETUP,
        /** Waiting for the user to confirm the connection */
        WAITING_USER_CONFIRMATION;

        /**
         * Only the two WAITING states are pending. ACCEPTED, FAILED, READY and REJECTED are all
         * final outcomes.
         */
        public boolean isPending() {
            return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
        }
    }

    enum ConfirmationInfo {
        /**
         * Connection ID mismatch
         */
        CONNECTION_ID_MISMATCH,
        /**
         * Device error
         */
        DEVICE_ERROR,
        /**
         * Timeout
         */
        TIMEOUT
    }

    /**
     * Is the link to the device connected.
     *
     * @return true if connected, false otherwise.
     */
    boolean isConnected();

    void addListener(ConfirmationListener listener);

    /**
     * Listeners get onStart and then onResult. The info argument gives the reason as
     * CONNECTION_ID_MISMATCH, DEVICE_ERROR or TIMEOUT.
     */
    interface ConfirmationListener {
        void onStart();

        void onResult(ConnectResult result, ConfirmationInfo info);

        /**
         * Follows onResult when the result is ACCEPTED, for listeners that wait for that alone.
         */
        default void onAccepted() {
        }
    }
}
