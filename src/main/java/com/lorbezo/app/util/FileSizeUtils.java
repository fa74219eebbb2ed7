/*
 * Formats a byte count as a short size string by dividing by the largest power of 1024 that fits
 * and printing two decimals with a unit suffix.
 */
package com.lorbezo.app.util;

/**
 * Utility class to work with file sizes.
 *
 */
public final class FileSizeUtils {
    private FileSizeUtils() {}

    /**
     * Method to convert the number of bytes of a file to file size in a human readable format
     * @param input number of bytes
     * @return size with two decimals and a binary unit suffix (B, KB, MB, GB, TB, PB, EB)
     */
    public static String byteCountToDisplaySize(long input) {
        String size;
        // 1024^6 is 2^60, which fits in a long, and Math.pow returns powers of two exactly, so the
        // casts lose nothing. The checks run from the largest unit down and the first nonzero
        // quotient picks the unit, e.g. 1536 gives 1536/1024 = 1 and "1.50KB".
        if ((input / ((long) (Math.pow(1024, 6)))) > 0){
            size = formatFloat(input, (long) (Math.pow(1024, 6))) + "EB";
        }
        else if ((input / ((long) (Math.pow(1024, 5)))) > 0){
            size = formatFloat(input, (long) (Math.pow(1024, 5))) + "PB";
        }
        else if ((input / ((long) (Math.pow(1024, 4)))) > 0){
            size = formatFloat(input, (long) (Math.pow(1024, 4))) + "TB";
        }
        else if ((input / ((long) (Math.pow(1024, 3)))) > 0){
            size = formatFloat(input, (long) (Math.pow(1024, 3))) + "GB";
        }
        else if ((input / ((long) (Math.pow(1024, 2)))) > 0){
            size = formatFloat(input, (long) (Math.pow(1024, 2))) + "MB";
        }
        else if ((input / 1024) > 0){
            size = formatFloat(input, 1024) + "KB";
        }
        else{
            // Values below 1024, including zero and any negative count, are printed whole with
            // "B", e.g. "1023B".
            size = String.valueOf(input) + "B";
        }
        return size;
    }

    private static String formatFloat(long numerator, long denominator){
        // The division happens in float, and %.2f rounds to two places using the default locale's
        // decimal separator.
        return String.format("%.2f",((float)(numerator))/denominator);
    }
}
