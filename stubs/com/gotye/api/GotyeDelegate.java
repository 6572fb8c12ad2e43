/*
 * Callbacks that GotyeAPI posts to the main looper.
 */
package com.gotye.api;

/** Stand-in for the Gotye voice service listener. */
public interface GotyeDelegate {
    void onLogin(int code, GotyeUser user);

    void onSendMessage(int code, GotyeMessage msg);

    void onStopTalk(int code, GotyeMessage message, boolean canceled);

    void onEnterRoom(int code, GotyeRoom room);

    void onPlayStop(int code);

    void onReceiveMessage(GotyeMessage message);

    void onDownloadMediaInMessage(int code, GotyeMessage message);
}
