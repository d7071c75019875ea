package ant.moxy;

import app.time.DateValue;

import java.util.TimeZone;

/**
 * Encodes page 16, commands: the command id, the local time offset in 15 minute steps and the
 * UTC time in seconds since 31 Dec 1989 00:00, the ANT epoch.
 */
public final class MoxyCommandEncoder {

    private static final long ANT_EPOCH_MS = 631065600000L;

    private MoxyCommandEncoder() {
    }

    public static byte[] encode(MoxyCommand command, DateValue dateValue) {
        long utcMs = dateValue.getTimeMs();
        long seconds = (utcMs - ANT_EPOCH_MS) / 1000;
        int offset = TimeZone.getDefault().getOffset(utcMs) / (15 * 60 * 1000);
        return new byte[] {
                (byte) MoxyPageType.COMMANDS.getPageNumber(),
                (byte) command.getId(),
                (byte) 0xFF,
                (byte) offset,
                (byte) seconds,
                (byte) (seconds >> 8),
                (byte) (seconds >> 16),
                (byte) (seconds >> 24) };
    }
}
