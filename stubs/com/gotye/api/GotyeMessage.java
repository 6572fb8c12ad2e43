package com.gotye.api;

/** Stand-in for a Gotye voice service message: its sender, type, date in milliseconds and audio length. */
public class GotyeMessage {
    public enum GotyeMessageType { GotyeMessageTypeText, GotyeMessageTypeAudio }

    private final GotyeUser sender;
    private final GotyeMessageType type;
    private final long date;
    /** Milliseconds of audio; the speaker stand-in plays that long. */
    public long duration;

    public GotyeMessage(GotyeUser sender, GotyeMessageType type, long date) {
        this.sender = sender;
        this.type = type;
        this.date = date;
    }

    public GotyeUser getSender() {
        return sender;
    }

    public GotyeMessageType getType() {
        return type;
    }

    public long getDate() {
        return date;
    }
}
