/*
 * Opens SearchResults on its own and checks that the list from StandIn shows a section header row
 * followed by the first practice, and that tapping that practice raises an alert naming it. The
 * list fills asynchronously, so the test polls until more than two rows are laid out before it
 * reads them.
 */
package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
    @Test
    public void searchListsTheStandInsResultsAndATapShowsTheAlert() throws Exception {
        StandIn.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResults.class);
        // resolveActivity returns null when the activity is not declared in the manifest, so this
        // checks that it is declared.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        SearchResults search = Robolectric.buildActivity(SearchResults.class, intent).setup().get();
        ListView list = (ListView) search.findViewById(R.id.searchResults);
        // Row 0 is the header, so waiting for more than two children makes sure that the result
        // rows read below exist.
        StandIn.await(() -> list.getChildCount() > 2);
        assertEquals("Search Results Near You", ((TextView) list.getChildAt(0).findViewById(R.id.searchResultSectionHeader)).getText().toString());
        assertEquals("Riverside Family Practice", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // Position 1 is the first result, because position 0 is the section header; the idle lets
        // the click's alert show.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thanks for tapping on Riverside Family Practice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
