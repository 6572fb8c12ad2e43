package com.gotye.api;

/** Stand-in for the Gotye voice changer modes; the microphone stand-in records as it is. */
public enum WhineMode {
    DEFAULT
}
