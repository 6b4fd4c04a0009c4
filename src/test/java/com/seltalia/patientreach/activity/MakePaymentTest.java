/*
 * Tests MakePayment, which lists a balance row, fixed rows and the account items from the server's
 * payment summary. openPayments signs in with saved credentials and opens payments from
 * PracticeHome. awaitSummary fetches the same summary directly and waits until the list matches
 * it, so the expectations follow the server's data. The tests cover item order and sum, the phone
 * row's dialog, the amount field's prefill, filter and refusals, a comma-decimal locale,
 * recreation from saved state, and a push for a practice the user lacks.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.adapter.MakePaymentAdapter;
import com.seltalia.patientreach.model.AccountItem;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MakePaymentTest {
    /** Signs in (saved credentials) and opens the payments row of Practice home. */
    static MakePayment openPayments(String user) throws Exception {
        StandIn.saveSeedUser();
        // A given user replaces only the saved username, and the seed user's password stays.
        if (user != null)
            CommonHelpers.setUsername(user);
        StandIn.signIn();
        StandIn.awaitStarted(PracticeHome.class).findViewById(R.id.textViewPayments).performClick();
        MakePayment payments = StandIn.awaitStarted(MakePayment.class);
        awaitSummary(payments);
        return payments;
    }

    /** Waits until the list shows the server's payment summary (until it arrives the balance row shows 0.00). */
    static void awaitSummary(MakePayment payments) throws Exception {
        UserInformation user = UserInformation.userInfo();
        // Requests the summary for the current subscriber and API user, the same data the screen
        // loads.
        JsonObject summary = StandIn.call("GET", "/prm/rest/subscribers/" + user.getCurrentSubscriber().getSubscriberIdx()
                + "/payments/" + user.getApiUser().getApiUserIdx(), null);
        // A negative balance shows as 0.00. For example, adjAmtBalance -12.5 gives "0.00" and
        // 1234.5 gives "1,234.50" under comma grouping.
        String balance = String.format("%1$,.2f", Math.max(0, summary.get("adjAmtBalance").getAsDouble()));
        int items = summary.getAsJsonArray("accountItems").size();
        // The list holds 4 fixed rows plus one per account item. Matching the balance text rules
        // out the 0.00 shown before the summary arrives.
        StandIn.await(() -> balanceRow(payments) != null && ((ListView) payments.findViewById(R.id.make_payment_list)).getCount() == 4 + items
                && balance.equals(((TextView) balanceRow(payments).findViewById(R.id.balance_due)).getText().toString()));
    }

    /** The list's first row, once a frame has laid the list out. */
    static View balanceRow(Activity payments) {
        // Idling 50 ms lets the main looper lay out the list. Before that, getChildAt(0) can be
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((ListView) payments.findViewById(R.id.make_payment_list)).getChildAt(0);
    }

    @Test
    public void balanceAndItemsNewestFirstAndPhoneRowDials() throws Exception {
        MakePayment payments = openPayments(null);
        ListView list = payments.findViewById(R.id.make_payment_list);
        double sum = 0;
        // Account items start at position 4, after the fixed rows.
        for (int i = 4; i < list.getCount(); i++) {
            AccountItem item = (AccountItem) list.getItemAtPosition(i);
            sum += item.getAdjAmount();
            // Each item is dated no later than the one above it, so the newest comes first.
            if (i > 4)
                assertFalse(item.getCreatedDate().isAfter(((AccountItem) list.getItemAtPosition(i - 1)).getCreatedDate()));
            assertEquals(item.getDescription(), ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.description)).getText().toString());
        }
        // With the items from the loop, the balance row must equal the sum of their adjusted
        // amounts.
        assertEquals(String.format("%1$,.2f", sum), ((TextView) balanceRow(payments).findViewById(R.id.balance_due)).getText().toString());
        // Row 1 is the phone row; clicking it shows the fragment tagged phonedialog.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        StandIn.await(() -> payments.getFragmentManager().findFragmentByTag("phonedialog") != null);
    }

    @Test
    public void amountPrefilledWithBalanceAndBlankOrZeroRefused() throws Exception {
        MakePayment payments = openPayments(null);
        View row = balanceRow(payments);
        EditText amount = row.findViewById(R.id.payment_amount);
        // The amount field starts with the same text as the balance due.
        assertEquals(((TextView) row.findViewById(R.id.balance_due)).getText().toString(), amount.getText().toString());
        amount.setText("");
        row.findViewById(R.id.pay_now).performClick();
        StandIn.assertShown(payments, payments.getString(R.string.blank_payment_amount_message));
        amount.setText("0");
        row.findViewById(R.id.pay_now).performClick();
        StandIn.assertShown(payments, payments.getString(R.string.valid_payment_amount_message));
    }

    /**
     * Appends one key at a time, so the field's input filter sees each keystroke as typing would,
     * and returns what remains.
     */
    static String type(EditText field, String keys) {
        field.setText("");
        for (char key : keys.toCharArray())
            field.append(String.valueOf(key));
        return field.getText().toString();
    }

    @Test
    public void amountFilterKeepsSixWholeDigitsAndTwoDecimalsAndRoundsToCents() throws Exception {
        MakePayment payments = openPayments(null);
        EditText amount = balanceRow(payments).findViewById(R.id.payment_amount);
        // The seventh whole digit is dropped, so "1234567" ends as "123456".
        assertEquals("123456", type(amount, "1234567"));
        // A second leading zero is refused, leaving "0".
        assertEquals("0", type(amount, "00"));
        // A third decimal digit is dropped, giving "12.34".
        assertEquals("12.34", type(amount, "12.345"));
        // Replacing the whole text at once still yields cents: "5.25" becomes 525.
        amount.getText().replace(0, amount.length(), "5.25");
        assertEquals(525, payments.getCentsToCharge());
        // "1.2.3" has two points and is refused whole, leaving the earlier "5.25".
        amount.getText().replace(0, amount.length(), "1.2.3");
        assertEquals("5.25", amount.getText().toString());
        // The "$" key is refused, and "19.99" charges 1999 cents.
        assertEquals("19.99", type(amount, "$19.99"));
        assertEquals(1999, payments.getCentsToCharge());
    }

    @Test
    public void amountPrefilledSoTheFilterReadsItInACommaLocale() throws Exception {
        MakePayment payments = openPayments(null);
        // The cents are read under the original locale so they can be compared after the switch.
        int cents = payments.getCentsToCharge();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ((MakePaymentAdapter) ((ListView) payments.findViewById(R.id.make_payment_list)).getAdapter()).notifyDataSetChanged();
            // The prefill stays in US form, so the filter reads it back to the same cents. For
            // example, 123450 cents is written as "1,234.50".
            assertEquals(String.format(Locale.US, "%1$,.2f", cents / 100.0), ((EditText) balanceRow(payments).findViewById(R.id.payment_amount)).getText().toString());
            assertEquals(cents, payments.getCentsToCharge());
        } finally {
            // Restores the default locale so later tests are unaffected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void recreatedScreenListsTheAccountItemsAgain() throws Exception {
        MakePayment payments = openPayments(null);
        Bundle saved = new Bundle();
        // The saved state and the original intent feed a new MakePayment, which must load and list
        // the summary again.
        payments.onSaveInstanceState(saved);
        awaitSummary(Robolectric.buildActivity(MakePayment.class, payments.getIntent()).setup(saved).get());
    }

    @Test
    public void paymentPushWhileOpenReadsTheNewPractice() throws Exception {
        MakePayment payments = openPayments(null);
        // A payment push whose subscriberIdx names no practice of the user's, as the dialog title
        // checked next shows.
        payments.onNewIntent(new Intent(payments, MakePayment.class).putExtra("subscriberIdx", 99));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(payments.getString(R.string.missing_practice), shadowOf(dialog).getTitle());
        // Cancelling the missing-practice dialog goes back to PracticeHome.
        dialog.cancel();
        StandIn.awaitStarted(PracticeHome.class);
    }
}
