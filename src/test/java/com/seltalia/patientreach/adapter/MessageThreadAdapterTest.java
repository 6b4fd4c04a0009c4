/*
 * Expands a three-message thread through MessageThreadAdapter and checks the resulting rows. Each
 * message gives a text row when it has text, plus one row per attached file. The test also checks
 * which side each bubble sits on, where date headers appear and which row gets the read footer.
 * The current subscriber is stored in UserInformation before the adapter is built.
 */
package com.seltalia.patientreach.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.SecureFile;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.Subscriber;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadAdapterTest {
    /**
     * Builds a message with the given destination, text and send time, and attaches one SecureFile
     * per MIME type. Only the MIME type is set on each file.
     */
    static SecureMessage message(SecureMessage.Destination to, String text, DateTime sent, String... types) {
        SecureMessage m = new SecureMessage();
        m.setDestination(to);
        m.setMessage(text);
        m.setSentDateTime(sent);
        for (String type : types) {
            SecureFile f = new SecureFile();
            f.setMimeType(type);
            m.addApiSecureFile(f);
        }
        return m;
    }

    @Test
    public void eachMessageGivesATextRowAndOneRowPerFileWithHeadersAfterGapsAndReadUnderTheLast() {
        Subscriber practice = new Gson().fromJson("{'subscriberIdx':1,'themeColor':'#1E88E5'}", Subscriber.class);
        // Sets the subscriber list and the current subscriber before the adapter is constructed.
        UserInformation.userInfo().setSubscribers(Collections.singletonList(practice));
        UserInformation.userInfo().setCurrentSubscriber(practice);
        DateTime start = DateTime.now().minusHours(1);
        SecureMessage last = message(SecureMessage.Destination.PRACTICE, "Thanks", start.plusMinutes(20));
        last.setReadDateTime(start.plusMinutes(21));
        // Row count traced: "Hi" with two files gives 3 rows; the null-text message with one file
        // gives 1 row and no text row; "Thanks" gives 1 row; 5 in all.
        MessageThreadAdapter adapter = new MessageThreadAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                message(SecureMessage.Destination.PRACTICE, "Hi", start, "image/jpeg", "application/pdf"),
                message(SecureMessage.Destination.PATIENT, null, start.plusMinutes(5), "image/png"), last), 1080);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View[] rows = new View[adapter.getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = adapter.getView(i, null, parent);

        assertEquals(5, rows.length);
        assertEquals("Hi", ((TextView) rows[0].findViewById(R.id.bubble_text)).getText().toString());
        assertEquals("Thanks", ((TextView) rows[4].findViewById(R.id.bubble_text)).getText().toString());
        // Text rows are not enabled for clicks, while a file row (here the PDF at position 2) is.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(2));
        // A PDF attachment is drawn with the R.drawable.pdf resource; the shadow reports which
        // resource id the drawable came from.
        assertEquals(R.drawable.pdf, shadowOf(((ImageView) rows[2].findViewById(R.id.bubble)).getDrawable()).getCreatedFromResId());
        // Row 1 is a file of the message sent to PRACTICE and sits RIGHT. Row 3 is the file of the
        // message sent to PATIENT and sits LEFT.
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) rows[1].findViewById(R.id.bubble).getLayoutParams()).gravity);
        assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) rows[3].findViewById(R.id.bubble).getLayoutParams()).gravity);
        int[] headers = new int[5], footers = new int[5];
        for (int i = 0; i < 5; i++) {
            headers[i] = rows[i].findViewById(R.id.date_header).getVisibility();
            footers[i] = rows[i].findViewById(R.id.read_footer).getVisibility();
        }
        // A header shows on the first row and again on row 4. The gap before "Thanks" is 15
        // minutes, while the 5-minute gap before row 3 shows none.
        assertArrayEquals(new int[]{View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE}, headers);
        // Only the last message has a read time, and only its row shows the footer.
        assertArrayEquals(new int[]{View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE}, footers);
    }
}
