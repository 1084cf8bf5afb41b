/*
 * Gender picker that also acts as the app's first-run gate. onCreate sets fonts, starts the
 * optional background cycler, runs one forward-and-back gradient cross-fade and paints the welcome
 * text with a red-to-blue shader. If a gender code is already stored under "g", it maps the code
 * to a word and goes straight to SelectMode. Otherwise it may show a banner and waits for one of
 * the three buttons, each of which stores a one-letter code and opens SelectMode. A random UUID
 * user id is created and saved under "u" whenever none exists.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.UUID;

import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.ColorPalette;

public class MainActivity extends Activity {

	private String userId = "";

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Holds a word ("men", "women", "other") in memory, while preferences store only "m", "w" or
	 * "o".
	 */
	private String gender = "";

	private AdView adView;
	
	private String tocgValue = "";

	private BackgroundCycler backgroundCycler;

	private void onMenSelected (View v) {
		gender = "men";

		// apply writes asynchronously, and the value is already visible to later reads of the same
		// preferences.
		prefsEditor.putString("g", "m");
		prefsEditor.apply();
		
		openSelectMode();
	}

	private void onWomenSelected (View v) {
		gender = "women";

		prefsEditor.putString("g", "w");
		prefsEditor.apply();

		openSelectMode();
	}

	private void onOtherSelected (View v) {
		gender = "other";

		prefsEditor.putString("g", "o");
		prefsEditor.apply();

		openSelectMode();
	}

	/**
	 * Cross-fades the select-gender background from the first gradient to the second over 3000 ms,
	 * then reverses once after 3000 ms. It does not loop.
	 */
	private void startGradientAnimation () {
		int[] gradientsLight = new int[] {R.drawable.gradient_1_light, R.drawable.gradient_2_light};

		Drawable firstLayer = ContextCompat.getDrawable(getApplicationContext(), gradientsLight[0]);
		Drawable secondLayer = ContextCompat.getDrawable(getApplicationContext(), gradientsLight[1]);

		final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{firstLayer, secondLayer});

		LinearLayout linearLayoutSelectGender = (LinearLayout) findViewById(R.id.linearLayoutSelectGenderMenWomenOther);

		linearLayoutSelectGender.setBackgroundDrawable(transitionDrawable);
		// With cross-fade off, the first layer stays fully drawn while the second fades in over
		// it.
		transitionDrawable.setCrossFadeEnabled(false);

		transitionDrawable.startTransition(3000);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				transitionDrawable.reverseTransition(3000);
			}
		}, 3000);
	}

	private void openSelectMode () {
		Intent intent = new Intent(getApplicationContext(), SelectMode.class);
		startActivity(intent);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		// Finishing removes this screen from the back stack, so Back from SelectMode does not
		// return here.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Button buttonMen = (Button) findViewById(R.id.buttonSelectGenderMen);
		Button buttonWomen = (Button) findViewById(R.id.buttonSelectGenderWomen);
		Button buttonOther = (Button) findViewById(R.id.buttonSelectGenderOther);

		TextView textViewSelectGenderMenWomenOther = (TextView) findViewById(R.id.textViewSelectGenderMenWomenOther);
		TextView textViewWouldYouRather = (TextView) findViewById(R.id.textViewWouldYouRather);
		TextView textViewWelcome = (TextView) findViewById(R.id.textViewWelcome);

		View viewTop = findViewById(R.id.linearLayoutTop);

		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		buttonMen.setTypeface(typeface);
		buttonWomen.setTypeface(typeface);
		buttonOther.setTypeface(typeface);

		textViewSelectGenderMenWomenOther.setTypeface(typeface);
		textViewWouldYouRather.setTypeface(typeface);
		textViewWelcome.setTypeface(typeface);

		prefs = MainActivity.this.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		userId = prefs.getString("u", "");
		gender = prefs.getString("g", "");
		
		tocgValue = prefs.getString("tocg", "0");

		if (tocgValue.equalsIgnoreCase("0")) {
			backgroundCycler = new BackgroundCycler(viewTop, AppUtils.shuffledGradients());
			backgroundCycler.start();
		}
		
		startGradientAnimation();
		
		// The shader spans the measured text width horizontally and the text size vertically, so
		// the text runs from red at its left to blue at its right. CLAMP repeats the edge colors
		// beyond that span.
		Shader textShader = new LinearGradient(0, 0, textViewWelcome.getPaint().measureText(textViewWelcome.getText().toString()), textViewWelcome.getTextSize(),
				new int[]{ColorPalette.red, ColorPalette.blue},
				new float[]{0, 1}, Shader.TileMode.CLAMP);
		textViewWelcome.getPaint().setShader(textShader);

		// An empty gender means no choice has been made yet, so the screen stays and may show a
		// banner.
		if (gender.equalsIgnoreCase("")) {
			if (Start.showAdDelay == 1) {
				adView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener(){
					@Override
					public void onAdLoaded () {
						adView.setVisibility(View.VISIBLE);
					}
				});
			}
		} else {
			// Any stored code other than these three passes through unchanged.
			if (gender.equalsIgnoreCase("m")) gender = "men";
			if (gender.equalsIgnoreCase("w")) gender = "women";
			if (gender.equalsIgnoreCase("o")) gender = "other";

			// finish does not stop the rest of onCreate, so the user id below is still generated
			// on this path.
			openSelectMode();
		}

		if (userId.equalsIgnoreCase("")) {
			// Generated once and kept in "u" for later launches.
			userId = UUID.randomUUID().toString();
			
			prefsEditor.putString("u", userId);
			prefsEditor.apply();
		}

		buttonMen.setOnClickListener(view -> onMenSelected(view));

		buttonWomen.setOnClickListener(view -> onWomenSelected(view));

		buttonOther.setOnClickListener(view -> onOtherSelected(view));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same guard as in onCreate, because backgroundCycler exists only when tocgValue is "0".
		if (tocgValue.equalsIgnoreCase("0")) {
			backgroundCycler.stop();
		}
	}
}
