/*
 * Stand-in for the networking library's error: why a request failed.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }
}
