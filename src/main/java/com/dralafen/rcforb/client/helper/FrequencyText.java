/*
 * Turns keypad presses into a frequency entry. Keys are mapped to symbols, digits and one dot
 * build up text, the display string is reformatted after each press, and the enter key converts
 * the text to Hz. The lcd, keyPadText, keyPadFreq and flag fields carry state between calls, so
 * callers read toString, toInteger, isReadyToSet and isCanceled after each keyPressed.
 */
package com.dralafen.rcforb.client.helper;

import android.util.Log;

/**
 * Frequency text handling class
 *
 */

public class FrequencyText {
    private String lcd = "   .   .  ";
    private String keyPadText = "";
    private int keyPadFreq = 0;
    private boolean isReady = false;
    private boolean isCanceled = false;

    /**
     * Implements manual key map.
     * Symbols are 1,2,3,B,4,5,6,C,7,8,9,U,.,0,E,D,
     * where:
     * B - back,
     * C - clear,
     * E - OK,
     * U - Up,
     * D - Down
     *
     * @param numKey
     * @return mapped key
     */
    public char parseNumKey(int numKey) {
        char temp = '-';
        char[] keyMap = {'1', '2', '3', 'B',
                '4', '5', '6', 'C',
                '7', '8', '9', 'U',
                '.', '0', 'E', 'D'};
        // Indexes 0 to 15 map row by row. 16 or more gives '-', which keyPressed ignores.
        if (numKey < keyMap.length) {
            temp = keyMap[numKey];
        }
        return temp;
    }

    /**
     * Converts frequency in Hz to decimal representation
     *
     * @param frequencyHz     frequency in Hz
     * @param isDecimalNeeded drop the last digit or not
     * @param padding         minimal length, padded with spaces on the left
     * @return formatted text representing frequency
     */

    public String convertHzToLcd(int frequencyHz, boolean isDecimalNeeded, int padding) {
        return convertHzToLcd(Integer.toString(frequencyHz), isDecimalNeeded, padding);
    }

    /**
     * Converts frequency in Hz to decimal representation
     *
     * @param frequencyHz     frequency in Hz
     * @param isDecimalNeeded drop the last digit or not
     * @param padding         minimal length, padded with spaces on the left
     * @return formatted text representing frequency
     */

    public String convertHzToLcd(String frequencyHz, boolean isDecimalNeeded, int padding) {
        StringBuilder r = new StringBuilder();
        // Works from the least significant digit so that a dot can be placed after every three
        // digits counted from the right.
        String reverse = new StringBuilder(frequencyHz.trim()).reverse().toString();
        int dotCounter = 1;
        int i = 0;
        // With isDecimalNeeded the last digit is skipped. "14074000" gives "14.074.00", while
        // without it the result is "14.074.000".
        if (isDecimalNeeded) {
            i = 1;
            dotCounter = 2;
        }
        for (; i < reverse.length(); ++i) {
            if (dotCounter == 3) {
                r.append(reverse.charAt(i) + ".");
                dotCounter = 0;
            } else {
                r.append(reverse.charAt(i));
            }
            ++dotCounter;
        }
        String ret = r.reverse().toString();
        // A length that is a multiple of three leaves a leading dot: "123" comes back as ".123". r
        // has already been reversed in place, so substring(1) yields "123".
        if (ret.startsWith(".")) {
            ret = r.substring(1);
        }
        Log.d("FrequencyText.convertHzToLcd", "Converting '" + frequencyHz + "' to '" + ret + "'");
        while (ret.length() < padding) {
            ret = " " + ret;
        }

        return ret;
    }


    /**
     * Processes key press
     *
     * @param numKey key pressed, mapped by parseNumKey
     */
    public void keyPressed(int numKey) {
        char key = parseNumKey(numKey);
        Double freq = Double.valueOf(0);

        // An empty entry means a new one is starting, so the ready and canceled flags from the
        // last entry are cleared.
        if (keyPadText.length() == 0) {
            isReady = false;
            isCanceled = false;
        }

        if (key == 'C' || key == 'U' || key == 'D') {
            Log.d("FrequencyText.KeyPressed", " Canceling");
            isReady = false;
            isCanceled = true;
            keyPadText = "";
            return;
        } else if (key == 'B') {
            if (keyPadText.length() > 1) {
                keyPadText = keyPadText.substring(0, keyPadText.length() - 1);
            } else {
                keyPadText = "";
            }
        } else if (key == 'E' && keyPadText.length() > 1) {
            try {
                freq = Double.parseDouble(keyPadText);
            } catch (NumberFormatException e) {
                Log.e("FreqText.KeyPressed", e.getMessage());
                keyPadText = "";
                lcd = "   .   .  ";
                return;
            }
            // Small values are read as MHz and middle values as kHz. "14.074" becomes 14074000,
            // "7100" becomes 7100000, and "14074000" is kept as Hz.
            if (freq < 500) {
                freq *= 1000000;
            } else if (freq < 500000) {
                freq *= 1000;
            }

            keyPadFreq = (int) Math.round(freq);
            lcd = convertHzToLcd(keyPadFreq, true, 0);
            keyPadText = "";
            isReady = true;
            return;
        } else if (keyPadText.length() < 8) //max allowed freq.
        {
            if (key >= '0' && key <= '9' || key == '.') {
                if (key == '.') {
                    if (!keyPadText.contains(".")) {
                        keyPadText += key;
                    }
                } else {
                    keyPadText += key;
                }
            }
        }

        if (keyPadText.length() > 0) {
            // Text with a dot is shown as typed. Eight digits are shown without their last digit,
            // and shorter entries with every digit.
            if (keyPadText.contains(".")) {
                lcd = keyPadText;
            } else if (keyPadText.length() > 7) {
                lcd = convertHzToLcd(keyPadText, true, 0);
            } else {
                lcd = convertHzToLcd(keyPadText, false, 0);
            }
        } else {
            lcd = "   .   .  ";
            isReady = false;
            isCanceled = false;
        }
    }

    /**
     * Get Frequency text
     *
     * @return freq. text
     */
    @Override
    public String toString() {
        return lcd;
    }

    /**
     * Get frequency in Hz
     *
     * @return frequency value in Hz
     */
    public int toInteger() {
        return keyPadFreq;
    }

    /**
     * Check if frequency is ready to set
     *
     * @return true if frequency is ready
     */
    public boolean isReadyToSet() {
        return isReady;
    }

    /**
     * Check if key pad operation is canceled
     *
     * @return true if canceled
     */
    public boolean isCanceled() {
        return isCanceled;
    }

};
