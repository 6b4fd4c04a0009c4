/*
 * Account screen that shows the signed-in user's name, email, first phone number and a fixed
 * version string, with View-argument handlers bound from the layout that open password change,
 * practice linking, displayed practices, insurance cards, passcode management and feedback. Logout
 * asks for confirmation and names the user before calling CommonHelpers.logout. onResume refreshes
 * the passcode indicator every time the screen returns, so a passcode set elsewhere shows up at
 * once. Back goes to PracticeSelection instead when the screen was started with a practice-home
 * extra that is among the user's saved preferred providers.
 */
package com.seltalia.patientreach.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.model.APIUser;

import java.util.List;
import java.util.Set;

public class Account extends BaseActivity {

	public void changePassword(View v) {
		final Intent intent = new Intent(this, ChangePassword.class);
		startActivity(intent);
	}

    public void linkPractice(View v) {
        final Intent intent = new Intent(this, ManualLink.class);
        startActivity(intent);
    }

	public void logout(View v) {

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

		// The logout message template receives the username as its format argument.
		dlgBuilder.setMessage(String.format(getString(R.string.logout_message), UserInformation.userInfo().getApiUser().getUserName()));

		dlgBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CommonHelpers.logout(Account.this, true);
			}
		});

		// A null listener still closes the dialog, so No only dismisses it and keeps the user
		// signed in.
		dlgBuilder.setNegativeButton(getString(R.string.no), null);

		dlgBuilder.show();
	}

	public void manageDisplayedPractices(View view) {
		Intent i = new Intent(this, AccountSubscribersList.class);
		startActivity(i);
	}

    public void managePasscode(View view) {
        managePasscode(this);
    }

    @Override
    public void onBackPressed() {
        // Extras are present only when the caller passed them, for example from a practice home
        // screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String homeIntent = extras.getString(PracticeHome.practiceHome);
            String userKey = CommonHelpers.getSavedUsername();
            Set<String> practices = CommonHelpers.getPreferredProviders(CommonHelpers.getSharedPrefs(),
                    userKey);
            // When extras exist but there are no saved practices, Back works as usual.
            if (practices != null) {
                // On this path super.onBackPressed is not called, so this activity is not
                // finished; PracticeSelection is started on top of it.
                if(practices.contains(homeIntent)) {
                    // go to the practice selection activity
                    Intent intent = new Intent(this, PracticeSelection.class);
                    startActivity(intent);
                }
                else { super.onBackPressed(); }
            }
            else { super.onBackPressed(); }
        }
        else {
            super.onBackPressed();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		APIUser apiUser = UserInformation.userInfo().getApiUser();

		((TextView) findViewById(R.id.user_full_name)).setText(apiUser.getFullName());
		((TextView) findViewById(R.id.email)).setText(apiUser.getUserName());

		// Only the first phone number is shown, and the phone field keeps its layout text when the
		// list is null or empty.
		List<String> phoneNumbers = apiUser.getPhoneNumbers();
		if (phoneNumbers != null && phoneNumbers.size() > 0) {
			((TextView) findViewById(R.id.phone)).setText(CommonHelpers.formattedPhoneNumber(phoneNumbers.get(0)));
		}
		((TextView) findViewById(R.id.version)).setText("1.4.2");

        // getDimension returns pixels as a float; it is rounded once and used for both width and
        // height of the square icon.
        int iconSize = Math.round(getResources().getDimension(R.dimen.standard_icon_size));
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageViewPreferredPractices), "Preferred.svg",
                iconSize, iconSize, getResources().getColor(R.color.black_overlay));
    }

    @Override
    protected String actionBarTitle() {
        return getString(R.string.account);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView passcode = (TextView) findViewById(R.id.redacted_passcode);
        // The passcode is stored per username, and null means none has been set.
        String currentPasscode = CommonHelpers.loadSavedPasscode(UserInformation.userInfo().getApiUser().getUserName());

        // Set the text to the bullet character, and make it bigger, if there is a passcode set.
        // Otherwise just set the text to None.
        if (currentPasscode != null) {
            passcode.setText("\u2022\u2022\u2022\u2022");
            // Four bullets hide the passcode's real length, shown at a larger size than the None
            // text.
            passcode.setTextSize(24);
        }
        else {
            passcode.setText(getString(R.string.none));
            passcode.setTextSize(18);
        }

    }

    public void sendFeedback(View view) {
        CommonHelpers.sendFeedback(this);
    }

    public void showInsuranceCardList(View view) {
        Intent insuranceCardActivity = new Intent(this, InsuranceCardList.class);
        startActivity(insuranceCardActivity);
    }

}
