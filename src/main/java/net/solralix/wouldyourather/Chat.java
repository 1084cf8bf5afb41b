/*
 * Shows one chat conversation, given as the "chatInfo" intent extra, and lets the user reply to
 * it. onCreate reads the user identifiers from SharedPreferences and sets up ads, an animated top
 * bar and a dot loading animation. It then starts LoadMessagesTask and MarkOpenedTask, which post
 * JSON to endpoints under AppConfig.baseUrl. LoadMessagesTask hands the parsed messages to
 * MessageAdapter. The adapter puts each row on the right or left depending on whether its sender
 * equals userAi. A successful SendMessageTask relaunches the activity with the same ChatInfo, so
 * the list reloads, and onDestroy stops the background cycler under the same condition onCreate
 * used to start it.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

import net.solralix.wouldyourather.model.ChatInfo;
import net.solralix.wouldyourather.model.ChatMessage;
import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.MessageDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields set in onCreate are shared with the inner tasks and the adapter, so userAi and
 * chatInfo must be assigned before any task is executed.
 */
public class Chat extends ListActivity {

    /**
     * These typefaces are assigned after the tasks are launched, but the adapter only reads them
     * once LoadMessagesTask's onPostExecute runs on the main thread. That cannot happen until
     * onCreate has returned, so they are set by then.
     */
    private Typeface lightTypeface, regularTypeface;
    /**
     * Current frame of the loading animation, cycling 0, 1, 2, 3, 4 and back to 0.
     */
    private int loadingStep = 0;
    private SharedPreferences preferences;
    private BackgroundCycler backgroundCycler;
    /**
     * userAi goes into every request body and is compared with each message's sender to decide
     * which side a row is drawn on; userId is only passed to the profile screen for the user's own
     * messages.
     */
    private String userId = "", userAi = "";
    private ImageButton sendButton;
    private MessageAdapter messageAdapter;
    private ChatInfo chatInfo;
    private AdView adView;
    /**
     * Only LoadMessagesTask increments this, when its request or parse fails; its onPostExecute
     * reads it to tell a failed load apart from an empty chat.
     */
    private int errorCount = 0;
    /**
     * Holds the "tocg" preference so that onDestroy can repeat the exact test onCreate used.
     */
    private String gradientSetting = "";

    /** Populate a native ad to display. **/
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        // Registering which child view holds each asset must happen before setNativeAd at the end
        // of this method.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        // Apply custom fonts.
        TextView adAttribution = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView adHeadline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView adBody = (TextView) adView.findViewById(R.id.ad_body);
        Button adCallToAction = (Button) adView.findViewById(R.id.ad_call_to_action);
        // The headline gets Roboto-Regular, loaded from assets here, while attribution, body and
        // call-to-action use the lightTypeface field.
        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        adAttribution.setTypeface(lightTypeface);
        adHeadline.setTypeface(robotoRegular);
        adBody.setTypeface(lightTypeface);
        adCallToAction.setTypeface(lightTypeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body is made INVISIBLE, so it keeps its space in the layout, while a missing
        // icon below uses GONE and collapses.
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
        // Called last, after every asset view has been filled, so the ad view is bound to fully
        // populated children.
        adView.setNativeAd(nativeAd);
    }

    /**
     * The adView field must already be assigned when this runs, because the failure callback loads
     * a banner into it; onCreate assigns it just before calling here.
     */
    private void loadAds() {
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // Each loaded ad is inflated from ad_unified_h_b and placed into fl_adplaceholder.
                FrameLayout nativeAdPlaceholder = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                NativeAdView adView = (NativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified_h_b, null);
                populateAdView(nativeAd, adView);
                // The placeholder is cleared first so it never holds more than one ad view.
                nativeAdPlaceholder.removeAllViews();
                nativeAdPlaceholder.addView(adView);
            }
        });

        AdLoader adLoader = builder.withAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Fall back to the banner ad when the native ad fails to load.
                if(Start.bigComments == 1) {
                    // The banner fallback runs only when Start.bigComments == 1; otherwise a
                    // failed native load leaves no ad on screen.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    // The banner is made visible only once it has actually loaded, so a banner
                    // that never loads stays hidden if it started GONE.
                    AdListener listener = new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (adView.getVisibility() == View.GONE)
                                adView.setVisibility(View.VISIBLE);
                        }
                    };
                    adView.setAdListener(listener);
                }
            }
        }).build();

        // This request starts the native load; the listeners built above decide what is shown on
        // success or failure.
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        final ImageButton backButton = findViewById(R.id.imageButtonBack);
        sendButton = findViewById(R.id.imageButtonSend);
        final TextView loading1 = findViewById(R.id.textViewLoading1);
        final TextView loading2 = findViewById(R.id.textViewLoading2);
        final TextView loading3 = findViewById(R.id.textViewLoading3);
        final TextView loading4 = findViewById(R.id.textViewLoading4);
        TextView usernameTop = findViewById(R.id.textViewUsernameTop);
        final EditText messageInput = findViewById(R.id.editTextMessage);
        getListView();

        // Ads are used only when Start.showAdDelay == 1. Start.nComments == 1 then picks the
        // native ad with the banner fallback; otherwise Start.bigComments == 1 loads the banner
        // directly, and with neither flag no ad is requested.
        if(Start.showAdDelay == 1) {
            adView = findViewById(R.id.adView);
            if (Start.nComments == 1)
                loadAds();
            else if(Start.bigComments == 1) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // As in the fallback path, the banner view is revealed only after a successful
                // load.
                AdListener listener = new AdListener(){
                    @Override
                    public void onAdLoaded() {
                        if(adView.getVisibility() == View.GONE)
                            adView.setVisibility(View.VISIBLE);
                    }
                };
                adView.setAdListener(listener);
            }
        }

        final View topLayout = findViewById(R.id.linearLayoutTop);
        // "tocg" defaults to "0" when absent, and "0" starts the background overlay. It is read
        // once, and onDestroy tests the same value. That keeps start and stop paired, and
        // backgroundCycler is non-null whenever stop is called.
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        // Both identifiers must be read before the tasks below are started, since every request
        // body includes userAi.
        userId = AppUtils.getOrCreateUserId(preferences);
        userAi = AppUtils.getUserAi(preferences);
        gradientSetting = preferences.getString("tocg", "0");

        if (gradientSetting.equalsIgnoreCase("0")) {
            // The cycler starts before the chatInfo check, so it runs even when the activity
            // finishes at once. onDestroy still stops it, because gradientSetting is already set.
            backgroundCycler = new BackgroundCycler(topLayout, AppUtils.shuffledGradients());
            backgroundCycler.start();
        }

        // The early return keeps the rest of onCreate from touching a null chatInfo; finish() then
        // leads to onDestroy.
        chatInfo = (ChatInfo) getIntent().getSerializableExtra("chatInfo");
        if (chatInfo == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // With no network neither task runs, and the loading layout stays visible because only
            // LoadMessagesTask's onPostExecute hides it.
            if (AppUtils.checkNetwork(getApplicationContext())) {
                // AsyncTask.execute() queues tasks on the default serial executor, so the load
                // request is made before the mark-opened request.
                new LoadMessagesTask().execute();
                new MarkOpenedTask().execute();
            }
        }

        usernameTop.setText(chatInfo.username);

        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        loading1.setTypeface(lightTypeface);
        loading2.setTypeface(lightTypeface);
        loading3.setTypeface(lightTypeface);
        loading4.setTypeface(lightTypeface);
        usernameTop.setTypeface(lightTypeface);
        messageInput.setTypeface(lightTypeface);

        // Loading animation
        final Handler handler = new Handler();
        // Ticks every 400 ms through five steps: step 0 blanks all four dots and steps 1 to 4 each
        // add one, so a full cycle takes 5 × 400 = 2000 ms. It keeps running after the list
        // appears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingStep == 0) {
                    loading1.setText("");
                    loading2.setText("");
                    loading3.setText("");
                    loading4.setText("");
                } else if (loadingStep == 1) {
                    loading1.setText("\u2022");
                } else if (loadingStep == 2) {
                    loading2.setText("\u2022");
                } else if (loadingStep == 3) {
                    loading3.setText("\u2022");
                } else if (loadingStep == 4) {
                    loading4.setText("\u2022");
                }

                // After step 4 the counter wraps to 0, so the next tick clears the dots and the
                // fill starts over.
                loadingStep++;
                if (loadingStep > 4)
                    loadingStep = 0;

                // The chain ends once the activity is destroyed, because the runnable simply stops
                // posting itself again.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);
        // End loading animation

        // Back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fade animation is started just before finish(), so it plays during the exit
                // transition.
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(animation);
                finish();
            }
        });

        // Send button
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                sendButton.startAnimation(animation);
                // Input is trimmed first, so a message of only spaces counts as empty and gets the
                // prompt toast instead of being sent.
                String text = messageInput.getText().toString().trim();
                if (text.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.enter_message), Toast.LENGTH_SHORT).show();
                } else {
                    // The field is cleared right after the task is started, before the server has
                    // answered.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new SendMessageTask(text).execute();
                        messageInput.setText("");
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Posts user_ai and chat_id and expects JSON with an int "result". Messages are parsed only
     * when result is 1. A request or parse failure before "result" is read leaves result at 0 and
     * counts in errorCount. A parse error part-way through the array leaves result at 1 with only
     * the messages read so far.
     */
    private class LoadMessagesTask extends AsyncTask<String, String, String> {

        /**
         * Filled on the background thread and read in onPostExecute, which runs on the main thread
         * only after doInBackground has returned.
         */
        ArrayList<ChatMessage> messages = new ArrayList<>();
        /**
         * Stays 0 unless the server's "result" value is read successfully.
         */
        int result = 0;

        protected String doInBackground(String... args) {
            try {

                // On a new JSONObject, accumulate with a fresh key just stores the value, so the
                // body is a flat object such as {"user_ai": ..., "chat_id": ...}.
                JSONObject json = new JSONObject();
                json.accumulate("user_ai", userAi);
                json.accumulate("chat_id", chatInfo.chatId);

                StringBuilder sb = new StringBuilder(json.toString());

                HttpClient hc = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_get_messages.php");

                StringEntity se = new StringEntity(sb.toString(), "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = hc.execute(post);
                InputStream is = response.getEntity().getContent();
                // The whole response is read line by line and joined without line breaks before
                // parsing; the 8 is the reader's buffer size in characters.
                BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                sb = new StringBuilder();
                String s;
                while ((s = in.readLine()) != null)
                    sb.append(s);
                is.close();

                json = new JSONObject(sb.toString());
                // getInt throws JSONException when "result" is missing or not a number; the catch
                // then counts an error and result stays 0.
                result = json.getInt("result");

                if (result == 1) {
                    JSONArray arr = json.getJSONArray("messages");
                    for (int i=0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Every field is read with getString or getInt, so one missing key throws
                        // out of the loop and leaves the messages parsed so far.
                        ChatMessage message = new ChatMessage(obj.getString("message_id"), obj.getString("chat_id"), obj.getInt("question_id"),
                                obj.getString("question_number"), obj.getString("option_1"), obj.getString("option_2"), obj.getInt("shared_question"),
                                obj.getString("text"), obj.getString("time"), obj.getString("user_ai_sender"), obj.getString("user_ai_receiver"));
                        messages.add(message);
                    }
                }

            } catch (JSONException | IOException e) { errorCount++; }
            return null;
        }

        protected void onPostExecute(String dummy) {
            if (result == 1) {
                // The list is shown in the reverse of the order the server sent it.
                Collections.reverse(messages);
                // A new adapter is built on each load; it keeps the same list object, which
                // nothing else changes afterwards.
                messageAdapter = new MessageAdapter(Chat.this, messages);
                setListAdapter(messageAdapter);
            } else if(result == 0) {
                // A failed request also lands here with result 0, but has counted an error, so it
                // gets the error toast instead of the "no messages" dialog of an empty chat.
                if(errorCount == 0) {
                    String message = getString(R.string.no_messages);
                    // An empty chat is reported by the server as result 0, which this dialog
                    // explains to the user.
                    new MessageDialog(Chat.this, message, "", getString(R.string.ok), false).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                }
            }
            // The loading panel is hidden and the list shown whatever the result, so the dot
            // animation is no longer visible after the first load finishes.
            if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE)
                findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the same user_ai and chat_id body as the load task, but to a_set_messages_opened.php.
     * It reads the response and discards it, and has no onPostExecute, so success or failure never
     * reaches the user.
     */
    private class MarkOpenedTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... args) {
            try {

                JSONObject json = new JSONObject();
                json.accumulate("user_ai", userAi);
                json.accumulate("chat_id", chatInfo.chatId);

                StringBuilder sb = new StringBuilder(json.toString());

                HttpClient hc = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_set_messages_opened.php");

                StringEntity se = new StringEntity(sb.toString(), "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = hc.execute(post);
                InputStream is = response.getEntity().getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                sb = new StringBuilder();
                String s;
                // The body is read to the end before the stream is closed, even though its content
                // is not used.
                while ((s = in.readLine()) != null)
                    sb.append(s);
                is.close();
            } catch (JSONException | IOException e) {}
            return null;
        }
    }

    /**
     * Holds the text captured when the send button was tapped; the click handler has already
     * trimmed it and checked that it is not empty.
     */
    class SendMessageTask extends AsyncTask<String, String, String> {

        String text;
        /**
         * Any exception, or a "result" other than 1, leads to the error toast in onPostExecute.
         */
        int result = 0;

        private SendMessageTask(String text) {
            this.text = text;
        }

        protected String doInBackground(String... args) {
            try {

                JSONObject json = new JSONObject();
                json.accumulate("user_ai", userAi);
                json.accumulate("chat_id", chatInfo.chatId);
                // The message body goes with user_ai_receiver taken from chatInfo, so the server
                // is told both ends of the conversation.
                json.accumulate("message_text", text);
                json.accumulate("user_ai_receiver", chatInfo.userAiReceiver);

                StringBuilder sb = new StringBuilder(json.toString());

                HttpClient hc = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_add_message.php");

                StringEntity se = new StringEntity(sb.toString(), "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = hc.execute(post);
                InputStream is = response.getEntity().getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                sb = new StringBuilder();
                String s;
                while ((s = in.readLine()) != null)
                    sb.append(s);
                is.close();

                json = new JSONObject(sb.toString());
                // Only this value is taken from the response; a missing or non-numeric "result"
                // throws and leaves result at 0.
                result = json.getInt("result");

            } catch (JSONException | IOException e) {}
            return null;
        }

        /**
         * On success, the chat reloads by starting a new Chat with the same chatInfo and finishing
         * this one. The new instance reruns onCreate, which reloads the messages and repeats the
         * ad and background setup.
         */
        protected void onPostExecute(String dummy) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.sent), Toast.LENGTH_SHORT).show();

                // Reload activity
                Intent intent = new Intent(getApplicationContext(), Chat.class);
                intent.putExtra("chatInfo", chatInfo);
                startActivity(intent);
                // overridePendingTransition has to follow startActivity so the fade applies to
                // this transition.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds ChatMessage objects to rows built from R.layout.single_message, reading the activity's
     * userAi, chatInfo and typefaces.
     */
    private class MessageAdapter extends BaseAdapter {

        private ArrayList<ChatMessage> messages;
        Activity activity;

        private MessageAdapter(Activity activity, ArrayList<ChatMessage> messages) {
            this.activity = activity;
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();

            ViewHolder viewHolder;

            if (convertView == null) {
                // The holder's view lookups are done once, when a row is first inflated, and
                // stored as the view's tag for later reuse.
                convertView = inflater.inflate(R.layout.single_message, null);

                final ViewHolder holder = new ViewHolder();

                holder.viewSpaceLeftContainer = convertView.findViewById(R.id.viewSpaceLeftContainer);
                holder.viewSpaceRightContainer = convertView.findViewById(R.id.viewSpaceRightContainer);
                holder.usernameView = (TextView) convertView.findViewById(R.id.textViewUsername);
                holder.timeLeftView = (TextView) convertView.findViewById(R.id.textViewTimeLeftSide);
                holder.timeRightView = (TextView) convertView.findViewById(R.id.textViewTimeRightSide);
                holder.sharedQuestionView = (TextView) convertView.findViewById(R.id.textViewSharedQuestion);
                holder.wouldYouRatherView = (TextView) convertView.findViewById(R.id.textViewWouldYouRather);
                holder.option1View = (TextView) convertView.findViewById(R.id.textViewOption1);
                holder.option2View = (TextView) convertView.findViewById(R.id.textViewOption2);
                holder.orButton = (Button) convertView.findViewById(R.id.buttonOr);
                holder.questionContainer = (LinearLayout) convertView.findViewById(R.id.linearLayoutQuestionContainer);
                holder.textLeftView = (TextView) convertView.findViewById(R.id.textViewTextLeft);
                holder.textRightView = (TextView) convertView.findViewById(R.id.textViewTextRight);
                holder.usernameTimeContainer = (LinearLayout) convertView.findViewById(R.id.linearLayoutUsernameTime);

                convertView.setTag(holder);
                viewHolder = holder;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Typefaces are applied on every bind, including for recycled rows.
            viewHolder.usernameView.setTypeface(lightTypeface);
            viewHolder.timeLeftView.setTypeface(lightTypeface);
            viewHolder.timeRightView.setTypeface(lightTypeface);
            viewHolder.sharedQuestionView.setTypeface(lightTypeface);
            viewHolder.wouldYouRatherView.setTypeface(lightTypeface);
            viewHolder.option1View.setTypeface(lightTypeface);
            viewHolder.option2View.setTypeface(lightTypeface);
            viewHolder.orButton.setTypeface(lightTypeface);
            viewHolder.textLeftView.setTypeface(lightTypeface);
            viewHolder.textRightView.setTypeface(lightTypeface);

            // A one-character label is padded with a space on each side, for example "X" becomes "
            // X ". Longer labels leave the button with the text from the layout.
            String orUppercased = getString(R.string.or_uppercased);
            if (orUppercased.length() == 1)
                viewHolder.orButton.setText(" " + getString(R.string.or_uppercased) + " ");

            final ChatMessage message = messages.get(position);
            // For the user's own messages the left spacer, left time and right text view are shown
            // and the header is right-aligned; other people's messages mirror this.
            final boolean isMine = message.userAiSender.equals(userAi);

            viewHolder.viewSpaceLeftContainer.setVisibility(isMine ? View.VISIBLE : View.GONE);
            viewHolder.viewSpaceRightContainer.setVisibility(isMine ? View.GONE : View.VISIBLE);
            // The user's own name comes from Start.username and the other party's from chatInfo,
            // not from the message itself.
            viewHolder.usernameView.setText(isMine ? Start.username : chatInfo.username);
            viewHolder.timeLeftView.setVisibility(isMine ? View.VISIBLE : View.GONE);
            viewHolder.timeRightView.setVisibility(isMine ? View.GONE : View.VISIBLE);
            viewHolder.timeLeftView.setText(message.time);
            viewHolder.timeRightView.setText(message.time);
            viewHolder.usernameTimeContainer.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);
            viewHolder.sharedQuestionView.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);
            viewHolder.sharedQuestionView.setVisibility(message.sharedQuestion == 1 ? View.VISIBLE : View.GONE);
            viewHolder.option1View.setText(message.option1);
            viewHolder.option2View.setText(message.option2);
            // The question block is shown only for a questionId above 0, although the option texts
            // are set on every row.
            viewHolder.questionContainer.setVisibility(message.questionId > 0 ? View.VISIBLE : View.GONE);

            if (isMine) {
                viewHolder.textRightView.setText(message.text);
                // An empty text hides the bubble entirely, so a row can show only the question
                // block.
                viewHolder.textRightView.setVisibility(message.text.equals("") ? View.GONE : View.VISIBLE);
                viewHolder.textLeftView.setVisibility(View.GONE);
            } else {
                viewHolder.textLeftView.setText(message.text);
                viewHolder.textLeftView.setVisibility(message.text.equals("") ? View.GONE : View.VISIBLE);
                viewHolder.textRightView.setVisibility(View.GONE);
            }

            // Listeners are replaced on every bind so that they capture this row's message and not
            // one from an earlier use of the recycled view.
            viewHolder.questionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolder.questionContainer.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
                    Intent intent = new Intent(getApplicationContext(), Question.class);
                    intent.putExtra("questionNumber", message.questionNumber);
                    // The extra is the string "0" for a message with sharedQuestion == 1 and "1"
                    // otherwise.
                    intent.putExtra("hideShareButton", message.sharedQuestion == 1 ? "0" : "1");
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            viewHolder.usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    viewHolder.usernameView.startAnimation(animation);
                    Intent intent = new Intent(getApplicationContext(), Profile.class);
                    // Each profile extra comes from the Start fields for the user's own messages
                    // and from chatInfo for the other user's.
                    intent.putExtra("userIdProfile", isMine ? userId : chatInfo.userId);
                    intent.putExtra("usernameProfile", isMine ? Start.username : chatInfo.username);
                    // showCountry is converted with String.valueOf so the profile screen always
                    // receives a string extra.
                    intent.putExtra("showCountryProfile", String.valueOf(isMine ? Start.showCountry : chatInfo.showCountry));
                    intent.putExtra("countryIdProfile", isMine ? Start.countryId : chatInfo.countryId);
                    intent.putExtra("countryNameProfile", isMine ? Start.countryName : chatInfo.countryName);
                    intent.putExtra("countryUrlProfile", isMine ? Start.countryUrl : chatInfo.countryUrl);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            return convertView;
        }

        /**
         * Caches the child views of one row so that rebinding it needs no further findViewById
         * calls.
         */
        private class ViewHolder {
            View viewSpaceLeftContainer, viewSpaceRightContainer;
            TextView usernameView, timeLeftView, sharedQuestionView, wouldYouRatherView, option1View, option2View,
                    textLeftView, textRightView, timeRightView;
            LinearLayout questionContainer, usernameTimeContainer;
            Button orButton;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tests the same stored value that decided whether onCreate created the cycler, so stop()
        // is only called on a cycler that exists.
        if (gradientSetting.equalsIgnoreCase("0")) {
            backgroundCycler.stop();
        }
    }
}
