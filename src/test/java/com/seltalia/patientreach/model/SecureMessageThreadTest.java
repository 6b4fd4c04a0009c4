/*
 * Checks that SecureMessageThread counts as unread only the messages without a read time that were
 * not sent by the user's own mobile user for the current subscriber.
 */
package com.seltalia.patientreach.model;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltalia.patientreach.Utils.UserInformation;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class SecureMessageThreadTest {
    @Test
    public void unreadCountsOnlyMessagesFromOthers() {
        Gson gson = new Gson();
        Subscriber practice = gson.fromJson("{'subscriberIdx':1}", Subscriber.class);
        UserInformation info = UserInformation.userInfo();
        // Mobile user 501 belongs to subscriber 1 and 503 to subscriber 2.
        info.setUserMobileUsers(gson.<List<MobileUser>>fromJson("[{'userIdx':501,'subscriberIdx':1},{'userIdx':503,'subscriberIdx':2}]",
            new TypeToken<List<MobileUser>>() {}.getType()));
        SecureMessageThread thread = new SecureMessageThread();
        // Four unread messages from senders 1, 501, 503 and 1, followed by one read message from
        // 1.
        for (int sentBy : new int[]{1, 501, 503, 1})
            thread.addSecureMessage(message(sentBy, null));
        thread.addSecureMessage(message(1, new DateTime()));
        info.setSubscribers(Collections.singletonList(practice));
        // With no current subscriber, the count is 0.
        info.setCurrentSubscriber(null);
        assertEquals(0, thread.getUnreadMessageCount());
        info.setCurrentSubscriber(practice);
        // With subscriber 1 current, 501 is the user's own sender and is skipped, and the read
        // message is skipped too. That leaves 1, 503 and 1, which gives 3.
        assertEquals(3, thread.getUnreadMessageCount());
    }

    private static SecureMessage message(int sentBy, DateTime read) {
        SecureMessage m = new SecureMessage();
        m.setSentBy(sentBy);
        m.setReadDateTime(read);
        return m;
    }
}
