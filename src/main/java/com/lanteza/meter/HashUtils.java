/*
 * Builds and checks SHA-1 hex hashes that are stamped with the hour, and converts between bytes
 * and hex text. createHash hashes its two strings followed by the current UTC hour formatted as
 * yyyyMMddHH. verifyHash rebuilds a hash from key, app instance id, guid and an hour stamp for
 * three consecutive hours and compares each result. Both use one lazily created DateFormat. The
 * SHA-1 helpers return null rather than throw when the digest or encoding step fails.
 */
package com.lanteza.meter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

abstract class HashUtils
{
    /**
     * Created on first use and then shared; hashes are stamped to the hour in Utils.utcTimeZone, so
     * both sides must use the same zone to agree.
     */
    private static DateFormat hourFormat;

    /**
     * Built on the first call and reused afterwards; the UTC zone is set before the format is
     * first used.
     */
    private static DateFormat getHourFormat()
    {
        if (hourFormat == null)
        {
            hourFormat = new SimpleDateFormat("yyyyMMddHH", Utils.defaultLocale);
            hourFormat.setTimeZone(Utils.utcTimeZone);
        }
        return hourFormat;
    }

    // Accepts hashes made in the previous, current or next hour.
    static boolean verifyHash(String hash, String key, String guid)
    {
        DateFormat fmt = getHourFormat();
        // Starts one hour back and moves forward 3600 seconds per try; at 14:30 UTC, for example,
        // the three tries use the stamps for hours 13, 14 and 15.
        Timestamp test = Timestamp.sinceNow(-3600.0);
        int i;
        for (i = 0; i < 3; ++i)
        {
            // The fields are joined in the order key, instance id, guid, hour, with no separators,
            // so the hash only matches if it was built from the same order.
            String raw = Utils.format("%s%s%s%s", key, Utils.appInstanceId, guid, fmt.format(test));
            String run = sha1Hex(raw);
            if (run.equals(hash))
                return true;
            test = test.addingSeconds(3600.0);
        }
        return false;
    }

    static String createHash(String a, String b)
    {
        // The stamp is ten digits ending in the hour, so every call from 14:00 through 14:59 UTC
        // on one day uses the same stamp and, for the same a and b, gives the same hash.
        return sha1Hex(Utils.format("%s%s%s", a, b, getHourFormat().format(Timestamp.now())));
    }


    /**
     * Reads two characters per byte, high nibble first, so "fA0c" gives bytes 0xFA and 0x0C; any
     * character outside 0-9, a-f and A-F counts as 0. A null input, or an odd length that makes
     * the second read run past the end, throws, and the catch returns null.
     */
    static byte[] hexToBytes(String hex)
    {
        try
        {
            char[] tmp = hex.toCharArray();
            int len = tmp.length;

            int pos = 0;
            // One output byte for each pair of input characters.
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; )
            {
                int u = tmp[i++];
                int hi;
                switch (u)
                {
                    case '1':
                        hi = 1;
                        break;
                    case '2':
                        hi = 2;
                        break;
                    case '3':
                        hi = 3;
                        break;
                    case '4':
                        hi = 4;
                        break;
                    case '5':
                        hi = 5;
                        break;
                    case '6':
                        hi = 6;
                        break;
                    case '7':
                        hi = 7;
                        break;
                    case '8':
                        hi = 8;
                        break;
                    case '9':
                        hi = 9;
                        break;
                    case 'a':
                    case 'A':
                        hi = 10;
                        break;
                    case 'b':
                    case 'B':
                        hi = 11;
                        break;
                    case 'c':
                    case 'C':
                        hi = 12;
                        break;
                    case 'd':
                    case 'D':
                        hi = 13;
                        break;
                    case 'e':
                    case 'E':
                        hi = 14;
                        break;
                    case 'f':
                    case 'F':
                        hi = 15;
                        break;
                    // The default case falls into case '0', so an unrecognised character yields 0
                    // rather than an error.
                    default:
                    case '0':
                        hi = 0;
                        break;
                }
                u = tmp[i++];
                int lo;
                switch (u)
                {
                    case '1':
                        lo = 1;
                        break;
                    case '2':
                        lo = 2;
                        break;
                    case '3':
                        lo = 3;
                        break;
                    case '4':
                        lo = 4;
                        break;
                    case '5':
                        lo = 5;
                        break;
                    case '6':
                        lo = 6;
                        break;
                    case '7':
                        lo = 7;
                        break;
                    case '8':
                        lo = 8;
                        break;
                    case '9':
                        lo = 9;
                        break;
                    case 'a':
                    case 'A':
                        lo = 10;
                        break;
                    case 'b':
                    case 'B':
                        lo = 11;
                        break;
                    case 'c':
                    case 'C':
                        lo = 12;
                        break;
                    case 'd':
                    case 'D':
                        lo = 13;
                        break;
                    case 'e':
                    case 'E':
                        lo = 14;
                        break;
                    case 'f':
                    case 'F':
                        lo = 15;
                        break;
                    default:
                    case '0':
                        lo = 0;
                        break;
                }
                // For example, hi 15 and lo 10 give (15 << 4) | 10 = 250, stored as the byte 0xFA.
                data[pos++] = (byte) ((hi << 4) | lo);
            }
            return data;
        } catch (Exception e)
        {
            return null;
        }
    }

    private static final char[] base64Chars =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();


    private static final char[] hexChars =
            "0123456789abcdef"
                    .toCharArray();


    static String bytesToHex(byte[] bytes)
    {
        // Sized for exactly two characters per byte, so the builder never has to grow.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        appendHex(bytes, sb);
        return sb.toString();
    }

    static void appendHex(byte[] bytes, StringBuilder sb)
    {
        for (int i = 0; i < bytes.length; i++)
        {
            int bi = (int) bytes[i];
            // The byte is sign-extended, so the mask is needed: for 0xFA, bi is -6, -6 >> 4 is -1,
            // and -1 & 0x0F is 15, giving 'f'.
            int ui = bi >> 4 & 0x0F;
            int bi1 = ui;
            sb.append(hexChars[bi1]);
            // The low nibble is masked the same way: -6 & 0x0F is 10, giving 'a', so 0xFA becomes
            // "fa".
            bi1 = ((ui = (int) bi) & 0x0F);
            sb.append(hexChars[bi1]);
        }
    }

    static byte[] sha1(byte[] data)
    {
        try
        {
            // A SHA-1 digest is always 20 bytes, so sha1Hex returns 40 lowercase hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data);
            byte[] digest = md.digest();
            return digest;
        }
        catch (Exception ignored)
        {
        }
        // Reached only if getting or running the digest throws; null data also ends up here.
        return null;
    }
    
    static byte[] sha1Bytes(String data)
    {
        try
        {
            byte[] digest = sha1(data.getBytes(StandardCharsets.UTF_8));
            return digest;
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    static String sha1Hex(String data)
    {
        try
        {
            // If sha1 returns null, bytesToHex throws on the null array and the catch returns
            // null, as it also does for null input.
            String digest = HashUtils.bytesToHex(sha1(data.getBytes(StandardCharsets.UTF_8)));
            return digest;
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

}
