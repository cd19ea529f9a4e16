package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for the networking library's listener: the answer's body, or why it failed.
 */
public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
