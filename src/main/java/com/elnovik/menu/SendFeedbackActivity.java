/*
 * Lets the user pick a feedback category from a radio group, add optional text, and send both
 * through an email app picked from a chooser. It also logs analytics both when feedback is sent
 * and when the user leaves without sending. The send button calls send(), which validates the
 * input, hides the keyboard and builds the body as "<chosen label> - <text>". It then starts an
 * ACTION_SENDTO intent with request code 100. The isMailClientOpened flag, set by onPause and
 * onStop, decides in onActivityResult whether the screen closes after the user returns. The back
 * key and the home arrow log the "UserDidNotSend" choice.
 */
package com.elnovik.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.font.RadioButtonPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.tasks.SendFeedbackTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class SendFeedbackActivity extends ActionBarFragmentActivity {
	private EditText editFeedback;
	private RelativeLayout relFeedbackMainView;
	private RadioGroup radioGroupFeedback;
	/**
	 * True only when the activity has reached onStop since its last onPause, meaning it was fully
	 * covered by the chooser or mail app; onActivityResult reads it.
	 */
	private boolean isMailClientOpened;

	private ElnoVikApplication mApplication;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Application singleton; its PackageInfo supplies the versionName placed in the mail
		// subject.
		mApplication = ElnoVikApplication.getinstance();
		setContentView(R.layout.fragment_sendfeedback);
		setUpActionBarFeedback();
		initComponents();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key leaves the screen; it is logged before the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendFlurryEventUserDidNotSendFeedback();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initComponents() {
		editFeedback = (EditText) this.findViewById(R.id.edtFeedback);
		relFeedbackMainView = (RelativeLayout) this.findViewById(R.id.relFeedbackMainView);

		radioGroupFeedback = (RadioGroup) this.findViewById(R.id.radioGroupFeedback);
		Button btnSend = (Button) this.findViewById(R.id.btnSend);
		btnSend.setAllCaps(true);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // onBackPressed empties the field and hides the keyboard before the activity is
	            // finished; the analytics event is logged after that.
	            onBackPressed();
	        	sendFlurryEventUserDidNotSendFeedback();
	    }

	    return true;
	}

	private void sendFlurryEventUserDidNotSendFeedback() {
        AnalyticsManager.log("User tapped on send feedback", EventParameter.from("UsersChoice", "UserDidNotSend"));
	}
	
	private void send() {
		RadioGroup radioGroupFeedback = (RadioGroup) findViewById(R.id.radioGroupFeedback);
		String feedbackMessage = editFeedback.getText().toString().trim();

		// An empty message is only accepted for the "simply awesome" choice
		if (!(radioGroupFeedback.getCheckedRadioButtonId() == R.id.chkboxSimplyAwesome) && (feedbackMessage.length() == 0)) {
			// Example: a non-awesome choice with text "   " trims to length 0, so only the alert
			// is shown and nothing is sent or logged.
			showNoContentAlert();
		} else {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is closed before the chooser appears, so it does not stay open over the
			// other app.
			imm.hideSoftInputFromWindow(editFeedback.getWindowToken(), 0);

			sendFeedback(feedbackMessage);

	        // The logged UsersChoice is the displayed label of the checked button, so it follows
	        // the localized text rather than a fixed key.
	        AnalyticsManager.log(
	                "User tapped on send feedback",
	                EventParameter.from("UsersChoice", ((RadioButtonPlus)findViewById(radioGroupFeedback.getCheckedRadioButtonId())).getText().toString())
	        );

		}
	}
	
	private void showNoContentAlert() {
		new AlertDialog.Builder(this).setTitle(R.string.oopss).setMessage(R.string.empty_message_alert).setPositiveButton(R.string.ok, null).setCancelable(true)
				.create().show();
	}

	private void sendFeedback(String feedbackMessage) {
		PackageInfo pInfo = mApplication.getPackageInfo();

		// Example: choice "Bug" with text "crash" gives "Bug - crash"; the awesome choice with no
		// text ends in " - ". This string becomes the mail body (EXTRA_TEXT).
		String body = getFeedbackText() + " - " + feedbackMessage;
		
		try {
			sendReportByMail(pInfo, body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getFeedbackText() {
		return ((RadioButton)this.findViewById(((RadioGroup) findViewById(R.id.radioGroupFeedback)).getCheckedRadioButtonId())).getText().toString();
	}

	@SuppressWarnings({ "unused", "deprecation" })
	private void sendReportByServer(PackageInfo pInfo, String subject) {
		// The format arguments must stay in this order to match the template: subject, package
		// name, version name and code, then model, OS release, manufacturer, device and brand.
		String params = String.format(this.getResources().getString(R.string.send_feedback_by_server_msg), 
				subject, 
				pInfo.packageName,
				pInfo.versionName, 
				pInfo.versionCode,
				android.os.Build.MODEL, 
				android.os.Build.VERSION.RELEASE,
				android.os.Build.MANUFACTURER,
				android.os.Build.DEVICE,
				android.os.Build.BRAND
				);

		new SendFeedbackTask(this, new SendFeedbackTask.SendFeedbackResult() {
			@Override
			public void onReceiveResult(String result) {
				// Success shows a confirmation and closes the screen; the error callback leaves
				// the screen open with no message.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_sent), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void onReceiveError() {
				
			}
		}).execute(new String[] { params });

	}

	private void sendReportByMail(PackageInfo pInfo, String body) {
		// The template receives the app name and versionName; the device ID is then appended in
		// parentheses, e.g. "... (abc123)".
		String intentSubject = String.format(this.getResources().getString(R.string.send_feedback_by_mail_msg), getString(R.string.app_name), pInfo.versionName);

		intentSubject = intentSubject.concat(String.format(" (%s)", CommonUtilities.getAndroidUniqueID(getApplicationContext())));
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a bare "mailto:" limits the chooser to email apps; the recipient
		// comes from EXTRA_EMAIL instead of the URI.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, intentSubject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// When no app can handle the intent, nothing is launched and the user is not told.
		if (intent.resolveActivity(getPackageManager()) != null) {
			// Request code 100 is the value onActivityResult checks before closing the screen.
			startActivityForResult(Intent.createChooser(intent, getApplicationContext().getResources().getString(R.string.send_feedback_intent)), Constants.SEND_FEEDBACK_INTENT);
		}

	}

	@Override
	protected void onPause() {
		// Cleared on every pause, so being only partly covered does not count as leaving for the
		// mail app.
		isMailClientOpened = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		isMailClientOpened = true;
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.SEND_FEEDBACK_INTENT) {
			// The result code and data are ignored; the screen closes only if the activity was
			// stopped while the chooser or mail app was in front.
			if (isMailClientOpened) {
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// hideKeyboard also empties the feedback text before the activity is finished.
		hideKeyboard();
		super.onBackPressed();
	}

	private void hideKeyboard() {
		editFeedback.clearFocus();
		editFeedback.setText("");
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editFeedback.getWindowToken(), 0);
	}

}
