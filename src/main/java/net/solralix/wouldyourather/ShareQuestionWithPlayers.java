/*
 * Lets the player pick other players and send them a question with an optional message. The Add
 * Player button opens a search dialog. The dialog runs paged username searches on a background
 * task and shows the results in a list. Tapping a result adds that player to the shared
 * selectedPlayers list, which the grid displays and the Send button reads. Sending posts the
 * current user, the comma-joined ids of the chosen players, the message and the question id as
 * JSON. The reply's result code then decides between a "sent" dialog and an error toast. The
 * search dialog, its task and its adapter coordinate through the pageNumber, searchUsername and
 * searchResultsAdapter fields.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.solralix.wouldyourather.model.SelectedPlayer;
import net.solralix.wouldyourather.network.AppConfig;
import net.solralix.wouldyourather.network.AppUtils;
import net.solralix.wouldyourather.network.ColorPalette;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareQuestionWithPlayers extends Activity {

	private Button sendButton, addPlayerButton;
	private EditText messageEditText;
	private GridView selectedPlayersGrid;
	private Typeface mainTypeface, titleTypeface;
	private SelectedPlayersAdapter selectedPlayersAdapter;
	private AdView adView;
	/**
	 * userAi is the current user's id and goes into both request bodies. tocgPreference is read
	 * once in onCreate and decides whether a background cycler is created at all.
	 */
	private String userAi = "", tocgPreference = "";
	private BackgroundCycler backgroundCycler;
	/**
	 * This page index is shared by the search dialog and SearchPeopleTask. A new search resets it
	 * to 0, scrolling sets it to the page the scroll listener asks for, and the task reads it when
	 * building the request.
	 */
	private int pageNumber = 0;
	/**
	 * When this is null, the next successful search builds a fresh adapter. When it is set, later
	 * pages are appended to it, so it must be cleared before a new search term.
	 */
	private SearchResultsAdapter searchResultsAdapter;
	/**
	 * Holds the last submitted search term, so scroll-triggered pages keep using it even if the
	 * text box has changed since.
	 */
	private String searchUsername = "";
	/**
	 * This one list backs the grid adapter and is read again by the Send button, so adding and
	 * removing here is what both of them see.
	 */
	private ArrayList<SelectedPlayer> selectedPlayers = new ArrayList<>();
	/**
	 * Stays empty unless the launching intent supplies "questionId"; it is sent as-is with the
	 * share request.
	 */
	private String questionId = "";

	/**
	 * Binds each chosen player to a grid cell showing the username and a remove button. It reads
	 * the same list the activity edits, not a copy.
	 */
	private class SelectedPlayersAdapter extends BaseAdapter {

		Activity activity;
		private ArrayList<SelectedPlayer> players;

		private SelectedPlayersAdapter(Activity activity, ArrayList<SelectedPlayer> players) {
			this.activity = activity;
			this.players = players;
		}

		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Object getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The holder is stored in the view's tag so recycled cells skip the findViewById
			// lookups.
			final SelectedPlayerHolder capturedHolder;
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.single_selected_player_upload, null);
				capturedHolder = new SelectedPlayerHolder();
				capturedHolder.usernameView = (TextView) convertView.findViewById(R.id.textViewUsername);
				capturedHolder.removeButton = (ImageButton) convertView.findViewById(R.id.imageButtonRemove);
				convertView.setTag(capturedHolder);
			} else capturedHolder = (SelectedPlayerHolder) convertView.getTag();

			// The typeface and tint are set on every bind, so cells inflated and recycled look the
			// same.
			capturedHolder.usernameView.setTypeface(mainTypeface);
			capturedHolder.removeButton.getBackground().setColorFilter(ColorPalette.blue, PorterDuff.Mode.SRC_IN);

			final SelectedPlayer selectedPlayer = players.get(position);
			capturedHolder.usernameView.setText(selectedPlayer.username);
			// The listener is attached again on each bind so that a recycled cell removes the
			// player now shown in it, not the one it first displayed.
			capturedHolder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
					capturedHolder.removeButton.startAnimation(animation);
					removePlayer(selectedPlayer);
				}
			});
			return convertView;
		}

		private class SelectedPlayerHolder {
			TextView usernameView;
			ImageButton removeButton;
		}
	}

	/**
	 * The duplicate check relies on SelectedPlayer's equals, since ArrayList.contains compares
	 * with it. A repeat shows a toast and leaves the list and grid untouched.
	 */
	private void addPlayer(SelectedPlayer selectedPlayer) {
		if (selectedPlayers.contains(selectedPlayer))
			Toast.makeText(getApplicationContext(), getString(R.string.player_is_already_added), Toast.LENGTH_SHORT).show();
		else {
			// The grid is hidden while the list is empty, so it is shown before the first player
			// goes in.
			if (selectedPlayersGrid.getVisibility() == View.GONE) selectedPlayersGrid.setVisibility(View.VISIBLE);
			selectedPlayers.add(selectedPlayer);
			updateSelectedPlayersGrid();
		}
	}

	// updates and sets the selected players grid
	private void updateSelectedPlayersGrid() {
		// A new adapter is built over the same list on every change, which redraws the grid
		// without calling notifyDataSetChanged.
		selectedPlayersAdapter = new SelectedPlayersAdapter(this, selectedPlayers);
		selectedPlayersGrid.setAdapter(selectedPlayersAdapter);
	}

	private void removePlayer(SelectedPlayer selectedPlayer) {
		selectedPlayers.remove(selectedPlayer);
		updateSelectedPlayersGrid();
		// Hides the grid again once the last player is removed, mirroring the show step in
		// addPlayer.
		if (selectedPlayers.size() == 0 && selectedPlayersGrid.getVisibility() == View.VISIBLE)
			selectedPlayersGrid.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_questions_with_players);

		// The banner ad is requested only when Start.showAdDelay equals 1. Otherwise adView stays
		// null and is never touched here.
		if (Start.showAdDelay == 1) {
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		final View linearLayoutTop = findViewById(R.id.linearLayoutTop);
		SharedPreferences sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		userAi = AppUtils.getUserAi(sharedPreferences);
		tocgPreference = sharedPreferences.getString("tocg", "0");
		// The cycler exists only when "tocg" is "0", which is also the default when the key is
		// missing. onDestroy checks the same condition before stopping it, so the two checks must
		// stay in step.
		if (tocgPreference.equalsIgnoreCase("0")) {
			backgroundCycler = new BackgroundCycler(linearLayoutTop, AppUtils.shuffledGradients());
			backgroundCycler.start();
		}

		Bundle extras = getIntent().getExtras();
		// A missing bundle or an empty id only shows a toast. The screen stays open and later
		// sends use whatever id was read.
		if (extras != null) {
			questionId = extras.getString("questionId");
			if (questionId.equals(""))
				Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();

		final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
		TextView shareTextView = (TextView) findViewById(R.id.textViewShare);
		TextView shareWithPlayersTextView = (TextView) findViewById(R.id.textViewShareWithPlayers);
		sendButton = (Button) findViewById(R.id.buttonSendToUsers);
		addPlayerButton = (Button) findViewById(R.id.buttonAddPlayer);
		selectedPlayersGrid = (GridView) findViewById(R.id.gridViewSelectedPlayers);
		messageEditText = (EditText) findViewById(R.id.editTextMessage);

		mainTypeface = AppUtils.getLightFont(getApplicationContext());
		titleTypeface = AppUtils.getRegularFont(getApplicationContext());
		shareWithPlayersTextView.setTypeface(titleTypeface);
		shareTextView.setTypeface(mainTypeface);
		sendButton.setTypeface(mainTypeface);
		addPlayerButton.setTypeface(mainTypeface);
		messageEditText.setTypeface(mainTypeface);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButton.startAnimation(AppUtils.loadFadeIn(getApplicationContext()));
				finish();
			}
		});

		addPlayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SearchPlayersDialog(ShareQuestionWithPlayers.this).show();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending needs at least one chosen player. The message may be empty, and it is
				// trimmed before sending.
				if (selectedPlayers.size() < 1)
					Toast.makeText(getApplicationContext(), getString(R.string.add_player), Toast.LENGTH_SHORT).show();
				else {
					String messageText = messageEditText.getText().toString().trim();
					String selectedPlayersAi = "";
					// Joins player ids with commas and no trailing separator. For ids "12", "34"
					// and "56", the first pass gives "12", then "12,34", then "12,34,56".
					for (Iterator<SelectedPlayer> selectedPlayerIterator = selectedPlayers.iterator(); selectedPlayerIterator.hasNext(); ) {
						SelectedPlayer selectedPlayer = selectedPlayerIterator.next();
						if (selectedPlayersAi.equals(""))
							selectedPlayersAi = selectedPlayer.userAi;
						else
							selectedPlayersAi = selectedPlayersAi + "," + selectedPlayer.userAi;
					}
					// The task starts only when AppUtils.checkNetwork reports a connection.
					if (AppUtils.checkNetwork(getApplicationContext())) {
						ShareQuestionTask shareQuestionTask = new ShareQuestionTask(selectedPlayersAi, messageText);
						shareQuestionTask.execute();
					}
				}
			}
		});
	}

	/**
	 * Reuses the dialog_uploaded layout as a "sent" confirmation. It hides the profile, question
	 * number and share views and turns the play icon into a chat shortcut.
	 */
	public class UploadedDialog extends Dialog {
		private UploadedDialog(Activity a) {
			super(a);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_uploaded);

			ImageView profileImageView = (ImageView) findViewById(R.id.imageViewProfile);
			final ImageView playImageView = (ImageView) findViewById(R.id.imageViewPlay);
			ImageView shareImageView = (ImageView) findViewById(R.id.imageViewShare);
			TextView uploadedTextView = (TextView) findViewById(R.id.textViewUploaded);
			TextView questionNumberTextView = (TextView) findViewById(R.id.textViewQuestionNumber);
			Button cancelButton = (Button) findViewById(R.id.buttonCancel);

			uploadedTextView.setTypeface(titleTypeface);
			questionNumberTextView.setTypeface(mainTypeface);
			cancelButton.setTypeface(mainTypeface);

			questionNumberTextView.setVisibility(View.GONE);
			profileImageView.setVisibility(View.GONE);
			shareImageView.setVisibility(View.GONE);
			uploadedTextView.setText(getString(R.string.sent));
			playImageView.setBackgroundResource(R.drawable.chat);
			playImageView.setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);

			final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
			// Opening the chat screen also finishes this activity, and then the dialog dismisses
			// itself, so the user does not come back to the share form.
			playImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playImageView.startAnimation(fadeIn);
					Intent intent = new Intent(getApplicationContext(), Chats.class);
					startActivity(intent);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
					finish();
					dismiss();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Posts the share request off the UI thread and reports the outcome. A progress dialog is
	 * shown from onPreExecute until onPostExecute.
	 */
	private class ShareQuestionTask extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog;
		/**
		 * Starts at 0 and becomes 1 only when the server reply parses and carries result 1. A
		 * network or JSON failure therefore leaves 0 and leads to the error toast.
		 */
		int resultCode = 0;
		String selectedPlayersAi, messageText;

		private ShareQuestionTask(String selectedPlayersAi, String messageText) {
			this.selectedPlayersAi = selectedPlayersAi;
			this.messageText = messageText;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The JSON keys user_ai, selected_players_ai, message_text and question_id are the
				// fields the share endpoint receives.
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("user_ai", userAi);
				jsonObject.accumulate("selected_players_ai", selectedPlayersAi);
				jsonObject.accumulate("message_text", messageText);
				jsonObject.accumulate("question_id", questionId);
				StringBuilder json = new StringBuilder(jsonObject.toString());
				HttpClient httpClient = new DefaultHttpClient();
				// make POST request to the given URL
				HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_share_question.php");
				httpPost.setEntity(new StringEntity(json.toString(), "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				HttpResponse httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				// Reads the whole reply line by line into one string before parsing. Line breaks
				// are dropped, which JSON parsing does not need.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) sb.append(line);
				is.close();
				JSONObject responseJsonObject = new JSONObject(sb.toString());
				resultCode = responseJsonObject.getInt("result");
			} catch (JSONException | IOException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String dummy) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					// On success the message box is cleared but the chosen players stay selected,
					// so the same group can be sent another question.
					if (resultCode == 1) {
						messageEditText.setText("");
						new UploadedDialog(ShareQuestionWithPlayers.this).show();
					} else
						Toast.makeText(ShareQuestionWithPlayers.this, getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled by the user, so it stays up until onPostExecute
			// dismisses it.
			progressDialog = new ProgressDialog(ShareQuestionWithPlayers.this);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
			// The custom layout is set after show(), so it replaces the content the ProgressDialog
			// sets up when it is first shown. The text view lookup needs that layout in place.
			progressDialog.setContentView(R.layout.dialog_upload);
			TextView shareTextView = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
			shareTextView.setTypeface(mainTypeface);
			shareTextView.setText(R.string.sharing);
		}
	}

	/**
	 * Fetches one page of users matching a username for the search dialog. It either starts a new
	 * result list or appends to the current one.
	 */
	class SearchPeopleTask extends AsyncTask<String, String, String> {
		/**
		 * Each result map holds the user's strings under the same keys the server sends.
		 * SearchResultsAdapter reads them back by those keys.
		 */
		private ArrayList<HashMap<String, String>> results = new ArrayList<>();
		// Stays -1 when the request or its reading fails, which shows the error toast.
		private int resultCode = -1;
		private String username;
		private SearchPlayersDialog dialog;

		private SearchPeopleTask(String username, SearchPlayersDialog dialog) {
			this.username = username;
			this.dialog = dialog;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("user_ai", userAi);
				jsonObject.accumulate("username", username);
				// pageNumber is read from the activity at send time, so it reflects whichever
				// search or scroll started this task. country_id is always sent as "0".
				jsonObject.accumulate("page_number", pageNumber);
				jsonObject.accumulate("country_id", "0");
				StringBuilder json = new StringBuilder(jsonObject.toString());
				HttpClient httpClient = new DefaultHttpClient();
				// make POST request to the given URL
				HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_search_people.php");
				httpPost.setEntity(new StringEntity(json.toString(), "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				HttpResponse httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) sb.append(line);
				is.close();
				JSONObject responseJsonObject = new JSONObject(sb.toString());
				resultCode = responseJsonObject.getInt("result");

				// Users are parsed only for result 1. Any other code leaves results empty.
				if (resultCode == 1) {
					JSONArray usersJsonArray = responseJsonObject.getJSONArray("users");
					for (int i = 0; i < usersJsonArray.length(); i++) {
						JSONObject userJsonObject = usersJsonArray.getJSONObject(i);
						HashMap<String, String> userHashMap = new HashMap<>();
						userHashMap.put("user_ai", userJsonObject.getString("user_ai"));
						userHashMap.put("user_id", userJsonObject.getString("user_id"));
						userHashMap.put("username", userJsonObject.getString("username"));
						userHashMap.put("show_country", userJsonObject.getString("show_country"));
						userHashMap.put("country_id", userJsonObject.getString("country_id"));
						userHashMap.put("country_name", userJsonObject.getString("country_name"));
						userHashMap.put("country_url", userJsonObject.getString("country_url"));
						results.add(userHashMap);
					}
				}
			} catch (JSONException | IOException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String dummy) {
			// There are three outcomes. Result 1 fills or extends the adapter. Result -1 means the
			// request or parse failed. Any other code counts as "no players found", which is shown
			// only for page 0, so a later page that comes back empty just ends the list silently.
			if (resultCode == 1)
				if (searchResultsAdapter == null) {
					searchResultsAdapter = new SearchResultsAdapter(ShareQuestionWithPlayers.this, results, dialog);
					dialog.userList.setAdapter(searchResultsAdapter);
				} else searchResultsAdapter.addResults(results);
			else if (resultCode == -1)
				Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
			else if (pageNumber == 0)
				Toast.makeText(getApplicationContext(), getString(R.string.no_players_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Search dialog owning the results list view. SearchPeopleTask and SearchResultsAdapter are
	 * handed this dialog so they can set its adapter and dismiss it.
	 */
	private class SearchPlayersDialog extends Dialog {

		ListView userList;

		private SearchPlayersDialog(Activity a) {
			super(a);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_search_players);

			TextView topTextView = (TextView) findViewById(R.id.textViewTop);
			final TextView cancelTextView = (TextView) findViewById(R.id.textViewCancel);
			userList = (ListView) findViewById(R.id.listView);
			final EditText usernameEditText = (EditText) findViewById(R.id.editTextUsername);
			Button searchButton = (Button) findViewById(R.id.buttonSearch);

			topTextView.setTypeface(mainTypeface);
			cancelTextView.setTypeface(mainTypeface);
			usernameEditText.setTypeface(mainTypeface);
			searchButton.setTypeface(mainTypeface);

			// Loading more needs network availability. The page number is stored before the task
			// starts, because the task reads it from the shared field.
			userList.setOnScrollListener(new EndlessScrollListener() {
				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					if (AppUtils.isNetworkAvailable(getApplicationContext())) {
						pageNumber = page;
						new SearchPeopleTask(searchUsername, SearchPlayersDialog.this).execute();
					}
				}
			});

			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only an exactly empty box is refused. Spaces are not trimmed, so a
					// blank-looking term is still sent.
					searchUsername = usernameEditText.getText().toString();
					if (searchUsername.equalsIgnoreCase(""))
						Toast.makeText(getApplicationContext(), getString(R.string.enter_username), Toast.LENGTH_LONG).show();
					else if (AppUtils.isNetworkAvailable(getApplicationContext())) {
						// A new search restarts at page 0 and clears the old adapter and list. The
						// task then builds a fresh adapter instead of appending to the previous
						// term's results.
						pageNumber = 0;
						searchResultsAdapter = null;
						userList.setAdapter(null);
						new SearchPeopleTask(searchUsername, SearchPlayersDialog.this).execute();
					} else
						Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				}
			});

			cancelTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
					cancelTextView.startAnimation(animation);
					dismiss();
				}
			});
		}
	}

	/**
	 * Lists search results and turns a tap into a chosen player. Its list is the first page's
	 * results list, and later pages are appended to it.
	 */
	private class SearchResultsAdapter extends BaseAdapter {

		Activity activity;
		private ArrayList<HashMap<String, String>> results;
		private SearchPlayersDialog dialog;

		private SearchResultsAdapter(Activity activity, ArrayList<HashMap<String, String>> results, SearchPlayersDialog dialog) {
			this.activity = activity;
			this.results = results;
			this.dialog = dialog;
		}

		/**
		 * Appends a later page and tells the list view to redraw. Duplicate users across pages are
		 * not filtered.
		 */
		private void addResults(ArrayList<HashMap<String, String>> newResults) {
			if (results == null) results = new ArrayList<>();
			results.addAll(newResults);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SearchPersonHolder capturedHolder;
			LayoutInflater inflater = activity.getLayoutInflater();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.single_search_people, null);
				capturedHolder = new SearchPersonHolder();
				capturedHolder.usernameView = (TextView) convertView.findViewById(R.id.textViewUsername);
				capturedHolder.countryFlag = (ImageView) convertView.findViewById(R.id.imageViewCountry);
				capturedHolder.container = (LinearLayout) convertView.findViewById(R.id.linearLayoutContainer);
				convertView.setTag(capturedHolder);
			} else capturedHolder = (SearchPersonHolder) convertView.getTag();

			capturedHolder.usernameView.setTypeface(mainTypeface);

			// Every value is read from the map by the keys SearchPeopleTask stored.
			final String userAi = results.get(position).get("user_ai");
			final String userId = results.get(position).get("user_id");
			final String username = results.get(position).get("username");
			String showCountry = results.get(position).get("show_country");
			String countryId = results.get(position).get("country_id");
			final String countryName = results.get(position).get("country_name");
			String countryUrl = results.get(position).get("country_url");

			capturedHolder.usernameView.setText(username);

			// A flag shows only when show_country is "1" and country_id is not "0". The else
			// branch matters because recycled rows would otherwise keep a previous row's flag.
			if (showCountry.equalsIgnoreCase("1") && !countryId.equalsIgnoreCase("0")) {
				Picasso.with(getApplicationContext()).load(countryUrl).placeholder(R.drawable.placeholder_small).into(capturedHolder.countryFlag);
				capturedHolder.countryFlag.setVisibility(View.VISIBLE);
			} else capturedHolder.countryFlag.setVisibility(View.GONE);

			// Tapping a row adds the player, with addPlayer's duplicate check, and closes the
			// dialog. Each new player needs a fresh search dialog.
			capturedHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
					capturedHolder.usernameView.startAnimation(animation);
					SelectedPlayer selectedPlayer = new SelectedPlayer(userAi, userId, username);
					addPlayer(selectedPlayer);
					dialog.dismiss();
				}
			});

			// Tapping the flag only shows the country name as a toast. It does not select the
			// player.
			capturedHolder.countryFlag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
					capturedHolder.countryFlag.startAnimation(animation);
					Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
				}
			});
			return convertView;
		}

		private class SearchPersonHolder {
			TextView usernameView;
			ImageView countryFlag;
			LinearLayout container;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same condition as in onCreate, because backgroundCycler is only created when "tocg" is
		// "0".
		if (tocgPreference.equalsIgnoreCase("0"))
			backgroundCycler.stop();
	}
}
