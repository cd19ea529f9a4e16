/*
 * Stand-in for the OpenVPN engine (no VPN device here): its state, shared by every activity.
 */
package de.blinkt.openvpn.core;

public class VpnStatus {
    public static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;
    public static int state = DISCONNECTED;

    public static boolean isVpnPendingServer() {
        return state == CONNECTING;
    }

    public static boolean isVPNConnecting() {
        return state == CONNECTING;
    }
}
