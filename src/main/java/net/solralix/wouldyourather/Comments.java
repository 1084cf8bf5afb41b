/*
 * Shows the comments for one question in a paged list and lets the user post, vote on, delete,
 * report and open replies to them, and ask the server for an AI answer about the question.
 * onCreate reads intent extras and encrypted preferences into activity fields, starts the first
 * LoadCommentsTask and attaches the scroll listener that fetches later pages. Each AsyncTask
 * builds a JSON body from those shared fields and posts it on a background thread, and most of
 * them report back on the UI thread in onPostExecute. CommentAdapter binds each comment map to a
 * recycled row and keeps userVotes and the "vce" preference in step when the user votes. Adding or
 * deleting a comment, and onRestart when reloadOnRestart is set, start a fresh Comments instance
 * with the same extras and finish this one instead of editing the list in place.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getListView and setListAdapter below act on the list view that ListActivity looks up in the
 * R.layout.comments content view.
 */
public class Comments extends ListActivity {

    /**
     * Step of the four-dot loading animation, cycling through 0 to 4. Step 0 clears all four dots
     * and steps 1 to 4 each fill one more dot.
     */
    private int loadingStep;
    /**
     * Kept as a field so submitComment can animate the send button it was wired to in onCreate.
     */
    private ImageButton sendButton;

    /**
     * Both are set in onCreate and used again by the vote click handlers, which write the
     * encrypted vote map back under "vce".
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Stays null until the first page arrives with result 1. LoadCommentsTask uses the null check
     * to choose between creating the adapter and appending to it, and to decide whether the
     * no-comments layout may appear.
     */
    private CommentAdapter commentAdapter;
    /**
     * Created only when the "tocg" preference is "0". onDestroy checks the same setting before
     * stopping it.
     */
    private BackgroundCycler gradientBackground;

    /**
     * Shared state read by the AsyncTasks when they build their JSON bodies. selectedOptionName is
     * the raw "selectedOption" extra, and selectedOption is its mapped form "1" or "2".
     * commentText, reportCommentId, reportText and deleteCommentId are written just before the
     * matching task starts.
     */
    private String questionId, selectedOptionName = "", commentText = "", reportCommentId = "", reportText = "",
            deleteCommentId = "", selectedOption = "", userId = "", parentCommentId = "", questionNumber = "",
            userAi = "", option1Text = "", option2Text = "";

    private Button checkAiButton;
    private TextView aiAnswerView, aiLabelView;
    /**
     * Set when an AI request starts and cleared only in AiQuestionTask.onPostExecute, so repeated
     * taps on the button start at most one request at a time.
     */
    private Boolean aiLoading = false;

    /**
     * adView is looked up only when Start.showAdDelay is 1. interstitialAd stays null until a load
     * succeeds, and goes back to null after a failed load or after the ad is dismissed.
     */
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Written by the scroll listener's onLoadMore just before a LoadCommentsTask starts. It keeps
     * the int default 0 for the first request from onCreate.
     */
    private int pageNumber;

    /**
     * gradientSetting holds the "tocg" preference. encryptedVotes holds the ciphertext stored
     * under "vce", and votesJson holds its decrypted JSON of comment id to vote.
     */
    private String gradientSetting = "", encryptedVotes = "", votesJson = "";
    /**
     * Maps a comment id to 1 for an up vote or -1 for a down vote. It is filled from votesJson in
     * onCreate and rewritten by every vote click.
     */
    private HashMap<String, Integer> userVotes = new HashMap<String, Integer>();

    /**
     * Loaded once in onCreate and reused by every adapter row and by the native ad view.
     */
    private Typeface lightTypeface, regularTypeface;

    /**
     * isFromZodiacSigns makes every task except AiQuestionTask post to AppConfig.zodiacSignsUrl
     * instead of baseUrl, and it is forwarded to each activity this screen launches.
     */
    private Boolean defaultAdFlag, isFromZodiacSigns = false;

    /**
     * Text length seen by the TextWatcher on its last pass. It lets the watcher skip the nested
     * call that its own setText triggers, because that call sees the same length.
     */
    private int lastTextLength;

    // Colors every @mention that is longer than one character
    private SpannableString highlightMentions(String text) {
        SpannableString spannable = new SpannableString(text);
        // The loop stops one short of the end because each step also reads the character after i.
        // A trailing "@" is therefore never treated as the start of a mention.
        int i = 0;
        while (i < spannable.length() - 1) {
            String s1 = spannable.charAt(i) + "";
            String s2 = spannable.charAt(i + 1) + "";
            // A mention starts at "@" followed by any character except a space, so "@ x" is
            // skipped.
            if (s1.equals("@") && !s2.equals(" ")) {
                int spanStart = i;
                // spanLength counts the characters after the "@" up to the next space or the end
                // of the text, and does not include the "@" itself.
                int spanLength = 0;
                int j = i + 1;
                ForegroundColorSpan blueForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#2196F3"));
                while (j < spannable.length()) {
                    String s = spannable.charAt(j) + "";
                    if (!s.equals(" ")) {
                        spanLength = spanLength + 1;
                        j = j + 1;
                    } else {
                        break;
                    }
                }
                // The span covers the "@" plus spanLength characters. For "hi @bob ok", i is 3 and
                // spanLength is 3, so the span runs from 3 to 7 (end exclusive) and colors "@bob".
                // "@b" gives spanLength 1 and stays uncolored.
                if (spanLength > 1) {
                    spannable.setSpan(blueForegroundColorSpan, spanStart, spanStart + spanLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // i advances by one even inside a mention, so a second "@" within a word starts its
            // own span. For "@a@bc", spans 0 to 5 and 2 to 5 overlap.
            i = i + 1;
        }
        return spannable;
    }

    /**
     * Starts AiQuestionTask and then shows an interstitial if one is already loaded. If none is
     * ready, it requests one with interstitialShow set, so the ad appears as soon as it arrives.
     */
    private void requestAiAnswer(View v) {
        if (!aiLoading) {
            new AiQuestionTask().execute();
            // aiLoading is set only after execute, but both run on the UI thread, so no second tap
            // can slip in between them.
            aiLoading = true;
            checkAiButton.setText("Loading...");
            if (interstitialAd != null) {
                interstitialAd.show(Comments.this);
                // On dismissal the used ad is dropped and a new one is preloaded without showing
                // it, so the next request can show it at once.
                interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        loadInterstitialAd(false, false);
                    }
                });
            } else loadInterstitialAd(true, false);
        }
    }
    /**
     * Shows or hides the AI label and the answer together, so they never disagree.
     */
    private void setAiVisibility(int visibility) {
        aiLabelView.setVisibility(visibility);
        aiAnswerView.setVisibility(visibility);
    }

    /**
     * Posts the question id, both option texts, the user id, the decrypted userAi value, the
     * selected option and the zodiac flag to a_get_ai_response_for_question.php, always on
     * AppConfig.baseUrl. resultCode stays 0 when the request or the parsing throws, and
     * onPostExecute treats 0 as failure.
     */
    class AiQuestionTask extends AsyncTask<String, String, String> {
        int resultCode = 0;
        String aiAnswer = "";
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("question_id", questionId);
                data.accumulate("option1", option1Text);
                data.accumulate("option2", option2Text);
                data.accumulate("user_id", userId);
                data.accumulate("user_ai", userAi);
                data.accumulate("selected_option", selectedOption);
                data.accumulate("from_zodiac_signs", isFromZodiacSigns);
                String jsonString = data.toString();
                HttpClient httpclient = new DefaultHttpClient();
                String url = AppConfig.baseUrl;
                HttpPost httppost = new HttpPost(url + "a_get_ai_response_for_question.php");
                httppost.setEntity(new StringEntity(jsonString, "utf-8"));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
                // Reads the whole response into one string, joining lines without separators, then
                // parses it as a single JSON object. The other tasks read their responses the same
                // way.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String s = "";
                String line;
                while ((line = reader.readLine()) != null) s += line;
                inputStream.close();
                JSONObject jsonObject = new JSONObject(s);
                // getInt throws JSONException when "result" is absent or not numeric, which leaves
                // resultCode at 0.
                resultCode = jsonObject.getInt("result");
                if (resultCode == 1) {
                    // optString gives "" when "answer" is absent. onPostExecute treats both "" and
                    // the text "null" as no answer.
                    aiAnswer = jsonObject.optString("answer", "");
                }
            } catch(JSONException | IOException e){}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Result 1 with an answer shows the answer and removes the button. Result 1 without
            // one shows a retry message and keeps the button. Any other result hides the AI views
            // and shows an error toast. In every case the button text returns to
            // Start.aiButtonTextInComments.
            if (resultCode == 1) {
                if (!aiAnswer.isEmpty() && !aiAnswer.equals("null")) {
                    aiAnswerView.setText(aiAnswer);
                    checkAiButton.setVisibility(View.GONE);
                } else {
                    aiAnswerView.setText("Please try again.");
                }
                setAiVisibility(View.VISIBLE);
            } else {
                setAiVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
            aiLoading = false;
            checkAiButton.setText(Start.aiButtonTextInComments);
        }
    }

    /**
     * Starts a fade on the back button and finishes the activity in the same call.
     */
    private void goBack(ImageButton btnBack, View v) {
        Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        btnBack.startAnimation(cFadeIn);
        finish();
    }

    /**
     * Saves the trimmed text into commentText, where AddCommentTask reads it, so an entry made
     * only of spaces is rejected with a toast before any request. The input is cleared as soon as
     * the task starts, before the server answers. When offline nothing is sent and the text stays
     * in the box.
     */
    private void submitComment(EditText etComment, View v) {

        Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        sendButton.startAnimation(cFadeIn);
        commentText = etComment.getText().toString().trim();
        if (commentText.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.enter_comment), Toast.LENGTH_SHORT).show();
        } else {
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                new AddCommentTask().execute();
                etComment.setText("");
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads one interstitial into interstitialAd. interstitialShow shows it the moment it loads,
     * and reload chains one more load after a success.
     */
    private void loadInterstitialAd(Boolean interstitialShow, Boolean reload) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppConfig.interstitialAdUnitId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
               // Clearing the field makes requestAiAnswer take its load-and-show branch on the
               // next tap.
               interstitialAd = null;
            }
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                if (interstitialShow) interstitialAd.show(Comments.this);
                if (reload) loadInterstitialAd(false, false);
            }
        });
    }

    /**
     * Opens the reply thread for parentCommentId, which comes from the parentCommentIdMention
     * extra. This activity's own selectedOption is sent as both commentSelectedOption and
     * userSelectedOption.
     */
    private void openReplies() {
        Intent intent = new Intent(getApplicationContext(), Replies.class);
        intent.putExtra("questionId", questionId);
        intent.putExtra("commentId", parentCommentId);
        intent.putExtra("commentSelectedOption", selectedOption);
        intent.putExtra("userSelectedOption", selectedOption);
        intent.putExtra("parentCommentIdMention", parentCommentId);
        intent.putExtra("questionNumber", questionNumber);
        intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Static and public, so any code holding the class can set it. onRestart clears it before
     * relaunching, so one set causes one reload.
     */
    static public boolean reloadOnRestart = false;

    /**
     * When reloadOnRestart is set, this activity is replaced by a fresh instance whose onCreate
     * fetches the comments again from page 0.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (reloadOnRestart) {
            reloadOnRestart = false;
            // The relaunch carries the question id, number and option texts, the selected option
            // and the zodiac flag. parentCommentIdMention falls back to its "" default in the new
            // instance, so the reply thread is not opened again.
            Intent intent = new Intent(getApplicationContext(), Comments.class);
            intent.putExtra("questionId", questionId);
            intent.putExtra("selectedOption", selectedOptionName);
            intent.putExtra("questionNumber", questionNumber);
            intent.putExtra("questionOption1", option1Text);
            intent.putExtra("questionOption2", option2Text);
            intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            finish();
        }
    }

    /**
     * Registers the headline, body, call-to-action and icon views with the NativeAdView, applies
     * fonts, then fills each asset or hides it when the ad lacks it. setNativeAd comes last, once
     * every asset view is registered and filled.
     */
    private void populateNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView tvAttribution = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView body = (TextView) adView.findViewById(R.id.ad_body);
        Button btnCallToAction = (Button) adView.findViewById(R.id.ad_call_to_action);

        // The headline uses a newly loaded Roboto Regular, and the other ad texts use the
        // lightTypeface field set in onCreate.
        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        tvAttribution.setTypeface(lightTypeface);
        headline.setTypeface(robotoRegular);
        body.setTypeface(lightTypeface);
        btnCallToAction.setTypeface(lightTypeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A null getBody() leaves the body INVISIBLE, keeping its space. A null getIcon() hides the icon with
        // GONE, collapsing it.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // A missing call to action is handled like a missing body: INVISIBLE, so it still takes up
        // its space.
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
     * Requests one native ad. When it arrives, a new ad_unified_h_b view is inflated, filled and
     * put into fl_adplaceholder in place of any earlier child. If the load fails and
     * Start.bigComments is 1, the banner adView is loaded instead.
     */
    private void loadNativeAd() {
        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_h_b, null);
                populateNativeAd(nativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });
        com.google.android.gms.ads.AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
                // adView is assigned in onCreate before loadNativeAd is ever called, so the
                // fallback banner can be used here.
                if (Start.bigComments == 1) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The banner is made visible only after a banner has actually loaded
                            // into it.
                            if (adView.getVisibility() == View.GONE)
                                adView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The order of steps matters. Ads and preferences come first. User id, decrypted AI value and
     * stored votes are read before the views are wired. The extras that start the first
     * LoadCommentsTask are read last, because that task needs questionId, userId and the zodiac
     * flag already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);

        // With Start.showAdDelay at 1, Start.nComments 1 selects the native ad and otherwise
        // Start.bigComments 1 selects the banner. The interstitial below is preloaded in every
        // case.
        if (Start.showAdDelay == 1) {
            adView = (AdView) findViewById(R.id.adView);
            if (Start.nComments == 1) {
                loadNativeAd();
            } else if (Start.bigComments == 1) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (adView.getVisibility() == View.GONE)
                            adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        defaultAdFlag = false;

        loadInterstitialAd(false, false);

        // Starting at 0 makes the first tick clear all four dots.
        loadingStep = 0;

        View topLayout = findViewById(R.id.linearLayoutTop);

        // Shuffles the gradient backgrounds, swapping entries in place with XOR
        int resIds[] = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
        Random rnd = new Random();
        // Fisher–Yates shuffle: each i from the last slot down to 1 swaps with a random index from
        // 0 to i. The index != i check is needed because XOR-swapping a slot with itself would set
        // it to 0.
        for (int i = resIds.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            if (index != i) {
                resIds[index] ^= resIds[i];
                resIds[i] ^= resIds[index];
                resIds[index] ^= resIds[i];
            }
        }

        // Reads the user id from "u", the encrypted AI value from "uaie", the encrypted votes from
        // "vce" and the gradient switch from "tocg", whose default "0" turns the gradient on.
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        userId = preferences.getString("u", "");
        String encryptedAi = preferences.getString("uaie", "");
        encryptedVotes = preferences.getString("vce", "");
        gradientSetting = preferences.getString("tocg", "0");

        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientBackground = new BackgroundCycler(topLayout, resIds);
            gradientBackground.start();
        }

        // If decryption throws, votesJson stays "", no stored votes are loaded, and every row's
        // arrows start in the neutral tint.
        if (!encryptedVotes.equalsIgnoreCase("")) {
            try {
                votesJson = com.scottyab.aescrypt.AESCrypt.decrypt("vc", encryptedVotes);
            } catch (GeneralSecurityException e1) {
            }
        }
        // With no stored id, a random UUID is created and saved with apply, so later launches and
        // every request reuse the same id.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            preferencesEditor.putString("u", userId);
            preferencesEditor.apply();
        }
        // userAi stays "" when nothing is stored or decryption fails, and the tasks send it in
        // that form.
        if (!encryptedAi.equalsIgnoreCase("")) {
            try {
                userAi = com.scottyab.aescrypt.AESCrypt.decrypt("uai", encryptedAi);
            } catch (GeneralSecurityException e1) {
            }
        }

        // Rebuilds userVotes from the stored JSON. The Integer cast expects each value to be a
        // JSON integer. Any exception, including a failed cast, ends the loop and keeps the
        // entries already read.
        if (!votesJson.equalsIgnoreCase("")) {
            userVotes = new HashMap<String, Integer>();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(votesJson);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    Integer v = (Integer) jsonObject.get(k);
                    userVotes.put(k, v);
                }
            } catch (Exception e) {
            }
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.imageButtonBack);
        sendButton = (ImageButton) findViewById(R.id.imageButtonSend);
        TextView loadingView1 = (TextView) findViewById(R.id.textViewLoading1);
        TextView loadingView2 = (TextView) findViewById(R.id.textViewLoading2);
        TextView loadingView3 = (TextView) findViewById(R.id.textViewLoading3);
        TextView loadingView4 = (TextView) findViewById(R.id.textViewLoading4);
        TextView commentsTitleView = (TextView) findViewById(R.id.textViewComments);
        TextView noCommentsView = (TextView) findViewById(R.id.textViewNoComments);
        EditText commentInput = (EditText) findViewById(R.id.editTextComment);
        LinearLayout aiAnswerLayout = (LinearLayout) findViewById(R.id.linearLayoutAIAnswer);
        checkAiButton = (Button) findViewById(R.id.buttonCheckAIAnswer);
        aiAnswerView = (TextView) findViewById(R.id.textViewAIAnswer);
        aiLabelView = (TextView) findViewById(R.id.textViewAI);

        // The hint shows Start.username after the comment_as string.
        commentInput.setHint(getString(R.string.comment_as) + " " + Start.username);

        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        loadingView1.setTypeface(lightTypeface);
        loadingView2.setTypeface(lightTypeface);
        loadingView3.setTypeface(lightTypeface);
        loadingView4.setTypeface(lightTypeface);
        commentsTitleView.setTypeface(lightTypeface);
        noCommentsView.setTypeface(lightTypeface);
        commentInput.setTypeface(lightTypeface);
        checkAiButton.setTypeface(lightTypeface);
        aiAnswerView.setTypeface(lightTypeface);
        aiLabelView.setTypeface(regularTypeface);

        // Every 400 ms the runnable draws the current step and schedules itself again. Steps 1 to
        // 4 fill dots one to four and step 0 clears them, so a full cycle is five ticks, or 2
        // seconds.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (loadingStep == 0) {
                    loadingView1.setText("");
                    loadingView2.setText("");
                    loadingView3.setText("");
                    loadingView4.setText("");
                } else if (loadingStep == 1) {
                    loadingView1.setText("\u2022");
                } else if (loadingStep == 2) {
                    loadingView2.setText("\u2022");
                } else if (loadingStep == 3) {
                    loadingView3.setText("\u2022");
                } else if (loadingStep == 4) {
                    loadingView4.setText("\u2022");
                }
                loadingStep++;
                if (loadingStep > 4) loadingStep = 0;

                // Once the activity is destroyed the runnable stops rescheduling, which ends the
                // loop.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);

        // The AI section is shown only when Start.showAiInComments is true.
        aiAnswerLayout.setVisibility(Start.showAiInComments ? View.VISIBLE : View.GONE);
        checkAiButton.setText(Start.aiButtonTextInComments);
        checkAiButton.setOnClickListener(this::requestAiAnswer);

        btnBack.setOnClickListener(view -> goBack(btnBack, view));

        sendButton.setOnClickListener(view -> submitComment(commentInput, view));

        // Re-highlights mentions on every length change by replacing the whole text, which calls
        // onTextChanged again. The length check turns that nested call into a no-op because the
        // length is unchanged. Because the cursor is then moved to the end, an edit in the middle
        // of the text moves the cursor to the end.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != lastTextLength) {
                    lastTextLength = s.length();
                    commentInput.setText(highlightMentions(s.toString()));
                    commentInput.setSelection(commentInput.length());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Without extras no comments are requested, and the loading layout stays as the layout set
        // it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            questionId = extras.getString("questionId");
            selectedOptionName = extras.getString("selectedOption");
            // Case-insensitive match: "option_1" becomes "1" and "option_2" becomes "2". Any other
            // value leaves selectedOption as "", and the tasks send it that way.
            if (selectedOptionName.equalsIgnoreCase("option_1")) {
                selectedOption = "1";
            } else if (selectedOptionName.equalsIgnoreCase("option_2")) {
                selectedOption = "2";
            }

            // Each optional extra replaces its "" default only when present.
            if (extras.getString("parentCommentIdMention") != null)
                parentCommentId = extras.getString("parentCommentIdMention");

            if (extras.getString("questionNumber") != null)
                questionNumber = extras.getString("questionNumber");

            if (extras.getString("questionOption1") != null)
                option1Text = extras.getString("questionOption1");

            if (extras.getString("questionOption2") != null)
                option2Text = extras.getString("questionOption2");

            // getBoolean returns false for a missing key, so only a true extra changes the field.
            if (extras.getBoolean("isOpenedFromZodiacSigns"))
                isFromZodiacSigns = extras.getBoolean("isOpenedFromZodiacSigns");

            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                new LoadCommentsTask().execute();
                // The reply thread opens right after the first load starts when a mention parent
                // id was passed. Both "" and "0" mean no parent.
                if (!parentCommentId.equals("") && !parentCommentId.equals("0")) openReplies();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }

        ListView listView = getListView();
        // LoadCommentsTask reads the pageNumber field rather than a parameter, so the page from
        // onLoadMore must be stored before the task starts. When offline, that page is not
        // fetched.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pageNumber = page;
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    new LoadCommentsTask().execute();
                }
            }
        });
    }

    /**
     * Stops the background cycling started in onCreate, which would otherwise keep running after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gradientBackground exists only when "tocg" was "0" in onCreate. gradientSetting is not
        // changed afterwards, so this check matches the one that created it.
        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientBackground.stop();
        }
    }

    /**
     * Fetches one page of comments for questionId, using pageNumber as it is when the background
     * work runs. Each comment becomes a map of eleven required string fields. A missing key
     * throws, stops parsing and keeps the maps already built, while resultCode stays 1, so a
     * partial page is still shown.
     */
    class LoadCommentsTask extends AsyncTask<String, String, String> {

        ArrayList<HashMap<String, String>> loadedComments = new ArrayList<HashMap<String, String>>();
        int resultCode = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("user_id", userId);
                data.accumulate("question_id", questionId);
                data.accumulate("page_number", pageNumber);
                String jsonString = data.toString();
                HttpClient httpclient = new DefaultHttpClient();
                // Zodiac screens post to their own base URL, and every other screen uses
                // AppConfig.baseUrl.
                String url = isFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost httppost = new HttpPost(url + "a_get_comments.php");
                httppost.setEntity(new StringEntity(jsonString, "utf-8"));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String s = "";
                String line;
                while ((line = reader.readLine()) != null) s += line;
                inputStream.close();
                JSONObject jsonObject = new JSONObject(s);
                resultCode = jsonObject.getInt("result");
                if (resultCode == 1) {
                    JSONArray jsonArray = jsonObject.getJSONArray("comments");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        String comment_id = jObject.getString("comment_id");
                        String text = jObject.getString("text");
                        String votes = jObject.getString("votes");
                        // This local userId shadows the activity field only inside the loop. The
                        // request body above already used the field.
                        String userId = jObject.getString("user_id");
                        String username = jObject.getString("username");
                        String selectedOption = jObject.getString("selected_option");
                        String replies = jObject.getString("replies");
                        String showCountry = jObject.getString("show_country");
                        String countryId = jObject.getString("country_id");
                        String countryName = jObject.getString("country_name");
                        String countryUrl = jObject.getString("country_url");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("comment_id", comment_id);
                        map.put("text", text);
                        map.put("votes", votes);
                        map.put("user_id", userId);
                        map.put("username", username);
                        map.put("selected_option", selectedOption);
                        map.put("replies", replies);
                        map.put("show_country", showCountry);
                        map.put("country_id", countryId);
                        map.put("country_name", countryName);
                        map.put("country_url", countryUrl);
                        loadedComments.add(map);
                    }
                }
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The first successful page creates the adapter, and later pages are appended to it.
            // Any result other than 1 hides the loading layout, and reveals the no-comments layout
            // only while no page has been shown.
            if (resultCode == 1) {
                if (commentAdapter == null) {
                    commentAdapter = new CommentAdapter(Comments.this, loadedComments);
                    setListAdapter(commentAdapter);
                } else {
                    commentAdapter.addComments(loadedComments);
                }
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE)
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
            } else {
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                if (commentAdapter == null && findViewById(R.id.linearLayoutNoComments).getVisibility() == View.GONE)
                    findViewById(R.id.linearLayoutNoComments).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adapts the list of comment maps to single_comment rows and reuses rows through a
     * CommentViewHolder tag. The first page's list is held directly, and later pages are appended
     * to it with addComments.
     */
    private class CommentAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> comments;
        Activity activity;

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. BaseAdapter's hasStableIds keeps its default of false.
            return 0;
        }

        public int getCount() {
            return comments.size();
        }

        /**
         * Appends a page and calls notifyDataSetChanged so the ListView redraws. The null check
         * creates a list if the adapter held none.
         */
        private void addComments(ArrayList<HashMap<String, String>> newComments) {
            if (comments == null) {
                comments = new ArrayList<HashMap<String, String>>();
            }
            comments.addAll(newComments);
            notifyDataSetChanged();
        }

        /**
         * Caches the row's looked-up views so that binding a recycled row skips findViewById.
         */
        private class CommentViewHolder {
            TextView usernameView, votesView, deleteView, commentView, reportView, replyView, repliesView;
            ImageView voteUpView, voteDownView, countryFlagView;
            View selectedOptionView;
            LinearLayout repliesLayout;
        }

        private CommentAdapter(Activity a, ArrayList<HashMap<String, String>> c) {
            activity = a;
            comments = c;
        }

        /**
         * Binds one comment to a row, reusing convertView when the list passes one. Because rows
         * are recycled, each visibility and tint is set in both branches, and every click listener
         * is replaced so it captures this row's values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_comment, null);
                holder = new CommentViewHolder();
                holder.selectedOptionView = convertView.findViewById(R.id.viewSelectedOption);
                holder.usernameView = (TextView) convertView.findViewById(R.id.textViewUsername);
                holder.deleteView = (TextView) convertView.findViewById(R.id.textViewDelete);
                holder.votesView = (TextView) convertView.findViewById(R.id.textViewVotes);
                holder.commentView = (TextView) convertView.findViewById(R.id.textViewComment);
                holder.reportView = (TextView) convertView.findViewById(R.id.textViewReport);
                holder.replyView = (TextView) convertView.findViewById(R.id.textViewReply);
                holder.repliesView = (TextView) convertView.findViewById(R.id.textViewReplies);
                holder.repliesLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutReplies);
                holder.voteUpView = (ImageView) convertView.findViewById(R.id.imageViewVoteUp);
                holder.voteDownView = (ImageView) convertView.findViewById(R.id.imageViewVoteDown);
                holder.countryFlagView = (ImageView) convertView.findViewById(R.id.imageViewCountry);
                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }

            // Fonts are applied on every bind, including recycled rows.
            holder.usernameView.setTypeface(regularTypeface);
            holder.deleteView.setTypeface(lightTypeface);
            holder.votesView.setTypeface(lightTypeface);
            holder.commentView.setTypeface(lightTypeface);
            holder.reportView.setTypeface(lightTypeface);
            holder.replyView.setTypeface(lightTypeface);
            holder.repliesView.setTypeface(lightTypeface);

            // commentId holds the comment id. The click handlers below capture it and send it with
            // their requests.
            final String commentId = comments.get(position).get("comment_id");
            final String commentText = comments.get(position).get("text");
            // votes and replies go through Integer.parseInt, which throws NumberFormatException
            // for non-numeric text.
            final int votes = Integer.parseInt(comments.get(position).get("votes"));
            final String userId = comments.get(position).get("user_id");
            final String username = comments.get(position).get("username");
            final String selectedOption = comments.get(position).get("selected_option");
            final int replies = Integer.parseInt(comments.get(position).get("replies"));
            final String showCountry = comments.get(position).get("show_country");
            final String countryId = comments.get(position).get("country_id");
            final String countryName = comments.get(position).get("country_name");
            final String countryUrl = comments.get(position).get("country_url");

            holder.usernameView.setText(username);

            holder.commentView.setText(highlightMentions(commentText));

            // Only "1" and "2" set the option marker, using the blue and red comment drawables.
            // Any other value leaves the background unchanged.
            if (selectedOption.equalsIgnoreCase("1")) {
                holder.selectedOptionView.setBackgroundResource(R.drawable.button_blue_comment);
            } else if (selectedOption.equalsIgnoreCase("2")) {
                holder.selectedOptionView.setBackgroundResource(R.drawable.button_red_comment);
            }

            // The delete link appears only when the row's username matches Start.username,
            // ignoring case. DeleteCommentTask still sends the user id with the request.
            if (username.equalsIgnoreCase(Start.username)) {
                if (holder.deleteView.getVisibility() == View.GONE) {
                    holder.deleteView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.deleteView.getVisibility() == View.VISIBLE) {
                    holder.deleteView.setVisibility(View.GONE);
                }
            }

            // Positive counts get a leading "+", and each sign has its own text color. For
            // example, 3 shows "+3", -2 shows "-2" and 0 shows "0".
            if (votes > 0) {
                holder.votesView.setText("+" + votes);
                holder.votesView.setTextColor(Color.parseColor("#4CAF50"));
            } else if (votes < 0) {
                holder.votesView.setText(votes + "");
                holder.votesView.setTextColor(Color.parseColor("#F44336"));
            } else {
                holder.votesView.setText(votes + "");
                holder.votesView.setTextColor(Color.parseColor("#505050"));
            }

            // One reply uses the singular view_reply string. More than one uses view_replies with
            // the count, so 4 shows that text followed by " (4)". Zero hides the replies layout.
            if (replies > 0) {
                if (replies == 1) {
                    holder.repliesView.setText(getString(R.string.view_reply) + " (1)");
                } else {
                    holder.repliesView.setText(getString(R.string.view_replies) + " (" + replies + ")");
                }
                if (holder.repliesLayout.getVisibility() == View.GONE) {
                    holder.repliesLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.repliesLayout.getVisibility() == View.VISIBLE) {
                    holder.repliesLayout.setVisibility(View.GONE);
                }
            }

            // The flag shows only when show_country is "1" and country_id is not "0". Picasso
            // shows placeholder_small until country_url has loaded.
            if (showCountry.equalsIgnoreCase("1") && !countryId.equalsIgnoreCase("0")) {
                Picasso.with(getApplicationContext())
                        .load(countryUrl)
                        .placeholder(R.drawable.placeholder_small)
                        .into(holder.countryFlagView);
                if (holder.countryFlagView.getVisibility() == View.GONE) {
                    holder.countryFlagView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.countryFlagView.getVisibility() == View.VISIBLE) {
                    holder.countryFlagView.setVisibility(View.GONE);
                }
            }

            // Tints the arrows from userVotes: a stored 1 highlights up, a stored -1 highlights
            // down, and a comment with no entry gets both arrows in the neutral tint. Keys are
            // compared ignoring case, so the whole map is walked instead of calling get.
            Boolean flag = false;

            if (userVotes != null) {
                for (Map.Entry<String, Integer> entry : userVotes.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(commentId)) {
                        flag = true;
                        Integer value = entry.getValue();
                        if (value == 1) {
                            holder.voteUpView.setColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_IN);
                            holder.voteDownView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                        } else if (value == -1) {
                            holder.voteUpView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                            holder.voteDownView.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
                        }
                        break;
                    }
                }
            }
            if (!flag) {
                holder.voteUpView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                holder.voteDownView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
            }

            // Sends the vote and updates the row at once, without waiting for the server. The
            // shown count is always the loaded count plus one, so a loaded 2 shows "+3" after any
            // number of up taps.
            holder.voteUpView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.voteUpView.startAnimation(cFadeIn);
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new VoteCommentTask().execute(commentId, "1");
                        holder.voteUpView.setColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_IN);
                        holder.voteDownView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                        int votesCount = votes + 1;
                        if (votesCount > 0) {
                            holder.votesView.setText("+" + votesCount);
                            holder.votesView.setTextColor(Color.parseColor("#4CAF50"));
                        } else if (votesCount < 0) {
                            holder.votesView.setText(votesCount + "");
                            holder.votesView.setTextColor(Color.parseColor("#F44336"));
                        } else {
                            holder.votesView.setText(votesCount + "");
                            holder.votesView.setTextColor(Color.parseColor("#505050"));
                        }
                        // An existing key that matches ignoring case is overwritten and keeps its
                        // spelling. Otherwise a new entry is added.
                        if (userVotes != null) {
                            Boolean flag = false;
                            for (String key : userVotes.keySet()) {
                                if (key.equalsIgnoreCase(commentId)) {
                                    userVotes.put(key, 1);
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) userVotes.put(commentId, 1);
                        } else userVotes.put(commentId, 1);
                        // The whole map is serialized again, encrypted and written to "vce" with
                        // commit, which writes synchronously on the UI thread. If encryption
                        // throws, the previous encryptedVotes value is written again.
                        JSONObject jsonObject = new JSONObject(userVotes);
                        votesJson = jsonObject.toString();
                        try {
                            encryptedVotes = com.scottyab.aescrypt.AESCrypt.encrypt("vc", votesJson);
                        } catch (GeneralSecurityException e1) {
                        }
                        preferencesEditor.putString("vce", encryptedVotes);
                        preferencesEditor.commit();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Works like the up-vote handler but uses -1. The shown count is the loaded count
            // minus one, so a loaded 0 shows "-1".
            holder.voteDownView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.voteDownView.startAnimation(cFadeIn);
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new VoteCommentTask().execute(commentId, "-1");
                        holder.voteUpView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                        holder.voteDownView.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
                        int votesCount = votes - 1;
                        if (votesCount > 0) {
                            holder.votesView.setText("+" + votesCount);
                            holder.votesView.setTextColor(Color.parseColor("#4CAF50"));
                        } else if (votesCount < 0) {
                            holder.votesView.setText(votesCount + "");
                            holder.votesView.setTextColor(Color.parseColor("#F44336"));
                        } else {
                            holder.votesView.setText(votesCount + "");
                            holder.votesView.setTextColor(Color.parseColor("#505050"));
                        }
                        if (userVotes != null) {
                            Boolean flag = false;
                            for (String key : userVotes.keySet()) {
                                if (key.equalsIgnoreCase(commentId)) {
                                    flag = true;
                                    userVotes.put(key, -1);
                                    break;
                                }
                            }
                            if (!flag) userVotes.put(commentId, -1);
                        } else userVotes.put(commentId, -1);
                        JSONObject jsonObject = new JSONObject(userVotes);
                        votesJson = jsonObject.toString();
                        try {
                            encryptedVotes = com.scottyab.aescrypt.AESCrypt.encrypt("vc", votesJson);
                        } catch (GeneralSecurityException e1) {
                        }
                        preferencesEditor.putString("vce", encryptedVotes);
                        preferencesEditor.commit();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // deleteCommentId is an activity field that DeleteCommentTask reads when its
            // background work runs, so it is set before the task starts.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.deleteView.startAnimation(cFadeIn);
                    deleteCommentId = commentId;
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new DeleteCommentTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Opens the commenter's Profile with their id, name and country fields.
            holder.usernameView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.usernameView.startAnimation(cFadeIn);
                    Intent intent = new Intent(getApplicationContext(), Profile.class);
                    intent.putExtra("userIdProfile", userId);
                    intent.putExtra("usernameProfile", username);
                    intent.putExtra("showCountryProfile", showCountry);
                    intent.putExtra("countryIdProfile", countryId);
                    intent.putExtra("countryNameProfile", countryName);
                    intent.putExtra("countryUrlProfile", countryUrl);
                    intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });
            // Stores the id in reportCommentId, where ReportCommentTask reads it, then opens the
            // dialog that collects the reason.
            holder.reportView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.reportView.startAnimation(cFadeIn);
                    reportCommentId = commentId;
                    new ReportCommentDialog(Comments.this).show();
                }
            });
            // Passes the whole comment so Replies can show it. commentSelectedOption is the
            // commenter's option, and userSelectedOption is this user's own option.
            holder.replyView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.replyView.startAnimation(cFadeIn);
                    Intent intent = new Intent(getApplicationContext(), Replies.class);
                    intent.putExtra("questionId", questionId);
                    intent.putExtra("commentId", commentId);
                    intent.putExtra("commentUsername", username);
                    intent.putExtra("commentUserId", userId);
                    intent.putExtra("commentText", commentText);
                    intent.putExtra("commentVotes", "" + votes);
                    intent.putExtra("commentSelectedOption", selectedOption);
                    intent.putExtra("userSelectedOption", Comments.this.selectedOption);
                    intent.putExtra("showCountry", showCountry);
                    intent.putExtra("countryId", countryId);
                    intent.putExtra("countryName", countryName);
                    intent.putExtra("countryUrl", countryUrl);
                    intent.putExtra("questionNumber", questionNumber);
                    intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });
            // Uses the same extras as the reply link, so tapping the replies count opens the same
            // screen.
            holder.repliesLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.repliesLayout.startAnimation(cFadeIn);
                    Intent intent = new Intent(getApplicationContext(), Replies.class);
                    intent.putExtra("questionId", questionId);
                    intent.putExtra("commentId", commentId);
                    intent.putExtra("commentUsername", username);
                    intent.putExtra("commentUserId", userId);
                    intent.putExtra("commentText", commentText);
                    intent.putExtra("commentVotes", "" + votes);
                    intent.putExtra("commentSelectedOption", selectedOption);
                    intent.putExtra("userSelectedOption", Comments.this.selectedOption);
                    intent.putExtra("showCountry", showCountry);
                    intent.putExtra("countryId", countryId);
                    intent.putExtra("countryName", countryName);
                    intent.putExtra("countryUrl", countryUrl);
                    intent.putExtra("questionNumber", questionNumber);
                    intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });
            // Tapping the flag shows the country name in a toast.
            holder.countryFlagView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Animation cFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.countryFlagView.startAnimation(cFadeIn);
                    Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
                }
            });

            return convertView;
        }
    }

    /**
     * Posts commentText with the question id, user id, Start.username, the user's option, userAi
     * and questionNumber to a_add_comment.php. On result 1 a new Comments instance starts with the
     * same extras and this one finishes, which refetches the list from page 0. Any other result
     * shows the error toast.
     */
    class AddCommentTask extends AsyncTask<String, String, String> {

        int resultCode = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("question_id", questionId);
                data.accumulate("comment", commentText);
                data.accumulate("user_id", userId);
                data.accumulate("username", Start.username);
                data.accumulate("selected_option", selectedOption);
                data.accumulate("user_ai", userAi);
                data.accumulate("question_number", questionNumber);
                String jsonString = data.toString();
                HttpClient httpclient = new DefaultHttpClient();
                String url = isFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost httppost = new HttpPost(url + "a_add_comment.php");
                httppost.setEntity(new StringEntity(jsonString, "utf-8"));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String s = "";
                String line;
                while ((line = reader.readLine()) != null) s += line;
                inputStream.close();
                JSONObject jsonObject = new JSONObject(s);
                resultCode = jsonObject.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.commented), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), Comments.class);
                intent.putExtra("questionId", questionId);
                intent.putExtra("selectedOption", selectedOptionName);
                intent.putExtra("questionNumber", questionNumber);
                intent.putExtra("questionOption1", option1Text);
                intent.putExtra("questionOption2", option2Text);
                intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * params[0] is the comment id and params[1] is "1" or "-1". The response is read to the end
     * but not parsed, and the task has no onPostExecute, so the row keeps the change it made
     * locally when tapped.
     */
    class VoteCommentTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("user_id", userId);
                data.accumulate("comment_id", params[0]);
                data.accumulate("up_or_down", params[1]);
                String jsonString = data.toString();
                HttpClient httpclient = new DefaultHttpClient();
                String url = isFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost httppost = new HttpPost(url + "a_vote_comment.php");
                httppost.setEntity(new StringEntity(jsonString, "utf-8"));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String s = "";
                String line;
                while ((line = reader.readLine()) != null) s += line;
                inputStream.close();
            } catch (JSONException | IOException e) {
            }
            return null;
        }
    }

    /**
     * Sends deleteCommentId, as it is when the background work runs, with userId. Result 1
     * relaunches the activity as AddCommentTask does, so the deleted comment leaves the list only
     * through a refetch.
     */
    class DeleteCommentTask extends AsyncTask<String, String, String> {

        int resultCode = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("comment_id", deleteCommentId);
                data.accumulate("user_id", userId);
                String jsonString = data.toString();
                HttpClient httpclient = new DefaultHttpClient();
                String url = isFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost httppost = new HttpPost(url + "a_delete_comment.php");
                httppost.setEntity(new StringEntity(jsonString, "utf-8"));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String s = "";
                String line;
                while ((line = reader.readLine()) != null) s += line;
                inputStream.close();
                JSONObject jsonObject = new JSONObject(s);
                resultCode = jsonObject.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), Comments.class);
                intent.putExtra("questionId", questionId);
                intent.putExtra("selectedOption", selectedOptionName);
                intent.putExtra("questionNumber", questionNumber);
                intent.putExtra("questionOption1", option1Text);
                intent.putExtra("questionOption2", option2Text);
                intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends userAi, reportCommentId and the reason text. Only a toast reports the outcome, and the
     * list is left as it is.
     */
    class ReportCommentTask extends AsyncTask<String, String, String> {

        int resultCode = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("user_ai", userAi);
                data.accumulate("comment_id", reportCommentId);
                data.accumulate("text", reportText);
                String jsonString = data.toString();
                HttpClient httpclient = new DefaultHttpClient();
                String url = isFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost httppost = new HttpPost(url + "a_report_comment.php");
                httppost.setEntity(new StringEntity(jsonString, "utf-8"));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String s = "";
                String line;
                while ((line = reader.readLine()) != null) s += line;
                inputStream.close();
                JSONObject jsonObject = new JSONObject(s);
                resultCode = jsonObject.getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.reported), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Collects a free-text reason for a report. The target comment is already in reportCommentId
     * when the dialog opens.
     */
    private class ReportCommentDialog extends Dialog {

        private EditText etReportText;
        private Button btnReport;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to run before setContentView, because Android rejects
            // window features requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_report_comment);

            etReportText = (EditText) findViewById(R.id.editText);
            btnReport = (Button) findViewById(R.id.button);

            TextView title = (TextView) findViewById(R.id.textViewText);
            // Dialog declares no getAssets, getApplicationContext or getString, so these calls
            // resolve to the enclosing Comments activity.
            Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            title.setTypeface(lightTypeface);
            etReportText.setTypeface(lightTypeface);
            btnReport.setTypeface(lightTypeface);

            btnReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The reason is trimmed and sent even when empty. The dialog closes whether or
                    // not a request was started.
                    reportText = "";
                    reportText = etReportText.getText().toString().trim();
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new ReportCommentTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    dismiss();
                }
            });
        }

        /**
         * The dialog is built with the activity as its context.
         */
        private ReportCommentDialog(Activity a) {
            super(a);
        }
    }
}
