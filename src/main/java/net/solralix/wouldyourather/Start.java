/*
 * Launch screen that makes sure a random user id is stored. If a network is up, it posts that id
 * to the server's info endpoint in an AsyncTask and copies the JSON reply into public static
 * fields that other screens read. When the task ends, the user_ai value is saved in encrypted form
 * and some returned strings go to the default preferences. It then opens MainActivity when no
 * gender is stored, or SelectMode otherwise, and closes itself.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.UUID;

import com.scottyab.aescrypt.AESCrypt;

import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen: fetches the app configuration from the server
 * and keeps it in global values.
 */
public class Start extends Activity
{
	// Define all the global variables
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Loaded from keys "u" and "g"; an empty gender later routes the user to MainActivity instead
	 * of SelectMode.
	 */
	private String userId="",gender="";
	
	/**
	 * These defaults stay in effect until a fetch returns result 1, and fields assigned before a
	 * failed parse keep their new values.
	 */
	public static int questionsToGet=7,g_v=0,g_p,showInterstitialFirst=5,showInterstitialEvery=8,showRateEvery=12,showRateSession=1,showRateToSeeEvery=0;
	public static int s_s = 0, c_s = 0, p_s = 0, nvForward = 0, nvBack = 0, nGames = 0, bigNewGames = 0, nComments = 0, bigComments = 0, showMode = 1;
	public static int mqbu = 1, sa = 0, saAmount = 0, minTimeBetweenAds = 20, showAdDelay = 1;
	public static int votesSinceInterstitial = 0, rateToSeeCounter = 0, interstitialRequestCount = 0, totalVoteCount = 0;
	
	public static String gnt = "", sn = "", sna8 = "", username = "";
	public static long lastTimestamp = 0;
	public static int showCountry = 1;
	public static String countryId = "", countryName = "", countryUrl = "";
	public static Boolean showZodiacSigns = false;

	public static Boolean showAiInComments = false;
	public static String aiButtonTextInComments = "";
	public static Boolean show_ai_in_upload = false;
	public static String ai_button_text_in_upload = "";

	/**
	 * Starts empty on every new instance and is only assigned in onPostExecute, from user_ai.
	 */
	private String ai = "";

	public static String rtsMessage="Rate Would You Rather? to see results";
	public static String imageUrl="",title="",text="",url="",packageName="";
	
	// onCreate method is called when the activity is opened for the first time.
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Call to the base class onCreate method
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		
		// Same "Preferences" file AppUtils reads for the question language; "uaie" written here is
		// what AppUtils.getUserAi decrypts.
		prefs=getSharedPreferences("Preferences",MODE_PRIVATE);
		prefsEditor=prefs.edit();
		userId=prefs.getString("u", "");
		gender=prefs.getString("g", "");

		// The id is made once and reused on later launches, the same rule
		// AppUtils.getOrCreateUserId follows.
		if (userId.equalsIgnoreCase(""))
		{
			// Generate a random id for u
			userId=UUID.randomUUID().toString();
			// Set values in preferences
			prefsEditor.putString("u", userId);
			prefsEditor.apply();
		}

		// Without a network only a toast is shown: no task runs and the screen stays open with no
		// navigation.
		if (AppUtils.isNetworkAvailable(getApplicationContext()))
		{
			new InfoFetchTask().execute();
		}
		else
		{
			Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}

	class InfoFetchTask extends AsyncTask<String,String,String>
	{
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
		 * UI thread after doInBackground returns.
		 */
		int result=0;
		String user_ai = "";
		@Override
		protected String doInBackground(String... arg0)
		{
			StringBuilder sb = new StringBuilder();
			try
			{
				JSONObject jo=new JSONObject();
				jo.accumulate("user_id",userId);
				// The version code is sent as a JSON string, not a number.
				jo.accumulate("version_code","43");
				// Create a connection
				HttpClient client=new DefaultHttpClient();
				HttpPost post=new HttpPost(AppConfig.baseUrl + "a_get_info.php");
				String message=jo.toString();
				StringEntity stringEntity=new StringEntity(message, "utf-8");
				post.setEntity(stringEntity);
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");
				HttpResponse response=client.execute(post);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				// Lines are appended without separators, which is harmless for JSON since line
				// breaks there are only whitespace.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
				String line=null;
				while ((line=reader.readLine())!=null)
				{
					sb.append(line);
				}
				is.close();
				JSONObject jsonobject = new JSONObject(sb.toString());

				// getInt and getString throw JSONException on a missing key, which stops parsing
				// at that point; user_ai then stays empty, so onPostExecute shows the error and
				// closes.
				result=jsonobject.getInt("result");
				if(result==1)
				{
					g_v=jsonobject.getInt("show_n_v");
					g_p=jsonobject.getInt("show_n_p");
					showInterstitialFirst=jsonobject.getInt("show_i_first");
					showInterstitialEvery=jsonobject.getInt("show_i_every");
					showRateEvery=jsonobject.getInt("show_r_every");
					showRateToSeeEvery=jsonobject.getInt("show_rts_every");
					rtsMessage=jsonobject.getString("rts_message");
					showRateSession=jsonobject.getInt("show_r_s");
					questionsToGet=jsonobject.getInt("get_noq");
					username=jsonobject.getString("username");

					user_ai = jsonobject.getString("user_ai");
					showCountry = jsonobject.getInt("show_country");
					countryId = jsonobject.getString("country_id");
					countryName = jsonobject.getString("country_name");
					countryUrl = jsonobject.getString("country_url");
					nvForward=jsonobject.getInt("nvf");
					nvBack=jsonobject.getInt("nvb");
					nGames=jsonobject.getInt("ng");
					bigNewGames=jsonobject.getInt("bng");
					nComments=jsonobject.getInt("nc");
					bigComments=jsonobject.getInt("bc");
					showMode=jsonobject.getInt("sm");
					mqbu=jsonobject.getInt("mqbu");
					gnt = jsonobject.getString("gnt");
					sn = jsonobject.getString("sn_2");
					sna8 = jsonobject.getString("sna8_2");
					saAmount=jsonobject.getInt("sa_2");
					minTimeBetweenAds=jsonobject.getInt("mtba");
					showAdDelay=jsonobject.getInt("shwad");
					imageUrl=jsonobject.getString("image_url");
					title=jsonobject.getString("title");
					text=jsonobject.getString("text");
					url=jsonobject.getString("url");
					packageName=jsonobject.getString("package_name");
					// The opt calls never throw; an absent key gives the stated fallback.
					showZodiacSigns = jsonobject.optBoolean("show_zodiac_signs", false);

					// AI fields
					showAiInComments = jsonobject.optBoolean("show_ai_in_comments", false);
					aiButtonTextInComments = jsonobject.optString("ai_button_text_in_comments", "Check AI Answer");
					show_ai_in_upload = jsonobject.optBoolean("show_ai_in_upload", false);
					ai_button_text_in_upload = jsonobject.optString("ai_button_text_in_upload", "");


				}
			}
			catch (JSONException e) {

			} catch (IOException e) {

			}
			// The return value goes unused: onPostExecute works only from the fields set above.
			return null;
		}


		@Override
		protected void onPostExecute(String result)
		{
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
			// once.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Intent i;
					// Check ai variable
					if(ai.equalsIgnoreCase(""))
					{
						// user_ai is empty when there was no network reply, when the result was
						// not 1, when parsing stopped early or when the server sent an empty
						// value; each case ends with the error toast below.
						if(!user_ai.equalsIgnoreCase(""))
						{
							// Save ai in ai
							ai = user_ai;
							// Save it in encryption
							String aie = "";
							try {
								// If encryption throws, aie stays empty and that is what gets
								// stored, so AppUtils.getUserAi then returns an empty result.
								aie = AESCrypt.encrypt("uai", ai);
							} catch (GeneralSecurityException e) {
								
							}

							prefsEditor.putString("uaie", aie);
							// commit writes synchronously, so the value is on disk before the next
							// activity is launched.
							prefsEditor.commit();
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
							// finish() only schedules closing, so return before the next screen is started.
							finish();
							return;
						}
					}

					if(!gnt.equalsIgnoreCase(""))
					{
						// These keys go to the default shared preferences, a different file from
						// "Preferences".
						SharedPreferences defaultPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						//Editor to edit the preferences
						SharedPreferences.Editor defaultPrefsEditor=defaultPrefs.edit();
						defaultPrefsEditor.putString("gnotinterv", gnt);
						defaultPrefsEditor.putString("sn_2", sn);
						defaultPrefsEditor.putString("sna8_2", sna8);
						defaultPrefsEditor.apply();
					}
					if(gender.equalsIgnoreCase(""))
					{
						i=new Intent(getApplicationContext(),MainActivity.class);
					}
					else
					{
						i=new Intent(getApplicationContext(),SelectMode.class);
					}
					startActivity(i);
					// Replaces the default activity animation with a fade; it only takes effect
					// when called right after startActivity or finish.
					overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
					finish();
				}
			});
		}
	}
}
