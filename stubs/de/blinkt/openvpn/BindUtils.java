/*
 * Stand-in for the OpenVPN engine's binding: detaches an activity from the engine's callbacks.
 */
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.base.VPNActivity;

public class BindUtils {

    public static void unBind(Context context) {
        VPNActivity.LISTENERS.values().removeIf(bound -> bound == context);
    }
}
