/*
 * Holds the connect and socket timeouts, in milliseconds, as mutable statics that every server
 * thread reads.
 */
package com.beltator.famousstories.activities;

/**
 * Connection settings read by the threads that talk to the content server
 * (FragmentCategories.run, FragmentSearched.run). The launcher itself is MainActivity.
 */
public class LaunchActivity {

    // In milliseconds
    public static int CONN_TIMEOUT = 10000;
    public static int SOCK_TIMEOUT = 15000;

}
