package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.AccountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MakePaymentTest {
    static MakePayment openPayments() throws Exception {
        StandIn.start();
        StandIn.saveSeedUser();
        Robolectric.buildActivity(Login.class).setup();
        StandIn.awaitStarted(AutoLoginActivity.class);
        StandIn.awaitStarted(PracticeSelection.class);
        StandIn.awaitStarted(PracticeHome.class).findViewById(R.id.textViewPayments).performClick();
        MakePayment payments = StandIn.awaitStarted(MakePayment.class);
        ListView list = payments.findViewById(R.id.make_payment_list);
        StandIn.await(() -> list.getCount() > 4);
        return payments;
    }

    @Test
    public void balanceAndItemsNewestFirstAndPhoneRowDials() throws Exception {
        MakePayment payments = openPayments();
        ListView list = payments.findViewById(R.id.make_payment_list);
        double sum = 0;
        for (int i = 4; i < list.getCount(); i++) {
            AccountItem item = (AccountItem) list.getItemAtPosition(i);
            sum += item.getAdjAmount();
            if (i > 4)
                assertFalse(item.getCreatedDate().isAfter(((AccountItem) list.getItemAtPosition(i - 1)).getCreatedDate()));
            assertEquals(item.getDescription(), ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.description)).getText().toString());
        }
        assertEquals(String.format("%1$,.2f", sum), ((EditText) list.getChildAt(0).findViewById(R.id.payment_amount)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        StandIn.await(() -> payments.getFragmentManager().findFragmentByTag("phonedialog") != null);
    }
}
