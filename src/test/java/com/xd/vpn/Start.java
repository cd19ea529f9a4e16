/*
 * Runs MainActivity under Robolectric against an ApiServer that serves stubs/api itself on a free
 * port. It lets about two seconds of real time and ten simulated seconds pass. It then prints
 * which screen and connection animation are visible, how many servers were saved, and the visible
 * texts of the main screen and of each open dialog.
 */
package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not part of the test run): Robolectric hosts MainActivity, the API stand-in serves
 * stubs/api on a free local port, and what the screen shows after the splash is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(0, new File("stubs/api"));
        // The property must be set before the activity is built, since the activity reads the API
        // address from it.
        System.setProperty("xd.api.url", "http://127.0.0.1:" + api.port() + "/");
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each of the 100 rounds sleeps 20 ms so request threads can answer, then advances the
        // looper by 100 ms, about 2 s real and 10 s simulated in all.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("== screen: " + (activity.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE ? "main" : "splash"));
        String[] names = {"disconnected", "connecting", "connected"};
        int[] ids = {R.id.lottie_animation_disconnected, R.id.lottie_animation_connecting, R.id.lottie_animation_connected};
        for (int i = 0; i < ids.length; i++) {
            System.out.println("   animation " + names[i] + ": " + (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
        // "[]" stands in when no list was saved, so the count prints 0 instead of failing.
        System.out.println("   servers received: " + new org.json.JSONArray(activity.getSharedPreferences("pref", 0).getString("server_list", "[]")).length());
        System.out.println("   main screen texts: " + texts(activity.findViewById(R.id.linear_main)));
        // Shown dialogs include dismissed ones, so only those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== open " + dialog.getClass().getSimpleName() + ": " + texts(dialog.getWindow().getDecorView()));
            }
        }
        api.stop();
    }

    private static String texts(View view) {
        // A hidden view contributes nothing, and neither does anything inside it, since recursion
        // stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof test in the loop condition lets a plain View end the loop at once,
        // returning an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
