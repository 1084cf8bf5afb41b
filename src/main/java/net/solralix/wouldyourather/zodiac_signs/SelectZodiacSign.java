/*
 * Lets the user pick one of twelve zodiac signs, saves the sign's code in the "Preferences" store
 * under "zs", then opens the vote screen. If a recognised sign is already stored, onCreate goes to
 * the vote screen at once. onCreate also creates and stores a random user id when none exists, and
 * starts the top bar gradient cycler when the "tocg" setting is "0". It loads a banner ad only
 * when no sign is stored and Start.showAdDelay equals 1. onDestroy stops the cycler under the same
 * setting check, so the two checks must stay in step.
 */
package net.solralix.wouldyourather.zodiac_signs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.UUID;

import net.solralix.wouldyourather.BackgroundCycler;
import net.solralix.wouldyourather.R;
import net.solralix.wouldyourather.Start;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.zodiac_signs.model.ZodiacSign;

public class SelectZodiacSign extends Activity {

	private AdView adView;

	/**
	 * Set in onCreate and shared with saveSign, so the select handlers depend on onCreate having
	 * run first.
	 */
	private SharedPreferences.Editor prefsEditor;
	private String userId = "";
	private String zodiacSign = "";
	private String tocgSetting = "";
	/**
	 * Created only when tocgSetting equals "0" (ignoring case); otherwise it stays null.
	 */
	private BackgroundCycler topBarAnimator;

	/**
	 * Calling finish ends this chooser, so pressing back from the vote screen does not return to
	 * it.
	 */
	private void openVoteScreen() {
		Intent intent = new Intent(getApplicationContext(), VoteZodiacSigns.class);
		startActivity(intent);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		finish();
	}

	private void selectAries(View v) {
		saveSign(ZodiacSign.ARIES);
	}

	private void selectTaurus(View v) {
		saveSign(ZodiacSign.TAURUS);
	}

	private void selectAquarius(View v) {
		saveSign(ZodiacSign.AQUARIUS);
	}

	private void selectPisces(View v) {
		saveSign(ZodiacSign.PISCES);
	}

	private void selectGemini(View v) {
		saveSign(ZodiacSign.GEMINI);
	}

	private void selectCancer(View v) {
		saveSign(ZodiacSign.CANCER);
	}

	private void selectLeo(View v) {
		saveSign(ZodiacSign.LEO);
	}

	private void selectVirgo(View v) {
		saveSign(ZodiacSign.VIRGO);
	}

	private void selectLibra(View v) {
		saveSign(ZodiacSign.LIBRA);
	}

	private void selectScorpio(View v) {
		saveSign(ZodiacSign.SCORPIO);
	}

	private void selectSagittarius(View v) {
		saveSign(ZodiacSign.SAGITTARIUS);
	}

	private void selectCapricorn(View v) {
		saveSign(ZodiacSign.CAPRICORN);
	}

	/**
	 * Writes the sign's code under "zs" with apply, which updates the in-memory preferences at
	 * once and writes to disk in the background. The next onCreate reads this key and goes
	 * straight to the vote screen.
	 */
	private void saveSign(ZodiacSign z) {
		prefsEditor.putString("zs", z.getCode());
		prefsEditor.apply();
		openVoteScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_zodiac_sign);

		Button buttonSelectAries = (Button) findViewById(R.id.buttonSelectAries);
		Button buttonSelectTaurus = (Button) findViewById(R.id.buttonSelectTaurus);
		Button buttonSelectGemini = (Button) findViewById(R.id.buttonSelectGemini);
		Button buttonSelectCancer = (Button) findViewById(R.id.buttonSelectCancer);
		Button buttonSelectLeo = (Button) findViewById(R.id.buttonSelectLeo);
		Button buttonSelectVirgo = (Button) findViewById(R.id.buttonSelectVirgo);
		Button buttonSelectLibra = (Button) findViewById(R.id.buttonSelectLibra);
		Button buttonSelectScorpio = (Button) findViewById(R.id.buttonSelectScorpio);
		Button buttonSelectSagittarius = (Button) findViewById(R.id.buttonSelectSagittarius);
		Button buttonSelectCapricorn = (Button) findViewById(R.id.buttonSelectCapricorn);
		Button buttonSelectAquarius = (Button) findViewById(R.id.buttonSelectAquarius);
		Button buttonSelectPisces = (Button) findViewById(R.id.buttonSelectPisces);

		TextView textViewSelectYourZodiacSign = (TextView) findViewById(R.id.textViewSelectYourZodiacSign);
		TextView textViewWouldYouRather = (TextView) findViewById(R.id.textViewWouldYouRather);

		View topBar = findViewById(R.id.linearLayoutTop);

		Typeface robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");


		buttonSelectAries.setTypeface(robotoLight);
		buttonSelectTaurus.setTypeface(robotoLight);
		buttonSelectGemini.setTypeface(robotoLight);
		buttonSelectCancer.setTypeface(robotoLight);
		buttonSelectLeo.setTypeface(robotoLight);
		buttonSelectVirgo.setTypeface(robotoLight);
		buttonSelectLibra.setTypeface(robotoLight);
		buttonSelectScorpio.setTypeface(robotoLight);
		buttonSelectSagittarius.setTypeface(robotoLight);
		buttonSelectCapricorn.setTypeface(robotoLight);
		buttonSelectAquarius.setTypeface(robotoLight);
		buttonSelectPisces.setTypeface(robotoLight);
		textViewSelectYourZodiacSign.setTypeface(robotoLight);
		textViewWouldYouRather.setTypeface(robotoLight);

		// preferences
		SharedPreferences prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		userId = prefs.getString("u", "");
		zodiacSign = prefs.getString("zs", "");
		// A missing "tocg" key defaults to "0", so the gradient animation runs unless another
		// value was saved.
		tocgSetting = prefs.getString("tocg", "0");

		// Toolbar color gradient animation
		if (tocgSetting.equalsIgnoreCase("0")) {
			topBarAnimator = new BackgroundCycler(topBar, AppUtils.shuffledGradients());
			topBarAnimator.start();
		}

		// an unknown stored sign counts as none
		if (ZodiacSign.fromCode(zodiacSign)==null) {
			zodiacSign = "";
		}
		// An empty sign means no choice has been made yet, so the chooser stays open and may show
		// an ad; any other value sends control on to the vote screen.
		if (zodiacSign.equalsIgnoreCase("")) {
			if (Start.showAdDelay==1) {
				// Adview
				adView = (AdView)findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				// The ad view is made visible only once an ad has loaded.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adView.setVisibility(View.VISIBLE);
					}
				});
			}
		} else {
			// openVoteScreen calls finish, but onCreate still runs to its end, so the user id
			// below is still created and the click listeners are still attached.
			openVoteScreen();
		}
		// On the first run a random UUID becomes the user id under "u"; later launches reuse the
		// stored value.
		if (userId.equalsIgnoreCase("")) {
			userId = UUID.randomUUID().toString();
			prefsEditor.putString("u", userId);
			prefsEditor.apply();
		}

		// Each button maps to exactly one sign; the lambdas pass the clicked view along, but the
		// select methods ignore it.
		buttonSelectAries.setOnClickListener(v -> selectAries(v));
		buttonSelectTaurus.setOnClickListener(v -> selectTaurus(v));
		buttonSelectGemini.setOnClickListener(v -> selectGemini(v));
		buttonSelectCancer.setOnClickListener(v -> selectCancer(v));
		buttonSelectLeo.setOnClickListener(v -> selectLeo(v));
		buttonSelectVirgo.setOnClickListener(v -> selectVirgo(v));
		buttonSelectLibra.setOnClickListener(v -> selectLibra(v));
		buttonSelectScorpio.setOnClickListener(v -> selectScorpio(v));
		buttonSelectSagittarius.setOnClickListener(v -> selectSagittarius(v));
		buttonSelectCapricorn.setOnClickListener(v -> selectCapricorn(v));
		buttonSelectAquarius.setOnClickListener(v -> selectAquarius(v));
		buttonSelectPisces.setOnClickListener(v -> selectPisces(v));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Toolbar color gradient animation
		if (tocgSetting.equalsIgnoreCase("0")) {
			// Repeats the check from onCreate, because topBarAnimator is null when the animation
			// was never started.
			topBarAnimator.stop();
		}
	}

}
