/*
 * Shows a mode-selection screen offering classic voting or zodiac-sign mode. onCreate loads the
 * saved user id and gender from the "Preferences" store. When the "tocg" preference is "0" it
 * starts a gradient cycler on the top layout. It creates a random user id if none is stored, asks
 * for notification permission, and wires the two buttons to open Vote or SelectZodiacSign with a
 * fade transition. onDestroy stops the cycler under the same "tocg" check that started it.
 */
package net.solralix.wouldyourather;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.UUID;

import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.zodiac_signs.SelectZodiacSign;

public class SelectMode extends AppCompatActivity {

    /**
     * Empty until onCreate loads it from preference key "u"; replaced by a random UUID when blank.
     */
    private String userId = "";
    private String gender = "";
    /**
     * Kept as a field so onDestroy can repeat the check that decided whether bannerController was
     * created; for any other value the controller stays null.
     */
    private String tocgValue = "";
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private BackgroundCycler bannerController;


    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback ignores whether permission was granted.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                    });

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu); on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void onClassicClick(View view) {
        openVote();

    }

    private void onZodiacClick(View view) {
        openZodiacSign();

    }

    private void openZodiacSign() {
        startActivity(new Intent(getApplicationContext(), SelectZodiacSign.class));
        // Replaces the default activity transition with a fade in and fade out.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void openVote() {
        startActivity(new Intent(getApplicationContext(), Vote.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_mode);


        // Opens Vote straight away but still builds this screen below, so going back from Vote
        // returns here.
        if (!Start.showZodiacSigns) {
            openVote();
        }
        Button buttonSelectClassic = findViewById(R.id.buttonSelectClassic);
        Button buttonSelectZodiacSigns = findViewById(R.id.buttonSelectZodiacSigns);
        TextView textViewSelectMode = findViewById(R.id.textViewSelectMode);
        TextView textViewWouldYouRather = findViewById(R.id.textViewWouldYouRather);
        View layoutTop = findViewById(R.id.linearLayoutTop);
        Typeface typeRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        buttonSelectClassic.setTypeface(typeRobotoLight);
        buttonSelectZodiacSigns.setTypeface(typeRobotoLight);
        textViewSelectMode.setTypeface(typeRobotoLight);
        textViewWouldYouRather.setTypeface(typeRobotoLight);

        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        userId = preferences.getString("u", "");
        gender = preferences.getString("g", "");

        // The default "0" means a missing key also turns the gradient banner on.
        tocgValue = preferences.getString("tocg", "0");
        if (tocgValue.equalsIgnoreCase("0")) {
            bannerController = new BackgroundCycler(layoutTop, AppUtils.shuffledGradients());
            bannerController.start();
        }

        // A blank gender finishes the activity, but the rest of onCreate still runs in this call.
        if (gender.equalsIgnoreCase("")) {
            finish();
        }

        // Generate a persistent user id on first launch
        if (userId.equalsIgnoreCase("")) {
            // On first launch "u" is missing, so it reads as "" and a new UUID is stored with
            // apply(), which writes asynchronously; later launches read the same id back.
            userId = UUID.randomUUID().toString();
            preferencesEditor.putString("u", userId);
            preferencesEditor.apply();
        }
        requestNotificationPermission();

        buttonSelectClassic.setOnClickListener(v -> onClassicClick(v));
        buttonSelectZodiacSigns.setOnClickListener(v -> onZodiacClick(v));


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same condition as in onCreate, so stop is only called on a controller that was created
        // and started.
        if (tocgValue.equalsIgnoreCase("0")) {
            bannerController.stop();
        }
    }


}
