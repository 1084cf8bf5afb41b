/*
 * Stateless static helpers shared across screens. They read and write the "Preferences" file
 * (question language, user id, the encrypted user_ai value) and load fonts and animations. They
 * also shuffle the gradient backgrounds and check connectivity. getUserAi reverses the AESCrypt
 * encryption Start applies before storing "uaie", and checkNetwork wraps isNetworkAvailable with a
 * toast on failure.
 */
package net.solralix.wouldyourather.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import com.scottyab.aescrypt.AESCrypt;

import net.solralix.wouldyourather.R;

public class AppUtils {
    /**
     * Returned whenever no question language has been saved yet.
     */
    private static String defaultLanguage = "en";

    public static Animation loadFadeIn(Context context) {

        return AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
    }

    /**
     * Maps the stored codes m, w and o, in any letter case, to words; any other value, empty
     * included, is returned unchanged.
     */
    public static String getGenderLabel(SharedPreferences preferences) {

        String gender = preferences.getString("g", "");

        if (gender.equalsIgnoreCase("m"))
            gender = "men";
        else if (gender.equalsIgnoreCase("w"))
            gender = "women";
        else if (gender.equalsIgnoreCase("o"))
            gender = "other";

        return gender;
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Builds a new map on each call, keyed by two-letter language codes.
     */
    public static HashMap<String, String> getLanguageNames() {

        HashMap<String, String> languageNames = new HashMap<>();
        languageNames.put("en", "English");
        languageNames.put("de", "Deutsch");
        languageNames.put("es", "Español");
        languageNames.put("fr", "Français");
        languageNames.put("hr", "Hrvatski");
        languageNames.put("it", "Italiano");
        languageNames.put("ru", "Pусский");
        languageNames.put("zh", "中文");
        return languageNames;
    }

    public static String getSelectedQuestionLanguage(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("sel_ques_lang", defaultLanguage);
    }

    public static String getSelectedLanguageName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String selectedLanguage = sharedPreferences.getString("sel_ques_lang", defaultLanguage);
        // Gives null when the saved code has no entry; a saved "pt", for example, yields null.
        return getLanguageNames().get(selectedLanguage);
    }

    public static Typeface getLightFont(Context context) {
        // createFromAsset loads the font file again on every call; nothing is cached.
        return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    public static Typeface getRegularFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public static int[] shuffledGradients() {

        // Array of gradients
        int[] grads = new int[]{
                R.drawable.gradient_type_1,
                R.drawable.gradient_type_2,
                R.drawable.gradient_type_3,
                R.drawable.gradient_type_4
        };

        // Shuffle Logic
        Random rn = new Random();
        // Fisher–Yates shuffle in place: each slot from the end swaps with a random slot at or
        // before it, so every order of the four ids is equally likely.
        for (int i = grads.length - 1; i > 0; i--) {
            int index = rn.nextInt(i + 1);
            // The XOR swap needs two distinct slots, since XOR-ing a slot with itself zeroes it: x
            // ^= x gives 0.
            if (index != i) {
                grads[index] ^= grads[i];
                grads[i] ^= grads[index];
                grads[index] ^= grads[i];
            }
        }

        return grads;
    }

    /**
     * Returns an empty string when nothing is stored or decryption throws.
     */
    public static String getUserAi(SharedPreferences preferences) {

        String uaie = preferences.getString("uaie", "");
        String uai = "";
        if (!uaie.equalsIgnoreCase("")) {
            try {
                uai = AESCrypt.decrypt("uai", uaie);
            } catch (GeneralSecurityException e) {

            }
        }

        return uai;
    }

    public static String getOrCreateUserId(SharedPreferences preferences) {

        String userId = preferences.getString("u", "");

        if (userId.equalsIgnoreCase("")) {
            // Generate a random id for u
            userId = UUID.randomUUID().toString();
            // Set values in preferences
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("u", userId);
            // apply writes in the background, but the new id is returned at once, so callers can
            // use it right away.
            editor.apply();
        }

        return userId;
    }

    /**
     * Presence is judged only by whether getPackageInfo throws NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        // ---------- Android 10+ ----------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // On Android 10 and later only the active network's transports count: cellular, Wi-Fi
            // or Ethernet gives true, and any other transport alone gives false.
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(network);

            // Null when there is no active network.
            if (capabilities == null) return false;

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

        } else {

            // ---------- Older versions ----------
            try {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Older API path: connected means an active NetworkInfo that reports isConnected;
                // any exception counts as offline.
                return networkInfo != null && networkInfo.isConnected();
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static boolean checkNetwork(Context context) {
        boolean status = false;

        if (AppUtils.isNetworkAvailable(context)) {
            status = true;
        } else {
            // The toast is shown only when there is no network; the caller just gets false back.
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }

        return status;
    }

    public static void setSelectedQuestionLanguage(Context context, String language) {

        SharedPreferences preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Counterpart of getSelectedQuestionLanguage, using the same file and key.
        editor.putString("sel_ques_lang", language);
        editor.apply();
    }
}
