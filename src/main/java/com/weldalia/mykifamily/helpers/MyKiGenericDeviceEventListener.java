/*
 * Callbacks that report whether a chat message was sent or failed, with an error text on failure.
 */
package com.weldalia.mykifamily.helpers;

public interface MyKiGenericDeviceEventListener {
    void onChatMessageSent(MyKiGenericChatMessage chatMessage);
    void onChatMessageFailed(MyKiGenericChatMessage chatMessage, String sError);
}
