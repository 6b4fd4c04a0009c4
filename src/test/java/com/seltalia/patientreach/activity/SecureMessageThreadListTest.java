/*
 * Tests the list of secure message threads and holds helpers that SecureMessageThreadTest imports:
 * home signs in and waits for practice home, openThreads opens the list and waits until no
 * progress dialog shows, and openThread taps a row and starts the thread screen from the captured
 * intent. The first test checks the empty state, newest-first ordering after a reply, row
 * backgrounds, and that opening a thread clears its unread count on the server. The second test
 * delivers a new intent for another practice to the open list and checks that the list reloads.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.StandIn.call;
import static com.seltalia.patientreach.StandIn.newUser;
import static com.seltalia.patientreach.StandIn.shows;
import static com.seltalia.patientreach.StandIn.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SecureMessageThreadListTest {
    /** Then on to Practice home, which the practice list opens when one practice is visible. */
    static PracticeHome home() throws Exception {
        // signIn is the static import from StandIn.
        signIn();
        return StandIn.awaitStarted(PracticeHome.class);
    }

    static SecureMessageThreadList openThreads() throws Exception {
        home().findViewById(R.id.textViewSecureMessages).performClick();
        SecureMessageThreadList list = StandIn.awaitStarted(SecureMessageThreadList.class);
        // Returning only after the progress dialog closes lets callers read a list that has
        // finished loading.
        StandIn.await(() -> settled());
        return list;
    }

    /** True once no progress dialog is up. */
    static boolean settled() {
        // getLatestDialog is null until a dialog has been shown, which also counts as settled.
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    /** Taps a thread row and opens the screen it starts from its intent, carried as Android carries it (parcelled). */
    static ActivityController<SecureMessageThread> openThread(SecureMessageThreadList list, int row) throws Exception {
        ListView rows = list.findViewById(R.id.threads);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        // Robolectric records the started intent and does not launch it; the test builds the
        // screen itself from that intent.
        Intent started = shadowOf(list).getNextStartedActivity();
        // Writing the intent to a Parcel and reading it back forces its extras through Parcelable,
        // as a real launch would; setDataPosition(0) rewinds the parcel, without which reading
        // would start at its end.
        Parcel p = Parcel.obtain();
        started.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Robolectric.buildActivity(SecureMessageThread.class, Intent.CREATOR.createFromParcel(p)).setup();
    }

    /** Waits until the screen shows that message, then clears its messages. */
    static void awaitMessage(Activity activity, int text) throws Exception {
        StandIn.await(() -> shows(activity, activity.getString(text)));
        // Clearing the messages stops a later wait for the same text from matching this one.
        Crouton.clearCroutonsForActivity(activity);
    }

    static String subject(ListView rows, int row) {
        // Builds a fresh row view from the adapter, so the result does not depend on which rows
        // are laid out.
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.subject)).getText().toString();
    }

    @Test
    public void threadsNewestFirstWithUnreadMarksAndOpeningOneMarksItRead() throws Exception {
        int user = newUser("STANDIN1");
        SecureMessageThreadList list = openThreads();
        // With no threads yet, the empty-state view is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_threads).getVisibility());

        String threads = "/prm/rest/subscribers/1/secureMsgs/messagethreads/" + user;
        // The id of the first thread is kept so the reply below can target it.
        int first = call("POST", threads, "{'subject':'First','message':'one','destination':1,'sentBy':2}").get("portalMsgThreadIdx").getAsInt();
        call("POST", threads, "{'subject':'Second','message':'two','destination':1,'sentBy':2}");
        Thread.sleep(1000); // the stand-in's times are in whole seconds
        // The reply makes "First" the newest thread, so it sorts above "Second" even though it was
        // created first.
        call("POST", "/standin/reply?thread=" + first, "Practice answer");
        list.refresh();
        ListView rows = list.findViewById(R.id.threads);
        // Both conditions are needed: the count can reach 2 while a progress dialog is still open.
        StandIn.await(() -> rows.getAdapter().getCount() == 2 && settled());
        // The empty-state view becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.no_threads).getVisibility());
        View top = rows.getAdapter().getView(0, null, rows), next = rows.getAdapter().getView(1, null, rows);
        assertEquals("First", subject(rows, 0));
        assertEquals("Practice answer", ((TextView) top.findViewById(R.id.message_preview)).getText().toString());
        // The top row's background is opaque white (0xFFFFFFFF) and the second row's is light grey
        // (0xFFE6E6E6), so the two rows are drawn differently.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) top.findViewById(R.id.thread_row).getBackground()).getColor());
        assertEquals(0xFFE6E6E6, ((ColorDrawable) next.findViewById(R.id.thread_row).getBackground()).getColor());

        ActivityController<SecureMessageThread> thread = openThread(list, 0);
        assertEquals("First", ((TextView) thread.get().findViewById(R.id.subject)).getText().toString());
        // Polls the server until the first thread in its list reports no unread messages after the
        // thread was opened.
        StandIn.await(() -> call("GET", threads, null).getAsJsonArray("apiSecureMsgThread").get(0).getAsJsonObject().get("unreadMsgCount").getAsInt() == 0);
        thread.pause();
    }

    @Test
    public void aNoticeForAnotherPracticeSwitchesTheOpenList() throws Exception {
        int user = newUser("STANDIN1");
        // Links the user with StandInServer.LINK_CODE before threads are posted at practices 1 and
        // 2.
        call("POST", "/prm/rest/users/link/" + user, "{'linkCode':'" + StandInServer.LINK_CODE + "'}");
        for (int practice = 1; practice <= 2; practice++)
            call("POST", "/prm/rest/subscribers/" + practice + "/secureMsgs/messagethreads/" + user,
                    "{'subject':'At " + practice + "','message':'m','destination':1,'sentBy':2}");
        signIn();
        // The list is started directly with subscriberIdx 1, after signIn.
        ActivityController<SecureMessageThreadList> list = Robolectric.buildActivity(SecureMessageThreadList.class,
                new Intent().putExtra("subscriberIdx", 1)).setup();
        ListView rows = list.get().findViewById(R.id.threads);
        StandIn.await(() -> settled() && rows.getAdapter().getCount() == 1 && subject(rows, 0).equals("At 1"));
        // Pausing, delivering a new intent with subscriberIdx 2 and resuming reuses the same
        // activity, so the same ListView must reload with the other practice's thread.
        list.pause().newIntent(new Intent(list.get(), SecureMessageThreadList.class).putExtra("subscriberIdx", 2)).resume();
        StandIn.await(() -> settled() && rows.getAdapter().getCount() == 1 && subject(rows, 0).equals("At 2"));
    }
}
