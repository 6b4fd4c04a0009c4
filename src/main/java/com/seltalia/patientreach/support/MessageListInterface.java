/*
 * Common row type for message lists, exposing an integer list type.
 */
package com.seltalia.patientreach.support;

public interface MessageListInterface {
    void setMessageListType(int messageListType);
    public int getMessageListType();
}
