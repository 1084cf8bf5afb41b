/*
 * Shared color ints parsed from hex strings once, when the class loads. The fields are public and
 * not final, so any code can reassign them.
 */
package net.solralix.wouldyourather.network;

import android.graphics.Color;

public class ColorPalette {

    public static int white = Color.parseColor("#FFFFFF");
    public static int gray = Color.parseColor("#505050");
    public static int darkGray = Color.parseColor("#707070");
    public static int gold = Color.parseColor("#FFD700");
    public static int darkGold = Color.parseColor("#d1b000");
    public static int blue = Color.parseColor("#2196F3");
    public static int red = Color.parseColor("#F44336");
    public static int cyan = Color.parseColor("#00BCD4");
    public static int teal = Color.parseColor("#009688");
    public static int orange = Color.parseColor("#FF9800");
}
