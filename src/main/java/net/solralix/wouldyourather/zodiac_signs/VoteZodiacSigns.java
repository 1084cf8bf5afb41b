/*
 * Runs a voting screen for two-option questions whose results are split by zodiac sign. Questions
 * are fetched in batches into a queue. A vote is counted locally under the user's stored sign, its
 * id is added to an encrypted history in preferences and the vote is posted. Per-sign result bars
 * then show, and an advance takes the next queued question and tops the queue up. The fields
 * questions, currentQuestion, questionsLoaded and votedQuestions carry this state between the UI
 * thread and the AsyncTask fetches, while ads, rating prompts and the counters kept in Start are
 * paced off the same vote and advance steps.
 */
package net.solralix.wouldyourather.zodiac_signs;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.scottyab.aescrypt.AESCrypt;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solralix.wouldyourather.Apps;
import net.solralix.wouldyourather.BackgroundCycler;
import net.solralix.wouldyourather.Chats;
import net.solralix.wouldyourather.Comments;
import net.solralix.wouldyourather.Game;
import net.solralix.wouldyourather.Notifications;
import net.solralix.wouldyourather.Profile;
import net.solralix.wouldyourather.R;
import net.solralix.wouldyourather.Search;
import net.solralix.wouldyourather.Start;
import net.solralix.wouldyourather.Upload;
import net.solralix.wouldyourather.model.GameMode;
import net.solralix.wouldyourather.model.VoteOption;
import net.solralix.wouldyourather.models.ZodiacQuestion;
import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.ColorPalette;
import net.solralix.wouldyourather.network.MessageDialog;
import net.solralix.wouldyourather.network.ShareQuestionDialog;
import net.solralix.wouldyourather.zodiac_signs.model.ZodiacSign;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteZodiacSigns extends Activity {

    /**
     * View references are looked up once in onCreate and kept for the activity's life. Each sign
     * has a group of result text, percent text and progress bar; updateResults fills the groups
     * together and the advance methods reset them together.
     */
    private ImageButton gameButton, uploadButton, searchButton, profileButton, chatsButton, notificationsButton, infoButton;
    private TextView option1Text, option2Text, option1ResultText, option2ResultText, infoTitleSmall, infoTitleBig, infoTextBig, rtsText;
    private TextView resultProgressText, option1Percentage, option2Percentage, totalVotesText, ariesResultText, taurusResultText;
    private TextView geminiResultText, cancerResultText, leoResultText, virgoResultText, libraResultText, scorpioResultText;
    private TextView sagittariusResultText, capricornResultText, aquariusResultText, piscesResultText;
    private TextView ariesPercentText, taurusPercentText, geminiPercentText, cancerPercentText, leoPercentText, virgoPercentText, libraPercentText;
    private TextView scorpioPercentText, sagittariusPercentText, capricornPercentText, aquariusPercentText, piscesPercentText;
    private ImageView infoSmallImage, infoBigImage, rate1Star, rate2Stars, rate3Stars, rate4Stars, rate5Stars;
    private ImageButton nextQuestionButton, selectedOption1Button, selectedOption2Button;
    private Button orButton, standardQuestionsButton, playersQuestionsButton, questionsTypeSwitchButton, languageButton;
    private ProgressBar resultBar, ariesBar, taurusBar, geminiBar, cancerBar, leoBar, virgoBar, libraBar, scorpioBar;
    private ProgressBar sagittariusBar, capricornBar, aquariusBar, piscesBar;
    /**
     * The light typeface is loaded once in onCreate and reused by the dialogs, the language rows
     * and the native ad, so they match the main screen.
     */
    private Typeface font;
    /**
     * userId, gender and zodiacSign come from preferences in onCreate and are sent with each vote.
     * zodiacSign also decides which sign's counters vote() bumps locally. selectedOption holds
     * "option_1" or "option_2" after a vote and is forwarded to Comments.
     */
    private String userId = "", gender = "", zodiacSign = "", selectedOption = "";
    /**
     * A new adapter is created each time the language dialog opens, and the field keeps the latest
     * one.
     */
    private LanguageAdapter languageAdapter;
    /**
     * Holds a loaded interstitial or null. The load callbacks set it, and a failed load or a
     * dismissed ad clears it. The advance methods show it when present and otherwise load one and
     * show it on arrival.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    /**
     * The banner view, looked up in loadAds. The native ad code switches visibility between this
     * view and the native placeholder, so at most one of the two is left visible by the code.
     */
    private AdView adView;
    /**
     * Both point at the private "Preferences" file. Several methods open their own editor on the
     * same file, and their apply() calls all land in the same store.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Queue of fetched questions; index 0 becomes current after the shown question is removed.
     * AsyncTask background threads add to it while the UI thread reads and removes, which is why
     * it is a synchronized list. refreshQuestions swaps in a new empty list instead of clearing
     * this one.
     */
    private List<ZodiacQuestion> questions = Collections.synchronizedList(new ArrayList<>());
    /**
     * The question on screen. Vote, share, comments, report and rating all read it, so a completed
     * fetch must set it before those controls are used.
     */
    private ZodiacQuestion currentQuestion;
    /**
     * votedHistory is the comma-separated list of ids the user voted on, encrypted into
     * encryptedVotes and stored under "vq". votedQuestions starts as a copy of it and also gains
     * every fetched id, so each request carries both voted and already queued ids. language is the
     * key used for player questions.
     */
    private String language = "", encryptedVotes = "", votedHistory = "", votedQuestions = "";
    /**
     * Selects which fetch task runs and which responses are kept; a task drops its results when
     * the type changed while it ran.
     */
    private GameMode questionType = GameMode.STANDARD;
    /**
     * False after a refresh until the first successful fetch for the current type fills the
     * screen. After that, responses only extend the queue.
     */
    private boolean questionsLoaded = false;
    /**
     * dotIndex steps from 0 to 4 for the loading dots. votesSinceRating counts votes toward the
     * next rating prompt and mirrors "spc" in preferences.
     */
    private int dotIndex = 0, votesSinceRating = 0;
    /**
     * Rating answer stored under "r": 0 when nothing is stored, then 1 for rated, 2 for declined
     * and 3 for later, as saveRating's callers pass them. checkVoteCount stops counting on 1 or 2.
     */
    private int ratingState = 0;
    /**
     * Dots beside the navigation buttons, shown or hidden by the check tasks from each server
     * result.
     */
    private View newActiveGamesDot, newNotificationsDot, newChatsDot;
    /**
     * Set when the rate-to-see panel sends the user to the store page, so that onRestart can swap
     * that panel back for the results.
     */
    private boolean returnedFromRts = false;
    private boolean showingRating = false;
    /**
     * Identifier sent with the account-level requests. onCreate closes the screen when it is
     * empty.
     */
    private String userAi = "";
    /**
     * gradientStarted tells setupTopBanner that a cycler is already running and must be stopped
     * before a new one starts.
     */
    private boolean gradientStarted = false;
    private BackgroundCycler gradientAnimator;
    /**
     * Last value read from "tocg". "0" selects the shuffled gradient cycle, and any other value
     * selects a single fixed drawable.
     */
    private String topColorSetting = "";
    /**
     * Value of "mq", "0" by default, sent as "mild" with every fetch; onResume reads it again.
     */
    private String mildSetting = "";

    /**
     * Builds the screen in a fixed order. It binds views and fonts, preloads one interstitial,
     * reads user state from preferences and decrypts the vote history, then calls setupScreen,
     * which starts the first fetch, and finally wires the click listeners. Handlers such as vote()
     * still rely on currentQuestion, which only a completed fetch sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.vote_zodiac_signs);

        gameButton = (ImageButton) findViewById(R.id.imageButtonGame);
        uploadButton = (ImageButton) findViewById(R.id.imageButtonUpload);
        searchButton = (ImageButton) findViewById(R.id.imageButtonSearch);
        profileButton = (ImageButton) findViewById(R.id.imageButtonProfile);
        chatsButton = (ImageButton) findViewById(R.id.imageButtonChats);
        notificationsButton = (ImageButton) findViewById(R.id.imageButtonNotifications);
        infoButton = (ImageButton) findViewById(R.id.imageButtonInfo);
        ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        ImageButton shareButton = (ImageButton) findViewById(R.id.imageButtonShare);
        ImageButton commentsButton = (ImageButton) findViewById(R.id.imageButtonComments);
        ImageButton closeSmallButton = (ImageButton) findViewById(R.id.imageButtonCloseSmall);
        ImageButton closeBigButton = (ImageButton) findViewById(R.id.imageButtonCloseBig);
        infoSmallImage = (ImageView) findViewById(R.id.imageViewInfoSmall);
        infoBigImage = (ImageView) findViewById(R.id.imageViewInfoBig);
        LinearLayout option1Layout = (LinearLayout) findViewById(R.id.linearLayoutBlueOption);
        LinearLayout option2Layout = (LinearLayout) findViewById(R.id.linearLayoutRedOption);
        LinearLayout nextQuestionLayout = (LinearLayout) findViewById(R.id.linearLayoutNextQuestion);
        option1Text = (TextView) findViewById(R.id.textViewOption1);
        option2Text = (TextView) findViewById(R.id.textViewOption2);
        option1ResultText = (TextView) findViewById(R.id.textViewOption1Result);
        option2ResultText = (TextView) findViewById(R.id.textViewOption2Result);
        Button alreadyVotedButton = (Button) findViewById(R.id.buttonNextAlreadyVoted);
        nextQuestionButton = (ImageButton) findViewById(R.id.imageButtonNextQuestion);
        selectedOption1Button = (ImageButton) findViewById(R.id.imageButtonSelectedOption1);
        selectedOption2Button = (ImageButton) findViewById(R.id.imageButtonSelectedOption2);
        Button rateRtsButton = (Button) findViewById(R.id.buttonRateRTS);
        Button nextQuestionRtsButton = (Button) findViewById(R.id.buttonNextQuestionRTS);
        newActiveGamesDot = findViewById(R.id.viewNewActiveGames);
        newNotificationsDot = findViewById(R.id.viewNewNotifications);
        newChatsDot = findViewById(R.id.viewNewChats);
        TextView wouldYouRatherText = (TextView) findViewById(R.id.textViewWouldYouRather);
        resultProgressText = (TextView) findViewById(R.id.textViewResultProgressBar);
        option1Percentage = (TextView) findViewById(R.id.textViewOption1Percentage);
        option2Percentage = (TextView) findViewById(R.id.textViewOption2Percentage);
        totalVotesText = (TextView) findViewById(R.id.textViewTotalVotes);
        rtsText = (TextView) findViewById(R.id.textViewRTS);
        ariesResultText = (TextView) findViewById(R.id.textViewResultAries);
        taurusResultText = (TextView) findViewById(R.id.textViewResultTaurus);
        geminiResultText = (TextView) findViewById(R.id.textViewResultGemini);
        cancerResultText = (TextView) findViewById(R.id.textViewResultCancer);
        leoResultText = (TextView) findViewById(R.id.textViewResultLeo);
        virgoResultText = (TextView) findViewById(R.id.textViewResultVirgo);
        libraResultText = (TextView) findViewById(R.id.textViewResultLibra);
        scorpioResultText = (TextView) findViewById(R.id.textViewResultScorpio);
        sagittariusResultText = (TextView) findViewById(R.id.textViewResultSagittarius);
        capricornResultText = (TextView) findViewById(R.id.textViewResultCapricorn);
        aquariusResultText = (TextView) findViewById(R.id.textViewResultAquarius);
        piscesResultText = (TextView) findViewById(R.id.textViewResultPisces);
        ariesPercentText = (TextView) findViewById(R.id.textViewResultProgressBarAries);
        taurusPercentText = (TextView) findViewById(R.id.textViewResultProgressBarTaurus);
        geminiPercentText = (TextView) findViewById(R.id.textViewResultProgressBarGemini);
        cancerPercentText = (TextView) findViewById(R.id.textViewResultProgressBarCancer);
        leoPercentText = (TextView) findViewById(R.id.textViewResultProgressBarLeo);
        virgoPercentText = (TextView) findViewById(R.id.textViewResultProgressBarVirgo);
        libraPercentText = (TextView) findViewById(R.id.textViewResultProgressBarLibra);
        scorpioPercentText = (TextView) findViewById(R.id.textViewResultProgressBarScorpio);
        sagittariusPercentText = (TextView) findViewById(R.id.textViewResultProgressBarSagittarius);
        capricornPercentText = (TextView) findViewById(R.id.textViewResultProgressBarCapricorn);
        aquariusPercentText = (TextView) findViewById(R.id.textViewResultProgressBarAquarius);
        piscesPercentText = (TextView) findViewById(R.id.textViewResultProgressBarPisces);
        resultBar = (ProgressBar) findViewById(R.id.progressBarResult);
        ariesBar = (ProgressBar) findViewById(R.id.progressBarResultAries);
        taurusBar = (ProgressBar) findViewById(R.id.progressBarResultTaurus);
        geminiBar = (ProgressBar) findViewById(R.id.progressBarResultGemini);
        cancerBar = (ProgressBar) findViewById(R.id.progressBarResultCancer);
        leoBar = (ProgressBar) findViewById(R.id.progressBarResultLeo);
        virgoBar = (ProgressBar) findViewById(R.id.progressBarResultVirgo);
        libraBar = (ProgressBar) findViewById(R.id.progressBarResultLibra);
        scorpioBar = (ProgressBar) findViewById(R.id.progressBarResultScorpio);
        sagittariusBar = (ProgressBar) findViewById(R.id.progressBarResultSagittarius);
        capricornBar = (ProgressBar) findViewById(R.id.progressBarResultCapricorn);
        aquariusBar = (ProgressBar) findViewById(R.id.progressBarResultAquarius);
        piscesBar = (ProgressBar) findViewById(R.id.progressBarResultPisces);
        infoTitleSmall = (TextView) findViewById(R.id.textViewInfoTitleSmall);
        infoTitleBig = (TextView) findViewById(R.id.textViewInfoTitleBig);
        infoTextBig = (TextView) findViewById(R.id.textViewInfoTextBig);
        final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);
        TextView rateYourFeelingsText = (TextView) findViewById(R.id.textViewRateQuestion);
        rate1Star = (ImageView) findViewById(R.id.imageViewRate1Star);
        rate2Stars = (ImageView) findViewById(R.id.imageViewRate2Stars);
        rate3Stars = (ImageView) findViewById(R.id.imageViewRate3Stars);
        rate4Stars = (ImageView) findViewById(R.id.imageViewRate4Stars);
        rate5Stars = (ImageView) findViewById(R.id.imageViewRate5Stars);
        orButton = (Button) findViewById(R.id.buttonOr);
        standardQuestionsButton = (Button) findViewById(R.id.buttonStandardQuestions);
        playersQuestionsButton = (Button) findViewById(R.id.buttonPlayersQuestion);
        questionsTypeSwitchButton = (Button) findViewById(R.id.buttonQuestionsTypeSwitch);
        languageButton = (Button) findViewById(R.id.buttonLanguage);
        Button reportQuestionButton = (Button) findViewById(R.id.buttonReportQuestion);
        TextView searchText = (TextView) findViewById(R.id.textViewSearch);
        TextView gamesText = (TextView) findViewById(R.id.textViewGames);
        TextView uploadText = (TextView) findViewById(R.id.textViewAddQuestion);
        final TextView chatsText = (TextView) findViewById(R.id.textViewChats);
        final TextView profileText = (TextView) findViewById(R.id.textViewProfile);
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.linearLayoutSearch);
        LinearLayout gamesLayout = (LinearLayout) findViewById(R.id.linearLayoutGames);
        LinearLayout uploadLayout = (LinearLayout) findViewById(R.id.linearLayoutUpload);
        LinearLayout chatsLayout = (LinearLayout) findViewById(R.id.linearLayoutChats);
        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.linearLayoutProfile);
        // Most text uses the light font. The big banner title and dialog titles use the regular
        // one.
        font = AppUtils.getLightFont(getApplicationContext());
        Typeface fontRegular = AppUtils.getRegularFont(getApplicationContext());
        option1Text.setTypeface(font);
        option2Text.setTypeface(font);
        option1ResultText.setTypeface(font);
        option2ResultText.setTypeface(font);
        alreadyVotedButton.setTypeface(font);
        rateRtsButton.setTypeface(font);
        nextQuestionRtsButton.setTypeface(font);
        resultProgressText.setTypeface(font);
        option1Percentage.setTypeface(font);
        ariesResultText.setTypeface(font);
        taurusResultText.setTypeface(font);
        geminiResultText.setTypeface(font);
        cancerResultText.setTypeface(font);
        leoResultText.setTypeface(font);
        virgoResultText.setTypeface(font);
        libraResultText.setTypeface(font);
        scorpioResultText.setTypeface(font);
        sagittariusResultText.setTypeface(font);
        capricornResultText.setTypeface(font);
        aquariusResultText.setTypeface(font);
        piscesResultText.setTypeface(font);
        option2Percentage.setTypeface(font);
        ariesPercentText.setTypeface(font);
        taurusPercentText.setTypeface(font);
        geminiPercentText.setTypeface(font);
        cancerPercentText.setTypeface(font);
        leoPercentText.setTypeface(font);
        virgoPercentText.setTypeface(font);
        libraPercentText.setTypeface(font);
        scorpioPercentText.setTypeface(font);
        sagittariusPercentText.setTypeface(font);
        capricornPercentText.setTypeface(font);
        aquariusPercentText.setTypeface(font);
        piscesPercentText.setTypeface(font);
        totalVotesText.setTypeface(font);
        rtsText.setTypeface(font);
        infoTitleSmall.setTypeface(font);
        infoTitleBig.setTypeface(fontRegular);
        infoTextBig.setTypeface(font);
        wouldYouRatherText.setTypeface(font);
        loading1.setTypeface(font);
        loading2.setTypeface(font);
        loading3.setTypeface(font);
        loading4.setTypeface(font);
        rateYourFeelingsText.setTypeface(font);
        orButton.setTypeface(font);
        standardQuestionsButton.setTypeface(font);
        playersQuestionsButton.setTypeface(font);
        questionsTypeSwitchButton.setTypeface(font);
        languageButton.setTypeface(font);
        searchText.setTypeface(font);
        gamesText.setTypeface(font);
        uploadText.setTypeface(font);
        chatsText.setTypeface(font);
        profileText.setTypeface(font);
        reportQuestionButton.setTypeface(font);

        // Preloads one interstitial so that the first ad point can show it at once. On failure the
        // field stays null and the advance code falls back to loadInterstitial(true, true).
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                interstitialAd = ad;
            }
        });

        // prefs must be set before setupTopBanner and setupScreen, because both read from it.
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        userId = AppUtils.getOrCreateUserId(prefs);
        userAi = AppUtils.getUserAi(prefs);
        encryptedVotes = prefs.getString("vq", "");
        gender = AppUtils.getGenderLabel(prefs);
        zodiacSign = prefs.getString("zs", "");
        // "spc" and "r" restore the rating-prompt progress, so counting continues across launches
        // from where it stopped.
        votesSinceRating = prefs.getInt("spc", 0);
        ratingState = prefs.getInt("r", 0);
        // Falls back to "0" when nothing is stored. onResume reads it again, so a change made on
        // another screen reaches later fetches.
        mildSetting = prefs.getString("mq", "0");
        // Starts the top-bar background cycler. It has to come after prefs is opened above, since
        // it reads "tocg".
        setupTopBanner();
        // The stored value is passed to AESCrypt.decrypt only when non-empty. If that throws,
        // votedHistory stays empty, so earlier votes are not excluded from fetches.
        if (!encryptedVotes.equalsIgnoreCase("")) {
            try {
                votedHistory = AESCrypt.decrypt("v", encryptedVotes);
            } catch (GeneralSecurityException e) {
            }
        }
        // Without userAi the account requests carry no identifier, so the screen shows an error
        // and finishes. finish() does not return from onCreate, so the remaining setup below still
        // runs once before the activity closes.
        if (userAi.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        }
        // Java strings are immutable, so later appends to votedQuestions leave votedHistory
        // holding only voted ids, and vote() persists only votedHistory.
        votedQuestions = votedHistory;
        // Loads the saved language, starts the first question fetch and the badge checks, and may
        // show the first-run info dialog.
        setupScreen();

        // Animates the loading dots one by one
        final Handler handler = new Handler();
        // Each run adds one dot, and step 0 clears all four, so a full cycle is five steps of 400
        // ms, two seconds in all. Example: steps 1 to 4 show one to four dots, and the next step 0
        // blanks them again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dotIndex == 0) {
                    loading1.setText("");
                    loading2.setText("");
                    loading3.setText("");
                    loading4.setText("");
                } else if (dotIndex == 1) {
                    loading1.setText("•");
                } else if (dotIndex == 2) {
                    loading2.setText("•");
                } else if (dotIndex == 3) {
                    loading3.setText("•");
                } else if (dotIndex == 4) {
                    loading4.setText("•");
                }
                // Wraps after step 4 so the index stays between 0 and 4.
                dotIndex++;
                if (dotIndex > 4) {
                    dotIndex = 0;
                }
                // The runnable stops reposting itself once the activity is destroyed, which ends
                // the loop without removing callbacks from the handler.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);
        // Runs after prefs, userAi and zodiacSign are loaded, since the task sends the last two.
        sendZodiacSignIfNeeded();

        // Each listener forwards to a handler below. The extra view arguments are the views those
        // handlers animate.
        backButton.setOnClickListener(view -> goBack(backButton, view));
        gamesLayout.setOnClickListener(view -> openGame(gamesText, view));
        newActiveGamesDot.setOnClickListener(view -> openActiveGames(view));
        uploadLayout.setOnClickListener(view -> openUpload(uploadText, view));
        searchLayout.setOnClickListener(view -> openSearch(searchText, view));
        profileLayout.setOnClickListener(view -> openProfile(profileText, view));
        chatsLayout.setOnClickListener(view -> openChats(chatsText, view));
        notificationsButton.setOnClickListener(view -> openNotifications(view));
        languageButton.setOnClickListener(view -> showLanguageDialog(view));
        // The five stars in the result panel rate the current question from 1 to 5 through rate().
        rate1Star.setOnClickListener(view -> onRate1Click(view));
        rate2Stars.setOnClickListener(view -> onRate2Click(view));
        rate3Stars.setOnClickListener(view -> onRate3Click(view));
        rate4Stars.setOnClickListener(view -> onRate4Click(view));
        rate5Stars.setOnClickListener(view -> onRate5Click(view));
        // Reads currentQuestion.questionId at tap time, so it needs a loaded question.
        reportQuestionButton.setOnClickListener(view -> showReportDialog(view));
        infoButton.setOnClickListener(view -> showInfoDialog(view));
        infoSmallImage.setOnClickListener(view -> onInfoSmallClick(view));
        infoTitleSmall.setOnClickListener(view -> onInfoTitleSmallClick(view));
        infoBigImage.setOnClickListener(view -> onInfoBigClick(view));
        infoTitleBig.setOnClickListener(view -> onInfoTitleBigClick(view));
        infoTextBig.setOnClickListener(view -> onInfoTextBigClick(view));
        closeSmallButton.setOnClickListener(view -> onSmallBannerCloseClick(closeSmallButton, view));
        closeBigButton.setOnClickListener(view -> onBigBannerCloseClick(closeBigButton, view));
        shareButton.setOnClickListener(view -> shareQuestion(shareButton, view));
        commentsButton.setOnClickListener(view -> openComments(commentsButton, view));
        // The option's layout and its text both carry a listener, because a clickable text view
        // takes the tap itself. Either way vote() receives the same option.
        option1Layout.setOnClickListener(view -> onBlueOptionClick(view));
        option1Text.setOnClickListener(view -> onOption1Click(view));
        option2Layout.setOnClickListener(view -> onRedOptionClick(view));
        option2Text.setOnClickListener(view -> onOption2Click(view));
        // The arrow button and the layout around it both advance through onNextQuestion.
        nextQuestionButton.setOnClickListener(view -> onNextQuestionClick(view));
        // Both type buttons call setQuestionType, which starts the queue over even when the type
        // is unchanged.
        standardQuestionsButton.setOnClickListener(view -> setQuestionType(GameMode.STANDARD));
        playersQuestionsButton.setOnClickListener(view -> setQuestionType(GameMode.BY_PLAYERS));
        nextQuestionLayout.setOnClickListener(view -> onNextQuestionLayoutClick(view));
        // These two buttons belong to the rate-to-see panel that checkVoteCount can show in place
        // of the results.
        nextQuestionRtsButton.setOnClickListener(view -> onRtsNextClick(view));
        rateRtsButton.setOnClickListener(view -> onRateClick(view));
    }

    /**
     * Each star handler maps its star to a fixed rating value and leaves the one-rating check to
     * rate().
     */
    private void onRate1Click(View view) {
        rate(1);
    }

    private void onRate2Click(View view) {
        rate(2);
    }

    private void onRate3Click(View view) {
        rate(3);
    }

    private void onRate4Click(View view) {
        rate(4);
    }

    private void onRate5Click(View view) {
        rate(5);
    }

    // Sends the user's zodiac sign to the server only once
    private void sendZodiacSignIfNeeded() {
        // The flag is written as soon as the task is started, not after the server answers, so a
        // failed send is not repeated on later launches.
        if (prefs.getInt("zs_s", 0) == 0) {
            new SendZodiacSignTask().execute();
            prefsEditor.putInt("zs_s", 1);
            prefsEditor.apply();
        }
    }

    /**
     * Opens Game with a flag that marks this screen as the caller. The active-games dot is hidden
     * on the way out, and ActiveGamesTask in onResume shows it again if the server still reports
     * games.
     */
    private void openGame(TextView gamesText, View view) {
        Animation myFadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        gameButton.startAnimation(myFadeInAnimation);
        gamesText.startAnimation(myFadeInAnimation);
        newActiveGamesDot.startAnimation(myFadeInAnimation);
        newActiveGamesDot.setVisibility(View.GONE);
        Intent intent = new Intent(getApplicationContext(), Game.class);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Same target and flag as openGame, reached by tapping the dot itself; only the icon and the
     * dot are animated.
     */
    private void openActiveGames(View view) {
        Animation myFadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        gameButton.startAnimation(myFadeInAnimation);
        newActiveGamesDot.startAnimation(myFadeInAnimation);
        newActiveGamesDot.setVisibility(View.GONE);
        Intent intent = new Intent(getApplicationContext(), Game.class);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Opens Upload with the same caller flag and fade transition as the other navigation targets.
     */
    private void openUpload(TextView uploadText, View view) {
        Animation myFadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        uploadButton.startAnimation(myFadeInAnimation);
        uploadText.startAnimation(myFadeInAnimation);
        Intent intent = new Intent(getApplicationContext(), Upload.class);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Opens Search with the caller flag and a fade transition.
     */
    private void openSearch(TextView searchText, View view) {
        Animation myFadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        searchButton.startAnimation(myFadeInAnimation);
        searchText.startAnimation(myFadeInAnimation);
        Intent intent = new Intent(getApplicationContext(), Search.class);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Opens the user's own profile, passing userId and Start.username as read at tap time.
     */
    private void openProfile(TextView profileText, View view) {
        profileButton.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        profileText.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        Intent intent = new Intent(getApplicationContext(), Profile.class);
        intent.putExtra("userIdProfile", userId);
        intent.putExtra("usernameProfile", Start.username);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Opens Chats. ChatCheckTask refreshes the chats dot when onResume runs on return.
     */
    private void openChats(TextView chatsText, View view) {
        chatsButton.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        chatsText.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        Intent intent = new Intent(getApplicationContext(), Chats.class);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Opens Notifications with the caller flag. No dot is cleared here; the next onResume check
     * decides.
     */
    private void openNotifications(View view) {
        notificationsButton.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        Intent intent = new Intent(getApplicationContext(), Notifications.class);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Shows the language list. Picking a language that differs from the current key refreshes the
     * queue.
     */
    private void showLanguageDialog(View view) {
        new LanguageDialog(VoteZodiacSigns.this).show();
    }

    /**
     * The report dialog takes the question id when it is built, so advancing while it is open
     * still reports the question that was on screen.
     */
    private void showReportDialog(View view) {
        new ReportCommentDialog(VoteZodiacSigns.this, currentQuestion.questionId).show();
    }

    /**
     * Opens the menu with the votes info, feedback and more-apps entries.
     */
    private void showInfoDialog(View view) {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        infoButton.startAnimation(myFadeInAnimation);
        new InfoDialog(VoteZodiacSigns.this).show();
    }

    /**
     * Each of the five banner parts, the small image and title and the big image, title and text,
     * opens Start.url and logs a click with AddClickTask. With an empty url the tap does nothing.
     */
    private void onInfoSmallClick(View view) {
        if (!Start.url.equalsIgnoreCase("")) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoSmallImage.startAnimation(myFadeInAnimation);
            Uri uri = Uri.parse(Start.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            new AddClickTask().execute();
        }
    }

    private void onInfoTitleSmallClick(View view) {
        if (!Start.url.equalsIgnoreCase("")) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoTitleSmall.startAnimation(myFadeInAnimation);
            Uri uri = Uri.parse(Start.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            new AddClickTask().execute();
        }
    }

    private void onInfoBigClick(View view) {
        if (!Start.url.equalsIgnoreCase("")) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoBigImage.startAnimation(myFadeInAnimation);
            Uri uri = Uri.parse(Start.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            new AddClickTask().execute();
        }
    }

    private void onInfoTitleBigClick(View view) {
        if (!Start.url.equalsIgnoreCase("")) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoTitleBig.startAnimation(myFadeInAnimation);
            Uri uri = Uri.parse(Start.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            new AddClickTask().execute();
        }
    }

    private void onInfoTextBigClick(View view) {
        if (!Start.url.equalsIgnoreCase("")) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoTextBig.startAnimation(myFadeInAnimation);
            Uri uri = Uri.parse(Start.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            new AddClickTask().execute();
        }
    }

    /**
     * Hides the small banner until the activity is created again, because showTopBanner runs only
     * from setupScreen in onCreate.
     */
    private void onSmallBannerCloseClick(ImageButton closeSmallButton, View view) {
        closeSmallButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        findViewById(R.id.linearLayoutTopSmall).setVisibility(View.GONE);
    }

    /**
     * Hides the big banner in the same way, until the next onCreate.
     */
    private void onBigBannerCloseClick(ImageButton closeBigButton, View view) {
        closeBigButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        findViewById(R.id.linearLayoutTopBig).setVisibility(View.GONE);
    }

    /**
     * Option 1 is the blue side and option 2 the red side. The layout and text handlers of each
     * side are interchangeable.
     */
    private void onBlueOptionClick(View view) {
        vote(VoteOption.OPTION_1);
    }

    private void onOption1Click(View view) {
        vote(VoteOption.OPTION_1);
    }

    private void onRedOptionClick(View view) {
        vote(VoteOption.OPTION_2);
    }

    private void onOption2Click(View view) {
        vote(VoteOption.OPTION_2);
    }

    /**
     * The arrow and its layout share one action.
     */
    private void onNextQuestionClick(View view) {
        onNextQuestion();
    }

    private void onNextQuestionLayoutClick(View view) {
        onNextQuestion();
    }

    /**
     * Leaving the rate-to-see panel advances through skipQuestion, which counts toward
     * interstitials but not toward Start.totalVoteCount.
     */
    private void onRtsNextClick(View view) {
        skipQuestion();
    }

    /**
     * Saves state 1 before leaving, so checkVoteCount stops prompting. returnedFromRts makes
     * onRestart restore the results in place of the panel when the user comes back.
     */
    private void onRateClick(View view) {
        returnedFromRts = true;
        saveRating(1);
        Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Passes the current totals as strings. After a vote they already include the local increment
     * made in vote().
     */
    private void shareQuestion(ImageButton shareButton, View view) {
        shareButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        new ShareQuestionDialog(VoteZodiacSigns.this, currentQuestion.questionId, currentQuestion.option1, currentQuestion.totalOption1Votes() + "", currentQuestion.option2, currentQuestion.totalOption2Votes() + "", currentQuestion.questionNumber).show();
    }

    /**
     * Closes this screen and returns to the activity that started it.
     */
    private void goBack(ImageButton backButton, View view) {
        backButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        finish();
    }

    /**
     * Records a vote on currentQuestion. It stores the option, appends the id to the persisted
     * history and bumps the local counter for the user's sign, so the results include this vote
     * without a refetch. It then shows results, posts the vote and advances the rating counter. If
     * zodiacSign matches no sign code, no local counter changes.
     */
    private void vote(VoteOption option) {
        // "option_1" and "option_2" are the strings VoteTask sends and Comments receives.
        selectedOption = option == VoteOption.OPTION_1 ? "option_1" : "option_2";
        // Ids are joined with commas, and the first id goes in without a leading comma. Example:
        // an empty history becomes "a1" and then "a1,b2".
        votedHistory = votedHistory.isEmpty() ? currentQuestion.questionId : votedHistory + "," + currentQuestion.questionId;
        // If encryption throws, encryptedVotes keeps its previous value and that value is written
        // back, so the stored history lacks this id while votedHistory in memory has it.
        try {
            encryptedVotes = AESCrypt.encrypt("v", votedHistory);
        } catch (GeneralSecurityException e) {
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefsEditor.putString("vq", encryptedVotes);
        prefsEditor.apply();
        // Count the vote locally under the user's zodiac sign
        if (zodiacSign.equalsIgnoreCase(ZodiacSign.ARIES.getCode())) {
            currentQuestion.ariesOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.ariesOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.TAURUS.getCode())) {
            currentQuestion.taurusOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.taurusOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.GEMINI.getCode())) {
            currentQuestion.geminiOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.geminiOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.CANCER.getCode())) {
            currentQuestion.cancerOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.cancerOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.LEO.getCode())) {
            currentQuestion.leoOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.leoOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.VIRGO.getCode())) {
            currentQuestion.virgoOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.virgoOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.LIBRA.getCode())) {
            currentQuestion.libraOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.libraOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.SCORPIO.getCode())) {
            currentQuestion.scorpioOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.scorpioOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.SAGITTARIUS.getCode())) {
            currentQuestion.sagittariusOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.sagittariusOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.CAPRICORN.getCode())) {
            currentQuestion.capricornOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.capricornOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.AQUARIUS.getCode())) {
            currentQuestion.aquariusOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.aquariusOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        } else if (zodiacSign.equalsIgnoreCase(ZodiacSign.PISCES.getCode())) {
            currentQuestion.piscesOption1 += option == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.piscesOption2 += option == VoteOption.OPTION_2 ? 1 : 0;
        }
        // Only the chosen side's marker is shown. onNextQuestion and refreshQuestions hide both
        // markers again.
        selectedOption1Button.setVisibility(option == VoteOption.OPTION_1 ? View.VISIBLE : View.GONE);
        selectedOption2Button.setVisibility(option == VoteOption.OPTION_2 ? View.VISIBLE : View.GONE);
        // Order matters. updateResults reads the counters bumped above, recordVote reads
        // selectedOption set above, and checkVoteCount may hide the results that updateResults
        // just showed.
        updateResults();
        recordVote();
        checkVoteCount();

    }

    /**
     * Counts votes toward a rating prompt unless the user already rated (1) or declined (2); later
     * (3) and nothing stored (0) keep counting. When the count reaches Start.showRateEvery, every
     * Start.showRateToSeeEvery-th prompt replaces the results with the rate-to-see panel and the
     * other prompts open a dialog. Example with showRateEvery 5 and showRateToSeeEvery 3: votes 5
     * and 10 open dialogs and vote 15 shows the panel, as rateToSeeCounter goes 1, 2, 3 and resets
     * to 0.
     */
    private void checkVoteCount() {
        if (ratingState == 1 || ratingState == 2) {
            return;
        }
        // votesSinceRating is written back under "spc" on every vote, so the count survives restarts.
        // rateToSeeCounter lives in Start and is not stored here.
        votesSinceRating++;
        // The test is >=, so when Start.showRateEvery is lower than the stored count, the very
        // next vote triggers a prompt.
        if (votesSinceRating >= Start.showRateEvery) {
            Start.rateToSeeCounter++;
            // Equality test. The counter is reset to 0 right after, so it cycles from 1 up to
            // Start.showRateToSeeEvery.
            if (Start.rateToSeeCounter == Start.showRateToSeeEvery) {
                Start.rateToSeeCounter = 0;
                rtsText.setText(Start.rtsMessage);
                // The panel's stars are separate from the result stars that rate() colors; here
                // they get a white drawable tinted gold.
                ImageButton star1 = (ImageButton) findViewById(R.id.imageButtonStar1);
                ImageButton star2 = (ImageButton) findViewById(R.id.imageButtonStar2);
                ImageButton star3 = (ImageButton) findViewById(R.id.imageButtonStar3);
                ImageButton star4 = (ImageButton) findViewById(R.id.imageButtonStar4);
                ImageButton star5 = (ImageButton) findViewById(R.id.imageButtonStar5);
                star1.setImageResource(R.drawable.ic_star_white_24dp);
                star2.setImageResource(R.drawable.ic_star_white_24dp);
                star3.setImageResource(R.drawable.ic_star_white_24dp);
                star4.setImageResource(R.drawable.ic_star_white_24dp);
                star5.setImageResource(R.drawable.ic_star_white_24dp);
                star1.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                star2.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                star3.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                star4.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                star5.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                // Both the question and the results are hidden, so the panel is the only content
                // until the user rates or moves on.
                findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.VISIBLE);
            } else {
                // Start.showRateSession chooses between the star dialog and the plain rate dialog.
                if (Start.showRateSession == 1) {
                    new RatingStarsDialog(VoteZodiacSigns.this).show();
                } else {
                    new RateDialog(VoteZodiacSigns.this).show();
                }
            }
            // A prompt of either kind restarts the count from 0, both in memory and under "spc".
            SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("spc", 0);
            prefsEditor.apply();
            votesSinceRating = 0;

        } else {
            SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("spc", votesSinceRating);
            prefsEditor.apply();
        }
    }

    /**
     * Posts the vote only when AppUtils.checkNetwork passes. Without it the vote exists only in
     * the local counters and the stored history.
     */
    private void recordVote() {
        if (AppUtils.checkNetwork(getApplicationContext())) {
            new VoteTask().execute(currentQuestion.questionId, selectedOption);
        }
    }

    /**
     * Passes the question texts, number and selectedOption. Before any vote on this screen
     * selectedOption is empty.
     */
    private void openComments(ImageButton commentsButton, View view) {
        commentsButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        Intent intent = new Intent(getApplicationContext(), Comments.class);
        intent.putExtra("questionId", currentQuestion.questionId);
        intent.putExtra("questionOption1", currentQuestion.option1);
        intent.putExtra("questionOption2", currentQuestion.option2);
        intent.putExtra("selectedOption", selectedOption);
        intent.putExtra("questionNumber", currentQuestion.questionNumber);
        intent.putExtra("isOpenedFromZodiacSigns", true);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Shows the explanation of votes by sign. It is used on the first open and from the info menu.
     */
    private void showVotesInfo() {
        String title = getString(R.string.info);
        String description = getString(R.string.votes_description_zodiac_signs);
        new MessageDialog(VoteZodiacSigns.this, title, description, getString(R.string.ok), true).show();
    }

    /**
     * Clearing showingRating and whitening the stars lets each new result take one fresh rating.
     */
    private void showResults() {
        findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.VISIBLE);
        showingRating = false;
        rate1Star.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate2Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate3Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate4Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate5Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Loads an interstitial into the field. showAfterLoad shows it as soon as it arrives, and
     * loadAgain then starts one more load with both flags false, so a fresh ad is ready for the
     * next ad point. That nested load cannot go deeper because its flags are false.
     */
    private void loadInterstitial(final Boolean showAfterLoad, final Boolean loadAgain) {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                interstitialAd = ad;
                // This path is used when no ad was ready at an ad point, so the ad appears once
                // loaded rather than being skipped.
                if (showAfterLoad) {
                    interstitialAd.show(VoteZodiacSigns.this);
                }
                // The next load replaces the field when it arrives.
                if (loadAgain) {
                    loadInterstitial(false, false);
                }
            }
        });
    }

    /**
     * Setup done once per creation from onCreate. It reads the saved question language, starts the
     * first fetch, loads ads when Start.showAdDelay is 1, checks the badges when online and shows
     * the banner. It also tints the navigation icons so notifications stand out.
     */
    private void setupScreen() {
        language = AppUtils.getSelectedQuestionLanguage(getApplicationContext());
        languageButton.setText(AppUtils.getSelectedLanguageName(getApplicationContext()));
        refreshQuestions();
        // The same Start.showAdDelay value also gates the interstitial schedule in onNextQuestion.
        if (Start.showAdDelay == 1) {
            loadAds();
        }
        // The same three checks run in onResume, so both run on first launch because onResume
        // follows onCreate.
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            new ActiveGamesTask().execute();
            new NotificationCheckTask().execute();
            new ChatCheckTask().execute();
        }
        showTopBanner();
        // A one-character "or" gets a space on each side. Longer words are left as they are.
        if (getString(R.string.or_uppercased).length() == 1) {
            orButton.setText(" " + getString(R.string.or_uppercased) + " ");
        }
        // The notifications icon is tinted white and the other five navigation icons dark gray.
        notificationsButton.getBackground().setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        chatsButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        gameButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        uploadButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        searchButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        profileButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        // "opened_vote_ac" marks the first open, and only that open shows the votes info dialog.
        int firstTime = prefs.getInt("opened_vote_ac", 0);
        if (firstTime == 0) {
            prefsEditor.putInt("opened_vote_ac", 1);
            prefsEditor.apply();
            showVotesInfo();
        }
    }

    /**
     * Shows a promo banner from Start's fields. A title with no text uses the small layout, and
     * any other mix uses the big one; image, title and text each show only when non-empty. Nothing
     * shows when all three are empty, or when Start.packageName names an installed app. Example:
     * title only gives the small banner, while image only, or title with text, gives the big one.
     */
    private void showTopBanner() {
        if (!Start.imageUrl.equalsIgnoreCase("") || !Start.title.equalsIgnoreCase("") || !Start.text.equalsIgnoreCase("")) {
            if (!Start.title.equalsIgnoreCase("") && Start.text.equalsIgnoreCase("")) {
                PackageManager pm = getApplicationContext().getPackageManager();
                // Holds when packageName is empty or when that package is not installed.
                if (Start.packageName.equalsIgnoreCase("") || (!Start.packageName.equalsIgnoreCase("") && !AppUtils.isPackageInstalled(Start.packageName, pm))) {
                    if (!Start.imageUrl.equalsIgnoreCase("")) {
                        Picasso.with(getApplicationContext()).load(Start.imageUrl).fit().centerInside().into(infoSmallImage);
                        infoSmallImage.setVisibility(View.VISIBLE);
                    }
                    if (!Start.title.equalsIgnoreCase("")) {
                        infoTitleSmall.setText(Html.fromHtml(Start.title));
                        infoTitleSmall.setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.linearLayoutTopSmall).setVisibility(View.VISIBLE);
                }
            } else {
                PackageManager pm = getApplicationContext().getPackageManager();
                if (Start.packageName.equalsIgnoreCase("") || (!Start.packageName.equalsIgnoreCase("") && !AppUtils.isPackageInstalled(Start.packageName, pm))) {
                    if (!Start.imageUrl.equalsIgnoreCase("")) {
                        Picasso.with(getApplicationContext()).load(Start.imageUrl).fit().centerInside().into(infoBigImage);
                        infoBigImage.setVisibility(View.VISIBLE);
                    }
                    if (!Start.title.equalsIgnoreCase("")) {
                        infoTitleBig.setText(Html.fromHtml(Start.title));
                        infoTitleBig.setVisibility(View.VISIBLE);
                    }
                    if (!Start.text.equalsIgnoreCase("")) {
                        infoTextBig.setText(Html.fromHtml(Start.text));
                        infoTextBig.setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.linearLayoutTopBig).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Leaves the rate-to-see panel for the next question. Like onNextQuestion it advances the
     * queue, tops it up and resets the bars. Its interstitial check ignores Start.showAdDelay and
     * Start.minTimeBetweenAds, and it neither counts Start.totalVoteCount nor sends AdInfoTask.
     */
    private void skipQuestion() {
        findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
        // The counter is a static field in Start, so it keeps its value across instances of this
        // activity in the same process.
        Start.votesSinceInterstitial++;
        // Example with showInterstitialFirst 3 and showInterstitialEvery 8: the third advance
        // meets the first test. showInterstitialFirst is then set to 0, which the freshly
        // incremented counter, at least 1, never equals, so from then on only every eighth advance
        // shows an ad.
        if (Start.votesSinceInterstitial == Start.showInterstitialFirst || Start.votesSinceInterstitial >= Start.showInterstitialEvery) {
            Start.showInterstitialFirst = 0;
            Start.votesSinceInterstitial = 0;
            // A preloaded ad is shown at once, and its dismiss callback clears the field and
            // preloads the next one.
            if (interstitialAd != null) {
                interstitialAd.show(VoteZodiacSigns.this);
                interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        loadInterstitial(false, false);
                    }
                });
            } else {
                // No ad is ready, so one is loaded, shown on arrival, and followed by another
                // preload.
                loadInterstitial(true, true);
            }
        }
        // Advances only when another question is queued. With one left, currentQuestion stays the
        // same while the fetch below refills the queue.
        if (questions.size() > 1) {
            questions.remove(currentQuestion);
            currentQuestion = questions.get(0);
        }
        // A non-empty id means there is a question to show. Otherwise the loading layout returns
        // and questionsLoaded is cleared, so the next fetch response fills the screen.
        if (!currentQuestion.questionId.isEmpty()) {
            questionsLoaded = true;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            option1Text.setText(currentQuestion.option1);
            option1ResultText.setText(currentQuestion.option1);
            option2Text.setText(currentQuestion.option2);
            option2ResultText.setText(currentQuestion.option2);
        } else {
            questionsLoaded = false;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
        }
        // Requests enough questions to bring the queue back up to Start.questionsToGet.
        fetchQuestions();
        // Each bar is pulled back to 0 over 10 ms, so the next result animates up from empty.
        animateProgress(resultBar, 0, 10);
        animateProgress(ariesBar, 0, 10);
        animateProgress(taurusBar, 0, 10);
        animateProgress(geminiBar, 0, 10);
        animateProgress(cancerBar, 0, 10);
        animateProgress(leoBar, 0, 10);
        animateProgress(virgoBar, 0, 10);
        animateProgress(libraBar, 0, 10);
        animateProgress(scorpioBar, 0, 10);
        animateProgress(sagittariusBar, 0, 10);
        animateProgress(capricornBar, 0, 10);
        animateProgress(aquariusBar, 0, 10);
        animateProgress(piscesBar, 0, 10);
    }

    /**
     * Advances after a result. It counts the advance toward interstitials and
     * Start.totalVoteCount, shows an interstitial when the count and time rules allow, and reports
     * that decision with AdInfoTask. It then moves to the next queued question, fetches more and
     * resets the bars.
     */
    private void onNextQuestion() {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        nextQuestionButton.startAnimation(myFadeInAnimation);
        findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
        selectedOption1Button.setVisibility(View.GONE);
        selectedOption2Button.setVisibility(View.GONE);
        // now is in whole seconds. Start.lastTimestamp is set from this same value when an ad is
        // shown here, so diff is the seconds since that ad. Example: last ad at 1000 and now 1090
        // give a diff of 90.
        Timestamp nowTimestamp = new Timestamp(System.currentTimeMillis());
        long now = nowTimestamp.getTime() / 1000;
        long diff = now - Start.lastTimestamp;
        Start.votesSinceInterstitial++;
        Start.totalVoteCount++;
        // The count is saved before any reset, so AdInfoTask reports the value that triggered the
        // check.
        int votesBeforeAd = Start.votesSinceInterstitial;
        // Same trigger as skipQuestion: the first-time threshold once, then every
        // Start.showInterstitialEvery advances.
        if (votesBeforeAd == Start.showInterstitialFirst || Start.votesSinceInterstitial >= Start.showInterstitialEvery) {
            // When showAdDelay is not 1, nothing is shown or reported and the counter is not
            // reset.
            if (Start.showAdDelay == 1) {
                // When the last ad was too recent, nothing is reset. If the >= test was the
                // trigger it holds again on the next advance, while a blocked first-time trigger
                // waits for showInterstitialEvery. Example with minTimeBetweenAds 60: an advance
                // at diff 45 only reports requested 0, and a later one at diff 70 shows the ad.
                if (diff >= Start.minTimeBetweenAds) {
                    Start.lastTimestamp = now;
                    Start.showInterstitialFirst = 0;
                    Start.votesSinceInterstitial = 0;
                    // Counts the advances that requested an ad, for the AdInfoTask report.
                    Start.interstitialRequestCount++;
                    if (interstitialAd != null) {
                        interstitialAd.show(VoteZodiacSigns.this);
                        // The callback registered below clears the field and starts a
                        // fresh load with both flags false. This keeps at most one instance held.
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                loadInterstitial(false, false);
                            }
                        });
                    } else {
                        loadInterstitial(true, true);
                    }
                    // requested is 1 here and 0 in the too-soon branch below, so both decisions
                    // are reported.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new AdInfoTask(diff, 1, Start.interstitialRequestCount, votesBeforeAd, Start.totalVoteCount, "interstitial_vote", "Vote").execute();
                    }
                } else {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new AdInfoTask(diff, 0, Start.interstitialRequestCount, votesBeforeAd, Start.totalVoteCount, "interstitial_vote", "Vote").execute();
                    }
                }
            }
        }
        // Same queue step as in skipQuestion.
        if (questions.size() > 1) {
            questions.remove(currentQuestion);
            currentQuestion = questions.get(0);
        }
        if (!currentQuestion.questionId.isEmpty()) {
            questionsLoaded = true;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            option1Text.setText(currentQuestion.option1);
            option1ResultText.setText(currentQuestion.option1);
            option2Text.setText(currentQuestion.option2);
            option2ResultText.setText(currentQuestion.option2);
        } else {
            questionsLoaded = false;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
        }
        // Tops the queue back up and resets the bars, as skipQuestion does.
        fetchQuestions();
        animateProgress(resultBar, 0, 10);
        animateProgress(ariesBar, 0, 10);
        animateProgress(taurusBar, 0, 10);
        animateProgress(geminiBar, 0, 10);
        animateProgress(cancerBar, 0, 10);
        animateProgress(leoBar, 0, 10);
        animateProgress(virgoBar, 0, 10);
        animateProgress(libraBar, 0, 10);
        animateProgress(scorpioBar, 0, 10);
        animateProgress(sagittariusBar, 0, 10);
        animateProgress(capricornBar, 0, 10);
        animateProgress(aquariusBar, 0, 10);
        animateProgress(piscesBar, 0, 10);
    }

    /**
     * Fills the result panel from currentQuestion's counters. Percentages use integer division and
     * so truncate: option 1 gets total1*100/total and option 2 the remainder. Example: 2 votes to
     * 1 gives 66 and 34. The main bar fills to option 1's share, while its label shows the
     * leader's share in that side's color.
     */
    private void updateResults() {
        int totalOption1Votes = currentQuestion.totalOption1Votes();
        int totalOption2Votes = currentQuestion.totalOption2Votes();
        int totalVotes = totalOption1Votes + totalOption2Votes;
        // The > 0 guard avoids dividing by zero; with no option 1 votes the share is 0.
        int option1Percent = totalOption1Votes > 0 ? (totalOption1Votes * 100 / (totalVotes)) : 0;
        // Each sign uses the same rule, and option 2 gets 100 minus option 1 only when option 2
        // has votes. Example: 1 and 2 votes give 33 and 67, 0 and 3 give 0 and 100, and 0 and 0
        // give 0 and 0.
        int ariesOption1 = currentQuestion.ariesOption1 > 0 ? (currentQuestion.ariesOption1 * 100 / (currentQuestion.ariesOption1 + currentQuestion.ariesOption2)) : 0;
        int ariesOption2 = currentQuestion.ariesOption2 > 0 ? (100 - ariesOption1) : 0;
        // Each sign's bar shows the larger share, and styleResultBar colors it by the side that
        // leads. Example: 33 against 67 fills to 67 in the option 2 style.
        int ariesPercent = Math.max(ariesOption1, ariesOption2);
        styleResultBar(ariesBar, ariesPercentText, ariesOption1, ariesOption2);
        int taurusOption1 = currentQuestion.taurusOption1 > 0 ? (currentQuestion.taurusOption1 * 100 / (currentQuestion.taurusOption1 + currentQuestion.taurusOption2)) : 0;
        int taurusOption2 = currentQuestion.taurusOption2 > 0 ? (100 - taurusOption1) : 0;
        int taurusPercent = Math.max(taurusOption1, taurusOption2);
        styleResultBar(taurusBar, taurusPercentText, taurusOption1, taurusOption2);
        int geminiOption1 = currentQuestion.geminiOption1 > 0 ? (currentQuestion.geminiOption1 * 100 / (currentQuestion.geminiOption1 + currentQuestion.geminiOption2)) : 0;
        int geminiOption2 = currentQuestion.geminiOption2 > 0 ? (100 - geminiOption1) : 0;
        int geminiPercent = Math.max(geminiOption1, geminiOption2);
        styleResultBar(geminiBar, geminiPercentText, geminiOption1, geminiOption2);
        int cancerOption1 = currentQuestion.cancerOption1 > 0 ? (currentQuestion.cancerOption1 * 100 / (currentQuestion.cancerOption1 + currentQuestion.cancerOption2)) : 0;
        int cancerOption2 = currentQuestion.cancerOption2 > 0 ? (100 - cancerOption1) : 0;
        int cancerPercent = Math.max(cancerOption1, cancerOption2);
        styleResultBar(cancerBar, cancerPercentText, cancerOption1, cancerOption2);
        int leoOption1 = currentQuestion.leoOption1 > 0 ? (currentQuestion.leoOption1 * 100 / (currentQuestion.leoOption1 + currentQuestion.leoOption2)) : 0;
        int leoOption2 = currentQuestion.leoOption2 > 0 ? (100 - leoOption1) : 0;
        int leoPercent = Math.max(leoOption1, leoOption2);
        styleResultBar(leoBar, leoPercentText, leoOption1, leoOption2);
        int virgoOption1 = currentQuestion.virgoOption1 > 0 ? (currentQuestion.virgoOption1 * 100 / (currentQuestion.virgoOption1 + currentQuestion.virgoOption2)) : 0;
        int virgoOption2 = currentQuestion.virgoOption2 > 0 ? (100 - virgoOption1) : 0;
        int virgoPercent = Math.max(virgoOption1, virgoOption2);
        styleResultBar(virgoBar, virgoPercentText, virgoOption1, virgoOption2);
        int libraOption1 = currentQuestion.libraOption1 > 0 ? (currentQuestion.libraOption1 * 100 / (currentQuestion.libraOption1 + currentQuestion.libraOption2)) : 0;
        int libraOption2 = currentQuestion.libraOption2 > 0 ? (100 - libraOption1) : 0;
        int libraPercent = Math.max(libraOption1, libraOption2);
        styleResultBar(libraBar, libraPercentText, libraOption1, libraOption2);
        int scorpioOption1 = currentQuestion.scorpioOption1 > 0 ? (currentQuestion.scorpioOption1 * 100 / (currentQuestion.scorpioOption1 + currentQuestion.scorpioOption2)) : 0;
        int scorpioOption2 = currentQuestion.scorpioOption2 > 0 ? (100 - scorpioOption1) : 0;
        int scorpioPercent = Math.max(scorpioOption1, scorpioOption2);
        styleResultBar(scorpioBar, scorpioPercentText, scorpioOption1, scorpioOption2);
        int sagittariusOption1 = currentQuestion.sagittariusOption1 > 0 ? (currentQuestion.sagittariusOption1 * 100 / (currentQuestion.sagittariusOption1 + currentQuestion.sagittariusOption2)) : 0;
        int sagittariusOption2 = currentQuestion.sagittariusOption2 > 0 ? (100 - sagittariusOption1) : 0;
        int sagittariusPercent = Math.max(sagittariusOption1, sagittariusOption2);
        styleResultBar(sagittariusBar, sagittariusPercentText, sagittariusOption1, sagittariusOption2);
        int capricornOption1 = currentQuestion.capricornOption1 > 0 ? (currentQuestion.capricornOption1 * 100 / (currentQuestion.capricornOption1 + currentQuestion.capricornOption2)) : 0;
        int capricornOption2 = currentQuestion.capricornOption2 > 0 ? (100 - capricornOption1) : 0;
        int capricornPercent = Math.max(capricornOption1, capricornOption2);
        styleResultBar(capricornBar, capricornPercentText, capricornOption1, capricornOption2);
        int aquariusOption1 = currentQuestion.aquariusOption1 > 0 ? (currentQuestion.aquariusOption1 * 100 / (currentQuestion.aquariusOption1 + currentQuestion.aquariusOption2)) : 0;
        int aquariusOption2 = currentQuestion.aquariusOption2 > 0 ? (100 - aquariusOption1) : 0;
        int aquariusPercent = Math.max(aquariusOption1, aquariusOption2);
        styleResultBar(aquariusBar, aquariusPercentText, aquariusOption1, aquariusOption2);
        int piscesOption1 = currentQuestion.piscesOption1 > 0 ? (currentQuestion.piscesOption1 * 100 / (currentQuestion.piscesOption1 + currentQuestion.piscesOption2)) : 0;
        int piscesOption2 = currentQuestion.piscesOption2 > 0 ? (100 - piscesOption1) : 0;
        int piscesPercent = Math.max(piscesOption1, piscesOption2);
        styleResultBar(piscesBar, piscesPercentText, piscesOption1, piscesOption2);
        // The leader's share; at exactly 50 it stays 50.
        int mostVotedPercent = option1Percent >= 50 ? option1Percent : 100 - option1Percent;
        String votes = getVotesLabel(totalVotes);
        String votes1 = getVotesLabel(totalOption1Votes);
        String votes2 = getVotesLabel(totalOption2Votes);
        // The label color follows the leader, with one color for option 1, another for option 2
        // and a third for a tie.
        if (option1Percent > 50) {
            resultProgressText.setTextColor(Color.parseColor("#62b5f7"));
        } else if (option1Percent < 50) {
            resultProgressText.setTextColor(Color.parseColor("#f77a71"));
        } else {
            resultProgressText.setTextColor(Color.parseColor("#ffffff"));
        }
        resultProgressText.setText(mostVotedPercent + "%");
        ariesPercentText.setText(ariesPercent + "%");
        taurusPercentText.setText(taurusPercent + "%");
        geminiPercentText.setText(geminiPercent + "%");
        cancerPercentText.setText(cancerPercent + "%");
        leoPercentText.setText(leoPercent + "%");
        virgoPercentText.setText(virgoPercent + "%");
        libraPercentText.setText(libraPercent + "%");
        scorpioPercentText.setText(scorpioPercent + "%");
        sagittariusPercentText.setText(sagittariusPercent + "%");
        capricornPercentText.setText(capricornPercent + "%");
        aquariusPercentText.setText(aquariusPercent + "%");
        piscesPercentText.setText(piscesPercent + "%");
        totalVotesText.setText(totalVotes + votes);
        option1Percentage.setText(option1Percent + "% (" + totalOption1Votes + votes1 + ")");
        // With no option 2 votes this reads 0% whatever option1Percent is, so a 0 to 0 tally does
        // not show 100 minus 0.
        option2Percentage.setText(totalOption2Votes == 0 ? "0% (0 " + getString(R.string.votes_first_lowercase) + ")" : ((100 - option1Percent) + "% (" + totalOption2Votes + votes2 + ")"));
        // Each sign's label shows its name over its vote count from votesFor, with the singular
        // word at exactly 1.
        int ariesVotes = currentQuestion.votesFor(ZodiacSign.ARIES);
        ariesResultText.setText(getString(R.string.aries) + "\n" + (ariesVotes + getVotesLabel(ariesVotes)));
        int taurusVotes = currentQuestion.votesFor(ZodiacSign.TAURUS);
        taurusResultText.setText(getString(R.string.taurus) + "\n" + (taurusVotes + getVotesLabel(taurusVotes)));
        int geminiVotes = currentQuestion.votesFor(ZodiacSign.GEMINI);
        geminiResultText.setText(getString(R.string.gemini) + "\n" + (geminiVotes + getVotesLabel(geminiVotes)));
        int cancerVotes = currentQuestion.votesFor(ZodiacSign.CANCER);
        cancerResultText.setText(getString(R.string.cancer) + "\n" + (cancerVotes + getVotesLabel(cancerVotes)));
        int leoVotes = currentQuestion.votesFor(ZodiacSign.LEO);
        leoResultText.setText(getString(R.string.leo) + "\n" + (leoVotes + getVotesLabel(leoVotes)));
        int virgoVotes = currentQuestion.votesFor(ZodiacSign.VIRGO);
        virgoResultText.setText(getString(R.string.virgo) + "\n" + (virgoVotes + getVotesLabel(virgoVotes)));
        int libraVotes = currentQuestion.votesFor(ZodiacSign.LIBRA);
        libraResultText.setText(getString(R.string.libra) + "\n" + (libraVotes + getVotesLabel(libraVotes)));
        int scorpioVotes = currentQuestion.votesFor(ZodiacSign.SCORPIO);
        scorpioResultText.setText(getString(R.string.scorpio) + "\n" + (scorpioVotes + getVotesLabel(scorpioVotes)));
        int sagittariusVotes = currentQuestion.votesFor(ZodiacSign.SAGITTARIUS);
        sagittariusResultText.setText(getString(R.string.sagittarius) + "\n" + (sagittariusVotes + getVotesLabel(sagittariusVotes)));
        int capricornVotes = currentQuestion.votesFor(ZodiacSign.CAPRICORN);
        capricornResultText.setText(getString(R.string.capricorn) + "\n" + (capricornVotes + getVotesLabel(capricornVotes)));
        int aquariusVotes = currentQuestion.votesFor(ZodiacSign.AQUARIUS);
        aquariusResultText.setText(getString(R.string.aquarius) + "\n" + (aquariusVotes + getVotesLabel(aquariusVotes)));
        int piscesVotes = currentQuestion.votesFor(ZodiacSign.PISCES);
        piscesResultText.setText(getString(R.string.pisces) + "\n" + (piscesVotes + getVotesLabel(piscesVotes)));
        // A 100% label, the only three-digit value, drops to 10sp; every other value uses 11sp.
        ariesPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ariesPercent == 100 ? 10 : 11);
        taurusPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, taurusPercent == 100 ? 10 : 11);
        geminiPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, geminiPercent == 100 ? 10 : 11);
        cancerPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, cancerPercent == 100 ? 10 : 11);
        leoPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, leoPercent == 100 ? 10 : 11);
        virgoPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, virgoPercent == 100 ? 10 : 11);
        libraPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, libraPercent == 100 ? 10 : 11);
        scorpioPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, scorpioPercent == 100 ? 10 : 11);
        sagittariusPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sagittariusPercent == 100 ? 10 : 11);
        capricornPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, capricornPercent == 100 ? 10 : 11);
        aquariusPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, aquariusPercent == 100 ? 10 : 11);
        piscesPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, piscesPercent == 100 ? 10 : 11);
        // The question layout is hidden before showResults shows the result layout, so only one of
        // them is visible.
        findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
        showResults();
        // Bars animate over two seconds from the 0 they were reset to on the last advance.
        animateProgress(resultBar, option1Percent, 2000);
        animateProgress(ariesBar, ariesPercent, 2000);
        animateProgress(taurusBar, taurusPercent, 2000);
        animateProgress(geminiBar, geminiPercent, 2000);
        animateProgress(cancerBar, cancerPercent, 2000);
        animateProgress(leoBar, leoPercent, 2000);
        animateProgress(virgoBar, virgoPercent, 2000);
        animateProgress(libraBar, libraPercent, 2000);
        animateProgress(scorpioBar, scorpioPercent, 2000);
        animateProgress(sagittariusBar, sagittariusPercent, 2000);
        animateProgress(capricornBar, capricornPercent, 2000);
        animateProgress(aquariusBar, aquariusPercent, 2000);
        animateProgress(piscesBar, piscesPercent, 2000);
    }

    /**
     * Returns a leading space plus the vote_first_lowercase string for exactly 1, and the
     * votes_first_lowercase string for any other count, 0 included.
     */
    private String getVotesLabel(int count) {
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        sb.append(getString(count == 1 ? R.string.vote_first_lowercase : R.string.votes_first_lowercase));
        return sb.toString();
    }

    /**
     * Styles a sign's bar, circle and percent text by the side that leads: blue drawables when
     * option 1 leads, red when option 2 leads and gray for a tie, 0 to 0 included.
     */
    private void styleResultBar(ProgressBar bar, TextView percentText, int percent1, int percent2) {
        if (percent1 > percent2) {
            bar.setBackgroundResource(R.drawable.circle_small_blue);
            bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_small_blue));
            percentText.setTextColor(Color.parseColor("#2196F3"));
        } else if (percent1 < percent2) {
            bar.setBackgroundResource(R.drawable.circle_small_red);
            bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_small_red));
            percentText.setTextColor(Color.parseColor("#F44336"));
        } else {
            bar.setBackgroundResource(R.drawable.circle_small_gray);
            bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_small_gray));
            percentText.setTextColor(Color.parseColor("#252525"));
        }
    }

    /**
     * Sets ratingState in memory and under "r". Callers pass 1 after rating, 2 for no and 3 for
     * later, and checkVoteCount reads the field.
     */
    private void saveRating(int state) {
        ratingState = state;
        SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("r", state);
        prefsEditor.apply();
    }

    /**
     * Animates the bar's progress property from its current value to amount on a decelerating
     * curve. The advance methods use 10 ms to snap back to 0, and updateResults uses 2000 ms.
     */
    private void animateProgress(ProgressBar progressBar, int amount, int millis) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", amount).setDuration(millis);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * A rating is accepted only once per result. showingRating stays true until showResults runs
     * for the next result, even when RatingTask is not sent for lack of network.
     */
    private void rate(int rating) {
        if (showingRating) {
            return;
        }
        showingRating = true;
        // Stars 1 to rating turn gold and pop in order, staggered by delays of 0, 40, 80, 110 and
        // 130 ms. Example: rating 3 animates stars 1 to 3, with star 3 marked as the last.
        for (int i = 1; i <= rating; i++) {
            // The last star of the run grows to 1.2 instead of 1.0.
            Boolean lastStar = i == rating;
            switch (i) {
                case 1:
                    rate1Star.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new AnimateVoteButtonTask(0, rate1Star, lastStar, false).execute();
                    break;
                case 2:
                    rate2Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new AnimateVoteButtonTask(40, rate2Stars, lastStar, false).execute();
                    break;
                case 3:
                    rate3Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new AnimateVoteButtonTask(80, rate3Stars, lastStar, false).execute();
                    break;
                case 4:
                    rate4Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new AnimateVoteButtonTask(110, rate4Stars, lastStar, false).execute();
                    break;
                case 5:
                    rate5Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    // The fifth star also gets bigFlag true, so it grows to 1.4 whenever it is
                    // reached.
                    new AnimateVoteButtonTask(130, rate5Stars, lastStar, true).execute();
                    break;
            }
        }
        // RatingTask gets the question id now as its parameter, so a quick advance does not move
        // the rating onto the next question.
        if (AppUtils.checkNetwork(getApplicationContext())) {
            new RatingTask("" + rating).execute(currentQuestion.questionId);
        }
    }

    /**
     * Tops up the queue after an advance for the current type. Unlike refreshQuestions it keeps
     * the queue and questionsLoaded as they are.
     */
    private void fetchQuestions() {
        if (AppUtils.checkNetwork(getApplicationContext())) {
            if (questionType == GameMode.STANDARD) {
                new StandardQuestionsTask().execute();
            } else {
                new PlayersQuestionsTask().execute();
            }
        }
    }

    /**
     * As Vote's setQuestionMode, this switches the question type and starts over. The switch bar
     * takes the type's text and place, and the language button shows for players' questions only.
     */
    private void setQuestionType(GameMode type) {
        questionType = type;
        questionsTypeSwitchButton.setText(type == GameMode.STANDARD ? getString(R.string.standard_questions) : getString(R.string.player_s_questions));
        languageButton.setVisibility(type == GameMode.STANDARD ? View.GONE : View.VISIBLE);
        // The switch bar slides by the distance between the two type buttons, or back to 0 for
        // standard, over one second.
        float translationX = type == GameMode.STANDARD ? 0.0f : playersQuestionsButton.getX() - standardQuestionsButton.getX();
        ObjectAnimator.ofFloat(questionsTypeSwitchButton, "translationX", translationX).setDuration(1000).start();
        refreshQuestions();
    }

    /**
     * This starts over. The queue is cleared and questionsLoaded reset, so the next successful
     * response picks the question shown. It is used on open, on a language change and on a type
     * switch, and without a network nothing changes.
     */
    private void refreshQuestions() {
        if (AppUtils.checkNetwork(getApplicationContext())) {
            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
            selectedOption1Button.setVisibility(View.GONE);
            selectedOption2Button.setVisibility(View.GONE);
            questionsLoaded = false;
            // A new list rather than clear(). Running tasks write through the field, so they add
            // to whichever list it holds when they reach their parsing.
            questions = Collections.synchronizedList(new ArrayList<ZodiacQuestion>());
            if (questionType == GameMode.STANDARD) {
                new StandardQuestionsTask().execute();
            } else {
                new PlayersQuestionsTask().execute();
            }
        }
    }

    // PLAYERS QUESTIONS
    class PlayersQuestionsTask extends AsyncTask<String, String, String> {

        /**
         * Fetches player-written questions in the chosen language. result stays 0 unless the
         * server answers, so any failure counts as an error in onPostExecute.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Asks only for the shortfall. Example: Start.questionsToGet 20 with 15 queued
                // asks for 5. The size is read on the background thread when the task runs.
                int questionsToGet = Start.questionsToGet - questions.size();
                jsonObject.accumulate("user_id", userId);
                // Voted and already fetched ids go out together as one comma-separated string.
                jsonObject.accumulate("voted_questions", votedQuestions);
                jsonObject.accumulate("number", questionsToGet);
                jsonObject.accumulate("mild", mildSetting);
                jsonObject.accumulate("language", language);
                StringBuilder sb = new StringBuilder(jsonObject.toString());
                HttpClient client = new DefaultHttpClient();
                // The endpoint name is appended to AppConfig.zodiacSignsUrl, the same base used by
                // the other zodiac tasks.
                HttpPost post = new HttpPost(AppConfig.zodiacSignsUrl + "a_get_multiple_questions_by_users.php");
                post.setEntity(new StringEntity(sb.toString(), HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                // The response is read line by line and the lines are joined without separators,
                // which leaves a JSON body intact.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                JSONObject json = new JSONObject(sb.toString());
                // Stored in the field so that onPostExecute, which runs on the UI thread, can read
                // it.
                result = json.getInt("result");
                // A response that arrives after the user switched to standard questions is
                // discarded here.
                if (result == 1 && questionType == GameMode.BY_PLAYERS) {
                    JSONArray jsonArray = json.getJSONArray("questions");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonQuestionObject = jsonArray.getJSONObject(i);
                        ZodiacQuestion q = new ZodiacQuestion(
                                jsonQuestionObject.getString("question_id"),
                                jsonQuestionObject.getString("question_number"),
                                jsonQuestionObject.getString("option_1"),
                                jsonQuestionObject.getString("option_2"),
                                jsonQuestionObject.getInt("option_1_votes_aries"),
                                jsonQuestionObject.getInt("option_2_votes_aries"),
                                jsonQuestionObject.getInt("option_1_votes_taurus"),
                                jsonQuestionObject.getInt("option_2_votes_taurus"),
                                jsonQuestionObject.getInt("option_1_votes_gemini"),
                                jsonQuestionObject.getInt("option_2_votes_gemini"),
                                jsonQuestionObject.getInt("option_1_votes_cancer"),
                                jsonQuestionObject.getInt("option_2_votes_cancer"),
                                jsonQuestionObject.getInt("option_1_votes_leo"),
                                jsonQuestionObject.getInt("option_2_votes_leo"),
                                jsonQuestionObject.getInt("option_1_votes_virgo"),
                                jsonQuestionObject.getInt("option_2_votes_virgo"),
                                jsonQuestionObject.getInt("option_1_votes_libra"),
                                jsonQuestionObject.getInt("option_2_votes_libra"),
                                jsonQuestionObject.getInt("option_1_votes_scorpio"),
                                jsonQuestionObject.getInt("option_2_votes_scorpio"),
                                jsonQuestionObject.getInt("option_1_votes_sagittarius"),
                                jsonQuestionObject.getInt("option_2_votes_sagittarius"),
                                jsonQuestionObject.getInt("option_1_votes_capricorn"),
                                jsonQuestionObject.getInt("option_2_votes_capricorn"),
                                jsonQuestionObject.getInt("option_1_votes_aquarius"),
                                jsonQuestionObject.getInt("option_2_votes_aquarius"),
                                jsonQuestionObject.getInt("option_1_votes_pisces"),
                                jsonQuestionObject.getInt("option_2_votes_pisces")
                        );
                        // contains relies on ZodiacQuestion's equality to skip a question already
                        // queued; only new ones are added, and only their ids join votedQuestions.
                        if (!questions.contains(q)) {
                            questions.add(q);
                            votedQuestions = votedQuestions.isEmpty() ? q.questionId : votedQuestions + "," + q.questionId;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Any exception ends parsing. Questions added before it stay queued, and result keeps
            // whatever value it had reached.
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            // Only the first successful response after a refresh puts a question on screen, and
            // later ones just extend the queue. The type check drops a response for a type the
            // user has left.
            if (result == 1 && !questionsLoaded && questionType == GameMode.BY_PLAYERS) {
                questionsLoaded = true;
                // A successful but empty batch still marks the load done and shows the question
                // layout, with a toast instead of new text.
                if (questions.size() > 0) {
                    currentQuestion = questions.get(0);
                    option1Text.setText(currentQuestion.option1);
                    option1ResultText.setText(currentQuestion.option1);
                    option2Text.setText(currentQuestion.option2);
                    option2ResultText.setText(currentQuestion.option2);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                }
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            } else if (!questionsLoaded && questionType == GameMode.BY_PLAYERS) {
                // A failed or empty first load shows the error. The loading layout stays, and a
                // type switch or language change starts over.
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // STANDARD QUESTIONS
    class StandardQuestionsTask extends AsyncTask<String, String, String> {

        /**
         * Same flow as PlayersQuestionsTask for the standard set, fetched from a different
         * endpoint.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                int questionsToGet = Start.questionsToGet - questions.size();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("voted_questions", votedQuestions);
                jsonObject.accumulate("number", questionsToGet);
                jsonObject.accumulate("mild", mildSetting);
                // Standard questions follow the device language. The language picked in the dialog
                // goes only to the player task.
                jsonObject.accumulate("language", AppUtils.getDeviceLanguage());
                StringBuilder sb = new StringBuilder(jsonObject.toString());
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.zodiacSignsUrl + "a_get_multiple_questions.php");
                post.setEntity(new StringEntity(sb.toString(), HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                JSONObject json = new JSONObject(sb.toString());
                result = json.getInt("result");
                if (result == 1 && questionType == GameMode.STANDARD) {
                    JSONArray jsonArray = json.getJSONArray("questions");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonQuestionObject = jsonArray.getJSONObject(i);
                        ZodiacQuestion q = new ZodiacQuestion(
                                jsonQuestionObject.getString("question_id"),
                                jsonQuestionObject.getString("question_number"),
                                jsonQuestionObject.getString("option_1"),
                                jsonQuestionObject.getString("option_2"),
                                jsonQuestionObject.getInt("option_1_votes_aries"),
                                jsonQuestionObject.getInt("option_2_votes_aries"),
                                jsonQuestionObject.getInt("option_1_votes_taurus"),
                                jsonQuestionObject.getInt("option_2_votes_taurus"),
                                jsonQuestionObject.getInt("option_1_votes_gemini"),
                                jsonQuestionObject.getInt("option_2_votes_gemini"),
                                jsonQuestionObject.getInt("option_1_votes_cancer"),
                                jsonQuestionObject.getInt("option_2_votes_cancer"),
                                jsonQuestionObject.getInt("option_1_votes_leo"),
                                jsonQuestionObject.getInt("option_2_votes_leo"),
                                jsonQuestionObject.getInt("option_1_votes_virgo"),
                                jsonQuestionObject.getInt("option_2_votes_virgo"),
                                jsonQuestionObject.getInt("option_1_votes_libra"),
                                jsonQuestionObject.getInt("option_2_votes_libra"),
                                jsonQuestionObject.getInt("option_1_votes_scorpio"),
                                jsonQuestionObject.getInt("option_2_votes_scorpio"),
                                jsonQuestionObject.getInt("option_1_votes_sagittarius"),
                                jsonQuestionObject.getInt("option_2_votes_sagittarius"),
                                jsonQuestionObject.getInt("option_1_votes_capricorn"),
                                jsonQuestionObject.getInt("option_2_votes_capricorn"),
                                jsonQuestionObject.getInt("option_1_votes_aquarius"),
                                jsonQuestionObject.getInt("option_2_votes_aquarius"),
                                jsonQuestionObject.getInt("option_1_votes_pisces"),
                                jsonQuestionObject.getInt("option_2_votes_pisces")
                        );
                        if (!questions.contains(q)) {
                            questions.add(q);
                            votedQuestions = votedQuestions.isEmpty() ? q.questionId : votedQuestions + "," + q.questionId;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            if (result == 1 && !questionsLoaded && questionType == GameMode.STANDARD) {
                questionsLoaded = true;
                if (questions.size() > 0) {
                    currentQuestion = questions.get(0);
                    option1Text.setText(currentQuestion.option1);
                    option1ResultText.setText(currentQuestion.option1);
                    option2Text.setText(currentQuestion.option2);
                    option2ResultText.setText(currentQuestion.option2);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                }
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            } else if (!questionsLoaded && questionType == GameMode.STANDARD) {
                // A failed or empty first load shows the error. The loading layout stays, and a
                // type switch or language change starts over.
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class ActiveGamesTask extends AsyncTask<String, String, String> {
        /**
         * Asks the server whether the user has active games. A fixed "1" for
         * guess_popular_available goes along with userAi.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("guess_popular_available", "1");
                String jsonStringToSend = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_check_for_active_games.php");
                post.setEntity(new StringEntity(jsonStringToSend, HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                result = new JSONObject(sb.toString()).getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            // Any positive result counts as active games, and a failure leaves 0, which hides the
            // dot.
            newActiveGamesDot.setVisibility(result > 0 ? View.VISIBLE : View.GONE);
        }
    }

    class NotificationCheckTask extends AsyncTask<String, String, String> {

        /**
         * Works like ActiveGamesTask for notifications. A zero result makes the dot INVISIBLE,
         * keeping its space in the layout, whereas the chats dot uses GONE.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                StringBuilder sb = new StringBuilder(jsonObject.toString());
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_check_for_notifications.php");
                post.setEntity(new StringEntity(sb.toString(), HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                result = new JSONObject(sb.toString()).getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            if (result > 0) {
                newNotificationsDot.setVisibility(View.VISIBLE);
            } else {
                newNotificationsDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    class ChatCheckTask extends AsyncTask<String, String, String> {
        /**
         * Checks for chats the same way. On failure result stays 0 and the dot is removed from the
         * layout.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                StringBuilder sb = new StringBuilder(jsonObject.toString());
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_check_for_chats.php");
                post.setEntity(new StringEntity(sb.toString(), HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                result = new JSONObject(sb.toString()).getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            if (result > 0) {
                newChatsDot.setVisibility(View.VISIBLE);
            } else {
                newChatsDot.setVisibility(View.GONE);
            }
        }
    }

    class AdInfoTask extends AsyncTask<String, String, String> {
        /**
         * Report of one interstitial decision: seconds since the last ad, whether an ad was
         * requested (1 or 0), the running request count, the votes that triggered it and the total
         * vote count, with type and place labels. The result is parsed but not used.
         */
        long timePassed;
        int requested, requestedTotal, votes, votesTotal;
        String type, place;

        int result = 0;

        /**
         * The constructor is private, yet onNextQuestion can call it because both belong to the
         * same outer class.
         */
        private AdInfoTask(long timePassed, int requested, int requestedTotal, int votes, int votesTotal, String type, String place) {
            this.timePassed = timePassed;
            this.requested = requested;
            this.requestedTotal = requestedTotal;
            this.votes = votes;
            this.votesTotal = votesTotal;
            this.type = type;
            this.place = place;
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("time_passed", "" + timePassed);
                jsonObject.accumulate("mtba", "" + Start.minTimeBetweenAds);
                jsonObject.accumulate("requested", "" + requested);
                jsonObject.accumulate("requested_total", "" + requestedTotal);
                jsonObject.accumulate("votes", "" + votes);
                jsonObject.accumulate("votes_total", "" + votesTotal);
                jsonObject.accumulate("type", type);
                jsonObject.accumulate("place", place);
                // A fixed version code string is sent with each report.
                jsonObject.accumulate("version_code", "29");
                String jsonStringToSend = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_send_ad_info.php");
                post.setEntity(new StringEntity(jsonStringToSend, HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                JSONObject json = new JSONObject(sb.toString());
                result = json.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }
    }

    /**
     * The question id and option come as the task's parameters, taken when the vote is made, so
     * a later advance to the next question does not change them. The response is read but ignored.
     */
    class VoteTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                // arg0[1] is the option string and arg0[0] the question id, in the order
                // recordVote passes them.
                jsonObject.accumulate("option_1_or_option_2", arg0[1]);
                jsonObject.accumulate("question_id", arg0[0]);
                jsonObject.accumulate("gender", gender);
                jsonObject.accumulate("zodiac_sign", zodiacSign);
                StringBuilder sb = new StringBuilder(jsonObject.toString());
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.zodiacSignsUrl + "a_vote.php");
                post.setEntity(new StringEntity(sb.toString(), HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
            } catch (JSONException | IOException e) {
            }
            return null;
        }

    }

    /**
     * Logs one banner click with the banner's current fields from Start; the response is not read.
     */
    class AddClickTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("image_url", Start.imageUrl);
                jsonObject.accumulate("title", Start.title);
                jsonObject.accumulate("text", Start.text);
                jsonObject.accumulate("url", Start.url);
                String jsonStringToSend = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_add_click.php");
                post.setEntity(new StringEntity(jsonStringToSend, HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                client.execute(post);
            } catch (JSONException | IOException e) {
            }
            return null;
        }
    }

    class RatingTask extends AsyncTask<String, String, String> {
        /**
         * Sends a rating from 1 to 5 for the question id given as the task's parameter.
         */
        String rating;
        int result = 0;

        private RatingTask(String rating) {
            this.rating = rating;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("question_id", params[0]);
                jsonObject.accumulate("rating", rating);
                String jsonStringToSend = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.zodiacSignsUrl + "a_rate_question.php");
                post.setEntity(new StringEntity(jsonStringToSend, HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                JSONObject json = new JSONObject(sb.toString());
                result = json.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            // result 1 is success. Anything else, including a failed request that left result at
            // 0, gets the retry message.
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.rated_thank_you), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Offered after a star rating below 5: yes opens the feedback text dialog, and no just closes.
     */
    private class WouldLikeFeedbackDialog extends Dialog {
        public WouldLikeFeedbackDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_would_like_to_send_feedback);

            Button yesButton = (Button) findViewById(R.id.buttonYes);
            Button noButton = (Button) findViewById(R.id.buttonNo);

            // These dialogs load their fonts from assets by path each time they are created.
            Typeface lightFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Regular.ttf");
            TextView title = (TextView) findViewById(R.id.textViewTitle);
            TextView text = (TextView) findViewById(R.id.textViewText);
            title.setTypeface(regularFont);
            text.setTypeface(lightFont);
            yesButton.setTypeface(lightFont);
            noButton.setTypeface(lightFont);

            yesButton.setOnClickListener(view -> onYesClick(view));
            noButton.setOnClickListener(view -> onNoClick(view));
        }

        /**
         * The next dialog is shown before this one dismisses itself.
         */
        private void onYesClick(View view) {
            new SendFeedbackTextDialog(VoteZodiacSigns.this).show();
            dismiss();
        }

        private void onNoClick(View view) {
            dismiss();
        }
    }

    /**
     * Collects free text and sends it with FeedbackTask.
     */
    private class SendFeedbackTextDialog extends Dialog {
        private EditText feedbackEditText;
        private Button sendButton;

        public SendFeedbackTextDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_send_feedback);

            feedbackEditText = (EditText) findViewById(R.id.editText);
            sendButton = (Button) findViewById(R.id.button);
            TextView text = (TextView) findViewById(R.id.textViewText);
            Typeface lightFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Light.ttf");
            text.setTypeface(lightFont);
            feedbackEditText.setTypeface(lightFont);
            sendButton.setTypeface(lightFont);

            sendButton.setOnClickListener(view -> onSendClick(view));
        }

        /**
         * Blank input after trimming keeps the dialog open with a prompt. Otherwise the dialog
         * closes whether or not a network is available, and offline text is not sent.
         */
        private void onSendClick(View view) {
            String feedbackText = feedbackEditText.getText().toString().trim();
            if (feedbackText.equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
            } else {
                if (AppUtils.checkNetwork(getApplicationContext())) {
                    new FeedbackTask(feedbackText).execute();
                }
                dismiss();
            }
        }
    }

    /**
     * Posts feedback text with userAi and shows the sent string on result 1 or an error otherwise.
     */
    class FeedbackTask extends AsyncTask<String, String, String> {
        String feedback;
        int result = 0;

        private FeedbackTask(String feedback) {
            this.feedback = feedback;
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("feedback", feedback);
                String jsonStringToSend = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_send_feedback.php");
                post.setEntity(new StringEntity(jsonStringToSend, HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                JSONObject json = new JSONObject(sb.toString());
                result = json.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.sent), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Feedback dialog opened from InfoDialog. It uses the same checks and task as
     * SendFeedbackTextDialog, on a generic layout whose title, text and hint are set in code.
     */
    private class SendFeedbackDialog extends Dialog {

        private TextView title, text;
        private EditText feedbackText;
        private Button sendFeedback;

        public SendFeedbackDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_title_text_edit_text_button);

            title = (TextView) findViewById(R.id.textViewTitle);
            text = (TextView) findViewById(R.id.textViewText);
            feedbackText = (EditText) findViewById(R.id.editText);
            sendFeedback = (Button) findViewById(R.id.button);
            title.setText(getString(R.string.send_feedback));
            text.setText(getString(R.string.thank_you_for_being_part_of_out_community));
            feedbackText.setHint(getString(R.string.feedback));
            Typeface lightFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Regular.ttf");
            title.setTypeface(regularFont);
            text.setTypeface(lightFont);
            feedbackText.setTypeface(lightFont);
            sendFeedback.setTypeface(lightFont);

            sendFeedback.setOnClickListener(view -> onSendFeedbackClick(view));
        }

        private void onSendFeedbackClick(View view) {
            String feedbackMessage = feedbackText.getText().toString().trim();
            if (feedbackMessage.equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
            } else {
                if (AppUtils.checkNetwork(getApplicationContext())) {
                    new FeedbackTask(feedbackMessage).execute();
                }
                dismiss();
            }
        }
    }

    /**
     * Info menu with votes info, send feedback and more apps; the last shows only when
     * Start.saAmount is 1.
     */
    private class InfoDialog extends Dialog {

        private TextView title;
        private Button info, sendFeedback, moreApps;

        public InfoDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_info);

            title = (TextView) findViewById(R.id.textViewTitle);
            info = (Button) findViewById(R.id.buttonInfo);
            sendFeedback = (Button) findViewById(R.id.buttonSendFeedback);
            moreApps = (Button) findViewById(R.id.buttonMoreApps);
            title.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
            // The buttons reuse the activity's light font field.
            info.setTypeface(font);
            sendFeedback.setTypeface(font);
            moreApps.setTypeface(font);
            if (Start.saAmount != 1) {
                moreApps.setVisibility(View.GONE);
            }

            info.setOnClickListener(view -> onInfoButtonClick(view));
            sendFeedback.setOnClickListener(view -> onSendFeedbackClick(view));
            moreApps.setOnClickListener(view -> onMoreAppsClick(view));
        }

        /**
         * Shows the votes info first, then closes this menu.
         */
        private void onInfoButtonClick(View view) {
            showVotesInfo();
            dismiss();
        }

        private void onSendFeedbackClick(View view) {
            new SendFeedbackDialog(VoteZodiacSigns.this).show();
            dismiss();
        }

        /**
         * Opens the Apps screen with the same fade as the navigation buttons.
         */
        private void onMoreAppsClick(View view) {
            Intent intent = new Intent(getApplicationContext(), Apps.class);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            dismiss();
        }
    }

    /**
     * Star rating prompt that checkVoteCount shows when Start.showRateSession is 1. quality holds
     * the last star tapped. Submitting counts as rated (state 1), No stores 2 and Later stores 3.
     */
    private class RatingStarsDialog extends Dialog {
        ImageButton starButton1, starButton2, starButton3, starButton4, starButton5;
        int quality = 0;

        public RatingStarsDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate_stars);

            Button rateButton = (Button) findViewById(R.id.buttonRate);
            Button noButton = (Button) findViewById(R.id.buttonNo);
            Button laterButton = (Button) findViewById(R.id.buttonLater);
            starButton1 = (ImageButton) findViewById(R.id.imageButtonStar1);
            starButton2 = (ImageButton) findViewById(R.id.imageButtonStar2);
            starButton3 = (ImageButton) findViewById(R.id.imageButtonStar3);
            starButton4 = (ImageButton) findViewById(R.id.imageButtonStar4);
            starButton5 = (ImageButton) findViewById(R.id.imageButtonStar5);
            // All five stars start gray, and highlightStars tints them again on each tap.
            starButton1.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton2.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton3.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton4.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton5.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton1.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

            Typeface lightFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Regular.ttf");
            TextView title = (TextView) findViewById(R.id.textViewTitle);
            title.setTypeface(regularFont);
            rateButton.setTypeface(lightFont);
            noButton.setTypeface(lightFont);
            laterButton.setTypeface(lightFont);

            rateButton.setOnClickListener(view -> onSubmitRatingClick(view));
            noButton.setOnClickListener(view -> onNoClick(view));
            laterButton.setOnClickListener(view -> onLaterClick(view));
            starButton1.setOnClickListener(view -> onStar1Click(view));
            starButton2.setOnClickListener(view -> onStar2Click(view));
            starButton3.setOnClickListener(view -> onStar3Click(view));
            starButton4.setOnClickListener(view -> onStar4Click(view));
            starButton5.setOnClickListener(view -> onStar5Click(view));
        }

        /**
         * quality 0 means no star was picked yet, so submit only shows a prompt and keeps the
         * dialog open.
         */
        private void onSubmitRatingClick(View view) {
            if (quality > 0) {
                // A 5 opens the store page, and 1 to 4 opens the feedback offer.
                if (quality == 5) {
                    Toast.makeText(getApplicationContext(), getString(R.string.rate_us_on_google_play), Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    new WouldLikeFeedbackDialog(VoteZodiacSigns.this).show();
                }
                // State 1 is saved for any submitted quality, so checkVoteCount stops prompting
                // even after a low rating.
                saveRating(1);
                dismiss();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.please_select_number_of_stars), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * No saves state 2, which stops future prompts.
         */
        private void onNoClick(View view) {
            saveRating(2);
            dismiss();
        }

        /**
         * Later saves state 3, so checkVoteCount keeps counting toward the next prompt.
         */
        private void onLaterClick(View view) {
            saveRating(3);
            dismiss();
        }

        private void onStar1Click(View view) {
            highlightStars(1);
        }

        private void onStar2Click(View view) {
            highlightStars(2);
        }

        private void onStar3Click(View view) {
            highlightStars(3);
        }

        private void onStar4Click(View view) {
            highlightStars(4);
        }

        private void onStar5Click(View view) {
            highlightStars(5);
        }

        /**
         * Colors stars 1 to the given count gold and the rest gray. Example: tapping star 4 and
         * then star 2 leaves two gold stars and quality 2.
         */
        private void highlightStars(int stars) {
            starButton1.setColorFilter(stars >= 1 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton2.setColorFilter(stars >= 2 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton3.setColorFilter(stars >= 3 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton4.setColorFilter(stars >= 4 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton5.setColorFilter(stars >= 5 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            quality = stars;
        }
    }

    /**
     * Plain rate prompt used when Start.showRateSession is not 1. It stores the same states as the
     * star dialog, without the star step.
     */
    private class RateDialog extends Dialog {

        public RateDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate);

            Button rateButton = (Button) findViewById(R.id.buttonRate);
            Button noButton = (Button) findViewById(R.id.buttonNo);
            Button laterButton = (Button) findViewById(R.id.buttonLater);

            Typeface lightFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularFont = Typeface.createFromAsset(VoteZodiacSigns.this.getAssets(), "fonts/Roboto-Regular.ttf");
            TextView title = (TextView) findViewById(R.id.textViewTitle);
            TextView text = (TextView) findViewById(R.id.textViewText);
            title.setTypeface(regularFont);
            text.setTypeface(lightFont);
            rateButton.setTypeface(lightFont);
            noButton.setTypeface(lightFont);
            laterButton.setTypeface(lightFont);

            rateButton.setOnClickListener(view -> onRateClick(view));
            noButton.setOnClickListener(view -> onNoClick(view));
            laterButton.setOnClickListener(view -> onLaterClick(view));
        }

        /**
         * Saves state 1 first so the prompt does not return, then opens the store page.
         */
        private void onRateClick(View view) {
            saveRating(1);
            Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            dismiss();
        }

        private void onNoClick(View view) {
            saveRating(2);
            dismiss();
        }

        private void onLaterClick(View view) {
            saveRating(3);
            dismiss();
        }
    }

    /**
     * Pops a star: it waits delayMs on a background thread, then on the UI thread shrinks it to
     * 0.4 over 200 ms, grows it over 250 ms and returns it to 1.0 over 250 ms. The grow target is
     * 1.0, or 1.2 with selectedFlag, or 1.4 with bigFlag, which wins over selectedFlag.
     */
    class AnimateVoteButtonTask extends AsyncTask<String, String, String> {
        int delayMs;
        ImageView button;
        Boolean selectedFlag, bigFlag;

        private AnimateVoteButtonTask(int delayMs, ImageView button, Boolean selectedFlag, Boolean bigFlag) {
            this.delayMs = delayMs;
            this.button = button;
            this.selectedFlag = selectedFlag;
            this.bigFlag = bigFlag;
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // The sleep runs on the background thread, so staggering the stars does not block
                // the UI thread.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            // Each step starts in the previous step's end action, so the three phases run one
            // after another.
            button.animate().scaleX(0.4f).scaleY(0.4f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    float itemScale = selectedFlag ? 1.2f : 1.0f;
                    if (bigFlag) {
                        itemScale = 1.4f;
                    }
                    button.animate().scaleX(itemScale).scaleY(itemScale).setDuration(250).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250);
                        }
                    });
                }
            });

        }

    }

    /**
     * Sends a question report, with a progress dialog shown from before the request until the
     * result toast.
     */
    class ReportQuestionTask extends AsyncTask<String, String, String> {
        private String questionId;
        private String reportText;
        ProgressDialog progressDialog;
        int result = 0;

        ReportQuestionTask(String questionId, String reportText) {
            this.questionId = questionId;
            this.reportText = reportText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VoteZodiacSigns.this);
            progressDialog.setIndeterminate(false);
            // The dialog is cancelable, so the user can close it early; onPostExecute dismisses it
            // either way.
            progressDialog.setCancelable(true);
            progressDialog.show();
            // setContentView is called after show(), replacing the default progress layout. The
            // text view lookup below depends on that layout.
            progressDialog.setContentView(R.layout.dialog_upload);
            TextView progressDialogText = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            progressDialogText.setTypeface(font);
            progressDialogText.setText(getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("question_id", questionId);
                jsonObject.accumulate("text", reportText);
                String jsonStringToSend = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.zodiacSignsUrl + "a_report_question.php");
                post.setEntity(new StringEntity(jsonStringToSend, HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                JSONObject json = new JSONObject(sb.toString());
                result = json.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            progressDialog.dismiss();
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.reported), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lists the languages from AppUtils.getLanguageNames. LanguageAdapter handles each row's tap
     * and also dismisses this dialog.
     */
    private class LanguageDialog extends Dialog {

        public LanguageDialog(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_languages);

            TextView title = (TextView) findViewById(R.id.textViewTop);
            TextView cancel = (TextView) findViewById(R.id.textViewCancel);
            ListView listView = (ListView) findViewById(R.id.listView);
            title.setText(R.string.show_questions_written_in_language);
            title.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
            cancel.setTypeface(font);

            ArrayList<HashMap<String, String>> languages = new ArrayList<HashMap<String, String>>();
            // Each entry becomes a map with language_key for the stored code and language_value
            // for the shown name; rows keep the map's iteration order.
            for (Map.Entry<String, String> entry : AppUtils.getLanguageNames().entrySet()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("language_key", entry.getKey());
                map.put("language_value", entry.getValue());
                languages.add(map);
            }
            languageAdapter = new LanguageAdapter(VoteZodiacSigns.this, languages, LanguageDialog.this);
            listView.setAdapter(languageAdapter);
            cancel.setOnClickListener(view -> onCancelClick(cancel, view));
        }

        private void onCancelClick(TextView cancel, View view) {
            cancel.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
            dismiss();
        }
    }

    /**
     * Report form for the question on screen, whose id is fixed when the dialog is built.
     */
    private class ReportCommentDialog extends Dialog {
        private EditText editText;
        private Button submitButton;
        private String questionId;

        public ReportCommentDialog(Activity context, String questionId) {
            super(context);
            this.questionId = questionId;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_report_comment);

            editText = (EditText) findViewById(R.id.editText);
            submitButton = (Button) findViewById(R.id.button);

            TextView text = (TextView) findViewById(R.id.textViewText);
            text.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            editText.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            submitButton.setTypeface(AppUtils.getLightFont(getApplicationContext()));

            submitButton.setOnClickListener(view -> onSubmitClick(view));
        }

        /**
         * The trimmed text is sent as it is. Without a network the dialog still closes and nothing
         * is sent.
         */
        private void onSubmitClick(View view) {
            String reportText = editText.getText().toString().trim();
            if (AppUtils.checkNetwork(getApplicationContext())) {
                new ReportQuestionTask(questionId, reportText).execute();
            }
            dismiss();
        }
    }

    /**
     * Row adapter for the language dialog. It holds the dialog so that a pick can close it.
     */
    private class LanguageAdapter extends BaseAdapter {
        Activity activity;
        private LanguageDialog dialog;
        private ArrayList<HashMap<String, String>> languages;

        private LanguageAdapter(Activity activity, ArrayList<HashMap<String, String>> languages, LanguageDialog dialog) {
            this.activity = activity;
            this.languages = languages;
            this.dialog = dialog;
        }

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
            // Rows have no stable ids; selection works by position.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LanguageViewHolder languageViewHolder = null;
            LayoutInflater inflater = activity.getLayoutInflater();

            // Recycled rows reuse the holder stored in their tag, so inflation and lookups happen
            // once per row view.
            if (view == null) {
                view = inflater.inflate(R.layout.single_language, null);
                languageViewHolder = new LanguageViewHolder();
                languageViewHolder.languageText = (TextView) view.findViewById(R.id.textViewLanguage);
                languageViewHolder.containerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
                view.setTag(languageViewHolder);
            } else {
                languageViewHolder = (LanguageViewHolder) view.getTag();
            }
            languageViewHolder.languageText.setTypeface(font);
            languageViewHolder.languageText.setText(languages.get(position).get("language_value"));
            // The listener is set again on each bind, because a recycled view may still carry one
            // for another position.
            languageViewHolder.containerLayout.setOnClickListener(view1 -> onLanguageSelected(position, view1));
            return view;
        }

        private void onLanguageSelected(int position, View view) {
            // Picking the current language just closes the dialog. A different one updates the
            // button, saves the choice and starts the queue over.
            if (!language.equals(languages.get(position).get("language_key"))) {
                language = languages.get(position).get("language_key");
                languageButton.setText(languages.get(position).get("language_value"));
                AppUtils.setSelectedQuestionLanguage(getApplicationContext(), language);
                refreshQuestions();
            }
            dialog.dismiss();
        }

        private class LanguageViewHolder {
            LinearLayout containerLayout;
            TextView languageText;
        }
    }

    /**
     * Posts zodiacSign with userAi; the response is read and ignored.
     */
    class SendZodiacSignTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("zodiac_sign", zodiacSign);
                StringBuilder sb = new StringBuilder(jsonObject.toString());
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.zodiacSignsUrl + "a_update_user_zodiac_sign.php");
                post.setEntity(new StringEntity(sb.toString(), HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(HTTP.UTF_8)), 8);
                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
            } catch (JSONException | IOException e) {
            }
            return null;
        }

    }

    /**
     * Stops the top-bar cycler when the gradient setting is in effect. The loading-dot loop ends
     * on its own through isDestroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (topColorSetting.equalsIgnoreCase("0")) {
            gradientAnimator.stop();
        }
    }

    /**
     * Rebuilds the top-bar cycler so a changed "tocg" takes effect. After the store round trip
     * from the rate-to-see panel it swaps the panel back for the results.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setupTopBanner();
        // showResults also resets showingRating and the stars, so the returned result can be
        // rated.
        if (returnedFromRts) {
            returnedFromRts = false;
            findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.GONE);
            showResults();
        }
    }

    /**
     * Reads "tocg" and starts a BackgroundCycler on the top bar: "0" cycles shuffled gradients,
     * and any other value shows one fixed drawable. A running cycler is stopped first, so repeated
     * calls from onRestart do not stack animations.
     */
    private void setupTopBanner() {
        topColorSetting = prefs.getString("tocg", "0");
        if (gradientStarted) {
            gradientAnimator.stop();
        }
        View v = findViewById(R.id.linearLayoutTop);
        if (topColorSetting.equalsIgnoreCase("0")) {
            gradientAnimator = new BackgroundCycler(v, AppUtils.shuffledGradients());
        } else {
            // A one-element array gives the cycler a single drawable to hold.
            int[] colors = new int[1];
            colors[0] = R.drawable.color_red;
            gradientAnimator = new BackgroundCycler(v, colors);
        }
        gradientAnimator.start();
        gradientStarted = true;
    }

    /**
     * Reads "mq" again so a change made elsewhere applies to the next fetch, and refreshes the
     * three badge dots when online.
     */
    @Override
    public void onResume() {
        super.onResume();
        mildSetting = prefs.getString("mq", "0");
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            new ActiveGamesTask().execute();
            new NotificationCheckTask().execute();
            new ChatCheckTask().execute();
        }
    }

    /**
     * Chooses between a native ad and the banner. With Start.nvForward 1 it tries native first and
     * falls back to the banner on failure. Otherwise it tries the banner first and, when
     * Start.nvBack is 1, falls back to native and then to the banner again. Whichever loads is
     * made visible and the other hidden.
     */
    private void loadAds() {
        adView = (AdView) findViewById(R.id.adView);
        if (Start.nvForward == 1) {
            com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(this, AppConfig.nativeAdUnitId);
            builder.forNativeAd(nativeAd -> {
                // Show the ad.
                showNativeAd(nativeAd);
            });
            // On a native load the placeholder shows and the banner hides; showNativeAd fills the
            // placeholder from the forNativeAd callback.
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
                    // Fall back to the banner ad
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adView.setVisibility(View.VISIBLE);
                            findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                        }
                    });
                }
            }).build().loadAd(new AdRequest.Builder().build());
        } else {
            // Banner-first path, used when Start.nvForward is not 1.
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
                    // When nvBack is not 1, a failed banner leaves both ad areas as the layout set
                    // them.
                    if (Start.nvBack == 1) {
                        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
                        builder.forNativeAd(nativeAd -> {
                            // Show the ad.
                            showNativeAd(nativeAd);
                        });
                        builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                adView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
                                // Fall back to the banner ad
                                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                                adView.loadAd(adRequest);
                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        adView.setVisibility(View.VISIBLE);
                                        findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                                    }
                                });
                            }
                        }).build().loadAd(new AdRequest.Builder().build());
                    }
                }
            });
        }
    }

    /**
     * Inflates a fresh native ad layout, fills it and replaces whatever the placeholder held. The
     * local adView is the NativeAdView and hides the banner field of the same name.
     */
    private void showNativeAd(com.google.android.gms.ads.nativead.NativeAd ad) {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
        NativeAdView adView = (NativeAdView) getLayoutInflater()
                .inflate(R.layout.ad_unified_h_b_vote, null);
        populateNativeAd(ad, adView);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Registers the asset views with the NativeAdView, styles them, fills headline, body, call to
     * action and icon, and binds the ad last.
     */
    private void populateNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView adAttribution = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView adHeadlineText = (TextView) adView.findViewById(R.id.ad_headline);
        TextView adBodyText = (TextView) adView.findViewById(R.id.ad_body);
        Button adActionBtn = (Button) adView.findViewById(R.id.ad_call_to_action);
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        adAttribution.setTypeface(font);
        adHeadlineText.setTypeface(regular);
        adBodyText.setTypeface(font);
        adActionBtn.setTypeface(font);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body or call to action is made INVISIBLE so the row keeps its size, while a
        // missing icon is made GONE.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            String bodyText = nativeAd.getBody();
            // Bodies longer than 95 characters are cut to 95 followed by "...". Example: a
            // 120-character body shows its first 95 characters and the ellipsis.
            if (bodyText.length() > 95)
                bodyText = bodyText.substring(0, 95) + "...";
            ((TextView) adView.getBodyView()).setText(bodyText);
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
        // setNativeAd comes after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

}
