/*
 * Runs the main voting screen: it pulls batches of questions from the server into questionQueue,
 * shows the head as two options, and on a tap counts the vote locally, shows per-gender results
 * and posts the vote in the background. Voted ids persist as an AES-encrypted comma list, while
 * votedQuestions also gains every fetched id so new requests skip queued ones. reloadQuestions
 * clears the queue and lets the next finished task show its first question; fetchQuestions only
 * tops it up. Each vote or advance moves counters in Start that decide when rating prompts, the
 * RTS layout and interstitial ads appear.
 */
package net.solralix.wouldyourather;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.os.Looper;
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

import net.solralix.wouldyourather.model.GameMode;
import net.solralix.wouldyourather.model.VoteOption;
import net.solralix.wouldyourather.model.Question;
import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.ColorPalette;
import net.solralix.wouldyourather.network.MessageDialog;
import net.solralix.wouldyourather.network.ShareQuestionDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen switches between four stacked layouts by visibility alone: linearLayoutLoading while
 * no question is ready, linearLayoutWouldYouRather for the two options,
 * linearLayoutWouldYouRatherResult after a vote, and linearLayoutWouldYouRatherResultRTS when a
 * rating prompt replaces the results. Every method that moves between them sets these visibilities
 * itself, so a new path must also hide the layouts it leaves.
 */
public class Vote extends Activity {

    private ImageButton gameButton;
    private ImageButton uploadButton;
    private ImageButton searchButton;
    private ImageButton profileButton;
    private ImageButton chatsButton;
    private ImageButton notificationsButton;
    private ImageButton infoButton;
    private ImageView infoSmallImage;
    private ImageView infoBigImage;
    private TextView infoSmallTitle;
    private TextView infoBigTitle;
    private TextView infoBigText;
    private ImageButton nextQuestionButton;
    private ImageButton selectedOption1Icon;
    private ImageButton selectedOption2Icon;
    private View newGamesDot;
    private View newNotificationsDot;
    private View newChatsDot;
    private TextView option1Text;
    private TextView option1ResultText;
    private TextView option2Text;
    private TextView option2ResultText;
    private Button orLabel;
    private TextView resultPercentText;
    private TextView option1PercentText;
    private TextView option1MenText;
    private TextView option1WomenText;
    private TextView option1OtherText;
    private TextView option2PercentText;
    private TextView option2MenText;
    private TextView option2WomenText;
    private TextView option2OtherText;
    private TextView totalVotesText;
    private TextView rtsText;
    private TextView menOption1PercentText;
    private TextView womenOption1PercentText;
    private TextView otherOption1PercentText;
    private TextView menOption2PercentText;
    private TextView womenOption2PercentText;
    private TextView otherOption2PercentText;
    private ProgressBar resultBar;
    private ProgressBar menOption1Bar;
    private ProgressBar womenOption1Bar;
    private ProgressBar otherOption1Bar;
    private ProgressBar menOption2Bar;
    private ProgressBar womenOption2Bar;
    private ProgressBar otherOption2Bar;
    private ImageView rate1Star;
    private ImageView rate2Stars;
    private ImageView rate3Stars;
    private ImageView rate4Stars;
    private ImageView rate5Stars;
    private Button standardButton;
    private Button playersButton;
    private Button questionTypeSwitch;
    private Button languageButton;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * False until applyTheme has run once; applyTheme checks it so that it only stops a cycler it
     * created before, since colorCycler is still null on the first call from onCreate.
     */
    private boolean themeApplied = false;
    /**
     * Created and started by applyTheme; every call replaces it after stopping the old one, and
     * onDestroy stops it only in cycling mode, when colorTheme is "0".
     */
    private BackgroundCycler colorCycler;
    private LanguageAdapter languageAdapter;
    /**
     * Question-language key sent by PlayersQuestionsTask; StandardQuestionsTask sends the device
     * language instead. Filled in initScreen and changed by the language list, which also reloads
     * questions when the choice differs.
     */
    private String language = "";
    private String userId = "";
    private String gender = "";
    private String zodiacSign = "";
    /**
     * Holds "option_1" or "option_2" after the first vote on this screen and "" before it; vote
     * sets it, recordVote sends it and openComments passes it on. Advancing to another question
     * does not clear it.
     */
    private String selectedOption = "";
    /**
     * Sent as "user_ai" by the check, feedback, report, rating and ad-info tasks. onCreate shows
     * an error toast and finishes the activity when AppUtils.getUserAi returns an empty value.
     */
    private String userKey = "";
    /**
     * Value of the "tocg" preference: "0" makes applyTheme cycle through
     * AppUtils.shuffledGradients(), and any other value selects the single red drawable.
     */
    private String colorTheme = "";
    /**
     * Value of the "mq" preference, "0" when unset; both question tasks send it as "mild", and
     * onResume re-reads it so a change made on another screen applies to the next fetch.
     */
    private String mildFilter = "";
    private Typeface font;
    private AdView adView;

    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    /**
     * Questions waiting to be shown; index 0 is normally currentQuestion. It is wrapped in a
     * synchronized list because the question tasks add to it from a worker thread while the UI
     * thread reads, removes and counts entries. reloadQuestions swaps in a fresh list rather than
     * clearing this one.
     */
    private List<Question> questionQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until a question task's onPostExecute takes the queue head. showNextQuestion and
     * hideRTS replace it only when the queue holds more than one entry, so with a single entry the
     * same question stays current.
     */
    private Question currentQuestion;
    /**
     * Selects which task and endpoint fill the queue. Both tasks check it before adding and before
     * showing, so results from a request made in the other mode are dropped once setQuestionMode
     * has switched it.
     */
    private GameMode questionMode = GameMode.STANDARD;

    /**
     * False after reloadQuestions; the first matching task to finish shows its head question and
     * sets this to true, so later top-up requests only append to the queue and leave the screen as
     * it is.
     */
    private boolean questionLoaded = false;
    /**
     * Last encrypted form of the voted-id list, as stored under the "vq" preference key.
     */
    private String encryptedVotes = "";
    /**
     * Plain comma-separated ids of questions voted on, for example "12,40,7"; vote appends the
     * current id and re-encrypts the whole list after every vote.
     */
    private String decryptedVotes = "";
    /**
     * Ids the server is told to skip. It starts as a copy of decryptedVotes and the question tasks
     * append every id they queue, so repeated top-ups don't return questions already waiting. It
     * is never saved, so it restarts from the voted list on each onCreate.
     */
    private String votedQuestions = "";
    /**
     * Step of the loading-dots animation, cycling 0 to 4; see the runnable in onCreate.
     */
    private int dotStep = 0;
    /**
     * Votes counted since the last rating prompt, persisted under "spc" so the count survives
     * restarts; maybeShowRatingDialog raises and resets it.
     */
    private int votesSinceRating = 0;
    /**
     * Saved under "r" by saveRatingChoice: 1 and 2 stop all further prompts in
     * maybeShowRatingDialog, while 3 and the default 0 leave them on.
     */
    private int ratingChoice = 0;
    /**
     * Set by rateApp before leaving for the store; onRestart clears it and brings back the results
     * layout in place of the RTS layout.
     */
    private boolean openedStore = false;
    /**
     * Locks the question-rating stars after one tap so setRating can't start a second set of
     * animations or a second RateQuestionTask; showResults unlocks it for the next result screen.
     */
    private boolean showingRating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below looks up views in this layout, so the content view must be set
        // before them.
        setContentView(R.layout.vote);

        //get ids
        gameButton = findViewById(R.id.imageButtonGame);
        uploadButton = findViewById(R.id.imageButtonUpload);
        searchButton = findViewById(R.id.imageButtonSearch);
        profileButton = findViewById(R.id.imageButtonProfile);
        chatsButton = findViewById(R.id.imageButtonChats);
        notificationsButton = findViewById(R.id.imageButtonNotifications);
        infoButton = findViewById(R.id.imageButtonInfo);
        // Views declared with a local type here are used only by the listeners set at the end of
        // onCreate, so they are not kept as fields.
        ImageButton backButton = findViewById(R.id.imageButtonBack);
        ImageButton imageButtonShare =  findViewById(R.id.imageButtonShare);
        ImageButton buttonImageComments =  findViewById(R.id.imageButtonComments);
        final ImageButton buttonImageCloseSmall = (ImageButton)findViewById(R.id.imageButtonCloseSmall);
        final ImageButton buttonImageCloseBig = (ImageButton)findViewById(R.id.imageButtonCloseBig);
        infoSmallImage = (ImageView)findViewById(R.id.imageViewInfoSmall);
        infoBigImage =  (ImageView)findViewById(R.id.imageViewInfoBig);
        LinearLayout votingLayout1 = (LinearLayout)findViewById(R.id.linearLayoutBlueOption);
        LinearLayout votingLayout2 = (LinearLayout)findViewById(R.id.linearLayoutRedOption);
        LinearLayout nextQuestionLayout = (LinearLayout)findViewById(R.id.linearLayoutNextQuestion);
        option1Text = (TextView)findViewById(R.id.textViewOption1);
        option2Text = (TextView)findViewById(R.id.textViewOption2);
        option1ResultText = findViewById(R.id.textViewOption1Result);
        option2ResultText = findViewById(R.id.textViewOption2Result);
        Button nextQuestionButtonAlreadyVoted = (Button)findViewById(R.id.buttonNextAlreadyVoted);
        nextQuestionButton = findViewById(R.id.imageButtonNextQuestion);
        selectedOption1Icon = findViewById(R.id.imageButtonSelectedOption1);
        selectedOption2Icon = findViewById(R.id.imageButtonSelectedOption2);
        Button rateRTSButton = (Button)findViewById(R.id.buttonRateRTS);
        Button nextQuestionButtonRTS = (Button)findViewById(R.id.buttonNextQuestionRTS);
        newGamesDot = findViewById(R.id.viewNewActiveGames);
        newNotificationsDot = findViewById(R.id.viewNewNotifications);
        newChatsDot = findViewById(R.id.viewNewChats);
        TextView questionText = (TextView)findViewById(R.id.textViewWouldYouRather);
        resultPercentText = (TextView)findViewById(R.id.textViewResultProgressBar);
        option1PercentText = (TextView)findViewById(R.id.textViewOption1Percentage);
        option1MenText = (TextView)findViewById(R.id.textViewOption1ResultMen);
        option1WomenText = (TextView)findViewById(R.id.textViewOption1ResultWomen);
        option1OtherText = (TextView)findViewById(R.id.textViewOption1ResultOther);
        option2PercentText = (TextView)findViewById(R.id.textViewOption2Percentage);
        option2MenText = (TextView)findViewById(R.id.textViewOption2ResultMen);
        option2WomenText = (TextView)findViewById(R.id.textViewOption2ResultWomen);
        option2OtherText = (TextView)findViewById(R.id.textViewOption2ResultOther);
        totalVotesText = (TextView)findViewById(R.id.textViewTotalVotes);
        rtsText = (TextView)findViewById(R.id.textViewRTS);
        menOption1PercentText = findViewById(R.id.textViewResultProgressBarMenOption1);
        womenOption1PercentText = findViewById(R.id.textViewResultProgressBarWomenOption1);
        otherOption1PercentText = findViewById(R.id.textViewResultProgressBarOtherOption1);
        menOption2PercentText = findViewById(R.id.textViewResultProgressBarMenOption2);
        womenOption2PercentText = findViewById(R.id.textViewResultProgressBarWomenOption2);
        otherOption2PercentText = findViewById(R.id.textViewResultProgressBarOtherOption2);
        infoSmallTitle = (TextView)findViewById(R.id.textViewInfoTitleSmall);
        infoBigTitle = (TextView)findViewById(R.id.textViewInfoTitleBig);
        infoBigText = (TextView)findViewById(R.id.textViewInfoTextBig);
        // The four loading TextViews are final because the repeating dots runnable below captures
        // and writes to them.
        final TextView textViewLoading1 = (TextView)findViewById(R.id.textViewLoading1);
        final TextView textViewLoading2 = (TextView)findViewById(R.id.textViewLoading2);
        final TextView textViewLoading3 = (TextView)findViewById(R.id.textViewLoading3);
        final TextView textViewLoading4 = (TextView)findViewById(R.id.textViewLoading4);
        resultBar = findViewById(R.id.progressBarResult);
        menOption1Bar = findViewById(R.id.progressBarResultMenOption1);
        womenOption1Bar = findViewById(R.id.progressBarResultWomenOption1);
        otherOption1Bar = findViewById(R.id.progressBarResultOtherOption1);
        menOption2Bar = findViewById(R.id.progressBarResultMenOption2);
        womenOption2Bar = findViewById(R.id.progressBarResultWomenOption2);
        otherOption2Bar = findViewById(R.id.progressBarResultOtherOption2);
        TextView rateQuestionText = (TextView)findViewById(R.id.textViewRateQuestion);
        rate1Star = (ImageView)findViewById(R.id.imageViewRate1Star);
        rate2Stars = (ImageView)findViewById(R.id.imageViewRate2Stars);
        rate3Stars = (ImageView)findViewById(R.id.imageViewRate3Stars);
        rate4Stars = (ImageView)findViewById(R.id.imageViewRate4Stars);
        rate5Stars = (ImageView)findViewById(R.id.imageViewRate5Stars);
        orLabel = (Button)findViewById(R.id.buttonOr);
        standardButton = findViewById(R.id.buttonStandardQuestions);
        playersButton = findViewById(R.id.buttonPlayersQuestion);
        questionTypeSwitch = findViewById(R.id.buttonQuestionsTypeSwitch);
        languageButton = findViewById(R.id.buttonLanguage);
        Button reportButton = (Button)findViewById(R.id.buttonReportQuestion);
        TextView searchText = (TextView)findViewById(R.id.textViewSearch);
        TextView gameText = (TextView)findViewById(R.id.textViewGames);
        TextView uploadText = (TextView)findViewById(R.id.textViewAddQuestion);
        final TextView chatsTextView = findViewById(R.id.textViewChats);
        final TextView profileTextView = findViewById(R.id.textViewProfile);
        LinearLayout layoutSearch = (LinearLayout)findViewById(R.id.linearLayoutSearch);
        LinearLayout layoutGame = (LinearLayout)findViewById(R.id.linearLayoutGames);
        LinearLayout layoutUpload = (LinearLayout)findViewById(R.id.linearLayoutUpload);
        LinearLayout layoutChats = findViewById(R.id.linearLayoutChats);
        LinearLayout layoutProfile = findViewById(R.id.linearLayoutProfile);

        //initialize fonts
        font  = AppUtils.getLightFont(getApplicationContext());
        // font is kept as a field because the dialogs, the language list, the native ad and
        // ReportTask reuse it after onCreate; this regular font serves only the big banner title.
        Typeface regularFont  = AppUtils.getRegularFont(getApplicationContext());

        //change fonts
        option1Text.setTypeface(font);
        option2Text.setTypeface(font);
        option1ResultText.setTypeface(font);
        option2ResultText.setTypeface(font);
        nextQuestionButtonAlreadyVoted.setTypeface(font);
        rateRTSButton.setTypeface(font);
        nextQuestionButtonRTS.setTypeface(font);
        resultPercentText.setTypeface(font);
        option1PercentText.setTypeface(font);
        option1MenText.setTypeface(font);
        option1WomenText.setTypeface(font);
        option1OtherText.setTypeface(font);
        option2PercentText.setTypeface(font);
        option2MenText.setTypeface(font);
        option2WomenText.setTypeface(font);
        option2OtherText.setTypeface(font);
        totalVotesText.setTypeface(font);
        rtsText.setTypeface(font);
        menOption1PercentText.setTypeface(font);
        womenOption1PercentText.setTypeface(font);
        otherOption1PercentText.setTypeface(font);
        menOption2PercentText.setTypeface(font);
        womenOption2PercentText.setTypeface(font);
        otherOption2PercentText.setTypeface(font);
        infoSmallTitle.setTypeface(font);
        infoBigTitle.setTypeface(regularFont);
        infoBigText.setTypeface(font);
        questionText.setTypeface(font);
        textViewLoading1.setTypeface(font);
        textViewLoading2.setTypeface(font);
        textViewLoading3.setTypeface(font);
        textViewLoading4.setTypeface(font);
        rateQuestionText.setTypeface(font);
        orLabel.setTypeface(font);
        standardButton.setTypeface(font);
        playersButton.setTypeface(font);
        questionTypeSwitch.setTypeface(font);
        languageButton.setTypeface(font);
        searchText.setTypeface(font);
        gameText.setTypeface(font);
        uploadText.setTypeface(font);
        chatsTextView.setTypeface(font);
        profileTextView.setTypeface(font);
        reportButton.setTypeface(font);

        // Load interstitial
        AdRequest adRequest = new AdRequest.Builder().build();
        // One interstitial is requested at start-up so an ad can be cached before the first
        // threshold is reached; the callbacks only store the ad or null, and showNextQuestion and
        // hideRTS decide when it is shown.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        // A null ad makes showNextQuestion and hideRTS load one on demand and show
                        // it as soon as it arrives.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });

        //get shared preferences
        prefs = getSharedPreferences("Preferences",MODE_PRIVATE);
        // One editor is reused for the activity's lifetime; apply() makes a value readable from
        // this file at once and writes it to disk in the background.
        prefsEditor = prefs.edit();
        //get users unique id from preferences
        userId = AppUtils.getOrCreateUserId(prefs);

        //get user key
        userKey = AppUtils.getUserAi(prefs);
        //get voted questions encrypted
        encryptedVotes = prefs.getString("vq", "");

        //get gender
        gender = AppUtils.getGenderLabel(prefs);
        //get zodiac sign
        zodiacSign = prefs.getString("zs", "");

        //get saved num of votes till ratings shown
        votesSinceRating = prefs.getInt("spc", 0);
        //get user selected rating value
        ratingChoice = prefs.getInt("r", 0);
        //get mild filter value to use for questions
        mildFilter = prefs.getString("mq","0");

        //apply selected theme
        applyTheme();

        // An empty "vq" value means no votes were ever stored, so decryption is skipped. When
        // decryption fails, decryptedVotes stays empty, so the next vote stores a list that begins
        // with that vote's id alone.
        if(!encryptedVotes.equalsIgnoreCase("")) {
            try {
                // The password literal here must match the one vote passes to AESCrypt.encrypt, or
                // stored lists can't be read back.
                decryptedVotes = AESCrypt.decrypt("v",encryptedVotes);
            } catch (GeneralSecurityException e) {
                //could not decrypt, keep empty
            }
        }

        //check for user key
        if(userKey.equalsIgnoreCase("")) {
            //close activity if there is no user key
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            // finish() only asks the system to close the activity; onCreate keeps running after
            // it, so the lines below still execute.
            finish();
        }

        // votedQuestions starts from the decrypted history so the very first question request
        // already excludes questions voted on earlier.
        votedQuestions = decryptedVotes;

        //initialize app
        initScreen();

        //change dot in loading screen
        final Handler handler = new Handler();
        // Self-reposting loop on the UI thread that animates the loading dots every 400 ms; one
        // pass lasts five ticks, 2 seconds: all four texts cleared, then one dot added per tick.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(dotStep == 0) {
                    textViewLoading1.setText("");
                    textViewLoading2.setText("");
                    textViewLoading3.setText("");
                    textViewLoading4.setText("");
                }
                else if(dotStep == 1)
                    textViewLoading1.setText("•");
                else if(dotStep == 2)
                    textViewLoading2.setText("•");
                else if(dotStep == 3)
                    textViewLoading3.setText("•");
                else if(dotStep == 4)
                    textViewLoading4.setText("•");

                dotStep++;

                // Example: after step 4 draws the fourth dot, dotStep becomes 5, is wrapped to 0,
                // and the next tick clears all four texts.
                if(dotStep > 4)
                    dotStep = 0;

                // The loop ends only once the activity is destroyed, and it keeps ticking while
                // the loading layout is hidden; without this check the runnable would repost
                // forever and keep the activity referenced.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);

        //if disabled, hide back button and show default title
        if(!Start.showZodiacSigns) {
            // With the setting off, the back button is hidden and the header gets the plain
            // question string; otherwise both keep what the layout defines.
            backButton.setVisibility(View.GONE);
            //change main question text
            questionText.setText(R.string.would_you_rather);
        }

        //button for closing activity
        backButton.setOnClickListener(v -> closeScreen(backButton,v));

        //open games activity upon clicking
        layoutGame.setOnClickListener(v -> openGames(gameText, v));
        //open games when new games dot clicked
        newGamesDot.setOnClickListener(v -> onGamesResultClicked(v));

        //layout for uploading questions
        layoutUpload.setOnClickListener(v -> openUpload(uploadText, v));

        //layout for searching
        layoutSearch.setOnClickListener(v -> openSearch(searchText, v));

        //open user profile
        layoutProfile.setOnClickListener(v -> openProfile(profileTextView, v));

        //open active chats
        layoutChats.setOnClickListener(v -> openChats(chatsTextView, v));

        //open notifications
        notificationsButton.setOnClickListener(v -> openNotifications(v));

        //button for switching language
        languageButton.setOnClickListener(v -> showLanguageDialog(v));

        //set on star 1 clicked
        rate1Star.setOnClickListener(v -> onRate1Clicked(v));

        //set on star 2 clicked
        rate2Stars.setOnClickListener(v -> onRate2Clicked(v));

        //set on star 3 clicked
        rate3Stars.setOnClickListener(v -> onRate3Clicked(v));

        //set on star 4 clicked
        rate4Stars.setOnClickListener(v -> onRate4Clicked(v));

        //set on star 5 clicked
        rate5Stars.setOnClickListener(v -> onRate5Clicked(v));

        // The report dialog captures the id of currentQuestion at the moment of the tap.
        reportButton.setOnClickListener(v -> showReportDialog(v));

        //show info dialog
        infoButton.setOnClickListener(v -> showInfoDialog(v));

        // The small banner image and title open Start.url only when it is set; see
        // onSmallInfoClicked.
        infoSmallImage.setOnClickListener(v -> onSmallInfoClicked(v));

        infoSmallTitle.setOnClickListener(v -> onSmallInfoTitleClicked(v));

        //big info image clicked listener
        infoBigImage.setOnClickListener(v -> onBigInfoImageClicked(v));

        //big info title clicked listener
        infoBigTitle.setOnClickListener(v -> onBigInfoTitleClicked(v));

        //big info text clicked listener
        infoBigText.setOnClickListener(v -> onBigInfoTextClicked(v));

        //close small info banner
        buttonImageCloseSmall.setOnClickListener(v -> hideSmallInfo(buttonImageCloseSmall, v));

        //close big info banner
        buttonImageCloseBig.setOnClickListener(v -> hideBigInfo(buttonImageCloseBig, v));

        //share this question
        imageButtonShare.setOnClickListener(v -> shareQuestion(imageButtonShare, v));

        //go to question's comments
        buttonImageComments.setOnClickListener(v -> openComments(buttonImageComments, v));

        //vote for option 1 when its layout clicked
        votingLayout1.setOnClickListener(v -> onOption1LayoutClicked(v));

        //vote for option 1 when its text clicked
        option1Text.setOnClickListener(v -> onOption1TextClicked(v));

        //vote for option 2 when its layout clicked
        votingLayout2.setOnClickListener(v -> onOption2LayoutClicked(v));

        //vote for option 2 when its text clicked
        option2Text.setOnClickListener(v -> onOption2TextClicked(v));

        //on next question clicked
        nextQuestionButton.setOnClickListener(v -> onNextQuestionClicked(v));

        // Tapping the next-question area skips the current question: showNextQuestion advances
        // without calling vote, so nothing is stored locally or sent.
        nextQuestionLayout.setOnClickListener(v -> onSkipClicked(v));

        //go to next question when rate to see clicked
        nextQuestionButtonRTS.setOnClickListener(v -> onResultNextClicked(v));

        //open store page when rate button in RTS clicked
        rateRTSButton.setOnClickListener(v -> onRateAppClicked(v));

        //when standard questions button clicked
        standardButton.setOnClickListener(v -> onStandardClicked(v));

        //when players questions button clicked
        playersButton.setOnClickListener(v -> onPlayersClicked(v));
    }

    /**
     * Runs once from onCreate. It reads the question language before reloadQuestions so
     * PlayersQuestionsTask sends it, starts the first fetch, loads ads when Start.showAdDelay is
     * 1, starts the badge checks, shows any banners, pads the "or" label and tints tab icons. The
     * votes info dialog appears only on the very first opening, tracked by the "opened_vote_ac"
     * key.
     */
    private void initScreen() {
        //get set question language
        language =  AppUtils.getSelectedQuestionLanguage(getApplicationContext());
        //set language button text
        languageButton.setText(AppUtils.getSelectedLanguageName(getApplicationContext()));
        //get new questions
        reloadQuestions();
        //load and show ads if enabled
        if(Start.showAdDelay == 1) {
            // Load an ad.
            loadAds();
        }

        //check for new active games, notifications and chats
        if(AppUtils.isNetworkAvailable(getApplicationContext())) {
            // The three checks are started with execute(), so they share AsyncTask's default
            // serial executor with the question and vote tasks and run one after another; each
            // task's onPostExecute sets its own badge dot.
            new ActiveGamesTask().execute();
            new NotificationCheckTask().execute();
            new ChatCheckTask().execute();
        }

        // Banner content comes from static fields on Start; when the image URL, title and text are
        // all empty, no banner is shown.
        showInfoBanners();

        // A one-character "or" string gets a space on each side, so a single letter becomes three
        // characters wide on the button.
        if (getString(R.string.or_uppercased).length() == 1)
            orLabel.setText(" " + getString(R.string.or_uppercased) + " ");

        //color icons of bottom tab bar
        notificationsButton.getBackground().setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        // SRC_IN keeps each icon's shape and replaces its colour; the notifications icon is tinted
        // white and the tab icons dark grey.
        chatsButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        gameButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        uploadButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        searchButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
        profileButton.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);

        //check if votes info was shown
        int checkShownInfo = prefs.getInt("opened_vote_ac", 0);
        // 0 is the default when the key is missing, so the votes info is shown on the first
        // opening only; the flag is saved before the dialog appears.
        if(checkShownInfo == 0) {
            //save shown info for votes
            prefsEditor.putInt("opened_vote_ac", 1);
            prefsEditor.apply();
            //show votes info
            showVotesInfo();
        }
    }

    /**
     * Tops up the queue after an advance without clearing it or touching questionLoaded, so the
     * task only appends questions and the screen stays as it is. With no network it does nothing
     * and the queue keeps what it has.
     */
    private void fetchQuestions() {
        //if there is network connection
        if(AppUtils.checkNetwork(getApplicationContext())) {
            //for standard questions
            if(questionMode == GameMode.STANDARD)
                new StandardQuestionsTask().execute();
            //for users questions
            else
                new PlayersQuestionsTask().execute();
        }
    }

    /**
     * Starts over for a new mode or language: shows the loading layout, clears the voted marks,
     * sets questionLoaded to false and replaces the queue, so the next task of the current mode
     * displays its first question. With no network nothing changes, not even the visible question.
     */
    private void reloadQuestions() {
        //if there is network connection
        if(AppUtils.checkNetwork(getApplicationContext())) {
            //show loading screen
            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
            //hide voted check
            selectedOption1Icon.setVisibility(View.GONE);
            selectedOption2Icon.setVisibility(View.GONE);

            // Must be reset before the task starts, since onPostExecute shows a question only
            // while this is false.
            questionLoaded = false;

            //reset questions queue
            questionQueue = Collections.synchronizedList(new ArrayList<>());

            //get new questions
            //for standard questions
            if(questionMode == GameMode.STANDARD)
                new StandardQuestionsTask().execute();
            //for users questions
            else
                new PlayersQuestionsTask().execute();
        }
    }

    /**
     * Opens the report dialog for the question shown now; currentQuestion must already have been
     * set by a finished question task.
     */
    private void showReportDialog(View view) {
        final Dialog dialog = new Vote.ReportDialog(Vote.this, currentQuestion.questionId);
        dialog.show();
    }

    /**
     * Handles a vote in a fixed order: remember the option, append the id to the stored voted
     * list, add one to the matching local count, mark the chosen side, let updateResultTexts show
     * results from those counts, then recordVote posts the vote and maybeShowRatingDialog may
     * cover the results. The local increment means the shown percentages already include this vote
     * without waiting for the server.
     */
    private void vote(VoteOption voteOption) {

        // The strings "option_1" and "option_2" are what VoteTask sends and what the Comments
        // screen receives.
        String whichOption = "";
        if(voteOption == VoteOption.OPTION_1)
            whichOption = "option_1";
        else
            whichOption = "option_2";

        //save selected option to know which percentage to increment locally
        selectedOption = whichOption;

        //add current question as voted

        //whether first question
        if(decryptedVotes.isEmpty())
            decryptedVotes = currentQuestion.questionId;
        else
            decryptedVotes += "," + currentQuestion.questionId;

        //encrypt votes
        try {
            // Encrypted with the same fixed password literal that onCreate uses to decrypt. If
            // encryption fails, encryptedVotes keeps its previous value, so the preference is
            // rewritten unchanged while decryptedVotes in memory still holds the new id.
            encryptedVotes = AESCrypt.encrypt("v",decryptedVotes);
        } catch (GeneralSecurityException e) {
            //keep previous encrypted votes
        }
        //save encrypted votes to preferences
        prefsEditor.putString("vq", encryptedVotes);
        // apply() makes the new list readable at once and writes it to disk in the background,
        // after every single vote.
        prefsEditor.apply();

        //increase votes count of option selected by user locally
        //if men
        if(gender.equalsIgnoreCase("men")) {
            // Only the counter for the chosen option grows: a man voting option 1 raises
            // option1MenVotes by one and option2MenVotes by zero. A gender label other than men,
            // women or other, compared case-insensitively, changes no counter, so the results then
            // show the fetched counts only.
            currentQuestion.option1MenVotes += voteOption == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.option2MenVotes += voteOption == VoteOption.OPTION_2 ? 1 : 0;
        }
        //if women
        else if(gender.equalsIgnoreCase("women")) {
            currentQuestion.option1WomenVotes += voteOption == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.option2WomenVotes += voteOption == VoteOption.OPTION_2 ? 1 : 0;
        }
        //if other
        else if(gender.equalsIgnoreCase("other")) {
            currentQuestion.option1OtherVotes += voteOption == VoteOption.OPTION_1 ? 1 : 0;
            currentQuestion.option2OtherVotes += voteOption == VoteOption.OPTION_2 ? 1 : 0;
        }

        //if question option 1 was selected
        if(voteOption == VoteOption.OPTION_1) {
            //show voted check on upper layout
            selectedOption1Icon.setVisibility(View.VISIBLE);
            //hide voted check on lower layout
            selectedOption2Icon.setVisibility(View.GONE);
        }
        else {
            //hide voted check on upper layout
            selectedOption1Icon.setVisibility(View.GONE);
            //show voted check on lower layout
            selectedOption2Icon.setVisibility(View.VISIBLE);
        }

        //set result texts with locally updated values
        updateResultTexts();

        //record vote
        recordVote();

        //show rating dialogs, etc.
        maybeShowRatingDialog();
    }

    /**
     * Counts votes toward a rating prompt unless the user already rated (1) or declined (2). When
     * votesSinceRating reaches Start.showRateEvery, Start.rateToSeeCounter advances and, on
     * reaching Start.showRateToSeeEvery, the RTS layout replaces the results; other prompts show a
     * dialog. Example with 10 and 3 and the prompt counter at 0: votes 10 and 20 bring a dialog,
     * vote 30 the RTS layout, and both counters restart from zero.
     */
    private void maybeShowRatingDialog() {
        //don't show rating if user already rated or said no
        if(ratingChoice == 1 || ratingChoice == 2)
            return;

        //add counter for actual votes till rate dialog
        ++votesSinceRating;
        //if reached x votes
        if(votesSinceRating >= Start.showRateEvery) {

            //count rating prompts
            ++Start.rateToSeeCounter;

            //every x prompts show rate to see screen
            if(Start.rateToSeeCounter == Start.showRateToSeeEvery) {
                //reset prompts counter
                Start.rateToSeeCounter = 0;

                //show rate to see screen
                rtsText.setText(Start.rtsMessage);

                //get star icons
                final ImageButton imageButtonStar1 = (ImageButton)findViewById(R.id.imageButtonStar1);
                // The star buttons in the RTS layout are reset to the white star drawable and
                // tinted gold with SRC_IN each time the layout is shown.
                final ImageButton imageButtonStar2 = (ImageButton)findViewById(R.id.imageButtonStar2);
                final ImageButton imageButtonStar3 = (ImageButton)findViewById(R.id.imageButtonStar3);
                final ImageButton imageButtonStar4 = (ImageButton)findViewById(R.id.imageButtonStar4);
                final ImageButton imageButtonStar5 = (ImageButton)findViewById(R.id.imageButtonStar5);

                //set star icons
                imageButtonStar1.setImageResource(R.drawable.ic_star_white_24dp);
                imageButtonStar2.setImageResource(R.drawable.ic_star_white_24dp);
                imageButtonStar3.setImageResource(R.drawable.ic_star_white_24dp);
                imageButtonStar4.setImageResource(R.drawable.ic_star_white_24dp);
                imageButtonStar5.setImageResource(R.drawable.ic_star_white_24dp);

                //color all star icons to gold
                imageButtonStar1.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                imageButtonStar2.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                imageButtonStar3.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                imageButtonStar4.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                imageButtonStar5.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);

                //hide question and result layouts
                findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
                // vote has already made the result layout visible through updateResultTexts, so it
                // is hidden again here; hideRTS, or onRestart after a store visit, leaves this
                // state.
                findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
                //show rts layout
                findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.VISIBLE);
            }
            //show regular rating dialog
            else {
                // Start.showRateSession picks the dialog: 1 gives the star dialog, which routes
                // ratings below five to feedback, and any other value the plain rate, no and later
                // dialog.
                if(Start.showRateSession == 1) {
                    final Dialog dialog = new Vote.RateStarsDialog(Vote.this);
                    dialog.show();
                }
                else {
                    final Dialog dialog = new Vote.RateDialog(Vote.this);
                    dialog.show();
                }
            }

            //reset votes counter
            votesSinceRating = 0;

            //save reset votes counter
            SharedPreferences prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
            // These locals shadow the prefs fields but open the same "Preferences" file, so the
            // reset lands under the "spc" key that onCreate reads.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("spc", 0);
            prefsEditor.apply();
        }
        //save number of votes until rating is shown
        else {
            // Saving after every vote keeps the running count across restarts, so prompts come
            // every showRateEvery votes in total rather than per session.
            final SharedPreferences prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("spc", votesSinceRating);
            prefsEditor.apply();
        }
    }

    /**
     * Sends the vote only when AppUtils.checkNetwork allows it; without a connection the vote
     * still counts locally and in the stored voted list but is never sent later.
     */
    private void recordVote() {
        //if there is network connection
        if(AppUtils.checkNetwork(getApplicationContext())) {
            // The question id goes first and the option second, matching params[0] and params[1]
            // in VoteTask.
            new VoteTask().execute(currentQuestion.questionId, selectedOption);
        }
        //else, ignore vote
    }

    /**
     * Requests a new interstitial and stores it in interstitialAd. With show true it is shown as
     * soon as it loads; with reload true one more is requested after that, with both flags false,
     * so the chain stops after one extra request and leaves an ad cached for the next threshold.
     */
    private void loadInterstitialAd(Boolean show, Boolean reload) {
        AdRequest adRequest = new AdRequest.Builder().build();

        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        // On failure the field is cleared, so the next threshold loads an ad on
                        // demand and shows it when it arrives.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                        if(show)
                            interstitialAd.show(Vote.this);
                        // The follow-up load starts right after show(); when it completes it
                        // overwrites interstitialAd with the newly loaded ad.
                        if(reload)
                            loadInterstitialAd(false, false);
                    }
                });
    }

    /**
     * Advances to the next question from the skip area or the next button. It counts the advance
     * toward the interstitial thresholds, moves the queue, shows the new head or the loading
     * layout, requests a top-up with fetchQuestions and snaps all result bars back to 0.
     * Start.votesSinceInterstitial and Start.totalVoteCount grow on every advance, voted or
     * skipped.
     */
    private void showNextQuestion() {
        // The fade on the next button plays as tap feedback while the result layout is hidden
        // below.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        nextQuestionButton.startAnimation(fadeInAnimation);
        findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);
        selectedOption1Icon.setVisibility(View.GONE);
        selectedOption2Icon.setVisibility(View.GONE);

        //get current time
        long currentTimestamp = new Timestamp(System.currentTimeMillis()).getTime() / 1000;

        //get time passed from last ad shown
        long timePassedSinceLastAd = currentTimestamp - Start.lastTimestamp;

        //increment clicks counter
        Start.votesSinceInterstitial += 1;

        //increase votes counter
        ++Start.totalVoteCount;

        //clicks counter before any reset
        int clicksCounter = Start.votesSinceInterstitial;

        //if need to show interstitial ad first time or every x after
        if(clicksCounter == Start.showInterstitialFirst || Start.votesSinceInterstitial >= Start.showInterstitialEvery) {
            //if show ads enabled
            if(Start.showAdDelay == 1) {
                //if enough time passed from last time showing an ad, then show it
                if(timePassedSinceLastAd >= Start.minTimeBetweenAds) {

                    //save current time
                    Start.lastTimestamp = currentTimestamp;
                    //reset unused clicks counter
                    Start.showInterstitialFirst = 0;
                    // Setting showInterstitialFirst to 0 retires the first threshold, since the
                    // counter is at least 1 when compared; afterwards only showInterstitialEvery
                    // applies. Example with first 3 and every 8: an ad is due at the 3rd advance,
                    // then every 8th, each only if Start.minTimeBetweenAds seconds have passed
                    // since Start.lastTimestamp. When the gap is too short nothing is reset, so
                    // the check repeats on each later advance once the counter has reached
                    // showInterstitialEvery.
                    Start.votesSinceInterstitial = 0;
                    //increase ad requested counter
                    ++Start.interstitialRequestCount;

                    // With a cached ad it is shown now and, once dismissed, the field is cleared
                    // and another ad is preloaded. Without one, loadInterstitialAd(true, true)
                    // shows an ad as soon as it loads and caches one more.
                    if (interstitialAd != null) {
                        interstitialAd.show(Vote.this);
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                loadInterstitialAd(false, false);
                            }
                        });
                    }
                    else {
                        loadInterstitialAd(true, true);
                    }

                    //if there is network connection
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        //send ad info to server
                        new Vote.AdInfoTask(timePassedSinceLastAd, 1, Start.interstitialRequestCount, clicksCounter, Start.totalVoteCount, "interstitial_vote", "Vote").execute();
                    }
                }
                //else, do not display ad, only send info
                else {
                    //if there is network connection
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        //send ad info to server
                        new Vote.AdInfoTask(timePassedSinceLastAd, 0, Start.interstitialRequestCount, clicksCounter, Start.totalVoteCount, "interstitial_vote", "Vote").execute();
                    }
                }
            }
        }

        //if more questions in queue
        if(questionQueue.size() > 1) {
            //remove current question
            questionQueue.remove(currentQuestion);
            //update current question to next one
            currentQuestion = questionQueue.get(0);
        }

        // An empty id keeps the loading layout up instead of blank options. Example: queue [A, B,
        // C] with A current drops A and shows B; a queue of just [A] shows A again until a later
        // advance finds more entries.
        if(!currentQuestion.questionId.isEmpty()) {
            //show question
            questionLoaded = true;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            option1Text.setText(currentQuestion.option1Text);
            option1ResultText.setText(currentQuestion.option1Text);
            option2Text.setText(currentQuestion.option2Text);
            option2ResultText.setText(currentQuestion.option2Text);
        }
        else {
            // Clearing questionLoaded lets the onPostExecute of the fetch started below show the
            // queue head once it arrives.
            questionLoaded = false;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
        }

        //load new questions
        fetchQuestions();

        //set all result bars to 0 without animation
        animateProgress(resultBar, 0, 10);
        // A 10 ms animation acts as an instant reset to 0, so the next result screen animates each
        // bar up from empty over 2 seconds.
        animateProgress(menOption1Bar, 0, 10);
        animateProgress(womenOption1Bar, 0, 10);
        animateProgress(otherOption1Bar, 0, 10);
        animateProgress(menOption2Bar, 0, 10);
        animateProgress(womenOption2Bar, 0, 10);
        animateProgress(otherOption2Bar, 0, 10);
    }

    @Override
    protected void onDestroy() {
        // The cycler is stopped here only in cycling mode, where colorTheme is "0"; with the
        // single red theme nothing is stopped.
        super.onDestroy();
        //if user not selected custom theme
        if(colorTheme.equalsIgnoreCase("0")) {
            //stop color cycler
            colorCycler.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The theme is reapplied each time the activity returns from being stopped, so a "tocg"
        // value changed on another screen takes effect; applyTheme stops the previous cycler
        // first.
        applyTheme();

        //if store page was opened from rate to see screen
        if(openedStore) {
            // Cleared first so a later restart without a store visit leaves the layouts as they
            // are.
            openedStore = false;

            // Returning from the store swaps the RTS layout for the results of the question just
            // voted on; showResults also resets the rating stars.
            findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.GONE);
            //show result screen
            showResults();
        }
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so on first start the badge checks below run a
        // second time after those started in initScreen.
        super.onResume();

        //get mild filter value
        mildFilter = prefs.getString("mq", "0");

        //check hiding votes layouts based on preference
        String resultsMenWomenOther = prefs.getString("tormwo", "");
        //option 1 votes layout
        findViewById(R.id.linearLayoutBlueOptionVotes).setVisibility(resultsMenWomenOther.equalsIgnoreCase("1") ? View.GONE : View.VISIBLE);
        //option 2 votes layout
        findViewById(R.id.linearLayoutRedOptionVotes).setVisibility(resultsMenWomenOther.equalsIgnoreCase("1") ? View.GONE : View.VISIBLE);

        //check for active games, notifications and chats
        if(AppUtils.isNetworkAvailable(getApplicationContext())) {
            new ActiveGamesTask().execute();
            new NotificationCheckTask().execute();
            new ChatCheckTask().execute();
        }
    }

    /**
     * Chooses and starts the background cycler for linearLayoutTop from the "tocg" preference. It
     * is called from onCreate and from onRestart; because each call builds a new BackgroundCycler,
     * the previous one is stopped first, which themeApplied allows only after a first call.
     */
    private void applyTheme() {
        //get value of selected theme
        colorTheme = prefs.getString("tocg", "0");

        if(themeApplied) {
            //stop color cycler
            colorCycler.stop();
        }

        //apply theme for main layout, depending on chosen mode
        final View vg = findViewById(R.id.linearLayoutTop);

        //if user did not select custom theme, cycle through themes
        if(colorTheme.equalsIgnoreCase("0")) {

            //initialize color cycler with colors and view
            colorCycler = new BackgroundCycler(vg, AppUtils.shuffledGradients());
        }
        //if user selected red theme, then only select that theme
        else {
            //set theme
            int[] redTheme = {R.drawable.color_red};

            // The cycler gets a one-element array holding only the red drawable instead of the
            // shuffled gradients.
            colorCycler = new BackgroundCycler(vg, redTheme);
        }

        //start color cycler
        colorCycler.start();

        themeApplied = true;
    }

    //list of languages to pick from
    private class LanguageAdapter extends BaseAdapter {

        Activity activity;
        /**
         * Each row is a map with a "language_key", which is saved and sent as the question
         * language, and a "language_value", the name shown on the row and on languageButton.
         */
        private ArrayList<HashMap<String, String>> languages;
        /**
         * Kept so selectLanguage can dismiss the dialog that owns this list once a row is tapped.
         */
        private Vote.LanguageDialog languageDialog;

        private LanguageAdapter(Activity a, ArrayList<HashMap<String, String>> languagesList, Vote.LanguageDialog dialog) {

            activity = a;
            languages = languagesList;
            languageDialog = dialog;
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

            // This list never uses item ids, so every row reports 0.
            return 0;
        }

        //on language clicked, select it, close dialog, and refresh
        private void selectLanguage(int position, View v) {

            //if language is different, save it, update button, and refresh
            if(!language.equals(languages.get(position).get("language_key"))) {

                //set new language
                language = languages.get(position).get("language_key");
                //update button text
                languageButton.setText(languages.get(position).get("language_value"));

                //save language to shared preferences
                AppUtils.setSelectedQuestionLanguage(getApplicationContext(), language);

                //refresh questions
                reloadQuestions();
            }

            //hide language dialog
            languageDialog.dismiss();
        }

        /**
         * Uses the view-holder pattern: a row is inflated only when the list passes no recycled
         * view, and its TextView and container are cached in the view's tag so recycled rows skip
         * findViewById.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();
            Vote.LanguageAdapter.LanguageRow row;

            if(convertView == null) {

                // Inflated without a parent, so the root's layout attributes from single_language
                // are not applied and the ListView gives the row its own.
                convertView = inflater.inflate(R.layout.single_language, null);
                row = new Vote.LanguageAdapter.LanguageRow();
                row.languageText = (TextView) convertView.findViewById(R.id.textViewLanguage);
                row.rowContainer = (LinearLayout) convertView.findViewById(R.id.linearLayoutContainer);
                convertView.setTag(row);
            }
            else {
                row = (Vote.LanguageAdapter.LanguageRow) convertView.getTag();
            }

            row.languageText.setTypeface(font);

            row.languageText.setText(languages.get(position).get("language_value"));

            // The listener is set on every bind, not only on inflation, because a recycled row may
            // now stand for a different position.
            row.rowContainer.setOnClickListener(v -> Vote.LanguageAdapter.this.selectLanguage(position, v));

            return convertView;
        }

        private class LanguageRow {

            TextView languageText;
            LinearLayout rowContainer;
        }

    }

    /**
     * The tab handlers share one pattern: fade the tapped icon and label, start the target
     * activity, then replace the transition with a fade. overridePendingTransition must follow
     * startActivity to apply to it.
     */
    private void openUpload(TextView textView, View v) {
        Animation fadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        uploadButton.startAnimation(fadeInAnimation);
        textView.startAnimation(fadeInAnimation);
        startActivity(new Intent(getApplicationContext(), Upload.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void openSearch(TextView textView, View v) {
        Animation fadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        searchButton.startAnimation(fadeInAnimation);
        textView.startAnimation(fadeInAnimation);
        startActivity(new Intent(getApplicationContext(), Search.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Tapping the games dot opens the games screen like the games tab and hides the dot at once;
     * the next ActiveGamesTask run from onResume shows it again if the server still reports games.
     */
    private void onGamesResultClicked(View v) {
        Animation fadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        gameButton.startAnimation(fadeInAnimation);
        newGamesDot.startAnimation(fadeInAnimation);
        newGamesDot.setVisibility(View.GONE);
        startActivity(new Intent(getApplicationContext(), Game.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Profile receives this device's user id and Start.username, so it opens the user's own
     * profile.
     */
    private void openProfile(TextView textView, View v) {
        profileButton.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        textView.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        Intent profileIntent = new Intent(getApplicationContext(), Profile.class);
        profileIntent.putExtra("userIdProfile", userId);
        profileIntent.putExtra("usernameProfile", Start.username);
        startActivity(profileIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void openChats(TextView textView, View v) {
        chatsButton.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        textView.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        startActivity(new Intent(getApplicationContext(), Chats.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Same as onGamesResultClicked, plus the fade on the tab label.
     */
    private void openGames(TextView textView, View v) {
        Animation fadeInAnimation = AppUtils.loadFadeIn(getApplicationContext());
        gameButton.startAnimation(fadeInAnimation);
        textView.startAnimation(fadeInAnimation);
        newGamesDot.startAnimation(fadeInAnimation);
        newGamesDot.setVisibility(View.GONE);
        startActivity(new Intent(getApplicationContext(), Game.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void openNotifications(View v) {
        notificationsButton.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
        startActivity(new Intent(getApplicationContext(), Notifications.class));
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Passes the current question's id, texts and number together with selectedOption, which holds
     * the option of the latest vote on this screen or "" before any vote.
     */
    private void openComments(ImageButton buttonImageComments, View v) {
        buttonImageComments.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));

        //open comments screen
        Intent commentsIntent = new Intent(getApplicationContext(), Comments.class);
        //pass needed values between activities
        commentsIntent.putExtra("questionId", currentQuestion.questionId);
        commentsIntent.putExtra("questionOption1", currentQuestion.option1Text);
        commentsIntent.putExtra("questionOption2", currentQuestion.option2Text);
        commentsIntent.putExtra("selectedOption", selectedOption);
        commentsIntent.putExtra("questionNumber", currentQuestion.questionNumber);

        startActivity(commentsIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    //shows dialog to select languages
    private class LanguageDialog extends Dialog {

        /**
         * requestWindowFeature must run before setContentView, since window features can't change
         * once content is set; every dialog in this class keeps that order.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_languages);

            final TextView textViewTop = (TextView)findViewById(R.id.textViewTop);
            final TextView textViewCancel = findViewById(R.id.textViewCancel);
            final ListView listLanguages = findViewById(R.id.listView);

            //set title
            textViewTop.setText(R.string.show_questions_written_in_language);

            //change font
            textViewTop.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
            // font here is the activity's light font field, reachable because the dialog is an
            // inner class.
            textViewCancel.setTypeface(font);

            ArrayList<HashMap<String, String>> languages = new ArrayList<>();

            // The raw Map from AppUtils.getLanguageNames is copied entry by entry with toString on
            // keys and values, so the list order follows that map's iteration order.
            Map languageDict = AppUtils.getLanguageNames();

            //for every language
            for (Object o : languageDict.entrySet()) {

                HashMap<String, String> map;

                Map.Entry pair = (Map.Entry) o;

                map = new HashMap<>();

                //add language key and name
                map.put("language_key", pair.getKey().toString());
                map.put("language_value", pair.getValue().toString());

                //add language to list
                languages.add(map);
            }

            //create languages adapter
            languageAdapter = new Vote.LanguageAdapter(Vote.this, languages, this);
            //set listview adapter to get elements
            listLanguages.setAdapter(languageAdapter);

            //button for closing dialog
            textViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //close with animation
                    textViewCancel.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
                    dismiss();
                }
            });
        }

        /**
         * Built with the activity as context; LanguageAdapter receives this dialog so a row tap
         * can dismiss it.
         */
        private LanguageDialog(Activity a) {
            super(a);
        }

    }

    //update all result texts
    private void updateResultTexts() {
        //get all values for selected question for convenience
        int option1MenVotes = currentQuestion.option1MenVotes;
        // The six counters already include this device's vote, added in vote before this method
        // runs.
        int option1WomenVotes = currentQuestion.option1WomenVotes;
        int option1OtherVotes = currentQuestion.option1OtherVotes;
        int option2MenVotes = currentQuestion.option2MenVotes;
        int option2WomenVotes = currentQuestion.option2WomenVotes;
        int option2OtherVotes = currentQuestion.option2OtherVotes;
        //calculate sum 6 values
        int totalVotes = option1MenVotes + option1WomenVotes + option1OtherVotes + option2MenVotes + option2WomenVotes + option2OtherVotes;
        //sum values of each option
        int option1TotalVotes = option1MenVotes + option1WomenVotes + option1OtherVotes;
        int option2TotalVotes = option2MenVotes + option2WomenVotes + option2OtherVotes;

        //calculate overall percentages
        int option1OverallPercentage = 0;
        // The guard also protects the division: a positive option-1 total means totalVotes is
        // positive. Integer division truncates, so with 3 of 7 votes option 1 shows 42% and option
        // 2 the remaining 58%.
        if(option1TotalVotes > 0)
            option1OverallPercentage = 100 * option1TotalVotes / totalVotes;

        //percentages for men
        int option1MenPercentage = 0;
        // Each gender share divides by that gender's votes on both options, and a positive
        // numerator keeps the divisor above zero. Example: 2 men for option 1 and 1 for option 2
        // give 100*2/3 = 66%.
        if(option1MenVotes > 0)
            option1MenPercentage = 100 * option1MenVotes / (option1MenVotes + option2MenVotes);
        //percentages for women
        int option1WomenPercentage = 0;
        if(option1WomenVotes > 0)
            option1WomenPercentage = 100 * option1WomenVotes / (option1WomenVotes + option2WomenVotes);
        //percentages for other
        int option1OtherPercentage = 0;
        if(option1OtherVotes > 0)
            option1OtherPercentage = 100 * option1OtherVotes / (option1OtherVotes + option2OtherVotes);

        //percentages for men
        int option2MenPercentage = 0;
        // Option 2's share is the complement, so both sides add up to 100 after truncation: the
        // 66% above leaves 34%. With no option-2 votes in that group the share stays 0, and with
        // no option-1 votes it becomes 100.
        if(option2MenVotes > 0)
            option2MenPercentage = 100 - option1MenPercentage;
        //percentages for women
        int option2WomenPercentage = 0;
        if(option2WomenVotes > 0)
            option2WomenPercentage = 100 - option1WomenPercentage;
        //percentages for other
        int option2OtherPercentage = 0;
        if(option2OtherVotes > 0)
            option2OtherPercentage = 100 - option1OtherPercentage;

        //percentage of the option with more votes
        int overallPercentage = option1OverallPercentage >= 50 ? option1OverallPercentage : (100 - option1OverallPercentage);

        //create strings for votes
        String votes = " " + getString(R.string.votes_first_lowercase);
        // The leading space separates the count from the word; the singular form is used only for
        // a count of exactly 1, and a count of 0 keeps the plural.
        String vote = " " + getString(R.string.vote_first_lowercase);

        String totalVotesLabel = votes;
        //if 1 vote, then adjust strings
        if(totalVotes == 1) {
            //adjust strings to singular
            totalVotesLabel = vote;
        }

        String option1VotesLabel = votes;
        if(option1TotalVotes == 1) {
            option1VotesLabel = vote;
        }

        String option2VotesLabel = votes;
        if(option2TotalVotes == 1) {
            option2VotesLabel = vote;
        }

        // Each of the six per-gender labels follows the same singular rule with that group's own
        // count.
        String option1MenVotesLabel = votes;
        if(currentQuestion.option1MenVotes == 1) {
            option1MenVotesLabel = vote;
        }

        String option1WomenVotesLabel = votes;
        if(currentQuestion.option1WomenVotes == 1) {
            option1WomenVotesLabel = vote;
        }

        String option1OtherVotesLabel = votes;
        if(currentQuestion.option1OtherVotes == 1) {
            option1OtherVotesLabel = vote;
        }

        String option2MenVotesLabel = votes;
        if(currentQuestion.option2MenVotes == 1) {
            option2MenVotesLabel = vote;
        }

        String option2WomenVotesLabel = votes;
        if(currentQuestion.option2WomenVotes == 1) {
            option2WomenVotesLabel = vote;
        }

        String option2OtherVotesLabel = votes;
        if(currentQuestion.option2OtherVotes == 1) {
            option2OtherVotesLabel = vote;
        }

        //set main percentage text color of option with more votes
        if(option1OverallPercentage > 50) {
            // The headline takes option 1's colour when it leads, option 2's when it trails, and a
            // third colour on an exact 50% tie.
            resultPercentText.setTextColor(Color.parseColor("#62b5f7"));
        }
        else if(option1OverallPercentage < 50) {
            resultPercentText.setTextColor(Color.parseColor("#f77a71"));
        }
        else {
            resultPercentText.setTextColor(Color.parseColor("#ffffff"));
        }

        //and change result percentages
        resultPercentText.setText(overallPercentage + "%");

        //change men, women, other voted percentages under each option bar
        menOption1PercentText.setText(option1MenPercentage + "%");
        womenOption1PercentText.setText(option1WomenPercentage + "%");
        otherOption1PercentText.setText(option1OtherPercentage + "%");
        menOption2PercentText.setText(option2MenPercentage + "%");
        womenOption2PercentText.setText(option2WomenPercentage + "%");
        otherOption2PercentText.setText(option2OtherPercentage + "%");

        //change total votes under question results texts
        totalVotesText.setText(totalVotes + totalVotesLabel);

        //set text view for % and total of option 1
        option1PercentText.setText(option1OverallPercentage + "% (" + option1TotalVotes + option1VotesLabel + ")");

        //change men, women, other votes text under option 1 bar
        option1MenText.setText(getString(R.string.men) + "\n" + currentQuestion.option1MenVotes + option1MenVotesLabel);
        option1WomenText.setText(getString(R.string.women) + "\n" + currentQuestion.option1WomenVotes + option1WomenVotesLabel);
        option1OtherText.setText(getString(R.string.other) + "\n" + currentQuestion.option1OtherVotes + option1OtherVotesLabel);

        //set text view for % and total of option 2
        option2PercentText.setText((option2TotalVotes == 0 ? ("0% (0" + option2VotesLabel) : ((100 - option1OverallPercentage) + "% (" + option2TotalVotes + option2VotesLabel)) + ")");

        //change men, women, other votes text under option 2 bar
        option2MenText.setText(getString(R.string.men) + "\n" + currentQuestion.option2MenVotes + option2MenVotesLabel);
        option2WomenText.setText(getString(R.string.women) + "\n" + currentQuestion.option2WomenVotes + option2WomenVotesLabel);
        option2OtherText.setText(getString(R.string.other) + "\n" + currentQuestion.option2OtherVotes + option2OtherVotesLabel);

        //adjust men, women, other voted percentages text size under each option bar
        menOption1PercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, option1MenPercentage == 100 ? 10 : 11);
        // A 100% value, the only three-digit one, is drawn at 10sp instead of 11sp; the same rule
        // applies to all six per-gender labels.
        womenOption1PercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, option1WomenPercentage == 100 ? 10 : 11);
        otherOption1PercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, option1OtherPercentage == 100 ? 10 : 11);
        menOption2PercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, option2MenPercentage == 100 ? 10 : 11);
        womenOption2PercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, option2WomenPercentage == 100 ? 10 : 11);
        otherOption2PercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, option2OtherPercentage == 100 ? 10 : 11);

        //switch to results screen
        findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.GONE);
        // Results are shown through showResults so the rating stars are reset for this question;
        // maybeShowRatingDialog may hide the layout again right after.
        showResults();

        //animate result progress bars
        animateProgress(resultBar, option1OverallPercentage, 2000);
        // Each bar animates from its current progress to the new share over 2 seconds.
        animateProgress(menOption1Bar, option1MenPercentage, 2000);
        animateProgress(womenOption1Bar, option1WomenPercentage, 2000);
        animateProgress(otherOption1Bar, option1OtherPercentage, 2000);
        animateProgress(menOption2Bar, option2MenPercentage, 2000);
        animateProgress(womenOption2Bar, option2WomenPercentage, 2000);
        animateProgress(otherOption2Bar, option2OtherPercentage, 2000);
    }

    /**
     * Shows the result layout and re-arms the question-rating stars: they are tinted white again
     * and showingRating is cleared, so the next star tap is accepted. Called after a vote and when
     * returning from the store.
     */
    private void showResults() {
        findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.VISIBLE);

        showingRating = false;

        //change stars colors
        rate1Star.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate2Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate3Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate4Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
        rate5Stars.setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
    }

    private void animateProgress(ProgressBar progressBar, int progress, long duration) {

        // ObjectAnimator drives ProgressBar.setProgress through the "progress" property; with one
        // target value it takes the start from getProgress. Example: a bar at 0 animated to 66
        // over 2000 ms moves fast at first, then slows under the DecelerateInterpolator.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * The share dialog gets each option's total as a string, the sum of its men, women and other
     * counts, which include the local vote if one was made.
     */
    private void shareQuestion(ImageButton buttonImageShare, View v) {
        buttonImageShare.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        //show share question dialog
        final Dialog dialog = new ShareQuestionDialog(Vote.this, currentQuestion.questionId,
                currentQuestion.option1Text, "" + (currentQuestion.option1MenVotes + currentQuestion.option1WomenVotes + currentQuestion.option1OtherVotes),
                currentQuestion.option2Text, "" + (currentQuestion.option2MenVotes + currentQuestion.option2WomenVotes + currentQuestion.option2OtherVotes),
                currentQuestion.questionNumber);
        dialog.show();
    }

    //opens info dialog
    private class InfoDialog extends Dialog {

        private TextView titleText;
        private Button infoButton;
        private Button feedbackButton;
        private Button moreAppsButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_info);

            titleText = (TextView)findViewById(R.id.textViewTitle);
            infoButton = (Button)findViewById(R.id.buttonInfo);
            feedbackButton = (Button)findViewById(R.id.buttonSendFeedback);
            moreAppsButton = (Button)findViewById(R.id.buttonMoreApps);

            //change fonts
            titleText.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
            infoButton.setTypeface(font);
            feedbackButton.setTypeface(font);
            moreAppsButton.setTypeface(font);

            //hide more apps button unless enabled
            if(Start.saAmount != 1)
                moreAppsButton.setVisibility(View.GONE);

            // Shows the same votes info as the first-run message, then closes this dialog.
            infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showVotesInfo();

                    //close dialog
                    dismiss();

                }
            });

            // The feedback dialog is shown before this one is dismissed; both belong to the
            // activity, so the new dialog stays up.
            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //show feedback dialog
                    new Vote.SendFeedbackDialog(Vote.this).show();

                    //close current dialog
                    dismiss();
                }
            });

            // The apps screen opens with the same fade transition as the tab screens.
            moreAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //open apps screen
                    Intent appsIntent = new Intent(getApplicationContext(), Apps.class);
                    startActivity(appsIntent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                    //close current dialog
                    dismiss();
                }
            });

        }

        private InfoDialog(Activity a) {
            super(a);
        }

    }

    //dialog for sending feedback, opened from info dialog
    private class SendFeedbackDialog extends Dialog {

        private TextView titleText;
        private TextView messageText;
        private EditText feedbackEdit;
        private Button sendButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_title_text_edit_text_button);

            titleText = (TextView)findViewById(R.id.textViewTitle);
            messageText = (TextView)findViewById(R.id.textViewText);
            feedbackEdit = (EditText)findViewById(R.id.editText);
            sendButton = (Button)findViewById(R.id.button);

            //set texts
            titleText.setText(getString(R.string.send_feedback));
            messageText.setText(getString(R.string.thank_you_for_being_part_of_out_community));
            feedbackEdit.setHint(getString(R.string.feedback));

            //change fonts
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            // The fonts are loaded from assets here rather than through AppUtils; the local font
            // shadows the activity's field within this method.
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            titleText.setTypeface(regularFont);
            messageText.setTypeface(font);
            feedbackEdit.setTypeface(font);
            sendButton.setTypeface(font);

            // Whitespace-only input, after trim, keeps the dialog open with a toast; otherwise the
            // text is sent when AppUtils.checkNetwork allows and the dialog closes either way, so
            // without a connection the text is dropped.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //get info entered by user
                    String feedback = feedbackEdit.getText().toString().trim();

                    //if no feedback entered, show message
                    if(feedback.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    }
                    //else, send feedback
                    else {
                        //if there is network connection
                        if(AppUtils.checkNetwork(getApplicationContext())) {
                            new SendFeedbackTask(feedback).execute();
                        }

                        //close dialog after getting feedback
                        dismiss();
                    }
                }
            });

        }

        private SendFeedbackDialog(Activity a) {
            super(a);
        }

    }

    private void showInfoDialog(View view) {
        infoButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        final Dialog dialog = new Vote.InfoDialog(Vote.this);
        dialog.show();
    }

    /**
     * The four banner handlers differ only in the view they animate: with Start.url set they open
     * it with ACTION_VIEW, letting the system pick an app, and report the click through
     * AddClickTask; with no url a tap does nothing.
     */
    private void onSmallInfoClicked(View v) {
        //if url is set, open it
        if(!Start.url.equalsIgnoreCase("")) {
            //apply open animation
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoSmallImage.startAnimation(fadeInAnimation);

            Uri webpage = Uri.parse(Start.url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));

            new AddClickTask().execute();
        }
    }

    private void onSmallInfoTitleClicked(View v) {
        //if url is set, open it
        if(!Start.url.equalsIgnoreCase("")) {
            //apply open animation
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoSmallTitle.startAnimation(fadeInAnimation);

            Uri webpage = Uri.parse(Start.url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));

            new AddClickTask().execute();
        }
    }

    //on big info clicked, open url if set
    private void onBigInfoImageClicked(View v) {
        //if url is set, open it
        if(!Start.url.equalsIgnoreCase("")) {
            //apply open animation
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoBigImage.startAnimation(fadeInAnimation);

            Uri webpage = Uri.parse(Start.url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));

            new AddClickTask().execute();
        }
    }

    private void onBigInfoTextClicked(View v) {
        //if url is set, open it
        if(!Start.url.equalsIgnoreCase("")) {
            //apply open animation
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoBigText.startAnimation(fadeInAnimation);

            Uri webpage = Uri.parse(Start.url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));

            new AddClickTask().execute();
        }
    }

    private void onBigInfoTitleClicked(View v) {
        //if url is set, open it
        if(!Start.url.equalsIgnoreCase("")) {
            //apply open animation
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            infoBigTitle.startAnimation(fadeInAnimation);

            Uri webpage = Uri.parse(Start.url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));

            new AddClickTask().execute();
        }
    }

    private void showLanguageDialog(View view) {
        //show language dialog
        final Dialog dialog = new Vote.LanguageDialog(Vote.this);
        dialog.show();
    }

    /**
     * Fills the ad slot in one of two orders. With Start.nvForward 1 a native ad is tried first
     * and the banner AdView is the fallback; otherwise the banner is tried first and, when
     * Start.nvBack is 1, a native ad is the fallback, with the banner tried once more if that also
     * fails. Whichever loads makes itself visible and hides the other container.
     */
    private void loadAds() {
        // The banner view is looked up here because only this method and its callbacks use it.
        adView = findViewById(R.id.adView);

        //if native ads enabled
        if(Start.nvForward == 1) {

            //code for loading native ad layout
            com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(this, AppConfig.nativeAdUnitId);

            //listener for native ad
            builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                    FrameLayout frameLayout =
                            findViewById(R.id.fl_adplaceholder);
                    // This local NativeAdView shadows the adView field inside this callback; the
                    // field remains the banner.
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified_h_b_vote, null);
                    populateNativeAd(unifiedNativeAd, adView);
                    // Old content is cleared so the placeholder holds one native ad at a time.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });

            //if native failed to load, fall back to banner
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Inside this listener adView is the banner field, since the NativeAdView
                    // local of the other callback is out of scope here.
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adView.setVisibility(View.VISIBLE);
                            findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                        }
                    });
                }

                //make native visible
                @Override
                public void onAdLoaded() {
                    // Called when the native request succeeds; the placeholder is shown and the
                    // banner hidden.
                    findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                    adView.setVisibility(View.GONE);
                }
            });

            com.google.android.gms.ads.AdLoader adLoader = builder.build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
        else {
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
            // The banner's listener decides the fallback: a failure starts the native request only
            // when Start.nvBack is 1, otherwise the slot stays empty.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                    //if native fallback enabled
                    if(Start.nvBack == 1) {

                        //code for loading native ad layout
                        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");

                        //listener for native ad
                        builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                                FrameLayout frameLayout =
                                        findViewById(R.id.fl_adplaceholder);
                                NativeAdView adView = (NativeAdView) getLayoutInflater()
                                        .inflate(R.layout.ad_unified_h_b_vote, null);
                                populateNativeAd(unifiedNativeAd, adView);
                                frameLayout.removeAllViews();
                                frameLayout.addView(adView);
                            }
                        });

                        //if native failed to load, load banner again
                        builder.withAdListener(new AdListener() {
                            // The second banner attempt sets a listener with only onAdLoaded, so a
                            // further failure ends the chain.
                            @Override
                            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                                AdRequest adRequest = new AdRequest.Builder().build();

                                adView.loadAd(adRequest);
                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        adView.setVisibility(View.VISIBLE);
                                        findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                                    }
                                });
                            }

                            //make native visible
                            @Override
                            public void onAdLoaded() {
                                findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                                adView.setVisibility(View.GONE);
                            }
                        });

                        com.google.android.gms.ads.AdLoader adLoader = builder.build();
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                }
            });
        }
    }

    //fill native ad layout with ad content
    private void populateNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd, NativeAdView adView) {
        // Registering the headline, body, call-to-action and icon views tells the ads library
        // which views hold ad content; setNativeAd is called last, after they are filled.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        //change fonts
        TextView attributionText = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView headlineText = (TextView) adView.findViewById(R.id.ad_headline);
        TextView bodyText = (TextView) adView.findViewById(R.id.ad_body);
        Button callToActionButton = (Button) adView.findViewById(R.id.ad_call_to_action);
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        attributionText.setTypeface(font);
        headlineText.setTypeface(regularFont);
        bodyText.setTypeface(font);
        callToActionButton.setTypeface(font);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        //hide body if missing, shorten it if too long
        if(nativeAd.getBody() == null) {
            // INVISIBLE keeps the body's space in the layout, whereas a missing icon below is
            // removed with GONE.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            String body = nativeAd.getBody();
            // Bodies longer than 95 characters are cut: a 120-character body becomes its first 95
            // characters plus "...", 98 in all.
            String shortBody = body.length() > 95 ? body.substring(0, 95) + "..." : body;
            ((TextView) adView.getBodyView()).setText(shortBody);
        }

        if(nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        }
        else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if(nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        }
        else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * The back button, hidden unless Start.showZodiacSigns is set, just finishes this activity.
     */
    private void closeScreen(ImageButton backButton, View view) {
        backButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        finish();
    }

    //animate switch bar between standard questions and players questions
    private void animateTypeSwitch(GameMode questionsType) {

        // Target offset for questionTypeSwitch: 0 returns it to its layout position over the
        // standard button, and for players' questions it moves by the gap between the two buttons'
        // x positions. Example: standard at x 40 and players at x 220 move it 180 pixels right.
        Float translationX;
        if(questionsType == GameMode.STANDARD)
            translationX = 0.0f;
        else
            translationX = playersButton.getX() - standardButton.getX();

        // The animator starts from the switch's current translationX, so a quick second tap
        // reverses it from wherever it is.
        ObjectAnimator animation = ObjectAnimator.ofFloat(questionTypeSwitch, "translationX", translationX);
        animation.setDuration(1000);
        animation.start();
    }

    private void onNextQuestionClicked(View v) {
        showNextQuestion();
    }

    private void onSkipClicked(View v) {
        showNextQuestion();
    }

    private void onOption1LayoutClicked(View v) {
        vote(VoteOption.OPTION_1);
    }

    private void onOption1TextClicked(View v) {
        vote(VoteOption.OPTION_1);
    }

    private void onOption2LayoutClicked(View v) {
        vote(VoteOption.OPTION_2);
    }

    private void onOption2TextClicked(View v) {
        vote(VoteOption.OPTION_2);
    }

    /**
     * The RTS next button advances through hideRTS, which leaves the rating prompt and moves to
     * the next question.
     */
    private void onResultNextClicked(View v) {
        hideRTS();
    }

    private void onRateAppClicked(View v) {
        rateApp();
    }

    private void onStandardClicked(View v) {
        setQuestionMode(GameMode.STANDARD);
    }

    private void onPlayersClicked(View v) {
        // With Start.mqbu set to 1, players' questions open in VoteMoreQuestionsByUsers and this
        // screen's mode doesn't change.
        if(Start.mqbu == 1) {
            startActivity(new Intent(getApplicationContext(), VoteMoreQuestionsByUsers.class));
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else {
            setQuestionMode(GameMode.BY_PLAYERS);
        }
    }

    private void onRate1Clicked(View v) {
        setRating(1);
    }

    private void onRate2Clicked(View v) {
        setRating(2);
    }

    private void onRate3Clicked(View v) {
        setRating(3);
    }

    private void onRate4Clicked(View v) {
        setRating(4);
    }

    private void onRate5Clicked(View v) {
        setRating(5);
    }

    /**
     * Switches between standard and players' questions: updates the switch and standard button
     * texts, shows languageButton only for players' questions, animates the switch, sets
     * questionMode, then reloads. The mode must change before reloadQuestions so the right task
     * starts and requests still running for the old mode are ignored.
     */
    private void setQuestionMode(GameMode questionsMode) {

        //change top button text
        questionTypeSwitch.setText((questionsMode == GameMode.STANDARD) ? getString(R.string.standard_questions) : getString(R.string.player_s_questions));
        //change standard button text
        standardButton.setText(questionsMode == GameMode.STANDARD ? getString(R.string.standard_questions) : getString(R.string.standard));

        //show language button only for players questions
        languageButton.setVisibility(questionsMode == GameMode.STANDARD ? View.GONE : View.VISIBLE);

        //let switch button show
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            // getX() is read 50 ms later rather than now, after the text and visibility changes
            // above; the main Looper keeps the runnable on the UI thread.
            @Override
            public void run() {
                animateTypeSwitch(questionsMode);
            }
        }, 50);

        questionMode = questionsMode;

        //reload questions
        reloadQuestions();

    }

    private void showVotesInfo() {
        String titleStr = getString(R.string.info);
        String msgStr = getString(R.string.votes_description);

        final MessageDialog dialog = new MessageDialog(Vote.this, titleStr, msgStr, getString(R.string.ok), true);
        dialog.show();
    }

    //saves setting for ratings, either 1=rated 2=no 3=later
    private void saveRatingChoice(int ratingRequest) {
        //set rate choice
        ratingChoice = ratingRequest;
        //get settings preferences
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        // The "r" key is what onCreate reads into ratingChoice on the next start.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("r", ratingChoice);
        editor.apply();
    }

    /**
     * Rates the shown question with 1 to 5 stars: it tints stars 1 to n gold, starts a delayed
     * bounce on each, and sends the rating when AppUtils.checkNetwork allows. Example: 3 stars get
     * delays of 0, 40 and 80 ms, and only star 3 grows to 1.2 during its bounce.
     */
    private void setRating(final int ratingStars) {

        // Taps are ignored until showResults clears showingRating, so each result screen sends at
        // most one rating.
        if(showingRating)
            return;
        showingRating = true;

        //color and animate selected stars one after another
        for(int i = 1; i <= ratingStars; ++i) {

            // True only for the chosen star, which gets the larger bounce.
            final Boolean lastStar = i == ratingStars;

            switch (i) {

                case 1:
                    rate1Star.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new DelayedAnimationTask(0, rate1Star, lastStar, Boolean.FALSE).execute();
                    break;
                case 2:
                    rate2Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new DelayedAnimationTask(40, rate2Stars, lastStar, Boolean.FALSE).execute();
                    break;
                case 3:
                    rate3Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new DelayedAnimationTask(80, rate3Stars, lastStar, Boolean.FALSE).execute();
                    break;
                case 4:
                    rate4Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    new DelayedAnimationTask(110, rate4Stars, lastStar, Boolean.FALSE).execute();
                    break;
                case 5:
                    rate5Stars.setColorFilter(ColorPalette.gold, PorterDuff.Mode.SRC_IN);
                    // Only star 5 passes TRUE for fifthStar, which raises its bounce to 1.4
                    // whatever lastStar says.
                    new DelayedAnimationTask(130, rate5Stars, lastStar, Boolean.TRUE).execute();
                    break;
            }
        }

        //check network connectivity
        if (AppUtils.checkNetwork(getApplicationContext())) {
            // The star count goes into the task's constructor as a string and the question id as
            // args[0].
            new RateQuestionTask("" + ratingStars).execute(currentQuestion.questionId);
        }

    }

    /**
     * Sets openedStore first so onRestart replaces the RTS layout with the results when the user
     * comes back, and saves choice 1, which stops further prompts.
     */
    private void rateApp() {
        openedStore = true;
        //save rate choice
        saveRatingChoice(1);

        // The market URI opens the store listing for this app's package.
        Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(myAppLinkToMarket);
    }

    /**
     * Leaves the RTS layout and moves on like showNextQuestion, with a simpler ad rule: the same
     * click thresholds apply without the Start.showAdDelay check or the Start.minTimeBetweenAds
     * gap, no statistics are sent and Start.totalVoteCount doesn't change.
     */
    private void hideRTS() {
        //hide RTS layout
        findViewById(R.id.linearLayoutWouldYouRatherResultRTS).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutWouldYouRatherResult).setVisibility(View.GONE);

        //count click towards interstitial ad
        ++Start.votesSinceInterstitial;
        // Thresholds work as in showNextQuestion: the first ad at showInterstitialFirst, which is
        // then set to 0, and later ones whenever the counter reaches showInterstitialEvery.
        if(Start.votesSinceInterstitial == Start.showInterstitialFirst || Start.votesSinceInterstitial >= Start.showInterstitialEvery) {
            //reset unused clicks
            Start.showInterstitialFirst = 0;
            Start.votesSinceInterstitial = 0;

            if (interstitialAd != null) {
                interstitialAd.show(Vote.this);
                interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        loadInterstitialAd(false, false);
                    }
                });
            }
            else {
                loadInterstitialAd(true, true);
            }
        }

        //if more questions in queue
        if(questionQueue.size() > 1) {
            //remove current question
            questionQueue.remove(currentQuestion);

            //update current question to next one
            currentQuestion = questionQueue.get(0);
        }

        // Same queue step as showNextQuestion: with more than one entry the head moves on,
        // otherwise the current question is shown again, or the loading layout if its id is empty.
        if(!currentQuestion.questionId.isEmpty()) {
            //show question
            questionLoaded = true;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            option1Text.setText(currentQuestion.option1Text);
            option1ResultText.setText(currentQuestion.option1Text);
            option2Text.setText(currentQuestion.option2Text);
            option2ResultText.setText(currentQuestion.option2Text);
        }
        else {
            questionLoaded = false;
            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
        }

        //load new questions
        fetchQuestions();

        //set all result bars to 0
        animateProgress(resultBar, 0, 10);
        animateProgress(menOption1Bar, 0, 10);
        animateProgress(womenOption1Bar, 0, 10);
        animateProgress(otherOption1Bar, 0, 10);
        animateProgress(menOption2Bar, 0, 10);
        animateProgress(womenOption2Bar, 0, 10);
        animateProgress(otherOption2Bar, 0, 10);
    }

    /**
     * Closing a banner only hides its layout; showInfoBanners runs again from initScreen when the
     * activity is created anew.
     */
    private void hideSmallInfo(ImageButton closeSmallButton, View v) {
        closeSmallButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        findViewById(R.id.linearLayoutTopSmall).setVisibility(View.GONE);
    }

    private void hideBigInfo(ImageButton closeBigButton , View v) {
        closeBigButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
        findViewById(R.id.linearLayoutTopBig).setVisibility(View.GONE);
    }

    /**
     * Chooses between the two banners: a title without text gives the small one, and any other
     * non-empty mix, text set or an image without a title, gives the big one. Nothing shows when
     * Start.packageName names an app installed on this device. Example: with only an image URL set
     * the title is empty, so the big banner shows the image alone.
     */
    private void showInfoBanners() {
        //if info is set
        if(!Start.imageUrl.equalsIgnoreCase("") || !Start.title.equalsIgnoreCase("")
                || !Start.text.equalsIgnoreCase("")) {

            //if only the small part of info exists
            if(!Start.title.equalsIgnoreCase("") && Start.text.equalsIgnoreCase("")) {
                PackageManager manager = getApplicationContext().getPackageManager();

                //if no package name set for sponsor, or it is set but the app is not installed
                if(Start.packageName.equalsIgnoreCase("") || (!Start.packageName.equalsIgnoreCase("") && !AppUtils.isPackageInstalled(Start.packageName, manager))) {
                    //if image is set, show banner
                    if(!Start.imageUrl.equalsIgnoreCase("")) {
                        // fit() makes Picasso wait until the ImageView has been measured and
                        // resize the image to it; centerInside keeps the whole image visible
                        // within those bounds.
                        Picasso.with(getApplicationContext()).load(Start.imageUrl).fit().centerInside().into(infoSmallImage);
                        infoSmallImage.setVisibility(View.VISIBLE);
                    }

                    //if title is set
                    if(!Start.title.equalsIgnoreCase("")) {
                        // Html.fromHtml renders the title's markup, so formatting tags in
                        // Start.title show as styled text.
                        infoSmallTitle.setText(Html.fromHtml(Start.title));
                        infoSmallTitle.setVisibility(View.VISIBLE);
                    }

                    //show small info layout
                    findViewById(R.id.linearLayoutTopSmall).setVisibility(View.VISIBLE);
                }
            }
            //else show big info
            else {
                PackageManager manager = getApplicationContext().getPackageManager();

                //no package name set for sponsor, or it is set but the app is not installed
                if(Start.packageName.equalsIgnoreCase("") || (!Start.packageName.equalsIgnoreCase("") && !AppUtils.isPackageInstalled(Start.packageName, manager))) {
                    //if image is set, show banner
                    if(!Start.imageUrl.equalsIgnoreCase("")) {
                        Picasso.with(getApplicationContext()).load(Start.imageUrl).fit().centerInside().into(infoBigImage);
                        infoBigImage.setVisibility(View.VISIBLE);
                    }

                    //if title is set
                    if(!Start.title.equalsIgnoreCase("")) {
                        infoBigTitle.setText(Html.fromHtml(Start.title));
                        infoBigTitle.setVisibility(View.VISIBLE);
                    }

                    //if description is set
                    if(!Start.text.equalsIgnoreCase("")) {
                        infoBigText.setText(Html.fromHtml(Start.text));
                        infoBigText.setVisibility(View.VISIBLE);
                    }

                    //show big info layout
                    findViewById(R.id.linearLayoutTopBig).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //waits, then plays a bounce animation on a star
    private class DelayedAnimationTask extends AsyncTask<String,String,String>{

        /**
         * Bounces one question-rating star after delayMillis: doInBackground only sleeps on a
         * worker thread and onPostExecute runs the animation on the UI thread, so the wait doesn't
         * block the UI.
         */
        int delayMillis;
        ImageView target;
        /**
         * enlarge marks the last chosen star and fifthStar marks star 5; both only change the peak
         * scale of the bounce.
         */
        Boolean enlarge;
        Boolean fifthStar;

        private DelayedAnimationTask(int delay, ImageView view, Boolean lastStar, Boolean fifthStar) {
            delayMillis = delay;
            target = view;
            enlarge = lastStar;
            this.fifthStar = fifthStar;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Tasks started with execute() use AsyncTask's serial executor by default, so each
                // sleep begins after the previous task has finished and the delays add up rather
                // than all counting from the tap.
                Thread.sleep(delayMillis);
            }

            catch(InterruptedException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {

            // Three chained steps, each started by the previous one's end action: shrink to 0.4 in
            // 200 ms, grow to 1, 1.2 or 1.4 in 250 ms, then settle back to 1 in 250 ms, 700 ms in
            // all.
            target.animate().scaleX(.4f).scaleY(.4f).setDuration(200)
                    .withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    final float expand = 1.2f;
                                    float scale = enlarge ? expand : 1;
                                    // fifthStar overrides enlarge: star 5 always peaks at 1.4, the
                                    // last of fewer stars at 1.2, and the others at 1.
                                    scale = fifthStar ? 1.4f : scale;
                                    target.animate().scaleX(scale).scaleY(scale).setDuration(250).withEndAction(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    target.animate().scaleX(1f).scaleY(1f).setDuration(250);
                                                }
                                            }
                                    );
                                }
                            }
                    );
        }
    }

    //dialog for rating the app with stars
    private class RateStarsDialog extends Dialog {

        /**
         * Stays 0 until a star is tapped; onSubmitRating refuses 0 with a toast.
         */
        int rating = 0;
        ImageButton star1;
        ImageButton star2;
        ImageButton star3;
        ImageButton star4;
        ImageButton star5;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_rate_stars);

            Button rateButton = (Button) findViewById(R.id.buttonRate);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            Button buttonLater = (Button)findViewById(R.id.buttonLater);
            star1 = (ImageButton) findViewById(R.id.imageButtonStar1);
            star2 = (ImageButton) findViewById(R.id.imageButtonStar2);
            star3 = (ImageButton) findViewById(R.id.imageButtonStar3);
            star4 = (ImageButton) findViewById(R.id.imageButtonStar4);
            star5 = (ImageButton) findViewById(R.id.imageButtonStar5);

            //set stars icons
            star1.setImageResource(R.drawable.ic_star_grey600_48dp);
            star2.setImageResource(R.drawable.ic_star_grey600_48dp);
            star3.setImageResource(R.drawable.ic_star_grey600_48dp);
            star4.setImageResource(R.drawable.ic_star_grey600_48dp);
            star5.setImageResource(R.drawable.ic_star_grey600_48dp);

            //set stars colors
            star1.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

            //change fonts
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            // The fonts are loaded from assets as in the other dialogs; the local font shadows the
            // activity field.
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
            textViewTitle.setTypeface(regularFont);
            rateButton.setTypeface(font);
            buttonNo.setTypeface(font);
            buttonLater.setTypeface(font);

            rateButton.setOnClickListener(v -> onSubmitRating(v));

            //no thanks
            buttonNo.setOnClickListener(v -> onRateNoThanks(v));

            //rate later
            buttonLater.setOnClickListener(v -> onRateLater(v));

            //set on star 1 clicked
            star1.setOnClickListener(v -> onStar1Clicked(v));

            //set on star 2 clicked
            star2.setOnClickListener(v -> onStar2Clicked(v));

            //set on star 3 clicked
            star3.setOnClickListener(v -> onStar3Clicked(v));

            //set on star 4 clicked
            star4.setOnClickListener(v -> onStar4Clicked(v));

            //set on star 5 clicked
            star5.setOnClickListener(v -> onStar5Clicked(v));

        }

        /**
         * A rating of 5 opens the store listing, 1 to 4 open FeedbackPromptDialog; both then save
         * choice 1, which stops future prompts, and close this dialog.
         */
        private void onSubmitRating(View v) {
            if(rating > 0) {
                //thank after rating
                if(rating == 5) {
                    //ask to rate on google play
                    Toast.makeText(getApplicationContext(), getString(R.string.rate_us_on_google_play), Toast.LENGTH_SHORT).show();

                    //open url in google play
                    Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(myAppLinkToMarket);
                }
                else {
                    //create feedback prompt
                    final Dialog dialog = new Vote.FeedbackPromptDialog(Vote.this);
                    dialog.show();
                }

                saveRatingChoice(1);
                //close dialog
                dismiss();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.please_select_number_of_stars), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Choice 2 stops future prompts just like choice 1.
         */
        private void onRateNoThanks(View v) {
            saveRatingChoice(2);
            //close dialog
            dismiss();
        }

        /**
         * Choice 3 doesn't match the checks in maybeShowRatingDialog, so the prompt returns after
         * another Start.showRateEvery votes.
         */
        private void onRateLater(View v) {
            saveRatingChoice(3);
            dismiss();
        }

        private void onStar1Clicked(View v) {
            setStars(1);
        }

        private void onStar2Clicked(View v) {
            setStars(2);
        }

        private void onStar3Clicked(View v) {
            setStars(3);
        }

        private void onStar4Clicked(View v) {
            setStars(4);
        }

        private void onStar5Clicked(View v) {
            setStars(5);
        }

        //color stars depending on rating
        private void setStars(final int rate) {
            // Stars up to rate turn gold and the rest grey, so tapping 3 then 2 leaves stars 1 and
            // 2 gold; rating keeps the last tap.
            star1.setColorFilter(rate >= 1 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star2.setColorFilter(rate >= 2 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star3.setColorFilter(rate >= 3 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star4.setColorFilter(rate >= 4 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            star5.setColorFilter(rate >= 5 ? ColorPalette.gold : Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

            rating = rate;
        }

        private RateStarsDialog(Activity a) {
            super(a);
        }

    }

    //dialog asking the user to rate the app
    private class RateDialog extends Dialog {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_rate);

            Button buttonRate = (Button) findViewById(R.id.buttonRate);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            Button buttonLater = (Button)findViewById(R.id.buttonLater);

            //change fonts
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
            TextView textViewText = (TextView)findViewById(R.id.textViewText);
            textViewTitle.setTypeface(regularFont);
            textViewText.setTypeface(font);
            buttonRate.setTypeface(font);
            buttonNo.setTypeface(font);
            buttonLater.setTypeface(font);

            buttonRate.setOnClickListener(v -> onRateClicked(v));

            buttonNo.setOnClickListener(v -> onNoClicked(v));

            buttonLater.setOnClickListener(v -> onLaterClicked(v));

        }

        /**
         * Saves choice 1 and opens the store listing; unlike rateApp it doesn't set openedStore,
         * so the layouts are left as they are on return.
         */
        private void onRateClicked(View v) {
            saveRatingChoice(1);

            Uri uri = Uri.parse("market://details?id=net.solralix.wouldyourather");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);

            //close dialog
            dismiss();
        }

        private void onLaterClicked(View v) {
            saveRatingChoice(3);
            dismiss();
        }

        private void onNoClicked(View v) {
            saveRatingChoice(2);
            //close dialog
            dismiss();
        }

        private RateDialog(Activity a) {
            super(a);
        }

    }

    //asks whether user wants to send feedback
    private class FeedbackPromptDialog extends Dialog {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_would_like_to_send_feedback);

            Button buttonYes = (Button) findViewById(R.id.buttonYes);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);

            //change fonts
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
            TextView textViewText = (TextView)findViewById(R.id.textViewText);
            textViewTitle.setTypeface(regularFont);
            textViewText.setTypeface(font);
            buttonYes.setTypeface(font);
            buttonNo.setTypeface(font);

            buttonYes.setOnClickListener(v -> onYesClicked(v));

            buttonNo.setOnClickListener(v -> onNoClicked(v));
        }

        private void onNoClicked(View v) {
            dismiss();
        }

        /**
         * Yes replaces this prompt with FeedbackDialog and No just closes it; either way the
         * rating choice saved by RateStarsDialog stays 1.
         */
        private void onYesClicked(View v) {
            //show feedback dialog
            new Vote.FeedbackDialog(Vote.this).show();
            //close current dialog
            dismiss();
        }

        private FeedbackPromptDialog(Activity a) {
            super(a);
        }

    }

    /**
     * Feedback form reached after a rating below 5; it sends through SendFeedbackTask like
     * SendFeedbackDialog, with its own layout.
     */
    private class FeedbackDialog extends Dialog {

        private EditText feedbackEdit;
        private Button sendButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_send_feedback);

            feedbackEdit = (EditText)findViewById(R.id.editText);
            sendButton = (Button)findViewById(R.id.button);

            //change fonts
            TextView messageText = (TextView)findViewById(R.id.textViewText);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            messageText.setTypeface(font);
            feedbackEdit.setTypeface(font);
            sendButton.setTypeface(font);

            sendButton.setOnClickListener(v -> onSendClicked(v));

        }

        /**
         * Same rules as SendFeedbackDialog: whitespace-only input is refused with a toast, and
         * otherwise the dialog closes whether or not the text could be sent.
         */
        private void onSendClicked(View v) {
            String feedback = feedbackEdit.getText().toString().trim();

            //if no feedback entered, show message
            if(feedback.equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
            }
            //else, send feedback
            else {
                //if there is network connection
                if(AppUtils.checkNetwork(getApplicationContext())) {
                    new SendFeedbackTask(feedback).execute();
                }

                //close dialog after getting feedback
                dismiss();
            }
        }

        private FeedbackDialog(Activity a) {
            super(a);
        }

    }

    /**
     * Collects a free-text reason for reporting a question; the id is captured when the dialog is
     * built, so it stays with that question even if the screen moves on.
     */
    private class ReportDialog extends Dialog {

        private EditText reportEdit;
        private Button reportButton;
        private String reportedQuestionId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_report_comment);

            reportEdit = (EditText)findViewById(R.id.editText);
            reportButton = (Button)findViewById(R.id.button);

            //change fonts
            TextView messageText = (TextView)findViewById(R.id.textViewText);
            messageText.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            reportEdit.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            reportButton.setTypeface(AppUtils.getLightFont(getApplicationContext()));

            reportButton.setOnClickListener(v -> submitReport(v));

        }

        /**
         * An empty reason is sent as it is, unlike in the feedback dialogs; without a network the
         * report is dropped and the dialog still closes.
         */
        private void submitReport(View v) {
            String reportText = reportEdit.getText().toString().trim();
            //if there is network connection
            if(AppUtils.checkNetwork(getApplicationContext())) {
                new ReportTask(reportedQuestionId, reportText).execute();
            }

            //close dialog after getting report
            dismiss();
        }

        private ReportDialog(Activity a, String questionId) {
            super(a);

            reportedQuestionId = questionId;
        }

    }

    //get standard questions
    class StandardQuestionsTask extends AsyncTask<String, String, String> {

        /**
         * Set from the response's "result" field on the worker thread and read in onPostExecute;
         * it stays 0 on any failure, which leads to the error toast.
         */
        int result = 0;

        /**
         * Runs on a worker thread and reads or appends to fields the UI thread also uses:
         * questionQueue through its synchronized wrapper, votedQuestions and questionMode
         * directly.
         */
        @Override
        protected String doInBackground(String... params) {

            try {

                //create request json
                JSONObject jQuestions = new JSONObject();

                //get number of questions needed by subtracting queued questions from total
                int numberOfQuestions = Start.questionsToGet - questionQueue.size();
                // numberOfQuestions asks only for what the queue lacks: with Start.questionsToGet
                // at 10 and 3 questions queued it requests 7, and a full queue sends 0 or less.
                jQuestions.accumulate("user_id", userId);
                jQuestions.accumulate("voted_questions", votedQuestions);
                jQuestions.accumulate("number", numberOfQuestions);
                jQuestions.accumulate("mild", mildFilter);
                // Standard questions are requested in the device language from
                // AppUtils.getDeviceLanguage, not the language chosen in the dialog.
                jQuestions.accumulate("language", AppUtils.getDeviceLanguage());

                StringBuilder sb = new StringBuilder(jQuestions.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_multiple_questions.php");

                // The JSON body is sent as UTF-8 and the headers declare JSON both ways.
                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                // The 8-character buffer is small but readLine still returns whole lines; line
                // breaks are dropped as lines are joined, which leaves the JSON readable.
                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject;
                jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");

                //if there are questions found
                if(result == 1 && questionMode == GameMode.STANDARD) {

                    // Reached only while the screen is still in standard mode, so a batch that
                    // arrives after a switch to players' questions is discarded.
                    JSONArray questionsArray = jObject.getJSONArray("questions");

                    Question newQuestion;

                    //for every question in array
                    for(int i = 0; i < questionsArray.length(); ++i) {
                        JSONObject obj = questionsArray.getJSONObject(i);

                        //generate new question
                        newQuestion = new Question(obj.getString("question_id"), obj.getString("question_number"), obj.getString("option_1"), obj.getString("option_2"),
                                obj.getInt("option_1_votes_men"), obj.getInt("option_1_votes_women"), obj.getInt("option_1_votes_other"),
                                obj.getInt("option_2_votes_men"), obj.getInt("option_2_votes_women"), obj.getInt("option_2_votes_other"));

                        //add new question to queue if was not added
                        if (!questionQueue.contains(newQuestion)) {
                            // contains relies on Question.equals; a new question is queued and its
                            // id appended to votedQuestions, "12,40" becoming "12,40,55" for
                            // example, so the next top-up excludes it.
                            questionQueue.add(newQuestion);

                            //exclude it from next requests
                            votedQuestions = votedQuestions.isEmpty() ? newQuestion.questionId : votedQuestions + "," + newQuestion.questionId;
                        }

                    }

                }

            }
            catch (Exception ex) {
                //result stays 0, shown as an error below
            }

            // The return value is unused; the outcome reaches onPostExecute through the result
            // field and the queue.
            return null;
        }

        /**
         * Acts only for the first batch after a reload while still in standard mode; top-up
         * batches, with questionLoaded already true, change nothing on screen.
         */
        @Override
        protected void onPostExecute(String result) {

            //if there are questions found and standard type used
            if(this.result == 1 && !questionLoaded && questionMode == GameMode.STANDARD) {

                // Set before the queue check so a task finishing later can't show another question
                // over this one.
                questionLoaded = true;

                //if there is at least one question
                if(questionQueue.size() > 0) {

                    //show first question now
                    currentQuestion = questionQueue.get(0);

                    // Both the voting texts and the result texts get the options, so the result
                    // screen already names them when a vote comes in.
                    option1Text.setText(currentQuestion.option1Text);
                    option1ResultText.setText(currentQuestion.option1Text);
                    option2Text.setText(currentQuestion.option2Text);
                    option2ResultText.setText(currentQuestion.option2Text);
                }
                else {
                    //show error
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                }

                //hide loading screen
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            }
            //if no question could be loaded, show error
            else if(!questionLoaded && questionMode == GameMode.STANDARD) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //get questions written by players
    class PlayersQuestionsTask extends AsyncTask<String, String, String> {

        /**
         * Same flow as StandardQuestionsTask against the players' endpoint, checking for
         * BY_PLAYERS mode at each step instead.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... params) {

            try {

                //create request json
                JSONObject jQuestions = new JSONObject();

                //get number of questions needed by subtracting queued questions from total
                int numberOfQuestions = Start.questionsToGet - questionQueue.size();
                jQuestions.accumulate("user_id", userId);
                jQuestions.accumulate("voted_questions", votedQuestions);
                jQuestions.accumulate("number", numberOfQuestions);
                jQuestions.accumulate("mild", mildFilter);
                // language is the question language chosen in the dialog, unlike the standard
                // task's device language.
                jQuestions.accumulate("language", language);

                StringBuilder sb = new StringBuilder(jQuestions.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_multiple_questions_by_users.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject;
                jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");

                //if there are questions found
                if(result == 1 && questionMode == GameMode.BY_PLAYERS) {

                    // Discarded when the mode changed to standard while the request ran.
                    JSONArray questionsArray = jObject.getJSONArray("questions");

                    Question newQuestion;

                    //for every question in array
                    for(int i = 0; i < questionsArray.length(); ++i) {
                        JSONObject obj = questionsArray.getJSONObject(i);

                        //generate new question
                        newQuestion = new Question(obj.getString("question_id"), obj.getString("question_number"), obj.getString("option_1"), obj.getString("option_2"),
                                obj.getInt("option_1_votes_men"), obj.getInt("option_1_votes_women"), obj.getInt("option_1_votes_other"),
                                obj.getInt("option_2_votes_men"), obj.getInt("option_2_votes_women"), obj.getInt("option_2_votes_other"));

                        //add new question to queue if was not added
                        if (!questionQueue.contains(newQuestion)) {
                            // Same de-duplication as the standard task: queued ids are appended to
                            // votedQuestions so later top-ups skip them.
                            questionQueue.add(newQuestion);

                            //exclude it from next requests
                            votedQuestions = votedQuestions.isEmpty() ? newQuestion.questionId : votedQuestions + "," + newQuestion.questionId;
                        }

                    }

                }

            }
            catch (Exception ex) {
                //result stays 0, shown as an error below
            }

            return null;
        }

        /**
         * Shows the first question only after a reload in players' mode; top-ups just extend the
         * queue.
         */
        @Override
        protected void onPostExecute(String result) {

            //if there are questions found and players type used
            if(this.result == 1 && !questionLoaded && questionMode == GameMode.BY_PLAYERS) {

                questionLoaded = true;

                //if there is at least one question
                if(questionQueue.size() > 0) {

                    //show first question now
                    currentQuestion = questionQueue.get(0);

                    option1Text.setText(currentQuestion.option1Text);
                    option1ResultText.setText(currentQuestion.option1Text);
                    option2Text.setText(currentQuestion.option2Text);
                    option2ResultText.setText(currentQuestion.option2Text);
                }
                else {
                    //show error
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                }

                //hide loading screen
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutWouldYouRather).setVisibility(View.VISIBLE);
            }
            //if no question could be loaded, show error
            else if(!questionLoaded && questionMode == GameMode.BY_PLAYERS) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }

    }

    //send vote for question
    class VoteTask extends AsyncTask<String, String, String> {

        /**
         * Posts one vote with this user's id, gender and zodiac sign; params[0] is the question id
         * and params[1] "option_1" or "option_2". The response is read to the end and discarded
         * and errors are ignored, so the local display never depends on it.
         */
        @Override
        protected String doInBackground(String... params) {

            try {

                //create request json
                JSONObject jVote = new JSONObject();

                jVote.accumulate("user_id", userId);
                jVote.accumulate("option_1_or_option_2", params[1]);
                jVote.accumulate("question_id", params[0]);
                // gender and zodiacSign are the values read from preferences in onCreate; an unset
                // sign is sent as an empty string.
                jVote.accumulate("gender", gender);
                jVote.accumulate("zodiac_sign", zodiacSign);

                StringBuilder sb = new StringBuilder(jVote.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_vote.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                org.apache.http.HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();
            }
            catch (JSONException | IOException ex) {
                //ignore errors
            }

            return null;
        }

    }

    //send ad statistics to server
    class AdInfoTask extends AsyncTask<String, String, String> {

        /**
         * Each constructor value goes out as a string field: timePassed as "time_passed",
         * requestedCount as "requested", requestedTotal as "requested_total", voteCount as "votes"
         * and votesTotal as "votes_total", next to Start.minTimeBetweenAds as "mtba".
         */
        long timePassed;
        int requestedCount;
        int requestedTotal;
        int voteCount;
        int votesTotal;
        String adType;
        String place;
        int result = 0;

        private AdInfoTask(long timePassed, int requestedCount, int requestedTotal, int voteCount, int votesTotal, String adType, String place) {
            this.timePassed = timePassed;
            this.requestedCount = requestedCount;
            this.requestedTotal = requestedTotal;
            this.voteCount = voteCount;
            this.votesTotal = votesTotal;
            this.adType = adType;
            this.place = place;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                //create request json
                JSONObject jAdInfo = new JSONObject();

                // Numbers are sent as strings built with "" + value, so the server receives "90"
                // rather than the number 90.
                jAdInfo.accumulate("user_ai", userKey);
                jAdInfo.accumulate("time_passed", "" + timePassed);
                jAdInfo.accumulate("mtba", "" + Start.minTimeBetweenAds);
                jAdInfo.accumulate("requested", "" + requestedCount);
                jAdInfo.accumulate("requested_total", "" + requestedTotal);
                jAdInfo.accumulate("votes", "" + voteCount);
                jAdInfo.accumulate("votes_total", "" + votesTotal);
                jAdInfo.accumulate("type", adType);
                jAdInfo.accumulate("place", place);
                jAdInfo.accumulate("version_code", "29");

                StringBuilder sb = new StringBuilder(jAdInfo.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_ad_info.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject;
                jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");
            }
            catch (JSONException | IOException ex) {
                //ignore errors
            }

            return null;
        }

    }

    //check for new notifications and show dot if found
    class NotificationCheckTask extends AsyncTask<String, String, String> {

        /**
         * Holds the server's "result" count; it stays 0 when the request or parsing fails, which
         * hides the dot.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... params) {

            try {

                //create request json
                JSONObject jNotifications = new JSONObject();

                jNotifications.accumulate("user_ai", userKey);

                StringBuilder sb = new StringBuilder(jNotifications.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_check_for_notifications.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject;
                jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");
            }
            catch (JSONException | IOException ex) {
                //ignore errors
            }

            return null;
        }

        /**
         * Notifications use INVISIBLE, which keeps the dot's space, while the chats and games dots
         * use GONE.
         */
        @Override
        protected void onPostExecute(String result) {

            //if new notification found, show dot
            newNotificationsDot.setVisibility(this.result > 0 ? View.VISIBLE : View.INVISIBLE);
        }

    }

    //check for new chats and show dot if found
    class ChatCheckTask extends AsyncTask<String, String, String> {

        int result = 0;

        @Override
        protected String doInBackground(String... params) {

            try {

                //create request json
                JSONObject jChats = new JSONObject();

                // Only the user key is sent; a positive "result" from the server shows the chats
                // dot.
                jChats.accumulate("user_ai", userKey);

                StringBuilder sb = new StringBuilder(jChats.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_check_for_chats.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject;
                jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");
            }
            catch (JSONException | IOException ex) {
                //ignore errors
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            //if new chat found, show dot
            newChatsDot.setVisibility(this.result > 0 ? View.VISIBLE : View.GONE);
        }

    }

    //check for active games and show dot if found
    class ActiveGamesTask extends AsyncTask<String, String, String> {

        int result = 0;

        @Override
        protected String doInBackground(String... params) {

            try {

                JSONObject jGamesCount = new JSONObject();

                jGamesCount.accumulate("user_ai", userKey);
                jGamesCount.accumulate("guess_popular_available", "1");

                StringBuilder sbQuery = new StringBuilder(jGamesCount.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_check_for_active_games.php");

                httpPost.setEntity(new StringEntity(sbQuery.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                JSONObject jObject = new JSONObject(sbResponse.toString());

                //get result
                this.result = jObject.getInt("result");

            } catch (JSONException | IOException e) {
                //ignore errors
            }

            return null;
        }

        /**
         * A positive count from the server shows the games dot; zero or a failed request hides it.
         */
        @Override
        protected void onPostExecute(String result) {

            //if results found, show dot
            newGamesDot.setVisibility(this.result > 0 ? View.VISIBLE : View.GONE);
        }

    }

    //sends info banner click to server
    class AddClickTask extends AsyncTask<String, String, String> {

        /**
         * Reports a banner tap with the banner's image URL, title, text and link as they are in
         * Start; the response is never read and errors are ignored.
         */
        @Override
        protected String doInBackground(String... params) {

            try {

                //create request json
                JSONObject jClick = new JSONObject();

                //put banner info in json object
                jClick.accumulate("image_url", Start.imageUrl);
                jClick.accumulate("title", Start.title);
                jClick.accumulate("text", Start.text);
                jClick.accumulate("url", Start.url);

                StringBuilder sb = new StringBuilder(jClick.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_add_click.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                httpClient.execute(httpPost);
            }
            catch (JSONException | IOException ex) {
                //ignore errors
            }

            return null;
        }

    }

    //send user feedback to server
    class SendFeedbackTask extends AsyncTask<String, String, String> {

        /**
         * Text typed by the user, already trimmed and non-empty when either feedback dialog
         * creates the task.
         */
        String feedback;
        int result = 0;

        private SendFeedbackTask(String feedbackText) {
            feedback = feedbackText;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                JSONObject jFeedback = new JSONObject();

                //add feedback to object
                jFeedback.accumulate("user_ai", userKey);
                jFeedback.accumulate("feedback", feedback);

                StringBuilder sbFeedback = new StringBuilder(jFeedback.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_feedback.php");

                httpPost.setEntity(new StringEntity(sbFeedback.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                org.apache.http.HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");
            }
            catch (JSONException | IOException ex) {
                //ignore errors
            }

            return null;
        }

        /**
         * Only a result of 1 counts as sent; a failed request leaves result at 0 and shows the
         * error toast.
         */
        @Override
        protected void onPostExecute(String string) {

            //if message sent
            if(result == 1) {
                //show message sent
                Toast.makeText(getApplicationContext(), getString(R.string.sent), Toast.LENGTH_SHORT).show();
            }
            else {
                //show error message
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }

    }

    //sends a question report to server
    class ReportTask extends AsyncTask<String, String, String> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it
         * covers the whole request.
         */
        private ProgressDialog progressDialog;
        int result = 0;
        private String questionId;
        private String reportText;

        ReportTask(String questionIdText, String reportTxt) {
            questionId = questionIdText;
            reportText = reportTxt;
        }

        @Override
        protected String doInBackground(String... args) {

            try {

                //create request json
                JSONObject jReport = new JSONObject();

                jReport.accumulate("user_ai", userKey);
                jReport.accumulate("question_id", questionId);
                jReport.accumulate("text", reportText);

                StringBuilder sb = new StringBuilder(jReport.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_report_question.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject;
                jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");

            }

            catch (JSONException | IOException e) {
                //ignore errors
            }

            return null;
        }

        @Override
        protected void onPostExecute(String string) {

            progressDialog.dismiss();

            if(result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.reported), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // ProgressDialog builds its own content when first shown, so the custom layout is set
            // after show() to replace it, and the TextView is looked up inside that layout
            // afterwards.
            progressDialog = new ProgressDialog(Vote.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_upload);
            TextView textViewProgress = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            textViewProgress.setTypeface(font);
            textViewProgress.setText(getString(R.string.please_wait));
        }

    }

    //sends the user's star rating of the current question to server
    class RateQuestionTask extends AsyncTask<String, String, String> {

        int result = 0;
        /**
         * The star count as a string, "1" to "5", sent as "rating" next to the question id from
         * args[0].
         */
        String rating;

        private RateQuestionTask(String number) {
            rating = number;
        }

        @Override
        protected String doInBackground(String... args) {

            try {

                //create request json
                JSONObject jRating = new JSONObject();

                jRating.accumulate("user_ai", userKey);
                jRating.accumulate("question_id", args[0]);
                jRating.accumulate("rating", rating);

                StringBuilder sb = new StringBuilder(jRating.toString());

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_rate_question.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sbResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sbResponse.append(line);
                }
                is.close();

                //get json object
                JSONObject jObject;
                jObject = new JSONObject(sbResponse.toString());

                //get result
                result = jObject.getInt("result");

            }

            catch (JSONException | IOException e) {
                //ignore errors
            }

            return null;
        }

        @Override
        protected void onPostExecute(String string) {

            // A result of 1 thanks the user; any other value, including 0 after a failed request,
            // shows the retry message.
            if(result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.rated_thank_you), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }

        }

    }

}
