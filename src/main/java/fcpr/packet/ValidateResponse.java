package fcpr.packet;

/**
 * The outcome of validating received firmware.
 */
public interface ValidateResponse {

    enum ValidateStatus {
        SUCCESS,
        CRC_ERROR,
        FAILED
    }

    boolean isSuccess();

    ValidateStatus getStatus();
}
