/*
 * Holds one secure-message thread: its summary fields and the SecureMessage list that
 * addSecureMessage appends to. getUnreadMessageCount recounts unread messages from that list
 * against the current subscriber's mobile users, while getUnreadMsgCount only returns the stored
 * field.
 */
package com.seltalia.patientreach.model;

import com.seltalia.patientreach.Utils.UserInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class SecureMessageThread implements Serializable {

    private int userIdx;
    private int portalMsgThreadIdx;
    private String subject;
    private int msgCount;
    private int unreadMsgCount;
    private int flaggedMsgCount;
    private DateTime lastMsgDateTime;
    private String lastMsgSentByName;
    private int lastMsgSentBy;
    private int subscriberIdx;
    /**
     * Starts empty, so addSecureMessage and the unread count can use it without a null check; the
     * getter hands out this same list, not a copy.
     */
    private List<SecureMessage> apiSecureMsg = new ArrayList<SecureMessage>();
    private List<ParticipantEntry> participants = new ArrayList<ParticipantEntry>();

    public void addSecureMessage(SecureMessage secureMessage) {
        this.apiSecureMsg.add(secureMessage);
    }

    public List<SecureMessage> getApiSecureMsg() {
        return this.apiSecureMsg;
    }

    public int getFlaggedMsgCount() {
        return flaggedMsgCount;
    }

    public DateTime getLastMsgDateTime() {
        return lastMsgDateTime;
    }

    public int getLastMsgSentBy() {
        return lastMsgSentBy;
    }

    public String getLastMsgSentByName() {
        return lastMsgSentByName;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public List<ParticipantEntry> getParticipants() {
        return participants;
    }

    public int getPortalMsgThreadIdx() {
        return portalMsgThreadIdx;
    }

    public String getSubject() {
        return subject;
    }

    public int getSubscriberIdx() {
        return subscriberIdx;
    }

    /**
     * Counts unread messages that were not sent by any mobile user of the current subscriber, and
     * returns 0 when there is no current subscriber.
     */
    public int getUnreadMessageCount() {
        int userCount = 0;
        if (UserInformation.userInfo().getCurrentSubscriber() != null) {
            List<MobileUser> users = UserInformation.userInfo().mobileUserListForSubscriber(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx());
            // Collecting the user indexes into a set turns each sentBy test below into a hash
            // lookup.
            HashSet<Integer> userIDs = new HashSet<>();
            for (MobileUser user : users) {
                userIDs.add(user.getUserIdx());
            }

            int unreadCount = 0;
            for (SecureMessage msg : this.getApiSecureMsg()) {
                // A null read time is what marks a message as unread here.
                if (msg.getReadDateTime() == null) {
                    unreadCount += 1;

                    if (userIDs.contains(msg.getSentBy())) {
                        userCount += 1;
                    }
                }
            }

            // Converts the count of unread messages sent by the subscriber's own users into the
            // count of the rest. Example: 4 unread messages, 1 of them from a listed user, gives
            // 3.
            userCount = unreadCount - userCount;
        }
        return userCount;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public int getUserIdx() {
        return userIdx;
    }
}
