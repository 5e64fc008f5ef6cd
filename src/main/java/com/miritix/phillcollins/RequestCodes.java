package com.miritix.phillcollins;

/** Hands out request codes, so no two PendingIntents of the app replace each other. */
final class RequestCodes {
    private static int last = 0;

    private RequestCodes() {
    }

    /** A request code not handed out before in this process. */
    static synchronized int next() {
        // Codes start at 1 and count afresh in a new process.
        return ++last;
    }
}
