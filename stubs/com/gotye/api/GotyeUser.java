package com.gotye.api;

/** Stand-in for a Gotye voice service user. */
public class GotyeUser {
    private final String name;

    public GotyeUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
