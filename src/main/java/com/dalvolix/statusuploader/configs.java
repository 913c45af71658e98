/*
 * Holds ad unit identifier strings in static fields, assigned once by the static initializer when
 * the class first loads.
 */
package com.dalvolix.statusuploader;

public class configs {
    public static String ADMOB_VIDEO_LIST_BANNER;
    public static String ADMOB_PLAYER_PAUSE_BANNER;
    public static String ADMOB_HOME_SCREEN_INTER;

    static {
        ADMOB_PLAYER_PAUSE_BANNER = "";
        ADMOB_VIDEO_LIST_BANNER = "";
        ADMOB_HOME_SCREEN_INTER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }
}
