/*
 * Tests the practice list. Rows and their unread badges come from messages seeded through the
 * server, and tapping a row opens that practice. A practice hidden from its popup menu stays
 * hidden until its switch is turned back on in Account. The stored hidden set decides whether the
 * list, an empty notice or PracticeHome appears, and where back leads. A push registration id is
 * sent once, and is replaced after a version change, with the old id deleted on the server.
 * practiceWrites is public so other tests can seed an unread message.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.StandIn.call;
import static com.seltalia.patientreach.StandIn.newUser;
import static com.seltalia.patientreach.StandIn.send;
import static com.seltalia.patientreach.StandIn.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PracticeSelectionTest {
    /** A new thread with the practice holding its answer: one unread message for the user. */
    public static void practiceWrites(int userIdx, int subscriberIdx) throws Exception {
        // The practice opens a thread addressed to the user, and the returned portalMsgThreadIdx
        // lets the reply land in that thread. The reply is what the user has not yet read.
        int thread = call("POST", "/prm/rest/subscribers/" + subscriberIdx + "/secureMsgs/messagethreads/" + userIdx,
                "{'subject':'Hi','message':'Question'}").get("portalMsgThreadIdx").getAsInt();
        call("POST", "/standin/reply?thread=" + thread, "Answer");
    }

    static ListView rows(PracticeSelection list, int count) throws Exception {
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Rows fill in after loading, so this polls until exactly count children exist.
        StandIn.await(() -> rows.getChildCount() == count);
        return rows;
    }

    static String badge(View row) {
        return ((TextView) row.findViewById(R.id.notify_icon_number_subscriber_selection)).getText().toString();
    }

    @Test
    public void listShowsPracticesWithBadgesAndOpensTheTappedOne() throws Exception {
        // The user is linked to two practices and only practice 2 writes, so only the second row
        // must show badge "1".
        practiceWrites(newUser("STANDIN1", "STANDIN2"), 2);
        PracticeSelection list = signIn();
        ListView rows = rows(list, 2);
        View lakeview = rows.getChildAt(1);
        StandIn.await(() -> badge(lakeview).equals("1") && lakeview.findViewById(R.id.practice_selection_notify_bubble).getVisibility() == View.VISIBLE);
        assertEquals("Lakeview Dental", ((TextView) lakeview.findViewById(R.id.textViewSubscriberName)).getText().toString());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.no_subscribers).getVisibility());
        shadowOf(rows).performItemClick(1);
        StandIn.awaitStarted(PracticeHome.class);
        assertEquals(2, UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx());
    }

    @Test
    public void hiddenPracticeStaysHiddenUntilShownAgainFromAccount() throws Exception {
        newUser("STANDIN1", "STANDIN2");
        PracticeSelection list = signIn();
        // The first popup item hides the tapped practice, which leaves one row in the adapter.
        rows(list, 2).getChildAt(1).findViewById(R.id.hide_practice_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());

        // With one visible practice, a fresh list opens PracticeHome directly for practice 1.
        Robolectric.buildActivity(PracticeSelection.class).setup();
        PracticeHome home = StandIn.awaitStarted(PracticeHome.class);
        assertEquals(1, UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        StandIn.awaitStarted(Account.class).manageDisplayedPractices(null);
        AccountSubscribersList shown = StandIn.awaitStarted(AccountSubscribersList.class);
        ListView practices = (ListView) shown.findViewById(R.id.account_practice_list);
        StandIn.await(() -> practices.getChildCount() == 2);
        Switch lakeview = (Switch) practices.getChildAt(1).findViewById(R.id.hideSwitch);
        assertFalse(lakeview.isChecked());
        // Passing row 0's view as convertView for position 1 mimics a recycled row. Setting up the
        // recycled switch must not add practice 1 to the set that getPreferredProviders returns,
        // which these tests read as the hidden practices.
        practices.getAdapter().getView(1, practices.getChildAt(0), practices); // a scroll hands Riverside's row to Lakeview
        assertFalse(CommonHelpers.getPreferredProviders(CommonHelpers.getSharedPrefs(), CommonHelpers.getSavedUsername()).contains("1"));
        // Turning the switch back on shows the second practice again, so a fresh list must reach
        // two rows.
        lakeview.performClick();
        rows(Robolectric.buildActivity(PracticeSelection.class).setup().get(), 2);
    }

    @Test
    public void hiddenSetStartsEmptyAndDecidesTheListAndWhereBackLeads() throws Exception {
        newUser("STANDIN1", "STANDIN2");
        String user = CommonHelpers.getSavedUsername();
        // The hidden set is null before the first sign-in and empty afterwards.
        assertNull(CommonHelpers.getPreferredProviders(CommonHelpers.getSharedPrefs(), user));
        signIn();
        assertTrue(CommonHelpers.getPreferredProviders(CommonHelpers.getSharedPrefs(), user).isEmpty());

        // With both ids marked, no practice is visible: the empty notice shows and the list is
        // invisible.
        CommonHelpers.setDisplayPractice(user, "1", true);
        CommonHelpers.setDisplayPractice(user, "2", true);
        PracticeSelection none = Robolectric.buildActivity(PracticeSelection.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_subscribers).getVisibility());
        assertEquals(View.INVISIBLE, none.findViewById(android.R.id.list).getVisibility());

        // Clearing the mark on practice 2 leaves it as the only visible practice, so the list goes
        // straight to PracticeHome. There, back does not finish the screen.
        CommonHelpers.setDisplayPractice(user, "2", false);
        Robolectric.buildActivity(PracticeSelection.class).setup();
        PracticeHome home = StandIn.awaitStarted(PracticeHome.class);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Account account = StandIn.awaitStarted(Account.class);
        // Practice 2 is hidden again while Account is open. Back then leads to the practice list,
        // showing that back is decided from the hidden set as it stands at that moment.
        CommonHelpers.setDisplayPractice(user, "2", true);
        account.onBackPressed();
        StandIn.awaitStarted(PracticeSelection.class);
    }

    @Test
    public void pushRegistrationIsSentOnceAndAgainWithTheOldOneDeletedAfterAnUpdate() throws Exception {
        int idx = newUser("STANDIN1");
        String path = "/prm/rest/users/" + idx + "/googleRegistrationId";
        call("POST", path, "{'registrationId':'old-id'}");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored version of -1 makes the saved "old-id" registration count as outdated, so
        // signing in must register a new id.
        prefs.edit().putString(PracticeSelection.GCM_REGISTRATION_KEY, "old-id").putInt(PracticeSelection.APP_VERSION_KEY, -1).commit();
        signIn();
        StandIn.await(() -> !"old-id".equals(prefs.getString(PracticeSelection.GCM_REGISTRATION_KEY, "old-id")));
        // A 404 for old-id shows the app already deleted it on the server.
        assertEquals(404, send("DELETE", path + "/old-id", null, true).getResponseCode());
        String id = prefs.getString(PracticeSelection.GCM_REGISTRATION_KEY, null);
        // The new id stored in the default preferences must match the one in the push_registration
        // preferences.
        assertEquals(RuntimeEnvironment.getApplication().getSharedPreferences("push_registration", 0).getString("registration_id", null), id);
        // Deleting the new id returns 200, which proves it had been registered. The list is then
        // opened again to see whether it registers once more.
        assertEquals(200, send("DELETE", path + "/" + id, null, true).getResponseCode());
        Robolectric.buildActivity(PracticeSelection.class).setup();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Still 404 after the wait: with the version current, the app does not send its id again.
        assertEquals(404, send("DELETE", path + "/" + id, null, true).getResponseCode());
    }
}
