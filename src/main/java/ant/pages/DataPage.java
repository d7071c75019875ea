package ant.pages;

/**
 * ANT data pages, by the first byte of a message.
 */
public final class DataPage {

    private DataPage() {
    }

    /**
     * Page categories: 0 device specific, 1 ANT+ common, 2 ANT+ request and command, 3
     * manufacturer specific, 4 reserved.
     */
    public static final class Category {

        private Category() {
        }

        public static int of(int pageNumber) {
            if (pageNumber < 0x40) return 0;
            if (pageNumber < 0x50) return 2;
            if (pageNumber < 0x60) return 1;
            if (pageNumber < 0x80) return 4;
            if (pageNumber < 0xF0) return 0;
            return 3;
        }

        public static String describe(int category) {
            switch (category) {
                case 0: return "DEVICE_SPECIFIC";
                case 1: return "COMMON";
                case 2: return "REQUEST_COMMAND";
                case 3: return "MANUFACTURER_SPECIFIC";
                case 4: return "RESERVED";
                default: return "UNKNOWN(" + category + ")";
            }
        }
    }
}
