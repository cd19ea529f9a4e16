/*
 * Stand-in for the networking library (no registry serves it): a form-encoded POST sent off the
 * main thread with HttpURLConnection, answered on the main thread.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AndroidNetworking {

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static class PostRequest {
        private final String url;
        private final StringBuilder body = new StringBuilder();

        PostRequest(String url) {
            this.url = url;
        }

        public PostRequest addBodyParameter(String key, String value) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
            return this;
        }

        /**
         * The priority is ignored in this stub, unlike the library, which orders its request queue
         * by it.
         */
        public PostRequest setPriority(Priority priority) {
            return this;
        }

        /**
         * This stub returns the builder itself, whereas the library's build gives a separate
         * request object on which getAsString is called.
         */
        public PostRequest build() {
            return this;
        }

        public void getAsString(StringRequestListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    if (code >= 400) {
                        throw new Exception("HTTP " + code);
                    }
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        in.transferTo(answer);
                    }
                    String response = answer.toString(StandardCharsets.UTF_8.name());
                    main.post(() -> listener.onResponse(response));
                } catch (Exception e) {
                    main.post(() -> listener.onError(new ANError(String.valueOf(e))));
                }
            }).start();
        }
    }
}
