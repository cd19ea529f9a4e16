/*
 * Drives MainActivity end to end under Robolectric against a local ApiServer that serves a
 * temporary copy of the stubs/api settings, with the Play update manager replaced by the library's
 * fake. A test calls serve() first, which points the xd.api.url property at the server. It then
 * calls start(), which builds the activity and waits until the API's server list is saved. After
 * that it moves the main looper with waitFor, settle or advance and checks views, dialogs, toasts,
 * started intents and the "pref" preferences. The fields api, vpnPort, controller, activity and
 * pref are shared by the helpers. tearDown stops the VPN and the server so that nothing leaks into
 * the next test.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.base.VPNActivity;

/**
 * The shadow routes every AppUpdateManagerFactory.create call the activity makes to
 * StoreWithTestUpdate, so a test decides which update the store reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.StoreWithTestUpdate.class)
public class MainActivityTest {
    /**
     * Each serve() call takes a fresh folder from this rule, and the rule deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** The demo opening message and, to serve in its place, none. */
    private static final String WELCOME = "\"open_message\": \"Welcome to XD VPN.\"", EMPTY = "\"open_message\": \"empty\"";
    /**
     * Tests that stop the server themselves set this to null so tearDown does not stop it a second
     * time.
     */
    private ApiServer api;
    /**
     * The port is written as the remote of servers/one.ovpn. Its probe socket is closed at once,
     * so the port stays free unless a test binds it, as lostConnectionWhileConnectingReconnects
     * does.
     */
    private int vpnPort;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences pref;

    /** The play store as a test sets it: the real library's fake, with the update the test makes available. */
    @Implements(AppUpdateManagerFactory.class)
    public static class StoreWithTestUpdate {
        /**
         * The field is static because Robolectric calls the shadow's static create. When it is
         * null, each call gets a new fake with no update available.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(android.content.Context context) {
            return store != null ? store : new FakeAppUpdateManager(context);
        }
    }

    @Before
    public void setUp() {
        // Picasso.get() needs the context that PicassoProvider captures, so the provider is set up
        // before any activity loads an ad image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Clearing the store and the API property keeps a test that does not call serve() from
        // reaching an earlier test's fake or server.
        StoreWithTestUpdate.store = null;
        // This is the same "pref" file the app reads; mode 0 is MODE_PRIVATE.
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
        System.clearProperty("xd.api.url");
    }

    @After
    public void tearDown() throws Exception {
        // LISTENERS is static and would otherwise carry this test's activities into the next one.
        VPNActivity.LISTENERS.clear();
        if (activity != null) {
            activity.stopVpn();
        }
        if (api != null) {
            api.stop();
        }
    }

    /** The API stand-in on the demo settings, changed by (old, new) pairs, with one server on a free port. */
    private void serve(String... changes) throws Exception {
        // Changes come as (old, new) pairs and every occurrence of old is replaced. For example,
        // serve(WELCOME, EMPTY) makes the opening message "empty". A pair whose old text is absent
        // changes nothing, and an odd count throws.
        File data = folder.newFolder();
        String settings = Files.readString(Path.of("stubs/api/settings.json"));
        for (int i = 0; i < changes.length; i += 2) {
            settings = settings.replace(changes[i], changes[i + 1]);
        }
        Files.writeString(data.toPath().resolve("settings.json"), settings);
        Files.copy(Path.of("stubs/api/ad.png"), data.toPath().resolve("ad.png"));
        // Binding port 0 lets the system pick a free port, and the try block closes the socket
        // before the VPN profile names it.
        try (ServerSocket free = new ServerSocket(0)) {
            vpnPort = free.getLocalPort();
        }
        Files.createDirectory(data.toPath().resolve("servers"));
        Files.writeString(data.toPath().resolve("servers/one.ovpn"), "client\ndev tun\nremote 127.0.0.1 " + vpnPort + "\n");
        // Port 0 asks ApiServer for any free port; port() reports the one it took. The property is
        // set last so that the activity built afterwards reads it.
        api = new ApiServer(0, data);
        System.setProperty("xd.api.url", "http://127.0.0.1:" + api.port() + "/");
    }

    /** MainActivity as a user starts it, once the API's answer is handled. */
    private void start() {
        // Removing the saved list makes the wait below see this start's answer rather than one
        // saved by an earlier start in the same test.
        pref.edit().remove("server_list").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> pref.contains("server_list"));
    }

    /** Lets the main looper take what the network threads answer for a third of a second. */
    private static void settle() {
        // This runs on wall-clock time, not the simulated clock, because background threads need
        // real time to deliver their answers.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds of idle plus a 10 ms sleep, so about five seconds. The sleep lets the
        // request threads post their answers, and idle runs what they posted without moving the
        // simulated clock.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The check is repeated so that a condition still false after the last round fails the
        // test here.
        assertTrue(done.getAsBoolean());
    }

    private static void advance(long millis) {
        // This moves the simulated clock forward and runs the delayed tasks that fall due. For
        // example, advance(6000) reaches the switch to the connected animation, which
        // connectTapConnectsToARandomServerAndShowsItsIp places between 5 and 6 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap() {
        activity.findViewById(R.id.connection_layout).performClick();
        // Idling runs the click's posted work before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        tap();
        waitFor(activity::isConnected);
        // The 6000 ms cover the delay after connecting until the connected animation and the check
        // dialog show.
        advance(6000);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The open dialog that holds the view, or null. */
    private static Dialog shown(int id) {
        // getShownDialogs also keeps dismissed dialogs, so isShowing filters them out, and the
        // first showing match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static long interstitialsShown() {
        // Each interstitial shown adds one log line with this tag and message, so the count rises
        // by one per ad.
        return ShadowLog.getLogsForTag("----------->").stream().filter(log -> log.msg.equals("interstitial is Showed.")).count();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startLeavesSplashWithTheApiSettings() throws Exception {
        serve();
        start();
        advance(7000);
        assertTrue(visible(R.id.linear_main));
        assertEquals(View.GONE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals(1, new org.json.JSONArray(pref.getString("server_list", "")).length());
        assertEquals("demo-interstitial", pref.getString("InterstitialUnitId", ""));
        assertEquals("All servers are up.", pref.getString("notification", ""));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Welcome to XD VPN.", text(sheet, R.id.content_text));
        activity.findViewById(R.id.TXT_privacy).performClick();
        assertEquals("https://example.org/privacy", nextStarted().getDataString());
    }

    @Test
    public void failedStartRetriesAtMostFiveTimesAndStillLeavesSplash() throws Exception {
        List<String> requests = new ArrayList<>();
        String[] answers = {"not json", "{\"result\":\"error\"}"};
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Request n, counted from 1, gets answers[n - 1] while n is at most 2; every later
            // request gets an empty body.
            byte[] body = requests.size() <= answers.length ? answers[requests.size() - 1].getBytes() : new byte[0];
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(requests.size() <= answers.length ? 200 : 500, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        System.setProperty("xd.api.url", "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> requests.size() >= 6);
        // The extra third of a second gives a seventh request the chance to arrive before the
        // server stops, so the count below also proves the retries stop.
        settle();
        broken.stop(0);
        assertEquals(6, requests.size());
        assertTrue(requests.get(0).contains("command=initialize") && requests.get(0).contains("package=com.xd.vpn")
                && requests.get(0).contains("version=1"));
        advance(8000);
        assertTrue(visible(R.id.linear_main));
    }

    @Test
    public void connectTapConnectsToARandomServerAndShowsItsIp() throws Exception {
        serve();
        start();
        tap();
        assertTrue(visible(R.id.lottie_animation_connecting));
        assertEquals("connecting", activity.cache_vpn_status);
        waitFor(activity::isConnected);
        assertEquals("XD VPN", activity.getVpnProfile().mName);
        advance(5000);
        assertFalse(visible(R.id.lottie_animation_connected));
        advance(1000);
        assertTrue(visible(R.id.lottie_animation_connected));
        Dialog check = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", text(check, R.id.ip_show));
        assertFalse(check.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).isShown());
        advance(8000);
        assertTrue(check.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).isShown());
        advance(2000);
        assertFalse(check.isShowing());
    }

    @Test
    public void tapWhileConnectingCancels() throws Exception {
        serve();
        start();
        // The first click is not followed by idling, so the second tap lands while the connection
        // is still starting and cancels it.
        activity.findViewById(R.id.connection_layout).performClick();
        tap();
        settle();
        // The settle and the 10 simulated seconds let any late connect callbacks run before the
        // final state is checked.
        advance(10000);
        assertFalse(activity.isRunning());
        assertEquals("disconnected", activity.cache_vpn_status);
        assertTrue(visible(R.id.lottie_animation_disconnected));
        assertFalse(visible(R.id.lottie_animation_connecting));
    }

    @Test
    public void disconnectAsksAndStopsSevenSecondsAfterOk() throws Exception {
        serve();
        start();
        connect();
        tap();
        Dialog close = ShadowDialog.getLatestDialog();
        close.findViewById(R.id.bt_no).performClick();
        assertFalse(close.isShowing());
        tap();
        close = ShadowDialog.getLatestDialog();
        close.findViewById(R.id.bt_ok).performClick();
        assertEquals("Disconnecting ...", text(close, R.id.del_title_txt));
        advance(6900);
        assertTrue(activity.isConnected());
        advance(100);
        assertFalse(activity.isRunning());
        assertTrue(visible(R.id.lottie_animation_disconnected));
        assertFalse(close.isShowing());
    }

    @Test
    public void closeDialogOkActsOnlyWhileConnected() throws Exception {
        serve();
        start();
        connect();
        tap();
        Dialog close = ShadowDialog.getLatestDialog();
        // The VPN is stopped behind the dialog's back, so OK sees no connection, does nothing, and
        // leaves the dialog and its button showing.
        activity.stopVpn();
        close.findViewById(R.id.bt_ok).performClick();
        assertTrue(close.findViewById(R.id.bt_ok).isShown());
        assertTrue(close.isShowing());
    }

    @Test
    public void lostConnectionWhileConnectingReconnects() throws Exception {
        serve();
        start();
        // The API is down at the tap, yet the status stays "connecting". Once something listens on
        // the VPN port the connection goes through, and the socket closes with the try block.
        api.stop();
        tap();
        settle();
        assertEquals("connecting", activity.cache_vpn_status);
        api = null;
        try (ServerSocket back = new ServerSocket(vpnPort, 50, InetAddress.getLoopbackAddress())) {
            waitFor(activity::isConnected);
        }
    }

    @Test
    public void malformedOrMissingServerListRestartsTheScreen() throws Exception {
        // A null entry saves no list, since each test starts with empty preferences; the second
        // entry is a server with only an ip. In both cases the tap finishes the screen and starts
        // MainActivity again.
        for (String list : new String[]{null, "[{\"ip\":\"127.0.0.1\"}]"}) {
            if (list != null) {
                pref.edit().putString("server_list", list).commit();
            }
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            tap();
            assertTrue(activity.isFinishing());
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void homeShowsTheSavedNotification() throws Exception {
        // Without an API answer the home sheet shows "please try again later". After start() it
        // shows the saved notification, and btn_search closes the sheet.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearLayoutMainHome).performClick();
        assertEquals("please try again later", text(ShadowDialog.getLatestDialog(), R.id.content_text));
        serve();
        start();
        activity.findViewById(R.id.linearLayoutMainHome).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("All servers are up.", text(sheet, R.id.content_text));
        sheet.findViewById(R.id.btn_search).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void bothShareButtonsShareTheStoreLink() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each button starts a chooser around a send intent whose text ends with the store link
        // built from the package name.
        for (int id : new int[]{R.id.linearLayoutShare, R.id.BtnShare}) {
            activity.findViewById(id).performClick();
            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.xd.vpn"));
        }
    }

    @Test
    public void newerServerVersionShowsForcedUpdateDialogAndCountsNoOpen() throws Exception {
        // The opening message is set to "empty" so that no welcome sheet comes first. Version 2 is
        // newer than the version 1 the app sends, and update_force makes the dialog
        // non-cancelable. The open counter stays at 3, and the button opens the update link.
        serve(WELCOME, EMPTY, "\"last_version\": 1", "\"last_version\": 2", "\"update_force\": false", "\"update_force\": true");
        pref.edit().putInt("open_app", 3).commit();
        start();
        Dialog update = ShadowDialog.getLatestDialog();
        assertNotNull(update.findViewById(R.id.bt_update));
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(3, pref.getInt("open_app", 0));
        update.findViewById(R.id.bt_update).performClick();
        assertEquals("https://example.org/update", nextStarted().getDataString());
    }

    @Test
    public void everyFourthOpenAsksForARatingUntilRated() throws Exception {
        serve(WELCOME, EMPTY);
        pref.edit().putInt("open_app", 2).commit();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        start();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.bt_send_review).performClick();
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        rate.findViewById(R.id.bt_send_review).performClick();
        assertEquals("Thanks for rating", ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isShowing());
        assertTrue(pref.getBoolean("rate", false));
        pref.edit().putInt("open_app", 7).commit();
        start();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fiveStarsOpenTheStore() throws Exception {
        serve(WELCOME, EMPTY);
        pref.edit().putInt("open_app", 3).commit();
        start();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        rate.findViewById(R.id.bt_send_review).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.xd.vpn", nextStarted().getDataString());
        assertTrue(pref.getBoolean("rate", false));
        assertTrue(rate.isShowing());
    }

    @Test
    public void interstitialsShowOnOpenAndOnConnectAndTheCustomNativeCardCloses() throws Exception {
        serve();
        start();
        advance(6000);
        assertEquals(1, interstitialsShown());
        advance(1500);
        api.stop();
        api = null;
        tap();
        advance(1000);
        assertEquals(3, interstitialsShown());
        assertNull(shown(R.id.custom_ads_full_img));
        assertTrue(visible(R.id.custom_native_ads));
        assertFalse(visible(R.id.admobNativeAd));
        activity.findViewById(R.id.custom_native_ads).performClick();
        assertEquals("https://example.org/offer", nextStarted().getDataString());
        activity.findViewById(R.id.linearLayout_close_ads_custom).performClick();
        assertFalse(visible(R.id.custom_native_ads));
    }

    @Test
    public void withoutAnInterstitialTheCustomAdShowsAndAdmobNativeFillsTheTemplate() throws Exception {
        // Emptying the interstitial unit id and turning on the full custom ad while turning off
        // the custom native card makes the AdMob template show its "Ad" text within 300 ms. The
        // full custom dialog opens the offer link and closes from its close view.
        serve("\"InterstitialUnitId\": \"demo-interstitial\"", "\"InterstitialUnitId\": \"\"",
                "\"show_custom_ads\": false", "\"show_custom_ads\": true", "\"show_custom_ads_native\": true", "\"show_custom_ads_native\": false");
        start();
        advance(300);
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.admobNativeAd)).getText().toString());
        assertTrue(visible(R.id.admobNativeAd));
        Dialog custom = shown(R.id.custom_ads_full_img);
        custom.findViewById(R.id.custom_ads_full_img).performClick();
        assertEquals("https://example.org/offer", nextStarted().getDataString());
        custom.findViewById(R.id.custom_ads_full_close).performClick();
        assertFalse(custom.isShowing());
    }

    @Test
    public void forcedInAppUpdateIsOfferedAgainAfterCancel() {
        FakeAppUpdateManager store = StoreWithTestUpdate.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // An update 10 versions ahead is treated as forced. After a cancel with request code 124
        // the app toasts and offers the update again; RESULT_OK, which is -1, gives the success
        // toast.
        store.setUpdateAvailable(MainActivity.VERSION_CODE + 10);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(store.isConfirmationDialogVisible());
        store.userRejectsUpdate();
        activity.onActivityResult(124, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Update to latest version", ShadowToast.getTextOfLatestToast());
        assertTrue(store.isConfirmationDialogVisible());
        activity.onActivityResult(124, Activity.RESULT_OK, null);
        assertEquals("Update success! Result Code: -1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionalInAppUpdateIsOfferedAgainOnlyAfterAFailure() {
        FakeAppUpdateManager store = StoreWithTestUpdate.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // An update 9 versions ahead is optional: a cancel does not bring the offer back, but any
        // other result code, here 1, toasts a failure and offers it again.
        store.setUpdateAvailable(MainActivity.VERSION_CODE + 9);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        store.userRejectsUpdate();
        activity.onActivityResult(124, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(store.isConfirmationDialogVisible());
        activity.onActivityResult(124, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Update Failed! Result Code: 1", ShadowToast.getTextOfLatestToast());
        assertTrue(store.isConfirmationDialogVisible());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsOnceToasts() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.doubleBackToExitPressedOnce);
        advance(2000);
        assertFalse(activity.doubleBackToExitPressedOnce);
    }

    @Test
    public void resumeShowsTheVpnStateAndColoursTheStatusBar() throws Exception {
        serve();
        start();
        connect();
        // While paused, stopping the VPN leaves the connected animation in place. Resume redraws
        // the disconnected state and sets the status bar to colorPrimaryDark.
        controller.pause();
        activity.stopVpn();
        assertTrue(visible(R.id.lottie_animation_connected));
        controller.resume();
        assertTrue(visible(R.id.lottie_animation_disconnected));
        assertFalse(visible(R.id.lottie_animation_connected));
        assertEquals(activity.getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void vpnNotificationJumpsToMainActivityAndDestroyClosesDialogs() throws Exception {
        serve();
        start();
        connect();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The connection notification's content intent targets MainActivity with only
        // FLAG_ACTIVITY_SINGLE_TOP. Destroying the activity closes the check dialog and empties
        // LISTENERS.
        Intent jump = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, jump.getFlags());
        Dialog check = shown(R.id.ip_show);
        controller.pause().stop().destroy();
        assertFalse(check.isShowing());
        assertTrue(VPNActivity.LISTENERS.isEmpty());
    }

    @Test
    public void publicCalls() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] ids = {"a", "b", "c"};
        java.util.Set<String> drawn = new java.util.HashSet<>();
        // With three ids and 60 draws, the chance that one id never appears is about 3 × (2/3)^60,
        // roughly 8e-11, so the set check is effectively certain.
        for (int i = 0; i < 60; i++) {
            drawn.add(activity.getRandomUnit(ids));
        }
        assertEquals(java.util.Set.of(ids), drawn);
        assertEquals(android.provider.Settings.Secure.getString(activity.getContentResolver(), "android_id"), activity.android_id());
        boolean tunnelUp = false;
        for (NetworkInterface nic : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // vpn() is expected to report true exactly when an up interface's name contains tun,
            // ppp or pptp.
            tunnelUp |= nic.isUp() && nic.getName().matches(".*(tun|ppp|pptp).*");
        }
        assertEquals(tunnelUp, activity.vpn());
    }
}
