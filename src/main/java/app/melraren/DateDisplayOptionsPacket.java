/*
 * Decodes the reply to a get or set date display options request into four settings: date format,
 * time format, first day of the week and watchface style. Each setting is a nested enum whose
 * constants carry the wire byte, with a static table that maps a byte back to its constant. The
 * constructor reads bytes 2 to 5 of a successful reply and resolves each one through its table,
 * leaving any setting it cannot resolve null. A failed reply leaves all four settings null.
 */
package app.melraren;

import android.util.SparseArray;

import app.codec.ByteUtils;
import app.log.TagLogger;

public class DateDisplayOptionsPacket
extends DcprResponsePacket
{
    private final static TagLogger LOG = new TagLogger("DCPR_DateDisplayOptionsPacket");

    /**
     * Null when the reply failed, was too short, or held a byte with no matching DateFormat.
     */
    private final DateFormat dateFormat;

    public DateFormat getDateFormat() {

        return dateFormat;
    }

    /**
     * Wire bytes run from 0x00 to 0x03, and two constants with day-month-year names sit under
     * different bytes.
     */
    public enum DateFormat {
        DD_MM_YYYY(0x02),
        DD_MM_YYYY_2(0x03),
        MM_DD_YYYY(0x01),
        YYYY_MM_DD(0x00);

        private final static SparseArray byValue;
        static {
            // Filled when the enum loads, with the wire bytes widened to int as keys, so lookups
            // use the same values that getValue returns.
            byValue = new SparseArray();
            for(DateFormat dateFormat: values()) {
                byValue.put(dateFormat.getValue(), dateFormat);
            }
        }

        /**
         * Returns null for any byte not listed, including the -1 that the packet constructor uses
         * when a byte could not be read.
         */
        public static DateFormat fromValue(int value) {

            return (DateFormat)byValue.get(value);
        }

        private final byte value;

        DateFormat(int value) {

            this.value = (byte)value;
        }

        public byte getValue() {

            return value;
        }
    }

    private final DayOfWeek startDayOfWeek;

    public DayOfWeek getStartDayOfWeek() {

        return startDayOfWeek;
    }

    /**
     * Wire values run from 0x00 for Sunday to 0x06 for Saturday. The constants are declared
     * alphabetically, so ordinal() does not match the wire value and getValue must be used
     * instead.
     */
    public enum DayOfWeek {
        FRIDAY(0x05),
        MONDAY(0x01),
        SATURDAY(0x06),
        SUNDAY(0x00),
        THURSDAY(0x04),
        TUESDAY(0x02),
        WEDNESDAY(0x03);

        private final static SparseArray byValue;
        static {
            byValue = new SparseArray();
            for(DayOfWeek dayOfWeek: values()) {
                byValue.put(dayOfWeek.getValue(), dayOfWeek);
            }
        }

        public static DayOfWeek fromValue(int value) {

            return (DayOfWeek)byValue.get(value);
        }

        private final byte value;

        DayOfWeek(int value) {

            this.value = (byte)value;
        }

        public byte getValue() {

            return value;
        }
    }

    private final TimeFormat timeFormat;

    public TimeFormat getTimeFormat() {

        return timeFormat;
    }

    /**
     * 0x00 is twelve-hour and 0x01 is twenty-four-hour; any other byte resolves to null.
     */
    public enum TimeFormat {
        TWELVE_HOUR(0x00),
        TWENTY_FOUR_HOUR(0x01);

        private final static SparseArray byValue;
        static {
            byValue = new SparseArray();
            for(TimeFormat timeFormat: values()) {
                byValue.put(timeFormat.getValue(), timeFormat);
            }
        }

        public static TimeFormat fromValue(int value) {

            return (TimeFormat)byValue.get(value);
        }

        private final byte value;

        TimeFormat(int value) {

            this.value = (byte)value;
        }

        public byte getValue() {

            return value;
        }
    }

    private final WatchfaceStyle watchfaceStyle;

    public WatchfaceStyle getWatchfaceStyle() {

        return watchfaceStyle;
    }

    /**
     * On the wire, 0x00 is DIGITAL, 0x01 is ANALOG and 0x02 is TRADITIONAL, so declaration order
     * differs from these values.
     */
    public enum WatchfaceStyle {
        ANALOG(0x01),
        DIGITAL(0x00),
        TRADITIONAL(0x02);

        private final static SparseArray byValue;
        static {
            byValue = new SparseArray();
            for(WatchfaceStyle watchfaceStyle: values()) {
                byValue.put(watchfaceStyle.getValue(), watchfaceStyle);
            }
        }

        public static WatchfaceStyle fromValue(int value) {

            return (WatchfaceStyle)byValue.get(value);
        }

        private final byte value;

        WatchfaceStyle(int value) {

            this.value = (byte)value;
        }

        public byte getValue() {

            return value;
        }
    }

    public DateDisplayOptionsPacket(byte[] data, ResponseCode responseCode) {

        super(0x4C, responseCode);
        if(isSuccess()) {
            // -1 marks a byte that was not read; no table has that key, so it later resolves to
            // null.
            int dateFormatValue = -1;
            int timeFormatValue = -1;
            int dayOfWeekValue = -1;
            int watchfaceStyleValue = -1;
            // The bytes are read in order, so a reply cut off after byte 3 keeps dateFormat and
            // timeFormat and leaves the last two values at -1.
            try {
                dateFormatValue = ByteUtils.unsigned(data[2]);
                timeFormatValue = ByteUtils.unsigned(data[3]);
                dayOfWeekValue = ByteUtils.unsigned(data[4]);
                watchfaceStyleValue = ByteUtils.unsigned(data[5]);
            }
            catch(ArrayIndexOutOfBoundsException e) {
                // The error is logged rather than rethrown, so a short reply still builds a packet
                // with partial settings.
                LOG.error(e.getMessage());
            }
            dateFormat = DateFormat.fromValue(dateFormatValue);
            timeFormat = TimeFormat.fromValue(timeFormatValue);
            startDayOfWeek = DayOfWeek.fromValue(dayOfWeekValue);
            watchfaceStyle = WatchfaceStyle.fromValue(watchfaceStyleValue);
        } else {
            // A non-success reply skips the payload entirely.
            dateFormat = null;
            timeFormat = null;
            startDayOfWeek = null;
            watchfaceStyle = null;
        }
    }

    @Override
    public String toString() {

        return "DCPR_DateDisplayOptionsPacket [" +
            "dateFormat=" + dateFormat +
            ", startDayOfWeek=" + startDayOfWeek +
            ", timeFormat=" + timeFormat +
            ", watchfaceStyle=" + watchfaceStyle +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
