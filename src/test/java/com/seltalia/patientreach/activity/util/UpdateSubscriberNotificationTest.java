/*
 * Checks the unread badge that UpdateSubscriberNotification fills into a subscriber list row. It
 * runs once against the running server and once with the API pointed at an address that cannot
 * answer. Each half inflates its own row and polls it with StandIn.await until the expected text
 * appears.
 */
package com.seltalia.patientreach.activity.util;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.activity.PracticeSelection;
import com.seltalia.patientreach.activity.PracticeSelectionTest;
import com.seltalia.patientreach.api.PatientReachAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateSubscriberNotificationTest {
    /**
     * Inflates the row with no parent and starts the update on it, so each call yields a separate
     * row that the two halves of the test never share.
     */
    private static View badgeRow(PracticeSelection list) {
        View row = LayoutInflater.from(list).inflate(R.layout.subscriber_list_item, null);
        new UpdateSubscriberNotification().execute(row, 0xFF43A047, 2);
        return row;
    }

    private static String count(View row) {
        return ((TextView) row.findViewById(R.id.notify_icon_number_subscriber_selection)).getText().toString();
    }

    @Test
    public void badgeSumsUnreadMessagesOfAllThreadsAndStillCompletesWhenTheCallsFail() throws Exception {
        int idx = StandIn.newUser("STANDIN2");
        // The count of "2" awaited below follows from these two practiceWrites calls for the same
        // user before sign-in.
        PracticeSelectionTest.practiceWrites(idx, 2);
        PracticeSelectionTest.practiceWrites(idx, 2);
        PracticeSelection list = StandIn.signIn();
        View row = badgeRow(list);
        StandIn.await(() -> count(row).equals("2") && row.findViewById(R.id.practice_selection_notify_bubble).getVisibility() == View.VISIBLE);

        // Port 1 on the loopback address is not expected to accept connections, so the calls fail;
        // the badge must still settle on "0" and hide its bubble.
        PatientReachAPI.getInstance().setBaseURL("127.0.0.1:1");
        try {
            View failed = badgeRow(list);
            StandIn.await(() -> count(failed).equals("0"));
            assertEquals(View.INVISIBLE, failed.findViewById(R.id.practice_selection_notify_bubble).getVisibility());
        } finally {
            // Runs in finally so the API leaves this test pointed at the server again, even when
            // the wait or the assertion fails.
            StandIn.start();
        }
    }
}
