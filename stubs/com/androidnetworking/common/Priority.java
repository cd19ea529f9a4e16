/*
 * Stand-in for the networking library's request priority; this stand-in sends every request at once.
 */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
