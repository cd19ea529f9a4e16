/*
 * Stand-in for the OpenVPN engine's activity base (no VPN device here). A profile is the config's
 * first "remote host port"; connecting opens a plain TCP connection to it, which stays up until
 * either side closes it. Callbacks come on the main thread, only when the state changes.
 */
package de.blinkt.openvpn.base;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.core.VpnStatus;

public abstract class VPNActivity extends Activity {
    public static final Map<VPNStatusListener, Context> LISTENERS = new LinkedHashMap<>();
    private static final int NOTIFICATION_ID = 1;
    private VpnProfile profile;
    private static Socket socket;

    public interface VPNStatusListener {
        void onConnectStart();

        void onPaused();

        void onConnected();

        void onConnectClose();

        void onNoNetwork();

        void onAuthFailed();

        void onUnknown();
    }

    public static class VpnProfile {
        public String mName;
        final String host;
        final int port;

        VpnProfile(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    public abstract Intent getJumpIntent();

    /**
     * Only the first remote line is read, and any proto line is ignored. OpenVPN can fall back to
     * later remote entries and honours proto udp, but here every remote is reached over TCP.
     */
    public void loadVpnProfile(String config) {
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length >= 3) {
                profile = new VpnProfile(words[1], Integer.parseInt(words[2]));
                return;
            }
        }
        throw new IllegalArgumentException("config has no remote host port");
    }

    public VpnProfile getVpnProfile() {
        return profile;
    }

    public void addVPNStatusListener(VPNStatusListener listener) {
        LISTENERS.put(listener, this);
    }

    public boolean isConnected() {
        return VpnStatus.state == VpnStatus.CONNECTED;
    }

    public boolean isRunning() {
        return VpnStatus.state != VpnStatus.DISCONNECTED;
    }

    public void connectVpn() {
        VpnProfile target = profile;
        Socket connection = new Socket();
        socket = connection;
        setState(VpnStatus.CONNECTING);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // No tunnel is built and no traffic is routed. Unlike OpenVPN, there is no TLS
                // handshake or authentication, so the connected state only means the TCP connect
                // succeeded within 10 seconds.
                connection.connect(new InetSocketAddress(target.host, target.port), 10000);
                main.post(() -> {
                    if (socket == connection) {
                        setState(VpnStatus.CONNECTED);
                    }
                });
                // Blocks while the tunnel is up.
                while (connection.getInputStream().read() >= 0) {
                }
            } catch (Exception ignore) {
            }
            main.post(() -> {
                if (socket == connection) {
                    stopVpn();
                }
            });
        }).start();
    }

    public void stopVpn() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            socket = null;
        }
        setState(VpnStatus.DISCONNECTED);
    }

    private void setState(int state) {
        if (VpnStatus.state == state) {
            return;
        }
        VpnStatus.state = state;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (state == VpnStatus.CONNECTED) {
            manager.createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
            manager.notify(NOTIFICATION_ID, new Notification.Builder(this, "vpn")
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle(profile.mName)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, getJumpIntent(), PendingIntent.FLAG_IMMUTABLE))
                    .build());
        } else if (state == VpnStatus.DISCONNECTED) {
            manager.cancel(NOTIFICATION_ID);
        }
        for (VPNStatusListener listener : new ArrayList<>(LISTENERS.keySet())) {
            if (state == VpnStatus.CONNECTING) {
                listener.onConnectStart();
            } else if (state == VpnStatus.CONNECTED) {
                listener.onConnected();
            } else {
                listener.onConnectClose();
            }
        }
    }
}
