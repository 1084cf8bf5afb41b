/*
 * Runs a search screen with two tabs: one opens a question by its number, the other finds users by
 * username, optionally within a chosen country. User search posts JSON to the server in an
 * AsyncTask and fills the list through PeopleAdapter. Further pages are requested as the list
 * scrolls and appended to the same adapter. Several fields are shared between the click handlers
 * and the tasks: pageNumber, searchNumber, selectedCountryId and peopleAdapter. searchNumber tags
 * each task, so results from an earlier search are thrown away. Countries are fetched once on the
 * first tap of the flag image, kept in memory, and reused for each later country dialog.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Search extends ListActivity {

    /**
     * Created and started only when the "tocg" preference is "0"; otherwise it stays null, which
     * is why onDestroy checks the same setting before stopping it.
     */
    private BackgroundCycler gradientAnimator;

    private AdView adView;
    private SharedPreferences preferences;
    /**
     * Both userId and userKey must be non-empty by the end of the preference reads, or the screen
     * shows an error and finishes; userKey is sent as "user_ai" in every request.
     */
    private String userId = "";
    private String userKey = "";
    private Typeface typeface;
    /**
     * Filled by FetchCountriesTask and read by CountryDialog and CountryAdapter; each successful
     * fetch replaces it with a new list.
     */
    private ArrayList<HashMap<String, String>> countries;
    /**
     * A null value means the next successful search page starts a new list; otherwise the page is
     * appended to the rows already shown.
     */
    private PeopleAdapter peopleAdapter;
    private CountryAdapter countryAdapter;
    private ListView listView;
    private ImageView imageView;
    /**
     * Current frame of the loading-dots animation, cycling 0 to 4: frame 0 clears the dots and
     * frames 1 to 4 each fill one more.
     */
    private int loadingStep = 0;
    /**
     * Page requested by the next SearchPeopleTask; reset to 0 for a new search and set by the
     * scroll listener for later pages.
     */
    private int pageNumber = 0;
    /**
     * Incremented on every new people search; each task copies it when it is created and compares
     * the copy again when it finishes.
     */
    private int searchNumber = 0;
    private String gradientSetting = "";
    private String questionNumber = "";
    /**
     * Passed on unchanged to the Question and Profile screens started from here.
     */
    private Boolean openedFromZodiac = false;
    private String searchUsername = "";
    /**
     * Becomes true only after a successful country fetch; after that, tapping the flag opens the
     * dialog without another request.
     */
    private boolean countriesLoaded = false;
    /**
     * Sent as "country_id" with every people search; it stays "0" until a country is tapped in the
     * dialog.
     */
    private String selectedCountryId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // An ad is requested only when Start.showAdDelay is 1; the listener makes the view visible
        // if it is GONE once an ad arrives.
        if(Start.showAdDelay == 1) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if(adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        final View mView = (View) findViewById(R.id.linearLayoutTop);
        // Four gradient drawables, shuffled below so the background cycle starts in a different
        // order on each launch.
        int[] mDrawables = {
                R.drawable.gradient_type_1,
                R.drawable.gradient_type_2,
                R.drawable.gradient_type_3,
                R.drawable.gradient_type_4};

        //Randomize gradients everytime the activity starts.
        Random rnd = new Random();
        // Fisher–Yates shuffle: walking i down from 3 to 1, each slot is swapped with a random
        // slot in 0..i, so every order is equally likely.
        for (int i = mDrawables.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // The XOR swap needs two different slots; XOR-swapping a slot with itself would set it
            // to 0 and lose the drawable id.
            if (index != i) {
                mDrawables[index] ^= mDrawables[i];
                mDrawables[i] ^= mDrawables[index];
                mDrawables[index] ^= mDrawables[i];
            }
        }

        // Reads the user id, the stored encrypted key and the gradient setting. A missing "tocg"
        // defaults to "0", which turns the animation on.
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        userId = preferences.getString("u", "");
        String key = preferences.getString("uaie", "");
        gradientSetting = preferences.getString("tocg", "0");
        if(gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator = new BackgroundCycler(mView, mDrawables);
            gradientAnimator.start();
        }

        // The key is decrypted only when a stored value exists; if decryption throws, userKey
        // stays empty and the check below closes the screen.
        if(!key.equalsIgnoreCase("")) {
            try {
                userKey = AESCrypt.decrypt("uai", key);
            } catch (GeneralSecurityException e) { }
        }

        if(userId.equalsIgnoreCase("") || userKey.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        }

        Bundle b = getIntent().getExtras();
        if(b != null) {
            // The flag is copied only when it is true, so without the extra it keeps its default
            // of false.
            if(b.getBoolean("isOpenedFromZodiacSigns")) {
                openedFromZodiac = b.getBoolean("isOpenedFromZodiacSigns");
            }
        }

        final ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
        final Button buttonQuestion = (Button) findViewById(R.id.buttonQuestion);
        final Button buttonPeople = (Button) findViewById(R.id.buttonPeople);
        final Button buttonSearchQuestion = (Button) findViewById(R.id.buttonSearchQuestion);
        final Button buttonSearchPeople = (Button) findViewById(R.id.buttonSearchPeople);
        imageView = (ImageView) findViewById(R.id.imageViewCountry);
        final TextView textViewSearch = (TextView) findViewById(R.id.textViewSearch);
        final TextView textViewNoPeople = (TextView) findViewById(R.id.textViewNoPeople);
        final EditText editTextQuestionNumber = (EditText) findViewById(R.id.editTextQuestionNumber);
        final EditText editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        final TextView textViewLoading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView textViewLoading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView textViewLoading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView textViewLoading4 = (TextView) findViewById(R.id.textViewLoading4);
        listView = getListView();

        // One Roboto Light typeface is loaded here and reused for these views, the dialogs and
        // every list row.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        buttonQuestion.setTypeface(typeface);
        buttonPeople.setTypeface(typeface);
        buttonSearchQuestion.setTypeface(typeface);
        buttonSearchPeople.setTypeface(typeface);
        textViewSearch.setTypeface(typeface);
        textViewNoPeople.setTypeface(typeface);
        editTextQuestionNumber.setTypeface(typeface);
        editTextUsername.setTypeface(typeface);

        final Handler handler = new Handler();
        // Runs every 400 ms on the main thread. A full cycle is five ticks, or 2 seconds: the
        // first tick at 400 ms clears the dots, then one dot appears at each of 800, 1200, 1600
        // and 2000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingStep == 0) {
                    textViewLoading1.setText("");
                    textViewLoading2.setText("");
                    textViewLoading3.setText("");
                    textViewLoading4.setText("");
                } else if (loadingStep == 1) {
                    textViewLoading1.setText("•");
                } else if (loadingStep == 2) {
                    textViewLoading2.setText("•");
                } else if (loadingStep == 3) {
                    textViewLoading3.setText("•");
                } else if (loadingStep == 4) {
                    textViewLoading4.setText("•");
                }

                // Advances to the next frame and wraps 4 back to 0, so the dots reset after the
                // fourth one is shown.
                loadingStep++;
                if (loadingStep > 4) {
                    loadingStep = 0;
                }

                // The runnable reposts itself, so the cycle runs until the screen is destroyed.
                if (!isDestroyed()) handler.postDelayed(this, 400);
            }
        }, 400);

        imageButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The fade is started on the back button, but finish() is called right away in the
                // same click.
                final Animation scaleFadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageButtonBack.startAnimation(scaleFadeAnim);
                finish();
            }
        });

        buttonQuestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Switches to the question tab: it hides the people indicator and panel and shows
                // the question ones. Each view is changed only if it is not already in the wanted
                // state, so repeated taps do nothing.
                if(findViewById(R.id.viewPeople).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.viewPeople).setVisibility(View.GONE);
                }
                if(findViewById(R.id.viewQuestion).getVisibility() == View.GONE) {
                    findViewById(R.id.viewQuestion).setVisibility(View.VISIBLE);
                }
                if(findViewById(R.id.linearLayoutPeople).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutPeople).setVisibility(View.GONE);
                }
                if(findViewById(R.id.linearLayoutQuestion).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutQuestion).setVisibility(View.VISIBLE);
                }
            }
        });

        buttonPeople.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Mirror of the question tab: shows the people indicator and panel and hides the
                // question ones.
                if(findViewById(R.id.viewPeople).getVisibility() == View.GONE) {
                    findViewById(R.id.viewPeople).setVisibility(View.VISIBLE);
                }
                if(findViewById(R.id.viewQuestion).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.viewQuestion).setVisibility(View.GONE);
                }
                if(findViewById(R.id.linearLayoutQuestion).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutQuestion).setVisibility(View.GONE);
                }
                if(findViewById(R.id.linearLayoutPeople).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutPeople).setVisibility(View.VISIBLE);
                }
            }
        });

        buttonSearchQuestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                questionNumber = editTextQuestionNumber.getText().toString();
                // Input is checked only for being empty or longer than 10 characters; anything
                // else is passed to Question as a string.
                if(questionNumber.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.enter_question_number), Toast.LENGTH_LONG).show();
                } else if(questionNumber.length() > 10) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_question_number), Toast.LENGTH_LONG).show();
                } else {
                    Intent myIntent = new Intent(getApplicationContext(), Question.class);
                    myIntent.putExtra("questionNumber", questionNumber);
                    myIntent.putExtra("isOpenedFromZodiacSigns", openedFromZodiac);
                    startActivity(myIntent);
                    overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }
        });

        buttonSearchPeople.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUsername = editTextUsername.getText().toString();
                if(searchUsername.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.enter_username), Toast.LENGTH_LONG).show();
                } else {
                    // Without a network the panels are left as they are and only a toast is shown,
                    // so the previous results stay on screen.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        if(findViewById(R.id.linearLayoutNoPeople).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.linearLayoutNoPeople).setVisibility(View.GONE);
                        }
                        if(findViewById(R.id.linearLayoutListView).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
                        }
                        if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
                        }

                        // Resetting the page and dropping the adapter makes the next successful
                        // result build a fresh list instead of appending to the previous search.
                        // Tasks of the previous search still running drop their results.
                        pageNumber = 0;
                        searchNumber++;
                        peopleAdapter = null;
                        listView.setAdapter(peopleAdapter);

                        new SearchPeopleTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Animation scaleFadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                imageView.startAnimation(scaleFadeAnim);
                // The first tap fetches countries and the task opens the dialog when it succeeds;
                // later taps open the dialog straight away from the cached list.
                if(countriesLoaded) {
                    new CountryDialog(Search.this).show();
                } else {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new FetchCountriesTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Shows the server's "not selected" image until a country is picked; the placeholder
        // drawable covers the time until it loads.
        Picasso.with(getApplicationContext()).load(AppConfig.baseUrl + "img/not_selected.png")
                .placeholder(R.drawable.placeholder_small).into(imageView);

        // Loads further pages of the current search as the list scrolls. Offline, nothing is
        // requested and pageNumber is left unchanged.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(AppUtils.isNetworkAvailable(getApplicationContext())) {
                    // The new task reads pageNumber in doInBackground, so it asks for the page
                    // passed in here.
                    pageNumber = page;
                    new SearchPeopleTask().execute();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same check as in onCreate ensures stop() is called only when the cycler was created.
        if(gradientSetting.equalsIgnoreCase("0")) {
            gradientAnimator.stop();
        }
    }

    //Get all countries from the server as JSONObjects and store them in an ArrayList.
    class FetchCountriesTask extends AsyncTask<String, String, String> {
        /**
         * Created in onPreExecute on the main thread before doInBackground runs, so it already
         * exists when onPostExecute dismisses it.
         */
        private ProgressDialog progressDialog;
        /**
         * Stays 0 unless the server's "result" field was parsed. A network or JSON failure before
         * that point leaves it at 0, and onPostExecute then shows the error toast.
         */
        int result = 0;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The request body is a JSON object holding only the user's key.
                jsonObject.accumulate("user_ai", userKey);

                String jsonParamsString = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_get_countries.php");
                StringEntity entity = new StringEntity(jsonParamsString, "utf-8");
                post.setEntity(entity);
                post.setHeader("Accept","application/json");
                post.setHeader("Content-type", "application/json");
                // Blocking request on the AsyncTask's worker thread; the whole response body is
                // read before any parsing.
                HttpResponse response = client.execute(post);
                InputStream is =response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, which does not change how the JSON parses.
                while((line = reader.readLine()) != null) { sb.append(line); }
                is.close();
                JSONObject mainObject = new JSONObject(sb.toString());
                // The server's "result" value decides the outcome; only 1 is treated as success
                // and leads to the "countries" array being read.
                result = mainObject.getInt("result");

                if(result == 1) {
                    JSONArray countriesArray = mainObject.getJSONArray("countries");
                    // Each country becomes a map with "country_id", "name" and "url", the keys
                    // that CountryAdapter reads back.
                    countries = new ArrayList<HashMap<String, String>>();
                    for(int i=0; i < countriesArray.length(); i++) {
                        JSONObject countryObject = countriesArray.getJSONObject(i);
                        String country_id = countryObject.getString("country_id");
                        String name = countryObject.getString("name");
                        String url = countryObject.getString("url");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("country_id", country_id);
                        map.put("name", name);
                        map.put("url", url);
                        countries.add(map);
                    }
                }
            } catch (JSONException | IOException e) { return null; }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            progressDialog.dismiss();
            if(result == 1) {
                // The dialog opens only when a success result came with a built list; the flag set
                // here lets later taps skip the fetch.
                if(countries != null) {
                    countriesLoaded = true;
                    new CountryDialog(Search.this).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable progress dialog whose content is replaced by the dialog_upload layout;
            // the text view can be looked up only after that layout is set.
            progressDialog = new ProgressDialog(Search.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_upload);
            TextView textViewProgressDialog = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            textViewProgressDialog.setTypeface(typeface);
            textViewProgressDialog.setText(getString(R.string.please_wait));
        }
    }

    //Dialog window that lists all countries. Clicking an item sets the country used by the people search.
    private class CountryDialog extends Dialog {
        /**
         * Built with the activity as its context; it reads the countries list and the
         * countriesLoaded flag from the enclosing Search.
         */
        private CountryDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_countries);

            TextView textViewCategories = (TextView) findViewById(R.id.textViewCategories);
            final TextView textViewCancel = (TextView) findViewById(R.id.textViewCancel);
            ListView listView = (ListView) findViewById(R.id.listViewCountries);

            textViewCategories.setTypeface(typeface);
            textViewCancel.setTypeface(typeface);

            // If countries were never loaded there is nothing to list, so the dialog dismisses
            // itself instead of showing an empty list.
            if(countriesLoaded) {
                // The adapter gets this dialog so that tapping a row can close it.
                countryAdapter = new CountryAdapter(Search.this, countries, this);
                listView.setAdapter(countryAdapter);
            } else {
                dismiss();
            }

            textViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    final Animation scaleFadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    textViewCancel.startAnimation(scaleFadeAnim);
                    dismiss();
                }
            });
        }
    }

    //Populate the list of countries.
    private class CountryAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<HashMap<String, String>> countries;
        private CountryDialog countryDialog;

        /**
         * Keeps the activity for its layout inflater, the shared countries list as its rows, and
         * the dialog to dismiss when a row is tapped.
         */
        private CountryAdapter(Activity activity, ArrayList<HashMap<String, String>> countries, CountryDialog dialog) {
            super();
            this.activity = activity;
            this.countries = countries;
            this.countryDialog = dialog;
        }

        @Override
        public int getCount() { return countries.size(); }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int arg0) { return 0; }

        /**
         * Reuses recycled rows through the holder stored in the view's tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            CountryViewHolder holder;

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.single_county, null);
                holder = new CountryViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.textViewCountry);
                convertView.setTag(holder);
            } else {
                holder = (CountryViewHolder) convertView.getTag();
            }

            holder.label.setTypeface(typeface);

            final String countryId, name, url;
            countryId = countries.get(position).get("country_id");
            name = countries.get(position).get("name");
            url = countries.get(position).get("url");

            holder.label.setText(name);

            // The listener is set again on every bind because a recycled row still holds the
            // listener of its previous position. Its captured countryId and url must match the
            // position now shown.
            holder.label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Only this field changes; the current results stay as they are until the next
                    // search, which sends the new id.
                    selectedCountryId = countryId;

                    //Show the selected country's image.
                    Picasso.with(getApplicationContext()).load(url)
                            .placeholder(R.drawable.placeholder_small).into(imageView);
                    // Closes the dialog after the image load has been started, which completes
                    // into the activity's imageView.
                    countryDialog.dismiss();
                }
            });
            return convertView;
        }

        private class CountryViewHolder {
            TextView label;
        }
    }

    //Search for users.
    class SearchPeopleTask extends AsyncTask<String, String, String> {
        /**
         * Rows of this page. If this page starts a new list, the same ArrayList becomes the
         * adapter's backing list, which later pages are appended to.
         */
        ArrayList<HashMap<String, String>> usersList = new ArrayList<HashMap<String, String>>();
        /**
         * Stays 0 on a network or JSON failure, so onPostExecute takes the failure branch.
         */
        int result = 0;
        /**
         * Copied from searchNumber when the task is created. For example, if the search button is
         * tapped twice, the first task holds 1 while searchNumber is 2, and its page is discarded.
         */
        int search = searchNumber;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Sends the user's key, the username text, the page to load and the selected
                // country id, as read from the fields in doInBackground.
                jsonObject.accumulate("user_ai", userKey);
                jsonObject.accumulate("username", searchUsername);
                jsonObject.accumulate("page_number", pageNumber);
                jsonObject.accumulate("country_id", selectedCountryId);

                String jsonParamsString = jsonObject.toString();
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_search_people.php");
                StringEntity entity = new StringEntity(jsonParamsString, "utf-8");
                post.setEntity(entity);
                post.setHeader("Accept","application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream is =response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null) { sb.append(line); }
                is.close();
                JSONObject mainObject = new JSONObject(sb.toString());
                result = mainObject.getInt("result");

                if(result == 1) {
                    // Each user becomes a map with six string fields, the keys PeopleAdapter reads
                    // and forwards to Profile.
                    JSONArray peopleArray = mainObject.getJSONArray("users");
                    for(int i=0; i < peopleArray.length(); i++) {
                        JSONObject userObject = peopleArray.getJSONObject(i);
                        String user_id = userObject.getString("user_id");
                        String username = userObject.getString("username");
                        String showCountry = userObject.getString("show_country");
                        String countryId = userObject.getString("country_id");
                        String countryName = userObject.getString("country_name");
                        String countryUrl = userObject.getString("country_url");

                        HashMap<String, String> usersMap = new HashMap<String, String>();
                        usersMap.put("user_id", user_id);
                        usersMap.put("username", username);
                        usersMap.put("show_country", showCountry);
                        usersMap.put("country_id", countryId);
                        usersMap.put("country_name", countryName);
                        usersMap.put("country_url", countryUrl);
                        usersList.add(usersMap);
                    }
                }
            } catch (JSONException | IOException e) { return null; }
            return null;
        }

        @Override
        protected void onPostExecute(String dummy) {
            // A search tapped since this task started makes its page stale.
            if(search != searchNumber) {
                return;
            }
            // On success the loading view is swapped for the list. An empty page still counts as
            // success and adds no rows.
            if(result == 1) {
                // A null adapter means this is page 0 of a new search, so a new adapter is
                // installed on the list; otherwise the page is appended to the existing rows.
                if(peopleAdapter == null) {
                    peopleAdapter = new PeopleAdapter(Search.this, usersList);
                    setListAdapter(peopleAdapter);
                } else {
                    peopleAdapter.appendData(usersList);
                }

                if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if(findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }
            } else {
                if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                // The "no people" panel appears only for a failed first page. If a later page
                // fails, for example page 2, only the loading view is hidden and the rows already
                // shown stay visible.
                if(findViewById(R.id.linearLayoutNoPeople).getVisibility() == View.GONE && pageNumber == 0) {
                    findViewById(R.id.linearLayoutNoPeople).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //Populate the list of searched users.
    private class PeopleAdapter extends BaseAdapter {
        Activity activity;
        /**
         * Backing list of rows; appendData grows it in place as further pages arrive.
         */
        private ArrayList<HashMap<String, String>> users;

        private PeopleAdapter(Activity activity, ArrayList<HashMap<String, String>> users) {
            super();
            this.activity = activity;
            this.users = users;
        }

        @Override
        public int getCount() { return users.size(); }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int arg0) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same view-holder reuse as the country rows; the holder also keeps the flag image and
            // the clickable container.
            final LayoutInflater inflater = activity.getLayoutInflater();
            final PeopleViewHolder holder;

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.single_search_people, null);
                holder = new PeopleViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.textViewUsername);
                holder.image = (ImageView) convertView.findViewById(R.id.imageViewCountry);
                holder.linearLayoutContainer = (LinearLayout) convertView.findViewById(R.id.linearLayoutContainer);
                convertView.setTag(holder);
            } else {
                holder = (PeopleViewHolder) convertView.getTag();
            }

            holder.label.setTypeface(typeface);
            final String user_id, username, show_country, country_id, country_name, country_url;

            user_id = users.get(position).get("user_id");
            username = users.get(position).get("username");
            show_country = users.get(position).get("show_country");
            country_id = users.get(position).get("country_id");
            country_name = users.get(position).get("country_name");
            country_url = users.get(position).get("country_url");

            holder.label.setText(username);

            // The flag is shown only when show_country is "1" and country_id is not "0". For
            // example, "1" with "0" hides it. It is set to GONE explicitly because a recycled row
            // may still have its image visible.
            if(show_country.equalsIgnoreCase("1") && !country_id.equalsIgnoreCase("0")) {
                Picasso.with(getApplicationContext()).load(country_url)
                        .placeholder(R.drawable.placeholder_small).into(holder.image);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            // Opens the tapped user's profile with every field of the row plus the zodiac flag.
            // The final locals hold this row's values, so the listener is rebound on each bind.
            holder.linearLayoutContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    final Animation scaleFadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.label.startAnimation(scaleFadeAnim);
                    Intent myIntent = new Intent(getApplicationContext(), Profile.class);
                    myIntent.putExtra("userIdProfile", user_id);
                    myIntent.putExtra("usernameProfile", username);
                    myIntent.putExtra("showCountryProfile", show_country);
                    myIntent.putExtra("countryIdProfile", country_id);
                    myIntent.putExtra("countryNameProfile", country_name);
                    myIntent.putExtra("countryUrlProfile", country_url);
                    myIntent.putExtra("isOpenedFromZodiacSigns", openedFromZodiac);
                    startActivity(myIntent);
                    overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            // Tapping the flag shows the country name as a toast instead of opening the profile.
            holder.image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    final Animation scaleFadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    holder.image.startAnimation(scaleFadeAnim);
                    Toast.makeText(getApplicationContext(), country_name, Toast.LENGTH_SHORT).show();
                }
            });
            return convertView;
        }

        /**
         * Adds the rows of a new page to the end of the existing list, creating the list first if
         * it is null.
         */
        private void appendData(ArrayList<HashMap<String, String>> moreData) {
            if(users == null) {
                users = new ArrayList<HashMap<String, String>>();
            }
            users.addAll(moreData);
            // Tells the ListView the row count changed so it redraws with the appended rows.
            notifyDataSetChanged();
        }

        private class PeopleViewHolder {
            TextView label;
            ImageView image;
            LinearLayout linearLayoutContainer;
        }
    }
}
