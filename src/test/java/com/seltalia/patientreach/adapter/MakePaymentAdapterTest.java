/*
 * Checks how MakePaymentAdapter maps row positions to ids and items, first with no account items
 * and then with one.
 */
package com.seltalia.patientreach.adapter;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.seltalia.patientreach.model.AccountItem;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MakePaymentAdapterTest {
    @Test
    public void rowIdsAndItemsFollowTheRowsWithAndWithoutAccountItems() {
        // With no account items, position 1 is the phone row and position 2 the disclaimer.
        MakePaymentAdapter adapter = new MakePaymentAdapter(null);
        assertEquals(MakePaymentAdapter.PHONE_ID, adapter.getItemId(1));
        assertEquals(MakePaymentAdapter.DISCLAIMER_ID, adapter.getItemId(2));
        AccountItem item = new Gson().fromJson("{'description':'Office visit'}", AccountItem.class);
        // After one item is added, the phone row stays at 1, the account header moves in at 3 and
        // the item sits right under it at 4.
        adapter.setAccountItems(Collections.singletonList(item));
        assertEquals(MakePaymentAdapter.PHONE_ID, adapter.getItemId(1));
        assertEquals(MakePaymentAdapter.ACCOUNT_HEADER_ID, adapter.getItemId(3));
        assertSame(item, adapter.getItem(4));
    }
}
