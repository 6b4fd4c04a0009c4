/*
 * Shows the cardholder details before a payment: the amount, the scanned card's masked number,
 * expiry, postal code, CVV and logo, a receipt switch and a name field. The pay button sends the
 * card, receipt choice, amount in cents and entered name to PaymentProcessing. The change-card
 * button rescans through CardIOActivity, and onActivityResult replaces the card and refreshes the
 * shown fields. The card field is shared by the rescan result and the pay click, so payment always
 * uses the latest card shown.
 */
package com.seltalia.patientreach.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.model.Subscriber;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class CardHolderInfo extends BaseActivity {
    /**
     * Amount in cents from the launching intent; 0 when the extra is missing.
     */
    private int centsToCharge;
    private CreditCard card;

    @Override
    protected String actionBarTitle() {
        return UserInformation.userInfo().getCurrentSubscriber().getPracticeName();
    }

    public int getCentsToCharge() {
        return centsToCharge;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked; any result carrying a scan result replaces the card and
        // its logo.
        if ((data != null) && data.hasExtra("io.card.payment.scanResult")) {
            card = data.getParcelableExtra("io.card.payment.scanResult");
            Bitmap logoImage = card.getCardType().imageBitmap(this);

            ((TextView)findViewById(R.id.masked_cc)).setText(card.getRedactedCardNumber());
            ((TextView)findViewById(R.id.expiration_date)).setText(card.expiryMonth+"/"+card.expiryYear);
            ((TextView)findViewById(R.id.zip)).setText(card.postalCode);
            ((TextView)findViewById(R.id.ccv)).setText(card.cvv);
            ((ImageView)findViewById(R.id.logo)).setImageBitmap(logoImage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardholder_info);

        final Intent intent = getIntent();
        final Bitmap logoImage = intent.getParcelableExtra("imageBitmap");
        centsToCharge = intent.getIntExtra("centsToCharge", 0);
        // Converts cents to dollars with grouping and two decimals; 123456 cents becomes
        // "$1,234.56".
        String amount = String.format("$%1$,.2f", (centsToCharge/100.0));

        ((TextView) findViewById(R.id.amount)).setText(amount);
        // The card extra must be present, since the lines below read its fields at once.
        card = intent.getParcelableExtra("creditCard");

        ((TextView)findViewById(R.id.masked_cc)).setText(card.getRedactedCardNumber());
        ((TextView)findViewById(R.id.expiration_date)).setText(card.expiryMonth + "/" + card.expiryYear);
        ((TextView)findViewById(R.id.zip)).setText(card.postalCode);
        ((TextView)findViewById(R.id.ccv)).setText(card.cvv);

        final Button payment = (Button)findViewById(R.id.pay);
        payment.setText(String.format(getString(R.string.pay_button_format), amount));
        final Switch sendReceipt = (Switch)findViewById(R.id.send_receipt);
        sendReceipt.setTextOff(getResources().getString(R.string.no));
        sendReceipt.setTextOn(getResources().getString(R.string.yes));
        // Receipts are on by default.
        sendReceipt.setChecked(true);

        final CardHolderInfo context = this;

        ViewGroup receiptCell = (ViewGroup) findViewById(R.id.receipt_cell);
        Subscriber subcriber = UserInformation.userInfo().getCurrentSubscriber();

        // The receipt row is shown for one payment method string and hidden for the other. For any
        // other value, its layout default stays.
        if (subcriber.preferredPaymentMethod().equals("Plug and Pay")) {
            receiptCell.setVisibility(View.VISIBLE);
        }else if (subcriber.preferredPaymentMethod().equals("CardConnect")) {
            receiptCell.setVisibility(View.GONE);
        }
        ((ImageView)findViewById(R.id.logo)).setImageBitmap(logoImage);

        // The card field is read when the button is clicked, so a card scanned after onCreate is
        // the one sent.
        payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PaymentProcessing.class);
                intent.putExtra("creditCard", card);
                intent.putExtra("sendEmail", sendReceipt.isChecked());
                intent.putExtra("centsToCharge", getCentsToCharge());

                EditText name = (EditText)findViewById(R.id.cardholder_name);
                intent.putExtra("name", name.getText().toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.change_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scanIntent = new Intent(context, CardIOActivity.class);
                ((PatientReach) getApplication()).setActivityIgnoreTransitionTime();

                // The rescan must collect expiry, CVV and postal code, since those fields are
                // displayed. The result arrives in onActivityResult.
                scanIntent.putExtra("io.card.payment.requireExpiry", true);
                scanIntent.putExtra("io.card.payment.requireCVV", true);
                scanIntent.putExtra("io.card.payment.requirePostalCode", true);
                scanIntent.putExtra("io.card.payment.hideLogo", true);
                scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
                startActivityForResult(scanIntent, 0);
            }
        });

        final EditText cardholderName = (EditText) findViewById(R.id.cardholder_name);

        // Payment is enabled only while the name is non-empty; whitespace counts. Before any
        // typing, the button keeps its layout state.
        cardholderName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (cardholderName.getText().toString().length() > 0) {
                    payment.setEnabled(true);
                } else {
                    payment.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
}
