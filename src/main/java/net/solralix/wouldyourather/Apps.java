/*
 * Shows a list of apps fetched from a server, opens an app's link when its row is tapped, and
 * reports each tap to the server. onCreate sets up ads, shuffles the background gradients, reads
 * or creates the stored user id, decrypts a stored value into userAi, starts the dot animation and
 * launches AppsLoadTask. When the task succeeds, its onPostExecute sets loaded, which stops the
 * animation, swaps the loading layout for the list and fills AppListAdapter. The click handler
 * reads the tapped row's TextViews, including hidden url fields that getView fills, and sends them
 * to AppClickTask.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.UUID;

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

public class Apps extends ListActivity {

    /**
     * The light font, assigned in onCreate and reused by the ad views and by every list row's
     * description.
     */
    private Typeface typeface;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private AppListAdapter adapter;
    private TextView topText;
    /**
     * Current dot step of the loading animation, cycling through 0 to 4.
     */
    private int loadingStep = 0;
    private BackgroundCycler animator;
    private String userId = "";
    private String userAi = "";
    private String gradientSetting = "";
    /**
     * Set to true only by a successful AppsLoadTask; the loading runnable stops rescheduling once
     * it sees true.
     */
    private boolean loaded = false;
    /**
     * Assigned only in onCreate when Start.showAdDelay is 1, and used by the banner fallback in
     * loadAds.
     */
    private AdView adView;

    /**
     * Callback for a successfully loaded native ad. Removing all views before adding the new one
     * means the placeholder holds only the latest ad.
     */
    private void loadNativeAd(NativeAd nativeAd) {
        FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_h_b, null);
        populateAdView(nativeAd, adView);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Registers each asset view with the NativeAdView so the SDK knows which views belong to the
     * ad, then fills them. A missing body or call to action becomes INVISIBLE, which keeps its
     * space, while a missing icon becomes GONE, which collapses it.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        TextView attribution = adView.findViewById(R.id.ad_attribution);
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        Button button = adView.findViewById(R.id.ad_call_to_action);
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
        // Uses the typeface field, which onCreate assigns after loadAds is called; it is already
        // set by the time this asynchronous ad callback runs.
        attribution.setTypeface(typeface);
        headline.setTypeface(regularTypeface);
        body.setTypeface(typeface);
        button.setTypeface(typeface);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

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
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Called last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Requests one native ad. On success loadNativeAd fills the placeholder; on failure, and only
     * when Start.bigComments is 1, a banner is loaded into adView instead.
     */
    private void loadAds() {
            AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
            builder.forNativeAd(this::loadNativeAd);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // fall back to the banner when the native ad fails
                    if (Start.bigComments == 1) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                        // The banner starts out GONE in the layout and is shown only once it has
                        // actually loaded.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (adView.getVisibility() == View.GONE) {
                                    adView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }).build();
            // Nothing is requested until this call; build only configures the loader.
            adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps);

        // Ads load only when Start.showAdDelay is 1. Start.nComments takes precedence, and its
        // failure path may still fall back to the banner.
        if (Start.showAdDelay == 1) {
            adView = findViewById(R.id.adView);
            if (Start.nComments == 1) {
                loadAds();
            } else if (Start.bigComments == 1) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (adView.getVisibility() == View.GONE) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        View linearLayoutTop = findViewById(R.id.linearLayoutTop);
        // The four gradient drawables are shuffled with a Fisher–Yates pass. For i from 3 down to
        // 1, a position j in 0..i is picked and swapped with i. For example, [a,b,c,d] with i=3
        // and j=1 gives [a,d,c,b].
        int[] array = new int[] {R.drawable.gradient_type_1,  R.drawable.gradient_type_2,  R.drawable.gradient_type_3,  R.drawable.gradient_type_4};
        Random rgen = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            int randomPosition = rgen.nextInt(i + 1);
            // The XOR swap must skip j == i, because XOR-swapping a slot with itself would set it
            // to zero.
            if (randomPosition != i) {
                array[randomPosition] ^= array[i];
                array[i] ^= array[randomPosition];
                array[randomPosition] ^= array[i];
            }
        }

        // back button
        ImageButton button = findViewById(R.id.imageButtonBack);
        // top text
        topText = findViewById(R.id.textViewTop);

        // top text for loading
        TextView loading1 = findViewById(R.id.textViewLoading1);
        TextView loading2 = findViewById(R.id.textViewLoading2);
        TextView loading3 = findViewById(R.id.textViewLoading3);
        TextView loading4 = findViewById(R.id.textViewLoading4);

        // typefaces
        this.typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");

        // set custom fonts
        topText.setTypeface(typeface);
        loading1.setTypeface(typeface);
        loading2.setTypeface(typeface);
        loading3.setTypeface(typeface);
        loading4.setTypeface(typeface);

        // preferences
        this.prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        userId = prefs.getString("u", "");
        String encryptedAi = prefs.getString("uaie", "");
        gradientSetting = prefs.getString("tocg", "0");

        // The animator is created and started only for setting "0", and onDestroy repeats this
        // check before stopping it.
        if (gradientSetting.equalsIgnoreCase("0")) {
            animator = new BackgroundCycler(linearLayoutTop, array);
            animator.start();
        }

        // The first launch creates a random UUID and saves it with apply, which writes
        // asynchronously; later launches read back the same id.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            this.prefsEditor.putString("u", userId);
            this.prefsEditor.apply();
        }

        // Decryption runs only when a value is stored. If it fails, userAi stays empty and is sent
        // to the server as an empty string.
        if (!encryptedAi.equalsIgnoreCase("")) {
            try {
                userAi = AESCrypt.decrypt("uai", encryptedAi);
            } catch (GeneralSecurityException e) {
                // ignored
            }
        }

        // The Handler is created on the thread running onCreate, so the posted runnable runs there
        // and can update the loading TextViews.
        final Handler h = new Handler();
        final int delay = 400; //milliseconds
        // Runs every 400 ms. Step 0 clears all four dots and steps 1–4 add one each, so a full
        // cycle takes 2 s. Rescheduling stops once loaded turns true; if no load succeeds, it
        // keeps running until the screen is destroyed.
        h.postDelayed(new Runnable() {
            public void run() {
                if (!loaded) {
                    if (loadingStep == 0) {
                        loading1.setText("");
                        loading2.setText("");
                        loading3.setText("");
                        loading4.setText("");
                    } else if (loadingStep == 1) {
                        loading1.setText("\u2022");
                    } else  if (loadingStep == 2) {
                        loading2.setText("\u2022");
                    } else  if (loadingStep == 3) {
                        loading3.setText("\u2022");
                    } else  if (loadingStep == 4) {
                        loading4.setText("\u2022");
                    }

                    // Steps run 0,1,2,3,4 and then wrap: after step 4 the value becomes 5, which
                    // resets to 0 so the next tick clears the dots.
                    loadingStep++;
                    if (loadingStep > 4) {
                        loadingStep = 0;
                    }

                    // This check stops rescheduling after the activity is destroyed, even when no
                    // load ever succeeded.
                    if (!isDestroyed()) h.postDelayed(this, delay);
                }
            }
        }, delay);

        // Fades the button in, then closes this screen and returns to the previous one.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                button.startAnimation(animation);
                Apps.this.finish();
            }
        });

        // check internet connection availability
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppsLoadTask loadTask = new AppsLoadTask();
            loadTask.execute();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }

        // Get ListView object from xml
        ListView listView = getListView();

        // Defining Click Event Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View v, int position, long id) {
                // Values come from the row's TextViews, including the url and image url that
                // getView copies into them, so the row layout must contain all four views.
                String urlImage = ((TextView) (v.findViewById(R.id.textViewUrlImage))).getText().toString();
                String title = ((TextView) (v.findViewById(R.id.textViewTitle))).getText().toString();
                String description = ((TextView) (v.findViewById(R.id.textViewDescription))).getText().toString();
                String url = ((TextView) (v.findViewById(R.id.textViewUrl))).getText().toString();

                // open app
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                // check internet connection availability
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    AppClickTask clickTask = new AppClickTask(urlImage, title, description, url);
                    clickTask.execute();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same test as in onCreate, because animator is assigned only when gradientSetting is "0".
        if (gradientSetting.equalsIgnoreCase("0")) {
            animator.stop();
        }
    }

    /**
     * Fetches the app list for this user. Any I/O or JSON error is swallowed; if it happens before
     * result is set, result stays 0 and onPostExecute shows the error toast.
     */
    class AppsLoadTask extends AsyncTask<String, String, String> {
        /**
         * Filled on the background thread, then handed to the adapter on the UI thread in
         * onPostExecute.
         */
        ArrayList<HashMap<String, String>> apps = new ArrayList<>();
        /**
         * Stays 0 unless the server's "result" field is read; onPostExecute treats only 1 as
         * success.
         */
        int result = 0;
        String text = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject obj = new JSONObject();
                // On a fresh object, accumulate stores the value as a plain key, the same as put.
                obj.accumulate("user_id", userId);
                obj.accumulate("user_ai", userAi);

                String json = obj.toString();

                // send POST request
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_get_apps.php");
                StringEntity se = new StringEntity(json, "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream inputStream = response.getEntity().getContent();

                // The reader uses an 8-character buffer. readLine drops line breaks, so the lines
                // are joined without separators, which leaves the JSON valid.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String res = sb.toString();
                inputStream.close();

                // check JSON result
                JSONObject json_data = new JSONObject(res);

                // result is set before the list is parsed. If an item then lacks a field, the
                // JSONException ends the loop, result stays 1, and the items parsed so far are
                // still shown.
                result = json_data.getInt("result");
                if (result == 1) {
                    text = json_data.getString("text");

                    JSONArray appsArray = json_data.getJSONArray("apps");

                    for (int i = 0; i < appsArray.length(); i++) {
                        JSONObject appObj = appsArray.getJSONObject(i);

                        String urlImage = appObj.getString("url_image");
                        String title = appObj.getString("title");
                        String description = appObj.getString("description");
                        String url = appObj.getString("url");

                        // Each row is a map with the four keys that getView reads back.
                        HashMap<String, String> map = new HashMap<>();

                        map.put("urlImage", urlImage);
                        map.put("title", title);
                        map.put("description", description);
                        map.put("url", url);

                        apps.add(map);
                    }
                }
            } catch (JSONException | IOException e) {
                // ignored
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result1) {
            if (result == 1) {
                // Setting loaded lets the dot runnable see it on its next tick and stop
                // rescheduling.
                loaded = true;

                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                }

                // The first success creates the adapter over this task's list; if an adapter
                // already exists, the new apps are appended to it.
                if (adapter == null) {
                    adapter = new AppListAdapter(Apps.this, apps);
                    setListAdapter(adapter);
                } else {
                    adapter.addApps(apps);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the tapped row's four values with the user id and userAi to the click endpoint. The
     * response is read to the end and discarded, and errors are ignored.
     */
    class AppClickTask extends AsyncTask<String, String, String> {
        ArrayList<HashMap<String, String>> apps = new ArrayList<>();
        String imageUrl = "";
        String title = "";
        String description = "";
        String url = "";

        /**
         * Stores the row values read by the click handler; they are serialized only in
         * doInBackground.
         */
        AppClickTask(String imageUrlValue, String titleValue, String descriptionValue, String urlValue) {
            imageUrl = imageUrlValue;
            title = titleValue;
            description = descriptionValue;
            url = urlValue;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject obj = new JSONObject();
                obj.accumulate("user_id", userId);
                obj.accumulate("user_ai", userAi);
                obj.accumulate("url_image", imageUrl);
                obj.accumulate("title", title);
                obj.accumulate("description", description);
                obj.accumulate("url", url);

                String json = obj.toString();

                // send POST request
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(AppConfig.baseUrl + "a_add_app_click.php");
                StringEntity se = new StringEntity(json, "utf-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(post);
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder sb = new StringBuilder();
                String line;

                // The body is drained but never parsed, so any server-side failure goes unnoticed.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                inputStream.close();
            } catch (JSONException | IOException e) {
                // ignored
            }

            return null;
        }
    }

    /**
     * Renders the fetched app maps. It keeps the list it was given rather than a copy, so addApps
     * appends to the same list the load task built.
     */
    private class AppListAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, String>> apps;
        Activity activity;

        private AppListAdapter(Activity a, ArrayList<HashMap<String, String>> appList) {
            activity = a;
            apps = appList;
        }

        /**
         * Creates an empty list if needed, appends the new apps, and notifies the ListView so it
         * redraws with the new count.
         */
        private void addApps(ArrayList<HashMap<String, String>> newApps) {
            if (apps == null) {
                apps = new ArrayList<>();
            }

            apps.addAll(newApps);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the click handler works from the row's views, not from the id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();

            // A fresh row is inflated only when the ListView has none to recycle. Its view lookups
            // are cached in a ViewHolder tag, so recycled rows skip findViewById.
            if(view == null) {
                view = inflater.inflate(R.layout.single_app, null);
                holder = new ViewHolder();

                holder.urlView = view.findViewById(R.id.textViewUrl);
                holder.urlImageView = view.findViewById(R.id.textViewUrlImage);
                holder.titleView = view.findViewById(R.id.textViewTitle);
                holder.descriptionView = view.findViewById(R.id.textViewDescription);
                holder.imageView = view.findViewById(R.id.imageView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Picasso shows the placeholder until the image at urlImage loads into the row's
            // ImageView.
            Picasso.with(getApplicationContext())
                    .load(apps.get(position).get("urlImage"))
                    .placeholder(R.drawable.placeholder)
                    .into(holder.imageView);

            // Loads the regular font from assets again on every bind of a row.
            Typeface titleFont = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
            holder.titleView.setTypeface(titleFont);
            holder.titleView.setText(apps.get(position).get("title"));
            holder.descriptionView.setTypeface(typeface);
            holder.descriptionView.setText(apps.get(position).get("description"));
            // The url and image url are written into the row's TextViews only so the click handler
            // can read them back.
            holder.urlView.setText(apps.get(position).get("url"));
            holder.urlImageView.setText(apps.get(position).get("urlImage"));

            return view;
        }

        /**
         * Caches the row's five child views so a recycled row can be refilled without looking them
         * up again.
         */
        private class ViewHolder {

            TextView urlView;
            TextView urlImageView;
            TextView titleView;
            TextView descriptionView;
            ImageView imageView;
        }
    }
}
