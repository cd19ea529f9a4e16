package com.androidnetworking.common;

/**
 * Stand-in for the networking library's request priority; this stand-in sends every request at once.
 */
public enum Priority {
    HIGH
}
