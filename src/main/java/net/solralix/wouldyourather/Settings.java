/*
 * Shows the settings screen, loads the stored choices into its checkboxes and pushes each change
 * the user makes back to local preferences and to the server. onCreate reads the "Preferences"
 * file and the default shared preferences, wires every checkbox and text link, and starts a
 * BackgroundCycler on the top layout when the "tocg" value is "0". Each server call is an
 * AsyncTask that posts a JSON body carrying userAi to a script under AppConfig.baseUrl and reads
 * back an integer "result". A "result" of 1 means success; anything else, including a swallowed IO
 * or JSON failure, leaves it at 0. The tasks read Activity fields such as userAi, mildQuestions
 * and feedbackText while running, and the country picker, the country visibility flag and the
 * question mode are shared with Start through its static fields.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns all state for the screen. The inner tasks and dialogs are non-static inner classes, so they
 * read and write these fields directly instead of receiving values as arguments.
 */
public class Settings extends Activity {

    /**
     * Handle to the "Preferences" file, which holds "u", "uaie", "tocg", "tormwo" and "mq". The
     * "rgn" flag lives in the default shared preferences instead.
     */
    private SharedPreferences preferences;
    /**
     * A single editor is kept for the whole Activity and reused by every checkbox handler, each of
     * which commits right after its put.
     */
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Kept as a field, unlike the regular typeface, because CountryDialog, CountryAdapter and the
     * progress dialogs in the tasks reuse it after onCreate returns.
     */
    private Typeface lightTypeface;

    /**
     * Only assigned when a gradient or colour background is started, so it stays null while
     * gradientApplied is false.
     */
    private BackgroundCycler backgroundCycler;
    /**
     * Guards every stop() call on backgroundCycler, so stop is never called on a cycler that was
     * never created.
     */
    private boolean gradientApplied = false;

    /**
     * Both identifiers default to "" and are filled from preferences in onCreate. An empty value
     * for either makes the screen close at once.
     */
    private String userId = "";
    /**
     * Plain value decrypted from the "uaie" preference. Every server task sends it as "user_ai".
     */
    private String userAi = "";

    /**
     * Each setting is held as the text "0" or "1", matching how it is stored in preferences and
     * sent to the server.
     */
    private String gameNotifications = "";
    private String gradientSetting = "";
    private String resultsMenWomenOther = "";
    private String mildQuestions = "";

    /**
     * Rebuilt every time a CountryDialog is created. It reads from countryList, which
     * GetCountriesTask fills.
     */
    private CountryAdapter countryAdapter;
    /**
     * Each entry is a map with the keys "country_id", "name" and "url", built from one element of
     * the server's "countries" array.
     */
    private ArrayList<HashMap<String, String>> countryList;

    /**
     * Set only after GetCountriesTask receives result 1 and a non-null list. Later taps on the
     * picker then open the dialog straight away, without fetching again.
     */
    private boolean countriesLoaded = false;
    private TextView selectedCountryView;
    private ImageView countryImageView;

    /**
     * Written by FeedbackDialog just before SendFeedbackTask starts, and read by that task on its
     * background thread.
     */
    private String feedbackText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        View gradientLayout = findViewById(R.id.linearLayoutTop);

        // The four gradient drawables are shuffled so each visit starts the cycler in a different
        // order.
        int backgroundsDrawables[] = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};

        //Shuffling the array
        Random random = new Random();
        // Fisher–Yates shuffle. For each slot i from the end down to 1, it picks a random index in
        // 0..i and swaps the two. With four items, i=3 picks from 0..3, i=2 from 0..2, and i=1
        // from 0..1, which gives every order the same chance.
        for (int i = backgroundsDrawables.length - 1; i > 0; i--) {
            int index = random.nextInt(i + 1);
            // Simple swap code
            if( index != i ) {
                backgroundsDrawables[index] ^= backgroundsDrawables[i];
                backgroundsDrawables[i] ^= backgroundsDrawables[index];
                backgroundsDrawables[index] ^= backgroundsDrawables[i];
            }
        }

        // The same file and editor are used by the checkbox handlers and by applyColorGradient, so
        // values written there can be read back here.
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        userId = preferences.getString("u", "");
        // The stored value is encrypted. It is decrypted below with AESCrypt and the fixed
        // password "uai", and is only decrypted when it is not empty.
        String userAiEncrypted = preferences.getString("uaie", "");
        gradientSetting = preferences.getString("tocg", "0");
        resultsMenWomenOther = preferences.getString("tormwo", "0");
        mildQuestions = preferences.getString("mq", "0");

        // The game-notification flag is read from the default shared preferences, which is where
        // GameNotificationsTask later writes it. It defaults to "1", meaning notifications are on.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Settings.this);
        gameNotifications = sharedPreferences.getString("rgn", "1");

        // A gradient is only started when the stored setting is "0". With "1", nothing is started
        // here and gradientApplied stays false.
        if (gradientSetting.equalsIgnoreCase("0")) {
            backgroundCycler = new BackgroundCycler(gradientLayout, backgroundsDrawables);
            backgroundCycler.start();
            gradientApplied = true;
        }

        if (!userAiEncrypted.equalsIgnoreCase("")) {
            try {
                // If decryption throws, the exception is swallowed and userAi stays "", which
                // sends control into the check below.
                userAi = AESCrypt.decrypt("uai", userAiEncrypted);
            } catch (GeneralSecurityException e) {

            }
        }
        // finish() only schedules the Activity to close. The rest of onCreate still runs and wires
        // the views before the screen goes away.
        if (userId.equalsIgnoreCase("") || userAi.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        }

        ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);

        TextView textViewSettings = (TextView) findViewById(R.id.textViewSettings);

        TextView textViewNotifications = (TextView) findViewById(R.id.textViewNotifications);
        TextView textViewTurnOffGameNotifications = (TextView) findViewById(R.id.textViewTurnOffGameNotifications);

        TextView textViewAppearance = (TextView) findViewById(R.id.textViewAppearance);
        TextView textViewTurnOffColorGradient = (TextView) findViewById(R.id.textViewTurnOffColorGradient);
        TextView textViewTurnOffResults = (TextView) findViewById(R.id.textViewTurnOffResultsMenWomenOther);

        TextView textViewGeneral = (TextView) findViewById(R.id.textViewGeneral);
        TextView textViewGame = (TextView) findViewById(R.id.textViewGame);

        selectedCountryView = (TextView) findViewById(R.id.textViewSelectedCountry);
        countryImageView = (ImageView) findViewById(R.id.imageViewCountry);

        TextView textViewSelectCountry = (TextView) findViewById(R.id.textViewSelectCountry);
        TextView doNotShowCountryText = (TextView) findViewById(R.id.textViewDoNotShowCountry);
        TextView mostMildQuestionsText = (TextView) findViewById(R.id.textViewMostMildQuestions);
        TextView textViewSendFeedback = (TextView) findViewById(R.id.textViewSendFeedback);

        CheckBox checkBoxTurnOffGameNotifications = (CheckBox) findViewById(R.id.checkBoxTurnOffGameNotifications);
        CheckBox checkBoxTurnOffColorGradient = (CheckBox) findViewById(R.id.checkBoxTurnOffColorGradient);
        CheckBox checkBoxTurnOffResults = (CheckBox) findViewById(R.id.checkBoxTurnOffResultsMenWomenOther);
        CheckBox doNotShowCountryCheckBox = (CheckBox) findViewById(R.id.checkBoxDoNotShowCountry);
        CheckBox checkBoxMildQuestions = (CheckBox) findViewById(R.id.checkBoxMostMildQuestions);

        // Roboto Light goes on the item labels and Roboto Regular on the section headings, both
        // loaded from the app's assets.
        lightTypeface =
                Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface regularTypeface =
                Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        textViewSettings.setTypeface(lightTypeface);
        textViewNotifications.setTypeface(regularTypeface);
        textViewTurnOffGameNotifications.setTypeface(lightTypeface);
        textViewAppearance.setTypeface(regularTypeface);
        textViewTurnOffColorGradient.setTypeface(lightTypeface);
        textViewTurnOffResults.setTypeface(lightTypeface);
        textViewSendFeedback.setTypeface(lightTypeface);
        textViewGeneral.setTypeface(regularTypeface);
        textViewGame.setTypeface(regularTypeface);
        selectedCountryView.setTypeface(lightTypeface);
        textViewSelectCountry.setTypeface(lightTypeface);
        doNotShowCountryText.setTypeface(lightTypeface);
        mostMildQuestionsText.setTypeface(lightTypeface);

        // The current country is only shown when Start holds both a name and a flag URL. Otherwise
        // the layout's default text and image remain.
        if (!Start.countryName.equalsIgnoreCase("") && !Start.countryUrl.equalsIgnoreCase("")) {
            Picasso.with(getApplicationContext()).load(Start.countryUrl).placeholder(R.drawable.placeholder_small).into(countryImageView);
            selectedCountryView.setText(Start.countryName);
        }

        // For notifications a checked box means off, so "0" checks it. The gradient, results and
        // mild boxes below use the opposite mapping, where "1" means checked.
        if (gameNotifications.equalsIgnoreCase("0")) {
            checkBoxTurnOffGameNotifications.setChecked(true);
        }

        if (gradientSetting.equalsIgnoreCase("1")) {
            checkBoxTurnOffColorGradient.setChecked(true);
        }

        if (resultsMenWomenOther.equalsIgnoreCase("1")) {
            checkBoxTurnOffResults.setChecked(true);
        }

        // Start.showCountry is 0 when the country should be hidden, so a checked box here means 0.
        if (Start.showCountry == 0) {
            doNotShowCountryCheckBox.setChecked(true);
        }

        // When Start.showMode is 0, the General heading and the mild-questions row are hidden.
        // Their stored values are still read and applied to the hidden checkbox.
        if (Start.showMode == 0) {
            if (textViewGeneral.getVisibility() == View.VISIBLE) {
                textViewGeneral.setVisibility(View.GONE);
            }

            if (mostMildQuestionsText.getVisibility() == View.VISIBLE) {
                mostMildQuestionsText.setVisibility(View.GONE);
            }

            if (checkBoxMildQuestions.getVisibility() == View.VISIBLE) {
                checkBoxMildQuestions.setVisibility(View.GONE);
            }
        }

        if (mildQuestions.equalsIgnoreCase("1")) {
            checkBoxMildQuestions.setChecked(true);
        }

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(Settings.this.getApplicationContext(), R.anim.abc_fade_in);
                view.startAnimation(animation);
                Settings.this.finish();
            }
        });

        textViewSelectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(Settings.this.getApplicationContext(), R.anim.abc_fade_in);
                view.startAnimation(animation);

                // The first tap fetches the list, and GetCountriesTask opens the dialog once the
                // fetch succeeds. Later taps reuse the list already in countryList.
                if (countriesLoaded) {
                    CountryDialog countryDialog = new CountryDialog(Settings.this);
                    countryDialog.show();
                } else {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new GetCountriesTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        checkBoxTurnOffGameNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is updated before the request and is not rolled back if the request
                // fails or the network check fails. Only the stored "rgn" value waits for success.
                if (checkBoxTurnOffGameNotifications.isChecked()) {
                    gameNotifications = "0";
                } else {
                    gameNotifications = "1";
                }

                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    GameNotificationsTask t = new GameNotificationsTask();
                    // The value is copied into the task before execute, so the task posts the
                    // state from the moment of the tap even if the field changes again later.
                    t.receiveGameNotifications = gameNotifications;
                    t.execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        checkBoxTurnOffColorGradient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked means "1" (gradient off). The value is committed at once and then read
                // back by applyColorGradient.
                if (checkBoxTurnOffColorGradient.isChecked()) {
                    gradientSetting = "1";
                } else {
                    gradientSetting = "0";
                }

                preferencesEditor.putString("tocg", gradientSetting);
                preferencesEditor.commit();

                // Restarts the background to match the new setting without recreating the
                // Activity.
                applyColorGradient();
            }
        });

        checkBoxTurnOffResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is only stored locally. No server call is made for this setting, unlike
                // notifications, mild questions and country visibility.
                if (checkBoxTurnOffResults.isChecked()) {
                    resultsMenWomenOther = "1";
                } else {
                    resultsMenWomenOther = "0";
                }

                preferencesEditor.putString("tormwo", resultsMenWomenOther);
                preferencesEditor.commit();
            }
        });

        checkBoxMildQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkBoxMildQuestions.isChecked()) {
                    mildQuestions = "1";
                } else {
                    mildQuestions = "0";
                }

                // The toast appears on every tap, whether or not the server request that follows
                // succeeds.
                Toast.makeText(getApplicationContext(), "Restart the game to take effect.", Toast.LENGTH_SHORT).show();

                // The local preference is committed before the network check, so it changes even
                // when the device is offline and only the server update is skipped.
                preferencesEditor.putString("mq", mildQuestions);
                preferencesEditor.commit();

                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    SetMildTask t = new SetMildTask();
                    t.execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });

        doNotShowCountryCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start.showCountry is changed before the request, and ShowCountryTask reads it
                // when it runs. Offline, only the shared field changes and nothing is shown to the
                // user.
                if (doNotShowCountryCheckBox.isChecked()) {
                    Start.showCountry = 0;
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        ShowCountryTask t = new ShowCountryTask();
                        t.execute();
                    }

                } else {
                    Start.showCountry = 1;
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        ShowCountryTask t = new ShowCountryTask();
                        t.execute();
                    }
                }
            }
        });

        textViewSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(Settings.this.getApplicationContext(), R.anim.abc_fade_in);
                view.startAnimation(animation);

                // A fresh dialog is built on each tap, so earlier text in the feedback box is not
                // kept.
                FeedbackDialog feedbackDialog = new FeedbackDialog(Settings.this);
                feedbackDialog.show();
            }
        });

    }

    /**
     * Rebuilds the background from the stored "tocg" value. The old cycler, if any, is stopped
     * first, then a new one is always started with either the four shuffled gradients or the
     * single red colour drawable.
     */
    private void applyColorGradient() {

        // The value is reread from preferences instead of trusting the field, so it reflects what
        // the checkbox handler just committed.
        gradientSetting = preferences.getString("tocg", "0");

        // Stopping first keeps two cyclers from running on the same layout. The reference is
        // replaced just below.
        if (gradientApplied) {
            backgroundCycler.stop();
        }

        boolean useColorGradient = gradientSetting.equalsIgnoreCase("0");

        View gradientLayout = findViewById(R.id.linearLayoutTop);

        if (useColorGradient) {
            // Same list and shuffle as in onCreate, so turning the gradient back on also starts in
            // a random order.
            int backgroundsDrawables[] = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};

            //Shuffling the array
            Random random = new Random();
            for (int i = backgroundsDrawables.length - 1; i > 0; i--) {
                int index = random.nextInt(i + 1);
                // Simple swap code
                if( index != i ) {
                    backgroundsDrawables[index] ^= backgroundsDrawables[i];
                    backgroundsDrawables[i] ^= backgroundsDrawables[index];
                    backgroundsDrawables[index] ^= backgroundsDrawables[i];
                }
            }

            backgroundCycler = new BackgroundCycler(gradientLayout, backgroundsDrawables);
            backgroundCycler.start();
            gradientApplied = true;

        } else {
            // With the gradient turned off, a cycler is still created, but with a one-element
            // array holding a plain colour. gradientApplied therefore becomes true either way.
            int backgroundsDrawables[] = {R.drawable.color_red};

            backgroundCycler = new BackgroundCycler(gradientLayout, backgroundsDrawables);
            backgroundCycler.start();
            gradientApplied = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // backgroundCycler is null unless a gradient or colour was started, so the flag is checked
        // before stop.
        if (gradientApplied) {
            backgroundCycler.stop();
        }
    }

    /**
     * Lists the loaded countries. Picking one is handled in CountryAdapter, which needs this
     * dialog to dismiss it.
     */
    private class CountryDialog extends Dialog {

        private CountryDialog(Activity activity) {
            super(activity);

        }

        @Override
        protected void onCreate(Bundle savedStateInstance) {
            super.onCreate(savedStateInstance);
            // Android requires window features to be requested before content is added, so this
            // call must come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_countries);

            TextView title = (TextView) findViewById(R.id.textViewCategories);
            final TextView cancelTexView = (TextView) findViewById(R.id.textViewCancel);

            ListView listViewCountries = (ListView) findViewById(R.id.listViewCountries);

            title.setTypeface(lightTypeface);
            cancelTexView.setTypeface(lightTypeface);

            // If the list is not loaded, the dialog dismisses itself inside onCreate without
            // filling the list view.
            if (countriesLoaded) {
                countryAdapter = new CountryAdapter(Settings.this, countryList, this);
                listViewCountries.setAdapter(countryAdapter);
            } else {
                this.dismiss();
            }

            cancelTexView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation animation = AnimationUtils.loadAnimation(Settings.this.getApplicationContext(), R.anim.abc_fade_in);
                    view.startAnimation(animation);
                    CountryDialog.this.dismiss();
                }
            });

        }
    }

    /**
     * Adapts countryList to the dialog's ListView. Each row's click updates the shared country in
     * Start, the views on the settings screen and, when online, the server.
     */
    private class CountryAdapter extends BaseAdapter {

        Activity activity;
        private ArrayList<HashMap<String, String>> countries;
        private CountryDialog countryDialog;

        private CountryAdapter(Activity a, ArrayList<HashMap<String, String>> countries, CountryDialog countryDialog) {
            activity = a;
            this.countries = countries;
            this.countryDialog = countryDialog;
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int i) {
            return countries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row returns 0 as its id. Rows are addressed only by position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final CountryViewHolder holder;

            LayoutInflater inflater = activity.getLayoutInflater();

            // The inflated row is reused when Android passes it back, and its holder is kept in
            // the tag so findViewById runs only once per row view.
            if (view == null) {
                view = inflater.inflate(R.layout.single_county, null);
                holder = new CountryViewHolder();
                holder.countryTextView = (TextView) view.findViewById(R.id.textViewCountry);
                view.setTag(holder);
            } else {
                holder = (CountryViewHolder) view.getTag();
            }

            // The typeface is set on every bind, which also covers recycled rows.
            holder.countryTextView.setTypeface(lightTypeface);

            // The values are captured as final locals so the click listener below uses this row's
            // country, not one bound to the same view later.
            final String countryId = countries.get(i).get("country_id");
            final String name = countries.get(i).get("name");
            final String url = countries.get(i).get("url");

            holder.countryTextView.setText(name);
            holder.countryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start's static country is updated at once, before and regardless of the
                    // server's answer, so other screens see the new choice right away.
                    Start.countryName = name;
                    Start.countryUrl = url;

                    // Offline, the choice is kept on the device only and is not sent later.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        UserCountryTask u = new UserCountryTask(countryId, name, url);
                        u.execute();
                    }

                    // The settings screen is updated and the dialog closed straight away. Success
                    // only adds a toast when UserCountryTask finishes.
                    selectedCountryView.setText(name);
                    Picasso.with(getApplicationContext()).load(url).placeholder(R.drawable.placeholder_small).into(countryImageView);

                    countryDialog.dismiss();
                }
            });

            return view;
        }

        private class CountryViewHolder {
            TextView countryTextView;
        }
    }

    /**
     * Fetches the country list behind a progress dialog. It runs when the picker is tapped before
     * countriesLoaded is true, and on success it opens the CountryDialog.
     */
    class GetCountriesTask extends AsyncTask<String, String, String> {

        /**
         * Stays 0 unless the server's JSON is parsed and holds a "result". An IO or JSON failure
         * leaves it at 0, and onPostExecute then shows the error toast.
         */
        int result = 0;
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            String jsonString = "";
            try {
                JSONObject jsonObject = new JSONObject();
                // The request body is a single JSON object. accumulate on a new key just sets it,
                // giving {"user_ai": ...}.
                jsonObject.accumulate("user_ai", userAi);

                JSONObject jsonObjectRetrieved;

                String rawJson = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost =
                        new HttpPost(AppConfig.baseUrl + "a_get_countries.php");
                StringEntity stringEntity = new StringEntity(rawJson, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();

                // The reader uses a buffer of only 8 characters. readLine drops line breaks, so a
                // multi-line response is joined into one string before parsing.
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                jsonString = sb.toString();

                jsonObjectRetrieved = new JSONObject(jsonString);
                // getInt throws a JSONException if "result" is missing, which the catch below
                // swallows, leaving result at 0.
                result = jsonObjectRetrieved.getInt("result");
                if (result == 1) {
                    JSONArray jsonArray = jsonObjectRetrieved.getJSONArray("countries");

                    // A new list replaces any earlier one. A parse error partway through leaves
                    // only the countries read so far in it.
                    countryList = new ArrayList<HashMap<String, String>>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);

                        String countryId = c.getString("country_id");
                        String name = c.getString("name");
                        String url = c.getString("url");

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("country_id", countryId);
                        map.put("name", name);
                        map.put("url", url);

                        countryList.add(map);
                    }

                }

            } catch (JSONException jsone) {

            } catch (IOException ioe) {

            }
            // The return value is unused. Outcomes reach onPostExecute through result and
            // countryList.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Runs on the UI thread, after onPreExecute has created the dialog.
            progressDialog.dismiss();

            // Both the flag and a non-null list are needed. With result 1 but a null list, nothing
            // is shown and countriesLoaded stays false.
            if (result == 1) {
                if (countryList != null) {
                    countriesLoaded = true;
                    CountryDialog countryDialog = new CountryDialog(Settings.this);
                    countryDialog.show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error. Please try again.", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(Settings.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // The custom layout is set after show(), so the dialog's own layout, built when it is
            // first shown, does not replace it.
            progressDialog.setContentView(R.layout.dialog_upload);

            TextView textViewProgressDialog = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            textViewProgressDialog.setTypeface(lightTypeface);
            textViewProgressDialog.setText(getString(R.string.please_wait));
        }
    }

    /**
     * Sends the picked country to the server. The three values come through the constructor,
     * captured when the row was tapped.
     */
    class UserCountryTask extends AsyncTask<String, String, String> {

        int result = 0;
        /**
         * These defaults are always overwritten, because the only constructor takes all three
         * values.
         */
        String countryId = "0";
        String countryName = "0";
        String countryUrl = "0";

        private UserCountryTask(String countryId, String countryName, String countryUrl) {
            this.countryId = countryId;
            this.countryName = countryName;
            this.countryUrl = countryUrl;
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonString = "";
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("country_id", countryId);
                jsonObject.accumulate("name", countryName);
                jsonObject.accumulate("url", countryUrl);

                String rawJson = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost =
                        new HttpPost(AppConfig.baseUrl + "a_send_user_country.php");
                StringEntity stringEntity = new StringEntity(rawJson, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                jsonString = sb.toString();

                jsonObject = new JSONObject(jsonString);
                result = jsonObject.getInt("result");

            } catch (JSONException jsone) {

            } catch (IOException ioe) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.changed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends whether the user's country should be shown, behind a progress dialog, and toasts
     * "Set." when the server answers with 1. A failure shows nothing.
     */
    class ShowCountryTask extends AsyncTask<String, String, String> {

        int result = 0;

        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            String jsonString = "";
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                // Start.showCountry is read on the background thread when the task runs, and is
                // sent as the text "0" or "1".
                jsonObject.accumulate("show_country", Start.showCountry + "");

                String rawJson = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost =
                        new HttpPost(AppConfig.baseUrl + "a_send_show_country.php");
                StringEntity stringEntity = new StringEntity(rawJson, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                jsonString = sb.toString();

                jsonObject = new JSONObject(jsonString);
                result = jsonObject.getInt("result");

            } catch (JSONException jsone) {

            } catch (IOException ioe) {

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(Settings.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_upload);

            TextView textViewProgressDialog = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            textViewProgressDialog.setTypeface(lightTypeface);
            textViewProgressDialog.setText(getString(R.string.please_wait));
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();

            if (result == 1) {
                Toast.makeText(getApplicationContext(), "Set.", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Collects feedback text. The text is passed to SendFeedbackTask through the Activity's
     * feedbackText field, not as an argument.
     */
    private class FeedbackDialog extends Dialog {

        private FeedbackDialog(Activity activity) {
            super(activity);

        }

        private EditText feedbackEditText;
        private Button sendButton;

        @Override
        protected void onCreate(Bundle savedStateInstance) {
            super.onCreate(savedStateInstance);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_send_feedback);
            feedbackEditText = (EditText) findViewById(R.id.editText);
            sendButton = (Button) findViewById(R.id.button);

            TextView titleText = (TextView) findViewById(R.id.textViewText);

            // Loads its own copy of the light typeface instead of using the Activity field of the
            // same name, which this local hides.
            Typeface lightTypeface =
                    Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            titleText.setTypeface(lightTypeface);
            feedbackEditText.setTypeface(lightTypeface);
            sendButton.setTypeface(lightTypeface);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Trimmed, so input made only of whitespace counts as empty and gets the
                    // prompt toast.
                    feedbackText = feedbackEditText.getText().toString().trim();
                    if (feedbackText.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    } else {

                        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                            SendFeedbackTask t = new SendFeedbackTask();
                            t.execute();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }

                        // The dialog closes whether or not a request was started, so offline
                        // feedback is dropped after the toast.
                        FeedbackDialog.this.dismiss();

                    }
                }
            });
        }
    }

    /**
     * Posts feedbackText and toasts "sent" on result 1, or an error otherwise, including when the
     * request itself fails.
     */
    class SendFeedbackTask extends AsyncTask<String, String, String> {

        int result = 0;


        @Override
        protected String doInBackground(String... params) {
            String jsonString = "";
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                // feedbackText is read on the background thread. It holds whatever the dialog
                // wrote just before execute.
                jsonObject.accumulate("feedback", feedbackText);

                String rawJson = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost =
                        new HttpPost(AppConfig.baseUrl + "a_send_feedback.php");
                StringEntity stringEntity = new StringEntity(rawJson, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                jsonString = sb.toString();

                jsonObject = new JSONObject(jsonString);
                result = jsonObject.getInt("result");

            } catch (JSONException jsone) {

            } catch (IOException ioe) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            if (result == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.sent), Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the mild-questions choice. The local preference is already committed, so only an error
     * toast reports a failed request.
     */
    class SetMildTask extends AsyncTask<String, String, String> {

        int result = 0;

        @Override
        protected String doInBackground(String... params) {
            String jsonString = "";
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                // mildQuestions is read when the task runs, not when it was created, so it carries
                // the checkbox's latest value.
                jsonObject.accumulate("mild", mildQuestions);

                String rawJson = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost =
                        new HttpPost(AppConfig.baseUrl + "a_set_mild.php");
                StringEntity stringEntity = new StringEntity(rawJson, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                jsonString = sb.toString();

                jsonObject = new JSONObject(jsonString);
                result = jsonObject.getInt("result");

            } catch (JSONException jsone) {

            } catch (IOException ioe) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Success is silent. Only a result other than 1 produces a toast.
            if (result != 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the notification choice and, only on success, stores it as "rgn" in the default shared
     * preferences, where onCreate reads it next time.
     */
    class GameNotificationsTask extends AsyncTask<String, String, String> {

        int result = 0;
        /**
         * Set by the checkbox handler before execute. The default "1" is only used if it is never
         * set.
         */
        String receiveGameNotifications = "1";

        @Override
        protected String doInBackground(String... strings) {
            String jsonString = "";

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("receive_game_notifications", receiveGameNotifications);

                String rawJson = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost =
                        new HttpPost(AppConfig.baseUrl + "a_change_game_notifications.php");
                StringEntity stringEntity = new StringEntity(rawJson, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                jsonString = sb.toString();

                jsonObject = new JSONObject(jsonString);
                result = jsonObject.getInt("result");

            } catch (JSONException jsone) {

            } catch (IOException ioe) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // On failure "rgn" keeps its old value, so reopening the screen shows the checkbox in
            // its previous state, even though the click changed the field.
            if (result == 1) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Settings.this.getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // apply writes the value asynchronously, unlike the commit calls used for the
                // "Preferences" file.
                editor.putString("rgn", receiveGameNotifications);
                editor.apply();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
