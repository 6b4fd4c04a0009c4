/*
 * Shows a practice's account items and the balance to pay, and turns a scanned card into a payment
 * request. onCreate and onNewIntent pick the current subscriber from an optional "subscriberIdx"
 * extra, then ask the API for payments with this activity as the Retrofit callback. success sorts
 * the items into the adapter and sets centsToCharge from the balance; failure empties both.
 * centsToCharge is kept across recreation through the saved state and is handed to CardHolderInfo
 * when a card scan result comes back.
 */
package com.seltalia.patientreach.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.MakePaymentAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.fragment.appointments.DisplayPhoneDialogFragment;
import com.seltalia.patientreach.model.AccountItem;
import com.seltalia.patientreach.model.PaymentSummary;
import com.seltalia.patientreach.model.Subscriber;
import com.seltalia.patientreach.service.CloudMessageIntentService;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MakePayment extends BaseActivity implements retrofit.Callback<PaymentSummary> {
    /**
     * Amount in whole cents: set from the balance on success, reset to 0 on failure, restored from
     * saved state, and passed on with a scanned card.
     */
    private int centsToCharge = 0;
    private MakePaymentAdapter makePaymentAdapter;

    @Override
    public void failure(RetrofitError retrofitError) {
        // The list and the amount are both cleared so the screen shows nothing to pay rather than
        // data from an earlier fetch.
        makePaymentAdapter.setAccountItems(new ArrayList<AccountItem>());
        setCentsToCharge(0);
        makePaymentAdapter.notifyDataSetChanged();
        // The API's user-readable message is shown here only when handleCommonErrors returns
        // false.
        if (!CommonHelpers.handleCommonErrors(this, retrofitError)) {
            CommonHelpers.showErrorMessage(this, PatientReachAPI.getInstance().userReadableErrorMessage(retrofitError, this));
        }
    }

    public int getCentsToCharge() {
        return centsToCharge;
    }

    protected void initializeFromCurrentSubscriber() {
        Intent intent = getIntent();
        // Without the extra, the current subscriber and the action bar are left as they are.
        if (intent.hasExtra("subscriberIdx")) {
            int subscriberIdx = intent.getIntExtra("subscriberIdx", 0);
            Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(subscriberIdx);
            if (subscriber != null) {
                UserInformation.userInfo().setCurrentSubscriber(subscriber);
                setupActionBar();
            } else {
                final MakePayment makePaymentActivity = this;
                // The dialog sets only a cancel listener, so navigation happens only when the user
                // cancels it.
                new AlertDialog.Builder(this).setTitle(getString(R.string.missing_practice)).setMessage(getString(R.string.missing_practice_blurb)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        int subscriberCount = UserInformation.userInfo().getSubscribers().size();

                        // This condition holds only for exactly one subscriber; a count of 0 or of
                        // 2 or more goes to PracticeSelection.
                        if (subscriberCount <= 1 && subscriberCount != 0) {
                            // With exactly one subscriber, select it and go straight to the practice home
                            Subscriber subscriber = UserInformation.userInfo().getSubscribers().get(0);
                            UserInformation.userInfo().setCurrentSubscriber(subscriber);
                            Intent intent = new Intent(makePaymentActivity, PracticeHome.class);
                            // CLEAR_TOP finishes the activities above an existing PracticeHome
                            // instead of stacking another on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            // Otherwise let the user pick a practice
                            Intent intent = new Intent(makePaymentActivity, PracticeSelection.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }).show();
            }
        }
    }

    @Override
    protected String actionBarTitle() {
        // An empty title is used while no subscriber is selected.
        return (UserInformation.userInfo().getCurrentSubscriber() != null ?
                UserInformation.userInfo().getCurrentSubscriber().getPracticeName() : "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result carrying a card.io scan is handled; any other result, or a null intent, is
        // ignored.
        if ((data != null) && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
            Bitmap cardTypeImage = scanResult.getCardType().imageBitmap(this);

            Intent editOrAuthIntent = new Intent(MakePayment.this, CardHolderInfo.class);
            editOrAuthIntent.putExtra("imageBitmap", cardTypeImage);
            editOrAuthIntent.putExtra("creditCard", scanResult);
            // The amount is taken as it stands now: the fetched balance, the saved value, or 0 if
            // neither has arrived.
            editOrAuthIntent.putExtra("centsToCharge", centsToCharge);

            startActivity(editOrAuthIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_payment);

        initializeFromCurrentSubscriber();

        ListView lv = (ListView) findViewById(R.id.make_payment_list);
        makePaymentAdapter = new MakePaymentAdapter(this);
        lv.setAdapter(makePaymentAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (id == MakePaymentAdapter.PHONE_ID) {  // Item with id -3 shows the practice phone number
                    Bundle bundle = new Bundle();
                    Subscriber currentSubscriber = UserInformation.userInfo().getCurrentSubscriber();
                    // The number comes from the location the subscriber recommends, not from a
                    // location the user picked.
                    String phoneNumber = currentSubscriber.getLocationWithIdx(currentSubscriber.getRecommendedLocation()).getLocPhoneNumber();
                    bundle.putString("phone", phoneNumber);

                    DisplayPhoneDialogFragment displayPhoneDialogFragment = new DisplayPhoneDialogFragment();
                    displayPhoneDialogFragment.setArguments(bundle);
                    displayPhoneDialogFragment.show(getFragmentManager(), "phonedialog");
                }
            }
        });

        // After recreation the saved amount is restored until the list, fetched again, brings the
        // balance.
        if (savedInstanceState != null) {
            centsToCharge = savedInstanceState.getInt("centsToCharge");
        }
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // The extra of the new intent may switch the subscriber before the payments are fetched
        // again for it.
        initializeFromCurrentSubscriber();

        UserInformation userInfo = UserInformation.userInfo();
        PatientReachAPI.getInstance().getPayments(userInfo.getCurrentSubscriber().getSubscriberIdx(), userInfo.getApiUser().getApiUserIdx(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Dismiss the notification with id 29 if it is still shown
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CloudMessageIntentService.PAYMENT_REMINDER_TYPE);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate so the amount is not lost when the activity is recreated.
        savedInstanceState.putInt("centsToCharge", centsToCharge);
    }


    public void refresh() {
        UserInformation userInfo = UserInformation.userInfo();
        // The result arrives in success or failure on this activity, which update the list and the
        // amount together.
        PatientReachAPI.getInstance().getPayments(userInfo.getCurrentSubscriber().getSubscriberIdx(), userInfo.getApiUser().getApiUserIdx(), this);
    }

    public void setCentsToCharge(int centsToCharge) {
        this.centsToCharge = centsToCharge;
    }

    @Override
    public void success(PaymentSummary paymentSummary, Response response) {
        List<AccountItem> payments = paymentSummary.getAccountItems();
        Collections.sort(payments, new Comparator<AccountItem>() {
            @Override
            public int compare(AccountItem accountItem, AccountItem accountItem2) {
                // Negating compareTo reverses the order, so the newest created date comes first:
                // items from the 5th and the 2nd stay in that order.
                return -accountItem.getCreatedDate().compareTo(accountItem2.getCreatedDate());
            }
        });
        makePaymentAdapter.setAccountItems(payments);
        // The balance is a decimal amount, so it is scaled and rounded: 19.99 times 100.0 gives
        // 1998.9999999999998, which rounds to 1999 cents instead of being truncated to 1998.
        setCentsToCharge((int) Math.round(paymentSummary.getAdjAmtBalance() * 100.0));

        // The list is redrawn only after both the items and the amount have been set.
        makePaymentAdapter.notifyDataSetChanged();
    }

}
