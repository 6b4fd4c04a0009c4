/*
 * Tests for the full-screen attachment viewer opened from secure documents. They page through
 * text, image and file-type pages, each found by its position tag, and check the two ways a file
 * is handed to other apps. handOver() presses the Open menu item, clicks a button of the resulting
 * "picker" dialog, and waits for the intent the viewer starts.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ortiz.touch.ExtendedViewPager;
import com.ortiz.touch.TouchImageView;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FullDisplayImageActivityTest {
    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Presses Open in the menu and then a button of the open-or-send dialog; returns what the app hands to other apps. */
    static Intent handOver(FullDisplayImageActivity viewer, int button) throws Exception {
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.read_attachment));
        // The picker is a dialog fragment shown by a transaction, so pending transactions run
        // before it is looked up by tag.
        viewer.getFragmentManager().executePendingTransactions();
        ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("picker")).getDialog().findViewById(button).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled for, since each call
        // consumes it.
        StandIn.await(() -> (started[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void pagesShowTextImagesAndIconsAndOpenOrEmailHandTheFileOver() throws Exception {
        SecureDocuments documents = SecureDocumentsTest.openDocuments();
        ListView list = documents.findViewById(R.id.secure_documents);
        // Opens the document in row 2 of the list.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));
        FullDisplayImageActivity viewer = StandIn.awaitStarted(FullDisplayImageActivity.class);
        ExtendedViewPager pager = viewer.findViewById(R.id.view_pager);
        // Pages are tagged with their 0-based index, so tag 1 is the second of four pages.
        View csv = pager.findViewWithTag(1);
        assertEquals("2 of 4", text(csv, R.id.attachment_label));
        // The CSV text loads asynchronously, so the test waits for it.
        StandIn.await(() -> text(csv, R.id.attachment_text).equals("Glucose,92 mg/dL"));

        pager.setCurrentItem(2);
        // Moving to page 2 also builds page 3 next to it; the test waits for that before reading
        // either.
        StandIn.await(() -> pager.findViewWithTag(3) != null);
        TouchImageView image = pager.findViewWithTag(2).findViewById(R.id.attachment);
        StandIn.await(() -> image.getDrawable() != null);
        assertEquals("PNG Image", text(pager.findViewWithTag(3), R.id.attachment_type));

        pager.setCurrentItem(1);
        StandIn.await(() -> pager.findViewWithTag(0) != null && text(pager.findViewWithTag(0), R.id.attachment_text).equals("Rest and drink fluids."));
        // Registers a made-up app that views text/csv file URIs, so the Open button finds a
        // handler.
        ComponentName app = new ComponentName("org.example.sheets", "org.example.sheets.Open");
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("text/csv");
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(app, filter);
        Intent open = handOver(viewer, R.id.open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/csv", open.getType());
        // The opened file holds exactly the CSV shown on the page.
        assertEquals("Glucose,92 mg/dL", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));

        Intent email = handOver(viewer, R.id.email);
        // The email intent carries an ACTION_SEND intent under EXTRA_INTENT, whose stream is the
        // same file URI as Open.
        Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(open.getData(), send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
