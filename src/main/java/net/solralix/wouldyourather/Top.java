/*
 * Shows a leaderboard screen that switches between a top-players list and a top-countries list,
 * both fetched from a web service. onCreate reads the stored user id and encrypted auth id from
 * shared preferences and decrypts the auth id. If either value is empty it closes the screen;
 * otherwise it starts a PlayersTask. Each task posts the auth id as JSON on a background thread
 * and parses the reply into rows of string maps. On the UI thread it then installs a new adapter
 * or appends to the existing one, and swaps the loading panel for the list. The two buttons null
 * both adapter fields before starting the matching task, so each switch builds a fresh adapter.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import com.scottyab.aescrypt.AESCrypt;
import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ListActivity so that getListView and setListAdapter work on the layout's list. Both
 * adapters below are installed through setListAdapter, and the one set last replaces the other.
 */
public class Top extends ListActivity {
    /**
     * Both credentials default to the empty string. onCreate treats an empty value in either one
     * as "not logged in" and finishes the screen. userAuthId is the only value sent in each task's
     * request body.
     */
    private String userId = "";
    private String userAuthId = "";
    private SharedPreferences preferences;
    /**
     * Written only by the loading-indicator runnable on the UI thread, and always reset to 0 after
     * reaching 5, so it stays within 0..4.
     */
    private int dotIndex = 0;
    private AdView adView;
    private ListView listView;
    /**
     * A null adapter field means the next successful task of that kind creates and installs a new
     * adapter. A non-null field makes that task append its rows to the existing adapter instead.
     */
    private PlayersAdapter playersAdapter;
    private CountriesAdapter countriesAdapter;
    /**
     * Read once in onCreate and then reused in onDestroy, so the stop call there is made exactly
     * when the animator was created.
     */
    private String gradientSetting = "";
    private Typeface typeface;
    /**
     * Non-null only when gradientSetting equals "0", ignoring case. It is started in onCreate and
     * stopped in onDestroy.
     */
    private BackgroundCycler gradientAnimator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);
        // The banner is only requested when Start.showAdDelay is 1. In every other case adView
        // stays null and no ad listener is attached.
        if (Start.showAdDelay == 1) {
            adView = (AdView)findViewById(R.id.adView);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner is switched from GONE to VISIBLE only once an ad has arrived. If
                    // loading fails, it keeps whatever visibility the layout gave it.
                    if (adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
        final View linearLayout = findViewById(R.id.linearLayoutTop);
        // The four gradient drawable ids are shuffled in place below and then handed to the
        // BackgroundCycler in this shuffled order.
        final int[] mImageIds = new int[] {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
        Random rnd = new Random();
        // Fisher–Yates shuffle: for i = 3, 2, 1 it swaps slot i with a random slot in 0..i, so
        // every ordering of the four ids is equally likely. For example, with picks 1, 2, 0, the
        // order [a,b,c,d] becomes [a,d,c,b], then [a,d,c,b] again (index equals i), then
        // [d,a,c,b].
        for (int i = mImageIds.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            if (index != i) {
                // Three-step XOR swap with no temporary. For example, x=5 and y=3 go to x=6, y=5,
                // x=3. The index != i guard is required because XOR-ing a slot with itself sets it
                // to 0, which would destroy the drawable id.
                mImageIds[index] ^= mImageIds[i];
                mImageIds[i] ^= mImageIds[index];
                mImageIds[index] ^= mImageIds[i];
            }
        }
        // Missing keys fall back to the given defaults: "" for both credential entries and "0" for
        // the gradient setting. So a fresh install gets the animated background but no
        // credentials.
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        userId = preferences.getString("u", "");
        String userAuthIdEncrypted = preferences.getString("uaie", "");
        gradientSetting = preferences.getString("tocg", "0");
        // Any stored value other than "0" leaves the background as the layout defines it, and
        // gradientAnimator stays null.
        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator = new BackgroundCycler(linearLayout, mImageIds);
            gradientAnimator.start();
        }
        // Decryption is attempted only when an encrypted value is stored. If it throws, the
        // exception is swallowed and userAuthId stays "", which the following check treats the
        // same as a missing login.
        if (!userAuthIdEncrypted.equalsIgnoreCase("")) {
            try {
                userAuthId = AESCrypt.decrypt("uai", userAuthIdEncrypted);
            } catch (GeneralSecurityException exception) {
            }
        }

        // finish() does not return from onCreate. The rest of the method still runs and wires up
        // the views and handlers before the activity closes.
        if (userId.equalsIgnoreCase("") || userAuthId.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            // Connectivity is checked only at this point. When offline, a toast is shown and the
            // loading panel stays up until one of the two buttons is tapped.
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                PlayersTask playersTask = new PlayersTask();
                playersTask.execute();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        final TextView textViewTop = (TextView) findViewById(R.id.textViewTop);
        final TextView textViewLoading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView textViewLoading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView textViewLoading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView textViewLoading4 = (TextView) findViewById(R.id.textViewLoading4);
        final Button buttonPlayers = (Button) findViewById(R.id.buttonPlayers);
        final Button buttonCountries = (Button) findViewById(R.id.buttonCountries);
        listView = getListView();
        // typeface is assigned after the PlayersTask was started above. This still works because
        // onPostExecute, and therefore each adapter's getView, runs on the UI thread only after
        // onCreate has returned.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        textViewTop.setTypeface(typeface);
        buttonPlayers.setTypeface(typeface);
        buttonCountries.setTypeface(typeface);
        textViewTop.setText(getString(R.string.top_players));
        // Loading indicator that ticks every 400 ms. Step 0 clears all four dots and steps 1–4
        // fill one dot each, so a full cycle is five ticks, 2 seconds. The runnable reposts itself
        // and keeps running whichever panel is visible, until the screen is destroyed.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dotIndex == 0) {
                    textViewLoading1.setText("");
                    textViewLoading2.setText("");
                    textViewLoading3.setText("");
                    textViewLoading4.setText("");
                }
                else if (dotIndex == 1) {
                    textViewLoading1.setText("•");
                }
                else if (dotIndex == 2) {
                    textViewLoading2.setText("•");
                }
                else if (dotIndex == 3) {
                    textViewLoading3.setText("•");
                }
                else if (dotIndex == 4) {
                    textViewLoading4.setText("•");
                }
                dotIndex++;
                if (dotIndex > 4) {
                    dotIndex = 0;
                }
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);
        // The fade animation is started on the button right before finish(), so the screen closes
        // whether or not the animation is seen to complete.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(animation);
                finish();
            }
        });
        buttonPlayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the screen to the players state: it shows viewPlayers, hides
                // viewCountries, and brings back the loading panel over a hidden list. This
                // happens before the network check, so when offline the loading panel stays
                // visible.
                if (findViewById(R.id.viewCountries).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.viewCountries).setVisibility(View.GONE);
                }
                if (findViewById(R.id.viewPlayers).getVisibility() == View.GONE) {
                    findViewById(R.id.viewPlayers).setVisibility(View.VISIBLE);
                }
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    // Nulling both fields makes the upcoming PlayersTask install a new
                    // PlayersAdapter rather than append. Tapping the button twice therefore shows
                    // one fresh list, not the old rows followed by the new ones. Nulling
                    // countriesAdapter as well means the next countries load is rebuilt too.
                    playersAdapter = null;
                    countriesAdapter = null;
                    textViewTop.setText(getString(R.string.top_players));
                    PlayersTask playersTask = new PlayersTask();
                    playersTask.execute();
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });
        buttonCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror image of the players handler: it shows viewCountries, hides viewPlayers
                // and restores the loading panel before starting a CountriesTask.
                if (findViewById(R.id.viewCountries).getVisibility() == View.GONE) {
                    findViewById(R.id.viewCountries).setVisibility(View.VISIBLE);
                }
                if (findViewById(R.id.viewPlayers).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.viewPlayers).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    // Same reset as in the players handler, so the CountriesTask creates and
                    // installs a fresh CountriesAdapter.
                    playersAdapter = null;
                    countriesAdapter = null;
                    textViewTop.setText(getString(R.string.top_countries));
                    CountriesTask countriesTask = new CountriesTask();
                    countriesTask.execute();
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by the same test that created the animator in onCreate, because gradientAnimator
        // is null whenever the setting was not "0".
        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator.stop();
        }
    }
    /**
     * One-shot AsyncTask: each execute needs a new instance, which both call sites create. The
     * background step fills result and rows, and onPostExecute reads them on the UI thread, where
     * AsyncTask guarantees the writes are visible.
     */
    class PlayersTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 unless the reply is parsed and its "result" field is read. Only the value 1
         * counts as success; 0 or any other value takes the error path.
         */
        int result = 0;
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        @Override
        protected String doInBackground(String... params) {
            try {
                // The request body is a single JSON object holding the decrypted auth id under
                // "user_ai". On a new object, accumulate behaves like put.
                JSONObject outgoingJsonObject = new JSONObject();
                outgoingJsonObject.accumulate("user_ai", userAuthId);
                String jsonObjectOutgoingString = outgoingJsonObject.toString();
                String webServiceUrl = AppConfig.baseUrl + "a_get_top_players.php";
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webServiceUrl);
                httpPost.setEntity(new StringEntity(jsonObjectOutgoingString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                // Blocking network call on the background thread. A connection failure throws
                // IOException, which leaves result at 0.
                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = null;
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder jsonObjectIncomingStringBuilder = null;
                jsonObjectIncomingStringBuilder = new StringBuilder();
                String line = null;
                // Lines are joined without separators. That is harmless for JSON, because line
                // breaks between tokens are only whitespace.
                while ((line = reader.readLine()) != null) {
                    jsonObjectIncomingStringBuilder.append(line);
                }
                inputStream.close();
                JSONObject jsonObject = null;
                String jsonObjectIncomingString = jsonObjectIncomingStringBuilder.toString();
                jsonObject = new JSONObject(jsonObjectIncomingString);
                // A missing or non-numeric "result" throws JSONException, which is caught below
                // with result still 0.
                result = jsonObject.getInt("result");
                if (result == 1) {
                    JSONArray players = jsonObject.getJSONArray("players");
                    // getString also accepts numeric JSON values and turns them into text. A
                    // missing key throws JSONException, which ends the loop early. If result was
                    // already read as 1, the rows added before that point are still shown.
                    for (int i = 0; i < players.length(); i++) {
                        JSONObject player = players.getJSONObject(i);
                        String number = player.getString("number");
                        String userId = player.getString("user_id");
                        String username = player.getString("username");
                        String gamesWon = player.getString("games_won");
                        String gamesDrawn = player.getString("games_drawn");
                        String gamesLost = player.getString("games_lost");
                        String showCountry = player.getString("show_country");
                        String countryId = player.getString("country_id");
                        String countryName = player.getString("country_name");
                        String countryUrl = player.getString("country_url");
                        // These key names must match the ones PlayersAdapter.getView reads back. A
                        // key written here under a different name would give null there.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("number", number);
                        map.put("user_id", userId);
                        map.put("username", username);
                        map.put("games_won", gamesWon);
                        map.put("games_drawn", gamesDrawn);
                        map.put("games_lost", gamesLost);
                        map.put("show_country", showCountry);
                        map.put("country_id", countryId);
                        map.put("country_name", countryName);
                        map.put("country_url", countryUrl);
                        rows.add(map);

                    }
                }
            }
            catch (JSONException exception) {
            }
            catch (IOException exception) {
            }
            // The return value is unused, because onPostExecute works only from the result and
            // rows fields.
            return null;
        }
        @Override
        protected void onPostExecute(String string) {
            // On failure the loading panel is hidden, the list stays hidden and the error toast is
            // shown.
            if (result == 1) {
                // A new adapter wraps this task's rows list and becomes the list adapter. If an
                // adapter already exists, for example when an earlier PlayersTask completed after
                // the last button reset, these rows are appended after the existing ones.
                if (playersAdapter == null) {
                    playersAdapter = new PlayersAdapter(Top.this, rows);
                    setListAdapter(playersAdapter);
                }
                else {
                    playersAdapter.appendItems(rows);
                }
                // On success the loading panel is hidden and the list shown. The visibility checks
                // only skip setting a value the view already has.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            }
            else {
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Adapter over player rows. items is the list handed in at construction, and appendItems adds
     * to that same list. Rows are drawn from the single_top_players layout with a cached view
     * holder.
     */
    private class PlayersAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<HashMap<String, String>> items;
        private PlayersAdapter(Activity a, ArrayList<HashMap<String, String>> items) {
            activity = a;
            this.items = items;
        }
        /**
         * The null check creates a list if none was given. It then appends and calls
         * notifyDataSetChanged so the ListView redraws with the longer list.
         */
        private void appendItems(ArrayList<HashMap<String, String>> newItems) {
            if (items == null) {
                items = new ArrayList<HashMap<String, String>>();
            }
            items.addAll(newItems);
            notifyDataSetChanged();
        }
        /**
         * Row count is exactly the size of items, so getView positions always fall in 0..size-1.
         */
        public int getCount() {
            return items.size();
        }
        public Object getItem(int position) {
            return items.get(position);
        }
        public long getItemId(int position) {
            return 0;
        }
        /**
         * Binds one player row. Because the ListView recycles row views, every branch below sets
         * each varying property (colors, rank image, flag visibility, click handlers). That way a
         * reused view never keeps a previous row's state.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final PlayerViewHolder viewHolder;
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflation and the findViewById lookups happen only when there is no view to reuse.
            // The holder is stored in the view's tag and read back on later calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_top_players, null);
                viewHolder = new PlayerViewHolder();
                viewHolder.numberText = (TextView) convertView.findViewById(R.id.textViewNumber);
                viewHolder.usernameText = (TextView) convertView.findViewById(R.id.textViewUsername);
                viewHolder.wonLabel = (TextView) convertView.findViewById(R.id.textViewWon);
                viewHolder.wonText = (TextView) convertView.findViewById(R.id.textViewWonNumber);
                viewHolder.drawnLabel = (TextView) convertView.findViewById(R.id.textViewDrawn);
                viewHolder.drawnText = (TextView) convertView.findViewById(R.id.textViewDrawnNumber);
                viewHolder.lostLabel = (TextView) convertView.findViewById(R.id.textViewLost);
                viewHolder.lostText = (TextView) convertView.findViewById(R.id.textViewLostNumber);
                viewHolder.rankImage = (ImageView) convertView.findViewById(R.id.imageViewRank);
                viewHolder.countryImage = (ImageView) convertView.findViewById(R.id.imageViewCountry);
                viewHolder.dividerView = (View) convertView.findViewById(R.id.viewDivider);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PlayerViewHolder) convertView.getTag();
            }
            // Every text view in the row gets the shared Roboto Light typeface that onCreate
            // loaded from the assets.
            viewHolder.numberText.setTypeface(typeface);
            viewHolder.usernameText.setTypeface(typeface);
            viewHolder.wonLabel.setTypeface(typeface);
            viewHolder.wonText.setTypeface(typeface);
            viewHolder.drawnLabel.setTypeface(typeface);
            viewHolder.drawnText.setTypeface(typeface);
            viewHolder.lostLabel.setTypeface(typeface);
            viewHolder.lostText.setTypeface(typeface);
            // number must be a decimal integer string, or parseInt throws NumberFormatException
            // while the row is drawn. It drives both the "N." label and the rank styling.
            final int number = Integer.parseInt(items.get(position).get("number"));
            final String userId = items.get(position).get("user_id");
            final String username = items.get(position).get("username");
            String gamesWon = items.get(position).get("games_won");
            String gamesDrawn = items.get(position).get("games_drawn");
            String gamesLost = items.get(position).get("games_lost");
            final String showCountry = items.get(position).get("show_country");
            final String countryId = items.get(position).get("country_id");
            final String countryName = items.get(position).get("country_name");
            final String countryUrl = items.get(position).get("country_url");
            viewHolder.numberText.setTypeface(typeface);
            viewHolder.usernameText.setTypeface(typeface);
            viewHolder.wonText.setTypeface(typeface);
            viewHolder.drawnText.setTypeface(typeface);
            viewHolder.lostText.setTypeface(typeface);
            viewHolder.numberText.setText(number + ".");
            viewHolder.usernameText.setText(username);
            viewHolder.wonText.setText(gamesWon);
            viewHolder.drawnText.setText(gamesDrawn);
            viewHolder.lostText.setText(gamesLost);
            // The row whose username matches Start.username, ignoring case, gets the highlight
            // color. Every other row is reset to the default color so recycled views don't stay
            // highlighted.
            if (!username.equalsIgnoreCase(Start.username)) {
                viewHolder.usernameText.setTextColor(Color.parseColor("#505050"));
            }
            else {
                viewHolder.usernameText.setTextColor(Color.parseColor("#4CAF50"));
            }
            // Ranks 1, 2 and 3 each set their own medal image, divider color and number color, and
            // make the rank image visible. For example, number 2 gets the silver drawable.
            if (number == 1) {
                viewHolder.rankImage.setImageResource(R.drawable.gold);
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#ffd700"));
                viewHolder.numberText.setTextColor(Color.parseColor("#f4b904"));
                if (viewHolder.rankImage.getVisibility() == View.GONE) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                }
            }
            else if (number == 2) {
                viewHolder.rankImage.setImageResource(R.drawable.silver);
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#aaaaaa"));
                viewHolder.numberText.setTextColor(Color.parseColor("#9c9c9c"));
                if (viewHolder.rankImage.getVisibility() == View.GONE) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                }
            }
            else if (number == 3) {
                viewHolder.rankImage.setImageResource(R.drawable.bronze);
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#965a38"));
                viewHolder.numberText.setTextColor(Color.parseColor("#824f32"));
                if (viewHolder.rankImage.getVisibility() == View.GONE) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Any rank other than 1–3 resets the divider and number colors and hides the rank
                // image. This way a view first used for rank 1 and then recycled for rank 7 loses
                // its medal.
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#E0E0E0"));
                viewHolder.numberText.setTextColor(Color.parseColor("#505050"));
                if (viewHolder.rankImage.getVisibility() == View.VISIBLE) {
                    viewHolder.rankImage.setVisibility(View.GONE);
                }
            }
            // The flag is shown only when show_country is "1" and country_id is not "0". Picasso
            // shows the placeholder while it loads the image from country_url. Otherwise the flag
            // view is hidden.
            if (showCountry.equalsIgnoreCase("1") && !countryId.equalsIgnoreCase("0")) {
                Picasso.with(getApplicationContext())
                        .load(countryUrl)
                        .placeholder(R.drawable.placeholder_small)
                        .into(viewHolder.countryImage);
                if (viewHolder.countryImage.getVisibility() == View.GONE) {
                    viewHolder.countryImage.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewHolder.countryImage.getVisibility() == View.VISIBLE) {
                    viewHolder.countryImage.setVisibility(View.GONE);
                }
            }
            // The listeners are replaced on every bind so that they capture this row's values, not
            // those of the row the view last showed.
            viewHolder.usernameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    viewHolder.usernameText.startAnimation(animation);
                    // Opens Profile with the tapped player's id, name and country fields as
                    // extras, each under a key ending in "Profile". The fade transition replaces
                    // the default activity animation.
                    Intent intent = new Intent(getApplicationContext(), Profile.class);
                    intent.putExtra("userIdProfile", userId);
                    intent.putExtra("usernameProfile", username);
                    intent.putExtra("showCountryProfile", showCountry);
                    intent.putExtra("countryIdProfile", countryId);
                    intent.putExtra("countryNameProfile", countryName);
                    intent.putExtra("countryUrlProfile", countryUrl);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });
            viewHolder.countryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    viewHolder.countryImage.startAnimation(animation);
                    // Tapping the flag shows the country name from this row in a short toast.
                    Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
                }
            });
            return convertView;
        }
        /**
         * Caches the row's child views so that recycled rows skip the findViewById lookups. It is
         * stored in the row view's tag.
         */
        private class PlayerViewHolder {
            TextView numberText;
            TextView usernameText;
            TextView wonLabel;
            TextView wonText;
            TextView drawnLabel;
            TextView drawnText;
            TextView lostLabel;
            TextView lostText;
            ImageView rankImage;
            ImageView countryImage;
            View dividerView;
        }
    }
    /**
     * Same request, parsing and success flow as PlayersTask. The differences are the
     * a_get_top_countries.php endpoint, the "countries" array, and six fields per row.
     */
    class CountriesTask extends AsyncTask<String, String, String> {
        int result = 0;
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject outgoingJsonObject = new JSONObject();
                outgoingJsonObject.accumulate("user_ai", userAuthId);
                String jsonObjectOutgoingString = outgoingJsonObject.toString();
                String webServiceUrl = AppConfig.baseUrl + "a_get_top_countries.php";
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webServiceUrl);
                httpPost.setEntity(new StringEntity(jsonObjectOutgoingString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = null;
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder jsonObjectIncomingStringBuilder = null;
                jsonObjectIncomingStringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    jsonObjectIncomingStringBuilder.append(line);
                }
                inputStream.close();
                JSONObject jsonObject = null;
                String jsonObjectIncomingString = jsonObjectIncomingStringBuilder.toString();
                jsonObject = new JSONObject(jsonObjectIncomingString);
                result = jsonObject.getInt("result");
                if (result == 1) {
                    // Each element must have number, name, url, games_won, games_drawn and
                    // games_lost. A missing key throws JSONException and stops the loop with the
                    // earlier rows kept.
                    JSONArray countries = jsonObject.getJSONArray("countries");
                    for (int i = 0; i < countries.length(); i ++) {
                        JSONObject country = countries.getJSONObject(i);
                        String number = country.getString("number");
                        String name = country.getString("name");
                        String url = country.getString("url");
                        String gamesWon = country.getString("games_won");
                        String gamesDrawn = country.getString("games_drawn");
                        String gamesLost = country.getString("games_lost");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("number", number);
                        map.put("name", name);
                        map.put("url", url);
                        map.put("games_won", gamesWon);
                        map.put("games_drawn", gamesDrawn);
                        map.put("games_lost", gamesLost);
                        rows.add(map);
                    }
                }
            }
            catch (JSONException exception) {
            }
            catch (IOException exception) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(String string) {
            if (result == 1) {
                // As in PlayersTask, a null field creates and installs a new CountriesAdapter, and
                // an existing one has these rows appended.
                if (countriesAdapter == null) {
                    countriesAdapter = new CountriesAdapter(Top.this, rows);
                    setListAdapter(countriesAdapter);
                }
                else {
                    countriesAdapter.appendItems(rows);
                }
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            }
            else {
                // Failure leaves the previous list and its visibility unchanged. It only removes
                // the loading panel and shows the retry toast.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Adapter over country rows. It is built and updated the same way as PlayersAdapter, but uses
     * the single_top_countries layout and has no click handlers.
     */
    private class CountriesAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<HashMap<String, String>> items;
        private CountriesAdapter(Activity a, ArrayList<HashMap<String, String>> items) {
            activity = a;
            this.items = items;
        }
        /**
         * Same append contract as PlayersAdapter: create the list if it is null, add the rows,
         * then notify the ListView.
         */
        private void appendItems(ArrayList<HashMap<String, String>> newItems) {
            if (items == null) {
                items = new ArrayList<HashMap<String, String>>();
            }
            items.addAll(newItems);
            notifyDataSetChanged();
        }
        public int getCount() {
            return items.size();
        }
        public Object getItem(int position) {
            return items.get(position);
        }
        public long getItemId(int position) {
            return 0;
        }
        /**
         * Binds one country row. As with players, each varying property is set on every call
         * because row views are recycled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final CountryViewHolder viewHolder;
            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_top_countries, null);
                viewHolder = new CountryViewHolder();
                viewHolder.numberText = (TextView) convertView.findViewById(R.id.textViewNumber);
                viewHolder.countryText = (TextView) convertView.findViewById(R.id.textViewCountry);
                viewHolder.wonLabel = (TextView) convertView.findViewById(R.id.textViewWon);
                viewHolder.wonText = (TextView) convertView.findViewById(R.id.textViewWonNumber);
                viewHolder.drawnLabel = (TextView) convertView.findViewById(R.id.textViewDrawn);
                viewHolder.drawnText = (TextView) convertView.findViewById(R.id.textViewDrawnNumber);
                viewHolder.lostLabel = (TextView) convertView.findViewById(R.id.textViewLost);
                viewHolder.lostText = (TextView) convertView.findViewById(R.id.textViewLostNumber);
                viewHolder.rankImage = (ImageView) convertView.findViewById(R.id.imageViewRank);
                viewHolder.countryImage = (ImageView) convertView.findViewById(R.id.imageViewCountry);
                viewHolder.dividerView = (View) convertView.findViewById(R.id.viewDivider);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (CountryViewHolder) convertView.getTag();
            }
            viewHolder.numberText.setTypeface(typeface);
            viewHolder.countryText.setTypeface(typeface);
            viewHolder.wonLabel.setTypeface(typeface);
            viewHolder.wonText.setTypeface(typeface);
            viewHolder.drawnLabel.setTypeface(typeface);
            viewHolder.drawnText.setTypeface(typeface);
            viewHolder.lostLabel.setTypeface(typeface);
            viewHolder.lostText.setTypeface(typeface);
            // The same parseInt precondition as for players: a non-integer "number" throws while
            // the row is drawn.
            int number = Integer.parseInt(items.get(position).get("number"));
            String name = items.get(position).get("name");
            String url = items.get(position).get("url");
            String gamesWon = items.get(position).get("games_won");
            String gamesDrawn = items.get(position).get("games_drawn");
            String gamesLost = items.get(position).get("games_lost");
            viewHolder.numberText.setTypeface(typeface);
            viewHolder.countryText.setTypeface(typeface);
            viewHolder.wonText.setTypeface(typeface);
            viewHolder.drawnText.setTypeface(typeface);
            viewHolder.lostText.setTypeface(typeface);
            viewHolder.numberText.setText(number + ".");
            viewHolder.countryText.setText(name);
            viewHolder.wonText.setText(gamesWon);
            viewHolder.drawnText.setText(gamesDrawn);
            viewHolder.lostText.setText(gamesLost);
            // Highlights the row whose name matches Start.countryName, ignoring case, and resets
            // every other row to the default color.
            if (!name.equalsIgnoreCase(Start.countryName)) {
                viewHolder.countryText.setTextColor(Color.parseColor("#505050"));
            }
            else {
                viewHolder.countryText.setTextColor(Color.parseColor("#4CAF50"));
            }
            // Unlike player rows, the flag is always loaded here, with the placeholder shown until
            // Picasso delivers the image from the row's url.
            Picasso.with(getApplicationContext())
                    .load(url)
                    .placeholder(R.drawable.placeholder_small)
                    .into(viewHolder.countryImage);
            // Same rank styling as the players list: ranks 1–3 get a medal, divider color and
            // number color, and the rank image is made visible.
            if (number == 1) {
                viewHolder.rankImage.setImageResource(R.drawable.gold);
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#ffd700"));
                viewHolder.numberText.setTextColor(Color.parseColor("#f4b904"));
                if (viewHolder.rankImage.getVisibility() == View.GONE) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                }
            }
            else if (number == 2) {
                viewHolder.rankImage.setImageResource(R.drawable.silver);
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#aaaaaa"));
                viewHolder.numberText.setTextColor(Color.parseColor("#9c9c9c"));
                if (viewHolder.rankImage.getVisibility() == View.GONE) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                }
            }
            else if (number == 3) {
                viewHolder.rankImage.setImageResource(R.drawable.bronze);
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#965a38"));
                viewHolder.numberText.setTextColor(Color.parseColor("#824f32"));
                if (viewHolder.rankImage.getVisibility() == View.GONE) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Ranks beyond 3 reset the colors and hide the rank image, so recycled views don't
                // keep a medal.
                viewHolder.dividerView.setBackgroundColor(Color.parseColor("#E0E0E0"));
                viewHolder.numberText.setTextColor(Color.parseColor("#505050"));
                if (viewHolder.rankImage.getVisibility() == View.VISIBLE) {
                    viewHolder.rankImage.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
        /**
         * View cache for a country row, stored in the row view's tag. It has the same fields as
         * PlayerViewHolder, except that countryText takes the place of usernameText.
         */
        private class CountryViewHolder {
            TextView numberText;
            TextView countryText;
            TextView wonLabel;
            TextView wonText;
            TextView drawnLabel;
            TextView drawnText;
            TextView lostLabel;
            TextView lostText;
            ImageView rankImage;
            ImageView countryImage;
            View dividerView;
        }
    }
}
