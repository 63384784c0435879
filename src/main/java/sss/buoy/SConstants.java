/*
 * Shared constants for the serial link: the starting window size, the baud rates offered,
 * one-character command codes and key codes. It also has helpers that choose the path separator by
 * checking whether the OS name starts with "windows".
 */
package sss.buoy;

import java.awt.Dimension;

class SConstants {
    static final Dimension INIT_WINDOW_SIZE = new Dimension(700, 500);
    /**
     * Boxed Integer values, so the array can be passed directly to generic collection or model
     * code.
     */
    static final Integer[] BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 74880, 115200, 230400, 250000, 500000, 1000000};
    static final int[] DATA_BIT = new int[0];
    static final int[] STOP_BIT = new int[0];
    static final int[] PARITY = new int[0];

    static final char EEP_MODE = 'e';
    static final char WRITE_MODE = 'W';
    static final char READ_MODE = 'R';
    static final char READ_STRING = 'C';
    static final char WRITE_STRING = 'S';
    static final char EXIT_EEP_MODE = 'X';
    static final char ACK = 'Y';
    static final char TIMEOUT = 'T';
    static final char ZEROING = 'z';
    static final char JUNKING = 'J';
    static final char WRITE_SETTINGS = 'd';
    static final char ERR = 'e';
    static final char PING = 'p';
    static final byte UP_KEY = 38;
    static final byte DOWN_KEY = 40;
    static final String supporturl = "https://wiki.vendor.example/docs";
    static final String bugreporturl = "https://bugs.vendor.example/";


    static String pathSlash() {
        return isWindows() ? "\\" : "/";
    }

    static boolean isWindows() {
        // Lower-casing first makes the check ignore case, so any OS name that begins "Windows" in
        // any case counts.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

}
