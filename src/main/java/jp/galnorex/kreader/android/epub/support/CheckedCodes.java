/*
 * Builds a code from "01", clock-seeded random padding digits, the bitwise complement of the
 * parsed library ID, and one weighted check digit.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.Random;

public abstract class CheckedCodes {

    public static String generateCheckedCode(String libraryID) {
        StringBuilder padding = new StringBuilder();
        long seed = System.currentTimeMillis();
        Random generator = new Random(seed);
        String max = "2147483647";
        // Pads by ten minus the ID's length, so ID "5" gets nine random digits and then its
        // complement "-6"; a non-numeric ID throws NumberFormatException.
        int length = libraryID.length();
        // pad with random digits up to the width of Integer.MAX_VALUE
        while (true) {
            int maxLength = max.length();
            if (length < maxLength) {
                padding.append(generator.nextInt(10));
                ++length;
            } else {
                break;
            }
        }
        String uID = String.valueOf(~Integer.parseInt(libraryID));
        String body = padding + uID;
        return "01" + body + computeCheckDigit(body);
    }

    private static int computeCheckDigit(String uID) {
        int sumE = 0;
        int sumO = 0;
        int i = 0;

        while (true) {
            int length = uID.length();
            if (i >= length) {
                int remainder = (sumE * 3 + sumO) % 10;
                // Body "12" gives 1*3 + 2 = 5, so the check digit is 5; a remainder of 0 gives 0.
                return remainder <= 0 ? 0 : 10 - remainder;
            }

            int i2 = i + 1;
            String by = uID.substring(i, i2);
            if (by.matches("\\d")) {
                int current = Integer.parseInt(by);
                // Counting from the end, the last character has weight 1 and the one before it
                // weight 3, alternating; a non-digit such as '-' is skipped but still keeps its
                // position.
                if (((uID.length() - i) % 2) == 0) {
                    sumE += current;
                } else {
                    sumO += current;
                }
            }
            i = i2;
        }
    }
}
