/*
 * Tests card payments from the cardholder screen through PaymentProcessing and back to the
 * balance. The static helpers form a chain: pay fills the name and taps pay; finished waits for
 * the tap-to-return text; status reads the result line; back returns through PracticeHome to
 * MakePayment; balance parses the due amount. The tests cover a CardConnect charge followed by a
 * decline, and a gateway charge that needs CardGateway started on the StandIn server. They also
 * cover gateway replies that must be treated as declines, and how Subscriber chooses its processor
 * from its JSON fields.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.AccountItem;
import com.seltalia.patientreach.model.Subscriber;

import io.card.payment.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.CardGateway;

@RunWith(RobolectricTestRunner.class)
public class PaymentProcessingTest {
    /**
     * EXPIRED uses the same number, security code and postal code as VISA and differs only in its
     * expiry month and year. Any decline it gets therefore comes from the expiry alone.
     */
    static final CreditCard VISA = new CreditCard("4111111111111111", 12, 2031, "123", "62701", null);
    static final CreditCard EXPIRED = new CreditCard("4111111111111111", 1, 2020, "123", "62701", null);
    /** The seed user of the practice paid through the card gateway. */
    static final String GATEWAY_USER = "jo.reyes@example.com";

    /**
     * Returns the PaymentProcessing screen only after it has finished, so callers can read its
     * status at once.
     */
    static PaymentProcessing pay(CardHolderInfo holder) throws Exception {
        ((EditText) holder.findViewById(R.id.cardholder_name)).setText("Ann Lee");
        holder.findViewById(R.id.pay).performClick();
        return finished(StandIn.awaitStarted(PaymentProcessing.class));
    }

    static PaymentProcessing finished(PaymentProcessing processing) throws Exception {
        // Polls until the tap-to-return text is visible, which these tests treat as the end of
        // processing.
        StandIn.await(() -> processing.findViewById(R.id.tap_to_return_text).isShown());
        return processing;
    }

    static String status(PaymentProcessing processing) {
        return ((TextView) processing.findViewById(R.id.processing_status)).getText().toString();
    }

    /** Taps the finished payment to return to Practice home and opens the payments again. */
    static MakePayment back(PaymentProcessing processing) throws Exception {
        processing.findViewById(R.id.payment_processing).performClick();
        // Tapping the finished payment must lead to PracticeHome; from there the payments row
        // reopens MakePayment.
        StandIn.awaitStarted(PracticeHome.class).findViewById(R.id.textViewPayments).performClick();
        MakePayment payments = StandIn.awaitStarted(MakePayment.class);
        // Waits for the summary so that balance reads loaded rows rather than an empty list.
        MakePaymentTest.awaitSummary(payments);
        return payments;
    }

    static double balance(MakePayment payments) {
        // Thousands separators are removed before parsing, so "1,234.50" becomes 1234.5.
        return Double.parseDouble(((TextView) MakePaymentTest.balanceRow(payments).findViewById(R.id.balance_due)).getText().toString().replace(",", ""));
    }

    @Test
    public void cardConnectPaymentLowersTheBalanceAndADeclineShowsItsMessage() throws Exception {
        MakePayment payments = MakePaymentTest.openPayments(null);
        double before = balance(payments);
        PaymentProcessing processing = pay(CardHolderInfoTest.payNow(payments, "19.99", VISA));
        assertEquals(processing.getString(R.string.payment_success, "$19.99", "Riverside Family Practice"), status(processing));
        MakePayment again = back(processing);
        // The 0.001 tolerance absorbs double rounding: for example, 100.00 minus 19.99 is not
        // exactly 80.01 as a double.
        assertEquals(before - 19.99, balance(again), 0.001);
        processing = pay(CardHolderInfoTest.payNow(again, "5.00", EXPIRED));
        // The second charge uses the expired card, and the status joins the "Payment declined: "
        // prefix with payment_server_error.
        assertEquals("Payment declined: " + processing.getString(R.string.payment_server_error), status(processing));
    }

    @Test
    public void gatewayPaymentIsChargedAtTheGatewayAndRecordedOnTheServer() throws Exception {
        CardGateway.start(StandIn.start());
        MakePayment payments = MakePaymentTest.openPayments(GATEWAY_USER);
        CardHolderInfo holder = CardHolderInfoTest.payNow(payments, "12.34", VISA);
        // For the gateway practice the cardholder screen shows a receipt cell before payment.
        assertTrue(holder.findViewById(R.id.receipt_cell).isShown());
        PaymentProcessing processing = pay(holder);
        assertEquals(processing.getString(R.string.payment_success, "$12.34", "Hillside Pediatrics"), status(processing));
        // Position 4 of the refreshed list is taken as the new entry. Its description ends with
        // the card's last four digits, and its adjustment is the charge as a negative amount.
        AccountItem newest = (AccountItem) ((ListView) back(processing).findViewById(R.id.make_payment_list)).getItemAtPosition(4);
        assertTrue(newest.getDescription().endsWith("1111"));
        assertEquals(-12.34, newest.getAdjAmount(), 0.001);
    }

    @Test
    public void gatewayStatusesOtherThanSuccessAreDeclined() throws Exception {
        CardGateway.start(StandIn.start());
        MakePayment payments = MakePaymentTest.openPayments(GATEWAY_USER);
        String failure = "Payment declined: " + payments.getString(R.string.payment_failure);
        // Each pair is a gateway reply and the status it must produce. With a null reply the
        // expected status names the expired card. A pending FinalStatus, and a reply with no
        // FinalStatus at all, both map to payment_failure.
        String[][] cases = {{null, "Payment declined: Card expired"}, {"FinalStatus=pending", failure}, {"orderID=1", failure}};
        for (String[] c : cases) {
            // CardGateway.reply is static, so it is set before each screen is built, and the value
            // left after the last case stays in place.
            CardGateway.reply = c[0];
            // Builds PaymentProcessing directly from the extras it reads, skipping the cardholder
            // screen; 500 cents is a five-dollar charge.
            Intent paid = new Intent(payments, PaymentProcessing.class).putExtra("creditCard", EXPIRED).putExtra("centsToCharge", 500).putExtra("name", "Jo Reyes");
            assertEquals(c[1], status(finished(Robolectric.buildActivity(PaymentProcessing.class, paid).setup().get())));
        }
    }

    @Test
    public void processorChoiceCardConnectFirstAndGatewayOnlyWithPublisherCredentials() {
        // Gson's lenient parsing accepts the single-quoted JSON used below.
        Gson gson = new Gson();
        Subscriber both = gson.fromJson("{'prmEnabled':true,'supportedPaymentMethods':['Plug and Pay','CardConnect']}", Subscriber.class);
        Subscriber gateway = gson.fromJson("{'prmEnabled':true,'supportedPaymentMethods':['Plug and Pay']}", Subscriber.class);
        Subscriber manual = gson.fromJson("{'prmEnabled':true,'supportedPaymentMethods':['Manual']}", Subscriber.class);
        // CardConnect is chosen even when it is listed second. A gateway-only practice allows
        // payments only once publisherName and remotePassword are both present, and Manual never
        // allows them.
        assertEquals("CardConnect", both.preferredPaymentMethod());
        assertTrue(both.allowPayments());
        assertEquals("Plug and Pay", gateway.preferredPaymentMethod());
        assertFalse(gateway.allowPayments());
        assertTrue(gson.fromJson("{'prmEnabled':true,'supportedPaymentMethods':['Plug and Pay'],'publisherName':'p','remotePassword':'k'}", Subscriber.class).allowPayments());
        assertEquals("Manual", manual.preferredPaymentMethod());
        assertFalse(manual.allowPayments());
    }
}
