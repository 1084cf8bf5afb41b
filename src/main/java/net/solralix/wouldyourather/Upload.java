/*
 * Lets the user enter two option texts and submit them as a new question. The upload button copies
 * both inputs into fields, rejects an empty one with a toast, and starts UploadQuestionTask when
 * the network is up. That task posts them through Question.post; on result 1 it shows a
 * confirmation and closes the screen, otherwise it shows an error.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import net.solralix.wouldyourather.network.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user write a question of two options and upload it as a player's question.
 */
public class Upload extends Activity {

    /**
     * Filled on each upload tap and read by the task's background step.
     */
    private String userId = "", userAi = "", option1 = "", option2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        userId = preferences.getString("u", "");
        userAi = AppUtils.getUserAi(preferences);

        ImageButton btnBack = (ImageButton) findViewById(R.id.imageButtonBack);
        TextView titleView = (TextView) findViewById(R.id.textViewUpload);
        EditText option1Input = (EditText) findViewById(R.id.editTextOption1);
        EditText option2Input = (EditText) findViewById(R.id.editTextOption2);
        Button uploadButton = (Button) findViewById(R.id.buttonUpload);

        titleView.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
        option1Input.setTypeface(AppUtils.getLightFont(getApplicationContext()));
        option2Input.setTypeface(AppUtils.getLightFont(getApplicationContext()));
        uploadButton.setTypeface(AppUtils.getLightFont(getApplicationContext()));

        btnBack.setOnClickListener(v -> {
            btnBack.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
            finish();
        });

        uploadButton.setOnClickListener(v -> {
            uploadButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
            // Read again on every tap, so edits made after a failed upload are sent the next time.
            option1 = option1Input.getText().toString();
            option2 = option2Input.getText().toString();
            // Only fully empty fields are rejected; text of spaces alone passes.
            if (option1.equals("") || option2.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.upload_enter_both_options), Toast.LENGTH_SHORT).show();
            } else if (AppUtils.checkNetwork(getApplicationContext())) {
                new UploadQuestionTask().execute();
            }
        });
    }

    class UploadQuestionTask extends AsyncTask<String, String, String> {

        /**
         * Stays 0 when the request or the parsing fails, which leads to the error toast.
         */
        int resultCode = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.accumulate("user_id", userId);
                data.accumulate("user_ai", userAi);
                data.accumulate("option_1", option1);
                data.accumulate("option_2", option2);
                data.accumulate("language", AppUtils.getSelectedQuestionLanguage(getApplicationContext()));
                // The backend is chosen by this screen's own intent extra, and is the normal one
                // when the extra is absent.
                resultCode = Question.post(getIntent().getBooleanExtra("isOpenedFromZodiacSigns", false), "a_upload_question.php", data).getInt("result");
            } catch (JSONException | IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.upload_question_uploaded), Toast.LENGTH_SHORT).show();
                // Closing returns to the screen that opened this one.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
