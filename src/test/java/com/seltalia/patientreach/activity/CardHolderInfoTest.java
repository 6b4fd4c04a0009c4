/*
 * Tests for the card holder screen that opens once a payment card has been scanned. scan() stands
 * in for card.io: it checks the extras of the pending request and then answers with a scanned
 * CreditCard. payNow() chains entering an amount on the payments screen, pressing Pay now and
 * scanning, then waits for CardHolderInfo to start. The test checks the amount and expiry shown,
 * the required name, and a rescan replacing the card.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CardHolderInfoTest {
    /** Answers the card.io request the screen made as card.io does, after checking its extras. */
    static void scan(android.app.Activity screen, CreditCard card) {
        // Takes the next pending startActivityForResult from the screen, so scan must follow
        // exactly the action that launched card.io.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Intent i = request.intent;
        assertEquals(CardIOActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(0, request.requestCode);
        // Each flag defaults to false, so the assertion fails unless expiry, CVV, postal code and
        // logo hiding are all explicitly requested.
        assertTrue(i.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false) && i.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
            && i.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false) && i.getBooleanExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, false));
        // The default here is true, so the request must explicitly set the PayPal action-bar icon
        // flag to false.
        assertFalse(i.getBooleanExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, true));
        // Delivers RESULT_CARD_INFO with the card under EXTRA_SCAN_RESULT back to the same screen,
        // matching the intent it sent.
        shadowOf(screen).receiveResult(i, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
    }

    /** Types the amount, presses Pay now and scans the card, up to the card holder screen. */
    static CardHolderInfo payNow(MakePayment payments, String amount, CreditCard card) throws Exception {
        ((EditText) MakePaymentTest.balanceRow(payments).findViewById(R.id.payment_amount)).setText(amount);
        MakePaymentTest.balanceRow(payments).findViewById(R.id.pay_now).performClick();
        scan(payments, card);
        // Blocks until the holder screen has been started and returns that activity.
        return StandIn.awaitStarted(CardHolderInfo.class);
    }

    @Test
    public void scannedCardOpensHolderScreenWhereNameIsRequiredAndRescanWorks() throws Exception {
        MakePayment payments = MakePaymentTest.openPayments(null);
        CardHolderInfo holder = payNow(payments, "12.34", PaymentProcessingTest.VISA);
        // The entered amount "12.34" is shown as "$12.34".
        assertEquals("$12.34", ((TextView) holder.findViewById(R.id.amount)).getText().toString());
        assertEquals("12/2031", ((TextView) holder.findViewById(R.id.expiration_date)).getText().toString());
        assertEquals(View.GONE, holder.findViewById(R.id.receipt_cell).getVisibility());
        // Pay stays disabled until a card holder name is typed.
        assertFalse(holder.findViewById(R.id.pay).isEnabled());
        ((EditText) holder.findViewById(R.id.cardholder_name)).setText("Ann Lee");
        assertTrue(holder.findViewById(R.id.pay).isEnabled());
        holder.findViewById(R.id.change_card).performClick();
        // The rescan answers the request made by the holder screen itself. The test card has
        // expiry month 3 and year 2030, so the screen must update its masked number and expiry in
        // place.
        scan(holder, new CreditCard("5555555555554444", 3, 2030, "456", "62702", null));
        assertTrue(((TextView) holder.findViewById(R.id.masked_cc)).getText().toString().endsWith("4444"));
        // The month is shown without a leading zero, as "3/2030".
        assertEquals("3/2030", ((TextView) holder.findViewById(R.id.expiration_date)).getText().toString());
    }
}
