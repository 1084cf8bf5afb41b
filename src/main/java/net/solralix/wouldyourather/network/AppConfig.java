/*
 * Holds ad unit ids and server base addresses as mutable statics; Start builds its request URL by
 * appending an endpoint file name to baseUrl.
 */
package net.solralix.wouldyourather.network;

public class AppConfig {

    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID";

    public static String baseUrl = "https://backend.example/would_you_rather/";

    public static String zodiacSignsUrl = "https://backend.example/would_you_rather/zodiac_signs/";
}
