/*
 * Runs one round of a two-player would-you-rather guessing game. For each question the player
 * first picks their own answer and then guesses the opponent's, and the round then ends in one of
 * two ways. The startNewGame extra chooses the path. With "1", CreateGameTask gets fresh questions
 * and the round ends by sending this player's picks through SendUser1ResultTask. With "0",
 * FetchGameTask loads an existing game along with both stored answers, and the round ends by
 * scoring locally and sending through SendUser2ResultTask. The tasks fill the question arrays and
 * questionCount before their onPostExecute calls advanceQuestion, recordAnswer builds comma-joined
 * answer strings, and advanceQuestion reads them all once the last question is done.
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
import com.google.android.gms.ads.VideoController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Random;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import com.scottyab.aescrypt.AESCrypt;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the whole round. Network tasks, ad callbacks and click listeners are inner
 * classes that read and write its fields directly, all through the main thread's onPostExecute or
 * listener calls.
 */
public class GuessAnswer extends Activity {

    /**
     * Banner view found in loadAds. The banner-fallback listeners refer to this field even where a
     * local NativeAdView of the same name exists in a sibling callback.
     */
    private AdView adView;
    /**
     * Holds the last loaded interstitial. It is null before any load finishes and is reset to null
     * on a failed load, which is what advanceQuestion tests to decide between showing now and
     * loading on demand.
     */
    private InterstitialAd interstitialAd;

    /**
     * Starts one asynchronous interstitial load. showAd shows the ad as soon as it arrives, and
     * loadAgain starts one more load with both flags false, so the chain stops after a single
     * extra preload. In this class it is only called as (false, false) from loadAds.
     */
    private void loadInterstitialAd(final Boolean showAd, final Boolean loadAgain) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load an ad.
        InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Leaving the field null sends the game-end branch in advanceQuestion down
                        // its load-and-show path.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;

                        if(showAd) {
                            interstitialAd.show(GuessAnswer.this);
                        }

                        if(loadAgain) {
                            // The follow-up load passes false for both flags, so it replaces the
                            // field when it arrives and does not recurse further.
                            loadInterstitialAd(false, false);
                        }
                    }
                });
    }

    /**
     * Binds a native ad to the compact layout. The asset views must be registered with the
     * NativeAdView before setNativeAd is called at the end, so the SDK can attribute clicks on
     * them. Each optional asset is hidden when the ad does not supply it.
     */
    private void populateSmallNativeAd(NativeAd nativeAd, NativeAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView ad_attribution = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView ad_headline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView ad_body = (TextView) adView.findViewById(R.id.ad_body);
        Button ad_call_to_action = (Button) adView.findViewById(R.id.ad_call_to_action);

        // This local medium shadows the activity field of the same name. The light used below is
        // the activity field, which onCreate assigns.
        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        ad_attribution.setTypeface(light);
        ad_headline.setTypeface(medium);
        ad_body.setTypeface(light);
        ad_call_to_action.setTypeface(light);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body is hidden with INVISIBLE, so it keeps its space in the layout, while a
        // missing icon further down uses GONE and collapses.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);

            // Long bodies are cut to 95 characters
            String shortenBody;
            // For example, a 120-character body becomes its first 95 characters plus "...", 98
            // characters in all. A body of exactly 95 characters is kept unchanged.
            if(nativeAd.getBody().length() > 95) {
                shortenBody = nativeAd.getBody().substring(0, 95) + "...";
            } else {
                shortenBody = nativeAd.getBody();
            }

            ((TextView) adView.getBodyView()).setText(shortenBody);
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

        // Called last, after every asset view is filled and registered.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Same binding as the compact version, plus a media view and an advertiser line. The body is
     * shown in full here, with no 95-character cut.
     */
    private void populateBigNativeAd(NativeAd nativeAd, NativeAdView adView) {

        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        TextView ad_attribution = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView ad_headline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView ad_body = (TextView) adView.findViewById(R.id.ad_body);
        TextView ad_advertiser = (TextView) adView.findViewById(R.id.ad_advertiser);
        Button ad_call_to_action = (Button) adView.findViewById(R.id.ad_call_to_action);

        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        ad_attribution.setTypeface(light);
        ad_headline.setTypeface(medium);
        ad_body.setTypeface(light);
        ad_call_to_action.setTypeface(light);
        ad_advertiser.setTypeface(light);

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

        // The video controller is read from the media content. The lifecycle callback only defers
        // to the default onVideoEnd, so it adds no behaviour of its own.
        VideoController vc = nativeAd.getMediaContent().getVideoController();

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
     * Read from preferences in onCreate. An empty value makes onCreate show an error and finish
     * the activity.
     */
    private String userId = "";
    /**
     * Stays empty unless the stored encrypted value decrypts. It is sent as the player's own
     * identifier in every request.
     */
    private String userAi = "";
    /**
     * Loading-dot phase in the range 0 to 4, advanced by the handler loop in onCreate.
     */
    private int animationStep = 0;
    /**
     * "1" means this player creates the game and answers first. "0" means they answer an existing
     * game and do the scoring.
     */
    private String startNewGame = "";
    private String opponentAi = "";
    private String opponentUsername = "";
    /**
     * Once true, back and the back button go straight to Game without the exit dialog. It is set
     * at the end of the questions or when loading the game fails.
     */
    private boolean gameOver = false;
    private String gameId = "";
    /**
     * Number of questions received from the server. currentQuestionIndex runs from 0 before the
     * first question up to questionCount + 1 at the end.
     */
    private int questionCount = 0;
    private int currentQuestionIndex = 0;
    /**
     * Comma-joined picks, one "1" or "2" per answered question, for example "2,1,1".
     */
    private String myAnswers = "";
    /**
     * Comma-joined guesses of the opponent's picks, in the same format and order as myAnswers.
     */
    private String opponentGuesses = "";
    private boolean rematchAllowed = false;
    /**
     * This flag and opponentAnswerSent make up the two-step state of one question. Both are false
     * at the start of a question and both true once the guess is made, and advanceQuestion clears
     * them.
     */
    private boolean ownAnswerSent = false;
    private boolean opponentAnswerSent = false;
    /**
     * In the "0" path, counts positions where myAnswers matches the server's opponent_answer. It
     * is shown as the opponent's score.
     */
    private int user1Correct = 0;
    private int user2Correct = 0;
    /**
     * Sent unchanged as mild when creating a game.
     */
    private String mildSetting = "";
    private String gradientSetting = "";
    /**
     * Set when the large native ad loads. advanceQuestion reads it at the end to swap the small ad
     * slots for the large one.
     */
    private boolean bigAdLoaded = false;
    private TextView questionNumberText;
    private TextView option1Text;
    private TextView option2Text;
    private TextView questionText;
    private TextView resultText;
    private TextView resultUser1Text;
    private TextView resultUser2Text;
    private TextView waitForTurnText;
    private TextView userScoreText;
    private TextView opponentUsernameText;
    private TextView opponentScoreText;
    /**
     * These arrays are indexed from 0 while currentQuestionIndex counts from 1. Both create and
     * fetch fill them.
     */
    private String[] option1Texts;
    private String[] option2Texts;
    /**
     * Only FetchGameTask fills these, so only the "0" path may read them.
     */
    private String[] ownAnswers;
    private String[] opponentAnswers;
    private Button selectOption1Button;
    private Button selectOption2Button;
    private Button option1SelectedButton;
    private Button option2SelectedButton;
    /**
     * Exists only when gradientSetting is "0", the same condition onDestroy checks before stopping
     * it.
     */
    private BackgroundCycler gradientAnimator;
    private Typeface light;
    private Typeface medium;
    private SharedPreferences preferences;

    /**
     * Handles a tap on either option. The first tap of a question stores the player's own pick and
     * changes the prompt. The second tap stores the guess, marks the chosen button and reveals
     * Next. Any later tap on the same question does nothing, because both flags are already set.
     */
    private void recordAnswer(String answer) {

        if (!ownAnswerSent) {

            ownAnswerSent = true;

            // Skipping the comma for the first entry keeps split(",") aligned with question
            // numbers. For example, question 1 picks "2" and question 2 picks "1" give "2,1",
            // which splits to index 0 = "2" and index 1 = "1".
            if (myAnswers.equalsIgnoreCase("")) {
                myAnswers = answer;
            } else {
                myAnswers = myAnswers + "," + answer;
            }

            questionText.setText(getString(R.string.guess_opponents_answer));

        } else if (!opponentAnswerSent) {

            opponentAnswerSent = true;

            if (opponentGuesses.equalsIgnoreCase("")) {
                opponentGuesses = answer;
            } else {
                opponentGuesses = opponentGuesses + "," + answer;
            }

            // Only the guess gets a visible selected state. The player's own pick leaves both
            // option buttons as they were.
            if (answer.equalsIgnoreCase("1")) {
                if (findViewById(R.id.buttonSelectOption1).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.buttonSelectOption1).setVisibility(View.GONE);
                }
                if (findViewById(R.id.buttonOption1Selected).getVisibility() == View.GONE) {
                    findViewById(R.id.buttonOption1Selected).setVisibility(View.VISIBLE);
                }
            } else if (answer.equalsIgnoreCase("2")) {
                if (findViewById(R.id.buttonSelectOption2).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.buttonSelectOption2).setVisibility(View.GONE);
                }
                if (findViewById(R.id.buttonOption2Selected).getVisibility() == View.GONE) {
                    findViewById(R.id.buttonOption2Selected).setVisibility(View.VISIBLE);
                }
            }

            // Next appears only after the guess, so the button cannot advance while one half of
            // the answer pair is missing.
            if (findViewById(R.id.buttonNext).getVisibility() == View.INVISIBLE) {
                findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Loads every ad used by the screen. It preloads an interstitial, fills the bottom slot with
     * either a compact native ad (when Start.nGames is 1) or a banner, and, when Start.bigNewGames
     * is 1, prepares a large native ad that stays in its own placeholder until the game ends.
     */
    private void loadAds() {

        loadInterstitialAd(false, false);

        adView = (AdView) findViewById(R.id.adView);

        if (Start.nGames == 1) {

            AdLoader.Builder builder = new AdLoader.Builder(this, AppConfig.nativeAdUnitId);

            AdLoader adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {

                    FrameLayout frameLayout =
                            (FrameLayout) findViewById(R.id.fl_adplaceholder);
                    // This local NativeAdView shadows the banner field only inside this callback.
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified_h_b, null);
                    populateSmallNativeAd(nativeAd, adView);
                    // Clearing the frame first means a repeated load replaces the earlier ad
                    // instead of stacking a second one.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);

                }

            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {

                    // Fall back to the banner when the native ad fails
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // When the native ad fails to load, the banner is loaded into the same screen.
                    // Here adView is the activity's banner field.
                    adView.loadAd(adRequest);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The banner becomes visible only in its onAdLoaded callback.
                            if (adView.getVisibility() == View.GONE) {
                                adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }

            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

        } else {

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

        // The large native ad is inflated into its placeholder as soon as it loads. Whether that
        // placeholder is shown is decided later in advanceQuestion.
        if(Start.bigNewGames==1) {

            AdLoader.Builder builder = new AdLoader.Builder(this, AppConfig.nativeAdUnitId);

            AdLoader adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {

                    FrameLayout frameLayout =
                            (FrameLayout) findViewById(R.id.fl_adplaceholder_big);
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified_big, null);
                    populateBigNativeAd(nativeAd, adView);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);

                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Recorded so the game-end branch knows there is something to reveal in the
                    // large placeholder.
                    bigAdLoaded = true;
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

        }

    }

    /**
     * Resets the two-step answer state and the buttons, then moves to the next question or ends
     * the round. onPostExecute makes the first call, moving the index from 0 to 1. With 5
     * questions, calls one to five show #1 to #5, and the call after the fifth Next ends the game.
     */
    private void advanceQuestion() {

        ownAnswerSent = false;

        opponentAnswerSent = false;

        questionText.setText(getString(R.string.select_your_answer));

        // Restores the button state that recordAnswer changed: selected markers hidden, option
        // buttons shown and Next hidden again.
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

        if (findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE) {
            findViewById(R.id.buttonNext).setVisibility(View.INVISIBLE);
        }

        currentQuestionIndex = currentQuestionIndex + 1;

        if (currentQuestionIndex <= questionCount) {

            questionNumberText.setText("#" + currentQuestionIndex);

            // The display number counts from 1 while the arrays start at 0, so question #3 reads
            // index 2.
            option1Text.setText(option1Texts[currentQuestionIndex - 1]);

            option2Text.setText(option2Texts[currentQuestionIndex - 1]);

        } else {

            // Marked before anything else so that back navigation skips the exit dialog from this
            // point on.
            gameOver = true;

            if (findViewById(R.id.linearLayoutQuestions).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutQuestions).setVisibility(View.GONE);
            }

            // The interstitial is shown at once if preloaded. Otherwise it is loaded now and shown
            // when it arrives, without starting any further preload.
            if(Start.showAdDelay==1) {

                if(interstitialAd != null) {
                    interstitialAd.show(this);
                } else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest,
                            new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    interstitialAd = null;
                                }
                                @Override
                                public void onAdLoaded(InterstitialAd ad) {
                                    interstitialAd = ad;
                                    interstitialAd.show(GuessAnswer.this);
                                }
                            });
                }

                // Hides the compact slot and the banner and reveals the large native ad, but only
                // if that ad actually loaded.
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

            // The creator answers before the opponent has played, so there is nothing to score.
            // Their picks and guesses are only sent to the server.
            if (startNewGame.equalsIgnoreCase("1")) {

                waitForTurnText.setText(getString(R.string.wait_for_opponents_turn));

                if (findViewById(R.id.linearLayoutResultUser1).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutResultUser1).setVisibility(View.VISIBLE);
                }

                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    new SendUser1ResultTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
                }

            } else if (startNewGame.equalsIgnoreCase("0")) {

                // Each split has one entry per answered question. The loops below index both
                // arrays up to questionCount, so both strings must hold that many entries.
                String[] myAnswersSplit = myAnswers.split(",");
                String[] opponentGuessesSplit = opponentGuesses.split(",");

                // user1Correct counts this player's own answers that equal the server's
                // opponent_answer for the same question.
                for (int i = 0; i < questionCount; i++) {
                    if (myAnswersSplit[i].equalsIgnoreCase(opponentAnswers[i])) {
                        user1Correct = user1Correct + 1;
                    }
                }

                // user2Correct counts this player's guesses that equal the server's
                // own_answer for the same question.
                for (int i = 0; i < questionCount; i++) {
                    if (opponentGuessesSplit[i].equalsIgnoreCase(ownAnswers[i])) {
                        user2Correct = user2Correct + 1;
                    }
                }

                // user2Correct is the figure shown as this player's score and sent as
                // user_2_correct. A higher value shows "you won", e.g. 4 against 3. Equal counts
                // show a draw.
                if (user2Correct > user1Correct) {
                    resultText.setTextColor(Color.parseColor("#4CAF50"));
                    resultText.setText(getString(R.string.you_won));
                } else if (user2Correct < user1Correct) {
                    resultText.setTextColor(Color.parseColor("#F44336"));
                    resultText.setText(getString(R.string.you_lost));
                } else {
                    resultText.setTextColor(Color.parseColor("#2196F3"));
                    resultText.setText(getString(R.string.drawn));
                }

                opponentUsernameText.setText(opponentUsername);
                // Shows user2Correct as this player's score and user1Correct as the opponent's.
                // The win, loss or draw text above uses the same two counts.
                userScoreText.setText(user2Correct + "");
                opponentScoreText.setText(user1Correct + "");

                if (findViewById(R.id.linearLayoutResultUser2).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutResultUser2).setVisibility(View.VISIBLE);
                }

                // Sending the result is also what enables Rematch, through SendUser2ResultTask's
                // onPostExecute.
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    new SendUser2ResultTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    /**
     * After the round ends, back returns straight to Game. During the round it asks for
     * confirmation through ExitDialog.
     */
    @Override
    public void onBackPressed() {

        if (gameOver) {

            Intent i = new Intent(getApplicationContext(), Game.class);
            startActivity(i);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            finish();

        } else {
            new ExitDialog(this).show();
        }

    }

    /**
     * The dialog is a non-static inner class, so the startActivity, overridePendingTransition and
     * finish calls in its listeners act on the enclosing activity.
     */
    private class ExitDialog extends Dialog {

        private ExitDialog(Activity a) {
            super(a);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // The title feature has to be requested before setContentView, or the dialog would
            // show a title bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_exit_game);

            Button exitButton = (Button) findViewById(R.id.buttonExit);
            Button cancelButton = (Button) findViewById(R.id.buttonCancel);
            TextView titleText = (TextView) findViewById(R.id.textViewTitle);
            TextView messageText = (TextView) findViewById(R.id.textViewText);

            // Uses the activity's fonts. onCreate assigns them before any listener can open this
            // dialog.
            titleText.setTypeface(medium);
            messageText.setTypeface(light);
            exitButton.setTypeface(light);
            cancelButton.setTypeface(light);

            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(getApplicationContext(), Game.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();

                    // The dialog is dismissed after finish, so it does not outlive the activity it
                    // belongs to.
                    ExitDialog.this.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitDialog.this.dismiss();
                }
            });

        }

    }

    /**
     * Sets up the screen. It may start the ads, picks a random gradient order, reads the stored
     * identity, starts either the create or the fetch request, binds views and fonts, starts the
     * loading dots and wires every button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guess_answer);

        // Ads load only when Start.showAdDelay is 1. advanceQuestion checks the same flag before
        // touching any ad view.
        if(Start.showAdDelay == 1) {
            loadAds();
        }

        View backgroundView = findViewById(R.id.linearLayoutTop);
        int[] gradients= new int[] {
                R.drawable.gradient_type_1,
                R.drawable.gradient_type_2,
                R.drawable.gradient_type_3,
                R.drawable.gradient_type_4,
        };

        // Shuffle the gradients, swapping entries in place with XOR
        Random rgen = new Random();
        // The random index is drawn from 0 to i. The index != i guard matters because an XOR swap
        // of an entry with itself would set it to zero. For example, i = 3 and index = 1 exchanges
        // the entries at positions 1 and 3.
        for (int i = gradients.length-1; i > 0; i--) {
            int index = rgen.nextInt(i+1);
            if (index != i) {
                gradients[index] ^= gradients[i];
                gradients[i] ^= gradients[index];
                gradients[index] ^= gradients[i];
            }
        }

        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);

        userId = preferences.getString("u", "");
        String userAiEncrypted = preferences.getString("uaie", "");
        // Both settings default to "0" when absent. For the gradient setting, "0" means the
        // background animation runs.
        gradientSetting = preferences.getString("tocg", "0");
        mildSetting = preferences.getString("mq", "0");

        if(gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator = new BackgroundCycler(backgroundView, gradients);
            gradientAnimator.start();
        }

        // An empty stored value skips decryption. A failed decryption leaves userAi empty, and the
        // check below catches that.
        if (!userAiEncrypted.equalsIgnoreCase("")) {
            try {
                userAi = AESCrypt.decrypt("uai", userAiEncrypted);
            } catch (GeneralSecurityException e) {
                //Failed to decrypt
            }
        }

        // finish only schedules the activity to close, so the rest of onCreate still runs after
        // this.
        if (userId.equalsIgnoreCase("") || userAi.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        }

        Bundle extras = getIntent().getExtras();

        // The rematch button in this class starts a new instance with startNewGame "1" and the
        // same opponent extras.
        if (extras != null) {

            startNewGame = extras.getString("startNewGame");
            opponentAi = extras.getString("opponentAi");
            opponentUsername = extras.getString("opponentUsername");

            // "0" loads an existing game by its id. Any other value creates a new game, although
            // advanceQuestion only ends rounds for "1" and "0".
            if (startNewGame.equalsIgnoreCase("0")) {

                gameId = extras.getString("gameId");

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
            Toast.makeText(getApplicationContext(), "Error. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
        }

        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        TextView guessAnswerText = (TextView) findViewById(R.id.textViewGuessAnswer);
        questionNumberText = (TextView) findViewById(R.id.textViewCurrentQuestionNumber);
        TextView wouldYouRatherText = (TextView) findViewById(R.id.textViewWouldYouRather);
        option1Text = (TextView) findViewById(R.id.textViewOption1);
        TextView orText = (TextView) findViewById(R.id.textViewOr);
        option2Text = (TextView) findViewById(R.id.textViewOption2);
        questionText = (TextView) findViewById(R.id.textViewQuestion);
        resultText = (TextView) findViewById(R.id.textViewResultText);
        resultUser1Text = (TextView) findViewById(R.id.textViewResultUser1);
        resultUser2Text = (TextView) findViewById(R.id.textViewResultUser2);
        waitForTurnText = (TextView) findViewById(R.id.textViewWaitForTurn);
        TextView userText = (TextView) findViewById(R.id.textViewUser);
        userScoreText = (TextView) findViewById(R.id.textViewUserScore);
        opponentUsernameText = (TextView) findViewById(R.id.textViewUsernameOpponent);
        opponentScoreText = (TextView) findViewById(R.id.textViewOpponentScore);
        selectOption1Button = (Button) findViewById(R.id.buttonSelectOption1);
        selectOption2Button = (Button) findViewById(R.id.buttonSelectOption2);
        option1SelectedButton = (Button) findViewById(R.id.buttonOption1Selected);
        option2SelectedButton = (Button) findViewById(R.id.buttonOption2Selected);
        Button nextButton = (Button) findViewById(R.id.buttonNext);
        Button rematchButton = (Button) findViewById(R.id.buttonRematch);
        Button returnUser1Button = (Button) findViewById(R.id.buttonReturnUser1);
        Button returnUser2Button = (Button) findViewById(R.id.buttonReturnUser2);
        final TextView loadingDot1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingDot2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingDot3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingDot4 = (TextView) findViewById(R.id.textViewLoading4);

        // Fonts are assigned here. The ad populate methods and ExitDialog read these fields later.
        light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        guessAnswerText.setTypeface(light);
        questionNumberText.setTypeface(light);
        wouldYouRatherText.setTypeface(light);
        option1Text.setTypeface(light);
        orText.setTypeface(light);
        option2Text.setTypeface(light);
        questionText.setTypeface(light);
        resultText.setTypeface(light);
        resultUser1Text.setTypeface(medium);
        resultUser2Text.setTypeface(medium);
        waitForTurnText.setTypeface(light);
        userText.setTypeface(light);
        userScoreText.setTypeface(light);
        opponentUsernameText.setTypeface(light);
        opponentScoreText.setTypeface(light);
        selectOption1Button.setTypeface(light);
        selectOption2Button.setTypeface(light);
        option1SelectedButton.setTypeface(light);
        option2SelectedButton.setTypeface(light);
        nextButton.setTypeface(light);
        rematchButton.setTypeface(light);
        returnUser1Button.setTypeface(light);
        returnUser2Button.setTypeface(light);

        // Created on the main thread, so each posted run updates the views on that thread.
        final Handler handler = new Handler();

        // Loading indicator: fills one dot every 400 ms, then clears
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Step 0 clears all four dots, and steps 1 to 4 fill one more dot each.
                if(animationStep==0) {

                    loadingDot1.setText("");
                    loadingDot2.setText("");
                    loadingDot3.setText("");
                    loadingDot4.setText("");

                } else if(animationStep==1) {

                    loadingDot1.setText("•");

                } else if(animationStep==2) {

                    loadingDot2.setText("•");

                } else if(animationStep==3) {

                    loadingDot3.setText("•");

                } else if(animationStep==4) {

                    loadingDot4.setText("•");

                }

                // The step wraps after 4, so one full cycle is five ticks, 2000 ms at 400 ms per
                // tick.
                animationStep++;
                if(animationStep>4) {
                    animationStep = 0;
                }

                // Reposting stops once the activity is destroyed, which ends the loop.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fade runs on the back button itself as tap feedback. It does not depend on
                // the navigation that follows.
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(anim);

                if (gameOver) {

                    Intent i = new Intent(getApplicationContext(), Game.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();

                } else {

                    new ExitDialog(GuessAnswer.this).show();

                }
            }
        });

        // Both option buttons go through recordAnswer, which decides from its flags whether a tap
        // is the player's pick or the guess.
        selectOption1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordAnswer("1");
            }
        });

        selectOption2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordAnswer("2");
            }
        });

        // Next is visible only after a guess, so each tap completes exactly one question.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceQuestion();
            }
        });

        returnUser1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), Game.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();

            }
        });

        returnUser2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), Game.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();

            }
        });

        // A rematch opens a fresh instance in the creating role against the same opponent. It is
        // blocked until the second player's result has been accepted.
        rematchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rematchAllowed) {

                    Intent i = new Intent(getApplicationContext(), GuessAnswer.class);
                    i.putExtra("startNewGame", "1");
                    i.putExtra("opponentAi", opponentAi);
                    i.putExtra("opponentUsername", opponentUsername);
                    startActivity(i);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_wait_for_result_to_be_sent), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * The same setting test as in onCreate, so stop is only called on an animator that was
     * created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator.stop();
        }
    }

    /**
     * Fetches an existing game, sending this player as user_ai_2 and the opponent as user_ai_1. It
     * reads every question's two options plus the stored own_answer and opponent_answer. The
     * result and message fields carry the outcome from doInBackground to onPostExecute.
     */
    class FetchGameTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 if the request or parsing throws before the result is read, and onPostExecute
         * treats 0 as a failure.
         */
        int result = 0;
        String message = "";

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject json = new JSONObject();

                json.accumulate("user_ai_2", userAi);
                json.accumulate("user_ai_1", opponentAi);
                json.accumulate("game_id", gameId);
                String postData = json.toString();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        AppConfig.baseUrl + "a_get_guess_answer.php");
                StringEntity se = new StringEntity(postData, "utf-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                // Lines are read and appended without separators. That is harmless for a JSON
                // body, since newlines between tokens are not needed.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                String json_string = sb.toString();

                JSONObject jObj = new JSONObject(json_string);
                result = jObj.getInt("result");
                message = jObj.getString("message");

                if (result == 1) {

                    JSONArray jArray = jObj.getJSONArray("questions");
                    // Sets questionCount and all four arrays before onPostExecute, and therefore
                    // before the first advanceQuestion reads them.
                    questionCount = jArray.length();

                    option1Texts = new String[questionCount];
                    option2Texts = new String[questionCount];
                    ownAnswers = new String[questionCount];
                    opponentAnswers = new String[questionCount];

                    for (int i = 0; i < questionCount; i++) {
                        JSONObject object = jArray.getJSONObject(i);

                        option1Texts[i] = object.getString("option_1");
                        option2Texts[i] = object.getString("option_2");
                        // The scoring in advanceQuestion compares myAnswers with opponentAnswers
                        // and the guesses with ownAnswers, position by position.
                        ownAnswers[i] = object.getString("own_answer");
                        opponentAnswers[i] = object.getString("opponent_answer");
                    }

                }

            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {

            // A non-empty server message is shown even on success. Then the first question appears
            // and the loading dots are swapped for the question layout.
            if (result == 1) {

                if (!message.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                advanceQuestion();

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
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                // With loading failed, gameOver lets back leave without the exit dialog.
                gameOver = true;

            }

        }
    }

    /**
     * Creates a new game against opponentAi, sending the mild setting, and receives a game_id plus
     * the questions. Only the two option texts are read, because no answers exist yet.
     */
    class CreateGameTask extends AsyncTask<String, String, String> {
        int result = 0;
        String message = "";

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject json = new JSONObject();

                json.accumulate("user_ai", userAi);
                json.accumulate("opponent_ai", opponentAi);
                json.accumulate("game_name", "guess_answer");
                json.accumulate("mild", mildSetting);
                String postData = json.toString();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        AppConfig.baseUrl + "a_new_guess_answer.php");
                StringEntity se = new StringEntity(postData, "utf-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                String json_string = sb.toString();

                JSONObject jObj = new JSONObject(json_string);
                result = jObj.getInt("result");
                message = jObj.getString("message");

                if (result == 1) {

                    // Stored for SendUser1ResultTask, which sends it back with this player's
                    // answers at the end of the round.
                    gameId = jObj.getString("game_id");

                    JSONArray jArray = jObj.getJSONArray("questions");
                    questionCount = jArray.length();

                    option1Texts = new String[questionCount];
                    option2Texts = new String[questionCount];

                    for (int i = 0; i < questionCount; i++) {
                        JSONObject object = jArray.getJSONObject(i);

                        option1Texts[i] = object.getString("option_1");
                        option2Texts[i] = object.getString("option_2");
                    }

                }

            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {

            if (result == 1) {

                if (!message.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                advanceQuestion();

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutQuestions).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutQuestions).setVisibility(View.VISIBLE);
                }

            } else {

                // On failure the loading block is made INVISIBLE, an error message is shown and
                // gameOver is set, just as in the fetch path.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.INVISIBLE);
                }

                if (message.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                gameOver = true;

            }

        }
    }

    /**
     * Sends the creator's picks and guesses as the two comma-joined strings, together with
     * finished "1". Success changes nothing on screen, and any result other than 1, including a
     * thrown exception, shows the cannot-send message.
     */
    class SendUser1ResultTask extends AsyncTask<String, String, String> {
        int result = 0;

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject json = new JSONObject();

                json.accumulate("user_ai", userAi);
                json.accumulate("game_id", gameId);
                json.accumulate("finished", "1");
                // Both values are sent as single strings in the "2,1,1" form built by
                // recordAnswer, not as JSON arrays.
                json.accumulate("user_1_answers", myAnswers);
                json.accumulate("user_1_opponent_answers", opponentGuesses);
                String postData = json.toString();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        AppConfig.baseUrl + "a_send_guess_answer_result_user_1.php");
                StringEntity se = new StringEntity(postData, "utf-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                String json_string = sb.toString();

                JSONObject jObj = new JSONObject(json_string);
                result = jObj.getInt("result");

            } catch (JSONException e) {
            } catch (IOException e) {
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
     * Sends this player's answers and guesses together with both computed scores. user1Correct
     * goes out as user_1_correct and user2Correct as user_2_correct.
     */
    class SendUser2ResultTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 unless the server replies with a parsable result, and onPostExecute checks it.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject json = new JSONObject();

                // Identifies both players, with the opponent as user_ai_1, which matches the
                // fields FetchGameTask sent when loading this game.
                json.accumulate("user_ai_1", opponentAi);
                json.accumulate("user_ai_2", userAi);
                json.accumulate("game_id", gameId);
                json.accumulate("finished", "1");
                json.accumulate("user_2_answers", myAnswers);
                json.accumulate("user_2_opponent_answers", opponentGuesses);
                json.accumulate("user_1_correct", user1Correct + "");
                json.accumulate("user_2_correct", user2Correct + "");
                String postData = json.toString();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        AppConfig.baseUrl + "a_send_guess_answer_result_user_2.php");
                StringEntity se = new StringEntity(postData, "utf-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                String json_string = sb.toString();

                JSONObject jObj = new JSONObject(json_string);
                result = jObj.getInt("result");

            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {

            // This is the only place rematchAllowed becomes true. The user 1 task only reports a
            // failed send, so Rematch works only after a user 2 result is accepted with result 1.
            if (result == 1) {
                rematchAllowed = true;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection_cant_send_result), Toast.LENGTH_SHORT).show();
            }

        }
    }

}
