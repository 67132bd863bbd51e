/*
 * A LinearLayout banner that starts an update check once it is inflated and shows the result.
 * onFinishInflate takes a text view and a button from its first two children, starts the check and
 * hides itself if none was started. CheckStatusCallback later shows the button when a newer
 * version exists and hides the view otherwise. Long-pressing offers to turn checking off.
 */
package com.fenvalix.common.version;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvalix.common.R;

public class UpdateCheckingView extends LinearLayout {

    private final Context context;
    private final DefaultUpdateCheckerImplementation defaultUpdateCheckerImplementation;
    private final int checkingTextStringId;
    private final int newVersionAvailableStringId;
    private TextView checkingTextView;
    private Button updateButton;

    public UpdateCheckingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.defaultUpdateCheckerImplementation = new DefaultUpdateCheckerImplementation(context);
        this.context = context;
        checkingTextStringId = R.string.update_checking_text;
        newVersionAvailableStringId = R.string.update_checking_new_version_text;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must declare a TextView as child 0 and a Button as child 1; any other types
        // throw ClassCastException at these casts.
        checkingTextView = (TextView) getChildAt(0);
        checkingTextView.setGravity(Gravity.CENTER_VERTICAL);
        updateButton = (Button) getChildAt(1);
        // Multiplying the background by a red tint recolours the button while keeping its shape.
        updateButton.getBackground().setColorFilter(0xffe06060, PorterDuff.Mode.MULTIPLY);
        updateButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    	updateButton.setVisibility(View.GONE);
    	// A false return means checking is disabled or the last check fell within the interval. In
    	// that case nothing will call back, so the view is hidden at once.
    	if (!defaultUpdateCheckerImplementation.asynchronousUpdateCheck(new CheckStatusCallback())) {
    	    setVisibility(View.GONE);
    	} else {
            checkingTextView.setText(checkingTextStringId);
            updateButton.setOnClickListener(new UpdateClickedListener());
    	}

    	this.setLongClickable(true);
		this.setOnLongClickListener(new OnLongClickListener() {
		    public boolean onLongClick(View view) {
        		offerDisabling();
			    return true;
		    }
		});

     }

    private void offerDisabling() {
        new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.disable_update_checks_title)
      	.setMessage(R.string.disable_update_checks_text)
      	.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
      	    public void onClick(DialogInterface dialog, int which) {
      	        // Only the stored preference is written; this view itself is not hidden here.
      	        defaultUpdateCheckerImplementation.setUpdateCheckingEnabled(false);
            }
      	})
      	.setNegativeButton(R.string.text_no, null)
        .show();
    }

    private class UpdateClickedListener implements OnClickListener {

        public void onClick(View view) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + context.getPackageName()));
            context.startActivity(goToMarket);
        }
    }

    private class CheckStatusCallback implements INewVersionCallback {

        /**
         * These methods run from onPostExecute on the UI thread, so they may change views
         * directly.
         */
        public void newVersionAvailable() {
            checkingTextView.setText(newVersionAvailableStringId);
            updateButton.setVisibility(View.VISIBLE);
        }

        public void noNewVersionAvailable() {
            setVisibility(View.GONE);
        }

        public void failedToCheckNewVersion() {
            setVisibility(View.GONE);
        }

    }


}
