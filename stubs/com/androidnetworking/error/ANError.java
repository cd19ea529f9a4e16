package com.androidnetworking.error;

/**
 * Stand-in for the networking library's error: why a request failed.
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }
}
