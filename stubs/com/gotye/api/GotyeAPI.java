package com.gotye.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the Gotye voice service and for the device's microphone and speaker. Every answer
 * reaches the listeners later, posted to the main looper. receiveMessage plays another player in
 * the room.
 */
public class GotyeAPI {
    private static final GotyeAPI instance = new GotyeAPI();

    private final List<GotyeDelegate> listeners = new ArrayList<>();
    public GotyeUser user;
    public GotyeRoom room;
    public GotyeMessage recording;
    /** The code that login answers with. Only 0 logs in; a test sets another to play a failed login. */
    public int loginCode;
    private long recordingStart;
    /** Messages sent to the room, in order. */
    public final List<GotyeMessage> sent = new ArrayList<>();
    /** Messages whose audio is on the device: recorded or downloaded, and neither deleted nor cleared. */
    public final List<GotyeMessage> cache = new ArrayList<>();

    public static GotyeAPI getInstance() {
        return instance;
    }

    private void notifyListeners(Consumer<GotyeDelegate> call) {
        notifyListeners(call, 0);
    }

    private void notifyListeners(Consumer<GotyeDelegate> call, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (GotyeDelegate listener : new ArrayList<>(listeners)) {
                call.accept(listener);
            }
        }, delayMillis);
    }

    public void init(Context context, String appKey) {
    }

    public void addListener(GotyeDelegate listener) {
        listeners.add(listener);
    }

    public void removeListener(GotyeDelegate listener) {
        listeners.remove(listener);
    }

    public void login(String name, String password) {
        GotyeUser loggedIn = new GotyeUser(name);
        int code = loginCode;
        if (code == 0) user = loggedIn;
        notifyListeners(l -> l.onLogin(code, loggedIn));
    }

    public void logout() {
        user = null;
    }

    public void enterRoom(GotyeRoom room) {
        this.room = room;
        notifyListeners(l -> l.onEnterRoom(0, room));
    }

    public void leaveRoom(GotyeRoom room) {
        this.room = null;
    }

    public void clearCache() {
        cache.clear();
    }

    public void startTalk(GotyeRoom room, WhineMode mode, boolean realtime, int maxMillis) {
        recording = new GotyeMessage(user, GotyeMessage.GotyeMessageType.GotyeMessageTypeAudio, System.currentTimeMillis());
        recordingStart = SystemClock.uptimeMillis();
    }

    public void stopTalk() {
        GotyeMessage message = recording;
        if (message == null) return;
        recording = null;
        message.duration = SystemClock.uptimeMillis() - recordingStart;
        cache.add(message);
        notifyListeners(l -> l.onStopTalk(0, message, false));
    }

    public void sendMessage(GotyeMessage message) {
        sent.add(message);
        notifyListeners(l -> l.onSendMessage(0, message));
    }

    public void downloadMediaInMessage(GotyeMessage message) {
        cache.add(message);
        notifyListeners(l -> l.onDownloadMediaInMessage(0, message));
    }

    public void deleteMessage(GotyeMessage message) {
        cache.remove(message);
    }

    public void playMessage(GotyeMessage message) {
        notifyListeners(l -> l.onPlayStop(0), message.duration);
    }

    /** Another player in the room sends message. */
    public void receiveMessage(GotyeMessage message) {
        notifyListeners(l -> l.onReceiveMessage(message));
    }
}
