/*
 * Shows one comment and its paged list of replies, and lets the user post, vote on, delete and
 * report replies through POST requests to PHP endpoints under one of two base URLs. onCreate reads
 * the stored user id, the decrypted vote map and the launch extras, fills the header, starts the
 * first FetchRepliesTask and wires the listeners. Later pages arrive through the scroll listener,
 * which sets pageNumber. RepliesAdapter draws the rows and writes each vote into the shared
 * votesMap, which it keeps encrypted in preferences. Actions pass their inputs to the AsyncTasks
 * through fields such as replyText, deleteCommentId and reportCommentId, which must be set before
 * execute; a successful add or delete restarts this activity with the same extras so the list
 * reloads.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import com.scottyab.aescrypt.AESCrypt;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list activity whose list is the reply feed, while its header views hold the parent comment.
 * The fields below are shared by onCreate, the adapter's click listeners and the AsyncTasks. The
 * tasks read them on a background thread at the moment they run.
 */
public class Replies extends ListActivity {
    /**
     * The parent comment shown in the header. These values come from the launch extras and are
     * passed back unchanged when the activity restarts itself after an add or delete.
     */
    private String questionId, commentId, commentUsername, commentUserId, commentText;
    /**
     * Loaded from assets once in onCreate and reused by every adapter row and the native ad, so
     * onCreate must run before any row is drawn.
     */
    private Typeface lightTypeface, regularTypeface;
    private ImageButton sendButton;
    private RepliesAdapter repliesAdapter;
    /**
     * commentVotes is the header's count, parsed from the extras. dotIndex steps through 0 to 4
     * for the loading dots and then wraps back to 0.
     */
    private int commentVotes, dotIndex = 0;
    /**
     * voteData is the encrypted vote map as stored in preferences, and votesJson is its decrypted
     * JSON text; each vote tap rewrites both. userId and userAi are sent with requests, and the
     * country fields describe the author of the header comment.
     */
    private String commentSelectedOption, voteData = "", votesJson = "", userId = "",
            userAi = "", userSelectedOption = "", showCountry = "", countryId = "", countryName = "", countryUrl = "";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Hand-off fields: a click or the dialog sets one of these and then starts the task that posts
     * it, so each must be assigned before execute. gradientSetting decides whether the background
     * animator is created at all.
     */
    private String replyText = "", reportText = "", reportCommentId = "", deleteCommentId = "",
            gradientSetting = "", parentCommentId = "";
    /**
     * Maps a comment id to the user's vote on it: 1 for up, -1 for down, as written by the vote
     * buttons. Rows read it to colour their arrows.
     */
    private HashMap<String, Integer> votesMap = new HashMap<>();
    private AdView adView;
    private String questionNumber = "";
    /**
     * When true, every request uses the zodiac base URL instead of the default one. The value is
     * also forwarded to profiles and to the self-restarts.
     */
    private Boolean openedFromZodiacSigns = false;
    /**
     * Page requested by the next FetchRepliesTask: 0 for the first fetch, then whatever page the
     * scroll listener passes.
     */
    private int pageNumber = 0;

    /**
     * Created and started only when gradientSetting is "0" and otherwise left null. onDestroy
     * checks the same setting before stopping it.
     */
    private BackgroundCycler gradientAnimator;
    /**
     * Length of the comment box after the last mention reformat. The text watcher uses it to
     * ignore its own setText.
     */
    private int lastTextLength = 0; // Mentions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replies);

        // Ads load only when Start.showAdDelay is 1. If Start.nComments is 1, a native ad is tried
        // first and the banner is only a fallback. Otherwise, Start.bigComments 1 loads the banner
        // directly.
        if (Start.showAdDelay == 1) {
            // Bound before either ad path runs, because the native-ad failure listener falls back
            // to this same banner field.
            adView = (AdView) findViewById(R.id.adView);
            if (Start.nComments == 1) {
                loadNativeAd();
            } else if (Start.bigComments == 1) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The listener is attached after loadAd. When an ad loads it switches a GONE
                // banner to VISIBLE and leaves any other state alone.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (adView.getVisibility() == View.GONE) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        View layout = findViewById(R.id.linearLayoutTop);
        // Four gradient drawables in a fixed order. The shuffle below hands them to
        // BackgroundCycler in a random order each time the screen opens.
        int[] colors = new int[]{R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
        Random rgen = new Random();  // Random number generator
        // Shuffle the gradients in place (XOR swap)
        for (int i = colors.length - 1; i > 0; i--) {
            int randomPosition = rgen.nextInt(i + 1);
            // This guard matters because XOR-swapping a slot with itself zeroes it (x ^= x gives
            // 0), which would lose that drawable id.
            if (randomPosition != i) {
                colors[randomPosition] ^= colors[i];
                colors[i] ^= colors[randomPosition];
                colors[randomPosition] ^= colors[i];
            }
        }

        // All values persisted here live in the private "Preferences" file. The editor is kept in
        // a field because the vote handlers write through it later.
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        userId = prefs.getString("u", "");
        String userAiEncrypted = prefs.getString("uaie", "");

        voteData = prefs.getString("vce", "");
        gradientSetting = prefs.getString("tocg", "0");

        // Only "0" enables the animated background. A missing key also defaults to "0", so the
        // background animates unless the setting was stored otherwise.
        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator = new BackgroundCycler(layout, colors);
            gradientAnimator.start();
        }

        // An empty stored value skips decryption and leaves votesJson empty. A failed decryption
        // is ignored the same way, so the vote map then stays empty.
        if (!voteData.equalsIgnoreCase("")) {
            try {
                votesJson = AESCrypt.decrypt("vc", voteData);
            } catch (GeneralSecurityException e) {
            }
        }

        // Verify if user id exists
        if (userId.equalsIgnoreCase("")) {
            // With no stored id, a random UUID is generated and saved with apply, so later
            // launches send the same user_id to the server.
            userId = UUID.randomUUID().toString();
            prefsEditor.putString("u", userId);
            prefsEditor.apply();
        }

        // User AI decrypted
        if (!userAiEncrypted.equalsIgnoreCase("")) {
            // If decryption fails, userAi stays empty, and the add and report tasks still send it
            // as an empty string.
            try {
                userAi = AESCrypt.decrypt("uai", userAiEncrypted);
            } catch (GeneralSecurityException e) {
            }
        }

        // Verify if user has voted comments
        if (!votesJson.equalsIgnoreCase("")) {
            // Rebuilt from the stored JSON. Each value is cast to Integer, so entries are expected
            // to be the 1 or -1 written by the vote handlers. Any exception stops the loop and
            // keeps the entries read so far. Example: {"a1":1,"b2":-1} gives two entries, up for
            // a1 and down for b2.
            votesMap = new HashMap<>();
            try {
                JSONObject userObject = new JSONObject(votesJson);
                Iterator<String> iter = userObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Integer value = (Integer) userObject.get(key);
                    votesMap.put(key, value);
                }
            } catch (Exception e) {
            }
        }

        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        sendButton = (ImageButton) findViewById(R.id.imageButtonSend);
        final TextView loadingText1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingText2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingText3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingText4 = (TextView) findViewById(R.id.textViewLoading4);
        TextView repliesTitle = (TextView) findViewById(R.id.textViewReplies);
        TextView noListViewText = (TextView) findViewById(R.id.textViewNoReplies);

        final TextView usernameTextView = (TextView) findViewById(R.id.textViewUsername);
        TextView commentTextView = (TextView) findViewById(R.id.textViewComment);
        TextView votesTextView = (TextView) findViewById(R.id.textViewVotes);
        final EditText commentEditText = (EditText) findViewById(R.id.editTextComment);
        View viewSelectedOption = findViewById(R.id.viewSelectedOption);
        final ImageView countryImageView = (ImageView) findViewById(R.id.imageViewCountry);

        // The hint names the current user from the shared Start.username, which is the same name
        // AddReplyTask sends with a reply.
        commentEditText.setHint(getString(R.string.write_reply_as) + " " + Start.username);

        // Loaded once here so that the adapter's rows reuse these two objects instead of reading
        // the font assets for every row.
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        loadingText1.setTypeface(lightTypeface);
        loadingText2.setTypeface(lightTypeface);
        loadingText3.setTypeface(lightTypeface);
        loadingText4.setTypeface(lightTypeface);
        repliesTitle.setTypeface(lightTypeface);
        noListViewText.setTypeface(lightTypeface);

        usernameTextView.setTypeface(regularTypeface);
        commentTextView.setTypeface(lightTypeface);
        votesTextView.setTypeface(lightTypeface);
        commentEditText.setTypeface(lightTypeface);

        Bundle extras = getIntent().getExtras();

        // All parent comment data comes from the launch extras. Without extras the screen shows an
        // error toast and closes.
        if (extras != null) {

            // A mention launch carries a parent comment id. In that case the header fields below
            // are not read, so commentUsername and commentText stay null, commentVotes stays 0 and
            // showCountry stays empty, which hides the flag.
            if (extras.getString("parentCommentIdMention") != null) {
                parentCommentId = extras.getString("parentCommentIdMention");
            }

            // Assigned only when true. A missing or false extra leaves the default of false.
            if (extras.getBoolean("isOpenedFromZodiacSigns")) {
                openedFromZodiacSigns = extras.getBoolean("isOpenedFromZodiacSigns");
            }

            if (extras.getString("questionNumber") != null) {
                questionNumber = extras.getString("questionNumber");
            }

            if (parentCommentId.equals("")) {
                commentUsername = extras.getString("commentUsername");
                commentUserId = extras.getString("commentUserId");
                commentText = extras.getString("commentText");
                // The vote count arrives as a string and is parsed here. AddReplyTask and
                // DeleteCommentTask pass it back as commentVotes + "", so a restart parses the
                // same value.
                commentVotes = Integer.parseInt(extras.getString("commentVotes"));
                showCountry = extras.getString("showCountry");
                countryId = extras.getString("countryId");
                countryName = extras.getString("countryName");
                countryUrl = extras.getString("countryUrl");
            }

            // These four are read on every launch, mention or not. commentId is the parent whose
            // replies are fetched and under which new replies are posted.
            questionId = extras.getString("questionId");
            commentId = extras.getString("commentId");
            commentSelectedOption = extras.getString("commentSelectedOption");
            userSelectedOption = extras.getString("userSelectedOption");

            // On a mention launch these calls receive null, which TextView shows as empty text.
            usernameTextView.setText(commentUsername);
            commentTextView.setText(commentText);

            // The sign and colour rule here is the same one the rows use. A positive count gets a
            // plus and green, a negative one keeps its own minus in red, and zero is grey.
            // Example: 3 shows +3, -2 shows -2 and 0 shows 0.
            if (commentVotes > 0) {
                votesTextView.setText("+" + commentVotes);
                votesTextView.setTextColor(Color.parseColor("#4CAF50"));
            } else if (commentVotes < 0) {
                votesTextView.setText("" + commentVotes);
                votesTextView.setTextColor(Color.parseColor("#F44336"));
            } else {
                votesTextView.setText("" + commentVotes);
                votesTextView.setTextColor(Color.parseColor("#505050"));
            }

            // Option "1" gets the blue marker and "2" the red one. Any other value leaves the
            // layout's default background.
            if (commentSelectedOption.equalsIgnoreCase("1")) {
                viewSelectedOption.setBackgroundResource(R.drawable.button_blue_comment);
            } else if (commentSelectedOption.equalsIgnoreCase("2")) {
                viewSelectedOption.setBackgroundResource(R.drawable.button_red_comment);
            }

            // The flag shows only when the author chose to show it and the country id is not "0";
            // otherwise it is hidden. Each branch checks the current visibility first, so the view
            // is touched only when it actually changes.
            if (showCountry.equalsIgnoreCase("1") && !countryId.equalsIgnoreCase("0")) {
                Picasso.with(getApplicationContext()).load(countryUrl).placeholder(R.drawable.placeholder_small).into(countryImageView);
                if (countryImageView.getVisibility() == View.GONE) {
                    countryImageView.setVisibility(View.VISIBLE);
                }
            } else {
                if (countryImageView.getVisibility() == View.VISIBLE) {
                    countryImageView.setVisibility(View.GONE);
                }
            }

            // Fetch list of replies
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                // Fetches the first page, since pageNumber is still 0 here. Without a network no
                // fetch starts, so nothing hides the loading panel.
                new FetchRepliesTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }


        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        }

        // Runs the loading dots on the main thread every 400 ms in a five-step cycle. Step 0
        // clears all four dots, and steps 1 to 4 each fill one more. Example: after five ticks all
        // four dots show, and the sixth tick clears them.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                if (dotIndex == 0) {
                    loadingText1.setText("");
                    loadingText2.setText("");
                    loadingText3.setText("");
                    loadingText4.setText("");
                } else if (dotIndex == 1) {
                    loadingText1.setText("•");
                } else if (dotIndex == 2) {
                    loadingText2.setText("•");
                } else if (dotIndex == 3) {
                    loadingText3.setText("•");
                } else if (dotIndex == 4) {
                    loadingText4.setText("•");
                }

                dotIndex++;
                if (dotIndex > 4) {
                    dotIndex = 0;
                }

                // Rescheduling stops once the activity is destroyed, which ends the loop. Nothing
                // else cancels it, so it keeps ticking while the list is on screen.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);
                backButton.startAnimation(animation);
                // The fade starts on the button, but finish() runs straight away, so the activity
                // closes without waiting for the animation.
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);
                sendButton.startAnimation(animation);

                // The text is trimmed before the empty check, so a reply of only spaces is refused
                // with the enter-reply prompt.
                replyText = commentEditText.getText().toString().trim();

                if (replyText.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.enter_reply), Toast.LENGTH_SHORT).show();
                } else {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        // The Comments flag is set before the request is sent, whether or not the
                        // reply later succeeds.
                        Comments.reloadOnRestart = true;
                        // AddReplyTask reads replyText from the field when it runs, so clearing
                        // the box on the next line does not change what is posted.
                        new AddReplyTask().execute();
                        commentEditText.setText("");
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        usernameTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);
                usernameTextView.startAnimation(animation);
                // Opens the profile of the header comment's author, passing the country data
                // received in the extras.
                Intent profileIntent = new Intent(getApplicationContext(), Profile.class);
                profileIntent.putExtra("userIdProfile", commentUserId);
                profileIntent.putExtra("usernameProfile", commentUsername);
                profileIntent.putExtra("showCountryProfile", showCountry);
                profileIntent.putExtra("countryIdProfile", countryId);
                profileIntent.putExtra("countryNameProfile", countryName);
                profileIntent.putExtra("countryUrlProfile", countryUrl);
                profileIntent.putExtra("isOpenedFromZodiacSigns", openedFromZodiacSigns);
                startActivity(profileIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        countryImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);
                countryImageView.startAnimation(animation);
                // Tapping the flag only shows the country name as a toast; nothing is loaded.
                Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
            }
        });

        // Mentions
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The setText below calls onTextChanged again with the same length, and this check
                // stops that recursion. It also means an edit that keeps the length, such as
                // replacing one selected character, is not reformatted.
                if (s.length() != lastTextLength) {
                    lastTextLength = s.length();
                    // Each change rebuilds all spans from a plain string, so a mention broken by
                    // an edit loses its colour.
                    CharSequence text = formatMentions(s.toString());
                    commentEditText.setText(text);
                    // After the text is replaced, the cursor is moved to the end, so typing in the
                    // middle of the text continues from the end.
                    commentEditText.setSelection(commentEditText.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Fetches later pages. The listener reports the page it wants, and this code stores it in
        // pageNumber before starting the task, which reads the field when it runs.
        // RepliesAdapter.addComments appends the results.
        getListView().setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                pageNumber = page;
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    new FetchRepliesTask().execute();
                }
            }
        });
    }

    // Mentions
    private SpannableString formatMentions(String txt) {
        // Colours each mention blue. An '@' followed by a non-space starts a mention, which runs
        // until the next space or the end. A span is applied only when at least two characters
        // follow the '@'. Example: in "hi @ann x" the '@' is at 3 and three characters follow
        // before the space, so the span covers 3 to 7, "@ann"; "@a x" gets no span.
        SpannableString ss = new SpannableString(txt);

        String tempChar, tempChar2;
        ForegroundColorSpan fcs;
        // The loop stops one short of the end because each step also reads the next character, so
        // a trailing '@' is never examined.
        for (int i = 0; i < ss.length() - 1; i++) {
            tempChar = "" + ss.charAt(i);
            tempChar2 = "" + ss.charAt(i + 1);
            if (tempChar.equals("@") && !tempChar2.equals(" ")) {
                fcs = new ForegroundColorSpan(Color.parseColor("#2196F3"));
                int mentionLength = 0;
                // Only a space ends a mention, so punctuation or a newline counts as part of it.
                for (int j = i + 1; j < ss.length(); j++) {
                    if (("" + ss.charAt(j)).equals(" "))
                        break;
                    mentionLength++;
                }
                // The span end is exclusive, so i + mentionLength + 1 covers the '@' and every
                // counted character.
                if (mentionLength > 1) {
                    ss.setSpan(fcs, i, i + mentionLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return ss;
    }

    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // Registers each asset view with the NativeAdView so the ads SDK knows which views hold
        // the headline, body, button and icon. This has to happen before setNativeAd at the end of
        // the method.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView sponsor = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView body = (TextView) adView.findViewById(R.id.ad_body);
        Button button = (Button) adView.findViewById(R.id.ad_call_to_action);

        // Built from the asset on every call, while the other labels reuse the light typeface
        // loaded in onCreate.
        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        sponsor.setTypeface(lightTypeface);
        headline.setTypeface(robotoRegular);
        body.setTypeface(lightTypeface);
        button.setTypeface(lightTypeface);

        // Some assets are guaranteed to be in every NativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            // A missing body or call to action hides its view with INVISIBLE, which keeps its
            // space. A missing icon below uses GONE, which collapses it.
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
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Native Ads
     */
    private void loadNativeAd() {
        // A loaded native ad replaces whatever the ad frame holds. If the load fails, the banner
        // is tried instead, but only when Start.bigComments is 1.
        AdLoader.Builder builder
                = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                FrameLayout frameLayout =
                        (FrameLayout) findViewById(R.id.fl_adplaceholder);
                // The ad view is inflated without a parent and filled in before it is added, so it
                // appears complete. removeAllViews then leaves this new ad as the frame's only
                // child.
                NativeAdView adView = (NativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified_h_b, null);
                populateNativeAd(nativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // The fallback uses the adView field bound in onCreate, so that assignment must
                // come before loadNativeAd. Without bigComments the ad area stays empty.
                if (Start.bigComments == 1) {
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
            }
        }).build();

        // Starts the request. Either the loaded callback or the failure callback follows.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    // Dialog Report Comment
    private class ReportDialog extends Dialog {
        /**
         * Reason box and submit button. The dialog reads the target comment from reportCommentId,
         * which the row's report click sets before show().
         */
        private EditText editText;
        private Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must be called before setContentView, because window features cannot be requested
            // once content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_report_comment);

            editText = (EditText) findViewById(R.id.editText);
            button = (Button) findViewById(R.id.button);
            TextView enterReason = (TextView) findViewById(R.id.textViewText);

            Typeface robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            enterReason.setTypeface(robotoLight);
            editText.setTypeface(robotoLight);
            button.setTypeface(robotoLight);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // reportText is set on the main thread before the task starts, and an empty
                    // reason is still sent.
                    reportText = "";
                    reportText = editText.getText().toString().trim();
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new ReportCommentTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes in every case, including when there is no network and
                    // nothing is sent.
                    dismiss();
                }
            });
        }

        /**
         * Used only by the row's report click, with this activity as the owner.
         */
        private ReportDialog(Activity activity) {
            super(activity);
        }
    }

    // List Adapter
    private class RepliesAdapter extends BaseAdapter {
        /**
         * The backing rows, each a map of the string fields parsed by FetchRepliesTask. The list
         * given at construction is kept, and later pages are appended to it.
         */
        private ArrayList<HashMap<String, String>> comments;
        Activity activity;

        private RepliesAdapter(Activity activity, ArrayList<HashMap<String, String>> comments) {
            this.activity = activity;
            this.comments = comments;
        }

        /**
         * Appends one page and redraws. A null list is first replaced with an empty one.
         */
        private void addComments(ArrayList<HashMap<String, String>> newComments) {
            if (comments == null) {
                comments = new ArrayList<>();
            }
            comments.addAll(newComments);
            notifyDataSetChanged();
        }

        public int getCount() {
            return comments.size();
        }

        public Object getItem(int position) {
            return comments.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Binds one reply row. A recycled row keeps its earlier visibility, colours and listeners,
         * so every state is set again here and the listeners are rebuilt to capture this row's
         * values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            final ViewHolder holder;
            // This ensures that visible rows are always reused
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                vi = inflater.inflate(R.layout.single_comment_reply, null);
                // More efficient ListView by reusing views
                holder = new ViewHolder();
                holder.selectedOptionView = vi.findViewById(R.id.viewSelectedOption);
                holder.usernameView = (TextView) vi.findViewById(R.id.textViewUsername);
                holder.deleteView = (TextView) vi.findViewById(R.id.textViewDelete);
                holder.reportView = (TextView) vi.findViewById(R.id.textViewReport);
                holder.votesView = (TextView) vi.findViewById(R.id.textViewVotes);
                holder.commentView = (TextView) vi.findViewById(R.id.textViewComment);
                holder.voteUpView = (ImageView) vi.findViewById(R.id.imageViewVoteUp);
                holder.voteDownView = (ImageView) vi.findViewById(R.id.imageViewVoteDown);
                holder.countryView = (ImageView) vi.findViewById(R.id.imageViewCountry);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // The typefaces are set on every bind, including on reused rows.
            holder.usernameView.setTypeface(regularTypeface);
            holder.deleteView.setTypeface(lightTypeface);
            holder.reportView.setTypeface(lightTypeface);
            holder.votesView.setTypeface(lightTypeface);
            holder.commentView.setTypeface(lightTypeface);

            String commentId = comments.get(position).get("comment_id");
            String text = comments.get(position).get("text");
            // votes is parsed from the server's string, and the up and down handlers below add to
            // this value.
            int votes = Integer.parseInt(comments.get(position).get("votes"));
            String userId = comments.get(position).get("user_id");
            String username = comments.get(position).get("username");
            String selectedOption = comments.get(position).get("selected_option");
            String showCountry = comments.get(position).get("show_country");
            String countryId = comments.get(position).get("country_id");
            String countryName = comments.get(position).get("country_name");
            String countryUrl = comments.get(position).get("country_url");

            holder.usernameView.setText(username);
            // The row text goes through the same mention colouring as the input box.
            holder.commentView.setText(formatMentions(text));

            if (selectedOption.equalsIgnoreCase("1")) {
                holder.selectedOptionView.setBackgroundResource(R.drawable.button_blue_comment);
            } else if (selectedOption.equalsIgnoreCase("2")) {
                holder.selectedOptionView.setBackgroundResource(R.drawable.button_red_comment);
            }

            // Delete appears only on rows whose username matches the current user's, ignoring
            // case. The else branch hides it again on a recycled row.
            if (username.equalsIgnoreCase(Start.username)) {
                if (holder.deleteView.getVisibility() == View.GONE) {
                    holder.deleteView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.deleteView.getVisibility() == View.VISIBLE) {
                    holder.deleteView.setVisibility(View.GONE);
                }
            }

            if (votes > 0) {
                holder.votesView.setText("+" + votes);
                holder.votesView.setTextColor(Color.parseColor("#4CAF50"));
            } else if (votes < 0) {
                holder.votesView.setText("" + votes);
                holder.votesView.setTextColor(Color.parseColor("#F44336"));
            } else {
                holder.votesView.setText("" + votes);
                holder.votesView.setTextColor(Color.parseColor("#505050"));
            }

            // Uses the same flag rule as the header: the flag shows for show_country "1" with a
            // country id other than "0".
            if (showCountry.equalsIgnoreCase("1") && !countryId.equalsIgnoreCase("0")) {
                Picasso.with(getApplicationContext()).load(countryUrl).placeholder(R.drawable.placeholder_small).into(holder.countryView);
                if (holder.countryView.getVisibility() == View.GONE) {
                    holder.countryView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.countryView.getVisibility() == View.VISIBLE) {
                    holder.countryView.setVisibility(View.GONE);
                }
            }

            // Looks up this row's vote in votesMap, ignoring case. An entry of 1 colours the up
            // arrow green, -1 colours the down arrow red, and with no entry both arrows are grey.
            boolean voted = false;
            if (votesMap != null) {
                for (Map.Entry m : votesMap.entrySet()) {
                    if (((String) m.getKey()).equalsIgnoreCase(commentId)) {
                        Integer voteType = (Integer) m.getValue();
                        if (voteType == 1) {
                            holder.voteUpView.setColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_IN);
                            holder.voteDownView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                        } else if (voteType == -1) {
                            holder.voteUpView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                            holder.voteDownView.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
                        }
                        voted = true;
                        break;
                    }
                }
            }

            if (!voted) {
                holder.voteUpView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                holder.voteDownView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
            }

            // Up vote: sends the request with this row's id, then updates the arrows, the count
            // and the stored map straight away without waiting for the server.
            holder.voteUpView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    holder.voteUpView.startAnimation(animation);

                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {

                        // The comment id and direction go with the task, so a vote tapped while an
                        // earlier one is still queued does not change what that one sends.
                        new VoteCommentTask().execute(commentId, "1");

                        holder.voteUpView.setColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_IN);
                        holder.voteDownView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);

                        // Computed from the count loaded with the row, not from the label, so
                        // repeated taps show the same number. Example: with votes 2, up shows +3
                        // and down shows +1; tapping up after down shows +3 again.
                        int finalVotes = votes + 1;

                        if (finalVotes > 0) {
                            holder.votesView.setText("+" + finalVotes);
                            holder.votesView.setTextColor(Color.parseColor("#4CAF50"));
                        } else if (finalVotes < 0) {
                            holder.votesView.setText("" + finalVotes);
                            holder.votesView.setTextColor(Color.parseColor("#F44336"));
                        } else {
                            holder.votesView.setText("" + finalVotes);
                            holder.votesView.setTextColor(Color.parseColor("#505050"));
                        }

                        // If a key matches ignoring case, that existing key is updated and keeps
                        // its stored spelling. Otherwise the id is added with 1, which also
                        // replaces any earlier down vote.
                        boolean found = false;
                        if (votesMap != null) {
                            for (String key : votesMap.keySet()) {
                                if (key.equalsIgnoreCase(commentId)) {
                                    found = true;
                                    votesMap.put(key, 1);
                                    break;
                                }
                            }
                            if (!found) {
                                votesMap.put(commentId, 1);
                            }
                        } else {
                            votesMap.put(commentId, 1);
                        }

                        // The whole map is serialized, encrypted and written under "vce" with
                        // commit, which writes before returning; onCreate reads the same key on
                        // the next launch. If encryption throws, voteData keeps its previous
                        // value, and that value is written again.
                        JSONObject userObject = new JSONObject(votesMap);
                        votesJson = userObject.toString();
                        try {
                            voteData = AESCrypt.encrypt("vc", votesJson);
                        } catch (GeneralSecurityException e) {
                        }
                        prefsEditor.putString("vce", voteData);
                        prefsEditor.commit();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.voteDownView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    holder.voteDownView.startAnimation(animation);

                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {

                        // Down vote mirrors the up handler with -1: the down arrow turns red and
                        // the count drops by one.
                        new VoteCommentTask().execute(commentId, "-1");

                        holder.voteUpView.setColorFilter(Color.parseColor("#8b8b8b"), PorterDuff.Mode.SRC_IN);
                        holder.voteDownView.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);

                        int finalVotes = votes - 1;

                        if (finalVotes > 0) {
                            holder.votesView.setText("+" + finalVotes);
                            holder.votesView.setTextColor(Color.parseColor("#4CAF50"));
                        } else if (finalVotes < 0) {
                            holder.votesView.setText("" + finalVotes);
                            holder.votesView.setTextColor(Color.parseColor("#F44336"));
                        } else {
                            holder.votesView.setText("" + finalVotes);
                            holder.votesView.setTextColor(Color.parseColor("#505050"));
                        }

                        // Stores -1 for this id, overwriting an earlier up vote if there is one.
                        boolean found = false;
                        if (votesMap != null) {
                            for (String key : votesMap.keySet()) {
                                if (key.equalsIgnoreCase(commentId)) {
                                    found = true;
                                    votesMap.put(key, -1);
                                    break;
                                }
                            }
                            if (!found) {
                                votesMap.put(commentId, -1);
                            }
                        } else {
                            votesMap.put(commentId, -1);
                        }

                        JSONObject userObject = new JSONObject(votesMap);
                        votesJson = userObject.toString();
                        try {
                            voteData = AESCrypt.encrypt("vc", votesJson);
                        } catch (GeneralSecurityException e) {
                        }
                        prefsEditor.putString("vce", voteData);
                        prefsEditor.commit();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    holder.deleteView.startAnimation(animation);

                    // The Comments flag is set before the network check, so it is set even when no
                    // request is sent.
                    Comments.reloadOnRestart = true;
                    // DeleteCommentTask reads this field when it runs.
                    deleteCommentId = commentId;
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new DeleteCommentTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.reportView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    holder.reportView.startAnimation(animation);

                    // Stored before the dialog shows, because ReportCommentTask reads it when the
                    // reason is submitted.
                    reportCommentId = commentId;
                    new ReportDialog(Replies.this).show();
                }
            });

            holder.usernameView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    holder.usernameView.startAnimation(animation);

                    // Opens this reply author's profile with the row's own country data.
                    Intent profileIntent = new Intent(getApplicationContext(), Profile.class);
                    profileIntent.putExtra("userIdProfile", userId);
                    profileIntent.putExtra("usernameProfile", username);
                    profileIntent.putExtra("showCountryProfile", showCountry);
                    profileIntent.putExtra("countryIdProfile", countryId);
                    profileIntent.putExtra("countryNameProfile", countryName);
                    profileIntent.putExtra("countryUrlProfile", countryUrl);
                    profileIntent.putExtra("isOpenedFromZodiacSigns", openedFromZodiacSigns);
                    startActivity(profileIntent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            holder.countryView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    holder.countryView.startAnimation(animation);
                    Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
                }
            });

            return vi;
        }

        /**
         * Caches the row's child views so that findViewById runs once per inflated row rather than
         * on every bind.
         */
        private class ViewHolder {
            View selectedOptionView;
            TextView usernameView, deleteView, reportView, votesView, commentView;
            ImageView voteUpView, voteDownView, countryView;
        }
    }

    // Task - Get Replies
    class FetchRepliesTask extends AsyncTask<String, String, String> {
        /**
         * -1 means the request or the parse failed, and the server's result replaces it. comments
         * holds only this page and is handed to the adapter in onPostExecute.
         */
        int result = -1;
        ArrayList<HashMap<String, String>> comments = new ArrayList<>();

        @Override
        protected String doInBackground(String... args) {
            try {
                // Building Parameters
                JSONObject postObject = new JSONObject();
                // Request body: the user, the parent comment and pageNumber as it reads now on the
                // background thread.
                postObject.accumulate("user_id", userId);
                postObject.accumulate("comment_id", commentId);
                postObject.accumulate("page_number", pageNumber);

                String json = postObject.toString();

                HttpClient client = new DefaultHttpClient();

                // Making HTTP Request
                String url = openedFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                // The endpoint sits under the zodiac base URL or the default one, depending on how
                // the screen was opened.
                HttpPost post = new HttpPost(url + "a_get_comment_replies.php");
                StringEntity se = new StringEntity(json, "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream inputStream = response.getEntity().getContent();
                // Reads the whole body line by line through a small 8-character buffer. Line
                // breaks are dropped when the lines are joined, and JSON parsing does not need
                // them.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                inputStream.close();
                String stringResponse = builder.toString();

                JSONObject jsonObject = new JSONObject(stringResponse);

                // Any exception leaves result at -1. If result is already 1 and the array fails
                // part-way, the comments parsed so far are still shown.
                result = jsonObject.getInt("result");

                if (result == 1) {

                    JSONArray commentsArray = jsonObject.getJSONArray("comments");

                    for (int i = 0; i < commentsArray.length(); i++) {
                        JSONObject temp = commentsArray.getJSONObject(i);
                        // Every field is read with getString, so numbers such as votes arrive as
                        // strings; getView parses votes back to an int.
                        String commentId_ = temp.getString("comment_id");
                        String text = temp.getString("text");
                        String votes = temp.getString("votes");
                        String userId = temp.getString("user_id");
                        String username = temp.getString("username");
                        String selectedOption = temp.getString("selected_option");
                        String showCountry_ = temp.getString("show_country");
                        String countryId_ = temp.getString("country_id");
                        String countryName_ = temp.getString("country_name");
                        String countryUrl_ = temp.getString("country_url");

                        HashMap<String, String> comment = new HashMap<>();

                        comment.put("comment_id", commentId_);
                        comment.put("text", text);
                        comment.put("votes", votes);
                        comment.put("user_id", userId);
                        comment.put("username", username);
                        comment.put("selected_option", selectedOption);
                        comment.put("show_country", showCountry_);
                        comment.put("country_id", countryId_);
                        comment.put("country_name", countryName_);
                        comment.put("country_url", countryUrl_);

                        // adding HashList to ArrayList
                        comments.add(comment);
                    }

                }

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            // Any result other than 1 hides the loader. A network or parse failure (-1) shows the
            // error toast; otherwise the no-replies panel shows while no page has been shown.
            if (result == 1) {
                // Set ListView data
                if (repliesAdapter == null) {
                    // The first successful page creates the adapter and attaches it to the list.
                    // Later pages append to that adapter.
                    repliesAdapter = new RepliesAdapter(Replies.this, comments);
                    setListAdapter(repliesAdapter);
                } else {
                    repliesAdapter.addComments(comments);
                }

                // Replaces the loading panel with the list. The visibility checks make later pages
                // change nothing here.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            } else {
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (result == -1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                } else if (repliesAdapter == null && findViewById(R.id.linearLayoutNoReplies).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutNoReplies).setVisibility(View.VISIBLE);
                }

            }
        }
    }

    // Task - Add Reply
    class AddReplyTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 until the server answers, and any failure leaves it there, which shows the
         * generic error.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                // Building Parameters
                JSONObject postObject = new JSONObject();

                // The reply is posted under the parent commentId, together with the poster's
                // chosen option, name and stored identifiers.
                postObject.accumulate("question_id", questionId);
                postObject.accumulate("comment_id", commentId);
                postObject.accumulate("comment", replyText);
                postObject.accumulate("user_id", userId);
                postObject.accumulate("username", Start.username);
                postObject.accumulate("selected_option", userSelectedOption);
                postObject.accumulate("user_ai", userAi);
                postObject.accumulate("question_number", questionNumber);

                String json = postObject.toString();

                HttpClient client = new DefaultHttpClient();

                // Making HTTP Request
                String url = openedFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost post = new HttpPost(url + "a_add_comment_reply.php");
                StringEntity se = new StringEntity(json, "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                inputStream.close();
                String stringResponse = builder.toString();

                // A body without a numeric result field throws here and leaves result at 0.
                JSONObject jsonObject = new JSONObject(stringResponse);

                result = jsonObject.getInt("result");

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            if (result == 1) {
                // Refresh replies list
                Toast.makeText(getApplicationContext(), getString(R.string.replied), Toast.LENGTH_SHORT).show();

                // Reloads by starting this activity again with the same extras and finishing this
                // instance, so the list is fetched again from page 0. parentCommentIdMention is
                // not passed, so the new instance reads the header from these extras.
                Intent repliesIntent = new Intent(getApplicationContext(), Replies.class);
                repliesIntent.putExtra("questionId", questionId);
                repliesIntent.putExtra("commentId", commentId);
                repliesIntent.putExtra("commentUsername", commentUsername);
                repliesIntent.putExtra("commentUserId", commentUserId);
                repliesIntent.putExtra("commentText", commentText);
                repliesIntent.putExtra("commentVotes", commentVotes + "");
                repliesIntent.putExtra("commentSelectedOption", commentSelectedOption);
                repliesIntent.putExtra("userSelectedOption", userSelectedOption);
                repliesIntent.putExtra("showCountry", showCountry);
                repliesIntent.putExtra("countryId", countryId);
                repliesIntent.putExtra("countryName", countryName);
                repliesIntent.putExtra("countryUrl", countryUrl);
                repliesIntent.putExtra("questionNumber", questionNumber);
                repliesIntent.putExtra("isOpenedFromZodiacSigns", openedFromZodiacSigns);

                startActivity(repliesIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Task - Vote Comment
    class VoteCommentTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                // Building Parameters
                JSONObject postObject = new JSONObject();

                postObject.accumulate("user_id", userId);
                // args[0] is the comment id and args[1] is "1" or "-1", as passed by the row
                // handlers.
                postObject.accumulate("comment_id", args[0]);
                postObject.accumulate("up_or_down", args[1]);

                String json = postObject.toString();

                HttpClient client = new DefaultHttpClient();

                // Making HTTP Request
                String url = openedFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost post = new HttpPost(url + "a_vote_comment.php");
                StringEntity se = new StringEntity(json, "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                // The response is read to the end and the stream is closed, but no result is
                // checked and there is no onPostExecute. The row was already updated when it was
                // tapped.
                inputStream.close();
                String stringResponse = builder.toString();

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }

            return null;
        }
    }

    // Task - Delete Comment
    class DeleteCommentTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 unless the server returns 1. Only the comment id from deleteCommentId and the
         * user id are sent.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                // Building Parameters
                JSONObject postObject = new JSONObject();
                postObject.accumulate("comment_id", deleteCommentId);
                postObject.accumulate("user_id", userId);

                String json = postObject.toString();

                HttpClient client = new DefaultHttpClient();

                // Making HTTP Request
                String url = openedFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost post = new HttpPost(url + "a_delete_comment.php");
                StringEntity se = new StringEntity(json, "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                inputStream.close();
                String stringResponse = builder.toString();

                JSONObject jsonObject = new JSONObject(stringResponse);
                result = jsonObject.getInt("result");

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                // Reload activity
                Intent repliesIntent = new Intent(getApplicationContext(), Replies.class);
                // Uses the same restart as after a reply, so the deleted row is gone when the list
                // is fetched again.
                repliesIntent.putExtra("questionId", questionId);
                repliesIntent.putExtra("commentId", commentId);
                repliesIntent.putExtra("commentUsername", commentUsername);
                repliesIntent.putExtra("commentUserId", commentUserId);
                repliesIntent.putExtra("commentText", commentText);
                repliesIntent.putExtra("commentVotes", commentVotes + "");
                repliesIntent.putExtra("commentSelectedOption", commentSelectedOption);
                repliesIntent.putExtra("userSelectedOption", userSelectedOption);
                repliesIntent.putExtra("showCountry", showCountry);
                repliesIntent.putExtra("countryId", countryId);
                repliesIntent.putExtra("countryName", countryName);
                repliesIntent.putExtra("countryUrl", countryUrl);
                repliesIntent.putExtra("questionNumber", questionNumber);
                repliesIntent.putExtra("isOpenedFromZodiacSigns", openedFromZodiacSigns);

                startActivity(repliesIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Task - Report Comment
    class ReportCommentTask extends AsyncTask<String, String, String> {
        int result = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                // Building Parameters
                JSONObject postObject = new JSONObject();
                // A report carries user_ai rather than user_id, plus the comment id and the typed
                // reason. An empty userAi is sent as it is.
                postObject.accumulate("user_ai", userAi);
                postObject.accumulate("comment_id", reportCommentId);
                postObject.accumulate("text", reportText);

                String json = postObject.toString();

                HttpClient client = new DefaultHttpClient();

                // Making HTTP Request
                String url = openedFromZodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
                HttpPost post = new HttpPost(url + "a_report_comment.php");
                StringEntity se = new StringEntity(json, "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                inputStream.close();
                String stringResponse = builder.toString();

                JSONObject jsonObject = new JSONObject(stringResponse);
                result = jsonObject.getInt("result");

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            // Shows the reported or error toast based on the server's result; the dialog has
            // already closed by now.
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.reported), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same condition that created the animator in onCreate, so stop is only called on
        // an instance that exists.
        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator.stop();
        }
    }
}
