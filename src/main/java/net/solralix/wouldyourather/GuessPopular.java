/*
 * Runs one round of a two-player game in which each question shows two options with server vote
 * counts, and the player scores by picking the option with more votes. onCreate reads the stored
 * identity and the intent extras, then runs CreateGameTask for the creating player or
 * FetchGameTask for the joining player; either task fills the shared arrays option1Texts,
 * option2Texts, votes1 and votes2. The answer buttons call onAnswerSelected, which locks input,
 * records the choice and scores it. Next calls showNextQuestion, which advances through the arrays
 * and, after the last question, shows the result panel and sends the score with
 * SubmitUser1ResultTask or SubmitUser2ResultTask. Ads load in the background when a flag on Start
 * is 1 and are shown or swapped when the game ends.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuessPopular extends Activity {

	
	/**
	 * userAi and opponentAi identify the two players in every request. startNewGame is "1" for the
	 * player who creates the game and "0" for the player who answers an existing gameId. answers
	 * holds the chosen options as a comma-separated string such as "1,2,2". mildLevel and
	 * gradientSetting are preference strings read in onCreate.
	 */
	private String userId = "", userAi = "", startNewGame = "", opponentAi = "", opponentUsername = "", gameId = "", answers = "", mildLevel = "", gradientSetting = "";
	private SharedPreferences settings;
	/**
	 * questionIndex is 1-based once showNextQuestion has run: 0 means nothing has been shown yet,
	 * and 1 to questionCount map to array slot questionIndex - 1. correctOption is 1 or 2 for the
	 * question on screen. loadingDotIndex cycles through 0 to 4 for the loading dots.
	 */
	private int loadingDotIndex = 0, userCorrect = 0, opponentCorrect = 0, questionCount = 0, questionIndex = 0, correctOption = 0, unusedCounter = 0;
	/**
	 * answerLocked stops a second tap from scoring the same question twice and is cleared by
	 * showNextQuestion. rematchAvailable becomes true only after the second player's result is
	 * accepted by the server. bigAdLoaded decides whether the large native ad replaces the small
	 * ones at the end.
	 */
	private boolean gameFinished = false, rematchAvailable = false, answerLocked = false, bigAdLoaded = false;
	/**
	 * Parallel arrays of length questionCount, filled by whichever task loaded the game; entry i
	 * holds question i's two option texts and their vote counts.
	 */
	private String[] option1Texts, option2Texts;
	private int[] votes1, votes2;
	/**
	 * Built in onCreate from the top layout and the shuffled gradient list, started there, and
	 * stopped in onDestroy.
	 */
	private BackgroundCycler backgroundCycler;

	private TextView questionNumberText, option1Text, option2Text, questionText, resultText, resultUser1Text, resultUser2Text, scoreUser1Text, waitForTurnText,
			userScoreText, opponentScoreText, opponentUsernameText;
	private ImageView resultImage1, resultImage2;
	private Button selectOption1Button, selectOption2Button, option1SelectedButton, option2SelectedButton;
	private Typeface lightTypeface, regularTypeface;
	private InterstitialAd interstitialAd;
	private AdView adView;
	
	@Override
	public void onBackPressed() {
		if (gameFinished) {
			Intent intent = new Intent(getApplicationContext(), Game.class);
			startActivity(intent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			this.finish();
		} else {
			new ExitDialog(this).show();
		}
	}

	/**
	 * Confirmation dialog for leaving a game in progress: Exit opens Game and finishes the
	 * activity, and Cancel only dismisses the dialog. It uses the outer activity's typefaces,
	 * which onCreate assigns.
	 */
	private class ExitDialog extends Dialog {

		private ExitDialog(Activity a) {
			super(a);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature must come before setContentView, or the platform throws because
			// content has already been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_exit_game);
			Button exit = (Button) findViewById(R.id.buttonExit);
			Button cancel = (Button) findViewById(R.id.buttonCancel);
			TextView title = (TextView) findViewById(R.id.textViewTitle);
			TextView text = (TextView) findViewById(R.id.textViewText);
			title.setTypeface(regularTypeface);
			text.setTypeface(lightTypeface);
			exit.setTypeface(lightTypeface);
			cancel.setTypeface(lightTypeface);
			exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// startActivity, overridePendingTransition and getApplicationContext resolve
					// to the enclosing activity, because Dialog does not declare them.
					Intent intent = new Intent(getApplicationContext(), Game.class);
					startActivity(intent);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
					GuessPopular.this.finish();
					dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Loads an existing game for the joining player. It posts both player ids and gameId, and on
	 * result 1 reads the first player's score and the question list. If the request or parsing
	 * throws before result is read, result stays 0, and onPostExecute takes the error branch.
	 */
	class FetchGameTask extends AsyncTask<String, String, String> {

		String message = "";
		int result = 0;

		@Override
		protected String doInBackground(String... params) {
			String json = "", line;
			try {
				JSONObject jsonObject = new JSONObject();
				// The local player is sent as user_ai_2 and the opponent as user_ai_1, because the
				// player fetching a game is the second one in it.
				jsonObject.accumulate("user_ai_2", userAi);
				jsonObject.accumulate("user_ai_1", opponentAi);
				jsonObject.accumulate("game_id", gameId);
				json = jsonObject.toString();
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_guess_popular.php");
				httpPost.setEntity(new StringEntity(json, "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				HttpResponse response = httpClient.execute(httpPost);
				InputStream in = response.getEntity().getContent();
				// Joins the whole response into one string. readLine drops line breaks, which JSON
				// parsing does not need.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")), 8);
				json = "";
				while ((line = reader.readLine()) != null) {
					json += line;
				}
				in.close();
				JSONObject jsonResult = new JSONObject(json);
				// A result of 1 means success; any other value, or an exception before this line,
				// leads onPostExecute to the error branch.
				result = jsonResult.getInt("result");
				message = jsonResult.getString("message");
				if (result == 1) {
					// opponentCorrect is compared with userCorrect at the end to choose win, loss
					// or draw.
					opponentCorrect = jsonResult.getInt("user_1_correct");
					JSONArray jsonQuestions = jsonResult.getJSONArray("questions");
					// questionCount sizes the arrays and marks where showNextQuestion ends the
					// game. For example, an empty list gives 0, so the first showNextQuestion
					// moves questionIndex to 1, finds 1 > 0, and goes straight to the result.
					questionCount = jsonQuestions.length();
					option1Texts = new String[questionCount];
					option2Texts = new String[questionCount];
					votes1 = new int[questionCount];
					votes2 = new int[questionCount];
					for (int i = 0; i < questionCount; i++) {
						JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);
						option1Texts[i] = jsonQuestion.getString("option_1");
						option2Texts[i] = jsonQuestion.getString("option_2");
						votes1[i] = jsonQuestion.getInt("votes_1");
						votes2[i] = jsonQuestion.getInt("votes_2");
					}
				}
			} catch (JSONException | IOException e) {

			}
			return null;
		}

		protected void onPostExecute(String dummy) {
			// On success, showNextQuestion moves questionIndex from 0 to 1 and fills the first
			// question before the loading layout is hidden and the question layout is revealed.
			if (result == 1) {
				if (!message.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				showNextQuestion();
				if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
					findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
				}
				if (findViewById(R.id.linearLayoutQuestions).getVisibility() == View.GONE) {
					findViewById(R.id.linearLayoutQuestions).setVisibility(View.VISIBLE);
				}
			} else {
				if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
					findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
				}
				if (message.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "Error. Please try again.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				// Marking the game finished on failure lets back and the back button leave without
				// the confirmation dialog.
				gameFinished = true;
			}

		}
	}

	/**
	 * Creates a new game for the local player against opponentAi and receives its questions. The
	 * returned game_id becomes gameId, which SubmitUser1ResultTask later sends with the result. On
	 * failure it works like FetchGameTask, except that the loading layout is made INVISIBLE rather
	 * than GONE and the fallback text comes from a string resource.
	 */
	class CreateGameTask extends AsyncTask<String, String, String> {

		String message = "";
		int result = 0;

		@Override
		protected String doInBackground(String... params) {
			String json = "", line;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("user_ai", userAi);
				jsonObject.accumulate("opponent_ai", opponentAi);
				jsonObject.accumulate("game_name", "guess_popular");
				// Comes from the "mq" preference, which defaults to "0".
				jsonObject.accumulate("mild", mildLevel);
				json = jsonObject.toString();
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_new_guess_popular.php");
				httpPost.setEntity(new StringEntity(json, "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				HttpResponse response = httpClient.execute(httpPost);
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")), 8);
				json = "";
				while ((line = reader.readLine()) != null) {
					json += line;
				}
				in.close();
				JSONObject jsonResult = new JSONObject(json);
				result = jsonResult.getInt("result");
				message = jsonResult.getString("message");
				if (result == 1) {
					gameId = jsonResult.getString("game_id");
					JSONArray jsonQuestions = jsonResult.getJSONArray("questions");
					questionCount = jsonQuestions.length();
					option1Texts = new String[questionCount];
					option2Texts = new String[questionCount];
					votes1 = new int[questionCount];
					votes2 = new int[questionCount];
					for (int i = 0; i < questionCount; i++) {
						JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);
						option1Texts[i] = jsonQuestion.getString("option_1");
						option2Texts[i] = jsonQuestion.getString("option_2");
						votes1[i] = jsonQuestion.getInt("votes_1");
						votes2[i] = jsonQuestion.getInt("votes_2");
					}
				}
			} catch (JSONException | IOException ignored) {
			}
			return null;
		}

		protected void onPostExecute(String dummy) {
			if (result == 1) {
				if (!message.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				showNextQuestion();
				if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
					findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
				}
				if (findViewById(R.id.linearLayoutQuestions).getVisibility() == View.GONE) {
					findViewById(R.id.linearLayoutQuestions).setVisibility(View.VISIBLE);
				}
			} else {
				if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
					// INVISIBLE keeps the loading layout's space in the layout, whereas GONE in
					// FetchGameTask removes it.
					findViewById(R.id.linearLayoutLoading).setVisibility(View.INVISIBLE);
				}
				if (message.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				gameFinished = true;
			}

		}
	}

	/**
	 * Sends the creating player's answers string and score for gameId, with finished set to "1",
	 * once the last question is passed.
	 */
	class SubmitUser1ResultTask extends AsyncTask<String, String, String> {

		/**
		 * onPostExecute reads this result only to report a failed send; this task never sets
		 * rematchAvailable.
		 */
		int result = 0;

		@Override
		protected String doInBackground(String... params) {
			String json = "", line;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("user_ai", userAi);
				jsonObject.accumulate("game_id", gameId);
				jsonObject.accumulate("finished", "1");
				jsonObject.accumulate("user_1_answers", answers);
				// Concatenation sends the score as a JSON string; for example, 3 becomes "3".
				jsonObject.accumulate("user_1_correct", "" + userCorrect);
				json = jsonObject.toString();

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_guess_popular_result_user_1.php");
				httpPost.setEntity(new StringEntity(json, "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				HttpResponse response = httpClient.execute(httpPost);
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")), 8);
				json = "";
				while ((line = reader.readLine()) != null) {
					json += line;
				}
				in.close();
				JSONObject jsonResult = new JSONObject(json);
				result = jsonResult.getInt("result");
			} catch (JSONException | IOException ignored) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String dummy) {
			if (result != 1) {
				Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the joining player's answers and score, and repeats the first player's score as
	 * user_1_correct. On result 1 it sets rematchAvailable, which the Rematch button checks.
	 */
	class SubmitUser2ResultTask extends AsyncTask<String, String, String> {

		int result = 0;

		@Override
		protected String doInBackground(String... params) {
			String json = "", line;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("user_ai_1", opponentAi);
				jsonObject.accumulate("user_ai_2", userAi);
				jsonObject.accumulate("game_id", gameId);
				jsonObject.accumulate("finished", "1");
				jsonObject.accumulate("user_2_answers", answers);
				jsonObject.accumulate("user_2_correct", "" + userCorrect);
				// This is accumulated as an int, so it goes into the JSON as a number, while
				// user_2_correct above goes in as a string.
				jsonObject.accumulate("user_1_correct", opponentCorrect);
				json = jsonObject.toString();

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_guess_popular_result_user_2.php");
				httpPost.setEntity(new StringEntity(json, "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				HttpResponse response = httpClient.execute(httpPost);
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")), 8);
				json = "";
				while ((line = reader.readLine()) != null) {
					json += line;
				}
				in.close();
				JSONObject jsonResult = new JSONObject(json);
				result = jsonResult.getInt("result");
			} catch (JSONException | IOException ignored) {
			}
			return null;
		}

		protected void onPostExecute(String dummy) {
			if (result == 1) {
				// This is the only place rematchAvailable is set; until then Rematch shows a
				// please-wait toast.
				rematchAvailable = true;
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guess_popular);
		// Ads load only when Start.showAdDelay is 1. showNextQuestion checks the same flag before
		// showing the interstitial, so interstitialAd is null there unless loading ran and
		// succeeded.
		if (Start.showAdDelay == 1) {
			loadAds();
		}
		View linearLayoutTop = findViewById(R.id.linearLayoutTop);
		int[] gradients = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
		Random random = new Random();
		int index, a;
		// shuffle the gradients in place (swap done with XOR)
		for (a = gradients.length - 1; a > 0; a--) {
			index = random.nextInt(a + 1);
			if (index != a) {
				gradients[index] ^= gradients[a];
				gradients[a] ^= gradients[index];
				gradients[index] ^= gradients[a];
			}
		}

		// Values from the "Preferences" file: "u" fills userId, "uaie" holds the encrypted userAi,
		// "tocg" controls the gradient cycler ("0" by default), and "mq" fills mildLevel.
		settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		userId = settings.getString("u", "");
		String userAiEncrypted = settings.getString("uaie", "");
		gradientSetting = settings.getString("tocg", "0");
		mildLevel = settings.getString("mq", "0");
		// The cycler is created only when this preference is "0". onDestroy checks the same
		// condition, so backgroundCycler is non-null whenever stop is called.
		if (gradientSetting.equalsIgnoreCase("0")) {
			backgroundCycler = new BackgroundCycler(linearLayoutTop, gradients);
			backgroundCycler.start();
		}
		// An empty stored value skips decryption, and a failed decrypt is ignored; both leave
		// userAi empty, so the check below shows an error toast and finishes.
		if (!userAiEncrypted.equalsIgnoreCase("")) {
			try {
				userAi = com.scottyab.aescrypt.AESCrypt.decrypt("uai", userAiEncrypted);
			} catch (GeneralSecurityException ignored) {
			}
		}
		if (userId.equalsIgnoreCase("") || userAi.equalsIgnoreCase("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
			this.finish();
		}

		Bundle bundle = getIntent().getExtras();
		// A startNewGame of "0" joins the game named by the gameId extra through FetchGameTask;
		// any other value creates a game through CreateGameTask. With no network only a toast
		// appears, no task runs, and the loading layout stays on screen.
		if (bundle != null) {
			startNewGame = bundle.getString("startNewGame");
			opponentAi = bundle.getString("opponentAi");
			opponentUsername = bundle.getString("opponentUsername");
			if (startNewGame.equalsIgnoreCase("0")) {
				gameId = bundle.getString("gameId");
				if (AppUtils.isNetworkAvailable(getApplicationContext())) {
					new FetchGameTask().execute();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				}
			} else {
				if (AppUtils.isNetworkAvailable(getApplicationContext())) {
					new CreateGameTask().execute();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
			this.finish();
		}

		ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		TextView textViewGuessPopular = (TextView) findViewById(R.id.textViewGuessPopular);
		questionNumberText = (TextView) findViewById(R.id.textViewCurrentQuestionNumber);
		TextView textViewWouldYouRather = (TextView) findViewById(R.id.textViewWouldYouRather);
		option1Text = (TextView) findViewById(R.id.textViewOption1);
		TextView textViewOr = (TextView) findViewById(R.id.textViewOr);
		option2Text = (TextView) findViewById(R.id.textViewOption2);
		questionText = (TextView) findViewById(R.id.textViewQuestion);
		resultText = (TextView) findViewById(R.id.textViewResultText);
		resultUser1Text = (TextView) findViewById(R.id.textViewResultUser1);
		resultUser2Text = (TextView) findViewById(R.id.textViewResultUser2);
		scoreUser1Text = (TextView) findViewById(R.id.textViewScoreUser1);
		waitForTurnText = (TextView) findViewById(R.id.textViewWaitForTurn);
		TextView textViewUser = (TextView) findViewById(R.id.textViewUser);
		userScoreText = (TextView) findViewById(R.id.textViewUserScore);
		opponentUsernameText = (TextView) findViewById(R.id.textViewUsernameOpponent);
		opponentScoreText = (TextView) findViewById(R.id.textViewOpponentScore);
		selectOption1Button = (Button) findViewById(R.id.buttonSelectOption1);
		selectOption2Button = (Button) findViewById(R.id.buttonSelectOption2);
		option1SelectedButton = (Button) findViewById(R.id.buttonOption1Selected);
		option2SelectedButton = (Button) findViewById(R.id.buttonOption2Selected);
		resultImage1 = (ImageView) findViewById(R.id.imageViewResultOption1);
		resultImage2 = (ImageView) findViewById(R.id.imageViewResultOption2);
		Button buttonNext = (Button) findViewById(R.id.buttonNext);
		Button buttonRematch = (Button) findViewById(R.id.buttonRematch);
		Button buttonReturnUser1 = (Button) findViewById(R.id.buttonReturnUser1);
		Button buttonReturnUser2 = (Button) findViewById(R.id.buttonReturnUser2);
		final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
		final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
		final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
		final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);

		// Both typefaces are loaded once and reused by ExitDialog and the native ad binding
		// methods.
		lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		textViewGuessPopular.setTypeface(lightTypeface);
		questionNumberText.setTypeface(lightTypeface);
		textViewWouldYouRather.setTypeface(lightTypeface);
		option1Text.setTypeface(lightTypeface);
		textViewOr.setTypeface(lightTypeface);
		option2Text.setTypeface(lightTypeface);
		questionText.setTypeface(lightTypeface);
		resultText.setTypeface(lightTypeface);
		resultUser1Text.setTypeface(regularTypeface);
		resultUser2Text.setTypeface(regularTypeface);
		scoreUser1Text.setTypeface(lightTypeface);
		waitForTurnText.setTypeface(lightTypeface);
		textViewUser.setTypeface(lightTypeface);
		userScoreText.setTypeface(lightTypeface);
		opponentUsernameText.setTypeface(lightTypeface);
		opponentScoreText.setTypeface(lightTypeface);
		selectOption1Button.setTypeface(lightTypeface);
		selectOption2Button.setTypeface(lightTypeface);
		option1SelectedButton.setTypeface(lightTypeface);
		option2SelectedButton.setTypeface(lightTypeface);
		buttonNext.setTypeface(lightTypeface);
		buttonRematch.setTypeface(lightTypeface);
		buttonReturnUser1.setTypeface(lightTypeface);
		buttonReturnUser2.setTypeface(lightTypeface);

		// Every 400 ms the tick advances loadingDotIndex through 0 to 4. At 0 all four dots clear,
		// and at 1 to 4 one more dot appears, so the display runs none, one, two, three, four,
		// then none again.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingDotIndex == 0) {
					loading1.setText("");
					loading2.setText("");
					loading3.setText("");
					loading4.setText("");
				} else if (loadingDotIndex == 1) {
					loading1.setText("•");
				} else if (loadingDotIndex == 2) {
					loading2.setText("•");
				} else if (loadingDotIndex == 3) {
					loading3.setText("•");
				} else if (loadingDotIndex == 4) {
					loading4.setText("•");
				}
				loadingDotIndex++;
				if (loadingDotIndex > 4) {
					loadingDotIndex = 0;
				}
				// The runnable reposts itself only while the activity is not destroyed, so the
				// chain ends after onDestroy.
				if (!isDestroyed()) handler.postDelayed(this, 400);
			}
		}, 400);

		imageButtonBack.setOnClickListener(new OnClickListener() {
			// Follows the same rule as onBackPressed, after a fade-in on the button itself.
			@Override
			public void onClick(View v) {
				Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				imageButtonBack.startAnimation(animFadein);
				if (gameFinished) {
					Intent intent = new Intent(getApplicationContext(), Game.class);
					startActivity(intent);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
					GuessPopular.this.finish();
				} else {
					new ExitDialog(GuessPopular.this).show();
				}
			}
		});

		// Each option button passes its number as a string, and onAnswerSelected appends it to
		// answers in that form.
		selectOption1Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAnswerSelected("1");
			}
		});

		selectOption2Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAnswerSelected("2");
			}
		});

		// Next is made visible by onAnswerSelected and hidden again by showNextQuestion, so the
		// player can advance only after answering.
		buttonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextQuestion();
			}
		});

		buttonReturnUser1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Game.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				GuessPopular.this.finish();
			}
		});

		buttonReturnUser2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Game.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				GuessPopular.this.finish();
			}
		});

		buttonRematch.setOnClickListener(new OnClickListener() {
			// Starts a fresh GuessPopular as the creator with the same opponent and closes this
			// one. This happens only once rematchAvailable is set, that is, after the second
			// player's result was accepted.
			@Override
			public void onClick(View v) {
				if (rematchAvailable) {
					Intent intent = new Intent(getApplicationContext(), GuessPopular.class);
					intent.putExtra("startNewGame", "1");
					intent.putExtra("opponentAi", opponentAi);
					intent.putExtra("opponentUsername", opponentUsername);
					startActivity(intent);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
					GuessPopular.this.finish();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.please_wait_for_result_to_be_sent), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Records and scores one answer per question; answerLocked makes further taps do nothing until
	 * showNextQuestion. For example, answers goes from "" to "1" and then to "1,2". If option "1"
	 * is chosen while correctOption is 1, userCorrect rises by one and the correct image appears
	 * beside option 1; only the chosen side gets an image.
	 */
	private void onAnswerSelected(String option) {
		if (!answerLocked) {
			answerLocked = true;
			// The first answer is stored on its own so the string does not start with a comma.
			if (answers.equalsIgnoreCase("")) {
				answers = option;
			} else {
				answers += "," + option;
			}

			if (option.equalsIgnoreCase("1")) {
				if (findViewById(R.id.buttonSelectOption1).getVisibility() == View.VISIBLE) {
					findViewById(R.id.buttonSelectOption1).setVisibility(View.GONE);
				}
				if (findViewById(R.id.buttonOption1Selected).getVisibility() == View.GONE) {
					findViewById(R.id.buttonOption1Selected).setVisibility(View.VISIBLE);
				}
				if (correctOption == 1) {
					userCorrect++;
					resultImage1.setBackgroundResource(R.drawable.correct);
				} else {
					resultImage1.setBackgroundResource(R.drawable.wrong);
				}
				if (resultImage1.getVisibility() == View.INVISIBLE) {
					resultImage1.setVisibility(View.VISIBLE);
				}
			} else if (option.equalsIgnoreCase("2")) {
				if (findViewById(R.id.buttonSelectOption2).getVisibility() == View.VISIBLE) {
					findViewById(R.id.buttonSelectOption2).setVisibility(View.GONE);
				}
				if (findViewById(R.id.buttonOption2Selected).getVisibility() == View.GONE) {
					findViewById(R.id.buttonOption2Selected).setVisibility(View.VISIBLE);
				}
				if (correctOption == 2) {
					userCorrect++;
					resultImage2.setBackgroundResource(R.drawable.correct);
				} else {
					resultImage2.setBackgroundResource(R.drawable.wrong);
				}
				if (resultImage2.getVisibility() == View.INVISIBLE) {
					resultImage2.setVisibility(View.VISIBLE);
				}
			}

			if (findViewById(R.id.buttonNext).getVisibility() == View.INVISIBLE) {
				findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts all ad loads for this screen: an interstitial kept for the end of the game, a small
	 * native ad or a banner depending on Start.nGames, and a large native ad when
	 * Start.bigNewGames is 1.
	 */
	private void loadAds() {
		AdRequest adRequest = new AdRequest.Builder().build();
		// Loading is asynchronous: interstitialAd stays null until onAdLoaded and is set back to
		// null on failure, which showNextQuestion checks before showing it.
		InterstitialAd.load(this,AppConfig.interstitialAdUnitId, adRequest, new InterstitialAdLoadCallback() {
		        @Override
		        public void onAdFailedToLoad(LoadAdError loadAdError) {
		            interstitialAd = null;
					    }

		        @Override
		        public void onAdLoaded(InterstitialAd ad) {
		         interstitialAd = ad;
					 }
});
		adView = findViewById(R.id.adView);
		// When Start.nGames is 1, a small native ad is tried first and the banner is loaded only
		// if that fails; otherwise the banner loads directly. In both paths the banner is made
		// visible only once it has loaded.
		if (Start.nGames == 1) {
			AdLoader.Builder builder = new AdLoader.Builder(this, AppConfig.nativeAdUnitId);
			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
				@Override
				public void onNativeAdLoaded(NativeAd ad) {
					FrameLayout fl = findViewById(R.id.fl_adplaceholder);
					// This local adView is the inflated native view and hides the banner field of
					// the same name inside this callback.
					NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_h_b, null);
					bindSmallNativeAd(ad, adView);
					fl.removeAllViews();
					fl.addView(adView);
				}
			});
			builder.withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							if (adView.getVisibility() == View.GONE) {
								adView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}).build().loadAd(new AdRequest.Builder().build());
		} else {
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (adView.getVisibility() == View.GONE) {
						adView.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		// The large native ad is bound into fl_adplaceholder_big, but showNextQuestion makes that
		// container visible only at game end when bigAdLoaded is true.
		if (Start.bigNewGames == 1) {
			AdLoader.Builder builder = new AdLoader.Builder(this, AppConfig.nativeAdUnitId);
			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
				@Override
				public void onNativeAdLoaded(NativeAd ad) {
					FrameLayout fl = findViewById(R.id.fl_adplaceholder_big);
					NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_big, null);
					bindBigNativeAd(ad, adView);
					fl.removeAllViews();
					fl.addView(adView);
				}
			});
			builder.withAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					bigAdLoaded = true;
				}
			}).build().loadAd(new AdRequest.Builder().build());
		}
	}

	/**
	 * Registers the headline, body, call-to-action and icon views with the NativeAdView before
	 * filling them. A missing body or call to action is made INVISIBLE so its space stays, and a
	 * missing icon is made GONE. setNativeAd comes last, after the views are registered and
	 * filled.
	 */
	private void bindSmallNativeAd(NativeAd nativeAd, NativeAdView adView) {
		adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
		adView.setBodyView(adView.findViewById(R.id.ad_body));
		adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
		adView.setIconView(adView.findViewById(R.id.ad_app_icon));
		TextView textViewAttribution= (TextView) adView.findViewById(R.id.ad_attribution);
		TextView textViewAdHeadline = (TextView) adView.findViewById(R.id.ad_headline);
		TextView textViewAdBody = (TextView) adView.findViewById(R.id.ad_body);
		Button buttonAdCalltoAction = (Button) adView.findViewById(R.id.ad_call_to_action);
		Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		textViewAttribution.setTypeface(lightTypeface);
		textViewAdHeadline.setTypeface(regular);
		textViewAdBody.setTypeface(lightTypeface);
		buttonAdCalltoAction.setTypeface(lightTypeface);
		((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
		if (nativeAd.getBody() == null) {
			adView.getBodyView().setVisibility(View.INVISIBLE);
		} else {
			adView.getBodyView().setVisibility(View.VISIBLE);
			String displayText=nativeAd.getBody();
			// Long bodies are cut to 95 characters plus "..."; for example, a 120-character body
			// is shown as 98 characters.
			if (displayText.length()>95) {
				displayText=displayText.substring(0,95);
				displayText+="...";
			}
			((TextView) adView.getBodyView()).setText(displayText);
		}

		if (nativeAd.getCallToAction() == null) {
			adView.getCallToActionView().setVisibility(View.INVISIBLE);
		} else {
			adView.getCallToActionView().setVisibility(View.VISIBLE);
			((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		}
		if (nativeAd.getIcon() == null) {
			adView.getIconView().setVisibility(View.GONE);
		} else {
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
			adView.getIconView().setVisibility(View.VISIBLE);
		}		
		adView.setNativeAd(nativeAd);
	}

	/**
	 * Fills the large native ad the same way as bindSmallNativeAd, and also binds the media view
	 * and advertiser text; here the body is shown in full.
	 */
	private void bindBigNativeAd(NativeAd nativeAd, NativeAdView adView) {
		adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
		adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
		adView.setBodyView(adView.findViewById(R.id.ad_body));
		adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
		adView.setIconView(adView.findViewById(R.id.ad_app_icon));
		adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
		TextView textViewAttribution= (TextView) adView.findViewById(R.id.ad_attribution);
		TextView textViewAdHeadline = (TextView) adView.findViewById(R.id.ad_headline);
		TextView textViewAdBody = (TextView) adView.findViewById(R.id.ad_body);
		TextView textViewAdAdvertiser = (TextView) adView.findViewById(R.id.ad_advertiser);
		Button buttonAdCalltoAction = (Button) adView.findViewById(R.id.ad_call_to_action);
		Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		textViewAttribution.setTypeface(lightTypeface);
		textViewAdHeadline.setTypeface(regular);
		textViewAdBody.setTypeface(lightTypeface);
		buttonAdCalltoAction.setTypeface(lightTypeface);
		textViewAdAdvertiser.setTypeface(lightTypeface);

		((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

		if (nativeAd.getBody() == null) {
			adView.getBodyView().setVisibility(View.INVISIBLE);
		} else {
			adView.getBodyView().setVisibility(View.VISIBLE);
			((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		}

		if (nativeAd.getCallToAction() == null) {
			adView.getCallToActionView().setVisibility(View.INVISIBLE);
		} else {
			adView.getCallToActionView().setVisibility(View.VISIBLE);
			((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		}
		if (nativeAd.getIcon() == null) {
			adView.getIconView().setVisibility(View.GONE);
		} else {
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
			adView.getIconView().setVisibility(View.VISIBLE);
		}
		if (nativeAd.getAdvertiser() == null) {
			adView.getAdvertiserView().setVisibility(View.INVISIBLE);
		} else {
			((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
			adView.getAdvertiserView().setVisibility(View.VISIBLE);
		}

		adView.setNativeAd(nativeAd);

		MediaContent mediaContent = nativeAd.getMediaContent();
		// requireNonNull throws NullPointerException at this point if the ad carries no media
		// content, before getVideoController is reached.
		Objects.requireNonNull(mediaContent);
		VideoController vc = mediaContent.getVideoController();

		// Video callbacks are registered only for ads with video, and onVideoEnd only defers to
		// the default behaviour.
		if (vc.hasVideoContent()) {
			vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
				@Override
				public void onVideoEnd() {
					super.onVideoEnd();
				}
			});
		}
	}			
	
	/**
	 * Resets the per-question controls (answer buttons back, chosen markers and result images
	 * hidden, Next hidden), then advances questionIndex. It either shows that question or, past
	 * the end, finishes the game and sends the result.
	 */
	private void showNextQuestion() {
		answerLocked = false;
		if (findViewById(R.id.buttonOption1Selected).getVisibility() == View.VISIBLE) {
			findViewById(R.id.buttonOption1Selected).setVisibility(View.GONE);
		}
		if (findViewById(R.id.buttonOption2Selected).getVisibility() == View.VISIBLE) {
			findViewById(R.id.buttonOption2Selected).setVisibility(View.GONE);
		}
		if (findViewById(R.id.buttonSelectOption1).getVisibility() == View.GONE) {
			findViewById(R.id.buttonSelectOption1).setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.buttonSelectOption2).getVisibility() == View.GONE) {
			findViewById(R.id.buttonSelectOption2).setVisibility(View.VISIBLE);
		}
		if (resultImage1.getVisibility() == View.VISIBLE) {
			resultImage1.setVisibility(View.INVISIBLE);
		}
		if (resultImage2.getVisibility() == View.VISIBLE) {
			resultImage2.setVisibility(View.INVISIBLE);
		}
		if (findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE) {
			findViewById(R.id.buttonNext).setVisibility(View.INVISIBLE);
		}
		// With 5 questions, the first call sets questionIndex to 1 and shows slot 0; the sixth
		// call sets it to 6, which is greater than 5, and ends the game.
		questionIndex++;
		if (questionIndex <= questionCount) {
			questionNumberText.setText("#" + questionIndex);
			option1Text.setText(option1Texts[questionIndex - 1]);
			option2Text.setText(option2Texts[questionIndex - 1]);
			// Ties go to option 2. For example, 12 against 8 makes option 1 correct, and 10
			// against 10 makes option 2 correct.
			if (votes1[questionIndex - 1] > votes2[questionIndex - 1]) {
				correctOption = 1;
			} else {
				correctOption = 2;
			}
		} else {
			// gameFinished is set before the result is sent, so back leaves directly from the
			// result screen.
			gameFinished = true;
			if (findViewById(R.id.linearLayoutQuestions).getVisibility() == View.VISIBLE) {
				findViewById(R.id.linearLayoutQuestions).setVisibility(View.GONE);
			}
			if (Start.showAdDelay == 1) {
				if (interstitialAd != null) {
					interstitialAd.show(GuessPopular.this);
				} else {
					Log.d("Interstitial", "The interstitial ad wasn't ready yet.");
				}

				// Once the large ad has loaded, the small native container and the banner are
				// hidden and the large container is shown in their place.
				if (bigAdLoaded) {
					if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
						findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
					}
					
					if (adView.getVisibility() == View.VISIBLE) {
						adView.setVisibility(View.GONE);
					}
					
					if (findViewById(R.id.fl_adplaceholder_big).getVisibility() == View.GONE) {
						findViewById(R.id.fl_adplaceholder_big).setVisibility(View.VISIBLE);
					}
				}
			}
			// The creating player sees only their own count and a waiting message, since the
			// opponent has not played yet.
			if (startNewGame.equalsIgnoreCase("1")) {
				scoreUser1Text.setText(userCorrect + " " + getString(R.string.correct));
				waitForTurnText.setText(getString(R.string.wait_for_opponents_turn));
				if (findViewById(R.id.linearLayoutResultUser1).getVisibility() == View.GONE) {
					findViewById(R.id.linearLayoutResultUser1).setVisibility(View.VISIBLE);
				}
				if (AppUtils.isNetworkAvailable(getApplicationContext())) {
					new SubmitUser1ResultTask().execute();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
				}
			} else if (startNewGame.equalsIgnoreCase("0")) {
				// The joining player's score is compared with opponentCorrect from FetchGameTask:
				// for example, 4 against 3 shows won in green, 2 against 3 lost in red, and 3
				// against 3 drawn in blue.
				if (userCorrect > opponentCorrect) {
					resultText.setTextColor(Color.parseColor("#4CAF50"));
					resultText.setText(getString(R.string.you_won));
				} else if (userCorrect < opponentCorrect) {
					resultText.setTextColor(Color.parseColor("#F44336"));
					resultText.setText(getString(R.string.you_lost));
				} else {
					resultText.setTextColor(Color.parseColor("#2196F3"));
					resultText.setText(getString(R.string.drawn));
				}
				opponentUsernameText.setText(opponentUsername);
				userScoreText.setText(userCorrect + "");
				opponentScoreText.setText(opponentCorrect + "");
				if (findViewById(R.id.linearLayoutResultUser2).getVisibility() == View.GONE) {
					findViewById(R.id.linearLayoutResultUser2).setVisibility(View.VISIBLE);
				}
				if (AppUtils.isNetworkAvailable(getApplicationContext())) {
					new SubmitUser2ResultTask().execute();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	 @Override
     protected void onDestroy() {
  	   super.onDestroy();
  	   if (gradientSetting.equalsIgnoreCase("0")) {
  		   backgroundCycler.stop();
  	   }
     }	
}
