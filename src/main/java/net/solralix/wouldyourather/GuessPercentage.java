/*
 * Runs one player's turn of a two-player guessing game: for each question of two options, the
 * player picks which of five 20-point bands holds the share of votes that one highlighted option
 * received. onCreate reads the stored ids from shared preferences, then CreateGameTask (first
 * player, new game) or LoadGameTask (second player, existing game) posts to the server and fills
 * four parallel per-question arrays. showNextQuestion and selectAnswer then alternate for each
 * round, building up score and the answers string. Once the index passes the question count, the
 * matching Send task posts the result. Background tasks write the activity's fields in
 * doInBackground, and onPostExecute and the click handlers read them on the UI thread.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Random;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.scottyab.aescrypt.AESCrypt;

/**
 * Reads the intent extras startNewGame, opponentAi and opponentUsername, plus gameId when
 * startNewGame is "0"; with no extras at all it shows an error and finishes.
 */
public class GuessPercentage extends Activity {
    // Shared Preferences
    private SharedPreferences prefs;

    // Other variables
    private String userId = "";
    /**
     * Decrypted in onCreate from the stored "uaie" value; it stays empty when that value is
     * missing or decryption throws, and the empty check in onCreate then shows an error and
     * finishes.
     */
    private String userAi = "";
    /**
     * Counts 0 to 4 in the loading animation: at 0 all four dots are cleared, and 1 to 4 each fill
     * one more dot on successive ticks.
     */
    private int loadingDotIndex = 0;
    /**
     * Copied from the startNewGame extra. "0" loads an existing game and ends with the comparison
     * screen and SendUser2ResultTask; "1" creates a game and ends with the wait screen and
     * SendUser1ResultTask; any other value still creates a game but shows neither result screen.
     */
    private String startNewGame = "";
    /**
     * Opponent's id from the intent; sent to the server in create, load and user-2 result
     * requests, and passed on for a rematch.
     */
    private String opponentAi = "";
    /**
     * Shown on the second player's result screen and passed to the rematch intent unchanged.
     */
    private String opponentUsername = "";
    /**
     * Set when the last question has been passed or when creating or loading the game fails; Back
     * and the back button leave directly when it is true and otherwise ask through ExitGameDialog.
     */
    private boolean gameOver = false;
    /**
     * True from the first range tap on a question until showNextQuestion clears it, so later taps
     * are ignored and score and answers grow at most once per question.
     */
    private boolean answerLocked = false;
    /**
     * Assigned from the server response for a new game, or from the gameId extra when loading a
     * game, and sent with every later request.
     */
    private String gameId = "";
    /**
     * Length of the questions array in the server response; it sizes all four per-question arrays
     * and bounds questionIndex in showNextQuestion.
     */
    private int questionCount = 0;
    /**
     * One-based number of the question on screen; it starts at 0 and is pre-incremented in
     * showNextQuestion, so the arrays are read at questionIndex - 1.
     */
    private int questionIndex = 0;
    /**
     * 1 or 2 from the server: picks which vote count is the target share and which colored label
     * questionPart2Text shows; any value other than 1 counts the second option's votes.
     */
    private int option = 0;
    /**
     * Parallel to the vote arrays: entry i of each of the four arrays belongs to question i + 1.
     */
    private String[] option1Texts;
    private String[] option2Texts;
    /**
     * Vote totals per question, used only to derive userPercentage.
     */
    private int[] votes1Counts;
    private int[] votes2Counts;
    /**
     * Target share for the current question, a whole number truncated from a float, which
     * selectAnswer tests against the five band bounds.
     */
    private int userPercentage;
    /**
     * First player's correct count as read by LoadGameTask; compared with score on the second
     * player's result screen and sent back with SendUser2ResultTask.
     */
    private int user1Correct = 0;
    /**
     * Number of questions whose band was guessed right in this turn.
     */
    private int score = 0;
    /**
     * Comma-separated band keys in answer order, such as "0_20,41_60" after two questions; sent as
     * the user_1_answers or user_2_answers field.
     */
    private String answers = "";
    /**
     * Becomes true only after SendUser2ResultTask gets result 1, and the Rematch button checks it
     * before starting a new game.
     */
    private boolean rematchAvailable = false;
    /**
     * Read from the "tocg" preference with default "0"; only "0" starts the BackgroundCycler, and
     * onDestroy repeats the same test before stopping it.
     */
    private String gradientSetting = "";
    /**
     * Read from the "mq" preference with default "0" and sent as the "mild" field when a game is
     * created.
     */
    private String mildLevel = "";

    // Used in order to cycle between gradients
    private BackgroundCycler backgroundCycler;

    // Views
    private ImageView option0_20Image, option21_40Image, option41_60Image, option61_80Image, option81_100Image;
    /**
     * All assigned in onCreate after setContentView; the tasks' onPostExecute, selectAnswer and
     * showNextQuestion use them later.
     */
    private TextView questionNumberText, questionPart2Text, userScoreText, opponentNameText, waitForTurnText, resultText, resultUser1Text, resultUser2Text, opponentScoreText, scoreUser1Text, option1Text, option2Text;
    /**
     * Banner view; loaded directly or as a fallback in setupAds, and hidden at game end when the
     * big native ad is shown instead.
     */
    private AdView adView;

    // Typeface
    private Typeface lightTypeface, regularTypeface;

    /**
     * Filled asynchronously by loadInterstitialAd; if it is still null when the game ends,
     * showNextQuestion loads one and shows it as soon as it arrives.
     */
    private InterstitialAd interstitialAd;

    /**
     * Only starts the load: the field is set when the callback fires, so a game that ends before
     * that finds it null and takes the load-and-show path.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        // The callback runs later, on load success or failure, and writes only to the
        // interstitialAd field.
        InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Qualified with the outer class because the parameter has the same name and would
                // shadow the field.
                GuessPercentage.this.interstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // No parameter shadows the name here, so this clears the activity's field and the
                // end of the game will try a fresh load.
                interstitialAd = null;
            }
        });
    }

    /**
     * Set true only by the big native ad loader's onAdLoaded; at game end it decides whether the
     * big placeholder replaces the small native and banner ads.
     */
    private boolean bigAdLoaded = false;

    // This is the ad for when game ends
    private void populateBigNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        // Only this larger layout registers a media view; the small question-time layout has none.
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // Each asset view is registered with the NativeAdView, and the getters used below return
        // these same views.
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        // The advertiser view exists only in this big layout, so only this method fills it.
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // These second lookups fetch the same views again with concrete types, only to set fonts
        // on them.
        TextView tvAdChoices = adView.findViewById(R.id.ad_attribution);
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_headline);
        TextView adBody = adView.findViewById(R.id.ad_body);
        TextView adAdvertiser = adView.findViewById(R.id.ad_advertiser);
        Button adCallToAction = adView.findViewById(R.id.ad_call_to_action);

        // Setting the typeface
        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"); // Function used to load font

        // lightTypeface is assigned in onCreate after setupAds starts this load, so these fonts
        // are set only if the ad arrives after onCreate has run.
        tvAdChoices.setTypeface(lightTypeface);
        headlineView.setTypeface(mediumTypeface);
        adBody.setTypeface(lightTypeface);
        adCallToAction.setTypeface(lightTypeface);
        adAdvertiser.setTypeface(lightTypeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Optional assets are hidden when missing
        if (nativeAd.getBody() == null) {
            // INVISIBLE keeps the body's space in the layout, while a missing icon below uses GONE
            // and gives its space up.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // A missing call-to-action hides the button but keeps its place, the same as a missing
        // body.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // The icon is set before the view is made visible, so no empty image shows between the two
        // steps.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Without an advertiser name the label is hidden but keeps its space.
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after every asset is filled and its visibility set, so the view holds the
        // finished content when the ad is attached.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad
        com.google.android.gms.ads.VideoController videoController = nativeAd.getMediaContent().getVideoController();

        // The lifecycle callback only passes to the default onVideoEnd, so nothing extra happens
        // when a video ends.
        if (videoController.hasVideoContent()) {

            videoController.setVideoLifecycleCallbacks(new com.google.android.gms.ads.VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    // This is the ad for question
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // The question-time layout registers only headline, body, call-to-action and icon, with no
        // media or advertiser view.
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        // Second lookups with concrete types, used only for setting fonts.
        TextView tvAdChoices = adView.findViewById(R.id.ad_attribution);
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_headline);
        TextView adBody = adView.findViewById(R.id.ad_body);
        Button adCallToAction = adView.findViewById(R.id.ad_call_to_action);

        // Setting the typeface
        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"); // Function used to load font

        // Relies on lightTypeface having been set in onCreate before this ad callback runs, the
        // same as in the big ad.
        tvAdChoices.setTypeface(lightTypeface);
        headlineView.setTypeface(mediumTypeface);
        adBody.setTypeface(lightTypeface);
        adCallToAction.setTypeface(lightTypeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Optional assets are hidden when missing
        if (nativeAd.getBody() == null) {
            // INVISIBLE rather than GONE so the rest of the small ad keeps its layout position.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);

            // getBody was checked for null just above, so bodyText is non-null here.
            String bodyText = nativeAd.getBody();

            // Bodies longer than 95 characters are cut to their first 95 and given "..."; a
            // 120-character body therefore shows 98 characters, and one of 95 or fewer is left
            // whole.
            if(bodyText.length() > 95) {
                bodyText = bodyText.substring(0, 95) + "...";
            }

            ((TextView) adView.getBodyView()).setText(bodyText);
        }

        // A missing call-to-action hides the button but keeps its space.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // GONE removes the icon's space entirely when the ad has no icon.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Attached after the text and visibility are set, so the registered views already hold the
        // ad's content.
        adView.setNativeAd(nativeAd);
    }

    // Dialog for exiting the game
    private class ExitGameDialog extends Dialog {

        /**
         * Takes the activity and shows its layout over it; the button handlers call the outer
         * activity's startActivity and finish.
         */
        private ExitGameDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // requestWindowFeature has to come before setContentView, or the window cannot drop
            // its title.
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE); // This line removes the title (area where app name is displayed)
            setContentView(R.layout.dialog_exit_game);

            // These ids are looked up in the dialog's own layout, not in the activity's.
            Button buttonExit = (Button) findViewById(R.id.buttonExit);
            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            TextView textViewText = (TextView) findViewById(R.id.textViewText);

            // Settings the font
            textViewTitle.setTypeface(regularTypeface);
            // Uses the outer activity's typefaces, which onCreate has set by the time Back can
            // open this dialog.
            textViewText.setTypeface(lightTypeface);
            buttonExit.setTypeface(lightTypeface);
            buttonCancel.setTypeface(lightTypeface);

            // Leaving mid-game opens Game and finishes this activity without sending any result
            // for the questions answered so far.
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), Game.class);
                    startActivity(intent); // Starting new activity

                    // Swaps the default activity transition for a fade in both directions.
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                    // Finishing after startActivity keeps this game screen from staying on the
                    // back stack.
                    finish(); // Finishing this activity

                    // Dismissed last so the dialog window is not left on the finishing activity.
                    ExitGameDialog.this.dismiss();
                }
            });

            // Cancel only closes the dialog; the game continues from the same question.
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitGameDialog.this.dismiss();
                }
            });
        }
    }

    /**
     * Posts the first player's answers and correct count and marks the game finished;
     * onPostExecute shows a toast unless the server answered with result 1.
     */
    class SendUser1ResultTask extends AsyncTask<String, String, String> {
        /**
         * Remains 0 unless the response parses and holds a result; any network or JSON exception
         * leaves it 0, so onPostExecute then shows the no-connection toast.
         */
        int result = 0;

        @Override
        protected String doInBackground( String...strings)
        {
            // Each line read is appended to this string, which is parsed as one JSON object.
            String resultText = "";

            try {
                // Creating JSONObject for data to be sent - setting json key value pairs
                JSONObject jsonObjectSend = new JSONObject();
                // Fields this player sends as the game's first user; the correct count goes as a
                // string built from score.
                jsonObjectSend.accumulate("user_ai", userAi);
                jsonObjectSend.accumulate("game_id", gameId);
                jsonObjectSend.accumulate("finished", "1"); // Game finished
                jsonObjectSend.accumulate("user_1_answers", answers);
                jsonObjectSend.accumulate("user_1_correct", String.valueOf(score));

                String dataToSend = jsonObjectSend.toString();

                // Will be used in order to send request
                HttpClient httpClient = new DefaultHttpClient();
                // The server script name is appended to AppConfig.baseUrl, so the base must end in
                // a path separator.
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_guess_percentage_result_user_1.php");
                StringEntity stringEntity = new StringEntity(dataToSend, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Will hold response from server
                InputStream inputStream;
                // Blocks until the server answers, which is allowed here because doInBackground
                // runs off the UI thread.
                HttpResponse httpResponse = httpClient.execute(httpPost); // Response from server

                HttpEntity httpEntity = httpResponse.getEntity(); // Entity from response
                inputStream = httpEntity.getContent();
                // The 8 is the reader's buffer size in characters; input is decoded as UTF-8.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String line;

                // readLine drops line breaks, so lines are joined with nothing between them, which
                // a JSON parser does not mind.
                while ((line = bufferedReader.readLine()) != null) {
                    resultText += line;
                }
                // Done reading

                // Closing InputStream
                inputStream.close();

                // Parsing the response
                JSONObject jsonObjectResult = new JSONObject(resultText);

                // getInt throws JSONException if the key is missing or not a number, and the catch
                // below then leaves result at 0.
                result = jsonObjectResult.getInt("result");
            } catch (JSONException | IOException e) {
                // Network or JSON error
            }

            // The task's outcome is carried in the result field, not in this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String result2) {
            // Only a failure is reported to the user; success shows nothing.
            if(result != 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server for a new game of this type against opponentAi, fills gameId, option and the
     * per-question arrays, then onPostExecute shows the first question or reports the error.
     */
    class CreateGameTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 when the request or parsing fails, which routes onPostExecute to the error
         * branch.
         */
        int result = 0;
        /**
         * Stays empty if the response is missing or unreadable, which selects the generic error
         * toast.
         */
        String message = "";

        @Override
        protected String doInBackground( String...strings)
        {
            try {
                String resultText = "";

                // Creating JSONObject for data to be sent - setting json key value pairs
                JSONObject jsonObjectSend = new JSONObject();
                // Payload for a new game: both players' ids, the game type and the mild level read
                // from preferences.
                jsonObjectSend.accumulate("user_ai", userAi);
                jsonObjectSend.accumulate("opponent_ai", opponentAi);
                jsonObjectSend.accumulate("game_name", "guess_percentage");
                jsonObjectSend.accumulate("mild", mildLevel);

                String dataToSend = jsonObjectSend.toString();

                // Will be used in order to send request
                HttpClient httpClient = new DefaultHttpClient();
                // The create script, appended to AppConfig.baseUrl.
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_new_guess_percentage.php");
                StringEntity stringEntity = new StringEntity(dataToSend, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Will hold response from server
                InputStream inputStream;
                // Blocking network call, allowed because this runs on the task's background
                // thread.
                HttpResponse httpResponse = httpClient.execute(httpPost); // Response from server

                HttpEntity httpEntity = httpResponse.getEntity(); // Entity from response
                inputStream = httpEntity.getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    resultText += line;
                }
                // Done reading

                // Closing InputStream
                inputStream.close();

                // Parsing the response
                JSONObject jsonObjectResult = new JSONObject(resultText);

                // result is read before message, so a response with a result but no message still
                // leaves result set when the exception jumps to the catch.
                result = jsonObjectResult.getInt("result");
                message = jsonObjectResult.getString("message");

                // Game fields and questions are parsed only on result 1; any other result leaves
                // them as they were.
                if(result == 1) {
                    // New game created
                    gameId = jsonObjectResult.getString("game_id");
                    // Which option's vote share is to be guessed: 1 or 2.
                    option = jsonObjectResult.getInt("option");

                    JSONArray jsonArrayQuestions = jsonObjectResult.getJSONArray("questions");
                    // An empty questions array gives 0 here, so the first showNextQuestion call
                    // goes straight to the game-over branch.
                    questionCount = jsonArrayQuestions.length();

                    // Initializing arrays
                    option1Texts = new String[questionCount];
                    // All four arrays are sized to questionCount, so the same index addresses the
                    // same question in each.
                    option2Texts = new String[questionCount];

                    // Fresh arrays replace any earlier ones, so a repeated load does not mix in
                    // older questions.
                    votes1Counts = new int[questionCount];
                    votes2Counts = new int[questionCount];

                    // getString and getInt throw on a missing key, which aborts the loop and
                    // leaves later entries at null or 0.
                    for(int i = 0; i < questionCount; i ++) {
                        JSONObject jsonObjectQuestion = jsonArrayQuestions.getJSONObject(i);

                        option1Texts[i] = jsonObjectQuestion.getString("option_1");
                        option2Texts[i] = jsonObjectQuestion.getString("option_2");

                        // Raw vote counts; showNextQuestion turns them into the target percentage.
                        votes1Counts[i] = jsonObjectQuestion.getInt("votes_1");
                        votes2Counts[i] = jsonObjectQuestion.getInt("votes_2");
                    }
                }
            } catch (JSONException | IOException e) {
                // Network or JSON error
            }

            // The outcome reaches onPostExecute through the fields set above.
            return null;
        }

        @Override
        protected void onPostExecute(String result2) {
            // Runs on the UI thread, so the views and the fields filled in doInBackground are both
            // safe to use here.
            if(result == 1) {
                // A non-empty server message is shown even on success.
                if(!message.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); // Displaying short message
                }

                // Sets the colored word inside the question sentence to match the option being
                // guessed; any value other than 1 or 2 leaves the text from the layout.
                if(option == 1) {
                    // Coloring the last bit blue
                    questionPart2Text.setText(" " + getString(R.string.blue_in_blue_option) + " ");
                    // Blue text for option 1, shown with a space on each side so it sits inside
                    // the surrounding sentence parts.
                    questionPart2Text.setTextColor(Color.parseColor("#2196F3"));
                } else if(option == 2) {
                    // Coloring the last bit red
                    questionPart2Text.setText(" " + getString(R.string.red_in_red_option) + " ");
                    // Red text for option 2, shown the same way.
                    questionPart2Text.setTextColor(Color.parseColor("#F44336"));
                }

                // Must run after the arrays are filled: this first call moves questionIndex from 0
                // to 1 and shows question #1.
                showNextQuestion();

                // Loading dots are replaced by the question area once the game is ready.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    // Hiding it
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                // The question area is made visible only if it is still GONE.
                if (findViewById(R.id.linearLayoutQuestions).getVisibility() == View.GONE) {
                    // Showing it
                    findViewById(R.id.linearLayoutQuestions).setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the loading area is made INVISIBLE, keeping its space; LoadGameTask
                // uses GONE for the same case.
                if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    // Hiding it
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.INVISIBLE);
                }

                // An empty message falls back to the generic error string resource.
                if(message.equalsIgnoreCase("")) {
                    // Generic error message
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show(); // Displaying short message
                } else {
                    // Otherwise the server's own message explains the failure.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); // Displaying short message
                }

                // With gameOver set, Back leaves immediately instead of asking through
                // ExitGameDialog.
                gameOver = true; // Game can't be played
            }
        }
    }

    /**
     * Fetches an existing game for the second player: this user is sent as user_ai_2 and the
     * opponent as user_ai_1, and the response also carries the first player's correct count.
     */
    class LoadGameTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 when the request or parsing fails, which makes onPostExecute take the error
         * branch.
         */
        int result = 0;
        /**
         * Left empty on failure, which selects the generic error text.
         */
        String message = "";

        @Override
        protected String doInBackground( String...strings)
        {
            try {
                String resultText = "";

                // Creating JSONObject for data to be sent - setting json key value pairs
                JSONObject jsonObjectSend = new JSONObject();
                // This player is the game's second user, so the ids are sent in the reverse roles
                // from CreateGameTask.
                jsonObjectSend.accumulate("user_ai_2", userAi);
                jsonObjectSend.accumulate("user_ai_1", opponentAi);
                jsonObjectSend.accumulate("game_id", gameId);

                String dataToSend = jsonObjectSend.toString();

                // Will be used in order to send request
                HttpClient httpClient = new DefaultHttpClient();
                // The load script, appended to AppConfig.baseUrl.
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_guess_percentage.php");
                StringEntity stringEntity = new StringEntity(dataToSend, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Will hold response from server
                InputStream inputStream;
                HttpResponse httpResponse = httpClient.execute(httpPost); // Response from server

                HttpEntity httpEntity = httpResponse.getEntity(); // Entity from response
                inputStream = httpEntity.getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    resultText += line;
                }
                // Done reading

                // Closing InputStream
                inputStream.close();

                // Parsing the response
                JSONObject jsonObjectResult = new JSONObject(resultText);

                result = jsonObjectResult.getInt("result");
                message = jsonObjectResult.getString("message");

                // Only result 1 fills option, user1Correct and the questions.
                if(result == 1) {
                    // Game loaded
                    option = jsonObjectResult.getInt("option");
                    // Kept to compare with score at the end and to be posted back in
                    // SendUser2ResultTask.
                    user1Correct = jsonObjectResult.getInt("user_1_correct");

                    JSONArray jsonArrayQuestions = jsonObjectResult.getJSONArray("questions");
                    // An empty array makes the first showNextQuestion call end the game at once.
                    questionCount = jsonArrayQuestions.length();

                    // Initializing arrays
                    option1Texts = new String[questionCount];
                    option2Texts = new String[questionCount];

                    votes1Counts = new int[questionCount];
                    votes2Counts = new int[questionCount];

                    // Fills the four parallel arrays by the same index, as in CreateGameTask.
                    for(int i = 0; i < questionCount; i ++) {
                        JSONObject jsonObjectQuestion = jsonArrayQuestions.getJSONObject(i);

                        option1Texts[i] = jsonObjectQuestion.getString("option_1");
                        option2Texts[i] = jsonObjectQuestion.getString("option_2");

                        votes1Counts[i] = jsonObjectQuestion.getInt("votes_1");
                        votes2Counts[i] = jsonObjectQuestion.getInt("votes_2");
                    }
                }
            } catch (JSONException | IOException e) {
                // Network or JSON error
            }

            // Outcome is passed through the result, message and game fields.
            return null;
        }

        @Override
        protected void onPostExecute(String result2) {
            // Same success path as CreateGameTask: color the label, show question #1 and swap
            // loading for questions.
            if(result == 1) {
                if(!message.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); // Displaying short message
                }

                // Option 1 shows the blue label and option 2 the red one.
                if(option == 1) {
                    // Coloring the last bit blue
                    questionPart2Text.setText(" " + getString(R.string.blue_in_blue_option) + " ");
                    questionPart2Text.setTextColor(Color.parseColor("#2196F3"));
                } else if(option == 2) {
                    // Coloring the last bit red
                    questionPart2Text.setText(" " + getString(R.string.red_in_red_option) + " ");
                    questionPart2Text.setTextColor(Color.parseColor("#F44336"));
                }

                // First call sets questionIndex to 1 and shows the first question.
                showNextQuestion();

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    // Hiding it
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutQuestions).getVisibility() == View.GONE) {
                    // Showing it
                    findViewById(R.id.linearLayoutQuestions).setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the loading area is made GONE here, freeing its space.
                if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    // Hiding it
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                // The generic text here is a fixed English string, not the string resource used in
                // CreateGameTask.
                if(message.equalsIgnoreCase("")) {
                    // Generic error message
                    Toast.makeText(getApplicationContext(), "Error. Please try again.", Toast.LENGTH_SHORT).show(); // Displaying short message
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); // Displaying short message
                }

                // Prevents play on a game that could not be loaded and lets Back leave without the
                // dialog.
                gameOver = true; // Game can't be played
            }
        }
    }

    /**
     * Posts the second player's answers and score with the first player's count and marks the game
     * finished; success enables Rematch.
     */
    class SendUser2ResultTask extends AsyncTask<String, String, String> {
        int result = 0;

        @Override
        protected String doInBackground( String...strings)
        {
            String resultText = "";

            try {
                // Creating JSONObject for data to be sent - setting json key value pairs
                JSONObject jsonObjectSend = new JSONObject();
                // Both ids go with their game roles so the server can match them to the game.
                jsonObjectSend.accumulate("user_ai_1", opponentAi);
                jsonObjectSend.accumulate("user_ai_2", userAi);
                jsonObjectSend.accumulate("game_id", gameId);
                jsonObjectSend.accumulate("finished", "1"); // Game finished
                jsonObjectSend.accumulate("user_2_answers", answers);
                jsonObjectSend.accumulate("user_2_correct", String.valueOf(score));
                // user1Correct is sent as a number, while the player's own count goes as a string.
                jsonObjectSend.accumulate("user_1_correct", user1Correct);

                String dataToSend = jsonObjectSend.toString();

                // Will be used in order to send request
                HttpClient httpClient = new DefaultHttpClient();
                // Result script for the second player, appended to AppConfig.baseUrl.
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_guess_percentage_result_user_2.php");
                StringEntity stringEntity = new StringEntity(dataToSend, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Will hold response from server
                InputStream inputStream;
                HttpResponse httpResponse = httpClient.execute(httpPost); // Response from server

                HttpEntity httpEntity = httpResponse.getEntity(); // Entity from response
                inputStream = httpEntity.getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    resultText += line;
                }
                // Done reading

                // Closing InputStream
                inputStream.close();

                // Parsing the response
                JSONObject jsonObjectResult = new JSONObject(resultText);

                // A missing or non-numeric result throws, leaving result at 0 and rematch
                // disabled.
                result = jsonObjectResult.getInt("result");
            } catch (JSONException | IOException e) {
                // Network or JSON error
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result2) {
            // Rematch is allowed only after the server confirms that this result was stored.
            if(result == 1) {
                // Read by the Rematch button's click handler.
                rematchAvailable = true;
            } else {
                // On failure rematchAvailable stays false, so Rematch answers with a please-wait
                // toast.
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Select answer - takes the range of the button that was clicked
    private void selectAnswer(String selectedOption) {
        // Takes a band key of the form "0_20"; the first tap on a question marks it and the lock
        // blocks later taps until showNextQuestion.
        if(!answerLocked) { // Answer can't change after it was locked
            // It is now locked
            answerLocked = true;

            // The first answer goes in without a leading comma; later ones are appended with one,
            // giving "0_20,21_40" after two answers.
            if(answers.equalsIgnoreCase("")) {
                answers = selectedOption;
            } else {
                answers += "," + selectedOption;
            }

            // Tracks whether the tapped band held userPercentage, so the block after the chain
            // knows whether to reveal the right band.
            boolean answerCorrect = false;

            // Example: with userPercentage 33, a tap on "0_20" fails this range test and gets the
            // wrong mark, and the block after the chain marks 21_40 as correct.
            if(selectedOption.equalsIgnoreCase("0_20")) { // Button clicked was 0-20
                // Bounds are inclusive, and the five bands cover 0 to 100 without overlap, so
                // exactly one band matches any value in that range.
                if(userPercentage >= 0 && userPercentage <= 20) {
                    // Answer correct
                    score ++; // Increment
                    answerCorrect = true;

                    // The tapped band's mark shows the correct image; only its background is set,
                    // so showing it depends on the visibility step below.
                    option0_20Image.setBackgroundResource(R.drawable.correct);
                } else {
                    // Answer wrong
                    option0_20Image.setBackgroundResource(R.drawable.wrong);
                }

                // Marks start INVISIBLE from showNextQuestion and are revealed here once their
                // image is set.
                if(option0_20Image.getVisibility() == View.INVISIBLE) {
                    // Showing it
                    option0_20Image.setVisibility(View.VISIBLE);
                }
            } else if(selectedOption.equalsIgnoreCase("21_40")) { // Button clicked was 21-40
                // The 21 to 40 band, inclusive at both ends.
                if(userPercentage >= 21 && userPercentage <= 40) {
                    // Answer correct
                    score ++; // Increment
                    answerCorrect = true;

                    option21_40Image.setBackgroundResource(R.drawable.correct);
                } else {
                    // Answer wrong
                    option21_40Image.setBackgroundResource(R.drawable.wrong);
                }

                if(option21_40Image.getVisibility() == View.INVISIBLE) {
                    // Showing it
                    option21_40Image.setVisibility(View.VISIBLE);
                }
            } else if(selectedOption.equalsIgnoreCase("41_60")) {  // Button clicked was 41-60
                // The 41 to 60 band, inclusive.
                if(userPercentage >= 41 && userPercentage <= 60) {
                    // Answer correct
                    score ++; // Increment
                    answerCorrect = true;

                    option41_60Image.setBackgroundResource(R.drawable.correct);
                } else {
                    // Answer wrong
                    option41_60Image.setBackgroundResource(R.drawable.wrong);
                }

                if(option41_60Image.getVisibility() == View.INVISIBLE) {
                    // Showing it
                    option41_60Image.setVisibility(View.VISIBLE);
                }
            } else if(selectedOption.equalsIgnoreCase("61_80")) {  // Button clicked was 61-80
                // The 61 to 80 band, inclusive.
                if(userPercentage >= 61 && userPercentage <= 80) {
                    // Answer correct
                    score ++; // Increment
                    answerCorrect = true;

                    option61_80Image.setBackgroundResource(R.drawable.correct);
                } else {
                    // Answer wrong
                    option61_80Image.setBackgroundResource(R.drawable.wrong);
                }

                if(option61_80Image.getVisibility() == View.INVISIBLE) {
                    // Showing it
                    option61_80Image.setVisibility(View.VISIBLE);
                }
            } else if(selectedOption.equalsIgnoreCase("81_100")) {  // Button clicked was 81-100
                // The 81 to 100 band, inclusive; 100 is reached when every vote went to the target
                // option.
                if(userPercentage >= 81 && userPercentage <= 100) {
                    // Answer correct
                    score ++; // Increment
                    answerCorrect = true;

                    option81_100Image.setBackgroundResource(R.drawable.correct);
                } else {
                    // Answer wrong
                    option81_100Image.setBackgroundResource(R.drawable.wrong);
                }

                if(option81_100Image.getVisibility() == View.INVISIBLE) {
                    // Showing it
                    option81_100Image.setVisibility(View.VISIBLE);
                }
            }

            // After a wrong guess the band that did hold userPercentage is marked correct, so two
            // marks show: the wrong one tapped and the right one.
            if(!answerCorrect) {
                // Same inclusive bounds as above; a value outside 0 to 100 would match no band and
                // mark nothing here.
                if(userPercentage >= 0 && userPercentage <= 20) {
                    option0_20Image.setBackgroundResource(R.drawable.correct);

                    if(option0_20Image.getVisibility() == View.INVISIBLE) {
                        // Showing it
                        option0_20Image.setVisibility(View.VISIBLE);
                    }
                } else if(userPercentage >= 21 && userPercentage <= 40) {
                    option21_40Image.setBackgroundResource(R.drawable.correct);

                    if(option21_40Image.getVisibility() == View.INVISIBLE) {
                        // Showing it
                        option21_40Image.setVisibility(View.VISIBLE);
                    }
                } else if(userPercentage >= 41 && userPercentage <= 60) {
                    option41_60Image.setBackgroundResource(R.drawable.correct);

                    if(option41_60Image.getVisibility() == View.INVISIBLE) {
                        // Showing it
                        option41_60Image.setVisibility(View.VISIBLE);
                    }
                } else if(userPercentage >= 61 && userPercentage <= 80) {
                    option61_80Image.setBackgroundResource(R.drawable.correct);

                    if(option61_80Image.getVisibility() == View.INVISIBLE) {
                        // Showing it
                        option61_80Image.setVisibility(View.VISIBLE);
                    }
                } else if(userPercentage >= 81 && userPercentage <= 100) {
                    option81_100Image.setBackgroundResource(R.drawable.correct);

                    if(option81_100Image.getVisibility() == View.INVISIBLE) {
                        // Showing it
                        option81_100Image.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Next is shown only after an answer, so every question must be answered before the
            // game can move on.
            if(findViewById(R.id.buttonNext).getVisibility() == View.INVISIBLE) {
                // Showing it
                findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called from onCreate only when Start.showAdDelay is 1; it starts the interstitial load, a
     * small ad or banner for question time, and optionally a big native ad for the end screen.
     */
    private void setupAds() {

        // Started first so the interstitial has the whole game to load before showNextQuestion
        // wants it.
        loadInterstitialAd();

        // AdView ad
        adView = (AdView) findViewById(R.id.adView);
        // Used only on the banner-only path below.
        AdRequest adRequest;

        // When Start.nGames is 1 a small native ad fills the question-time placeholder, with the
        // banner as a fallback; otherwise the banner is loaded directly.
        if (Start.nGames == 1) {

            // Native requests use AppConfig.nativeAdUnitId.
            AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(this,
                    AppConfig.nativeAdUnitId);

            // OnLoadedListener implementation.
            adLoaderBuilder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd unifiedNativeAd) {

                    // The placeholder is emptied before the new ad view is added, so a second load
                    // replaces the first rather than stacking below it.
                    FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);

                    // Inflated without a parent; addView below attaches it to the placeholder.
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified_h_b, null);
                    populateNativeAdView(unifiedNativeAd, adView);
                    // Clears anything already in the placeholder.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });

            // Only failure needs handling here, because success is handled by the native ad
            // listener above.
            AdLoader adLoader = adLoaderBuilder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                    // Falling back to the banner ad
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // adView here is the activity's banner field, since the local NativeAdView
                    // exists only inside the other callback.
                    adView.loadAd(adRequest);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The banner is shown only once it has loaded; this changes only a
                            // banner that is still GONE.
                            if (adView.getVisibility() == View.GONE) {
                                // Showing it
                                adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }
            }).build();

            // Starts the native request; either the loaded or the failed callback fires later.
            adLoader.loadAd(new AdRequest.Builder().build());

        } else {
            // Banner-only path, used whenever Start.nGames is not 1.
            adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shown only after it has loaded.
                    if (adView.getVisibility() == View.GONE) {
                        // Showing it
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // The big native ad is requested up front only when Start.bigNewGames is 1; until it
        // loads, bigAdLoaded stays false and the end screen keeps the smaller ads.
        if(Start.bigNewGames == 1) {
            AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(this,
                    AppConfig.nativeAdUnitId);

            // OnLoadedListener implementation.
            adLoaderBuilder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                    // Separate placeholder from the question-time one; showNextQuestion makes it
                    // visible at the end.
                    FrameLayout frameLayout =
                            findViewById(R.id.fl_adplaceholder_big);

                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified_big, null);
                    // Uses the big layout, which also has media and advertiser views.
                    populateBigNativeAdView(unifiedNativeAd, adView);
                    frameLayout.removeAllViews();
                    // Added hidden or shown by the placeholder's own visibility; showNextQuestion
                    // makes it visible only when bigAdLoaded is true.
                    frameLayout.addView(adView);
                }
            });

            AdLoader adLoader = adLoaderBuilder.withAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    // Read at game end to decide whether the big ad replaces the small ad and
                    // banner.
                    bigAdLoaded = true;

                }
            }).build();

            // Starts the big native request.
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    // This function shows next question
    private void showNextQuestion() {
        // Each call starts a new round, so the lock set by the previous answer is cleared.
        answerLocked = false; // Not locked any more

        // Hidden again until selectAnswer runs for the new question.
        if(findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE) {
            // Hiding it
            findViewById(R.id.buttonNext).setVisibility(View.INVISIBLE);
        }

        // Pre-increment: with 5 questions, calls 1 to 5 show questions #1 to #5 from indexes 0 to
        // 4, and the 6th call goes to the game-over branch.
        if(++questionIndex <= questionCount) {
            // Shows the one-based number, such as "#3".
            questionNumberText.setText("#" + questionIndex);

            // Arrays are zero-based, so the index is reduced by one.
            option1Text.setText(option1Texts[questionIndex-1]);
            option2Text.setText(option2Texts[questionIndex-1]);

            // Raw counts from the server for this question.
            int option1Votes = votes1Counts[questionIndex-1]; // Votes for option 1
            int option2Votes = votes2Counts[questionIndex-1]; // Votes for option 2

            // Option 1 takes its own vote share; any other value takes option 2's share.
            if(option == 1) {
                // 100 divided by the total, times the target votes, truncated toward zero: votes 1
                // and 2 with option 1 give 33.33, stored as 33, in the 21_40 band. If both counts
                // are 0, float division gives Infinity, times 0 gives NaN, and the int cast of NaN
                // is 0.
                userPercentage = (int)((100.0f / (option1Votes + option2Votes)) * option1Votes);
            } else {
                // Same formula for option 2: votes 3 and 7 give 10 times 7 = 70, in the 61_80
                // band.
                userPercentage = (int)((100.0f / (option1Votes + option2Votes)) * option2Votes);
            }

            // Marks left from the previous question are hidden so the new question starts without
            // any marks.
            if(option0_20Image.getVisibility() == View.VISIBLE) {
                // Hiding it
                option0_20Image.setVisibility(View.INVISIBLE);
            }

            if(option21_40Image.getVisibility() == View.VISIBLE) {
                // Hiding it
                option21_40Image.setVisibility(View.INVISIBLE);
            }

            if(option41_60Image.getVisibility() == View.VISIBLE) {
                // Hiding it
                option41_60Image.setVisibility(View.INVISIBLE);
            }

            if(option61_80Image.getVisibility() == View.VISIBLE) {
                // Hiding it
                option61_80Image.setVisibility(View.INVISIBLE);
            }

            if(option81_100Image.getVisibility() == View.VISIBLE) {
                // Hiding it
                option81_100Image.setVisibility(View.INVISIBLE);
            }
        } else {
            // Game over
            gameOver = true; // Flag set to true

            // Removes the question area so only the result screen remains.
            if(findViewById(R.id.linearLayoutQuestions).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutQuestions).setVisibility(View.GONE); // Hiding it
            }

            // Same flag that made onCreate call setupAds, so adView and the ad placeholders have
            // been set up whenever this branch runs.
            if(Start.showAdDelay == 1) {
                // A preloaded interstitial is shown at once.
                if (interstitialAd != null) {
                    interstitialAd.show(GuessPercentage.this);
                } else {

                    // Otherwise a fresh load is started and shown from its callback, which may
                    // come well after the result screen appears.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The field is set before use, so this ad can be shown from the same
                            // reference.
                            GuessPercentage.this.interstitialAd = interstitialAd;
                            GuessPercentage.this.interstitialAd.show(GuessPercentage.this);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // On failure nothing is shown and the result screen stays as it is.
                            interstitialAd = null;
                        }
                    });
                }

                // Only when the big native ad has loaded is it swapped in for the small native ad
                // and the banner.
                if (bigAdLoaded) {
                    // Big ad loaded
                    if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
                        // The question-time native placeholder is removed from the layout.
                        findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                    }

                    // The banner is hidden as well, so only one ad shows on the end screen.
                    if (adView.getVisibility() == View.VISIBLE) {
                        adView.setVisibility(View.GONE);
                    }

                    // The big placeholder appears only if it is still GONE.
                    if (findViewById(R.id.fl_adplaceholder_big).getVisibility() == View.GONE) {
                        findViewById(R.id.fl_adplaceholder_big).setVisibility(View.VISIBLE);
                    }
                }
            }

            // First player: shows only their own count and a wait message, since the opponent has
            // not played yet.
            if(startNewGame.equalsIgnoreCase("1")) {
                // User 1
                scoreUser1Text.setText(score + " " + getString(R.string.correct));
                // Tells the player that the opponent has to play their turn before a winner is
                // known.
                waitForTurnText.setText(getString(R.string.wait_for_opponents_turn)); // Displaying "Waiting for opponent's turn" message

                // Reveals the first player's result panel.
                if(findViewById(R.id.linearLayoutResultUser1).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutResultUser1).setVisibility(View.VISIBLE);
                }

                // Checking if we have internet connection
                if(AppUtils.isNetworkAvailable(getApplicationContext()) ) {
                    // Sends answers and score; a failed send shows only a toast, and nothing here
                    // retries it.
                    new GuessPercentage.SendUser1ResultTask().execute();
                } else {
                    // Without a connection the result is not sent at all.
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
                }
            } else if(startNewGame.equalsIgnoreCase("0")) {
                // User 2
                if(score > user1Correct) {
                    // Second player: more correct than the first player shows the win text, fewer
                    // shows the loss text, and equal counts show the draw text, each in its own
                    // color.
                    resultText.setTextColor(Color.parseColor("#4CAF50"));
                    resultText.setText(getString(R.string.you_won)); // Displaying message
                } else if(score < user1Correct) {
                    resultText.setTextColor(Color.parseColor("#F44336"));
                    resultText.setText(getString(R.string.you_lost)); // Displaying message
                } else {
                    resultText.setTextColor(Color.parseColor("#2196F3"));
                    resultText.setText(getString(R.string.drawn)); // Displaying message
                }

                // Both counts are shown next to the opponent's name from the intent.
                opponentNameText.setText(opponentUsername);
                // Appending an empty string turns the int into text for setText.
                userScoreText.setText(score + "");
                opponentScoreText.setText(user1Correct + "");

                // Reveals the second player's result panel.
                if(findViewById(R.id.linearLayoutResultUser2).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutResultUser2).setVisibility(View.VISIBLE);
                }

                // Checking if we have internet connection
                if(AppUtils.isNetworkAvailable(getApplicationContext()) ) {
                    // Success here also enables the Rematch button.
                    new GuessPercentage.SendUser2ResultTask().execute();
                } else {
                    // Without a connection the result is not sent and Rematch stays disabled.
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Mirrors the on-screen back button: leave directly after the game ends, otherwise ask first.
     */
    @Override
    public void onBackPressed() {
        // Covers a finished game and a game that failed to create or load.
        if(gameOver == true) {
            Intent intent = new Intent(getApplicationContext(), Game.class);
            startActivity(intent); // Starting new activity

            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            finish(); // Finishing this activity
        } else {
            // Exit game
            GuessPercentage.ExitGameDialog dialogExitGame = new GuessPercentage.ExitGameDialog(this);
            // Mid-game, the dialog decides whether to leave or stay.
            dialogExitGame.show();
        }
    }

    /**
     * Shuffled in place in onCreate and handed to BackgroundCycler, so the order of gradients
     * differs between launches.
     */
    private int[] backgroundGradients = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};

    /**
     * Order matters: layout first, then ads, background, stored ids, the game request from the
     * extras, view lookups, fonts, the loading animation and the click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById here and before setupAds, which looks up the ad
        // views.
        setContentView(R.layout.guess_percentage); // Setting layout

        // The same flag guards the ad display in showNextQuestion.
        if(Start.showAdDelay == 1) {
            setupAds();
        }

        // The view whose background BackgroundCycler changes.
        final View screenArea = findViewById(R.id.linearLayoutTop);

        // Implementing Fisher–Yates shuffle
        Random rnd = new Random();
        // Fisher–Yates over the four entries: i runs from 3 down to 1, and each step swaps
        // position i with a random index from 0 to i.
        for (int i = backgroundGradients.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // The XOR swap needs two different positions; with index equal to i, the first XOR
            // would set the entry to 0 and lose it.
            if (index != i) {
                // Three XORs swap the two ints with no temporary variable.
                backgroundGradients[index] ^= backgroundGradients[i];
                backgroundGradients[i] ^= backgroundGradients[index];
                backgroundGradients[index] ^= backgroundGradients[i];
            }
        }

        // Shared preferences
        prefs = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE); // Setting prefs to link with Preferences
        // Stored user id; empty means no stored user, which leads to the error and finish below.
        userId = prefs.getString("u", ""); // Getting user id
        // Encrypted form of userAi, decrypted just below.
        String userAiEncrypted = prefs.getString("uaie", ""); // Getting the encrypted user ai

        // Default "0" turns gradient cycling on when no value was ever saved.
        gradientSetting = prefs.getString("tocg", "0");
        // Default "0" when the preference is absent.
        mildLevel = prefs.getString("mq", "0");

        // Only this setting creates the cycler, and onDestroy tests the same value before stopping
        // it.
        if(gradientSetting.equalsIgnoreCase("0")) {
            // Gets the shuffled array, so cycling starts from a random gradient.
            backgroundCycler = new BackgroundCycler(screenArea, backgroundGradients);
            backgroundCycler.start(); // Cycling through gradients
        }

        // Decryption is attempted only when a stored value exists.
        if(!userAiEncrypted.equalsIgnoreCase("")) {
            // Decrypting the stored user ai
            try {
                // On GeneralSecurityException the catch leaves userAi empty, which the check below
                // treats as missing.
                userAi = AESCrypt.decrypt("uai", userAiEncrypted);
            } catch (GeneralSecurityException e) {

            }
        }

        // Both ids are needed: userAi is sent with every request, and an empty one ends the
        // activity here.
        if(userId.equalsIgnoreCase("") || userAi.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show(); // Displaying short message
            // finish() does not end this method; the statements below still run during this
            // onCreate.
            finish(); // Finishing this activity
        }

        // Extras come from the caller, or from the Rematch handler below for a new game.
        Bundle extras = getIntent().getExtras(); // Getting extras
        if(extras != null) { // Are there any extras?
            // Decides between loading an existing game ("0") and creating one (anything else).
            startNewGame = extras.getString("startNewGame"); // Getting startNewGame
            opponentAi = extras.getString("opponentAi"); // Getting opponentAi
            opponentUsername = extras.getString("opponentUsername");

            // Second player: the first player has finished, so the game already exists and only
            // gameId is needed.
            if(startNewGame.equalsIgnoreCase("0")) { // Starting game from the moment user 1 is finished
                // Only this path reads gameId from the intent; a new game gets its id from the
                // server.
                gameId = extras.getString("gameId");

                // Checking if we have internet connection
                if(AppUtils.isNetworkAvailable(getApplicationContext()) ) {
                    // Loads the questions and the first player's count in the background.
                    new LoadGameTask().execute();
                } else {
                    // Without a connection no task runs, the loading dots keep animating and
                    // gameOver stays false.
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Checking if we have internet connection
                if(AppUtils.isNetworkAvailable(getApplicationContext()) ) {
                    // First player, or a rematch: asks the server to create a game.
                    new CreateGameTask().execute();
                } else {
                    // No request is made without a connection.
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Fixed English text here rather than a string resource.
            Toast.makeText(getApplicationContext(), "Error. Please try again.", Toast.LENGTH_SHORT).show(); // Displaying short error message
            // finish() lets onCreate run to its end; the remaining setup below still happens.
            finish(); // Finishing this activity
        }

        // Assigning views
        final ImageButton buttonBack = (ImageButton) findViewById(R.id.imageButtonBack);
        // The five range buttons map to the band keys that selectAnswer expects.
        Button button0_20 = (Button) findViewById(R.id.buttonSelect_0_20);
        Button button21_40 = (Button) findViewById(R.id.buttonSelect_21_40);
        Button button41_60 = (Button) findViewById(R.id.buttonSelect_41_60);
        Button button61_80 = (Button) findViewById(R.id.buttonSelect_61_80);
        Button button81_100 = (Button) findViewById(R.id.buttonSelect_81_100);
        // Declared final so inner classes may capture it, though its handler only calls
        // showNextQuestion.
        final Button buttonNext = (Button) findViewById(R.id.buttonNext);
        Button buttonRematch = (Button) findViewById(R.id.buttonRematch);
        Button buttonReturnUser1 = (Button) findViewById(R.id.buttonReturnUser1);
        Button buttonReturnUser2 = (Button) findViewById(R.id.buttonReturnUser2);
        TextView textViewOr = (TextView) findViewById(R.id.textViewOr);
        TextView textViewGuessPercentage = (TextView) findViewById(R.id.textViewGuessPercentage);
        // Final because the loading Runnable below captures these four views.
        final TextView textViewLoading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView textViewLoading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView textViewLoading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView textViewLoading4 = (TextView) findViewById(R.id.textViewLoading4);

        // Correct or wrong marks beside each range button, set in selectAnswer and hidden in
        // showNextQuestion.
        option0_20Image = (ImageView) findViewById(R.id.imageView0_20CorrectWrong);
        option21_40Image = (ImageView) findViewById(R.id.imageView21_40CorrectWrong);
        option41_60Image = (ImageView) findViewById(R.id.imageView41_60CorrectWrong);
        option61_80Image = (ImageView) findViewById(R.id.imageView61_80CorrectWrong);
        option81_100Image = (ImageView) findViewById(R.id.imageView81_100CorrectWrong);
        // Fields assigned here are used by the tasks' onPostExecute and by showNextQuestion, which
        // run only after onCreate returns.
        questionNumberText = (TextView) findViewById(R.id.textViewCurrentQuestionNumber);
        TextView textViewWouldYouRather = (TextView) findViewById(R.id.textViewWouldYouRather);
        option1Text = (TextView) findViewById(R.id.textViewOption1);
        option2Text = (TextView) findViewById(R.id.textViewOption2);
        TextView textViewQuestionPart1 = (TextView) findViewById(R.id.textViewQuestionPart1);
        questionPart2Text = (TextView) findViewById(R.id.textViewQuestionPart2Color);
        TextView textViewQuestionPart3 = (TextView) findViewById(R.id.textViewQuestionPart3);
        resultText = (TextView) findViewById(R.id.textViewResultText);
        resultUser1Text = (TextView) findViewById(R.id.textViewResultUser1);
        resultUser2Text = (TextView) findViewById(R.id.textViewResultUser2);
        scoreUser1Text = (TextView) findViewById(R.id.textViewScoreUser1);
        waitForTurnText = (TextView) findViewById(R.id.textViewWaitForTurn);
        TextView textViewUser = (TextView) findViewById(R.id.textViewUser);
        userScoreText = (TextView) findViewById(R.id.textViewUserScore);
        opponentNameText = (TextView) findViewById(R.id.textViewUsernameOpponent);
        opponentScoreText = (TextView) findViewById(R.id.textViewOpponentScore);

        // Getting fonts
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        // Kept in fields because ExitGameDialog and the ad population methods also use them.
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        // Settings the font
        textViewOr.setTypeface(lightTypeface);
        textViewGuessPercentage.setTypeface(lightTypeface);
        questionNumberText.setTypeface(lightTypeface);
        textViewWouldYouRather.setTypeface(lightTypeface);
        option1Text.setTypeface(lightTypeface);
        option2Text.setTypeface(lightTypeface);
        textViewQuestionPart1.setTypeface(lightTypeface);
        questionPart2Text.setTypeface(lightTypeface);
        textViewQuestionPart3.setTypeface(lightTypeface);
        resultText.setTypeface(lightTypeface);
        // The two result headings use the regular weight; the rest of the screen uses light.
        resultUser1Text.setTypeface(regularTypeface);
        resultUser2Text.setTypeface(regularTypeface);
        scoreUser1Text.setTypeface(lightTypeface);
        waitForTurnText.setTypeface(lightTypeface);
        textViewUser.setTypeface(lightTypeface);
        userScoreText.setTypeface(lightTypeface);
        opponentNameText.setTypeface(lightTypeface);
        opponentScoreText.setTypeface(lightTypeface);
        button0_20.setTypeface(lightTypeface);
        button21_40.setTypeface(lightTypeface);
        button41_60.setTypeface(lightTypeface);
        button61_80.setTypeface(lightTypeface);
        button81_100.setTypeface(lightTypeface);
        buttonNext.setTypeface(lightTypeface);
        buttonRematch.setTypeface(lightTypeface);
        buttonReturnUser1.setTypeface(lightTypeface);
        buttonReturnUser2.setTypeface(lightTypeface);

        // Settings buttons for "Loading" - animating dots
        final Handler handler = new Handler(); // Handler
        // First tick after 400 ms; each tick shows one more dot and then posts itself again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Index 0 clears all dots, and 1 to 4 each add one, so the sequence reads empty,
                // one, two, three, four dots, then empty again.
                if(loadingDotIndex == 0) {
                    // Clearing all dots
                    textViewLoading1.setText("");
                    textViewLoading2.setText("");
                    textViewLoading3.setText("");
                    textViewLoading4.setText("");
                } else if(loadingDotIndex == 1) {
                    // First dot
                    textViewLoading1.setText("\u2022"); // Displaying dot symbol
                } else if(loadingDotIndex == 2) {
                    // Second dot
                    textViewLoading2.setText("\u2022"); // Displaying dot symbol
                } else if(loadingDotIndex == 3) {
                    // Third dot
                    textViewLoading3.setText("\u2022"); // Displaying dot symbol
                } else if(loadingDotIndex == 4) {
                    // Fourth dot
                    textViewLoading4.setText("\u2022"); // Displaying dot symbol
                }

                // Moves to the next step of the dot cycle.
                loadingDotIndex ++; // Incrementing value

                // Wraps after 4, so one full cycle is five ticks, or 2 seconds at 400 ms.
                if(loadingDotIndex > 4) {
                    // Resetting
                    loadingDotIndex = 0;
                }

                // Reposts every 400 ms until the activity is destroyed, then stops; it keeps
                // running after the loading area is hidden.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400); // Handler delay

        // Settings onClick listener on "Back" button
        buttonBack.setOnClickListener(new View.OnClickListener() {
            // Plays a fade on the button itself, then follows the same rule as onBackPressed.
            @Override
            public void onClick(View v) {
                // Getting animation
                Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);

                // Starting animation
                buttonBack.startAnimation(animationFadeIn);

                // After the game ends, or after a failed load, it returns to Game directly.
                if(gameOver == true) {
                    Intent intent = new Intent(getApplicationContext(), Game.class);
                    startActivity(intent); // Starting new activity

                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                    finish(); // Finishing this activity
                } else {
                    // Exit game
                    ExitGameDialog dialogExitGame = new ExitGameDialog(GuessPercentage.this);
                    dialogExitGame.show();
                }
            }
        });

        // Settings onClick listener on first option
        button0_20.setOnClickListener(new View.OnClickListener() {
            // Each range button passes its band key; selectAnswer ignores the tap once the
            // question's answer is locked.
            @Override
            public void onClick(View v) {
                // Keys must match the strings that selectAnswer compares against.
                selectAnswer("0_20"); // Executing function
            }
        });

        // Settings onClick listener on second option
        button21_40.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAnswer("21_40"); // Executing function
            }
        });

        // Settings onClick listener on third option
        button41_60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAnswer("41_60"); // Executing function
            }
        });

        // Settings onClick listener on fourth option
        button61_80.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAnswer("61_80"); // Executing function
            }
        });

        // Settings onClick listener on fifth option
        button81_100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAnswer("81_100"); // Executing function
            }
        });

        // Settings onClick listener on "Next" button
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable after an answer, since selectAnswer is what shows this button.
                showNextQuestion(); // Showing next question
            }
        });

        // Settings onClick listener on "Return" button - User 1 finished; need to wait for User 2 to finish
        buttonReturnUser1.setOnClickListener(new View.OnClickListener() {
            // First player's return: the result was sent or failed at game end, so it only goes
            // back to Game.
            @Override
            public void onClick(View v) {
                // Opens Game and finishes this screen, the same as leaving after game over.
                Intent intent = new Intent(getApplicationContext(), Game.class);
                startActivity(intent); // Starting new activity

                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                finish(); // Finishing this activity
            }
        });

        // Settings onClick listener on "Return" button - User 2 finished game
        buttonReturnUser2.setOnClickListener(new View.OnClickListener() {
            // Second player's return, with the same effect as the first player's.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Game.class);
                startActivity(intent); // Starting new activity

                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                finish(); // Finishing this activity
            }
        });

        // Settings onClick listener on "Rematch" button
        buttonRematch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rematch needs the second player's result to have been stored first; until then
                // it only shows a please-wait toast.
                if(rematchAvailable == true) {
                    // Starts a new game of this type against the same opponent with this user as
                    // the first player, since startNewGame is "1".
                    Intent intent = new Intent(getApplicationContext(), GuessPercentage.class);
                    intent.putExtra("startNewGame", "1"); // New game - start from the beginning
                    intent.putExtra("opponentAi", opponentAi); // Passing opponent's ai
                    intent.putExtra("opponentUsername", opponentUsername); // Passing opponent's username

                    startActivity(intent); // Starting new activity

                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                    // Finishing stops this game's screen from staying under the new one.
                    finish(); // Finishing this activity
                } else {
                    // Rematch not possible
                    Toast.makeText(getApplicationContext(), getString(R.string.please_wait_for_result_to_be_sent), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops gradient cycling when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(gradientSetting.equalsIgnoreCase("0")) {
            // backgroundCycler exists only when gradientSetting is "0", so the same test guards
            // this call.
            backgroundCycler.stop(); // Stopping the gradient cycling
        }
    }
}
