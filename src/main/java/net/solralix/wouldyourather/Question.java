/*
 * Shows one question loaded from the backend by its number, lets the user vote on it once and
 * opens its comments. onCreate reads the user from preferences and the screen's options from the
 * intent, wires the buttons, then starts GetQuestionTask. That task's background step fills
 * questionId, the option texts and the vote counts, and its main-thread step shows them. vote and
 * the share and comment buttons read those same fields, so before the load ends they still hold
 * their empty starting values. post is the shared request helper, used here and by Upload, that
 * picks the normal or the zodiac backend.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.ShareQuestionDialog;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one question opened by its number, lets the user vote on it and shows both percentages.
 */
public class Question extends Activity {

    /**
     * Fields start empty rather than null so the equality checks and request bodies work before
     * anything loads; an empty selectedOption means no vote yet.
     */
    private String userId = "", userAi = "", gender = "", zodiacSign = "", selectedOption = "";
    private String questionId = "", questionNumber = "", option1 = "", option2 = "";
    private int votes1, votes2;
    private boolean isFromZodiacSigns = false;
    private TextView numberView, option1View, option2View, percent1View, percent2View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question);

        // A missing key gives "", so an unset zodiac sign is sent as an empty string.
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        userId = preferences.getString("u", "");
        userAi = AppUtils.getUserAi(preferences);
        gender = AppUtils.getGenderLabel(preferences);
        zodiacSign = preferences.getString("zs", "");

        ImageButton btnBack = (ImageButton) findViewById(R.id.imageButtonBack);
        ImageButton btnComments = (ImageButton) findViewById(R.id.imageButtonComments);
        ImageButton btnShare = (ImageButton) findViewById(R.id.imageButtonShare);
        numberView = (TextView) findViewById(R.id.textViewQuestionNumber);
        option1View = (TextView) findViewById(R.id.textViewOption1);
        option2View = (TextView) findViewById(R.id.textViewOption2);
        percent1View = (TextView) findViewById(R.id.textViewPercent1);
        percent2View = (TextView) findViewById(R.id.textViewPercent2);

        numberView.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
        option1View.setTypeface(AppUtils.getLightFont(getApplicationContext()));
        option2View.setTypeface(AppUtils.getLightFont(getApplicationContext()));
        percent1View.setTypeface(AppUtils.getLightFont(getApplicationContext()));
        percent2View.setTypeface(AppUtils.getLightFont(getApplicationContext()));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getString gives null when this extra is absent; with no extras at all,
            // questionNumber stays "" and isFromZodiacSigns stays false.
            questionNumber = extras.getString("questionNumber");
            isFromZodiacSigns = extras.getBoolean("isOpenedFromZodiacSigns");
            // The constant comes first, so an absent extra simply leaves the button shown.
            if ("1".equals(extras.getString("hideShareButton"))) btnShare.setVisibility(View.GONE);
        }

        btnBack.setOnClickListener(v -> {
            btnBack.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
            finish();
        });
        btnComments.setOnClickListener(v -> {
            btnComments.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
            openComments();
        });
        btnShare.setOnClickListener(v -> {
            btnShare.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
            // Counts are passed as strings; before the load finishes the dialog gets an empty id
            // and zero counts.
            new ShareQuestionDialog(Question.this, questionId, option1, "" + votes1, option2, "" + votes2, questionNumber).show();
        });
        option1View.setOnClickListener(v -> vote("option_1"));
        option2View.setOnClickListener(v -> vote("option_2"));

        // Without network no request is made and the question's views are never filled.
        if (AppUtils.checkNetwork(getApplicationContext())) new GetQuestionTask().execute();
    }

    private void vote(String option) {
        // One vote per opening of the screen.
        if (!selectedOption.equals("")) return;
        // Set before anything else, so a second tap returns at the check above.
        selectedOption = option;

        // The user's own vote is counted locally, as Vote does.
        if (option.equals("option_1")) votes1++; else votes2++;
        // The sum is at least 1 after the increment. With 2 and 1 stored and a tap on option 1,
        // votes1 becomes 3 and 100*3/4 gives 75.
        int percent1 = 100 * votes1 / (votes1 + votes2);
        percent1View.setText(percent1 + "%");
        // The second value is the complement, so the two always add to 100 even when integer
        // division truncates: 1 vote of 3 shows 33% and 67%.
        percent2View.setText((100 - percent1) + "%");

        // The local counts have already changed, even when this request is skipped or fails.
        if (AppUtils.checkNetwork(getApplicationContext())) new VoteTask().execute();

        // The Comments screen then receives the option just chosen.
        if ("1".equals(getIntent().getStringExtra("openCommentsAfterVote"))) openComments();
    }

    private void openComments() {
        Intent intent = new Intent(getApplicationContext(), Comments.class);
        intent.putExtra("questionId", questionId);
        // Empty when the user has not voted yet.
        intent.putExtra("selectedOption", selectedOption);
        intent.putExtra("questionNumber", questionNumber);
        intent.putExtra("questionOption1", option1);
        intent.putExtra("questionOption2", option2);
        // Forwarded unchanged, and null if this screen did not receive it.
        intent.putExtra("parentCommentIdMention", getIntent().getStringExtra("parentCommentIdMention"));
        intent.putExtra("isOpenedFromZodiacSigns", isFromZodiacSigns);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    // Posts the request to the normal or the zodiac signs backend and returns the parsed reply (Upload uses it too).
    static JSONObject post(boolean zodiacSigns, String page, JSONObject data) throws IOException, JSONException {
        // The page name is appended directly to the base URL read at call time, so a changed
        // AppConfig value applies to the next request.
        HttpClient httpclient = new DefaultHttpClient();
        String url = zodiacSigns ? AppConfig.zodiacSignsUrl : AppConfig.baseUrl;
        HttpPost httppost = new HttpPost(url + page);
        httppost.setEntity(new StringEntity(data.toString(), "utf-8"));
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-type", "application/json");
        InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();
        // Lines are joined without separators, which leaves JSON intact because raw line breaks
        // can only be whitespace between tokens.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        inputStream.close();
        // A reply that is not a JSON object throws JSONException to the caller.
        return new JSONObject(sb.toString());
    }

    class GetQuestionTask extends AsyncTask<String, String, String> {

        /**
         * Read on the main thread after the background step; only 1 shows the question, and
         * anything else shows a toast.
         */
        int resultCode = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("user_id", userId);
                data.accumulate("user_ai", userAi);
                data.accumulate("question_number", questionNumber);
                JSONObject jsonObject = post(isFromZodiacSigns, "a_get_question.php", data);
                resultCode = jsonObject.getInt("result");
                if (resultCode == 1) {
                    questionId = jsonObject.getString("question_id");
                    // The number shown is the one the server returns, replacing the one from the
                    // intent.
                    questionNumber = jsonObject.getString("question_number");
                    option1 = jsonObject.getString("option_1");
                    option2 = jsonObject.getString("option_2");
                    votes1 = jsonObject.getInt("votes_1");
                    votes2 = jsonObject.getInt("votes_2");
                }
            } catch (JSONException | IOException e) {
                // Any failure, including a reply that was only partly read, leads to the error
                // toast.
                resultCode = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (resultCode == 1) {
                // Shown as the localized label, a colon and the number.
                numberView.setText(getString(R.string.question_number) + ": " + questionNumber);
                option1View.setText(option1);
                option2View.setText(option2);
                findViewById(R.id.linearLayoutQuestion).setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the vote and ignores both the reply and any failure; there is no retry, and the local
     * counts are not rolled back.
     */
    class VoteTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("user_id", userId);
                // Carries "option_1" or "option_2", the value that vote set.
                data.accumulate("option_1_or_option_2", selectedOption);
                data.accumulate("question_id", questionId);
                data.accumulate("gender", gender);
                data.accumulate("zodiac_sign", zodiacSign);
                post(isFromZodiacSigns, "a_vote.php", data);
            } catch (JSONException | IOException e) {
            }
            return null;
        }
    }
}
