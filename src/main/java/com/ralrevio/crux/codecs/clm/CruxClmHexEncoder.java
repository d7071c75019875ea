/*
 * Turns byte arrays into text lines, either through the native CruxAndroid library or in Java as a
 * timestamped line of space-separated two-digit uppercase hex bytes.
 */
package com.ralrevio.crux.codecs.clm;

import app.time.DateValue;

public class CruxClmHexEncoder {

    static {
        System.loadLibrary("CruxAndroid");
    }

    public static String encodeLine(byte[] bytes) {
        return encode_line(bytes, bytes.length);
    }

    public static String encodedHexStringFromByteArray(byte[] message) {
        DateValue now = DateValue.getInstance();
        String date = now.format("yyyy.MM.dd H:m:s.SSSS+z");

        StringBuilder sb = new StringBuilder(date + " CLM:");

        // The separator goes only between bytes, so {10, -1} yields "...CLM:0A FF", since %X
        // renders a negative Byte as its unsigned value.
        int i = 0;
        for (final byte b : message) {
            if (i > 0)
                sb.append(" ");
            sb.append(String.format("%02X", b));
            i++;
        }
        return sb.toString();
    }

    private static native String encode_line(byte[] bytes, int byteCount);
}
