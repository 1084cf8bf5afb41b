/*
 * Shows one user's profile: their uploaded questions as a list, plus statistics and a country
 * flag. The screen acts in one of two ways, depending on whether the profile user id from the
 * intent equals this device's own user id. The owner can rename, open settings, upload, delete
 * questions, change question visibility and pick a country. A visitor can report questions and
 * start games against the profile's user. Every server call is an AsyncTask that posts a JSON body
 * to an AppConfig.baseUrl endpoint in the background, then updates views and the shared fields of
 * the activity in onPostExecute.
 */
package net.solralix.wouldyourather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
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
import java.util.UUID;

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

public class Profile extends ListActivity {

    /**
     * Set true by the first applyBackgroundGradient call, so that later calls stop the running
     * cycler before they replace it and no two cyclers animate the same view.
     */
    private boolean gradientApplied = false;
    private ImageButton uploadImage;
    private Animation clickAnimation;
    private SharedPreferences preferences;
    private CountryAdapter countryAdapter;
    private QuestionAdapter questionAdapter;
    private Typeface typeface;
    private TextView wonNumberTextView;
    private TextView drawnNumberTextView;
    private TextView lostNumberTextView;
    private TextView rankNumberTextView;
    private TextView totalVotesNumberTextView;
    private TextView totalGamesTextView;
    private TextView totalGamesNumberTextView;
    private TextView totalVotesTextView;
    private ImageView countryImageView;
    private TextView usernameTextView;
    /**
     * Null until applyBackgroundGradient runs; onCreate calls it early, so it is set before
     * onRestart or onDestroy can use it.
     */
    private BackgroundCycler backgroundCycler;
    /**
     * This device's own id, read from preference "u" or created as a random UUID on first run.
     * Every owner/visitor decision compares it case-insensitively with profileUserId.
     */
    private String userId = "";
    /**
     * Decrypted from preference "uaie" in onCreate. It stays empty when that preference is missing
     * or decryption fails. ProfileInfoTask, ChangeVisibilityTask, GetCountriesTask,
     * SendCountryTask and ReportQuestionTask send it as "user_ai".
     */
    private String userAi = "";
    private AdView adView;
    /**
     * Step of the loading-dot animation; it cycles through 0 to 4 and wraps back to 0.
     */
    private int loadingTextLine = 0;
    /**
     * Holds the text typed in ChangeUsernameDialog. It is assigned before validation, so it can
     * hold rejected input, but ChangeUsernameTask only runs after the text passes every check. The
     * task then reads it on its background thread.
     */
    private String username = "";
    /**
     * Value of preference "tocg" as of the last applyBackgroundGradient call; onDestroy checks it
     * to decide whether to stop the cycler.
     */
    private String gradientType = "";
    /**
     * Id and name of the user being shown, both taken from the intent extras; onCreate finishes
     * the activity if either is missing.
     */
    private String profileUserId = "";
    private String profileUsername = "";
    /**
     * Filled by GameInfoTask on its background thread. The play buttons only start a game when it
     * is non-empty.
     */
    private String opponentAi = "";
    /**
     * 1 means the flag may be shown. It starts as Start.showCountry and is replaced by the
     * "showCountryProfile" extra, or 0, whenever extras exist.
     */
    private int showCountry = 0;
    /**
     * Starts as "0" and becomes "" when extras exist but carry no country id. onResume hides a
     * visitor-view flag whose id is "0".
     */
    private String countryId = "";
    private String countryName = "";
    private String countryUrl = "";
    /**
     * Set only when GameInfoTask succeeds; until then clicks on the play buttons are ignored.
     */
    private boolean gamesInfoLoaded = false;
    /**
     * Turns true after the first successful country fetch and never goes back to false;
     * CountriesDialog refuses to show a list while it is false.
     */
    private boolean countriesLoaded = false;
    /**
     * Replaced with a new list on each successful GetCountriesTask; a failed fetch keeps the
     * previous list.
     */
    private ArrayList<HashMap<String, String>> countries;

    /**
     * Binds question maps from UploadedQuestionsTask to single_question rows and sets up each
     * row's report, delete, play, share and visibility actions.
     */
    private class QuestionAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<HashMap<String, String>> questions;

        private class QuestionViewHolder {
            TextView questionTextView;
            TextView option1TextView;
            TextView option1VotesTextView;
            TextView option2TextView;
            TextView option2VotesTextView;
            TextView questionNumberTextView;
            Button orButton;
            ImageView deleteIcon;
            ImageView reportIcon;
            ImageView playIcon;
            ImageView shareIcon;
            LinearLayout visibilityLayout;
            TextView changeVisibilityTextView;
        }

        private QuestionAdapter(Activity activity, ArrayList<HashMap<String, String>> questions) {
            this.activity = activity;
            this.questions = questions;
        }

        /**
         * Appends rather than replaces, so loading twice into the same adapter lists the questions
         * twice. notifyDataSetChanged makes the ListView redraw with the new count.
         */
        private void addItems(ArrayList<HashMap<String, String>> questions) {
            if (this.questions == null) {
                this.questions = new ArrayList<HashMap<String, String>>();
            }
            this.questions.addAll(questions);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int i) {
            return questions.get(i);
        }

        /**
         * Every row reports id 0, so the list has no stable ids and always rebinds by position.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();

            QuestionViewHolder holder;

            // Inflates and looks up views only for a new row; a recycled row brings its cached
            // holder back through the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_question, null);
                holder = new QuestionViewHolder();
                holder.questionTextView = (TextView) convertView.findViewById(R.id.textViewWouldYouRather);
                holder.option1TextView = (TextView) convertView.findViewById(R.id.textViewOption1);
                holder.option1VotesTextView = (TextView) convertView.findViewById(R.id.textViewOption1Votes);
                holder.option2TextView = (TextView) convertView.findViewById(R.id.textViewOption2);
                holder.option2VotesTextView = (TextView) convertView.findViewById(R.id.textViewOption2Votes);
                holder.questionNumberTextView = (TextView) convertView.findViewById(R.id.textViewQuestionNumber);
                holder.orButton = (Button) convertView.findViewById(R.id.buttonOr);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.imageViewDelete);
                holder.reportIcon = (ImageView) convertView.findViewById(R.id.imageViewReportQuestion);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.imageViewPlay);
                holder.shareIcon = (ImageView) convertView.findViewById(R.id.imageViewShare);
                holder.visibilityLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutVisibility);
                holder.changeVisibilityTextView = (TextView) convertView.findViewById(R.id.textViewChangeVisibility);
                convertView.setTag(holder);
            } else {
                holder = (QuestionViewHolder) convertView.getTag();
            }

            // Reads the seven keys that UploadedQuestionsTask always puts into each map. A null
            // vote count would make the equalsIgnoreCase calls below throw.
            final String option1 = questions.get(position).get("option_1");
            final String votesOption1 = questions.get(position).get("votes_option_1");
            final String option2 = questions.get(position).get("option_2");
            final String votesOption2 = questions.get(position).get("votes_option_2");
            final String questionNumber = questions.get(position).get("question_number");
            final String questionId = questions.get(position).get("question_id");
            final String publicQuestion = questions.get(position).get("public");
            final String option1VotesString = " " + getString(R.string.votes_first_lowercase);
            final String option2VotesString = " " + getString(R.string.votes_first_lowercase);
            // Uses the singular label only when the count is exactly "1". For example, "1" becomes
            // "1" plus vote_first_lowercase, while "0" or "12" take votes_first_lowercase.
            final String option1VoteString = votesOption1.equalsIgnoreCase("1") ? " " + getString(R.string.vote_first_lowercase) : option1VotesString;
            final String option2VoteString = votesOption2.equalsIgnoreCase("1") ? " " + getString(R.string.vote_first_lowercase) : option2VotesString;

            holder.option1TextView.setText(option1);
            holder.option1VotesTextView.setText(votesOption1 + option1VoteString);
            holder.option2TextView.setText(option2);
            holder.option2VotesTextView.setText(votesOption2 + option2VoteString);
            holder.questionNumberTextView.setText(questionNumber);
            holder.questionTextView.setTypeface(typeface);
            holder.orButton.setTypeface(typeface);
            holder.option1TextView.setTypeface(typeface);
            holder.option1VotesTextView.setTypeface(typeface);
            holder.option2TextView.setTypeface(typeface);
            holder.option2VotesTextView.setTypeface(typeface);
            holder.questionNumberTextView.setTypeface(typeface);
            holder.changeVisibilityTextView.setTypeface(typeface);

            // One fade-in per bound row, shared by all the icon click handlers of that row.
            final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

            // Recycled rows may come from either mode, so both branches set every view they
            // toggle. The owner sees delete, both vote counts and the visibility switch; a visitor
            // sees only the report icon, with the vote counts hidden.
            if (profileUserId.equalsIgnoreCase(userId)) {
                if (holder.reportIcon.getVisibility() == View.VISIBLE) {
                    holder.reportIcon.setVisibility(View.GONE);
                }
                if (holder.deleteIcon.getVisibility() == View.GONE) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                }
                if (holder.option1VotesTextView.getVisibility() == View.GONE) {
                    holder.option1VotesTextView.setVisibility(View.VISIBLE);
                }
                if (holder.option2VotesTextView.getVisibility() == View.GONE) {
                    holder.option2VotesTextView.setVisibility(View.VISIBLE);
                }
                // Only the exact string "1" counts as public; any other value, including "0",
                // shows the only_number label.
                if (publicQuestion.equals("1")) {
                    holder.changeVisibilityTextView.setText(getString(R.string.public_));
                } else {
                    holder.changeVisibilityTextView.setText(getString(R.string.only_number));
                }
                if (holder.visibilityLayout.getVisibility() == View.GONE) {
                    holder.visibilityLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.reportIcon.getVisibility() == View.GONE) {
                    holder.reportIcon.setVisibility(View.VISIBLE);
                }
                if (holder.deleteIcon.getVisibility() == View.VISIBLE) {
                    holder.deleteIcon.setVisibility(View.GONE);
                }
                if (holder.option1VotesTextView.getVisibility() == View.VISIBLE) {
                    holder.option1VotesTextView.setVisibility(View.GONE);
                }
                if (holder.option2VotesTextView.getVisibility() == View.VISIBLE) {
                    holder.option2VotesTextView.setVisibility(View.GONE);
                }
                if (holder.visibilityLayout.getVisibility() == View.VISIBLE) {
                    holder.visibilityLayout.setVisibility(View.GONE);
                }
            }

            // Listeners are attached again on every bind, so each one captures the questionId and
            // questionNumber of the row now shown, not of the row the view first held.
            holder.reportIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.reportIcon.startAnimation(animation);
                    ReportDialog reportDialog = new ReportDialog(Profile.this, questionId);
                    reportDialog.show();
                }
            });
            // Delete is keyed by question number, while report and visibility use the question id.
            // Offline, only a toast is shown and nothing is sent.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.deleteIcon.startAnimation(animation);
                    Boolean isInternetAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
                    if (isInternetAvailable) {
                        DeleteQuestionTask deleteQuestionTask = new DeleteQuestionTask(questionNumber);
                        deleteQuestionTask.execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            holder.playIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.playIcon.startAnimation(animation);
                    Intent intent = new Intent(getApplicationContext(), Question.class);
                    // The Question activity receives the number under the extra "questionNumber".
                    intent.putExtra("questionNumber", questionNumber);
                    startActivity(intent);
                    Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });
            holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.shareIcon.startAnimation(animation);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The share text is built from both options, both raw vote counts and the
                    // question number, then offered through the system chooser as plain text.
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            "Would you rather " + option1 + " or " + option2 + "? " + votesOption1 + " would rather " + option1
                                    + " and " + votesOption2 + " would rather " + option2 + ". Question number: "
                                    + questionNumber + ". https://play.google.com/store/apps/details?id=net.solralix.wouldyourather");
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                }
            });
            holder.visibilityLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.visibilityLayout.startAnimation(animation);
                    // The dialog gets this row's questionId; the change itself is sent by
                    // ChangeVisibilityTask once the user picks an option.
                    Profile.VisibilityDialog visibilityDialog = new Profile.VisibilityDialog(Profile.this, questionId);
                    visibilityDialog.show();
                }
            });

            return convertView;
        }
    }

    /**
     * Lists countries in CountriesDialog. Tapping a row saves the choice, shows the flag and
     * closes the dialog.
     */
    private class CountryAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<HashMap<String, String>> countries;
        private CountriesDialog countriesDialog;

        private class CountryViewHolder {
            TextView countryTextView;
        }

        private CountryAdapter(Activity activity, ArrayList<HashMap<String, String>> countries, CountriesDialog countriesDialog) {
            this.activity = activity;
            this.countries = countries;
            this.countriesDialog = countriesDialog;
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();

            CountryViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_county, null);
                holder = new CountryViewHolder();
                holder.countryTextView = (TextView) convertView.findViewById(R.id.textViewCountry);
                convertView.setTag(holder);
            } else {
                holder = (CountryViewHolder) convertView.getTag();
            }

            holder.countryTextView.setTypeface(typeface);

            // These locals hide Profile's countryId, countryName and countryUrl fields, so a tap
            // here never changes those fields; it changes Start's static values instead, and
            // onResume reads those for the owner.
            final String countryId = this.countries.get(position).get("country_id");
            final String countryName = this.countries.get(position).get("name");
            final String countryUrl = this.countries.get(position).get("url");

            holder.countryTextView.setText(countryName);
            holder.countryTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Start's values and the flag image change even when offline; the server is
                    // told only when a network is available, and failure of that call is silent.
                    Start.countryName = countryName;
                    Start.countryUrl = countryUrl;
                    boolean internetAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
                    if (internetAvailable) {
                        SendCountryTask sendCountryTask = new SendCountryTask(countryId, countryName, countryUrl);
                        sendCountryTask.execute();
                    }
                    Picasso.with(getApplicationContext()).load(countryUrl).placeholder(R.drawable.placeholder_small).into(countryImageView);
                    countriesDialog.dismiss();
                }
            });

            return convertView;
        }
    }

    /**
     * Shows the country list. When nothing has been fetched yet, it dismisses itself straight away
     * from onCreate.
     */
    private class CountriesDialog extends Dialog {
        private CountriesDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_countries);

            TextView countryTextView = (TextView) findViewById(R.id.textViewCategories);
            final TextView cancelTextView = (TextView) findViewById(R.id.textViewCancel);
            ListView countriesListView = (ListView) findViewById(R.id.listViewCountries);

            countryTextView.setTypeface(typeface);
            cancelTextView.setTypeface(typeface);

            if (countriesLoaded) {
                // A new adapter is made for each showing and is given this dialog, so a tapped row
                // can close it.
                countryAdapter = new CountryAdapter(Profile.this, countries, this);
                countriesListView.setAdapter(countryAdapter);
            } else {
                dismiss();
            }
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    cancelTextView.startAnimation(animation);
                    dismiss();
                }
            });
        }
    }

    /**
     * Collects a trimmed comment for one question. An empty comment is still sent. The dialog
     * closes after Send whether or not a request went out.
     */
    private class ReportDialog extends Dialog {
        private EditText editText;
        private Button sendButton;
        private String questionId;

        private ReportDialog(Activity activity, String questionId) {
            super(activity);
            this.questionId = questionId;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_report_comment);

            editText = (EditText) findViewById(R.id.editText);
            sendButton = (Button) findViewById(R.id.button);
            TextView textView = (TextView) findViewById(R.id.textViewText);

            // The font is loaded from assets each time the dialog is created, rather than reusing
            // Profile.typeface.
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            textView.setTypeface(typeFace);
            editText.setTypeface(typeFace);
            sendButton.setTypeface(typeFace);

            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String comment = editText.getText().toString().trim();
                    boolean isInternetAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
                    if (isInternetAvailable) {
                        ReportQuestionTask reportQuestionTask = new ReportQuestionTask(questionId, comment);
                        reportQuestionTask.execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Offers two choices that map to the public flag sent to the server: "0" for only-by-number
     * and "1" for public. The dialog closes right away, and ChangeVisibilityTask reports the
     * result.
     */
    private class VisibilityDialog extends Dialog {
        private String questionId;

        private VisibilityDialog(Activity activity, String questionId) {
            super(activity);
            this.questionId = questionId;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_visibility);

            TextView titleTextView = (TextView) findViewById(R.id.textViewTitle);
            TextView descriptionTextView = (TextView) findViewById(R.id.textViewDescription);
            Button onlyNumberButton = (Button) findViewById(R.id.buttonOnlyByNumber);
            Button publicButton = (Button) findViewById(R.id.buttonPublic);

            titleTextView.setTypeface(AppUtils.getRegularFont(getApplicationContext()));
            descriptionTextView.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            onlyNumberButton.setTypeface(AppUtils.getLightFont(getApplicationContext()));
            publicButton.setTypeface(AppUtils.getLightFont(getApplicationContext()));

            onlyNumberButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ChangeVisibilityTask changeVisibilityTask = new ChangeVisibilityTask(questionId, "0");
                    changeVisibilityTask.execute();
                    dismiss();
                }
            });
            publicButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ChangeVisibilityTask changeVisibilityTask = new ChangeVisibilityTask(questionId, "1");
                    changeVisibilityTask.execute();
                    dismiss();
                }
            });
        }
    }

    /**
     * Lets the owner choose a new username. It checks the input on the device before
     * ChangeUsernameTask sends it.
     */
    private class ChangeUsernameDialog extends Dialog {
        private EditText editText;
        private Button saveButton;

        private ChangeUsernameDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_change_username);

            editText = (EditText) findViewById(R.id.editText);
            saveButton = (Button) findViewById(R.id.button);
            TextView textView = (TextView) findViewById(R.id.textViewText);

            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            textView.setTypeface(typeFace);
            editText.setTypeface(typeFace);
            saveButton.setTypeface(typeFace);

            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checks run in order: empty, same as Start.username ignoring case, shorter
                    // than 3, longer than 20, then bad characters. For example, "ab" gets the
                    // too-short toast, "Bob Smith" fails on its space, and "Bob_1" fails the
                    // pattern because of the underscore.
                    username = editText.getText().toString();
                    String lineSeparator = System.getProperty("line.separator");
                    boolean containsNewline = username.contains(lineSeparator);
                    // The pattern matches any string with a character outside letters, digits and
                    // space. Because "." does not match a newline, input with two line breaks
                    // escapes the pattern, which is why a separate line-separator check exists;
                    // spaces pass the pattern and are caught by the space check.
                    boolean invalidCharacters = username.matches("^.*[^a-zA-Z0-9 ].*$");
                    boolean containsSpace = username.contains(" ");
                    if (username.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.enter_new_username), Toast.LENGTH_SHORT).show();
                    } else if (username.equalsIgnoreCase(Start.username)) {
                        Toast.makeText(getApplicationContext(), "New username is the same as the old username.", Toast.LENGTH_SHORT).show();
                    } else if (username.length() < 3) {
                        Toast.makeText(getApplicationContext(), "Username need to have more than 2 characters.", Toast.LENGTH_SHORT).show();
                    } else if (username.length() > 20) {
                        Toast.makeText(getApplicationContext(), "Username can have a maximum of 20 characters.", Toast.LENGTH_SHORT).show();
                    } else if (invalidCharacters || containsSpace || containsNewline) {
                        Toast.makeText(getApplicationContext(), "Username can have only letters and numbers.", Toast.LENGTH_SHORT).show();
                    } else {
                        boolean isInternetAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
                        if (isInternetAvailable) {
                            new ChangeUsernameTask().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                        // Only valid input closes the dialog, so a rejected name stays in the
                        // field and can be corrected.
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        ImageButton backImageButton = (ImageButton) findViewById(R.id.imageButtonBack);
        final ImageButton editImageButton = (ImageButton) findViewById(R.id.imageButtonEdit);
        final ImageButton settingsImageButton = (ImageButton) findViewById(R.id.imageButtonSettings);
        final Button playGuessPercentageButton = (Button) findViewById(R.id.buttonPlayGuessPercentage);
        final Button playGuessAnswerButton = (Button) findViewById(R.id.buttonPlayGuessAnswer);
        final Button playGuessPopularButton = (Button) findViewById(R.id.buttonPlayGuessPopular);
        TextView winTextView = (TextView) findViewById(R.id.textViewWon);
        wonNumberTextView = (TextView) findViewById(R.id.textViewWonNumber);
        TextView drawTextView = (TextView) findViewById(R.id.textViewDrawn);
        drawnNumberTextView = (TextView) findViewById(R.id.textViewDrawnNumber);
        TextView loseTextView = (TextView) findViewById(R.id.textViewLost);
        lostNumberTextView = (TextView) findViewById(R.id.textViewLostNumber);
        TextView rankTextView = (TextView) findViewById(R.id.textViewRank);
        rankNumberTextView = (TextView) findViewById(R.id.textViewRankNumber);
        totalVotesTextView = (TextView) findViewById(R.id.textViewTotalVotes);
        totalVotesNumberTextView = (TextView) findViewById(R.id.textViewTotalVotesNumber);
        totalGamesTextView = (TextView) findViewById(R.id.textViewTotalGames);
        totalGamesNumberTextView = (TextView) findViewById(R.id.textViewTotalGamesNumber);
        countryImageView = (ImageView) findViewById(R.id.imageViewCountry);
        final TextView loadingTextView1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingTextView2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingTextView3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingTextView4 = (TextView) findViewById(R.id.textViewLoading4);
        usernameTextView = (TextView) findViewById(R.id.textViewUsername);
        TextView noUploadedQuestionsTextView = (TextView) findViewById(R.id.textViewNoUploadedQuestions);
        LinearLayout uploadLayout = (LinearLayout) findViewById(R.id.linearLayoutUpload);
        uploadImage = (ImageButton) findViewById(R.id.imageButtonUpload);
        final TextView addQuestionTextView = (TextView) findViewById(R.id.textViewAddQuestion);

        // This typeface is shared by both adapters, the dialogs and the progress dialogs, so it
        // must be set before any of them is used.
        this.typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        loadingTextView1.setTypeface(this.typeface);
        loadingTextView2.setTypeface(this.typeface);
        loadingTextView3.setTypeface(this.typeface);
        loadingTextView4.setTypeface(this.typeface);
        usernameTextView.setTypeface(this.typeface);
        playGuessPercentageButton.setTypeface(this.typeface);
        playGuessAnswerButton.setTypeface(this.typeface);
        playGuessPopularButton.setTypeface(this.typeface);
        winTextView.setTypeface(this.typeface);
        wonNumberTextView.setTypeface(this.typeface);
        drawTextView.setTypeface(this.typeface);
        drawnNumberTextView.setTypeface(this.typeface);
        loseTextView.setTypeface(this.typeface);
        lostNumberTextView.setTypeface(this.typeface);
        rankTextView.setTypeface(this.typeface);
        rankNumberTextView.setTypeface(this.typeface);
        noUploadedQuestionsTextView.setTypeface(this.typeface);
        totalVotesTextView.setTypeface(this.typeface);
        totalVotesNumberTextView.setTypeface(this.typeface);
        totalGamesTextView.setTypeface(this.typeface);
        totalGamesNumberTextView.setTypeface(this.typeface);
        addQuestionTextView.setTypeface(this.typeface);

        // The ad loads only when Start.showAdDelay is 1; otherwise adView stays null. When an ad
        // loads, it is shown and the placeholder frame is hidden.
        if (Start.showAdDelay == 1) {
            adView = (AdView) findViewById(R.id.adView);
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    if (findViewById(R.id.fl_adplaceholder).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
                    }
                }
            });
        }

        // The preferences must be open before applyBackgroundGradient, which reads "tocg" from
        // them.
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        userId = preferences.getString("u", "");
        String userAiEncrypted = preferences.getString("uaie", "");
        applyBackgroundGradient();

        // An empty stored value skips decryption. A GeneralSecurityException leaves userAi empty,
        // so requests that send "user_ai" send an empty string.
        if (!userAiEncrypted.equalsIgnoreCase("")) {
            try {
                userAi = AESCrypt.decrypt("uai", userAiEncrypted);
            } catch (GeneralSecurityException e) {
                // userAi stays empty when the stored value cannot be decrypted
            }
        }
        // On first run a random UUID becomes the device's id and is written back under "u", so
        // later launches reuse it.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("u", userId);
            editor.apply();
        }

        clickAnimation = AppUtils.loadFadeIn(getApplicationContext());

        // Defaults from Start, used only if the intent has no extras at all; with extras, every
        // country value below is replaced by its extra or by a blank or zero fallback.
        showCountry = Start.showCountry;
        countryId = "0";
        countryName = Start.countryName;
        countryUrl = Start.countryUrl;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            profileUserId = extras.getString("userIdProfile");
            profileUsername = extras.getString("usernameProfile");
            String showCountryString = extras.getString("showCountryProfile");
            if (showCountryString != null) {
                showCountry = Integer.parseInt(showCountryString);
            } else {
                showCountry = 0;
            }
            String countryIdString = extras.getString("countryIdProfile");
            if (countryIdString != null) {
                countryId = countryIdString;
            } else {
                countryId = "";
            }
            String countryNameString = extras.getString("countryNameProfile");
            if (countryNameString != null) {
                countryName = countryNameString;
            } else {
                countryName = "";
            }
            String countryUrlString = extras.getString("countryUrlProfile");
            if (countryUrlString != null) {
                countryUrl = countryUrlString;
            } else {
                countryUrl = "";
            }
            // Both the profile id and the name must be present, or the activity shows an error and
            // finishes. The return stops onCreate there, so no listeners or requests are set up.
            // Visitors lose the edit, settings and upload controls.
            if (profileUserId != null && profileUsername != null) {
                if (!profileUserId.equalsIgnoreCase(userId)) {
                    editImageButton.setVisibility(View.GONE);
                    settingsImageButton.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.GONE);
                } else {
                    uploadLayout.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                Profile.this.finish();
                return;
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            Profile.this.finish();
            return;
        }

        usernameTextView.setText(profileUsername);

        // Loading indicator: fills the four dots one by one, then clears them
        final Handler handler = new Handler();
        // Each 400 ms tick runs one step. Step 0 clears all four dots and steps 1 to 4 fill them
        // one at a time, so a full cycle takes five ticks, which is 2 seconds. Posting stops once
        // the activity is destroyed.
        final int delay = 400;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingTextLine == 0) {
                    loadingTextView1.setText("");
                    loadingTextView2.setText("");
                    loadingTextView3.setText("");
                    loadingTextView4.setText("");
                } else if (loadingTextLine == 1) {
                    loadingTextView1.setText("\u2022");
                } else if (loadingTextLine == 2) {
                    loadingTextView2.setText("\u2022");
                } else if (loadingTextLine == 3) {
                    loadingTextView3.setText("\u2022");
                } else if (loadingTextLine == 4) {
                    loadingTextView4.setText("\u2022");
                }
                loadingTextLine += 1;
                if (loadingTextLine > 4) {
                    loadingTextLine = 0;
                }
                if (!isDestroyed()) handler.postDelayed(this, delay);
            }
        }, delay);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backImageButton.startAnimation(clickAnimation);
                Profile.this.finish();
            }
        });
        // Edit and settings are hidden for visitors, and their handlers repeat the owner check as
        // well.
        editImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editImageButton.startAnimation(clickAnimation);
                if (profileUserId.equalsIgnoreCase(userId)) {
                    ChangeUsernameDialog changeUsernameDialog = new ChangeUsernameDialog(Profile.this);
                    changeUsernameDialog.show();
                }
            }
        });
        settingsImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settingsImageButton.startAnimation(clickAnimation);
                if (profileUserId.equalsIgnoreCase(userId)) {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                    Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }
        });
        // Opens Upload and finishes this profile, so returning does not come back to the old list.
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadImage.startAnimation(clickAnimation);
                addQuestionTextView.startAnimation(clickAnimation);
                Intent intent = new Intent(getApplicationContext(), Upload.class);
                startActivity(intent);
                Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Profile.this.finish();
            }
        });
        // Works only on another user's profile after GameInfoTask has succeeded with a non-empty
        // opponentAi; any other click does nothing. The game screen gets "startNewGame" = "1" plus
        // the opponent's id and name.
        playGuessPercentageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!profileUserId.equalsIgnoreCase(userId) && gamesInfoLoaded) {
                    if (!opponentAi.equalsIgnoreCase("")) {
                        Intent intent = new Intent(getApplicationContext(), GuessPercentage.class);
                        intent.putExtra("startNewGame", "1");
                        intent.putExtra("opponentAi", opponentAi);
                        intent.putExtra("opponentUsername", profileUsername);
                        Profile.this.startActivity(intent);
                        Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    }
                }
            }
        });
        // Same guards and extras as the percentage game, but this one opens GuessAnswer.
        playGuessAnswerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!profileUserId.equalsIgnoreCase(userId) && gamesInfoLoaded) {
                    if (!opponentAi.equalsIgnoreCase("")) {
                        Intent intent = new Intent(getApplicationContext(), GuessAnswer.class);
                        intent.putExtra("startNewGame", "1");
                        intent.putExtra("opponentAi", opponentAi);
                        intent.putExtra("opponentUsername", profileUsername);
                        Profile.this.startActivity(intent);
                        Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    }
                }
            }
        });
        // Same guards and extras again, but this one opens GuessPopular.
        playGuessPopularButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!profileUserId.equalsIgnoreCase(userId) && gamesInfoLoaded) {
                    if (!opponentAi.equalsIgnoreCase("")) {
                        Intent intent = new Intent(getApplicationContext(), GuessPopular.class);
                        intent.putExtra("startNewGame", "1");
                        intent.putExtra("opponentAi", opponentAi);
                        intent.putExtra("opponentUsername", profileUsername);
                        Profile.this.startActivity(intent);
                        Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    }
                }
            }
        });
        rankNumberTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rankNumberTextView.startAnimation(clickAnimation);
                Intent intent = new Intent(getApplicationContext(), Top.class);
                startActivity(intent);
                Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        // Tapping the total-votes number only closes this profile.
        totalVotesNumberTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                totalVotesNumberTextView.startAnimation(clickAnimation);
                Profile.this.finish();
            }
        });
        // Opens Game and finishes this profile.
        totalGamesNumberTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                totalGamesNumberTextView.startAnimation(clickAnimation);
                Intent intent = new Intent(getApplicationContext(), Game.class);
                startActivity(intent);
                Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Profile.this.finish();
            }
        });
        // The owner gets the country picker only when AppUtils.checkNetwork passes, and nothing
        // happens offline. A visitor gets a toast with the country name from the extras, which may
        // be empty.
        countryImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                countryImageView.startAnimation(clickAnimation);
                if (profileUserId.equalsIgnoreCase(userId)) {
                    boolean internetAvailable = AppUtils.checkNetwork(getApplicationContext());
                    if (internetAvailable) {
                        GetCountriesTask getCountriesTask = new GetCountriesTask();
                        getCountriesTask.execute();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), countryName, Toast.LENGTH_SHORT).show();
                }
            }
        });
        tintUploadButton();

        // Uploaded questions load for every profile. The owner then fetches totals keyed by
        // userAi, and a visitor fetches game statistics keyed by profileUserId. Offline, no
        // request starts and the loading dots keep cycling.
        boolean checkNetwork = AppUtils.checkNetwork(getApplicationContext());
        if (checkNetwork) {
            new UploadedQuestionsTask().execute();
            if (profileUserId.equalsIgnoreCase(userId)) {
                new ProfileInfoTask().execute();
            } else {
                new GameInfoTask().execute();
            }
        }
    }

    /**
     * Type "0" shows the four gradients in a random order; any other value shows a single color.
     * The preference is read again on each call, so a change made elsewhere takes effect on the
     * next call.
     */
    private void applyBackgroundGradient() {
        gradientType = preferences.getString("tocg", "0");
        if (gradientApplied) {
            backgroundCycler.stop();
        }
        if (gradientType.equalsIgnoreCase("0")) {
            final View view = findViewById(R.id.linearLayoutTop);
            final int[] backgrounds = {R.drawable.gradient_type_1, R.drawable.gradient_type_2, R.drawable.gradient_type_3, R.drawable.gradient_type_4};
            // Shuffle the gradients in place, swapping with XOR
            Random rand = new Random();
            // This is an in-place Fisher–Yates shuffle using an XOR swap. The index != i guard
            // matters because XOR-swapping a slot with itself would set it to 0. For example, i =
            // 3 with index 1 swaps slots 1 and 3.
            for (int i = backgrounds.length - 1; i > 0; i--) {
                int index = rand.nextInt(i + 1);
                if (index != i) {
                    backgrounds[index] ^= backgrounds[i];
                    backgrounds[i] ^= backgrounds[index];
                    backgrounds[index] ^= backgrounds[i];
                }
            }
            backgroundCycler = new BackgroundCycler(view, backgrounds);
            backgroundCycler.start();
            gradientApplied = true;
        } else {
            final View view = findViewById(R.id.linearLayoutTop);
            final int[] backgrounds = {R.drawable.color_red};
            backgroundCycler = new BackgroundCycler(view, backgrounds);
            backgroundCycler.start();
            gradientApplied = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gradientType.equalsIgnoreCase("0")) {
            backgroundCycler.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        applyBackgroundGradient();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (profileUserId.equalsIgnoreCase(userId)) {
            if (Start.showCountry == 1 && !Start.countryUrl.equalsIgnoreCase("")) {
                Picasso.with(getApplicationContext()).load(Start.countryUrl).placeholder(R.drawable.placeholder_small_white).into(countryImageView);
                if (countryImageView.getVisibility() == View.GONE) {
                    countryImageView.setVisibility(View.VISIBLE);
                }
            } else {
                if (countryImageView.getVisibility() == View.VISIBLE) {
                    countryImageView.setVisibility(View.GONE);
                }
            }
        } else {
            if (showCountry == 1 && !countryUrl.equalsIgnoreCase("") && !countryId.equalsIgnoreCase("0")) {
                Picasso.with(getApplicationContext()).load(countryUrl).placeholder(R.drawable.placeholder_small_white).into(countryImageView);
                if (countryImageView.getVisibility() == View.GONE) {
                    countryImageView.setVisibility(View.VISIBLE);
                }
            } else {
                if (countryImageView.getVisibility() == View.VISIBLE) {
                    countryImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches the questions uploaded by profileUserId and fills the list, shows the empty-state
     * layout, or shows an error toast.
     */
    class UploadedQuestionsTask extends AsyncTask<String, String, String> {
        ArrayList<HashMap<String, String>> uploadedQuestions = new ArrayList<HashMap<String, String>>();
        // Stays -1 when the request or its reading fails, which shows the error toast.
        int result = -1;

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", profileUserId);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_uploaded_questions.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                // The whole response body is joined line by line with the line breaks dropped,
                // then parsed as one JSON object.
                jsonObject = new JSONObject(stringBuilder.toString());
                result = jsonObject.getInt("result");

                // result is already 1 before the loop, so if an entry lacks a key, the
                // JSONException ends parsing and the entries read so far are still shown.
                if (result == 1) {
                    JSONArray jsonArray = jsonObject.getJSONArray("questions");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("question_number", jsonObject.getString("question_number"));
                        map.put("question_id", jsonObject.getString("question_id"));
                        map.put("option_1", jsonObject.getString("option_1"));
                        map.put("option_2", jsonObject.getString("option_2"));
                        map.put("votes_option_1", jsonObject.getString("votes_option_1"));
                        map.put("votes_option_2", jsonObject.getString("votes_option_2"));
                        map.put("public", jsonObject.getString("public"));
                        uploadedQuestions.add(map);
                    }
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        /**
         * Runs on the UI thread. The first load creates and attaches the adapter, and a later load
         * appends to it. The loading layout is hidden whatever the result.
         */
        protected void onPostExecute(String result) {
            if (this.result == 1) {
                if (questionAdapter == null) {
                    questionAdapter = new QuestionAdapter(Profile.this, uploadedQuestions);
                    setListAdapter(questionAdapter);
                } else {
                    questionAdapter.addItems(uploadedQuestions);
                }
                findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
            } else if (this.result == 0) {
                findViewById(R.id.linearLayoutNoUploadedQuestion).setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
            findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the owner's total games and votes using userAi. result keeps 0 on any failure, and
     * the info layout then stays hidden without a message.
     */
    class ProfileInfoTask extends AsyncTask<String, String, String> {
        int result = 0;
        String totalGames = "";
        String totalVotes = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_profile_info.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                jsonObject = new JSONObject(stringBuilder.toString());
                result = jsonObject.getInt("result");
                if (result == 1) {
                    totalGames = jsonObject.getString("total_games");
                    totalVotes = jsonObject.getString("total_votes");
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPostExecute(String result) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block
            // straight away.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (ProfileInfoTask.this.result == 1) {
                        totalVotesNumberTextView.setText(totalVotes);
                        totalGamesNumberTextView.setText(totalGames);
                        findViewById(R.id.linearLayoutProfileInfo).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Sends the new public flag for one question. On success it restarts Profile for the owner so
     * the list reloads. On refusal it explains why, using the server's message code.
     */
    class ChangeVisibilityTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private String questionId;
        private String isPublic;
        int resultCode = 0;
        String messageCode = "";
        String missingInfo = "";

        ChangeVisibilityTask(String questionId, String isPublic) {
            this.questionId = questionId;
            this.isPublic = isPublic;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("question_id", questionId);
                jsonObject.accumulate("public", isPublic);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_change_question_visibility.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());
                resultCode = jsonObject.getInt("result");
                // These two keys are read after the result. If either is missing, the
                // JSONException leaves messageCode empty, and a refusal then falls to the generic
                // error toast.
                messageCode = jsonObject.getString("message_code");
                missingInfo = jsonObject.getString("missing");
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Profile.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // The custom layout is set after show(), because showing runs the progress dialog's
            // own setup, which would otherwise install its default layout over this one.
            progressDialog.setContentView(R.layout.dialog_upload);
            final TextView progressTextView = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            progressTextView.setTypeface(typeface);
            progressTextView.setText(getString(R.string.please_wait));
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.changed), Toast.LENGTH_SHORT).show();
                // The relaunch passes only the id and name extras, so the new instance takes blank
                // country values and 0 for showCountry. The owner's flag still shows, because
                // onResume reads Start's values for the owner.
                Intent intent = new Intent(getApplicationContext(), Profile.class);
                intent.putExtra("userIdProfile", userId);
                intent.putExtra("usernameProfile", Start.username);
                startActivity(intent);
                Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Profile.this.finish();
            } else if (resultCode == 0) {
                switch (messageCode) {
                    case "missing_games":
                        // For "missing_games" and "missing_votes", the server's "missing" value is
                        // appended to the description so the user sees how many more are needed.
                        MessageDialog playMoreGamesDialog = new MessageDialog(Profile.this, getString(R.string.play_more_games_title),
                                getString(R.string.play_more_games_description) + " " + missingInfo, getString(R.string.ok), false);
                        playMoreGamesDialog.show();
                        break;
                    case "missing_votes":
                        MessageDialog voteOnMoreQuestionsDialog = new MessageDialog(Profile.this, getString(R.string.vote_on_more_questions_title),
                                getString(R.string.vote_on_more_questions_description) + " " + missingInfo, getString(R.string.ok), false);
                        voteOnMoreQuestionsDialog.show();
                        break;
                    case "can_not_be_public":
                        MessageDialog messageDialog = new MessageDialog(Profile.this, getString(R.string.question_can_not_be_public),
                                getString(R.string.your_questions_can_not_be_public), getString(R.string.ok), false);
                        messageDialog.show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches a visitor-view profile's game statistics and the opponentAi used to start games.
     * gamesInfoLoaded is set on the UI thread, after opponentAi has been written, so the play
     * buttons see both together.
     */
    class GameInfoTask extends AsyncTask<String, String, String> {
        int result = 0;
        String gamesWon = "";
        String gamesDrawn = "";
        String gamesLost = "";
        String rank = "";
        String totalGames = "";
        String totalVotes = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", profileUserId);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_games_info.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                jsonObject = new JSONObject(stringBuilder.toString());

                result = jsonObject.getInt("result");

                if (result == 1) {
                    opponentAi = jsonObject.getString("user_ai");
                    gamesWon = jsonObject.getString("games_won");
                    gamesDrawn = jsonObject.getString("games_drawn");
                    gamesLost = jsonObject.getString("games_lost");
                    rank = jsonObject.getString("rank");
                    totalGames = jsonObject.getString("total_games");
                    totalVotes = jsonObject.getString("total_votes");
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPostExecute(String result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (GameInfoTask.this.result == 1) {
                        gamesInfoLoaded = true;
                        wonNumberTextView.setText(gamesWon);
                        drawnNumberTextView.setText(gamesDrawn);
                        lostNumberTextView.setText(gamesLost);
                        rankNumberTextView.setText(rank);
                        if (findViewById(R.id.linearLayoutGamesInfo).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutGamesInfo).setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the list of countries the owner can choose from and opens CountriesDialog once it
     * arrives. The progress dialog can be cancelled, but the request goes on regardless.
     */
    class GetCountriesTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        int resultCode = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_get_countries.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());
                resultCode = jsonObject.getInt("result");

                if (resultCode == 1) {
                    JSONArray jsonArray = jsonObject.getJSONArray("countries");
                    // A new list is built only after a result of 1. A parse failure partway
                    // through leaves a partly filled list, and with resultCode 1 it is still
                    // shown.
                    countries = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        String countryId = jsonObject.getString("country_id");
                        String name = jsonObject.getString("name");
                        String url = jsonObject.getString("url");
                        HashMap<String, String> country = new HashMap<String, String>();
                        country.put("country_id", countryId);
                        country.put("name", name);
                        country.put("url", url);
                        countries.add(country);
                    }
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Profile.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_upload);
            final TextView progressTextView = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            progressTextView.setTypeface(typeface);
            progressTextView.setText(getString(R.string.please_wait));
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (resultCode == 1) {
                // countriesLoaded has to be set before show(), because CountriesDialog checks it
                // in onCreate.
                if (countries != null) {
                    countriesLoaded = true;
                    CountriesDialog countriesDialog = new CountriesDialog(Profile.this);
                    countriesDialog.show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tells the server the owner's chosen country. Only success gives feedback; a failure is
     * silent, while Start's values and the flag have already changed.
     */
    class SendCountryTask extends AsyncTask<String, String, String> {
        int resultCode = 0;
        String countryId = "0";
        String countryName = "0";
        String countryUrl = "0";

        /**
         * The "0" defaults above are always overwritten here; CountryAdapter is the only caller.
         */
        private SendCountryTask(String countryId, String countryName, String countryUrl) {
            this.countryId = countryId;
            this.countryName = countryName;
            this.countryUrl = countryUrl;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("country_id", countryId);
                jsonObject.accumulate("name", countryName);
                jsonObject.accumulate("url", countryUrl);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_send_user_country.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());
                resultCode = jsonObject.getInt("result");
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPostExecute(String result) {
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.changed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the validated username with the device's userId. On success it updates Start.username
     * and the title. Otherwise it shows the server's "message" if one came back, and nothing if
     * the request failed before the message was read.
     */
    class ChangeUsernameTask extends AsyncTask<String, String, String> {
        int resultCode = 0;
        String message = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("new_username", username);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_change_username.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                jsonObject = new JSONObject(stringBuilder.toString());
                resultCode = jsonObject.getInt("result");
                message = jsonObject.getString("message");
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPostExecute(String result) {
            if (resultCode == 1) {
                Start.username = username;
                usernameTextView.setText(username);
                Toast.makeText(getApplicationContext(), getString(R.string.changed), Toast.LENGTH_SHORT).show();
            } else if (!message.equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes one of the owner's questions by number. The progress dialog cannot be cancelled, so
     * the user waits for the answer. On success Profile is restarted to reload the list; a failure
     * only closes the progress dialog.
     */
    class DeleteQuestionTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private String questionNumber;
        int resultCode = 0;

        DeleteQuestionTask(String questionNumber) {
            this.questionNumber = questionNumber;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("question_number", questionNumber);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_delete_uploaded_question.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());
                resultCode = jsonObject.getInt("result");
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Profile.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_upload);
            final TextView progressTextView = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            progressTextView.setTypeface(typeface);
            progressTextView.setText(getString(R.string.please_wait));
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (resultCode == 1) {
                Intent intent = new Intent(getApplicationContext(), Profile.class);
                intent.putExtra("userIdProfile", userId);
                intent.putExtra("usernameProfile", Start.username);
                startActivity(intent);
                Profile.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                Profile.this.finish();
            }
        }
    }

    /**
     * Sends a report for one question with the trimmed comment, even an empty one. Every result
     * ends in a toast, either reported or error.
     */
    class ReportQuestionTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private String questionId;
        private String reportText;
        int resultCode = 0;

        ReportQuestionTask(String questionId, String reportText) {
            this.questionId = questionId;
            this.reportText = reportText;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_ai", userAi);
                jsonObject.accumulate("question_id", questionId);
                jsonObject.accumulate("text", reportText);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(AppConfig.baseUrl + "a_report_question.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());
                resultCode = jsonObject.getInt("result");
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Profile.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_upload);
            final TextView progressTextView = (TextView) progressDialog.findViewById(R.id.textViewProgressDialog);
            progressTextView.setTypeface(typeface);
            progressTextView.setText(getString(R.string.please_wait));
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.reported), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * SRC_IN keeps the shape and alpha of the upload button's background but replaces its color
     * with ColorPalette.darkGray.
     */
    private void tintUploadButton() {
        uploadImage.getBackground().setColorFilter(ColorPalette.darkGray, PorterDuff.Mode.SRC_IN);
    }
}
