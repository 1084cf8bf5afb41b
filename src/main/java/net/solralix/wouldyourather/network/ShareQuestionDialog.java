/*
 * Dialog offering two ways to share a question. One opens ShareQuestionWithPlayers with the
 * question id. The other sends a plain-text summary of both options and which player chose each
 * through the system share sheet. Both paths start the next activity through the stored Activity
 * and then dismiss the dialog.
 */
package net.solralix.wouldyourather.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.solralix.wouldyourather.R;
import net.solralix.wouldyourather.ShareQuestionWithPlayers;

public class ShareQuestionDialog extends Dialog {

    Context context;
    String questionId;
    String firstPlayerName;
    String secondPlayerName;
    String optionA;
    String optionB;
    String questionNumber;

    public ShareQuestionDialog(Activity context, String questionId, String optionA, String firstPlayerName, String optionB, String secondPlayerName, String questionNumber) {

        super(context);
        // The Activity is kept separately so the click handlers can start activities and read
        // strings from it.
        this.context = context;
        this.questionId = questionId;
        this.optionA = optionA;
        this.firstPlayerName = firstPlayerName;
        this.optionB = optionB;
        this.secondPlayerName = secondPlayerName;
        this.questionNumber = questionNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_question);

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        final Button buttonShareWithPlayers = (Button) findViewById(R.id.buttonShareWithPlayers);
        final Button buttonShareOutsideApp = (Button) findViewById(R.id.buttonShareOutsideApp);

        textViewTitle.setTypeface(AppUtils.getRegularFont(getContext()));
        buttonShareWithPlayers.setTypeface(AppUtils.getLightFont(getContext()));
        buttonShareOutsideApp.setTypeface(AppUtils.getLightFont(getContext()));

        buttonShareWithPlayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ShareQuestionWithPlayers.class);
                // Only the question id is passed on; the options, names and number go only into
                // the outside share text.
                i.putExtra("questionId", questionId);
                context.startActivity(i);
                dismiss();
            }
        });

        buttonShareOutsideApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // With options "fly" and "swim", players A and B and number 12, the text reads
                // "Would you rather fly or swim? A would rather fly and B would rather swim. ",
                // then the localized question-number label and ": 12. ", then the app's store
                // link.
                String shareBody = "Would you rather " + optionA + " or " + optionB
                        + "? " + firstPlayerName + " would rather " + optionA + " and "
                        + secondPlayerName + " would rather " + optionB
                        + ". " + context.getString(R.string.question_number) + ": " + questionNumber
                        + ". https://play.google.com/store/apps/details?id=net.solralix.wouldyourather";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // createChooser always shows the app picker, titled with the share string, even
                // when a default app is set.
                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share)));
                dismiss();
            }
        });
    }
}
