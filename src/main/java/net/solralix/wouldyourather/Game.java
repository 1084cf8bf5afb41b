/*
 * Shows the signed-in player's game summary, a tab of active games and a tab of finished games,
 * all fetched from a server as JSON. onCreate reads the user id and the encrypted token from
 * SharedPreferences and decrypts the token. If both are present, it starts GamesInfoTask for the
 * won, drawn, lost and rank header and ActiveGamesTask for the first page of the list. Each list
 * task posts user_ai and page_number, turns the reply rows into string maps, and in onPostExecute
 * either creates the tab's adapter (first page) or appends to it. Tab buttons reset pageNumber,
 * null both adapters and clear the list. The task guards drop replies that no longer match the
 * shown tab, and the scroll listener loads later pages for whichever tab showingActiveGames names.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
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
import java.util.Random;

import com.scottyab.aescrypt.AESCrypt;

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

public class Game extends ListActivity {

    /**
     * Backed by the "Preferences" file; this screen reads the user id "u", the encrypted token
     * "uaie", the gradient setting "tocg" and the first-open flag "opened_game" from it.
     */
    private SharedPreferences prefs;
    /**
     * Only checkFirstOpen writes through this editor, committing with apply().
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Stays null until the first successful page of the active tab arrives, and is set back to
     * null by either tab button; ActiveGamesTask compares it with the value it saw at construction
     * to decide whether a reply is still wanted.
     */
    private ActiveGamesAdapter activeGamesAdapter;
    /**
     * Same lifecycle as activeGamesAdapter but for the history tab, checked by HistoryTask against
     * its own snapshot.
     */
    private HistoryAdapter historyAdapter;
    /**
     * The four number views are looked up in onCreate and filled only by GamesInfoTask when the
     * server reports result 1.
     */
    private TextView wonNumberView;
    private TextView drawnNumberView;
    private TextView lostNumberView;
    private TextView rankNumberView;
    /**
     * Obtained from getListView(); the tab buttons call setAdapter(null) on it so the old tab's
     * rows vanish while the next first page loads.
     */
    private ListView listView;
    /**
     * Assigned in onCreate before checkFirstOpen runs, because checkFirstOpen tints its
     * background.
     */
    private ImageButton topListButton;
    /**
     * Empty means no stored id; onCreate then shows an error and finishes. The adapters' getView
     * methods declare a local userId for the row's player that shadows this field.
     */
    private String userId = "";
    /**
     * Decrypted from the stored "uaie" value and sent as user_ai in every request; HistoryAdapter
     * also compares it with each row's user_ai_1 to put this player's score first.
     */
    private String userAi = "";
    /**
     * Runs 0 to 4 and wraps to 0, driving the four loading dots in onCreate.
     */
    private int loadingDotIndex = 0;
    /**
     * Sent as page_number; 0 means the first page. The empty-list panels appear only when a failed
     * reply arrives while this is still 0, and it is read at that moment, not when the task
     * started.
     */
    private int pageNumber = 0;
    /**
     * True for the active tab, false for history; onLoadMore uses it to pick which task to start
     * and each list task's onPostExecute uses it to ignore replies for the other tab.
     */
    private boolean showingActiveGames = true;
    /**
     * Both typefaces are loaded in onCreate after the first tasks are started, but onPostExecute
     * runs only after onCreate returns, so they are set before any adapter's getView reads them.
     */
    private Typeface lightTypeface;
    private Typeface regularTypeface;
    /**
     * Created and started only when gradientSetting is "0"; onDestroy checks the same condition
     * before calling stop().
     */
    private BackgroundCycler gradientCycler;
    private String gradientSetting = "";
    /**
     * The banner view, assigned in loadAds; its listeners toggle its visibility against the native
     * placeholder.
     */
    private AdView adView;

    /**
     * Feeds the history tab; each element is a map of string values built by HistoryTask with the
     * keys read in getView.
     */
    private class HistoryAdapter extends BaseAdapter{
        Activity activity;
        /**
         * On the first page this is the very list HistoryTask filled, and appendGames adds later
         * pages to that same list.
         */
        private ArrayList<HashMap<String, String>> games;

        /**
         * Caches the row's child views in the row's tag so a recycled row skips findViewById.
         */
        private class HistoryViewHolder
        {
            TextView usernameView;
            TextView gameNameView;
            TextView resultView;
            TextView resultTextView;
            ImageView countryView;
        }

        private HistoryAdapter(Activity activity, ArrayList<HashMap<String, String>> games){
            this.activity = activity;
            this.games = games;
        }

        /**
         * Creates a list if none was given, adds the new page after the existing rows, and
         * notifies the ListView so it redraws with the larger count.
         */
        private void appendGames(ArrayList<HashMap<String, String>> tempGames) {
            if(this.games == null) {
                this.games = new ArrayList<>();
            }
            this.games.addAll(tempGames);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Needs a non-null games list; HistoryTask always passes its own non-null list when it
            // creates the adapter.
            return games.size();
        }

        @Override
        public Object getItem(int indexPosition) {
            return games.get(indexPosition);
        }

        @Override
        public long getItemId(int indexPosition) {
            return 0;
        }

        /**
         * Binds one finished game: reuses a recycled row when offered, resets typefaces, copies
         * the row's values into the views, and attaches fresh click listeners that capture this
         * row's values.
         */
        @Override
        public View getView(final int indexPosition, View view, ViewGroup parent) {
            View rowView = view;
            final HistoryAdapter.HistoryViewHolder viewHolder;
            LayoutInflater inflater = activity.getLayoutInflater();

            if (rowView == null) {
                // Inflated with no parent, so the row is measured only by the ListView once
                // returned.
                rowView = inflater.inflate(R.layout.single_game_history, null);
                viewHolder = new HistoryAdapter.HistoryViewHolder();
                viewHolder.usernameView = (TextView) rowView.findViewById(R.id.textViewUsername);
                viewHolder.gameNameView = (TextView) rowView.findViewById(R.id.textViewGameName);
                viewHolder.resultView = (TextView) rowView.findViewById(R.id.textViewResult);
                viewHolder.resultTextView = (TextView) rowView.findViewById(R.id.textViewResultText);
                viewHolder.countryView = (ImageView) rowView.findViewById(R.id.imageViewCountry);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (HistoryAdapter.HistoryViewHolder) rowView.getTag();
            }

            viewHolder.usernameView.setTypeface(regularTypeface);
            viewHolder.gameNameView.setTypeface(lightTypeface);
            viewHolder.resultView.setTypeface(lightTypeface);
            viewHolder.resultTextView.setTypeface(lightTypeface);

            // All values come from the map HistoryTask built; user_1_correct and user_2_correct
            // must hold integer text because Integer.parseInt throws NumberFormatException on
            // anything else.
            final String username = this.games.get(indexPosition).get("username");
            final String userId = this.games.get(indexPosition).get("user_id");
            String gameName = this.games.get(indexPosition).get("game_name");
            String userAi1 = this.games.get(indexPosition).get("user_ai_1");
            int user1Correct = Integer.parseInt(this.games.get(indexPosition).get("user_1_correct"));
            int user2Correct = Integer.parseInt(this.games.get(indexPosition).get("user_2_correct"));
            final String showCountry = this.games.get(indexPosition).get("show_country");
            final String countryId = this.games.get(indexPosition).get("country_id");
            final String countryName = this.games.get(indexPosition).get("country_name");
            final String countryUrl = this.games.get(indexPosition).get("country_url");

            viewHolder.usernameView.setText(username);

            // Maps the three known game names to labels; any other name sets no text, so a
            // recycled row keeps the label it showed before.
            if (gameName.equalsIgnoreCase("guess_percentage")) {
                viewHolder.gameNameView.setText("Guess percentage");
            } else if (gameName.equalsIgnoreCase("guess_answer")) {
                viewHolder.gameNameView.setText("Guess answer");
            } else if (gameName.equalsIgnoreCase("guess_popular")) {
                viewHolder.gameNameView.setText("Guess popular");
            }

            // Show the current user's score first
            if (!userAi1.equalsIgnoreCase(userAi)) {
                // Swaps when user_ai_1 names the opponent, compared case-insensitively. For
                // example, userAi "A", user_ai_1 "B", user_1_correct 3 and user_2_correct 5 become
                // 5 and 3, shown as "5 - 3" and "won".
                int temp = user1Correct;
                user1Correct = user2Correct;
                user2Correct = temp;
            }

            viewHolder.resultView.setText(user1Correct + " - " + user2Correct);

            // The outcome comes from the swapped counts, so it is from this player's side: higher
            // is won in green, lower is lost in red, equal is drawn in blue.
            if (user1Correct > user2Correct) {
                viewHolder.resultTextView.setTextColor(Color.parseColor("#4CAF50"));
                viewHolder.resultTextView.setText(getString(R.string.won));
            } else if (user1Correct < user2Correct) {
                viewHolder.resultTextView.setTextColor(Color.parseColor("#F44336"));
                viewHolder.resultTextView.setText(getString(R.string.lost));
            } else {
                viewHolder.resultTextView.setTextColor(Color.parseColor("#2196F3"));
                viewHolder.resultTextView.setText(getString(R.string.drawn));
            }

            // A flag is shown only when show_country is "1" and country_id is not "0". Both
            // branches set visibility explicitly because a recycled row may still carry the other
            // state.
            if (showCountry.equalsIgnoreCase("1") && !countryId.equalsIgnoreCase("0")) {
                Picasso.with(getApplicationContext()).load(countryUrl)
                        .placeholder(R.drawable.placeholder_small)
                        .into(viewHolder.countryView);

                // Picasso loads the flag asynchronously into the reused ImageView, showing the
                // small placeholder until the image arrives.
                if(viewHolder.countryView.getVisibility() == View.GONE) {
                    viewHolder.countryView.setVisibility(View.VISIBLE);
                }
            } else {
                if(viewHolder.countryView.getVisibility() == View.VISIBLE) {
                    viewHolder.countryView.setVisibility(View.GONE);
                }
            }

            // Opens the Profile screen for the row's player, passing the captured row values as
            // string extras; this screen stays open underneath.
            viewHolder.usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    viewHolder.usernameView.startAnimation(anim);

                    Intent intent = new Intent(getApplicationContext(), Profile.class);
                    intent.putExtra("userIdProfile", userId);
                    intent.putExtra("usernameProfile", username);
                    intent.putExtra("showCountryProfile", showCountry);
                    intent.putExtra("countryIdProfile", countryId);
                    intent.putExtra("countryNameProfile", countryName);
                    intent.putExtra("countryUrlProfile", countryUrl);
                    startActivity(intent);
                    Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                }
            });

            // Tapping the flag only fades it in and shows the country name in a short toast.
            viewHolder.countryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    viewHolder.countryView.startAnimation(anim);

                    Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
                }
            });

            return rowView;
        }
    }

    /**
     * Feeds the active tab; each element is a map of string values built by ActiveGamesTask,
     * including the game id and the opponent's token.
     */
    private class ActiveGamesAdapter extends BaseAdapter{
        Activity activity;
        /**
         * Same sharing rule as in HistoryAdapter: the first page's list from ActiveGamesTask is
         * kept and later pages are added to it.
         */
        private ArrayList<HashMap<String, String>> games;

        private class ActiveGameViewHolder
        {
            TextView usernameView;
            TextView gameNameView;
            Button playButton;
            Button declineButton;
            ImageView countryView;
        }

        private ActiveGamesAdapter(Activity activity, ArrayList<HashMap<String, String>> games){
            this.activity = activity;
            this.games = games;
        }

        /**
         * Adds a later page after the current rows and tells the ListView to redraw.
         */
        private void appendGames(ArrayList<HashMap<String, String>> tempGames) {
            if(this.games == null) {
                this.games = new ArrayList<>();
            }
            this.games.addAll(tempGames);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return games.size();
        }

        @Override
        public Object getItem(int indexPosition) {
            return games.get(indexPosition);
        }

        @Override
        public long getItemId(int indexPosition) {
            return 0;
        }

        /**
         * Binds one active game row and wires its play, decline, username and flag taps to this
         * row's captured values.
         */
        @Override
        public View getView(final int indexPosition, View view, ViewGroup parent) {
            View rowView = view;
            final ActiveGameViewHolder viewHolder;
            LayoutInflater inflater = activity.getLayoutInflater();

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.single_active_game, null);
                viewHolder = new ActiveGameViewHolder();
                viewHolder.usernameView = (TextView) rowView.findViewById(R.id.textViewUsername);
                viewHolder.gameNameView = (TextView) rowView.findViewById(R.id.textViewGameName);
                viewHolder.playButton = (Button) rowView.findViewById(R.id.buttonPlay);
                viewHolder.declineButton = (Button) rowView.findViewById(R.id.buttonDecline);
                viewHolder.countryView = (ImageView) rowView.findViewById(R.id.imageViewCountry);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ActiveGameViewHolder) rowView.getTag();
            }

            viewHolder.usernameView.setTypeface(regularTypeface);
            viewHolder.gameNameView.setTypeface(lightTypeface);
            viewHolder.playButton.setTypeface(lightTypeface);
            viewHolder.declineButton.setTypeface(lightTypeface);

            final String gameId = this.games.get(indexPosition).get("game_id");
            // This local holds the row's user_ai, the opponent's token, and shadows the outer
            // userAi field inside getView; it is what the play button passes as opponentAi.
            final String userAi = this.games.get(indexPosition).get("user_ai");
            final String username = this.games.get(indexPosition).get("username");
            final String gameName = this.games.get(indexPosition).get("game_name");
            final String userId = this.games.get(indexPosition).get("user_id");
            final String showCountry = this.games.get(indexPosition).get("show_country");
            final String countryId = this.games.get(indexPosition).get("country_id");
            final String countryName = this.games.get(indexPosition).get("country_name");
            final String countryUrl = this.games.get(indexPosition).get("country_url");

            viewHolder.usernameView.setText(username);

            // Only the three known game names get a label; other names leave a recycled row's
            // label unchanged.
            if(gameName.equalsIgnoreCase("guess_percentage")) {
                viewHolder.gameNameView.setText("Guess percentage");
            } else if(gameName.equalsIgnoreCase("guess_answer")) {
                viewHolder.gameNameView.setText("Guess answer");
            } else if(gameName.equalsIgnoreCase("guess_popular")) {
                viewHolder.gameNameView.setText("Guess popular");
            }

            // Same flag rule as history rows: shown when show_country is "1" and country_id is not
            // "0", otherwise hidden, with both states set because rows are recycled.
            if(showCountry.equalsIgnoreCase("1") && !countryId.equalsIgnoreCase("0")){
                Picasso.with(getApplicationContext()).load(countryUrl)
                        .placeholder(R.drawable.placeholder_small)
                        .into(viewHolder.countryView);

                if(viewHolder.countryView.getVisibility() == View.GONE) {
                    viewHolder.countryView.setVisibility(View.VISIBLE);
                }
            } else {
                if(viewHolder.countryView.getVisibility() == View.VISIBLE) {
                    viewHolder.countryView.setVisibility(View.GONE);
                }
            }

            // Opens the screen for the row's game with startNewGame "0", the opponent's token and
            // name, and the game id, then finishes this screen. An unknown game name makes the
            // button do nothing.
            viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(gameName.equalsIgnoreCase("guess_percentage")) {
                        Intent intent = new Intent(getApplicationContext(), GuessPercentage.class);
                        intent.putExtra("startNewGame", "0");
                        intent.putExtra("opponentAi", userAi);
                        intent.putExtra("opponentUsername", username);
                        intent.putExtra("gameId", gameId);
                        startActivity(intent);
                        Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                        finish();
                    } else if(gameName.equalsIgnoreCase("guess_answer")) {
                        Intent intent = new Intent(getApplicationContext(), GuessAnswer.class);
                        intent.putExtra("startNewGame", "0");
                        intent.putExtra("opponentAi", userAi);
                        intent.putExtra("opponentUsername", username);
                        intent.putExtra("gameId", gameId);
                        startActivity(intent);
                        Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                        finish();
                    } else if(gameName.equalsIgnoreCase("guess_popular")) {
                        Intent intent = new Intent(getApplicationContext(), GuessPopular.class);
                        intent.putExtra("startNewGame", "0");
                        intent.putExtra("opponentAi", userAi);
                        intent.putExtra("opponentUsername", username);
                        intent.putExtra("gameId", gameId);
                        startActivity(intent);
                        Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                        finish();
                    }
                }
            });

            // The game id must be set on the task before execute(); on success the task reopens
            // this screen so both lists reload.
            viewHolder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeclineGameTask declineGameTask = new DeclineGameTask();
                    declineGameTask.gameId = gameId;
                    declineGameTask.execute();
                }
            });

            // Opens the opponent's profile with the row's values; unlike the play button, this
            // screen is not finished.
            viewHolder.usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    viewHolder.usernameView.startAnimation(anim);

                    Intent intent = new Intent(getApplicationContext(), Profile.class);
                    intent.putExtra("userIdProfile", userId);
                    intent.putExtra("usernameProfile", username);
                    intent.putExtra("showCountryProfile", showCountry);
                    intent.putExtra("countryIdProfile", countryId);
                    intent.putExtra("countryNameProfile", countryName);
                    intent.putExtra("countryUrlProfile", countryUrl);
                    startActivity(intent);
                    Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                }
            });

            // Shows the country name in a short toast after a fade-in on the flag.
            viewHolder.countryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.abc_fade_in);
                    viewHolder.countryView.startAnimation(anim);

                    Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
                }
            });

            return rowView;
        }
    }

    /**
     * Runs in onCreate after topListButton is assigned. Tints that button gold, and on the first
     * visit flips "opened_game" from 0 to 1 before showing the games info dialog, so the dialog
     * appears once per install of the preferences.
     */
    private void checkFirstOpen() {
        topListButton.getBackground().setColorFilter(ColorPalette.darkGold, PorterDuff.Mode.SRC_IN);

        if (prefs.getInt("opened_game", 0) == 0) {
            prefsEditor.putInt("opened_game", 1);
            prefsEditor.apply();
            showGamesInfoDialog();
        }
    }

    /**
     * Registers each asset view with the NativeAdView before any text is set, then fills them and
     * binds the ad last with setNativeAd.
     */
    private void populateAdView(NativeAd nativeAd,
                                NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView adChoice = (TextView) adView.findViewById(R.id.ad_attribution);
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView body = (TextView) adView.findViewById(R.id.ad_body);
        Button call2Action = (Button) adView.findViewById(R.id.ad_call_to_action);

        Typeface robotoRegular;
        // Loaded fresh on each call rather than reusing regularTypeface, though it reads the same
        // asset file.
        robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        adChoice.setTypeface(lightTypeface);
        headline.setTypeface(robotoRegular);
        body.setTypeface(lightTypeface);
        call2Action.setTypeface(lightTypeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A null getBody() hides the body with INVISIBLE, which keeps its space so the layout does not
        // shift.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // A null getCallToAction() hides the button the same way, keeping its space.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // A null getIcon() hides the icon with GONE, which collapses its space, unlike the body and
        // button.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Binding comes after the asset views are registered and filled, so the bound ad sees the
        // final views.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Loads a banner first and falls back to a native ad if the banner fails. After either onAdLoaded()
     * callback, at most one of the banner and the native placeholder is visible.
     */
    private void loadAds() {
        // The banner request is sent before the listener is attached; the listener still decides
        // which of the two ad areas ends up visible.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Fall back to a native ad when the banner fails
                AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
                // A new native loader and request are built each time the banner fails, and the ad
                // unit string is passed exactly as written.
                AdLoader adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Inflates a fresh native layout for each loaded ad, fills it, and
                        // replaces whatever the placeholder held, so only one native ad view is
                        // ever inside it.
                        FrameLayout adPlaceholder = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                        NativeAdView unifiedNativeAdView = (NativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified_h_b_vote,
                                        null);
                        populateAdView(nativeAd, unifiedNativeAdView);

                        adPlaceholder.removeAllViews();
                        adPlaceholder.addView(unifiedNativeAdView);
                    }

                }).withAdListener(new AdListener() {
                    // On the native loader, onAdLoaded() shows the placeholder and hides the banner, the
                    // reverse of the banner's own onAdLoaded() below.
                    @Override
                    public void onAdLoaded() {
                        // Visibility is changed only when it differs, and the banner is hidden
                        // with GONE so it takes no space while the native ad shows.
                        if(findViewById(R.id.fl_adplaceholder).getVisibility() == View.GONE) {
                            findViewById(R.id.fl_adplaceholder).setVisibility(View.VISIBLE);
                        }

                        if(adView.getVisibility() == View.VISIBLE) {
                            adView.setVisibility(View.GONE);
                        }
                    }
                }).build();

                adLoader.loadAd(new AdRequest.Builder().build());
            }

            // The banner's onAdLoaded() shows the banner and hides the native placeholder, so a later
            // banner success replaces an earlier native fallback.
            @Override
            public void onAdLoaded() {
                // Shows the banner and collapses the native placeholder.
                if(adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                }

                if(findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows the shared MessageDialog with the games title, the games description and an OK button;
     * used both on first open and by the info button.
     */
    private void showGamesInfoDialog() {
        String title = getString(R.string.games);
        String body = getString(R.string.games_description);
        MessageDialog messageDialog = new MessageDialog(Game.this, title, body, getString(R.string.ok), true);
        messageDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: ads and the background start first, credentials are read and
        // the first tasks are queued, then the views the tasks and adapters need are looked up
        // before onCreate returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);

        // Ads load only when the Start screen's showAdDelay flag equals 1.
        if(Start.showAdDelay == 1) {
            loadAds();
        }

        final View view = findViewById(R.id.linearLayoutTop);

        // Four gradient drawables are shuffled here and handed to BackgroundCycler as the order it
        // cycles through.
        int[] gradientArray = {R.drawable.gradient_type_1, R.drawable.gradient_type_2,
                R.drawable.gradient_type_3, R.drawable.gradient_type_4};

        // Shuffle the gradients in place
        Random rnd = new Random();
        // Fisher–Yates shuffle with an XOR swap. The index != i guard is required because
        // XOR-swapping a slot with itself zeroes it. For example, with i = 3 and index = 1, the
        // three XORs exchange slots 1 and 3.
        for (int i = gradientArray.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            if (index != i) {
                gradientArray[index] ^= gradientArray[i];
                gradientArray[i] ^= gradientArray[index];
                gradientArray[index] ^= gradientArray[i];
            }
        }

        prefs = getSharedPreferences("Preferences",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Both values default to empty; an empty id or a token that fails to decrypt leads to the
        // error branch below.
        userId = prefs.getString("u", "");
        String userAiEncrypted = prefs.getString("uaie", "");
        // A missing setting reads as "0", which turns the gradient cycling on.
        gradientSetting = prefs.getString("tocg", "0");

        if(gradientSetting.equalsIgnoreCase("0")) {
            gradientCycler = new BackgroundCycler(view, gradientArray);
            gradientCycler.start();
        }

        // Decryption is tried only when a stored value exists; the password argument is passed to
        // AESCrypt as written.
        if(!userAiEncrypted.equalsIgnoreCase("")) {
            try {
                userAi = AESCrypt.decrypt("uai", userAiEncrypted);
            } catch (GeneralSecurityException e) {
                // userAi stays empty and the check below closes the screen
            }
        }

        // finish() does not end onCreate, so the views, typefaces and listeners below are still
        // set up even on this error path.
        if (userId.equalsIgnoreCase("") || userAi.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // When offline, a toast is shown and no task starts, so the loading panel keeps
            // showing.
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                GamesInfoTask gamesInfoTask = new GamesInfoTask();
                gamesInfoTask.execute();

                ActiveGamesTask activeGamesTask = new ActiveGamesTask();
                activeGamesTask.execute();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection),
                        Toast.LENGTH_SHORT).show();
            }
        }

        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        final ImageButton infoButton = (ImageButton) findViewById(R.id.imageButtonInfo);
        final Button activeButton = (Button) findViewById(R.id.buttonActive);
        Button historyButton = (Button) findViewById(R.id.buttonHistory);
        final Button searchPlayersButton = (Button) findViewById(R.id.buttonSearchPlayers);
        final Button topListTabButton = (Button) findViewById(R.id.buttonTopList);
        TextView gameTextView = (TextView) findViewById(R.id.textViewGame);
        TextView noActiveGamesView = (TextView) findViewById(R.id.textViewNoActiveGames);
        TextView noGamesHistoryView = (TextView) findViewById(R.id.textViewNoGamesHistory);
        TextView wonTextView = (TextView) findViewById(R.id.textViewWon);
        wonNumberView = (TextView) findViewById(R.id.textViewWonNumber);
        TextView drawnTextView = (TextView) findViewById(R.id.textViewDrawn);
        drawnNumberView = (TextView) findViewById(R.id.textViewDrawnNumber);
        TextView lostTextView = (TextView) findViewById(R.id.textViewLost);
        lostNumberView = (TextView) findViewById(R.id.textViewLostNumber);
        TextView rankTextView = (TextView) findViewById(R.id.textViewRank);
        rankNumberView = (TextView) findViewById(R.id.textViewRankNumber);
        final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);
        // Fetched after the tasks were queued; that is fine because their results are delivered
        // only after onCreate returns.
        listView = getListView();
        topListButton = (ImageButton) findViewById(R.id.imageButtonTopList);
        LinearLayout topListLayout = (LinearLayout) findViewById(R.id.linearLayoutTopList);

        // Loaded here before any adapter exists; both adapters and populateAdView read these
        // fields.
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        activeButton.setTypeface(lightTypeface);
        historyButton.setTypeface(lightTypeface);
        searchPlayersButton.setTypeface(lightTypeface);
        gameTextView.setTypeface(lightTypeface);
        noActiveGamesView.setTypeface(lightTypeface);
        noGamesHistoryView.setTypeface(lightTypeface);
        wonTextView.setTypeface(lightTypeface);
        wonNumberView.setTypeface(lightTypeface);
        drawnTextView.setTypeface(lightTypeface);
        drawnNumberView.setTypeface(lightTypeface);
        lostTextView.setTypeface(lightTypeface);
        lostNumberView.setTypeface(lightTypeface);
        rankTextView.setTypeface(lightTypeface);
        rankNumberView.setTypeface(lightTypeface);
        topListTabButton.setTypeface(lightTypeface);

        // Must follow the topListButton lookup above, since checkFirstOpen tints that button.
        checkFirstOpen();

        // Animated loading dots
        final Handler handler = new Handler();
        // One step every 400 ms: step 0 clears all four dots and steps 1 to 4 each fill one more,
        // so a full cycle of five steps takes 2 seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDotIndex == 0) {
                    loading1.setText("");
                    loading2.setText("");
                    loading3.setText("");
                    loading4.setText("");
                } else if (loadingDotIndex == 1) {
                    loading1.setText("\u2022");
                } else if (loadingDotIndex == 2) {
                    loading2.setText("\u2022");
                } else if (loadingDotIndex == 3) {
                    loading3.setText("\u2022");
                } else if (loadingDotIndex == 4) {
                    loading4.setText("\u2022");
                }

                loadingDotIndex++;
                if (loadingDotIndex > 4) {
                    loadingDotIndex = 0;
                }

                // Re-posts itself only while the activity is not destroyed, which ends the chain
                // after onDestroy.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);
                backButton.startAnimation(anim);
                finish();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AppUtils.loadFadeIn(getApplicationContext());
                infoButton.startAnimation(anim);
                showGamesInfoDialog();
            }
        });

        topListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Top.class);
                startActivity(intent);
                Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
            }
        });

        // Switches to the active tab: swaps the viewActive and viewHistory indicators, hides both
        // empty panels and the list, and shows the loading panel.
        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(findViewById(R.id.viewHistory).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.viewHistory).setVisibility(View.GONE);
                }

                if(findViewById(R.id.viewActive).getVisibility() == View.GONE) {
                    findViewById(R.id.viewActive).setVisibility(View.VISIBLE);
                }

                if(findViewById(R.id.linearLayoutNoActiveGames).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutNoActiveGames).setVisibility(View.GONE);
                }

                if(findViewById(R.id.linearLayoutNoGamesHistory).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutNoGamesHistory).setVisibility(View.GONE);
                }

                if(findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }

                if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }

                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    // Resetting both adapters to null and clearing the list makes the next reply
                    // start a fresh adapter. A reply for the history tab still in flight sees
                    // showingActiveGames true and is dropped.
                    showingActiveGames = true;
                    pageNumber = 0;
                    activeGamesAdapter = null;
                    historyAdapter = null;
                    listView.setAdapter(null);

                    ActiveGamesTask activeGamesTask = new ActiveGamesTask();
                    activeGamesTask.execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Mirror of the active tab button, switching to history and starting HistoryTask for page
        // 0.
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(findViewById(R.id.viewHistory).getVisibility() == View.GONE) {
                    findViewById(R.id.viewHistory).setVisibility(View.VISIBLE);
                }

                if(findViewById(R.id.viewActive).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.viewActive).setVisibility(View.GONE);
                }

                if(findViewById(R.id.linearLayoutNoActiveGames).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutNoActiveGames).setVisibility(View.GONE);
                }

                if(findViewById(R.id.linearLayoutNoGamesHistory).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutNoGamesHistory).setVisibility(View.GONE);
                }

                if(findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                }

                if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                }

                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    // Setting this to false makes any ActiveGamesTask reply still in flight return
                    // early in its onPostExecute.
                    showingActiveGames = false;
                    pageNumber = 0;
                    activeGamesAdapter = null;
                    historyAdapter = null;
                    listView.setAdapter(null);

                    HistoryTask historyTask = new HistoryTask();
                    historyTask.execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens player search and finishes this screen.
        searchPlayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SearchPlayers.class);
                startActivity(intent);
                Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                finish();
            }
        });

        rankNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);
                rankNumberView.startAnimation(anim);

                Intent intent = new Intent(getApplicationContext(), Top.class);
                startActivity(intent);
                Game.this.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
            }
        });

        // onLoadMore supplies the page to fetch; it is stored in pageNumber before the matching
        // task for the current tab runs. When offline, the request for more is silently skipped.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    if (showingActiveGames) {
                        pageNumber = page;
                        ActiveGamesTask activeGamesTask = new ActiveGamesTask();
                        activeGamesTask.execute();
                    } else {
                        pageNumber = page;
                        HistoryTask historyTask = new HistoryTask();
                        historyTask.execute();
                    }
                }
            }
        });
    }

    /**
     * Stops the gradient cycler under the same condition that started it, so the cycler is never
     * touched when it was not created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(gradientSetting.equalsIgnoreCase("0")) {
            gradientCycler.stop();
        }
    }

    /**
     * Fetches one page of active games. Field initializers run when the task is constructed on the
     * UI thread, so adapterAtStart records the adapter at creation time, not when doInBackground
     * runs.
     */
    class ActiveGamesTask extends AsyncTask<String, String, String> {

        /**
         * Holds the server's "result" value; it stays 0 if the request or parsing fails before
         * that value is read.
         */
        int result = 0;
        // The adapter this page is for. A tab switch since then has replaced it, and the reply is dropped.
        final ActiveGamesAdapter adapterAtStart = activeGamesAdapter;
        /**
         * Filled on the background thread and read only in onPostExecute; on the first page it
         * becomes the adapter's own list.
         */
        ArrayList<HashMap<String, String>> games = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            try {
                // Request body: the caller's token, the page number read at run time, and
                // guess_popular_available set to "1".
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("page_number", pageNumber);
                jsonObject.accumulate("guess_popular_available", "1");

                //Convert JSONObject to String
                String json = jsonObject.toString();

                // A new client is made for every request and the body is sent as UTF-8 JSON.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(
                        AppConfig.baseUrl + "a_get_active_games.php");

                //Set json to StringEntity
                StringEntity stringEntity = new StringEntity(json, "utf-8");

                //Set StringEntity to httpPost
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                // Reads the whole reply as UTF-8, joining lines with their line breaks dropped,
                // before parsing it as one JSON object.
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream,
                                Charset.forName("utf-8")), 8);
                String line;
                String response = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();

                JSONObject jObject = new JSONObject(response);
                // If an exception occurs after this line, result keeps the parsed value and games
                // keeps the rows read so far.
                result = jObject.getInt("result");

                if (result == 1) {
                    JSONArray aJsonArray = jObject.getJSONArray("games");

                    // Each reply row must have all nine keys; getString throws JSONException on a
                    // missing key, which ends the loop.
                    for (int i = 0; i < aJsonArray.length(); i++) {
                        JSONObject explrObject = aJsonArray.getJSONObject(i);

                        String gameId = explrObject.getString("game_id");
                        String gameName = explrObject.getString("game_name");
                        String userAi = explrObject.getString("user_ai");
                        String username = explrObject.getString("username");
                        String userId = explrObject.getString("user_id");
                        String showCountry = explrObject.getString("show_country");
                        String countryId = explrObject.getString("country_id");
                        String countryName = explrObject.getString("country_name");
                        String countryUrl = explrObject.getString("country_url");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("game_id", gameId);
                        map.put("game_name", gameName);
                        map.put("user_ai", userAi);
                        map.put("username", username);
                        map.put("user_id", userId);
                        map.put("show_country", showCountry);
                        map.put("country_id", countryId);
                        map.put("country_name", countryName);
                        map.put("country_url", countryUrl);
                        games.add(map);
                    }
                }
            } catch (JSONException | IOException e) {
                // result stays 0
            }
            return null;
        }

        @Override
        protected void onPostExecute(String page) {
            // Drops the reply when the history tab is shown or the adapter changed since this task
            // was built. For example, two first-page tasks both see null; the first creates the
            // adapter and the second is then dropped.
            if (!showingActiveGames || activeGamesAdapter != adapterAtStart) {
                return;
            }
            if (result == 1) {
                // The first page creates the adapter and attaches it with setListAdapter; later
                // pages append to the existing one.
                if(activeGamesAdapter == null) {
                    activeGamesAdapter = new ActiveGamesAdapter(Game.this, games);
                    setListAdapter(activeGamesAdapter);
                } else {
                    activeGamesAdapter.appendGames(games);
                }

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

                if (findViewById(R.id.linearLayoutNoActiveGames).getVisibility() == View.GONE &&
                        pageNumber == 0) {
                    findViewById(R.id.linearLayoutNoActiveGames).setVisibility(View.VISIBLE);
                }
            }

            // Hides the history tab's empty panel in both branches so it never shows on the active
            // tab.
            if (findViewById(R.id.linearLayoutNoGamesHistory).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutNoGamesHistory).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the header statistics once per onCreate; the values are kept as the server's strings
     * and shown as is.
     */
    class GamesInfoTask extends AsyncTask<String, String, String> {

        int result = 0;
        String gamesWon = "";
        String gamesDrawn = "";
        String gamesLost = "";
        String rank = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The body holds only the caller's token.
                jsonObject.accumulate("user_ai", userAi);

                //Convert JSONObject to String
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(
                        AppConfig.baseUrl + "a_get_games_info.php");

                //Set json to StringEntity
                StringEntity stringEntity = new StringEntity(json, "utf-8");

                //Set StringEntity to httpPost
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream,
                                Charset.forName("utf-8")), 8);
                String line;
                String response = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();

                JSONObject jObject = new JSONObject(response);
                // The four statistics are read only when result is 1, so on any other result the
                // fields stay empty and the views are untouched.
                result = jObject.getInt("result");

                if (result == 1) {
                    gamesWon = jObject.getString("games_won");
                    gamesDrawn = jObject.getString("games_drawn");
                    gamesLost = jObject.getString("games_lost");
                    rank = jObject.getString("rank");
                }
            } catch (JSONException | IOException e) {
                // result stays 0
            }
            return null;
        }

        @Override
        protected void onPostExecute(String page) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once.
            Game.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 1) {
                        wonNumberView.setText(gamesWon);
                        drawnNumberView.setText(gamesDrawn);
                        lostNumberView.setText(gamesLost);
                        rankNumberView.setText(rank);

                        // The stats panel is revealed only from INVISIBLE, so a failed reply keeps
                        // it hidden while still holding its space.
                        if (findViewById(R.id.linearLayoutGamesInfo).getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.linearLayoutGamesInfo).setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Declines one active game whose id the caller sets before execute(). On success it starts a
     * new instance of this screen and finishes the current one, which reloads the stats and the
     * first page.
     */
    class DeclineGameTask extends AsyncTask<String, String, String> {

        int result = 0;
        String gameId = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                // The body carries the caller's token and the game id to decline.
                jsonObject.accumulate("game_id", gameId);

                //Convert JSONObject to String
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(
                        AppConfig.baseUrl + "a_decline_game.php");

                //Set json to StringEntity
                StringEntity stringEntity = new StringEntity(json, "utf-8");

                //Set StringEntity to httpPost
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream,
                                Charset.forName("utf-8")), 8);
                String line;
                String response = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();

                JSONObject jObject = new JSONObject(response);
                // Only the result code is read from the reply; anything other than 1, or a failed
                // request, gives the toast below.
                result = jObject.getInt("result");
            } catch (JSONException | IOException e) {
                // result stays 0
            }
            return null;
        }

        @Override
        protected void onPostExecute(String page) {
            if (result == 1) {
                Intent intent = new Intent(getApplicationContext(), Game.class);
                startActivity(intent);
                Game.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Error. Please try again.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches one page of finished games, following the same request and reply path as
     * ActiveGamesTask.
     */
    class HistoryTask extends AsyncTask<String, String, String> {

        int result = 0;
        // As in ActiveGamesTask, a reply for an adapter that a tab switch has replaced is dropped.
        final HistoryAdapter adapterAtStart = historyAdapter;
        /**
         * Built in the background and, on the first page, handed to HistoryAdapter as its own
         * list.
         */
        ArrayList<HashMap<String, String>> games = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                // Unlike the active games request, this body sends only the token and the page
                // number.
                jsonObject.accumulate("page_number", pageNumber);

                //Convert JSONObject to String
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(
                        AppConfig.baseUrl + "a_get_games_history.php");

                //Set json to StringEntity
                StringEntity stringEntity = new StringEntity(json, "utf-8");

                //Set StringEntity to httpPost
                httpPost.setEntity(stringEntity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream,
                                Charset.forName("utf-8")), 8);
                String line;
                String response = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();

                JSONObject jObject = new JSONObject(response);
                result = jObject.getInt("result");

                if (result == 1) {
                    JSONArray aJsonArray = jObject.getJSONArray("games");

                    for (int i = 0; i < aJsonArray.length(); i++) {
                        JSONObject explrObject = aJsonArray.getJSONObject(i);

                        String username = explrObject.getString("username");
                        String userId = explrObject.getString("user_id");
                        String gameName = explrObject.getString("game_name");
                        String userAi1 = explrObject.getString("user_ai_1");
                        // The score counts are stored as strings here and parsed with
                        // Integer.parseInt in HistoryAdapter.getView.
                        String user1Correct = explrObject.getString("user_1_correct");
                        String user2Correct = explrObject.getString("user_2_correct");
                        String showCountry = explrObject.getString("show_country");
                        String countryId = explrObject.getString("country_id");
                        String countryName = explrObject.getString("country_name");
                        String countryUrl = explrObject.getString("country_url");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("username", username);
                        map.put("user_id", userId);
                        map.put("game_name", gameName);
                        map.put("user_ai_1", userAi1);
                        map.put("user_1_correct", user1Correct);
                        map.put("user_2_correct", user2Correct);
                        map.put("show_country", showCountry);
                        map.put("country_id", countryId);
                        map.put("country_name", countryName);
                        map.put("country_url", countryUrl);
                        games.add(map);
                    }
                }
            } catch (JSONException | IOException e) {
                // result stays 0
            }
            return null;
        }

        @Override
        protected void onPostExecute(String page) {
            // Drops the reply when the active tab is shown or the history adapter changed since
            // this task was built.
            if (showingActiveGames || historyAdapter != adapterAtStart) {
                return;
            }
            if (result == 1) {
                // First page creates and attaches the adapter; later pages append to it.
                if(historyAdapter == null) {
                    historyAdapter = new HistoryAdapter(Game.this, games);
                    setListAdapter(historyAdapter);
                } else {
                    historyAdapter.appendGames(games);
                }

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

                // The empty-history panel appears only when the failed reply arrives while
                // pageNumber is 0, so a failed later page keeps the rows already shown.
                if (findViewById(R.id.linearLayoutNoGamesHistory).getVisibility() == View.GONE &&
                        pageNumber == 0) {
                    findViewById(R.id.linearLayoutNoGamesHistory).setVisibility(View.VISIBLE);
                }
            }

            // Hides the active tab's empty panel so it cannot remain on the history tab.
            if (findViewById(R.id.linearLayoutNoActiveGames).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutNoActiveGames).setVisibility(View.GONE);
            }
        }
    }
}
