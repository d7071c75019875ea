/*
 * Maps muscle oxygen page numbers to page types. fromPageNumber scans the values in declaration
 * order and falls back to UNKNOWN for any number that has no page type.
 */
package ant.moxy;

/** Pages of the ANT+ muscle oxygen profile. */
public enum MoxyPageType {
    MEASUREMENT(1), COMMANDS(16), UNKNOWN(-1);

    private final int pageNumber;

    MoxyPageType(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public static MoxyPageType fromPageNumber(int pageNumber) {
        for (MoxyPageType type : values()) {
            if (type.pageNumber == pageNumber) return type;
        }
        return UNKNOWN;
    }
}
