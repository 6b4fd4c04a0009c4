package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureMessageThreadListTest {
    /** The launcher with the seed user saved, through the practice list to Practice home. */
    static PracticeHome home() throws Exception {
        StandIn.start();
        StandIn.saveSeedUser();
        Robolectric.buildActivity(Login.class).setup();
        StandIn.awaitStarted(AutoLoginActivity.class);
        StandIn.awaitStarted(PracticeSelection.class);
        return StandIn.awaitStarted(PracticeHome.class);
    }

    static SecureMessageThreadList threads() throws Exception {
        home().findViewById(R.id.textViewSecureMessages).performClick();
        SecureMessageThreadList list = StandIn.awaitStarted(SecureMessageThreadList.class);
        ListView rows = (ListView) list.findViewById(R.id.threads);
        StandIn.await(() -> rows.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void listsThreads() throws Exception {
        SecureMessageThreadList list = threads();
        ListView rows = (ListView) list.findViewById(R.id.threads);
        System.out.println("count " + rows.getAdapter().getCount());
    }
}
