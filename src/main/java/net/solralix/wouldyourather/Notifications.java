/*
 * Shows the user's mention notifications as a tappable list. On create it reads a stored user id
 * and decrypts a stored user key from shared preferences, and if either is missing it shows an
 * error and closes. MentionsFetchTask posts the key as JSON to the server, turns each returned
 * item into a string map, and on the main thread hands the list to NotificationAdapter, or shows a
 * one-time dialog when the result code is not 1. Tapping a row starts MentionOpenTask to mark that
 * mention opened and opens Question at the mentioned comment, while a dot animation and an
 * optional gradient cycle run on the UI thread.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.MessageDialog;

import com.scottyab.aescrypt.AESCrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends ListActivity {
    /**
     * Read from preference key "u"; an empty value makes onCreate show an error and finish.
     */
    private String userId = "";
    /**
     * Decrypted from preference key "uaie"; stays empty if that key is absent or decryption
     * throws, and is the identifier sent in both server requests.
     */
    private String userAi = "";
    private SharedPreferences preferences;
    private NotificationAdapter adapter;
    private ListView listView;
    private AdView adView;
    private Typeface lightTypeface;
    private Typeface regularTypeface;
    /**
     * Current step of the loading-dot animation, from 0 to 4, where 0 clears every dot.
     */
    private int loadingDotStep = 0;
    private BackgroundCycler gradientCycler;
    /**
     * Preference "tocg"; only "0" (ignoring case) creates and starts gradientCycler, and onDestroy
     * checks the same value before stopping it, because the cycler is null for any other setting.
     */
    private String cycleSetting = "";
    /**
     * Set once the empty-result dialog has been shown, so later fetches started from onResume do
     * not show it again.
     */
    private Boolean noNotificationsShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);

        // Creating the banner ad.
        if(Start.showAdDelay == 1) {
            // define adView
            adView = (AdView) this.findViewById(R.id.adView);

            // make request
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();
            // Start loading the ad.
            adView.loadAd(adRequest);

            // set ad listener to show the ad view
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner stays hidden until an ad actually loads; when showAdDelay is not
                    // 1, no ad is requested at all.
                    if(adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Background gradient
        View v = (View) findViewById(R.id.linearLayoutTop);
        int gradientResourceArray[] = { R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4 };

        // randomize
        Random rgen = new Random();
        // Fisher–Yates shuffle: walking i down from the last slot, each slot swaps with a random
        // slot at or below it, so each order of the four gradients is equally likely.
        for (int i = gradientResourceArray.length - 1; i > 0; i--) {
            int index = rgen.nextInt(i + 1);
            // The XOR swap needs two distinct slots: with index equal to i the first step would
            // give x ^ x = 0, for example 5 ^ 5 = 0, and the resource id would be lost.
            if (index != i){
                gradientResourceArray[index] ^= gradientResourceArray[i];
                gradientResourceArray[i] ^= gradientResourceArray[index];
                gradientResourceArray[index] ^= gradientResourceArray[i];
            }
        }

        // fetch data
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        userId = preferences.getString("u", "");
        String encUserAi = preferences.getString("uaie", "");
        // Defaults to "0", so the cycle runs unless another value has been stored.
        cycleSetting = preferences.getString("tocg", "0");

        // color cycle
        if(cycleSetting.equalsIgnoreCase("0")) {
            // The cycler receives the top layout view and the shuffled resource ids.
            gradientCycler = new BackgroundCycler(v, gradientResourceArray);
            gradientCycler.start();
        }

        // decrypt userAi
        if (!encUserAi.equalsIgnoreCase("")) {
            try {
                // A GeneralSecurityException leaves userAi empty, which the check below treats the
                // same as a missing key.
                userAi = AESCrypt.decrypt(
                        "uai", encUserAi);
            } catch (GeneralSecurityException e) {
            }
        }

        // Both values are needed for the server requests; without them the screen shows an error
        // and calls finish, though the rest of onCreate still runs and sets up the views.
        if (userId.equalsIgnoreCase("") || userAi.equalsIgnoreCase("")) {
            // fail safe
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();

            // close view + return to previous view
            finish();
        } else {
            // onResume also starts a fetch after onCreate, so on first display two fetch tasks can
            // run, and each replaces the list adapter when its result code is 1.
            if(AppUtils.isNetworkAvailable(getApplicationContext())) {
                new MentionsFetchTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }

        // back button action
        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);

        // loading animation // - - -
        final TextView topText = (TextView) findViewById(R.id.textViewTop);
        final TextView loadingTextView1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingTextView2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingTextView3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingTextView4 = (TextView) findViewById(R.id.textViewLoading4);

        // activity // - - -
        listView = getListView();

        // text style
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        topText.setTypeface(lightTypeface);

        // The Handler is created on the main thread, so every dot update it posts runs on the UI
        // thread.
        final Handler loadingHandler = new Handler();
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // One tick every 400 ms: step 0 clears all four dots and steps 1 to 4 fill them
                // left to right, so a full cycle takes five ticks, or 2 seconds.
                if(loadingDotStep == 0) {
                    loadingTextView1.setText("");
                    loadingTextView2.setText("");
                    loadingTextView3.setText("");
                    loadingTextView4.setText("");
                } else if(loadingDotStep == 1) {
                    loadingTextView1.setText("•");
                } else if(loadingDotStep == 2) {
                    loadingTextView2.setText("•");
                } else if(loadingDotStep == 3) {
                    loadingTextView3.setText("•");
                } else if(loadingDotStep == 4) {
                    loadingTextView4.setText("•");
                }
                loadingDotStep++;
                if(loadingDotStep > 4) {
                    loadingDotStep = 0;
                }
                // The runnable reposts itself, so the animation keeps going until the screen
                // is destroyed.
                if (!isDestroyed()) loadingHandler.postDelayed(this, 400);
            }
        }, 400);

        // on click actions // - - -
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // click effect
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                // The fade animation starts, but finish follows right away in the same click.
                backButton.startAnimation(fadeInAnimation);

                // function: back
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop gradient cycle
        if(cycleSetting.equalsIgnoreCase("0")) {
            // Guarded by the same setting as in onCreate, since gradientCycler is only created
            // when the setting is "0".
            gradientCycler.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the screen returns to the foreground, for example after Question closes,
        // so the list is rebuilt from the server's current answer.
        if(AppUtils.isNetworkAvailable(getApplicationContext())) {
            new MentionsFetchTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Results are kept in fields rather than in the String result: doInBackground fills data and
     * resultInt off the main thread, and onPostExecute reads them on it.
     */
    class MentionsFetchTask extends AsyncTask<String, String, String> {
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        /**
         * Stays 0 when the request or parsing throws before "result" is read, and onPostExecute
         * then acts as if there were no notifications.
         */
        int resultInt = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject postObject = new JSONObject();
                // The request body is a one-field JSON object of the form {"user_ai": key}.
                postObject.accumulate("user_ai", userAi);

                // convert JSONObject to JSON to String
                String json = postObject.toString();

                StringBuilder jsonStringBuilder = new StringBuilder(json);
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_mentions.php");

                StringEntity stringEntity = new StringEntity(jsonStringBuilder.toString(), "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                // Lines are appended without separators, which does not change the JSON value.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                // Only result 1 is read as carrying a "data" array; any other code leaves data
                // empty.
                resultInt = jsonObject.getInt("result");
                if(resultInt == 1) {
                    JSONArray notifications = jsonObject.getJSONArray("data");
                    // Each entry becomes a map of string fields; getString throws when a field is
                    // absent, which ends the loop and keeps the entries added so far, while
                    // resultInt is already 1.
                    for(int index = 0; index < notifications.length(); index++) {
                        JSONObject notification = notifications.getJSONObject(index);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("mention_id", notification.getString("mention_id"));
                        map.put("question_number", notification.getString("question_number"));
                        map.put("comment_id", notification.getString("comment_id"));
                        map.put("parent_comment_id", notification.getString("parent_comment_id"));
                        map.put("user_ai_posted", notification.getString("user_ai_posted"));
                        map.put("username_posted", notification.getString("username_posted"));
                        map.put("opened", notification.getString("opened"));
                        map.put("mention_text", notification.getString("mention_text"));
                        map.put("time", notification.getString("time"));

                        data.add(map);
                    }
                }
            } catch (JSONException | IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A new adapter is built on every successful fetch, so repeated fetches replace the
            // list instead of appending to it.
            if(resultInt == 1) {
                // adapter
                adapter = new NotificationAdapter(Notifications.this, data);
                setListAdapter(adapter);
            } else {
                if(!noNotificationsShown) {
                    noNotificationsShown = true;

                    // A dialog cannot be shown on a finishing activity, so the method returns here
                    // and leaves the loading layout as it is.
                    if(isFinishing()) {
                        return;
                    }

                    String message_title = getString(R.string.no_notifications);
                    String message_description = getString(R.string.no_notifications_description);
                    String button_ok = getString(R.string.ok);
                    MessageDialog messageDialog = new MessageDialog(Notifications.this, message_title, message_description, button_ok, false);
                    messageDialog.show();
                }
            }

            // hide loading
            if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                // In every other case the loading dots are hidden and the list layout is shown,
                // even when the list is empty.
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            }

            // show list view
            if(findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts user_ai and mention_id and closes the response stream without reading it; nothing runs
     * on completion, so a row's circle only changes after a later fetch sets "opened" to "1".
     */
    class MentionOpenTask extends AsyncTask<String, String, String> {
        String mentionId = "";

        private MentionOpenTask(String mentionIdParam) {
            mentionId = mentionIdParam;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                JSONObject postObject = new JSONObject();
                postObject.accumulate("user_ai", userAi);
                postObject.accumulate("mention_id", mentionId);

                // convert JSONObject to JSON to String
                String json = postObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_opened_mention.php");

                StringEntity stringEntity = new StringEntity(json, "utf-8");
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                // The response body is never parsed, so the server's answer has no effect here.
                inputStream.close();
            } catch (JSONException | IOException e) {
            }

            return null;
        }
    }

    /**
     * Wraps the list built by the fetch task; each row reads mention_text, time, opened and ids
     * from the map at its position.
     */
    private class NotificationAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, String>> mentions;

        private NotificationAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            mentions = d;
        }

        @Override
        public int getCount() {
            return mentions.size();
        }

        @Override
        public Object getItem(int i) {
            return mentions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; rows are identified only by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            final NotificationAdapter.ViewHolder viewHolder;

            LayoutInflater inflater = activity.getLayoutInflater();

            // Holder pattern: a new cell is inflated and its child views looked up once, then
            // stored as the tag so recycled cells reuse them.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.mention_cell, null);

                viewHolder = new NotificationAdapter.ViewHolder();
                viewHolder.circleView = (View) vi.findViewById(R.id.circleNotificationView);
                viewHolder.messageText = (TextView) vi.findViewById(R.id.textViewNotification);
                viewHolder.timeText = (TextView) vi.findViewById(R.id.textViewTime);
                viewHolder.container = (LinearLayout) vi.findViewById(R.id.linearLayoutContainer);

                vi.setTag(viewHolder);
            } else {
                viewHolder = (NotificationAdapter.ViewHolder) convertView.getTag();
            }

            // text style
            viewHolder.messageText.setTypeface(lightTypeface);
            // The typeface is set on every bind, for new and recycled cells alike.
            viewHolder.timeText.setTypeface(lightTypeface);

            viewHolder.messageText.setText(mentions.get(position).get("mention_text"));
            viewHolder.timeText.setText(mentions.get(position).get("time"));

            // Circle for opened and not-opened state.
            if(mentions.get(position).get("opened").equals("1")) {
                if(viewHolder.circleView.getVisibility() == View.VISIBLE) {
                    viewHolder.circleView.setVisibility(View.INVISIBLE);
                }
            } else {
                if(viewHolder.circleView.getVisibility() == View.INVISIBLE) {
                    viewHolder.circleView.setVisibility(View.VISIBLE);
                }
            }

            // item container click action.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                // The listener is replaced on every bind, so a recycled cell always uses the
                // position it was last bound to.
                @Override
                public void onClick(View v) {
                    // Set mention to opened server side.
                    new MentionOpenTask(mentions.get(position).get("mention_id")).execute();

                    // Open question at the comment position.
                    Intent intent = new Intent(getApplicationContext(), Question.class);

                    // explicit intent
                    intent.putExtra("questionNumber", mentions.get(position).get("question_number"));
                    // Ids are passed as the strings taken from the server response, and
                    // openCommentsAfterVote is the string "1".
                    intent.putExtra("commentIdMention", mentions.get(position).get("comment_id"));
                    intent.putExtra("parentCommentIdMention", mentions.get(position).get("parent_comment_id"));
                    intent.putExtra("openCommentsAfterVote", "1");

                    startActivity(intent);
                    // Both screens fade during the switch to Question.
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            return vi;
        }

        /**
         * Holds a cell's child views so getView does not look them up again on each bind.
         */
        private class ViewHolder {
            View circleView;
            TextView messageText;
            TextView timeText;
            LinearLayout container;
        }
    }
}
