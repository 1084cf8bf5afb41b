/*
 * Shows the user's chats as a paged list that grows as the user scrolls, with optional ads and an
 * animated loading indicator. onCreate loads ads when Start.showAdDelay is 1, decrypts the stored
 * user id into userAi, and starts the first LoadChatsTask if the network check passes. After that,
 * EndlessScrollListener sets pageNumber and starts another task for each further page. Each task
 * posts userAi and pageNumber as JSON, parses the returned chats and, on the main thread, creates
 * ChatAdapter or appends to it. The adapter draws one row per ChatInfo, and a tap opens Chat with
 * that ChatInfo.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.scottyab.aescrypt.AESCrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import net.solralix.wouldyourather.model.ChatInfo;
import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.ColorPalette;
import net.solralix.wouldyourather.network.MessageDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chats extends ListActivity {

    private SharedPreferences prefs;
    /**
     * Filled in onCreate from the encrypted "uaie" preference. It stays empty when nothing is
     * stored or decryption throws, and it is sent as "user_ai" in every request.
     */
    private String userAi = "";

    private ListView listView;
    /**
     * Page to request. It is 0 for the first load and is overwritten by onLoadMore before each
     * later task starts. onPostExecute also reads it to decide whether an empty result earns a
     * dialog.
     */
    private int pageNumber = 0;
    /**
     * Null until the first successful load, which creates it. Every later successful load appends
     * to it instead.
     */
    private ChatAdapter adapter;

    /**
     * Step of the loading-dots animation, cycling 0 to 4.
     */
    private int dotIndex = 0;

    private String tocgValue = "";

    /**
     * Light font assigned in onCreate. populateNativeAd and getView read it, so both rely on
     * onCreate having run first.
     */
    private Typeface typeface;
    private Typeface secondaryTypeface;

    /**
     * Banner view, assigned only when Start.showAdDelay is 1. The native-ad failure listener
     * relies on it being set.
     */
    private AdView adView;

    private BackgroundCycler backgroundCycler;

    /**
     * Registers each asset view with the NativeAdView so the SDK can attribute clicks and
     * impressions, then fills in the ad's text, button and icon. The headline font is loaded from
     * assets on every call.
     */
    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView textViewAttribution = (TextView) adView.findViewById(R.id.ad_attribution);

        TextView textViewHeadline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView textViewBody = (TextView) adView.findViewById(R.id.ad_body);
        Button buttonCallToAction = (Button) adView.findViewById(R.id.ad_call_to_action);

        Typeface typefaceHeadline = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        textViewAttribution.setTypeface(typeface);
        textViewHeadline.setTypeface(typefaceHeadline);
        textViewBody.setTypeface(typeface);
        buttonCallToAction.setTypeface(typeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Optional assets are hidden when the ad does not provide them.
        if (nativeAd.getBody() == null) {
            // INVISIBLE keeps the body's space in the layout, while a missing icon below uses GONE
            // and collapses.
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

        // Binding happens last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    private void loadNativeAd () {
        // On success the native ad replaces whatever the placeholder holds. On failure the banner
        // is loaded instead, but only when Start.bigComments is 1.
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");

        builder.forNativeAd(nativeAd -> {
            FrameLayout framelayoutPlaceholder = findViewById(R.id.fl_adplaceholder);

            NativeAdView adView = (NativeAdView) getLayoutInflater()
                    .inflate(R.layout.ad_unified_h_b, null);

            populateNativeAd(nativeAd, adView);
            // Clearing first means a repeated load swaps the ad rather than stacking a second one.
            framelayoutPlaceholder.removeAllViews();
            framelayoutPlaceholder.addView(adView);
        });

        // Fall back to the banner when the native ad fails to load.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (Start.bigComments == 1) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    // The listener only reveals the banner once it has content, so an unfilled
                    // banner stays hidden.
                    adView.setAdListener(new AdListener(){
                        @Override
                        public void onAdLoaded () {
                            if (adView.getVisibility() == View.GONE) {
                                adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);

        // No ads load unless Start.showAdDelay is 1. Within that, Start.nComments equal to 1 picks
        // the native ad, otherwise Start.bigComments equal to 1 picks the banner, and when neither
        // is 1 nothing loads.
        if (Start.showAdDelay == 1) {
            adView = (AdView) findViewById(R.id.adView);

            if (Start.nComments == 1) {
                loadNativeAd();
            } else if (Start.bigComments == 1) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener(){
                    @Override
                    public void onAdLoaded () {
                        if (adView.getVisibility() == View.GONE) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        View viewTop = findViewById(R.id.linearLayoutTop);

        prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        // Empty default means no id is stored, and the decrypt below is skipped.
        String uaie = prefs.getString("uaie", "");

        // "tocg" defaults to "0", and only then is backgroundCycler created. onDestroy repeats the
        // same check before calling stop, so both checks must keep reading this field.
        tocgValue = prefs.getString("tocg", "0");

        if (tocgValue.equalsIgnoreCase("0")) {
            backgroundCycler = new BackgroundCycler(viewTop, AppUtils.shuffledGradients());
            backgroundCycler.start();
        }

        if (!uaie.equalsIgnoreCase("")) {
            try {
                userAi = AESCrypt.decrypt("uai", uaie);
            } catch (GeneralSecurityException e) {
                // userAi stays empty when the stored value cannot be decrypted
            }
        }

        ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);

        TextView loadingText1 = findViewById(R.id.textViewLoading1);
        TextView loadingText2 = findViewById(R.id.textViewLoading2);
        TextView loadingText3 = findViewById(R.id.textViewLoading3);
        TextView loadingText4 = findViewById(R.id.textViewLoading4);

        TextView textViewChats = (TextView) findViewById(R.id.textViewChats);

        listView = getListView();

        typeface = AppUtils.getLightFont(getApplicationContext());
        secondaryTypeface = AppUtils.getRegularFont(getApplicationContext());

        loadingText1.setTypeface(typeface);
        loadingText2.setTypeface(typeface);
        loadingText3.setTypeface(typeface);
        loadingText4.setTypeface(typeface);
        
        textViewChats.setTypeface(typeface);

        // Drives the dots every 400 ms. Index 0 clears all four dots and 1 to 4 each add one, so a
        // full cycle is 5 ticks, or 2 s.
        Handler handler = new Handler();
        handler.postDelayed(

                new Runnable() {

                    @Override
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

                        // Rescheduling stops once the activity is destroyed, which ends the loop.
                        if (!isDestroyed()) handler.postDelayed(this, 400);
                    }

                }, 400);

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish runs right after the fade starts, so the fade is seldom fully visible.
                Animation animationFadeIn = AnimationUtils.loadAnimation(
                        getApplicationContext(),R.anim.abc_fade_in);
                imageButtonBack.startAnimation(animationFadeIn);
                finish();
            }
        });

        // Without a network the first page is never requested, and the loading layout stays up
        // because only onPostExecute hides it.
        if (AppUtils.checkNetwork(getApplicationContext())) {
            new LoadChatsTask().execute();
        }

        listView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Written before the task starts, so that task's request carries the new page.
                pageNumber = page;

                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    new LoadChatsTask().execute();
                }
            }

        });

    }

    /**
     * Stops the background cycler that onCreate may have started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same condition as in onCreate, because backgroundCycler exists only when tocgValue is "0".
        if (tocgValue.equalsIgnoreCase("0")) {
            backgroundCycler.stop();
        }
    }

    /**
     * Each task fetches exactly one page. Its outcome is passed through the result and chats
     * fields rather than through the AsyncTask return value.
     */
    class LoadChatsTask extends AsyncTask<String, String, String> {

        ArrayList<ChatInfo> chats = new ArrayList<ChatInfo>();

        /**
         * 1 means the server returned chats. It stays 0 on network or JSON failure. Any other
         * value from the server skips both branches in onPostExecute and only swaps the loading
         * view for the list.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jObject = new JSONObject();
                // Keys are new, so accumulate acts like put. The body looks like
                // {"user_ai":"…","page_number":2}.
                jObject.accumulate("user_ai", userAi);
                jObject.accumulate("page_number", pageNumber);

                StringBuilder sb = new StringBuilder(jObject.toString());

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_chats.php");

                httpPost.setEntity(new StringEntity(sb.toString(), "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                // Lines are joined without separators, which is harmless for JSON.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();

                String json = builder.toString();

                JSONObject response = new JSONObject(json);

                // A missing "result" throws JSONException, so result stays 0.
                result = response.getInt("result");

                if (result == 1) {
                    JSONArray jsonArrayChats = response.getJSONArray("chats");

                    // result is already 1 here. If a later item lacks a field, the exception ends
                    // the loop and the chats parsed so far are still shown.
                    for (int i = 0; i < jsonArrayChats.length(); i++) {
                        JSONObject jsonObjectChat = jsonArrayChats.getJSONObject(i);

                        String chatId = jsonObjectChat.getString("chat_id");
                        // This local shadows the activity's userAi field inside the loop only. The
                        // value sent in the request is not affected.
                        String userAi = jsonObjectChat.getString("user_ai");
                        String userId = jsonObjectChat.getString("user_id");
                        String username = jsonObjectChat.getString("username");
                        int showCountry = jsonObjectChat.getInt("show_country");
                        String countryId = jsonObjectChat.getString("country_id");
                        String countryName = jsonObjectChat.getString("country_name");
                        String countryUrl = jsonObjectChat.getString("country_url");
                        int unopened = jsonObjectChat.getInt("unopened");

                        ChatInfo chatInfo = new ChatInfo(
                                chatId,
                                userAi,
                                userId,
                                username,
                                showCountry,
                                countryId,
                                countryName,
                                countryUrl,
                                unopened);

                        chats.add(chatInfo);
                    }
                }
            } catch (JSONException e) {
                // Failures leave the result at 0
            } catch (IOException e) {
                // Failures leave the result at 0
            }
            // Always null. onPostExecute ignores its parameter and reads this.result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (this.result == 1) {
                // The adapter keeps this task's own list object. Later pages are added to that
                // same list through addChats.
                if (adapter == null) {
                    adapter = new ChatAdapter(Chats.this, chats);
                    setListAdapter(adapter);

                } else {
                    adapter.addChats(chats);
                }
            } else if (this.result == 0) {
                // An empty or failed response only produces a dialog on the first page, so
                // reaching the end of a longer list stays silent.
                if (pageNumber == 0) {
                    if (isFinishing()) {
                        // Avoids showing a dialog on an activity that is already closing.
                        return;
                    }
                    String noChats = getString(R.string.no_chats);
                    String noChatsDescription = getString(R.string.no_chats_description);
                    String ok = getString(R.string.ok);

                    MessageDialog messageDialog = new MessageDialog(Chats.this, noChats, noChatsDescription, ok, false);

                    messageDialog.show();
                }
            }

            // Runs after every completed task, successful or not, and replaces the loading dots
            // with the list.
            if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            }

            if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Backs the list with a growing ArrayList of ChatInfo. Rows are recycled through ViewHolder.
     */
    private class ChatAdapter extends BaseAdapter {
        private ArrayList<ChatInfo> chats;

        Activity activity;

        private ChatAdapter(Activity activity, ArrayList<ChatInfo> chats) {
            super();
            this.activity = activity;
            // Keeps the caller's list itself, not a copy.
            this.chats = chats;

        }

        private class ViewHolder {
            ImageView circleView;

            TextView usernameView;

            LinearLayout containerLayout;

            LinearLayout unopenedLayout;
            TextView unopenedText;
        }

        private void addChats(ArrayList<ChatInfo> chats) {
            if (this.chats == null) {
                this.chats = new ArrayList<ChatInfo>();
            }
            this.chats.addAll(chats);
            // Makes the ListView re-query getCount and redraw with the appended rows.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public Object getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_chat, null);

                holder = new ViewHolder();

                holder.circleView = (ImageView) convertView.findViewById(R.id.viewCircle);

                holder.usernameView = (TextView) convertView.findViewById(R.id.textViewUsername);

                holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutContainer);

                holder.unopenedLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutUnopened);
                holder.unopenedText = (TextView) convertView.findViewById(R.id.textViewUnopened);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ChatInfo chatInfo = chats.get(position);

            // unopened 3 shows the badge reading "3", while 0 hides it.
            holder.unopenedLayout.setVisibility(chatInfo.unopened > 0 ? View.VISIBLE : View.GONE);
            holder.unopenedText.setText(chatInfo.unopened+"");

            holder.usernameView.setTypeface(typeface);
            holder.unopenedText.setTypeface(typeface);

            holder.circleView.setColorFilter(ColorPalette.teal,android.graphics.PorterDuff.Mode.SRC_IN);

            holder.usernameView.setText(chatInfo.username);

            // A final copy is needed for the anonymous listener to capture.
            final ViewHolder clickHolder = holder;
            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animationFadeIn = AnimationUtils.loadAnimation(
                            getApplicationContext(),
                            R.anim.abc_fade_in);

                    clickHolder.containerLayout.startAnimation(animationFadeIn);

                    // Zeroing the count in the model keeps the badge hidden when this row is
                    // rebound later. The server is not told here.
                    chatInfo.unopened = 0;
                    clickHolder.unopenedLayout.setVisibility(View.GONE);

                    Intent intent = new Intent(getApplicationContext(), Chat.class);
                    // Hands the whole ChatInfo to Chat, which requires ChatInfo to be Serializable
                    // or Parcelable for this overload.
                    intent.putExtra("chatInfo", chatInfo);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            return convertView;
        }

    }
}
