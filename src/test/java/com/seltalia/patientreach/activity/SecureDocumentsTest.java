/*
 * Checks the secure documents screen. openDocuments saves the seed user, goes through practice
 * home and taps the documents cell. The test rebuilds every adapter row in order, then taps a
 * document and checks the intent for the image viewer.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureDocumentsTest {
    static SecureDocuments openDocuments() throws Exception {
        StandIn.saveSeedUser();
        SecureMessageThreadListTest.home().findViewById(R.id.secure_documents_cell).performClick();
        return StandIn.awaitStarted(SecureDocuments.class);
    }

    @Test
    public void sectionsSortedByTitleAndATapOpensTheViewerAtThatDocument() throws Exception {
        SecureDocuments documents = openDocuments();
        ListView list = documents.findViewById(R.id.secure_documents);
        String[] shown = new String[list.getAdapter().getCount()];
        // isEnabled separates the rows: enabled rows are documents and show secure_document_title,
        // while disabled rows are section headers and show section_header.
        for (int i = 0; i < shown.length; i++)
            shown[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(
                    list.getAdapter().isEnabled(i) ? R.id.secure_document_title : R.id.section_header)).getText().toString();
        assertEquals(Arrays.asList("Personal Documents", "After-visit summary", "Lab results", "Practice Documents", "Parking map",
                "Visit checklist"), Arrays.asList(shown));

        // Adapter row 5 is "Visit checklist"; the two headers at rows 0 and 3 are skipped, so
        // documents at rows 1, 2, 4 and 5 get indexes 0 to 3, which is why the viewer gets
        // fileLinksIndex 3.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, list.getAdapter().getItemId(5));
        Intent viewer = shadowOf(documents).getNextStartedActivity();
        assertEquals(FullDisplayImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(3, viewer.getIntExtra("fileLinksIndex", -1));
        // mimeTypes holds one entry for each of the four documents, in the same order as those
        // indexes.
        assertEquals(Arrays.asList("text/plain", "text/csv", "image/jpeg", "image/png"), Arrays.asList(viewer.getStringArrayExtra("mimeTypes")));
    }
}
