/*
 * Holds one message row for a message list: its thread, sender, date, subject, body text and
 * whether it has an attachment. It implements MessageListInterface alongside MessageListHeader, so
 * items and headers can share one list. It is filled through setters after the no-argument
 * constructor.
 */
package com.seltalia.patientreach.support;

import com.seltalia.patientreach.model.SecureMessageThread;

import org.joda.time.DateTime;

public class MessageListItem implements MessageListInterface {
    int messageListType;
    SecureMessageThread secureMessageThread;
    boolean attachment;
    String messageFrom;
    DateTime messageDate;
    String messageSubject;
    String messageText;

    public MessageListItem() {
        // An item reports no attachment until setAttachment(true) is called.
        this.attachment = false;
    }

    public DateTime getMessageDate() {
        return messageDate;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public int getMessageListType() {
        return messageListType;
    }

    public String getMessageSubject() {
        return messageSubject;
    }

    public String getMessageText() {
        return messageText;
    }

    /**
     * Shortens the body for previews. Text longer than 70 characters becomes its first 70 plus
     * "...", so 100 characters give 73; text of 70 characters or fewer comes back unchanged.
     * messageText must be set first, because a null body throws.
     */
    public String getMessageTextShort() {
        return messageText.length() > 70 ? messageText.substring(0,70) + "..." : messageText;
    }

    public boolean hasAttachment() {
        return this.attachment;
    }

    public SecureMessageThread getSecureMessageThread() {
        return secureMessageThread;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public void setMessageDate(DateTime messageDate) {
        this.messageDate = messageDate;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public void setMessageListType(int messageListType) {
        this.messageListType = messageListType;
    }

    public void setMessageSubject(String messageSubject) {
        this.messageSubject = messageSubject;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setSecureMessageThread(SecureMessageThread secureMessageThread) {
        this.secureMessageThread = secureMessageThread;
    }

}
