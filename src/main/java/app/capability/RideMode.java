/*
 * Maps the ride mode codes 0 to 4 to constants.
 */
package app.capability;

public enum RideMode {
    FORCED(2),
    MODIFIED(3),
    NATURAL(1),
    SHUTDOWN(4),
    UNKNOWN(0);

    private final int code;

    public static final RideMode VALUES [] = values();

    private RideMode (int code){
        this.code =code;
    }

    /**
     * Checks each constant in declaration order; a code outside 0 to 4, such as 9, yields null.
     */
    public static RideMode fromCode(int code)  {
        for (RideMode value : VALUES){
            if (value.code == code){
                return value;
            }
        }
        return null;
    }
}
