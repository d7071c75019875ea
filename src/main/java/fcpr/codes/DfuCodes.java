package fcpr.codes;

/**
 * Codes of the DFU control point: the reset requests and the image types that a start request
 * names.
 */
public final class DfuCodes {

    private DfuCodes() {
    }

    public enum ResetCode {
        ACTIVATE_AND_RESET(5),
        RESET_SYSTEM(6);

        private final byte value;

        ResetCode(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum RequestOpCode {
        REQ_OP_CODE_SOFTDEVICE(1),
        REQ_OP_CODE_BOOTLOADER(2),
        REQ_OP_CODE_APP(4);

        private final byte value;

        RequestOpCode(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }
}
