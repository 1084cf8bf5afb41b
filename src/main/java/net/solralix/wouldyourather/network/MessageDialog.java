/*
 * One-button dialog with a title, a description and an optional icon. The constructor only stores
 * these values. They are applied to the layout in onCreate, which runs the first time the dialog
 * is shown, so changing the fields afterwards has no effect on screen. The button only dismisses
 * the dialog.
 */
package net.solralix.wouldyourather.network;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import net.solralix.wouldyourather.R;

public class MessageDialog extends Dialog {
    String title, description, buttonText;
    Boolean showIcon;

    public MessageDialog(Activity context, String title, String description, String buttonText, Boolean showIcon) {

        super(context);
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
        this.showIcon = showIcon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_with_title_and_description);

        final Button button = (Button) findViewById(R.id.button);
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);

        ImageButton imageButtonIcon = (ImageButton) findViewById(R.id.imageButtonIcon);
        ImageButton imageButtonIconHidden = (ImageButton) findViewById(R.id.imageButtonIconHidden);

        textViewTitle.setTypeface(AppUtils.getRegularFont(getContext()));
        textViewDescription.setTypeface(AppUtils.getLightFont(getContext()));
        button.setTypeface(AppUtils.getLightFont(getContext()));

        imageButtonIcon.setVisibility(showIcon == true ? View.VISIBLE : View.GONE);
        // When the icon shows, the second icon button is INVISIBLE, so it still takes up layout
        // space; with no icon both are GONE and take none.
        imageButtonIconHidden.setVisibility(showIcon == true ? View.INVISIBLE : View.GONE);

        textViewTitle.setText(title);
        textViewDescription.setText(description);
        button.setText(buttonText);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; no result or callback reaches the caller.
                dismiss();
            }
        });
    }
}
