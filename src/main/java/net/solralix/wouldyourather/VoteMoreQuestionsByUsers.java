/*
 * Runs the voting screen for player-written would-you-rather questions. It keeps a fixed-size
 * queue of prefetched questions in parallel arrays and shows slot 0. On each vote it updates the
 * local tallies, draws percentage bars, posts the vote and saves the encrypted list of voted ids.
 * Moving on shifts every array left by one slot, blanks the last slot and asks the server for as
 * many questions as there are empty slots, excluding every id already voted on or queued. Static
 * counters in Start decide when interstitial ads and rating prompts appear, and SharedPreferences
 * keep ids, gender, settings and prompt state across launches. Inner dialogs and AsyncTasks handle
 * rating, feedback, reporting, language choice and the JSON POST requests.
 */
package net.solralix.wouldyourather;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import com.scottyab.aescrypt.AESCrypt;
import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.MessageDialog;
import net.solralix.wouldyourather.network.ShareQuestionDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All inner dialogs and tasks share this activity's instance fields. The tasks read userId,
 * userAiId, gender, languageCode and the queue arrays directly instead of taking them as
 * parameters, so a task sees whatever value a field holds when its background work runs, not when
 * it was created.
 */
public class VoteMoreQuestionsByUsers extends Activity {
    /**
     * questionLoaded is true once slot 0 holds a question on screen; the startup retries and
     * LoadMultipleQuestionsTask.onPostExecute both check it. gradientApplied tells
     * applyBackgroundGradient that an animator exists to stop. returnedFromRating marks a trip to
     * the store from the inline rate panel so onRestart can undo that panel. resultAnimating
     * blocks a second star rating until resetRatingStars clears it.
     */
    private boolean questionLoaded, gradientApplied, returnedFromRating, resultAnimating;
    private ImageButton nextQuestionButton, selectedOption1Button, selectedOption2Button;
    /**
     * votedIds is the plain comma-separated list of ids voted on, and votedIdsStored is its
     * encrypted form saved under "vq". votedIdsCsv starts as votedIds but also gains every id
     * placed in the queue, so it is the exclusion list sent with each fetch. selectedOption is
     * "option_1" or "option_2" after a vote; it is sent to the server and to the comments screen.
     */
    private String userId, userAiId, gender, selectedOption, questionId, questionNumber, option1Label, option2Label, votedIds, votedIdsStored, votedIdsCsv;
    /**
     * Parallel arrays of length Start.questionsToGet that form the question queue. Index i of
     * every array describes the same question, slot 0 is the one on screen, and an empty string in
     * questionIds marks a free slot. Every shift or fill must touch all ten arrays together, or
     * the labels and tallies of different questions get mixed.
     */
    private String[] questionIds, questionNumbers, option1Labels, option2Labels;
    private int[] option1MenVotesList, option1WomenVotesList, option1OtherVotesList;
    private int[] option2MenVotesList, option2WomenVotesList, option2OtherVotesList;
    /**
     * Vote tallies of the question on screen, copied from slot 0 of the arrays. A vote increments
     * one of them locally, so showResults can include the user's own vote without waiting for the
     * server.
     */
    private int option1MenVotes, option1WomenVotes, option1OtherVotes, option2MenVotes, option2WomenVotes, option2OtherVotes;
    private Button orButton, languageButton;
    private TextView option1Text, option2Text, option1ResultText, option2ResultText, resultPercentText, option1PercentText, option1MenText, option1WomenText, option1OtherText;
    private TextView option2PercentText, option2MenText, option2WomenText, option2OtherText, totalVotesText, rtsText, option1MenPercentText, option1WomenPercentText, option1OtherPercentText;
    private TextView option2MenPercentText, option2WomenPercentText, option2OtherPercentText, infoTitleSmall, infoTitleBig, infoTextBig;
    private ProgressBar resultProgressBar, option1MenProgressBar, option1WomenProgressBar, option1OtherProgressBar, option2MenProgressBar, option2WomenProgressBar, option2OtherProgressBar;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackgroundCycler gradientAnimator;
    private ImageView rate1StarImage, rate2StarsImage, rate3StarsImage, rate4StarsImage, rate5StarsImage, infoImageSmall, infoImageBig;
    /**
     * loadingDotIndex cycles from 0 to 4 for the loading animation. votesSincePrompt counts votes
     * since the last rating prompt and is persisted under "spc". ratingPromptState mirrors the "r"
     * preference: 1 and 2 stop all further prompts, while 3 lets them continue.
     */
    private int loadingDotIndex, votesSincePrompt, ratingPromptState;
    /**
     * imageUrl, title, text, url and packageName describe the optional info box filled by
     * LoadQuestionInfoTask, and AddClickTask sends them again on a click. gradientPref, mildPref
     * and languageCode cache preference values. feedbackText carries the text from FeedbackDialog
     * to SendFeedbackTask.
     */
    private String imageUrl, title, text, url, packageName, gradientPref, feedbackText, mildPref, languageCode;
    private Typeface lightTypeface;
    private AdView adView;
    private LanguageAdapter languageAdapter;
    /**
     * Holds at most one preloaded interstitial. loadInterstitialAd's callback sets it, and it is
     * cleared on a failed load or after a shown ad is dismissed. When it is null, the ad paths
     * load a fresh ad and show it as soon as it arrives.
     */
    private InterstitialAd interstitialAd;


    /**
     * Sizes the queue arrays from Start.questionsToGet when the activity object is constructed.
     * That static value must already be set by then and must not change while this screen lives,
     * because every loop uses it as its bound. String fields start empty rather than null because
     * the code compares them against an empty string with equalsIgnoreCase.
     */
    public VoteMoreQuestionsByUsers() {
        userId = gender = selectedOption = questionId = questionNumber = option1Label = option2Label = "";
        questionIds = new String[Start.questionsToGet];
        questionNumbers = new String[Start.questionsToGet];
        option1Labels = new String[Start.questionsToGet];
        option2Labels = new String[Start.questionsToGet];
        option1MenVotesList = new int[Start.questionsToGet];
        option1WomenVotesList = new int[Start.questionsToGet];
        option1OtherVotesList = new int[Start.questionsToGet];
        option2MenVotesList = new int[Start.questionsToGet];
        option2WomenVotesList = new int[Start.questionsToGet];
        option2OtherVotesList = new int[Start.questionsToGet];
        questionLoaded = false;
        votedIds = votedIdsStored = votedIdsCsv = "";
        loadingDotIndex = 0;
        votesSincePrompt = 0;
        ratingPromptState = 0;
        returnedFromRating = resultAnimating = false;
        imageUrl = title = text = url = packageName = userAiId = gradientPref = feedbackText = mildPref = languageCode = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vote_more_questions_by_users);
        // Starts loading an interstitial before anything else, so one is likely cached by the time
        // the first ad threshold is reached. Both flags are false, so the ad is only stored, not
        // shown.
        loadInterstitialAd(false, false);

        // instantiate preferences
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Other screens of the app share the keys "u", "uaie", "vq", "g", "spc", "r" and "mq", so
        // renaming one here breaks the hand-off. Missing values fall back to the empty string or
        // 0, and "mq" falls back to "0".
        userId = prefs.getString("u", "");
        String userAiIdEnc = prefs.getString("uaie", "");
        votedIdsStored = prefs.getString("vq", ""); // encrypted
        gender = prefs.getString("g", "");
        votesSincePrompt = prefs.getInt("spc", 0);
        ratingPromptState = prefs.getInt("r", 0);
        mildPref = prefs.getString("mq", "0"); // not encrypted

        // Reads the "tocg" preference and starts the background animator on the top layout, which
        // setContentView has already inflated.
        applyBackgroundGradient();
        // decrypt values
        if (!votedIdsStored.equalsIgnoreCase("")) {
            try {
                votedIds = AESCrypt.decrypt("v", votedIdsStored);
            } catch (GeneralSecurityException e) {
            }
        }
        // userAiId is stored only in encrypted form. If decryption fails it stays empty, and the
        // check below then closes the screen.
        if (!userAiIdEnc.equalsIgnoreCase("")) { // userAiIdEnc encrypted
            try {
                userAiId = AESCrypt.decrypt("uai", userAiIdEnc);
            } catch (GeneralSecurityException e) {
            }
        }

        // Both ids are required. userId is used for fetching and voting; userAiId is used for
        // rating, reporting, feedback and ad reports.
        if (userId.equalsIgnoreCase("") || userAiId.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        }

        // Seeds the exclusion list with every id already voted on. Queued ids are later added to
        // votedIdsCsv but never to votedIds, so only real votes are persisted.
        votedIdsCsv = votedIds;
        // Expands the stored one-letter gender into the words that pick which tally a vote
        // increments; the same word is sent as VoteTask's gender field. Any other stored value is
        // left as it is and matches none of the three tallies, so the vote then changes no local
        // count.
        if (gender.equalsIgnoreCase("m")) {
            gender = "men";
        }
        if (gender.equalsIgnoreCase("w")) {
            gender = "women";
        }
        if (gender.equalsIgnoreCase("o")) {
            gender = "other";
        }

        // Generates and stores a random UUID as userId when none was saved.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            prefsEditor.putString("u", userId);
            prefsEditor.apply();
        }

        // Fills every slot with empty strings and zeros, so the empty-slot tests and
        // equalsIgnoreCase calls in LoadMultipleQuestionsTask never meet a null element.
        for (int i = 0; i < Start.questionsToGet; i++) {
            questionIds[i] = "";
            questionNumbers[i] = "";
            option1Labels[i] = "";
            option2Labels[i] = "";
            option1MenVotesList[i] = 0;
            option1WomenVotesList[i] = 0;
            option1OtherVotesList[i] = 0;
            option2MenVotesList[i] = 0;
            option2WomenVotesList[i] = 0;
            option2OtherVotesList[i] = 0;
        }
        // First request for questions. With every slot empty, it asks the server for
        // Start.questionsToGet questions.
        fetchMoreQuestions();


        // Fetches the optional info box. Its onPostExecute also starts loadAds, so without a
        // connection neither the box nor the ads load on this visit.
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            new LoadQuestionInfoTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
        // retry loading questions if none has arrived yet
        final Handler firstRetryHandler = new Handler();
        // Three retries at 2, 7 and 12 seconds after start, each skipped once questionLoaded is
        // true. Overlapping fetches can return the same question, and the slot search in
        // LoadMultipleQuestionsTask drops an id already queued in an earlier slot.
        firstRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!questionLoaded) {
                    fetchMoreQuestions();
                }
            }
        }, 2000);
        final Handler secondRetryHandler = new Handler();
        secondRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!questionLoaded) {
                    fetchMoreQuestions();
                }
            }
        }, 7000);
        final Handler thirdRetryHandler = new Handler();
        thirdRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!questionLoaded) {
                    fetchMoreQuestions();
                }
            }
        }, 12000);


        ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        ImageButton shareButton = (ImageButton) findViewById(R.id.imageButtonShare);
        ImageButton commentsButton = (ImageButton) findViewById(R.id.imageButtonComments);
        ImageButton closeSmallButton = (ImageButton) findViewById(R.id.imageButtonCloseSmall);
        ImageButton closeBigButton = (ImageButton) findViewById(R.id.imageButtonCloseBig);
        ImageButton infoButton = (ImageButton) findViewById(R.id.imageButtonInfo);
        infoImageSmall = (ImageView) findViewById(R.id.imageViewInfoSmall);
        infoImageBig = (ImageView) findViewById(R.id.imageViewInfoBig);
        LinearLayout option1Layout = (LinearLayout) findViewById(R.id.linearLayoutBlueOption);
        LinearLayout option2Layout = (LinearLayout) findViewById(R.id.linearLayoutRedOption);
        LinearLayout nextQuestionLayout = (LinearLayout) findViewById(R.id.linearLayoutNextQuestion);
        option1Text = (TextView) findViewById(R.id.textViewOption1);
        option2Text = (TextView) findViewById(R.id.textViewOption2);
        option1ResultText = (TextView) findViewById(R.id.textViewOption1Result);
        option2ResultText = (TextView) findViewById(R.id.textViewOption2Result);
        Button nextQuestionButtonAlreadyVoted = (Button) findViewById(R.id.buttonNextAlreadyVoted);
        nextQuestionButton = (ImageButton) findViewById(R.id.imageButtonNextQuestion);
        selectedOption1Button = (ImageButton) findViewById(R.id.imageButtonSelectedOption1);
        selectedOption2Button = (ImageButton) findViewById(R.id.imageButtonSelectedOption2);
        Button rateRtsButton = (Button) findViewById(R.id.buttonRateRTS);
        Button nextQuestionRtsButton = (Button) findViewById(R.id.buttonNextQuestionRTS);
        TextView wouldYouRatherText = (TextView) findViewById(R.id.textViewWouldYouRather);
        resultPercentText = (TextView) findViewById(R.id.textViewResultProgressBar);
        option1PercentText = (TextView) findViewById(R.id.textViewOption1Percentage);
        option1MenText = (TextView) findViewById(R.id.textViewOption1ResultMen);
        option1WomenText = (TextView) findViewById(R.id.textViewOption1ResultWomen);
        option1OtherText = (TextView) findViewById(R.id.textViewOption1ResultOther);
        option2PercentText = (TextView) findViewById(R.id.textViewOption2Percentage);
        option2MenText = (TextView) findViewById(R.id.textViewOption2ResultMen);
        option2WomenText = (TextView) findViewById(R.id.textViewOption2ResultWomen);
        option2OtherText = (TextView) findViewById(R.id.textViewOption2ResultOther);
        totalVotesText = (TextView) findViewById(R.id.textViewTotalVotes);
        rtsText = (TextView) findViewById(R.id.textViewRTS);
        option1MenPercentText = (TextView) findViewById(R.id.textViewResultProgressBarMenOption1);
        option1WomenPercentText = (TextView) findViewById(R.id.textViewResultProgressBarWomenOption1);
        option1OtherPercentText = (TextView) findViewById(R.id.textViewResultProgressBarOtherOption1);
        option2MenPercentText = (TextView) findViewById(R.id.textViewResultProgressBarMenOption2);
        option2WomenPercentText = (TextView) findViewById(R.id.textViewResultProgressBarWomenOption2);
        option2OtherPercentText = (TextView) findViewById(R.id.textViewResultProgressBarOtherOption2);
        infoTitleSmall = (TextView) findViewById(R.id.textViewInfoTitleSmall);
        infoTitleBig = (TextView) findViewById(R.id.textViewInfoTitleBig);
        infoTextBig = (TextView) findViewById(R.id.textViewInfoTextBig);
        // The four loading views are final locals because the dot Runnable below captures them.
        final TextView loadingText1 = (TextView) findViewById(R.id.textViewLoading1), loadingText2 = (TextView) findViewById(R.id.textViewLoading2), loadingText3 = (TextView) findViewById(R.id.textViewLoading3), loadingText4 = (TextView) findViewById(R.id.textViewLoading4);
        resultProgressBar = (ProgressBar) findViewById(R.id.progressBarResult);
        option1MenProgressBar = (ProgressBar) findViewById(R.id.progressBarResultMenOption1);
        option1WomenProgressBar = (ProgressBar) findViewById(R.id.progressBarResultWomenOption1);
        option1OtherProgressBar = (ProgressBar) findViewById(R.id.progressBarResultOtherOption1);
        option2MenProgressBar = (ProgressBar) findViewById(R.id.progressBarResultMenOption2);
        option2WomenProgressBar = (ProgressBar) findViewById(R.id.progressBarResultWomenOption2);
        option2OtherProgressBar = (ProgressBar) findViewById(R.id.progressBarResultOtherOption2);
        TextView rateQuestionText = (TextView) findViewById(R.id.textViewRateQuestion);
        rate1StarImage = (ImageView) findViewById(R.id.imageViewRate1Star);
        rate2StarsImage = (ImageView) findViewById(R.id.imageViewRate2Stars);
        rate3StarsImage = (ImageView) findViewById(R.id.imageViewRate3Stars);
        rate4StarsImage = (ImageView) findViewById(R.id.imageViewRate4Stars);
        rate5StarsImage = (ImageView) findViewById(R.id.imageViewRate5Stars);
        orButton = (Button) findViewById(R.id.buttonOr);
        Button reportButton = (Button) findViewById(R.id.buttonReportQuestion);
        languageButton = (Button) findViewById(R.id.buttonLanguage);

        // Both typefaces are loaded from assets once here. lightTypeface is also used later by
        // native ads, the language list and the report progress dialog, so it must be assigned
        // before any of those run.
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        final Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        option1Text.setTypeface(lightTypeface);
        option2Text.setTypeface(lightTypeface);
        option1ResultText.setTypeface(lightTypeface);
        option2ResultText.setTypeface(lightTypeface);
        nextQuestionButtonAlreadyVoted.setTypeface(lightTypeface);
        rateRtsButton.setTypeface(lightTypeface);
        nextQuestionRtsButton.setTypeface(lightTypeface);
        resultPercentText.setTypeface(lightTypeface);
        option1PercentText.setTypeface(lightTypeface);
        option1MenText.setTypeface(lightTypeface);
        option1WomenText.setTypeface(lightTypeface);
        option1OtherText.setTypeface(lightTypeface);
        option2PercentText.setTypeface(lightTypeface);
        option2MenText.setTypeface(lightTypeface);
        option2WomenText.setTypeface(lightTypeface);
        option2OtherText.setTypeface(lightTypeface);
        totalVotesText.setTypeface(lightTypeface);
        rtsText.setTypeface(lightTypeface);
        option1MenPercentText.setTypeface(lightTypeface);
        option1WomenPercentText.setTypeface(lightTypeface);
        option1OtherPercentText.setTypeface(lightTypeface);
        option2MenPercentText.setTypeface(lightTypeface);
        option2WomenPercentText.setTypeface(lightTypeface);
        option2OtherPercentText.setTypeface(lightTypeface);
        infoTitleSmall.setTypeface(lightTypeface);
        infoTitleBig.setTypeface(regularTypeface);
        infoTextBig.setTypeface(lightTypeface);
        wouldYouRatherText.setTypeface(lightTypeface);
        loadingText1.setTypeface(lightTypeface);
        loadingText2.setTypeface(lightTypeface);
        loadingText3.setTypeface(lightTypeface);
        loadingText4.setTypeface(lightTypeface);
        rateQuestionText.setTypeface(lightTypeface);
        orButton.setTypeface(lightTypeface);
        reportButton.setTypeface(lightTypeface);
        languageButton.setTypeface(lightTypeface);

        // Must run after languageButton and orButton have been looked up, because it sets their
        // text.
        setupLanguageAndTutorial();

        // animated loading dots
        final Handler handler = new Handler();
        // Redraws the loading dots every 400 ms. Index 0 clears all four views, and indexes 1 to 4
        // each add one more dot before the index wraps. A full cycle is blank, then one, two,
        // three and four dots, over two seconds. The Runnable reschedules itself until the
        // activity is destroyed, which ends the loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDotIndex == 0) {
                    loadingText1.setText("");
                    loadingText2.setText("");
                    loadingText3.setText("");
                    loadingText4.setText("");
                } else if (loadingDotIndex == 1) {
                    loadingText1.setText("•");
                } else if (loadingDotIndex == 2) {
                    loadingText2.setText("•");
                } else if (loadingDotIndex == 3) {
                    loadingText3.setText("•");
                } else if (loadingDotIndex == 4) {
                    loadingText4.setText("•");
                }
                loadingDotIndex++;
                if (loadingDotIndex > 4) {
                    loadingDotIndex = 0;
                }

                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(fadeInAnimation);
                finish();
            }
        });


        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
                infoButton.startAnimation(fadeInAnimation);
                showQuestionsByPlayersDialog();
            }
        });


        // Each star passes its position, so tapping the third star rates 3 and colours stars 1 to
        // 3.
        rate1StarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateQuestion(1);
            }
        });

        rate2StarsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateQuestion(2);
            }
        });

        rate3StarsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateQuestion(3);
            }
        });

        rate4StarsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateQuestion(4);
            }
        });

        rate5StarsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateQuestion(5);
            }
        });


        // Passes the questionId current at the moment of the tap. The dialog keeps its own copy,
        // so moving to another question while it is open does not change which question is
        // reported.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ReportQuestionDialog(VoteMoreQuestionsByUsers.this, questionId).show();
            }
        });


        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LanguagePickerDialog(VoteMoreQuestionsByUsers.this).show();
            }
        });


        // The info image, titles and text all open url with ACTION_VIEW and record the click with
        // AddClickTask. With an empty url these taps do nothing.
        infoImageSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!url.equalsIgnoreCase("")) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    infoImageSmall.startAnimation(fadeInAnimation);
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                    new AddClickTask().execute();
                }
            }
        });


        infoTitleSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!url.equalsIgnoreCase("")) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    infoTitleSmall.startAnimation(fadeInAnimation);
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                    new AddClickTask().execute();
                }
            }
        });


        infoImageBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!url.equalsIgnoreCase("")) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    infoImageBig.startAnimation(fadeInAnimation);
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                    new AddClickTask().execute();
                }
            }
        });


        infoTitleBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!url.equalsIgnoreCase("")) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    infoTitleBig.startAnimation(fadeInAnimation);
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                    new AddClickTask().execute();
                }
            }
        });


        infoTextBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!url.equalsIgnoreCase("")) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    infoTextBig.startAnimation(fadeInAnimation);
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                    new AddClickTask().execute();
                }
            }
        });


        // Closing hides the small box only for this activity instance; LoadQuestionInfoTask can
        // show it again on the next visit.
        closeSmallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                closeSmallButton.startAnimation(fadeInAnimation);
                if (findViewById(R.id.linearLayoutTopSmall).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutTopSmall).setVisibility(View.GONE);
                }
            }
        });


        closeBigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                closeBigButton.startAnimation(fadeInAnimation);
                if (findViewById(R.id.linearLayoutTopBig).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutTopBig).setVisibility(View.GONE);
                }
            }
        });


        // Passes each option's total across its three gender tallies as a string, for example 4 +
        // 2 + 1 gives "7". After a vote, these totals include the user's own vote.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                shareButton.startAnimation(fadeInAnimation);
                new ShareQuestionDialog(VoteMoreQuestionsByUsers.this, questionId, option1Label, String.valueOf(option1MenVotes + option1WomenVotes + option1OtherVotes), option2Label, String.valueOf(option2MenVotes + option2WomenVotes + option2OtherVotes), questionNumber).show();
            }
        });

        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                commentsButton.startAnimation(fadeInAnimation);
                // Comments receives the current question's id, both labels, its number and the
                // last selected option as extras.
                Intent intent = new Intent(getApplicationContext(), Comments.class);
                intent.putExtra("questionId", questionId);
                intent.putExtra("questionOption1", option1Label);
                intent.putExtra("questionOption2", option2Label);
                intent.putExtra("selectedOption", selectedOption);
                intent.putExtra("questionNumber", questionNumber);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });


        option1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteOption1();
            }
        });

        option1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteOption1();
            }
        });

        option2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteOption2();
            }
        });

        option2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteOption2();
            }
        });


        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
            }
        });

        nextQuestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
            }
        });

        // Continues from the inline rate-to-see panel. It advances the queue as nextQuestion does,
        // but the interstitial check here uses only votesSinceInterstitial. It ignores showAdDelay
        // and the minimum time between ads, leaves totalVoteCount alone and sends no ad report.
        nextQuestionRtsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.linearLayoutWouldYouRatherResultRTS).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutWouldYouRatherResult).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
                }

                Start.votesSinceInterstitial++;
                // Setting showInterstitialFirst to 0 turns off the first-ad trigger for the rest
                // of the process. In this class the counter is only ever reset to 0 and then
                // incremented before the comparison, so it is at least 1 when compared and can
                // never equal 0.
                if (Start.votesSinceInterstitial == Start.showInterstitialFirst || Start.votesSinceInterstitial >= Start.showInterstitialEvery) {
                    Start.showInterstitialFirst = 0;
                    Start.votesSinceInterstitial = 0;
                    // A cached ad is shown, and a replacement is loaded once it is dismissed. With
                    // nothing cached, loadInterstitialAd(true, true) shows the ad as soon as it
                    // loads and then starts loading the next one.
                    if (interstitialAd != null) {
                        interstitialAd.show(VoteMoreQuestionsByUsers.this);
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                loadInterstitialAd(false, false);
                            }
                        });
                    } else {
                        loadInterstitialAd(true, true);
                    }
                }

                // Shifts the queue left by one. With three slots holding A, B and C, they become
                // B, C and an empty slot, and B becomes the current question.
                for (int i = 0; i < Start.questionsToGet - 1; i++) {
                    questionIds[i] = questionIds[i + 1];
                    questionNumbers[i] = questionNumbers[i + 1];
                    option1Labels[i] = option1Labels[i + 1];
                    option2Labels[i] = option2Labels[i + 1];
                    option1MenVotesList[i] = option1MenVotesList[i + 1];
                    option1WomenVotesList[i] = option1WomenVotesList[i + 1];
                    option1OtherVotesList[i] = option1OtherVotesList[i + 1];
                    option2MenVotesList[i] = option2MenVotesList[i + 1];
                    option2WomenVotesList[i] = option2WomenVotesList[i + 1];
                    option2OtherVotesList[i] = option2OtherVotesList[i + 1];
                }

                questionIds[Start.questionsToGet - 1] = "";
                questionNumbers[Start.questionsToGet - 1] = "";
                option1Labels[Start.questionsToGet - 1] = "";
                option2Labels[Start.questionsToGet - 1] = "";
                option1MenVotesList[Start.questionsToGet - 1] = 0;
                option1WomenVotesList[Start.questionsToGet - 1] = 0;
                option1OtherVotesList[Start.questionsToGet - 1] = 0;
                option2MenVotesList[Start.questionsToGet - 1] = 0;
                option2WomenVotesList[Start.questionsToGet - 1] = 0;
                option2OtherVotesList[Start.questionsToGet - 1] = 0;

                questionId = questionIds[0];
                questionNumber = questionNumbers[0];
                option1Label = option1Labels[0];
                option2Label = option2Labels[0];
                option1MenVotes = option1MenVotesList[0];
                option1WomenVotes = option1WomenVotesList[0];
                option1OtherVotes = option1OtherVotesList[0];
                option2MenVotes = option2MenVotesList[0];
                option2WomenVotes = option2WomenVotesList[0];
                option2OtherVotes = option2OtherVotesList[0];

                // An empty slot 0 means the queue has run dry. The loading panel is shown and
                // questionLoaded is cleared, which lets LoadMultipleQuestionsTask.onPostExecute
                // display the next question that arrives.
                if (!questionId.equalsIgnoreCase("")) {
                    questionLoaded = true;
                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutWouldYouRather).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
                    }
                    option1Text.setText(option1Label);
                    option1ResultText.setText(option1Label);
                    option2Text.setText(option2Label);
                    option2ResultText.setText(option2Label);
                } else {
                    questionLoaded = false;
                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                    }
                }

                // Requests replacements for every empty slot, then snaps all seven bars back to 0
                // within 10 ms so the next result animation starts from empty.
                fetchMoreQuestions();
                ObjectAnimator animation = ObjectAnimator.ofInt(resultProgressBar, "progress", 0);
                animation.setDuration(10);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
                ObjectAnimator animation1 = ObjectAnimator.ofInt(option1MenProgressBar, "progress", 0);
                animation1.setDuration(10);
                animation1.setInterpolator(new DecelerateInterpolator());
                animation1.start();
                ObjectAnimator animation2 = ObjectAnimator.ofInt(option1WomenProgressBar, "progress", 0);
                animation2.setDuration(10);
                animation2.setInterpolator(new DecelerateInterpolator());
                animation2.start();
                ObjectAnimator animation3 = ObjectAnimator.ofInt(option1OtherProgressBar, "progress", 0);
                animation3.setDuration(10);
                animation3.setInterpolator(new DecelerateInterpolator());
                animation3.start();
                ObjectAnimator animation4 = ObjectAnimator.ofInt(option2MenProgressBar, "progress", 0);
                animation4.setDuration(10);
                animation4.setInterpolator(new DecelerateInterpolator());
                animation4.start();
                ObjectAnimator animation5 = ObjectAnimator.ofInt(option2WomenProgressBar, "progress", 0);
                animation5.setDuration(10);
                animation5.setInterpolator(new DecelerateInterpolator());
                animation5.start();
                ObjectAnimator animation6 = ObjectAnimator.ofInt(option2OtherProgressBar, "progress", 0);
                animation6.setDuration(10);
                animation6.setInterpolator(new DecelerateInterpolator());
                animation6.start();
            }
        });


        // Marks the prompt as answered (state 1, persisted as "r") so onVoteCounted stops
        // prompting. It also sets returnedFromRating so onRestart hides this panel when the user
        // comes back from the store page.
        rateRtsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnedFromRating = true;
                ratingPromptState = 1;
                SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putInt("r", 1);
                prefsEditor.apply();
                Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animator only when the gradient preference read by the last
        // applyBackgroundGradient call was "0".
        if (gradientPref.equalsIgnoreCase("0")) {
            gradientAnimator.stop();
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Reapplies the background because another screen may have changed the gradient
        // preference; applyBackgroundGradient stops the previous animator first.
        applyBackgroundGradient();
        // Coming back from the store after the inline prompt swaps the rate panel back to the
        // result panel with uncoloured stars, so the current question can still be rated.
        if (returnedFromRating) {
            returnedFromRating = false;
            if (findViewById(R.id.linearLayoutWouldYouRatherResultRTS).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.GONE);
            }
            resetRatingStars();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rereads settings that another screen may change while this one is paused. "mq" is sent
        // with the next fetch. A "tormwo" value of "1" hides both per-gender breakdown rows, and
        // any other value shows them.
        mildPref = prefs.getString("mq", "0"); // not encrypted
        String resultsMenWomenOther = prefs.getString("tormwo", "");
        if (resultsMenWomenOther.equalsIgnoreCase("1")) {
            if (findViewById(R.id.linearLayoutBlueOptionVotes).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutBlueOptionVotes).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linearLayoutRedOptionVotes).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutRedOptionVotes).setVisibility(View.GONE);
            }
        } else {
            if (findViewById(R.id.linearLayoutBlueOptionVotes).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutBlueOptionVotes).setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.linearLayoutRedOptionVotes).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutRedOptionVotes).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Colours stars 1 to count gold, bounces each one with a staggered delay, then posts the
     * rating. resultAnimating limits this to one run per shown result: it stays true until
     * showResults calls resetRatingStars, so later taps are ignored. For count 3 the delays are 0,
     * 40 and 80 ms, and only star 3 has lastColored set, so it overshoots to 1.2 while stars 1 and
     * 2 peak at 1.0.
     */
    private void rateQuestion(int count){
        if (resultAnimating) {
            return;
        }

        resultAnimating = true;
        for (int i = 1; i <= count; i++) {
            Boolean lastColored = false;
            if (i == count) {
                lastColored = true;
            }

            switch (i) {
                case 1:
                    rate1StarImage.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    // bounce animation
                    new ScaleAnimationTask(0, rate1StarImage, lastColored, false).execute();
                    break;
                case 2:
                    rate2StarsImage.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    // bounce animation
                    new ScaleAnimationTask(40, rate2StarsImage, lastColored, false).execute();
                    break;
                case 3:
                    rate3StarsImage.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    // bounce animation
                    new ScaleAnimationTask(80, rate3StarsImage, lastColored, false).execute();
                    break;
                case 4:
                    rate4StarsImage.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    // bounce animation
                    new ScaleAnimationTask(110, rate4StarsImage, lastColored, false).execute();
                    break;
                case 5:
                    rate5StarsImage.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    // bounce animation
                    new ScaleAnimationTask(130, rate5StarsImage, lastColored, true).execute();
                    break;
                default:
                    break;
            }
        }

        // Sends the rating for the question on screen. Offline, only a toast appears, and the
        // stars stay coloured until resetRatingStars runs.
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            new RateQuestionTask(String.valueOf(count)).execute(questionId);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows the result panel, clears resultAnimating and repaints all five star images white,
     * ready for a new rating. It is called from showResults and from onRestart.
     */
    private void resetRatingStars(){
        if (findViewById(R.id.linearLayoutWouldYouRatherResult).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.VISIBLE);
        }
        resultAnimating = false;
        rate1StarImage.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        rate2StarsImage.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        rate3StarsImage.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        rate4StarsImage.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        rate5StarsImage.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
    }


    /**
     * Fetches the optional info box shown above the question. If the request fails or result is
     * not 1, the fields stay empty; onPostExecute then shows no box but still loads ads when they
     * are enabled.
     */
    class LoadQuestionInfoTask extends AsyncTask<String, String, String> {
        int result = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.accumulate("user_id", userId);
                // version_code is sent as a fixed string. The reply must be a JSON object with an
                // integer result and, when result is 1, the five string fields read below. A
                // missing field throws JSONException, which is swallowed; fields read before it
                // keep their new values and the rest keep their old ones.
                json.accumulate("version_code", "29");
                String jsonData = json.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_info_more_questions_by_users.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();

                // Reads the whole body line by line into one string. Line breaks are dropped,
                // which does not affect parsing because JSON needs no raw newlines.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                String jsonString = stringBuilder.toString();
                JSONObject jsonObj = new JSONObject(jsonString);
                result = jsonObj.getInt("result");
                if (result == 1) {
                    imageUrl = jsonObj.getString("image_url");
                    title = jsonObj.getString("title");
                    text = jsonObj.getString("text");
                    url = jsonObj.getString("url");
                    packageName = jsonObj.getString("package_name");
                }
            } catch (JSONException | IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is the only place that starts ads for the screen, and only when
                    // Start.showAdDelay is 1, so ads still load after a failed info request.
                    if (Start.showAdDelay == 1) {
                        loadAds();
                    }
                    // Nothing is shown when image, title and text are all empty. A title with no
                    // text uses the small box; any text, or an image without a title, uses the big
                    // box. For example, title "New" with empty text gives the small box, while an
                    // empty title with an image gives the big box showing only the image.
                    if (!imageUrl.equalsIgnoreCase("") || !title.equalsIgnoreCase("") || !text.equalsIgnoreCase("")) {
                        if (!title.equalsIgnoreCase("") && text.equalsIgnoreCase("")) {
                            // title only: small info box
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            // When packageName names an app already installed on the device, the
                            // box is skipped entirely; an empty packageName never causes a skip.
                            if (!packageName.equalsIgnoreCase("")) {
                                if (packageName.equalsIgnoreCase("")) {
                                    return;
                                }
                                if (isPackageInstalled(packageName, packageManager)) {
                                    return;
                                }
                            }
                            if (!imageUrl.equalsIgnoreCase("")) {
                                // Picasso loads the image asynchronously into the view, scaled to
                                // fit inside it.
                                Picasso.with(getApplicationContext()).load(imageUrl).fit().centerInside().into(infoImageSmall);
                                if (infoImageSmall.getVisibility() == View.GONE) {
                                    infoImageSmall.setVisibility(View.VISIBLE);
                                }
                            }
                            if (!title.equalsIgnoreCase("")) {
                                // title and text are rendered as HTML, so markup in the server
                                // reply shows as formatting.
                                infoTitleSmall.setText(Html.fromHtml(title));
                                if (infoTitleSmall.getVisibility() == View.GONE) {
                                    infoTitleSmall.setVisibility(View.VISIBLE);
                                }
                            }
                            if (findViewById(R.id.linearLayoutTopSmall).getVisibility() == View.GONE) {
                                findViewById(R.id.linearLayoutTopSmall).setVisibility(View.VISIBLE);
                            }
                        } else {
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            if (!packageName.equalsIgnoreCase("")) {
                                if (packageName.equalsIgnoreCase("")) {
                                    return;
                                }
                                if (isPackageInstalled(packageName, packageManager)) {
                                    return;
                                }
                            }
                            if (!imageUrl.equalsIgnoreCase("")) {
                                Picasso.with(getApplicationContext()).load(imageUrl).fit().centerInside().into(infoImageBig);
                                if (infoImageBig.getVisibility() == View.GONE) {
                                    infoImageBig.setVisibility(View.VISIBLE);
                                }
                            }
                            if (!title.equalsIgnoreCase("")) {
                                infoTitleBig.setText(Html.fromHtml(title));
                                if (infoTitleBig.getVisibility() == View.GONE) {
                                    infoTitleBig.setVisibility(View.VISIBLE);
                                }
                            }
                            if (!text.equalsIgnoreCase("")) {
                                infoTextBig.setText(Html.fromHtml(text));
                                if (infoTextBig.getVisibility() == View.GONE) {
                                    infoTextBig.setVisibility(View.VISIBLE);
                                }
                            }
                            if (findViewById(R.id.linearLayoutTopBig).getVisibility() == View.GONE) {
                                findViewById(R.id.linearLayoutTopBig).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Loads one interstitial and stores it in interstitialAd. With showInterstitial set, the ad is
     * shown the moment it loads. With loadAnotherAfterShowing set, another load starts right away,
     * and its result later replaces the field so a fresh ad is cached for the next threshold. On
     * failure the field is cleared, and nothing retries until the next ad threshold calls this
     * again.
     */
    private void loadInterstitialAd(Boolean showInterstitial, Boolean loadAnotherAfterShowing) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                interstitialAd = null;
            }
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                interstitialAd = loadedAd;
                if (showInterstitial) {
                    interstitialAd.show(VoteMoreQuestionsByUsers.this);
                }
                if (loadAnotherAfterShowing) {
                    loadInterstitialAd(false, false);
                }
            }
        });
    }


    /**
     * Start.nvForward sets the ad order. With 1, a native ad is tried first and the banner is the
     * fallback. Otherwise the banner comes first; if it fails and Start.nvBack is 1, a native ad
     * is tried, falling back to the banner again. Whichever ad loads is made visible and the other
     * container is hidden.
     */
    private void loadAds() {
        adView = (AdView) findViewById(R.id.adView);

        if (Start.nvForward == 1) {
            AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");

            builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                    // Inflates a fresh native layout for each ad and replaces whatever the
                    // placeholder held, so only one native ad view is attached at a time.
                    FrameLayout frameLayout =
                            (FrameLayout) findViewById(R.id.fl_adplaceholder);
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified_h_b_vote, null);
                    populateNativeAd(unifiedNativeAd, adView);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });

            AdLoader adLoader = builder
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // native ad failed: fall back to the banner
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    if (adView.getVisibility() == View.GONE) {
                                        adView.setVisibility(View.VISIBLE);
                                    }
                                    if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
                                        findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        // A loaded native ad takes over the slot: the placeholder is shown and the
                        // banner hidden.
                        @Override
                        public void onAdLoaded() {
                            if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                            }
                            if (adView.getVisibility() == View.VISIBLE) {
                                adView.setVisibility(View.GONE);
                            }
                        }
                    }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    if (Start.nvBack == 1) {
                        // banner failed: try a native ad instead
                        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");

                        builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                                FrameLayout frameLayout =
                                        (FrameLayout) findViewById(R.id.fl_adplaceholder);
                                NativeAdView adView = (NativeAdView) getLayoutInflater()
                                        .inflate(R.layout.ad_unified_h_b_vote, null);
                                populateNativeAd(unifiedNativeAd, adView);
                                frameLayout.removeAllViews();
                                frameLayout.addView(adView);
                            }
                        });

                        AdLoader adLoader = builder
                                .withAdListener(new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        // If the native fallback also fails, the banner is
                                        // requested a second time, and its load makes it visible
                                        // and hides the placeholder.
                                        AdRequest adRequest = new AdRequest.Builder().build();
                                        adView.loadAd(adRequest);
                                        adView.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdLoaded() {
                                                if (adView.getVisibility() == View.GONE) {
                                                    adView.setVisibility(View.VISIBLE);
                                                }
                                                if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
                                                    findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                                            findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                        }
                                        if (adView.getVisibility() == View.VISIBLE) {
                                            adView.setVisibility(View.GONE);
                                        }
                                    }
                                }).build();

                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    /**
     * Registers the headline, body, call-to-action and icon views with the NativeAdView before
     * filling them, and calls setNativeAd last so the ad is bound to views that are already
     * registered and filled. The inflated layout must contain ad_headline, ad_body,
     * ad_call_to_action, ad_app_icon and ad_attribution, or the typeface calls below hit null.
     */
    private void populateNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView adAttribution = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView adHeadline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView adBody = (TextView) adView.findViewById(R.id.ad_body);
        Button adCallToAction = (Button) adView.findViewById(R.id.ad_call_to_action);
        Typeface adRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        adAttribution.setTypeface(lightTypeface);
        adHeadline.setTypeface(adRegularTypeface);
        adBody.setTypeface(lightTypeface);
        adCallToAction.setTypeface(lightTypeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body or call to action is hidden with INVISIBLE, which keeps its space in the
        // layout; a missing icon uses GONE, which collapses it.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            String body = nativeAd.getBody();
            // Bodies longer than 95 characters are cut to their first 95 plus an ellipsis, so a
            // 120-character body is shown as 98 characters.
            if (body.length() > 95) {
                body = body.substring(0, 95) + "...";
            }
            ((TextView) adView.getBodyView()).setText(body);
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
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }


    /**
     * Starts LoadMultipleQuestionsTask when online. Each run asks only for as many questions as
     * there are empty slots when it runs, so repeated calls cannot ask for more than the free
     * space.
     */
    private void fetchMoreQuestions(){
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            new LoadMultipleQuestionsTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Rebuilds the background animator for linearLayoutTop from the "tocg" preference, stopping
     * any earlier animator first. The value "0" passes the four gradients in a random order; any
     * other value passes a one-element list with a single colour drawable.
     */
    private void applyBackgroundGradient(){
        gradientPref = prefs.getString("tocg", "0"); // not encrypted
        if (gradientApplied) {
            gradientAnimator.stop();
        }
        if (gradientPref.equalsIgnoreCase("0")) {
            final View gradientLayout = (View) findViewById(R.id.linearLayoutTop);
            int[] colorList = new int[]{R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};

            // shuffle the gradient order
            Random rnd = new Random();
            // Fisher-Yates shuffle: for i from 3 down to 1 it picks an index in 0..i and swaps the
            // two entries, so every order of the four drawables is equally likely.
            for (int i = colorList.length - 1; i > 0; i--) {
                int index = rnd.nextInt(i + 1);
                // Simple swap
                if (index != i) {
                    colorList[index] ^= colorList[i];
                    colorList[i] ^= colorList[index];
                    colorList[index] ^= colorList[i];
                }
            }

            gradientAnimator = new BackgroundCycler(gradientLayout, colorList);
            gradientAnimator.start();
            gradientApplied = true;
        } else {
            final View gradientLayout = (View) findViewById(R.id.linearLayoutTop);
            int[] colorList = new int[]{R.drawable.color_red};

            gradientAnimator = new BackgroundCycler(gradientLayout, colorList);
            gradientAnimator.start();
            gradientApplied = true;
        }
    }


    /**
     * Records a vote for option 2. It appends questionId to votedIds, saves the list encrypted,
     * adds one to the tally matching the user's gender, shows the option 2 marker and draws
     * results from local counts before VoteTask posts the vote. If encryption throws, the previous
     * encrypted list is written again, so the new id is kept only in memory.
     */
    private void voteOption2(){
        selectedOption = "option_2";

        if (!votedIds.equalsIgnoreCase("")) {
            votedIds += "," + questionId;
        } else {
            votedIds = questionId;
        }

        try {
            votedIdsStored = AESCrypt.encrypt("v", votedIds);
        } catch (GeneralSecurityException e1) {
        }
        prefsEditor.putString("vq", votedIdsStored);
        prefsEditor.apply();

        if (gender.equalsIgnoreCase("men")) {
            option2MenVotes++;
        } else if (gender.equalsIgnoreCase("women")) {
            option2WomenVotes++;
        } else if (gender.equalsIgnoreCase("other")) {
            option2OtherVotes++;
        }

        if (selectedOption2Button.getVisibility() == View.GONE) {
            selectedOption2Button.setVisibility(View.VISIBLE);
        }
        // showResults runs before submitVote so the bars appear without waiting for the network;
        // it reads the tally that was just incremented.
        showResults();

        submitVote();

        onVoteCounted();
    }


    /**
     * Moves on after results. It hides the result panel and choice markers, applies the
     * interstitial policy, shifts the queue and requests refills. An ad shows only when
     * Start.showAdDelay is 1, the vote count hits the first threshold or reaches the every
     * threshold, and at least Start.minTimeBetweenAds seconds have passed since
     * Start.lastTimestamp.
     */
    private void nextQuestion(){
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        nextQuestionButton.startAnimation(fadeInAnimation);
        if (findViewById(R.id.linearLayoutWouldYouRatherResult).getVisibility() == View.VISIBLE) {
            findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
        }
        if (selectedOption1Button.getVisibility() == View.VISIBLE) {
            selectedOption1Button.setVisibility(View.GONE);
        }
        if (selectedOption2Button.getVisibility() == View.VISIBLE) {
            selectedOption2Button.setVisibility(View.GONE);
        }

        Timestamp tsTemp = new Timestamp(System.currentTimeMillis());
        // Current time in whole seconds. For example, a lastTimestamp of 1000 and a current 1090
        // give 90, which passes a minimum of 60 but not one of 120.
        Long currentTimestamp = (tsTemp.getTime() / 1000);
        long timePassedSinceLastAd = currentTimestamp - Start.lastTimestamp;

        Start.votesSinceInterstitial++;
        Start.totalVoteCount++;
        // adCounter keeps the count from before any reset, so SendAdInfoTask reports how many
        // votes led up to this check.
        int adCounter = Start.votesSinceInterstitial;
        if (adCounter == Start.showInterstitialFirst || Start.votesSinceInterstitial >= Start.showInterstitialEvery) {
            if (Start.showAdDelay == 1) {
                // If too little time has passed, the counters are left alone. Once the count is at
                // or past showInterstitialEvery, every later vote checks the time again.
                if (timePassedSinceLastAd >= Start.minTimeBetweenAds) {
                    Start.lastTimestamp = currentTimestamp;
                    Start.showInterstitialFirst = 0;
                    Start.votesSinceInterstitial = 0;
                    // interstitialRequestCount goes up each time the ad path runs, whether or not
                    // an ad was cached. The show-or-load rule is the same as on the rate panel
                    // path.
                    Start.interstitialRequestCount++;
                    if (interstitialAd != null) {
                        interstitialAd.show(VoteMoreQuestionsByUsers.this);
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                loadInterstitialAd(false, false);
                            }
                        });
                    } else {
                        loadInterstitialAd(true, true);
                    }
                    // Reports the decision to the server: requested is 1 when the ad path ran and
                    // 0 when the time gap blocked it, sent with the elapsed seconds and the
                    // counters.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new SendAdInfoTask(timePassedSinceLastAd, 1, Start.interstitialRequestCount, adCounter, Start.totalVoteCount, "interstitial_vote", "VoteMoreQuestionsByUsers").execute();
                    }
                } else {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new SendAdInfoTask(timePassedSinceLastAd, 0, Start.interstitialRequestCount, adCounter, Start.totalVoteCount, "interstitial_vote", "VoteMoreQuestionsByUsers").execute();
                    }
                }
            }
        }

        // Same left shift as the rate panel's continue handler; the cleared last slot becomes a
        // free slot for fetchMoreQuestions to fill.
        for (int i = 0; i < Start.questionsToGet - 1; i++) {
            questionIds[i] = questionIds[i + 1];
            questionNumbers[i] = questionNumbers[i + 1];
            option1Labels[i] = option1Labels[i + 1];
            option2Labels[i] = option2Labels[i + 1];
            option1MenVotesList[i] = option1MenVotesList[i + 1];
            option1WomenVotesList[i] = option1WomenVotesList[i + 1];
            option1OtherVotesList[i] = option1OtherVotesList[i + 1];
            option2MenVotesList[i] = option2MenVotesList[i + 1];
            option2WomenVotesList[i] = option2WomenVotesList[i + 1];
            option2OtherVotesList[i] = option2OtherVotesList[i + 1];
        }

        questionIds[Start.questionsToGet - 1] = "";
        questionNumbers[Start.questionsToGet - 1] = "";
        option1Labels[Start.questionsToGet - 1] = "";
        option2Labels[Start.questionsToGet - 1] = "";
        option1MenVotesList[Start.questionsToGet - 1] = 0;
        option1WomenVotesList[Start.questionsToGet - 1] = 0;
        option1OtherVotesList[Start.questionsToGet - 1] = 0;
        option2MenVotesList[Start.questionsToGet - 1] = 0;
        option2WomenVotesList[Start.questionsToGet - 1] = 0;
        option2OtherVotesList[Start.questionsToGet - 1] = 0;

        questionId = questionIds[0];
        questionNumber = questionNumbers[0];
        option1Label = option1Labels[0];
        option2Label = option2Labels[0];
        option1MenVotes = option1MenVotesList[0];
        option1WomenVotes = option1WomenVotesList[0];
        option1OtherVotes = option1OtherVotesList[0];
        option2MenVotes = option2MenVotesList[0];
        option2WomenVotes = option2WomenVotesList[0];
        option2OtherVotes = option2OtherVotesList[0];

        if (!questionId.equalsIgnoreCase("")) {
            questionLoaded = true;
            if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linearLayoutWouldYouRather).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            }
            option1Text.setText(option1Label);
            option1ResultText.setText(option1Label);
            option2Text.setText(option2Label);
            option2ResultText.setText(option2Label);
        } else {
            questionLoaded = false;
            if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
            }
        }

        fetchMoreQuestions();
        ObjectAnimator animation = ObjectAnimator.ofInt(resultProgressBar, "progress", 0);
        animation.setDuration(10);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        ObjectAnimator animation1 = ObjectAnimator.ofInt(option1MenProgressBar, "progress", 0);
        animation1.setDuration(10);
        animation1.setInterpolator(new DecelerateInterpolator());
        animation1.start();
        ObjectAnimator animation2 = ObjectAnimator.ofInt(option1WomenProgressBar, "progress", 0);
        animation2.setDuration(10);
        animation2.setInterpolator(new DecelerateInterpolator());
        animation2.start();
        ObjectAnimator animation3 = ObjectAnimator.ofInt(option1OtherProgressBar, "progress", 0);
        animation3.setDuration(10);
        animation3.setInterpolator(new DecelerateInterpolator());
        animation3.start();
        ObjectAnimator animation4 = ObjectAnimator.ofInt(option2MenProgressBar, "progress", 0);
        animation4.setDuration(10);
        animation4.setInterpolator(new DecelerateInterpolator());
        animation4.start();
        ObjectAnimator animation5 = ObjectAnimator.ofInt(option2WomenProgressBar, "progress", 0);
        animation5.setDuration(10);
        animation5.setInterpolator(new DecelerateInterpolator());
        animation5.start();
        ObjectAnimator animation6 = ObjectAnimator.ofInt(option2OtherProgressBar, "progress", 0);
        animation6.setDuration(10);
        animation6.setInterpolator(new DecelerateInterpolator());
        animation6.start();
    }


    /**
     * Fills empty queue slots from the server. The request carries the number of empty slots, the
     * exclusion list votedIdsCsv, the "mq" value and the language code. Each returned question
     * goes into the first empty slot, and its id is added to votedIdsCsv so later fetches exclude
     * it. Any exception ends the task quietly and keeps whatever was already placed.
     */
    class LoadMultipleQuestionsTask extends AsyncTask<String, String, String> {
        int result = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                // For example, with five slots whose last two are empty after two shifts, number
                // is sent as 2.
                int numberOfMissingQuestions = 0;
                for (int i = 0; i < Start.questionsToGet; i++) {
                    if (questionIds[i].equalsIgnoreCase("")) {
                        numberOfMissingQuestions++;
                    }
                }

                json.accumulate("user_id", userId);
                json.accumulate("voted_questions", votedIdsCsv);
                json.accumulate("number", numberOfMissingQuestions);
                json.accumulate("mild", mildPref);
                json.accumulate("language", languageCode);
                String jsonData = json.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_multiple_questions_by_users.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                String jsonString = stringBuilder.toString();
                JSONObject jsonObj = new JSONObject(jsonString);
                result = jsonObj.getInt("result");

                if (result == 1) {
                    // The reply may hold fewer questions than requested; slots left over stay
                    // empty until a later fetch.
                    JSONArray jsonArray = jsonObj.getJSONArray("questions");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject questionObj = jsonArray.getJSONObject(i);
                        String questionId = questionObj.getString("question_id");
                        // put the question into the first free slot unless it is already queued
                        for (int j = 0; j < Start.questionsToGet; j++) {
                            if (questionIds[j].equalsIgnoreCase("")) {
                                // Shifts and fills keep occupied slots contiguous from 0, so only
                                // slots before the first empty one can hold a question, and
                                // checking 0..j-1 covers the whole queue. A duplicate is dropped
                                // outright, and the break stops it from being tried in a later
                                // slot.
                                if (j > 0) {
                                    boolean alreadyVoted = false;
                                    for (int k = 0; k < j; k++) {
                                        if (questionIds[k].equalsIgnoreCase(questionId)) {
                                            alreadyVoted = true;
                                            break;
                                        }
                                    }
                                    if (!alreadyVoted) {
                                        questionIds[j] = questionObj.getString("question_id");
                                        questionNumbers[j] = questionObj.getString("question_number");
                                        option1Labels[j] = questionObj.getString("option_1");
                                        option2Labels[j] = questionObj.getString("option_2");
                                        option1MenVotesList[j] = questionObj.getInt("option_1_votes_men");
                                        option1WomenVotesList[j] = questionObj.getInt("option_1_votes_women");
                                        option1OtherVotesList[j] = questionObj.getInt("option_1_votes_other");
                                        option2MenVotesList[j] = questionObj.getInt("option_2_votes_men");
                                        option2WomenVotesList[j] = questionObj.getInt("option_2_votes_women");
                                        option2OtherVotesList[j] = questionObj.getInt("option_2_votes_other");
                                        // Adding the id here rather than on vote keeps a question
                                        // that is queued but not yet voted on out of the next
                                        // reply.
                                        if (!votedIdsCsv.equalsIgnoreCase("")) {
                                            votedIdsCsv += "," + questionId;
                                        } else {
                                            votedIdsCsv = questionId;
                                        }
                                    }
                                    break;
                                } else {
                                    // Slot 0 is empty only when the whole queue is, so the
                                    // question is taken without a duplicate check.
                                    questionIds[j] = questionObj.getString("question_id");
                                    questionNumbers[j] = questionObj.getString("question_number");
                                    option1Labels[j] = questionObj.getString("option_1");
                                    option2Labels[j] = questionObj.getString("option_2");
                                    option1MenVotesList[j] = questionObj.getInt("option_1_votes_men");
                                    option1WomenVotesList[j] = questionObj.getInt("option_1_votes_women");
                                    option1OtherVotesList[j] = questionObj.getInt("option_1_votes_other");
                                    option2MenVotesList[j] = questionObj.getInt("option_2_votes_men");
                                    option2WomenVotesList[j] = questionObj.getInt("option_2_votes_women");
                                    option2OtherVotesList[j] = questionObj.getInt("option_2_votes_other");
                                    if (!votedIdsCsv.equalsIgnoreCase("")) {
                                        votedIdsCsv += "," + questionId;
                                    } else {
                                        votedIdsCsv = questionId;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String dummy) {
            // Slot 0 is displayed only when nothing is on screen, so a refill never replaces the
            // question being looked at. When a question is already showing, the new slots wait for
            // the next shift.
            if (result == 1 && !questionLoaded) {
                questionLoaded = true;
                questionId = questionIds[0];
                questionNumber = questionNumbers[0];
                option1Label = option1Labels[0];
                option2Label = option2Labels[0];
                option1MenVotes = option1MenVotesList[0];
                option1WomenVotes = option1WomenVotesList[0];
                option1OtherVotes = option1OtherVotesList[0];
                option2MenVotes = option2MenVotesList[0];
                option2WomenVotes = option2WomenVotesList[0];
                option2OtherVotes = option2OtherVotesList[0];
                option1Text.setText(option1Label);
                option1ResultText.setText(option1Label);
                option2Text.setText(option2Label);
                option2ResultText.setText(option2Label);
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutWouldYouRather).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Mirror of voteOption2 for option 1. Keep the two in step, because showResults, the share
     * dialog and VoteTask read the same fields.
     */
    private void voteOption1(){
        selectedOption = "option_1";

        if (!votedIds.equalsIgnoreCase("")) {
            votedIds += "," + questionId;
        } else {
            votedIds = questionId;
        }

        try {
            votedIdsStored = AESCrypt.encrypt("v", votedIds);
        } catch (GeneralSecurityException e1) {
        }
        prefsEditor.putString("vq", votedIdsStored);
        prefsEditor.apply();

        if (gender.equalsIgnoreCase("men")) {
            option1MenVotes++;
        } else if (gender.equalsIgnoreCase("women")) {
            option1WomenVotes++;
        } else if (gender.equalsIgnoreCase("other")) {
            option1OtherVotes++;
        }

        if (selectedOption1Button.getVisibility() == View.GONE) {
            selectedOption1Button.setVisibility(View.VISIBLE);
        }
        showResults();

        submitVote();

        onVoteCounted();
    }


    /**
     * Delays one star's bounce without blocking the UI. doInBackground sleeps for delay ms off the
     * main thread. onPostExecute, on the main thread, then shrinks the view to 0.4 over 200 ms,
     * grows it over 250 ms to 1.0 (1.2 for the last coloured star, 1.4 for the fifth) and settles
     * it back at 1.0 over 250 ms. Because the class is static, it holds only the view it is given.
     */
    private static class ScaleAnimationTask extends AsyncTask<String, String, String> {
        int delay;
        ImageView view;
        Boolean lastColored;
        Boolean fifthStar;

        private ScaleAnimationTask(int delay, ImageView view, Boolean lastColored, Boolean fifthStar) {
            this.delay = delay;
            this.view = view;
            this.lastColored = lastColored;
            this.fifthStar = fifthStar;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // An interrupted sleep only starts the bounce early.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String dummy) {
            view.animate().scaleX(0.4f).scaleY(0.4f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    float scale = 1.0f;
                    if (lastColored) {
                        scale = 1.2f;
                    }
                    if (fifthStar) {
                        scale = 1.4f;
                    }
                    final float finalScale = scale;
                    view.animate().scaleX(finalScale).scaleY(finalScale).setDuration(250).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250);
                        }
                    });
                }
            });
        }
    }


    /**
     * Computes integer percentages from the current tallies, fills all result texts and animates
     * the seven bars over 2 seconds. Example: option 1 has 3 men, 1 woman and 1 other; option 2
     * has 1 man, 2 women and 0 other. The totals are 5 and 3 of 8, so percentOption1 is 500/8 = 62
     * and option 2 shows 38. Men split 300/4 = 75 against 25, and women 100/3 = 33 against 67.
     */
    private void showResults(){
        int percentage;
        int percentOption1, percentOption1Men, percentOption1Women, percentOption1Other, percentOption2Men, percentOption2Women, percentOption2Other;
        int totalVotes = option1MenVotes + option1WomenVotes + option1OtherVotes + option2MenVotes + option2WomenVotes + option2OtherVotes;
        int option1Votes = option1MenVotes + option1WomenVotes + option1OtherVotes;
        int option2Votes = option2MenVotes + option2WomenVotes + option2OtherVotes;
        // Each division runs only when its numerator is above zero, which also makes its
        // denominator above zero, so nothing divides by zero and a zero numerator gives 0%.
        if (option1Votes > 0) {
            percentOption1 = (option1Votes * 100) / totalVotes;
        } else {
            percentOption1 = 0;
        }
        if (option1MenVotes > 0) {
            percentOption1Men = (option1MenVotes * 100) / (option1MenVotes + option2MenVotes);
        } else {
            percentOption1Men = 0;
        }
        if (option1WomenVotes > 0) {
            percentOption1Women = (option1WomenVotes * 100) / (option1WomenVotes + option2WomenVotes);
        } else {
            percentOption1Women = 0;
        }
        if (option1OtherVotes > 0) {
            percentOption1Other = (option1OtherVotes * 100) / (option1OtherVotes + option2OtherVotes);
        } else {
            percentOption1Other = 0;
        }
        // Option 2's gender share is the complement of option 1's, so each pair sums to 100
        // despite truncation. When option 2 has no votes in a gender, that share is 0 instead of
        // 100 minus option 1's share; in the example above, other shows 100 and 0.
        if (option2MenVotes > 0) {
            percentOption2Men = 100 - percentOption1Men;
        } else {
            percentOption2Men = 0;
        }
        if (option2WomenVotes > 0) {
            percentOption2Women = 100 - percentOption1Women;
        } else {
            percentOption2Women = 0;
        }
        if (option2OtherVotes > 0) {
            percentOption2Other = 100 - percentOption1Other;
        } else {
            percentOption2Other = 0;
        }

        // Each count gets the singular label only when it equals exactly 1, so both 0 and 2 read
        // as plural.
        String totalVotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option1VotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option2VotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option1MenVotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option1WomenVotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option1OtherVotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option2MenVotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option2WomenVotesLabel = " " + getString(R.string.votes_first_lowercase);
        String option2OtherVotesLabel = " " + getString(R.string.votes_first_lowercase);
        if (totalVotes == 1) {
            totalVotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option1Votes == 1) {
            option1VotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option2Votes == 1) {
            option2VotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option1MenVotes == 1) {
            option1MenVotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option1WomenVotes == 1) {
            option1WomenVotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option1OtherVotes == 1) {
            option1OtherVotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option2MenVotes == 1) {
            option2MenVotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option2WomenVotes == 1) {
            option2WomenVotesLabel = " " + getString(R.string.vote_first_lowercase);
        }
        if (option2OtherVotes == 1) {
            option2OtherVotesLabel = " " + getString(R.string.vote_first_lowercase);
        }

        // The headline shows the leading side's share. It is blue when option 1 leads, red when
        // option 2 leads and white at exactly 50; for example, a percentOption1 of 30 shows 70% in
        // red.
        if (percentOption1 < 50) {
            percentage = 100 - percentOption1;
        } else {
            percentage = percentOption1;
        }

        if (percentOption1 > 50) {
            resultPercentText.setTextColor(Color.parseColor("#62b5f7"));
        } else if (percentOption1 < 50) {
            resultPercentText.setTextColor(Color.parseColor("#f77a71"));
        } else {
            resultPercentText.setTextColor(Color.parseColor("#ffffff"));
        }
        resultPercentText.setText(percentage + "%");
        option1MenPercentText.setText(percentOption1Men + "%");
        option1WomenPercentText.setText(percentOption1Women + "%");
        option1OtherPercentText.setText(percentOption1Other + "%");
        option2MenPercentText.setText(percentOption2Men + "%");
        option2WomenPercentText.setText(percentOption2Women + "%");
        option2OtherPercentText.setText(percentOption2Other + "%");
        totalVotesText.setText(totalVotes + totalVotesLabel);
        option1PercentText.setText(percentOption1 + "% (" + option1Votes + option1VotesLabel + ")");
        option1MenText.setText(getString(R.string.men) + "\n" + option1MenVotes + option1MenVotesLabel);
        option1WomenText.setText(getString(R.string.women) + "\n" + option1WomenVotes + option1WomenVotesLabel);
        option1OtherText.setText(getString(R.string.other) + "\n" + option1OtherVotes + option1OtherVotesLabel);
        // With no option 2 votes the text is fixed at 0%, because 100 - percentOption1 would give
        // 100 when option 1 also has none.
        if (option2Votes == 0) {
            option2PercentText.setText("0% (0 " + getString(R.string.votes_first_lowercase) + ")");
        } else {
            option2PercentText.setText((100 - percentOption1) + "% (" + option2Votes + option2VotesLabel + ")");
        }
        option2MenText.setText(getString(R.string.men) + "\n" + option2MenVotes + option2MenVotesLabel);
        option2WomenText.setText(getString(R.string.women) + "\n" + option2WomenVotes + option2WomenVotesLabel);
        option2OtherText.setText(getString(R.string.other) + "\n" + option2OtherVotes + option2OtherVotesLabel);
        // A share of exactly 100 is drawn at 10 sp; every other value uses 11 sp.
        if (percentOption1Men == 100) {
            option1MenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            option1MenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        if (percentOption1Women == 100) {
            option1WomenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            option1WomenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        if (percentOption1Other == 100) {
            option1OtherPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            option1OtherPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        if (percentOption2Men == 100) {
            option2MenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            option2MenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        if (percentOption2Women == 100) {
            option2WomenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            option2WomenPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        if (percentOption2Other == 100) {
            option2OtherPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            option2OtherPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }

        if (findViewById(R.id.linearLayoutWouldYouRather).getVisibility() == View.VISIBLE) {
            findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
        }
        // Makes star rating possible again for the new result and shows the result panel in place
        // of the question panel just hidden.
        resetRatingStars();
        ObjectAnimator animation = ObjectAnimator.ofInt(resultProgressBar, "progress", percentOption1);
        animation.setDuration(2000);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        ObjectAnimator animation1 = ObjectAnimator.ofInt(option1MenProgressBar, "progress", percentOption1Men);
        animation1.setDuration(2000);
        animation1.setInterpolator(new DecelerateInterpolator());
        animation1.start();
        ObjectAnimator animation2 = ObjectAnimator.ofInt(option1WomenProgressBar, "progress", percentOption1Women);
        animation2.setDuration(2000);
        animation2.setInterpolator(new DecelerateInterpolator());
        animation2.start();
        ObjectAnimator animation3 = ObjectAnimator.ofInt(option1OtherProgressBar, "progress", percentOption1Other);
        animation3.setDuration(2000);
        animation3.setInterpolator(new DecelerateInterpolator());
        animation3.start();
        ObjectAnimator animation4 = ObjectAnimator.ofInt(option2MenProgressBar, "progress", percentOption2Men);
        animation4.setDuration(2000);
        animation4.setInterpolator(new DecelerateInterpolator());
        animation4.start();
        ObjectAnimator animation5 = ObjectAnimator.ofInt(option2WomenProgressBar, "progress", percentOption2Women);
        animation5.setDuration(2000);
        animation5.setInterpolator(new DecelerateInterpolator());
        animation5.start();
        ObjectAnimator animation6 = ObjectAnimator.ofInt(option2OtherProgressBar, "progress", percentOption2Other);
        animation6.setDuration(2000);
        animation6.setInterpolator(new DecelerateInterpolator());
        animation6.start();
    }


    /**
     * Posts questionId and selectedOption. Offline, the vote is still recorded in votedIds and the
     * local tallies; only the server does not receive it.
     */
    private void submitVote(){
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            new VoteTask().execute(questionId, selectedOption);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Decides after each vote whether to prompt for an app rating, and stops prompting for good
     * once ratingPromptState is 1 or 2. votesSincePrompt is persisted on every vote. When it
     * reaches Start.showRateEvery, Start.rateToSeeCounter advances; if that equals
     * Start.showRateToSeeEvery, the inline rate-to-see panel replaces the result, otherwise a
     * dialog appears. With showRateEvery at 10, the tenth vote since the last prompt triggers one
     * and the count restarts at 0.
     */
    private void onVoteCounted(){
        if (ratingPromptState != 1 && ratingPromptState != 2) {
            votesSincePrompt++;
            if (votesSincePrompt >= Start.showRateEvery) {
                Start.rateToSeeCounter++;
                if (Start.rateToSeeCounter == Start.showRateToSeeEvery) {
                    Start.rateToSeeCounter = 0;
                    rtsText.setText(Start.rtsMessage);
                    // These star buttons are looked up in the activity's own layout and painted
                    // gold as a full five-star row for the inline panel.
                    ImageButton star1 =(ImageButton)findViewById(R.id.imageButtonStar1);
                    ImageButton star2 =(ImageButton)findViewById(R.id.imageButtonStar2);
                    ImageButton star3 =(ImageButton)findViewById(R.id.imageButtonStar3);
                    ImageButton star4 =(ImageButton)findViewById(R.id.imageButtonStar4);
                    ImageButton star5 =(ImageButton)findViewById(R.id.imageButtonStar5);
                    star1.setImageResource(R.drawable.ic_star_white_24dp);
                    star2.setImageResource(R.drawable.ic_star_white_24dp);
                    star3.setImageResource(R.drawable.ic_star_white_24dp);
                    star4.setImageResource(R.drawable.ic_star_white_24dp);
                    star5.setImageResource(R.drawable.ic_star_white_24dp);
                    star1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star5.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    if (findViewById(R.id.linearLayoutWouldYouRather).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutWouldYouRatherResult).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutWouldYouRatherResultRTS).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.VISIBLE);
                    }
                } else {
                    // Start.showRateSession picks the dialog: 1 gives the star dialog, which
                    // routes low ratings to feedback; any other value gives the plain
                    // rate/no/later dialog.
                    if (Start.showRateSession == 1) {
                        new RateStarsDialog(VoteMoreQuestionsByUsers.this).show();
                    } else {
                        new RateAppDialog(VoteMoreQuestionsByUsers.this).show();
                    }
                }
                SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putInt("spc", 0);
                prefsEditor.apply();
                votesSincePrompt = 0;
            } else {
                SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putInt("spc", votesSincePrompt);
                prefsEditor.apply();
            }
        }
    }


    /**
     * Loads the question language code used by LoadMultipleQuestionsTask and shows the language's
     * name on its button. A one-character "or" string gets a space on each side, so "O" becomes "
     * O "; longer strings are left as they are.
     */
    private void setupLanguageAndTutorial() {
        languageCode = AppUtils.getSelectedQuestionLanguage(getApplicationContext());
        languageButton.setText(AppUtils.getSelectedLanguageName(getApplicationContext()));

        String orButtonText = getString(R.string.or_uppercased);
        int orUppercasedLength = orButtonText.length();
        if (orUppercasedLength == 1) {
            orButton.setText(" " + getString(R.string.or_uppercased) + " ");
        }

        // on the first visit of this screen, show the questions-by-players info
        int hasOpened = prefs.getInt("opened_qbu", 0);
        if (hasOpened == 0) {
            // The flag is written before the dialog is shown, so the dialog appears once unless
            // the preference is cleared, even if the user leaves at once.
            prefsEditor.putInt("opened_qbu", 1);
            prefsEditor.apply();
            showQuestionsByPlayersDialog();
        }
    }


    /**
     * Reports whether a package is installed by asking PackageManager for its info;
     * NameNotFoundException means it is not.
     */
    private boolean isPackageInstalled(String targetPackage, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void showQuestionsByPlayersDialog() {
        String title = getString(R.string.questions_by_players);
        String text = getString(R.string.questions_by_players_description);
        // Uses MessageDialog with the fixed title and description strings for player-written
        // questions; the info button and the first visit both open it.
        new MessageDialog(VoteMoreQuestionsByUsers.this, title, text, getString(R.string.ok), true).show();
    }


    /**
     * Plain prompt with three answers, each stored in ratingPromptState and under "r": 1 after
     * opening the store page, 2 for no, 3 for later. onVoteCounted stops prompting for 1 and 2 but
     * keeps counting for 3.
     */
    private class RateAppDialog extends Dialog {
        private RateAppDialog(Activity activity) {
            super(activity);
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate);

            Button buttonRate = (Button) findViewById(R.id.buttonRate);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            Button buttonLater = (Button) findViewById(R.id.buttonLater);
            Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            TextView textViewText = (TextView) findViewById(R.id.textViewText);
            textViewTitle.setTypeface(regularTypeface);
            textViewText.setTypeface(lightTypeface);
            buttonRate.setTypeface(lightTypeface);
            buttonNo.setTypeface(lightTypeface);
            buttonLater.setTypeface(lightTypeface);

            buttonRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPromptState = 1;
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putInt("r", 1);
                    prefsEditor.apply();
                    Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    dismiss();
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPromptState = 2;
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putInt("r", 2);
                    prefsEditor.apply();
                    dismiss();
                }
            });

            buttonLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPromptState = 3;
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putInt("r", 3);
                    prefsEditor.apply();
                    dismiss();
                }
            });
        }
    }


    /**
     * Star prompt in which selectedStars, 0 until a star is tapped, decides the route. Five stars
     * open the store page, one to four open the feedback prompt, and both mark the prompt answered
     * with state 1. Tapping rate with no star selected shows a toast and keeps the dialog open.
     */
    private class RateStarsDialog extends Dialog {
        int selectedStars = 0;

        private RateStarsDialog(Activity activity) {
            super(activity);
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate_stars);

            Button buttonRate = (Button) findViewById(R.id.buttonRate);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            Button buttonLater = (Button) findViewById(R.id.buttonLater);
            ImageButton star1 = (ImageButton) findViewById(R.id.imageButtonStar1);
            ImageButton star2 = (ImageButton) findViewById(R.id.imageButtonStar2);
            ImageButton star3 = (ImageButton) findViewById(R.id.imageButtonStar3);
            ImageButton star4 = (ImageButton) findViewById(R.id.imageButtonStar4);
            ImageButton star5 = (ImageButton) findViewById(R.id.imageButtonStar5);
            // All stars start grey. Each star's handler colours itself and the stars before it
            // gold and the rest grey, so the row always shows a run of gold stars from the left
            // that matches selectedStars.
            star1.setImageResource(R.drawable.ic_star_grey600_48dp);
            star2.setImageResource(R.drawable.ic_star_grey600_48dp);
            star3.setImageResource(R.drawable.ic_star_grey600_48dp);
            star4.setImageResource(R.drawable.ic_star_grey600_48dp);
            star5.setImageResource(R.drawable.ic_star_grey600_48dp);
            star1.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTypeface(regularTypeface);
            buttonRate.setTypeface(lightTypeface);
            buttonNo.setTypeface(lightTypeface);
            buttonLater.setTypeface(lightTypeface);

            buttonRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedStars > 0) {
                        if (selectedStars == 5) {
                            Toast.makeText(getApplicationContext(), "Rate us on Google Play", Toast.LENGTH_SHORT).show();
                            ratingPromptState = 1;
                            SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                            prefsEditor.putInt("r", 1);
                            prefsEditor.apply();
                            Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            ratingPromptState = 1;
                            SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                            prefsEditor.putInt("r", 1);
                            prefsEditor.apply();
                            new FeedbackPromptDialog(VoteMoreQuestionsByUsers.this).show();
                        }
                        dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please select number of stars.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPromptState = 2;
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putInt("r", 2);
                    prefsEditor.apply();
                    dismiss();
                }
            });

            buttonLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPromptState = 3;
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putInt("r", 3);
                    prefsEditor.apply();
                    dismiss();
                }
            });

            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    star1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    star3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    star4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    star5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 1;
                }
            });

            star2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    star1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    star4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    star5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 2;
                }
            });

            star3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    star1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    star5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 3;
                }
            });

            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    star1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 4;
                }
            });

            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    star1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    star5.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    selectedStars = 5;
                }
            });
        }
    }


    /**
     * Asks whether to leave feedback after a rating below five; yes opens FeedbackDialog, and no
     * just closes.
     */
    private class FeedbackPromptDialog extends Dialog {
        private FeedbackPromptDialog(Activity activity) {
            super(activity);
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_would_like_to_send_feedback);

            Button buttonYes = (Button) findViewById(R.id.buttonYes);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            TextView textViewText = (TextView) findViewById(R.id.textViewText);
            textViewTitle.setTypeface(regularTypeface);
            textViewText.setTypeface(lightTypeface);
            buttonYes.setTypeface(lightTypeface);
            buttonNo.setTypeface(lightTypeface);

            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The next dialog is shown before this one is dismissed. Each is a separate
                    // Dialog on the activity, so dismissing this one leaves the new one open.
                    new FeedbackDialog(VoteMoreQuestionsByUsers.this).show();
                    dismiss();
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }


    /**
     * Collects feedback text. Empty or whitespace-only input shows a toast and keeps the dialog
     * open. Otherwise the trimmed text goes into feedbackText for SendFeedbackTask, and the dialog
     * closes whether or not a connection was available.
     */
    private class FeedbackDialog extends Dialog {
        private EditText editTextFeedback;
        private Button buttonFeedback;


        private FeedbackDialog(Activity activity) {
            super(activity);
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_send_feedback);

            editTextFeedback = (EditText) findViewById(R.id.editText);
            buttonFeedback = (Button) findViewById(R.id.button);
            TextView textViewFeedback = (TextView) findViewById(R.id.textViewText);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            textViewFeedback.setTypeface(typeface);
            editTextFeedback.setTypeface(typeface);
            buttonFeedback.setTypeface(typeface);

            buttonFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackText = editTextFeedback.getText().toString().trim();
                    if (feedbackText.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    } else {
                        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                            new SendFeedbackTask().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                    }
                }
            });
        }
    }


    /**
     * Posts userAiId and feedbackText. result stays 0 on any network or JSON failure, so only a
     * reply with result 1 shows the sent toast.
     */
    class SendFeedbackTask extends AsyncTask<String, String, String> {
        int result = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.accumulate("user_ai", userAiId);
                json.accumulate("feedback", feedbackText);
                String jsonData = json.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_feedback.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                String jsonString = stringBuilder.toString();
                JSONObject jsonObj = new JSONObject(jsonString);
                result = jsonObj.getInt("result");
            } catch (JSONException | IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), "Sent.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Lists the languages from AppUtils.getLanguageNames as key/value maps, in that map's
     * iteration order. It passes itself to the adapter so a row tap can dismiss it.
     */
    private class LanguagePickerDialog extends Dialog {
        private LanguagePickerDialog(Activity activity) {
            super(activity);
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_languages);

            TextView textViewTop = (TextView) findViewById(R.id.textViewTop);
            final TextView textViewCancel = (TextView) findViewById(R.id.textViewCancel);
            ListView listView = (ListView) findViewById(R.id.listView);
            textViewTop.setText(R.string.show_questions_written_in_language);

            textViewTop.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
            textViewCancel.setTypeface(lightTypeface);

            ArrayList<HashMap<String, String>> languages = new ArrayList<HashMap<String, String>>();

            HashMap<String, String> map = null;
            for (Map.Entry<String, String> entry : AppUtils.getLanguageNames().entrySet()) {
                map = new HashMap<>();
                map.put("language_key", entry.getKey());
                map.put("language_value", entry.getValue());
                languages.add(map);
            }

            languageAdapter = new LanguageAdapter(VoteMoreQuestionsByUsers.this, languages, this);
            listView.setAdapter(languageAdapter);


            textViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    textViewCancel.startAnimation(fadeInAnimation);
                    dismiss();
                }
            });
        }
    }


    /**
     * Adapter over the language maps. Each row shows the display name under "language_value" and,
     * when tapped, compares its "language_key" with languageCode.
     */
    private class LanguageAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<HashMap<String, String>> languages;
        private LanguagePickerDialog dialog;

        @Override
        public int getCount() {
            return languages.size();
        }


        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position here.
            return 0;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row's holder when convertView is given, and inflates and tags a
            // new row only the first time, so findViewById runs once per row view. The click
            // listener is set again on every bind because a recycled row may now show a different
            // position.
            ViewHolderLanguage holder = null;
            final LayoutInflater inflater = activity.getLayoutInflater();

            if (convertView == null) {
                holder = new ViewHolderLanguage();
                convertView = inflater.inflate(R.layout.single_language, null);
                holder.textView = (TextView) convertView.findViewById(R.id.textViewLanguage);
                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutContainer);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderLanguage) convertView.getTag();
            }

            holder.textView.setTypeface(lightTypeface);
            holder.textView.setText(languages.get(position).get("language_value"));
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a different language saves it and restarts this screen. The new
                    // instance reads the code in setupLanguageAndTutorial and fetches questions
                    // with it. Picking the current language only closes the dialog.
                    if (!languageCode.equals(languages.get(position).get("language_key"))) {
                        AppUtils.setSelectedQuestionLanguage(getApplicationContext(), languages.get(position).get("language_key"));

                        // restart the screen with the new language
                        Intent intentRefresh = new Intent(getApplicationContext(), VoteMoreQuestionsByUsers.class);
                        startActivity(intentRefresh);
                        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        finish();
                    }
                    dialog.dismiss();
                }
            });

            return convertView;
        }


        private class ViewHolderLanguage {
            TextView textView;
            LinearLayout linearLayout;
        }


        private LanguageAdapter(Activity activity, ArrayList<HashMap<String, String>> languages, LanguagePickerDialog dialog) {
            this.activity = activity;
            this.languages = languages;
            this.dialog = dialog;
        }
    }


    /**
     * Collects a reason for reporting the question whose id was captured when the dialog was
     * built. The reason may be empty; the report is sent whenever a connection exists, and the
     * dialog closes either way.
     */
    private class ReportQuestionDialog extends Dialog {
        private String reportQuestionId;
        private EditText editTextReport;
        private Button buttonReport;


        private ReportQuestionDialog(Activity activity, String reportQuestionId) {
            super(activity);
            this.reportQuestionId = reportQuestionId;
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_report_comment);

            editTextReport = (EditText) findViewById(R.id.editText);
            buttonReport = (Button) findViewById(R.id.button);
            TextView textViewReport = (TextView) findViewById(R.id.textViewText);
            textViewReport.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            editTextReport.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            buttonReport.setTypeface(AppUtils.getLightFont(getApplicationContext()));

            buttonReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String reason = editTextReport.getText().toString().trim();
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new ReportQuestionTask(reportQuestionId, reason).execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    dismiss();
                }
            });
        }
    }


    /**
     * Shows a cancellable progress dialog while posting userAiId, the question id and the reason.
     * The task's own questionId field shadows the activity's, so the id captured by the dialog is
     * the one sent.
     */
    class ReportQuestionTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        int result = 0;
        private String questionId, reason;

        ReportQuestionTask(String questionId, String reason) {
            this.questionId = questionId;
            this.reason = reason;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VoteMoreQuestionsByUsers.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // The custom layout replaces the dialog's content after show, and the text view is
            // looked up inside that layout, so the lookup must follow setContentView.
            progressDialog.setContentView(R.layout.dialog_upload);
            TextView textViewProgress = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            textViewProgress.setTypeface(lightTypeface);
            textViewProgress.setText(getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.accumulate("user_ai", userAiId);
                json.accumulate("question_id", questionId);
                json.accumulate("text", reason);
                String jsonData = json.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_report_question.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                String jsonString = stringBuilder.toString();
                JSONObject jsonObj = new JSONObject(jsonString);
                result = jsonObj.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            // Dismisses the progress dialog before the outcome toast. Result 1 means reported;
            // anything else, including a failed request, shows the retry message.
            progressDialog.dismiss();
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.reported), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Posts a rating from 1 to 5, as a string, for the question id passed to execute. A reply with
     * result 1 shows thanks; anything else shows an error.
     */
    class RateQuestionTask extends AsyncTask<String, String, String> {
        int result = 0;
        String rating;

        private RateQuestionTask(String rating) {
            this.rating = rating;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.accumulate("user_ai", userAiId);
                json.accumulate("question_id", args[0]);
                json.accumulate("rating", rating);
                String jsonData = json.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_rate_question.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                String jsonString = stringBuilder.toString();
                JSONObject jsonObj = new JSONObject(jsonString);
                result = jsonObj.getInt("result");
            } catch (JSONException | IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.rated_thank_you), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Reports one interstitial decision. It sends the elapsed seconds since the last ad, the
     * configured minimum, whether the ad path ran, the running request count, the votes counted
     * before this check, the total votes, and the fixed type and place labels. All numbers are
     * sent as strings by concatenating them with an empty string.
     */
    class SendAdInfoTask extends AsyncTask<String, String, String> {
        int result = 0;
        long timePassed = 0L;
        int requested = 0;
        int requestedTotal = 0;
        int votes = 0;
        int votesTotal = 0;
        String type = "";
        String place = "";

        private SendAdInfoTask(long timePassed, int requested, int requestedTotal, int votes, int votesTotal, String type, String place) {
            this.timePassed = timePassed;
            this.requested = requested;
            this.requestedTotal = requestedTotal;
            this.votes = votes;
            this.votesTotal = votesTotal;
            this.type = type;
            this.place = place;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.accumulate("user_ai", userAiId);
                json.accumulate("time_passed", "" + timePassed);
                json.accumulate("mtba", "" + Start.minTimeBetweenAds);
                json.accumulate("requested", "" + requested);
                json.accumulate("requested_total", "" + requestedTotal);
                json.accumulate("votes", "" + votes);
                json.accumulate("votes_total", "" + votesTotal);
                json.accumulate("type", type);
                json.accumulate("place", place);
                json.accumulate("version_code", "29");
                String jsonData = json.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_ad_info.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                String jsonString = stringBuilder.toString();
                JSONObject jsonObj = new JSONObject(jsonString);
                result = jsonObj.getInt("result");
            } catch (JSONException | IOException e) {
            }

            return null;
        }
    }


    /**
     * Posts a vote with userId, the option string and the question id, plus the expanded gender
     * word. execute takes the question id first and the option second. The reply is read to the
     * end, and no result is shown to the user.
     */
    class VoteTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.accumulate("user_id", userId);
                json.accumulate("option_1_or_option_2", args[1]);
                json.accumulate("question_id", args[0]);
                json.accumulate("gender", "" + gender);
                String jsonData = json.toString();


                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_vote.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);

                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
            } catch (JSONException | IOException e) {
            }

            return null;
        }
    }


    /**
     * Posts the current info box fields to record a click; it executes the request without reading
     * the reply.
     */
    class AddClickTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject json = new JSONObject();
                json.accumulate("image_url", imageUrl);
                json.accumulate("title", title);
                json.accumulate("text", text);
                json.accumulate("url", url);
                String jsonData = json.toString();


                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_add_click.php");
                StringEntity stringEntity = new StringEntity(jsonData, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpClient.execute(httpPost);
            } catch (JSONException | IOException e) {
            }

            return null;
        }
    }
}
