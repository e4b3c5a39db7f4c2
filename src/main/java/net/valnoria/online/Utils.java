/*
 * Static helpers shared across the app: decoding strings of octal triplets to bytes, hex MD5
 * hashing, loose boolean parsing, and choosing plural forms of unit words. They also format dates,
 * durations and byte counts, open the store listing and match the free Wi-Fi network name.
 * chooseUnit maps a number to one of three word forms through sUnits; formatSeconds uses it for
 * days and formatBytes for plain bytes.
 */
package net.valnoria.online;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Utils {

    static final int UNIT_MINUTE = 0;
    public static final int UNIT_MINUTU = 1;
    public static final int UNIT_FMINUTE = 2;
    public static final int UNIT_HOUR = 3;
    public static final int UNIT_FHOUR = 4;
    public static final int UNIT_FOR_HOUR = 5;
    public static final int UNIT_DAY = 6;
    private static final int UNIT_BYTE = 7;

    /**
     * Rows are indexed by the UNIT_* constants. Column 0 is the form for numbers ending in 1,
     * column 1 for 2 to 4 and column 2 for the rest, as chosen by chooseUnit.
     */
    private static final int[][] sUnits = new int[][]  {
        { R.string.text_minute, R.string.text_minutes1, R.string.text_minutes2 },
        { R.string.text_minutu, R.string.text_minutes1, R.string.text_minutes2 },
        { R.string.text_fminute, R.string.text_fminutes1, R.string.text_fminutes2 },
        { R.string.text_hour, R.string.text_hours1, R.string.text_hours2 },
        { R.string.text_fhour, R.string.text_fhours1, R.string.text_fhours2 },
        { R.string.text_for_hour, R.string.text_for_hours1, R.string.text_for_hours2 },
        { R.string.text_day, R.string.text_days1, R.string.text_days2 },
        { R.string.text_byte, R.string.text_bytes1, R.string.text_bytes2 },
    };

    /**
     * Each group of three characters becomes one byte as d0*64 + d1*8 + d2, so "101" gives 65, and
     * the byte cast keeps only the low 8 bits. Characters past the last full triplet are ignored.
     * A string shorter than 3 throws IllegalArgumentException.
     */
    static public byte[] parseOctalString(String octalEncoded) throws IllegalArgumentException, IndexOutOfBoundsException {

        if (octalEncoded.length() < 3)
            throw new IllegalArgumentException();

        byte[] bytes = new byte[octalEncoded.length() / 3];
        char[] data = new char[3];
        for (int i = 0; i < bytes.length; ++ i) {
            octalEncoded.getChars(i * 3, i * 3 + 3, data, 0);
            // don't verify if numbers are valid
            bytes[i] = (byte)((data[0] - '0') * 64 + (data[1] - '0') * 8 + data[2] - '0');
        }

        return bytes;
    }

    /**
     * The inputs are fed to one digest in order, so the result equals hashing their concatenation.
     * Null is returned only if MD5 is unavailable.
     */
    static public String calculateHash(byte[]... inputs) {

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        for (byte[] array : inputs) {
            messageDigest.update(array);
        }

        byte[] digest = messageDigest.digest();
        StringBuilder hexDigest = new StringBuilder();

        for (byte b : digest) {
            // %02x prints a signed byte as its unsigned two-digit form, so each byte gives exactly
            // two characters and the result has 32.
            hexDigest.append(String.format("%02x", b));
        }

        return hexDigest.toString();
    }

    static public boolean toBoolean(Object o) {

        // Any other type, and null, gives false. String matching ignores case, so "YES" is true
        // but "on" is not.
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof String) {
            String s = (String) o;
            String[] trues = { "yes", "true", "1" };
            for (String trueString : trues) {
                if (trueString.equalsIgnoreCase(s))
                    return true;
            }

        }

        return false;
    }

    static public int chooseUnit(int value, int unit) {
        // For example, 21 becomes 1 and picks column 0, 12 stays 12 and picks column 2, and 104
        // becomes 4 and picks column 1. Values from 11 to 20 always fall to column 2.
        value %= 100;
        if (value > 20) {
            value %= 10;
        }

        if (1 == value) {
            return sUnits[unit][0];
        } else if (value >= 2 && value <= 4) {
            return sUnits[unit][1];
        } else {
            return sUnits[unit][2];
        }
    }

    static public String getDate(long timestamp) {
        return getDate(timestamp, "dd/MM/yyyy");
    }

    /**
     * An invalid pattern makes the SimpleDateFormat constructor throw, and the placeholder is
     * returned instead.
     */
    static public String getDate(long timestamp, String format) {

        String date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            date = sdf.format(new Date(timestamp));
        } catch (Exception e) {
            date = "??/??/????";
        }
        return date;
    }

    static public String formatSeconds(Resources res, int seconds) {
        // For example, 90061 seconds is 1 day, 1 hour, 1 minute and 1 second, formatted as 1, the
        // day word, then 01:01:01. Under an hour, only minutes and seconds are shown.
        int days = seconds / (60*60*24);
        seconds %= (60*60*24);

        int hours = seconds / (60*60);
        seconds %= (60*60);

        int minutes = seconds / 60;
        seconds %= 60;

        if (days > 0)
            return String.format(Locale.US, "%d %s %02d:%02d:%02d",
                days, res.getString(chooseUnit(days, Utils.UNIT_DAY)), hours, minutes, seconds);

        if (hours > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);

        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    static public String formatBytes(Resources res, long bytes) {
        double b = bytes;
        double kb = b / 1000.0;
        double mb = b / (1000.0 * 1000.0);
        double gb = b / (1000.0 * 1000.0 * 1000.0);
        double tb = b / (1000.0 * 1000.0 * 1000.0 * 1000.0);

        DecimalFormat sizeFormatter = new DecimalFormat("#.##");

        // Decimal units of 1000 are used, and a unit is chosen only when the value is strictly
        // above 1. So 1500 gives 1.5 kilobytes, while exactly 1000 stays in bytes, with the word
        // that chooseUnit picks for 1000.
        if (tb > 1.0)
            return sizeFormatter.format(tb).concat(" ").concat(res.getString(R.string.text_terabytes));
        else if (gb > 1.0)
            return sizeFormatter.format(gb).concat(" ").concat(res.getString(R.string.text_gigabytes));
        else if (mb > 1.0)
            return sizeFormatter.format(mb).concat(" ").concat(res.getString(R.string.text_megabytes));
        else if (kb > 1.0)
            return sizeFormatter.format(kb).concat(" ").concat(res.getString(R.string.text_kilobytes));
        return sizeFormatter.format(bytes).concat(" ").concat(res.getString(chooseUnit((int)bytes, UNIT_BYTE)));
    }

    static void openGooglePlay(Context context) {

        // The market scheme is tried first; if no app handles it, the same listing opens as a web
        // link.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=net.valnoria.online")));
        } catch (ActivityNotFoundException anf) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=net.valnoria.online")));
        }
    }

    static public boolean isFreeWifiSSID(String ssid) {
        // The name is accepted both with and without the surrounding quotes that Android adds to
        // SSIDs.
        return ssid.equals("\"FreeWiFi\"") || ssid.equals("FreeWiFi") || ssid.equals("\"FreeWiFi#\"") || ssid.equals("FreeWiFi#");
    }
}
