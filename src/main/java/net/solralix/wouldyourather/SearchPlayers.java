/*
 * Lets the user find opponents by username and an optional country, page through the server's
 * results, and start one of three game modes against a player or open their profile. onCreate
 * reads the stored identity, wires the buttons and starts the first PlayersSearchTask; search taps
 * and scrolling start more tasks, whose parsed rows reach PlayersAdapter on the UI thread. The
 * click handlers and the tasks share searchUsername, pageNumber, selectedCountryId and
 * searchNumber, and searchNumber lets a finished task see that a newer search replaced it.
 * CountriesLoadTask fetches the country list once, and CountriesDialog reuses it after that.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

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
 * As a ListActivity it finds the list view with the framework's list id in search_players;
 * getListView and setListAdapter below both work on that list.
 */
public class SearchPlayers extends ListActivity {

    private SharedPreferences prefs;
    private BackgroundCycler gradientAnimator;
    private ListView listView;
    private Typeface lightTypeface;
    private Typeface regularTypeface;
    /**
     * Null until the first page of a search arrives. onPostExecute creates it then and appends to
     * it for later pages, and the search button sets it back to null.
     */
    private PlayersAdapter playersAdapter;
    /**
     * Step of the loading-dots cycle, from 0 to 4. Step 0 clears all four dots, and steps 1 to 4
     * each fill one more.
     */
    private int dotIndex = 0;
    private String userId = "";
    private String userAi = "";
    /**
     * Trimmed text from the username box, captured on each search tap. Every PlayersSearchTask
     * reads it, including page loads started by scrolling, so later pages keep the same query.
     */
    private String searchUsername = "";
    /**
     * Page sent to the server. It is 0 for a new search and takes the scroll listener's page for
     * more results. onPostExecute reads it again to decide whether an empty reply means no players
     * at all.
     */
    private int pageNumber = 0;
    /**
     * Generation counter for searches, raised on each search tap. Each PlayersSearchTask copies it
     * when constructed and drops its results if the counter has moved on by the time they arrive.
     */
    private int searchNumber = 0;
    /**
     * Only "0" starts the background animator. onDestroy checks the same value, so it stops the
     * animator only when one was created.
     */
    private String gradientSetting = "";
    /**
     * Filled by CountriesLoadTask on its background thread; each map holds country_id, name and
     * url. Null until the first load reaches the countries array.
     */
    private ArrayList<HashMap<String, String>> countries;
    /**
     * Set only after a load with result 1. After that, a tap on the header flag opens the dialog
     * without another request.
     */
    private boolean countriesLoaded = false;
    private CountryAdapter countriesAdapter;
    /**
     * Country filter sent with every search request. It stays "0" until a row in the countries
     * dialog is tapped.
     */
    private String selectedCountryId = "0";
    /**
     * Header flag that opens the country picker and shows the chosen country's image.
     */
    private ImageView countryImage;
    private AdView adView;

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity, and Game is then started explicitly, so
        // back leads to the game home with a fade.
        super.onBackPressed();
        //go back to game home
        Intent intent = new Intent(getApplicationContext(), Game.class);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_players);

        // The banner is requested only when this shared flag equals 1. Otherwise adView stays null
        // and the ad view is left as the layout defines it.
        if (Start.showAdDelay == 1) {
            adView = (AdView) findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The view is revealed only after an ad has loaded, so a failed request leaves
                    // a view that starts out GONE hidden.
                    if (adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        View linearLayout = findViewById(R.id.linearLayoutTop);
        int[] allGradients = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
        // Fisher-Yates shuffle of the four backgrounds, so the animator cycles them in a new
        // random order each time the screen opens.
        Random rnd = new Random();
        for (int i = allGradients.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // The XOR swap needs index != i, because XOR-swapping a slot with itself would zero
            // it. Example: with i = 3 and index = 1, the entries at 1 and 3 trade places; with
            // index = 3 nothing moves.
            if (index != i) {
                allGradients[index] ^= allGradients[i];
                allGradients[i] ^= allGradients[index];
                allGradients[index] ^= allGradients[i];
            }
        }

        //user preferences
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // The user id and the encrypted value behind userAi must both be present, or the check
        // below closes the screen.
        userId = prefs.getString("u", "");
        String userAiEncrypted = prefs.getString("uaie", "");
        gradientSetting = prefs.getString("tocg", "0");
        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator = new BackgroundCycler(linearLayout, allGradients);
            gradientAnimator.start();
        }

        // The stored value is decrypted with AESCrypt. On a GeneralSecurityException userAi stays
        // empty, which leads into the closing branch below.
        if (!userAiEncrypted.equalsIgnoreCase("")) {
            try {
                userAi = AESCrypt.decrypt("uai", userAiEncrypted);
            } catch (GeneralSecurityException e) {

            }
        }

        //check user id value - if empty...
        if (userId.equalsIgnoreCase("") || userAi.equalsIgnoreCase("")) {
            //alert user
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT);
            toast.show();
            //close activity
            finish();
        }

        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        TextView searchPlayersText = (TextView) findViewById(R.id.textViewSearchPlayers);
        TextView noPlayersText = (TextView) findViewById(R.id.textViewNoPlayers);
        countryImage = (ImageView) findViewById(R.id.imageViewCountry);
        Button searchButton = (Button) findViewById(R.id.buttonSearch);
        final EditText usernameEditText = (EditText) findViewById(R.id.editTextUsername);

        final TextView loadingText1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingText2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingText3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingText4 = (TextView) findViewById(R.id.textViewLoading4);

        // Kept in a field because the search button clears its adapter and the scroll listener is
        // attached to it.
        listView = getListView();

        // Both typefaces are loaded once here and reused by the list adapters and dialogs for
        // every row they bind.
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        searchPlayersText.setTypeface(lightTypeface);
        noPlayersText.setTypeface(lightTypeface);
        searchButton.setTypeface(lightTypeface);
        usernameEditText.setTypeface(lightTypeface);

        //loading view animation
        final Handler handler = new Handler();
        // The loading dots tick every 400 ms. At dotIndex 0 all four clear, then steps 1 to 4 each
        // fill one more, so a full cycle of five ticks takes 2 seconds.
        handler.postDelayed(new Runnable() {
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
                // The runnable posts itself again until the activity is destroyed, which ends the
                // loop.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);

        // Leaves the same way as onBackPressed, but finishes the activity explicitly instead of
        // through the superclass.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(fadeInAnimation);

                Intent intent = new Intent(getApplicationContext(), Game.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The query is captured once per tap. Page loads started by scrolling reuse it
                // rather than the box's current text.
                searchUsername = usernameEditText.getText().toString().trim();

                // The results list and the no-players message are hidden and the loading dots
                // shown before the request, so the previous outcome is not on screen while the new
                // search runs.
                if (findViewById(R.id.linearLayoutNoPlayers).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutNoPlayers).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }
                //start search
                boolean isOnline = AppUtils.isNetworkAvailable(getApplicationContext());
                if (isOnline) {
                    pageNumber = 0;
                    // Clearing the adapter and resetting to page 0 makes onPostExecute build a
                    // fresh adapter instead of appending the new results to the old search. Tasks
                    // of the old search still running drop their results.
                    searchNumber++;
                    playersAdapter = null;
                    listView.setAdapter(null);
                    new PlayersSearchTask().execute();
                } else {
                    //user doesn't have internet connection
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        countryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                countryImage.startAnimation(fadeInAnimation);

                //show countries
                if (countriesLoaded) {
                    CountriesDialog dialog = new CountriesDialog(SearchPlayers.this);
                    dialog.show();
                } else {
                    boolean isOnline = AppUtils.isNetworkAvailable(getApplicationContext());
                    if (isOnline) {
                        new CountriesLoadTask().execute();
                    } else {
                        //user doesn't have internet connection
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        //call search task
        boolean isOnline = AppUtils.isNetworkAvailable(getApplicationContext());
        // The first request goes out with the defaults: empty username, page 0, country "0" and
        // searchNumber 0. No adapter reset is needed because playersAdapter is still null.
        if (isOnline) {
            new PlayersSearchTask().execute();
        } else {
            //user doesn't have internet connection
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT);
            toast.show();
        }

        // Until a country is chosen, the header flag shows the server's not_selected image, with
        // the small placeholder while it loads.
        Picasso.with(getApplicationContext())
                .load(AppConfig.baseUrl + "img/not_selected.png")
                .placeholder(R.drawable.placeholder_small)
                .into(countryImage);

        // When the listener asks for more, pageNumber takes its page and a task starts for the
        // current query. searchNumber is left as it is, so onPostExecute appends to the existing
        // adapter. Offline, the page request is skipped without a message.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pageNumber = page;
                boolean isOnline = AppUtils.isNetworkAvailable(getApplicationContext());
                if (isOnline) {
                    new PlayersSearchTask().execute();
                }
            }
        });
    }

    /**
     * Fetches one page of results. The search field is initialised when the task is constructed on
     * the UI thread, so it records the generation current at the moment the request was started.
     */
    class PlayersSearchTask extends AsyncTask<String, String, String> {

        /**
         * Stays 0 if the request or the parsing throws. onPostExecute treats that the same as a
         * reply other than 1.
         */
        int resultCode = 0;
        int search = searchNumber;
        /**
         * Rows gathered on the background thread. onPostExecute passes them to a new adapter or
         * appends them to the existing one.
         */
        ArrayList<HashMap<String, String>> players = new ArrayList<HashMap<String, String>>();

        @Override
        protected String doInBackground(String... params) {
            try {
                //create json object
                String jsonStr;
                JSONObject object = new JSONObject();

                // The body holds user_ai and the username, page and country filter. These fields
                // are read when the background thread runs, not when the task was created.
                object.accumulate("user_ai", userAi);
                object.accumulate("username", searchUsername);
                object.accumulate("page_number", pageNumber);
                object.accumulate("country_id", selectedCountryId);

                //convert json object to string
                jsonStr = object.toString();

                //create new HTTPClient
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_search_players_game.php");
                StringEntity entity = new StringEntity(jsonStr, "utf-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                //get response from server for this http client
                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();
                String result = "";

                //read response to get the result
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                inputStream.close();

                //convert result to json object
                JSONObject json = new JSONObject(result);

                // The users array is read only when result is 1. Any other value leaves players
                // empty.
                resultCode = json.getInt("result");
                //result 1 - players found
                if (resultCode == 1) {

                    // Each user object needs all eleven keys, since getString throws JSONException
                    // on a missing one. That ends the loop, and resultCode stays 1 with the rows
                    // parsed so far.
                    JSONArray users = json.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {

                        JSONObject jsonItem = users.getJSONObject(i);

                        String user_ai = jsonItem.getString("user_ai");
                        String user_id = jsonItem.getString("user_id");
                        String username = jsonItem.getString("username");
                        String won = jsonItem.getString("won");
                        String drawn = jsonItem.getString("drawn");
                        String lost = jsonItem.getString("lost");
                        String last_played = jsonItem.getString("last_played");
                        String show_country = jsonItem.getString("show_country");
                        String country_id = jsonItem.getString("country_id");
                        String country_name = jsonItem.getString("country_name");
                        String country_url = jsonItem.getString("country_url");

                        // The map keys repeat the JSON names, and PlayersAdapter.getView reads
                        // them back by the same names.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("user_ai", user_ai);
                        map.put("user_id", user_id);
                        map.put("username", username);
                        map.put("won", won);
                        map.put("drawn", drawn);
                        map.put("lost", lost);
                        map.put("last_played", last_played);
                        map.put("show_country", show_country);
                        map.put("country_id", country_id);
                        map.put("country_name", country_name);
                        map.put("country_url", country_url);
                        players.add(map);
                    }
                }
            } catch (JSONException e) {

            } catch (IOException e) {

            }
            // The return value is unused; results reach onPostExecute through the resultCode and
            // players fields.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A search tapped since this task started makes its page stale.
            if (search != searchNumber) {
                return;
            }
            // With result 1, the first page of a search creates the adapter, and later pages
            // append to it. playersAdapter is null only before the first page of a search or after
            // a search tap reset it.
            if (resultCode == 1) {
                //load players
                if (playersAdapter == null) {
                    playersAdapter = new PlayersAdapter(SearchPlayers.this, players);
                    setListAdapter(playersAdapter);
                } else {
                    playersAdapter.appendPlayers(players);
                }

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            } else {
                // For any result other than 1, page 0 means the search found nobody, so the list
                // is hidden and the message shown. On later pages the list already shown stays,
                // and only the loading dots disappear. pageNumber here is the field's value when
                // the reply arrives.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE) {
                    if (pageNumber == 0) {
                        findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                    }
                }
                if (findViewById(R.id.linearLayoutNoPlayers).getVisibility() == View.GONE) {
                    if (pageNumber == 0) {
                        findViewById(R.id.linearLayoutNoPlayers).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows the player rows for the current search. Its list is the first page's players list,
     * which grows in place as later pages are appended.
     */
    private class PlayersAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<HashMap<String, String>> players;

        private PlayersAdapter(Activity parentActivity, ArrayList<HashMap<String, String>> data) {
            activity = parentActivity;
            players = data;
        }

        /**
         * Adds a later page to the adapter's own list and tells the ListView to redraw. The null
         * check covers an adapter that was built with a null list.
         */
        private void appendPlayers(ArrayList<HashMap<String, String>> items) {
            if (players == null) {
                players = new ArrayList<HashMap<String, String>>();
            }
            players.addAll(items);
            notifyDataSetChanged();
        }

        public int getCount() {
            return players.size();
        }

        public Object getItem(int position) {
            return players.get(position);
        }

        /**
         * No row has a distinct id; every position returns 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            final PlayerViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();

            // Rows are recycled. A new row is inflated and its child views cached in a
            // PlayerViewHolder tag, while a recycled row takes them from the tag without searching
            // the view tree again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_search_players_game, null);
                holder = new PlayerViewHolder();
                holder.usernameView = (TextView) convertView.findViewById(R.id.textViewUsername);
                holder.wonView = (TextView) convertView.findViewById(R.id.textViewWon);
                holder.drawnView = (TextView) convertView.findViewById(R.id.textViewDrawn);
                holder.lostView = (TextView) convertView.findViewById(R.id.textViewLost);
                holder.lastPlayedView = (TextView) convertView.findViewById(R.id.textViewLastPlayed);
                holder.guessPercentageButton = (Button) convertView.findViewById(R.id.buttonPlayGuessPercentage);
                holder.guessAnswerButton = (Button) convertView.findViewById(R.id.buttonPlayGuessAnswer);
                holder.guessPopularButton = (Button) convertView.findViewById(R.id.buttonPlayGuessPopular);

                holder.countryImage = (ImageView) convertView.findViewById(R.id.imageViewCountry);

                convertView.setTag(holder);
            } else {
                holder = (PlayerViewHolder) convertView.getTag();
            }

            // Typefaces are set on every bind, whether the row is new or recycled.
            holder.usernameView.setTypeface(regularTypeface);
            holder.wonView.setTypeface(lightTypeface);
            holder.drawnView.setTypeface(lightTypeface);
            holder.lostView.setTypeface(lightTypeface);
            holder.lastPlayedView.setTypeface(lightTypeface);
            holder.guessPercentageButton.setTypeface(lightTypeface);
            holder.guessAnswerButton.setTypeface(lightTypeface);
            holder.guessPopularButton.setTypeface(lightTypeface);

            final String user_ai = players.get(position).get("user_ai");
            final String user_id = players.get(position).get("user_id");
            final String username = players.get(position).get("username");
            String won = players.get(position).get("won");
            String drawn = players.get(position).get("drawn");
            String lost = players.get(position).get("lost");
            String last_played = players.get(position).get("last_played");
            final String show_country = players.get(position).get("show_country");
            final String country_id = players.get(position).get("country_id");
            final String country_name = players.get(position).get("country_name");
            final String country_url = players.get(position).get("country_url");

            holder.usernameView.setText(username);
            holder.wonView.setText(getString(R.string.won) + ": " + won);
            holder.drawnView.setText(getString(R.string.drawn) + ": " + drawn);
            holder.lostView.setText(getString(R.string.lost) + ": " + lost);
            holder.lastPlayedView.setText(last_played);

            // The flag shows only when show_country is "1" and country_id is not "0". Both
            // branches set the visibility because a recycled row may still carry the previous
            // player's state.
            if (show_country.equalsIgnoreCase("1") && (!country_id.equalsIgnoreCase("0"))) {
                Picasso.with(getApplicationContext())
                        .load(country_url)
                        .placeholder(R.drawable.placeholder_small)
                        .into(holder.countryImage);

                if (holder.countryImage.getVisibility() == View.GONE) {
                    holder.countryImage.setVisibility(View.VISIBLE);
                }

            } else {
                if (holder.countryImage.getVisibility() == View.VISIBLE) {
                    holder.countryImage.setVisibility(View.GONE);
                }
            }

            // Listeners are replaced on every bind so that a recycled row acts on this position's
            // player. Each game button starts its mode with startNewGame "1" and this player's
            // user_ai and username, then finishes the search screen.
            holder.guessPercentageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), GuessPercentage.class);
                    intent.putExtra("startNewGame", "1");
                    intent.putExtra("opponentAi", user_ai);
                    intent.putExtra("opponentUsername", username);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();
                }
            });

            holder.guessAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), GuessAnswer.class);
                    intent.putExtra("startNewGame", "1");
                    intent.putExtra("opponentAi", user_ai);
                    intent.putExtra("opponentUsername", username);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();
                }
            });

            holder.guessPopularButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), GuessPopular.class);
                    intent.putExtra("startNewGame", "1");
                    intent.putExtra("opponentAi", user_ai);
                    intent.putExtra("opponentUsername", username);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();
                }
            });

            // The profile opens on top without finishing this screen, so back returns to the same
            // results.
            holder.usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.usernameView.startAnimation(fadeInAnimation);

                    Intent profileIntent = new Intent(getApplicationContext(), Profile.class);
                    profileIntent.putExtra("userIdProfile", user_id);
                    profileIntent.putExtra("usernameProfile", username);
                    profileIntent.putExtra("showCountryProfile", show_country);
                    profileIntent.putExtra("countryIdProfile", country_id);
                    profileIntent.putExtra("countryNameProfile", country_name);
                    profileIntent.putExtra("countryUrlProfile", country_url);
                    startActivity(profileIntent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            // A tap on a row's flag shows that country's name as a short toast.
            holder.countryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.countryImage.startAnimation(fadeInAnimation);

                    Toast toast = Toast.makeText(getApplicationContext(), country_name, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            return convertView;
        }

        /**
         * Caches one row's child views so getView does not look them up again for a recycled row.
         */
        private class PlayerViewHolder {
            TextView usernameView;
            TextView wonView;
            TextView drawnView;
            TextView lostView;
            TextView lastPlayedView;
            Button guessPercentageButton;
            Button guessAnswerButton;
            Button guessPopularButton;
            ImageView countryImage;
        }
    }

    /**
     * Fetches the country list behind a progress dialog and opens CountriesDialog when the server
     * replies with result 1.
     */
    class CountriesLoadTask extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        int resultCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(SearchPlayers.this);
            progressDialog.setIndeterminate(false);
            // Cancelling the progress dialog only closes it. The task keeps running, and
            // onPostExecute still runs and may open the picker.
            progressDialog.setCancelable(true);
            progressDialog.show();
            // ProgressDialog builds its own layout when it is first shown, so the custom layout is
            // set after show() to replace it. findViewById then finds the text view in
            // dialog_upload.
            progressDialog.setContentView(R.layout.dialog_upload);
            TextView progressDialogText = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            progressDialogText.setTypeface(lightTypeface);
            progressDialogText.setText(getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                //create json object
                String jsonStr;
                JSONObject object = new JSONObject();

                // The body holds only user_ai.
                object.accumulate("user_ai", userAi);

                //convert json object to string
                jsonStr = object.toString();

                //create new HTTPClient
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_countries.php");
                StringEntity entity = new StringEntity(jsonStr, "utf-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                //get response from server for this http client
                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputStream = response.getEntity().getContent();
                String result = "";

                //read response to get the result
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                inputStream.close();

                //convert result to json object
                JSONObject json = new JSONObject(result);

                // resultCode takes the server's value in both branches. It stays 0 only when the
                // request or the parsing throws.
                int ret = json.getInt("result");
                //result 1 - loaded
                if (ret == 1) {
                    resultCode = ret;

                    JSONArray countriesJsonArray = json.getJSONArray("countries");

                    // The shared list is replaced and then filled. A parse error partway through
                    // leaves it partly filled with resultCode already 1, and onPostExecute still
                    // opens the dialog with the rows read so far.
                    countries = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < countriesJsonArray.length(); i++) {
                        JSONObject jsonItem = countriesJsonArray.getJSONObject(i);

                        String country_id = jsonItem.getString("country_id");
                        String name = jsonItem.getString("name");
                        String url = jsonItem.getString("url");

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("country_id", country_id);
                        map.put("name", name);
                        map.put("url", url);

                        countries.add(map);
                    }
                } else {
                    resultCode = ret;
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The progress dialog is dismissed before either outcome is handled.
            progressDialog.dismiss();
            if (resultCode == 1) {
                // countries can still be null with result 1. That happens when getJSONArray threw
                // before the list was created on the first load; then neither the dialog nor the
                // error toast appears.
                if (countries != null) {
                    countriesLoaded = true;
                    //show countries
                    CountriesDialog dialog = new CountriesDialog(SearchPlayers.this);
                    dialog.show();
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Error. Please try again.", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Country picker that lists the cached countries and closes when a row or Cancel is tapped.
     */
    private class CountriesDialog extends Dialog {
        private CountriesDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // requestWindowFeature has to come before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_countries);

            TextView countriesTextView = (TextView) findViewById(R.id.textViewCategories);
            final TextView cancelButton = (TextView) findViewById(R.id.textViewCancel);
            ListView countriesList = (ListView) findViewById(R.id.listViewCountries);

            countriesTextView.setTypeface(lightTypeface);
            cancelButton.setTypeface(lightTypeface);

            // Without a loaded list there is nothing to show, so the dialog closes itself right
            // away.
            if (countriesLoaded) {
                // The adapter gets this dialog so a row tap can dismiss it.
                countriesAdapter = new CountryAdapter(SearchPlayers.this, countries, this);
                countriesList.setAdapter(countriesAdapter);
            } else {
                dismiss();
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    cancelButton.startAnimation(fadeInAnimation);

                    dismiss();
                }
            });
        }
    }

    /**
     * Binds one name per country in the picker and applies the choice to the header flag and the
     * search filter.
     */
    private class CountryAdapter extends BaseAdapter {

        Activity activity;
        private ArrayList<HashMap<String, String>> countries;
        private CountriesDialog dialog;

        private CountryAdapter(Activity parentActivity, ArrayList<HashMap<String, String>> data, CountriesDialog countriesDialog) {
            activity = parentActivity;
            countries = data;
            dialog = countriesDialog;
        }

        public int getCount() {
            return countries.size();
        }

        public Object getItem(int position) {
            return countries.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            final CountryViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();

            // Rows are recycled the same way as the player rows, with the name view cached in a
            // CountryViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_county, null);
                holder = new CountryViewHolder();
                holder.countryName = (TextView) convertView.findViewById(R.id.textViewCountry);
                convertView.setTag(holder);
            } else {
                holder = (CountryViewHolder) convertView.getTag();
            }

            holder.countryName.setTypeface(lightTypeface);
            final String country_id = countries.get(position).get("country_id");
            String country_name = countries.get(position).get("name");
            final String url = countries.get(position).get("url");
            holder.countryName.setText(country_name);

            // Choosing a country only stores its id and shows its flag in the header. No search
            // starts, so the filter takes effect with the next request that reads
            // selectedCountryId.
            holder.countryName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedCountryId = country_id;

                    Picasso.with(getApplicationContext())
                            .load(url)
                            .placeholder(R.drawable.placeholder_small)
                            .into(countryImage);

                    dialog.dismiss();
                }
            });

            return convertView;
        }

        private class CountryViewHolder {
            TextView countryName;
        }
    }

    @Override
    protected void onDestroy() {
        // The animator is stopped under the same condition that started it in onCreate; otherwise
        // gradientAnimator is still null.
        super.onDestroy();
        if (gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator.stop();
        }
    }
}
