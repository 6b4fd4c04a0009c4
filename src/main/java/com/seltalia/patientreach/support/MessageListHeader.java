/*
 * A section header row for a message list, holding an integer list type and a title. It implements
 * MessageListInterface, as MessageListItem does, so headers and items can share one list.
 */
package com.seltalia.patientreach.support;

public class MessageListHeader implements MessageListInterface {
    int messageListType;
    String messageListTitle;

    public MessageListHeader() {
    }

    public String getMessageListTitle() {
        return messageListTitle;
    }

    public int getMessageListType() {
        return messageListType;
    }

    public void setMessageListTitle(String messageListTitle) {
        this.messageListTitle = messageListTitle;
    }

    public void setMessageListType(int messageListType) {
        this.messageListType = messageListType;
    }
}
