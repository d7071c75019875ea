package result;

/**
 * How a head unit answered a command: 0 success, 1 busy, anything else a failure.
 */
public enum CommandResult {
    SUCCESS, BUSY, FAILED;

    public static CommandResult fromCode(int code) {
        switch (code) {
            case 0:
                return SUCCESS;
            case 1:
                return BUSY;
            default:
                return FAILED;
        }
    }

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
