package com.gotye.api;

/** Stand-in for a Gotye voice service chat room. */
public class GotyeRoom {
    private final long id;

    public GotyeRoom(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
