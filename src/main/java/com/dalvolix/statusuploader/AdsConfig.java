package com.dalvolix.statusuploader;

/**
 * All fields are public static and mutable, so a change made anywhere applies to every later
 * reader in the process.
 */
public class AdsConfig {

    // các biến lưu trữ trạng thái của từng loại quảng cáo
    public static boolean savedAd = true;
    public static boolean videosAd = true;

    // các biến lưu trữ ID quảng cáo
    public static String savedAdIDpro = "ca-app-pub-XXXXXXXXXXXXXXXX/SAVED_AD_UNIT_ID";
    public static String videosAdIDpro = "ca-app-pub-XXXXXXXXXXXXXXXX/VIDEOS_AD_UNIT_ID";

    // các biến lưu trữ ID quảng cáo thử nghiệm
    public static String savedAdIDtest = "ca-app-pub-3940256099942544/2247696110";
    /**
     * Both test fields hold the same ad unit ID, so the saved and videos placements share one test
     * unit.
     */
    public static String videosAdIDtest = "ca-app-pub-3940256099942544/2247696110";

    // các biến lưu trữ trạng thái của quảng cáo thử nghiệm
    public static boolean testing = false;
}
