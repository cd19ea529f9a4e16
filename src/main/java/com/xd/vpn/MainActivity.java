/*
 * Runs a VPN connect screen with ads. On create it decrypts a server address, posts an
 * "initialize" request, and stores the reply in the SharedPreferences file "pref": the server
 * list, ad unit ids, custom-ad settings and a notification text. It then swaps the splash layout
 * for the main layout. A tap on the connection layout picks a random server config, loads it into
 * the profile held by the VPNActivity base class and connects. VPN status callbacks and taps move
 * cache_vpn_status between "connecting", "connected" and "disconnected", and each move switches
 * which of three Lottie views are visible. Interstitials are loaded into mInterstitialAd and shown
 * after fixed delays at launch, after connecting and on disconnect, while a Play in-app update
 * check runs beside a server-driven version check.
 */
package com.xd.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.squareup.picasso.Picasso;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.BindUtils;
import de.blinkt.openvpn.base.VPNActivity;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection state is read from the base class through isConnected and isRunning, while
 * cache_vpn_status records what the screen last showed or the user last asked for.
 */
public class MainActivity extends VPNActivity {

    /**
     * Initialize fades linear_splash out and linear_main in, either after its 8 s fallback or once
     * ads are initialised.
     */
    private LinearLayout linear_splash, linear_main;
    /**
     * Only one lottie_* method sets which views are visible at a time; "connecting" overlays the
     * connecting view on the disconnected one.
     */
    private LottieAnimationView lottie_animation_disconnected, lottie_animation_connected, lottie_animation_connecting;
    /**
     * The three unit ids stay empty until a successful initialize response copies them back from
     * prefs, so an ad request made earlier uses an empty id.
     */
    private String AppUnitId = "", InterstitialUnitId = "", NativeUnitId = "", salt = "SALT_PLACEHOLDER";
    /**
     * Both dialogs are kept in fields so onDestroy can dismiss any that is still showing.
     */
    private Dialog dialog_CloseDialog, dialog_CheckConnection;

    /**
     * Set in onCreate, so getInstance returns the most recently created activity; the delayed
     * onConnected work reaches the screen through it.
     */
    private static MainActivity instance;
    /**
     * Entry 0 is the first address tried in onCreate; every retry in Initialize decrypts entry 1.
     */
    private String[] DomainList = {
            "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",
            "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",
    };
    /**
     * Replaced by the chosen server's "ip" on each connect attempt and shown in the
     * check-connection dialog.
     */
    private String real_ip = "203.0.113.90";
    /**
     * Only the value "connecting" is ever compared, so the starting value "disconnect" counts as
     * not connecting, the same as "disconnected".
     */
    public String cache_vpn_status = "disconnect";
    ////////////////////////////////////////////
    private SharedPreferences pref;
    /**
     * One editor is shared by the whole activity; each put is followed by its own apply().
     */
    private SharedPreferences.Editor editor;
    ////////////////////////////////////////////
    private static final int FLEXIBLE_APP_UPDATE_REQ_CODE = 124;
    private AppUpdateManager appUpdateManager;
    /**
     * Once startUpdateFlow sets this, it stays true for the life of the activity and makes a
     * cancelled update re-run checkUpdate.
     */
    private boolean update_is_force = false;
    /**
     * Static and set in onCreate; sent with the initialize request and compared in
     * startUpdateFlow.
     */
    public static int VERSION_CODE;
    public static String PACKAGE_NAME;
    //////////////////////////////////////////
    JSONArray server_list = new JSONArray();
    ////////////////////////////////////////////
    boolean ShowIn_OpenApp_AdmobInterstitial = false;
    boolean ShowIn_Connecting_AdmobInterstitial = false;
    ////////////////////////////////////////////
    private int max_try_api = 5, try_api = 0;
    ////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        // A VPN left waiting for a server by an earlier run is stopped before this screen takes
        // over.
        if (VpnStatus.isVpnPendingServer()) {
            stopVpn();
        }
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = pref.edit();
        linear_splash = findViewById(R.id.linear_splash);
        linear_main = findViewById(R.id.linear_main);
        try {
            // If the lookup fails, VERSION_CODE keeps its earlier static value, 0 on a fresh
            // process.
            MainActivity.VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PACKAGE_NAME = getApplicationContext().getPackageName();
        byte[] iv = new byte[16];
        Encryption encryption = Encryption.getDefault("PASSWORD_PLACEHOLDER", salt, iv);
        // The decrypted default address becomes the URL that Initialize posts to.
        String decrypted = encryption.decryptOrNull(DomainList[0]); //0 => Default Domain
        Initialize(decrypted);
        lottie_animation_disconnected = findViewById(R.id.lottie_animation_disconnected);
        lottie_animation_connected = findViewById(R.id.lottie_animation_connected);
        lottie_animation_connecting = findViewById(R.id.lottie_animation_connecting);
        findViewById(R.id.connection_layout).setOnClickListener(v -> {
            // The layout is dimmed and disabled for 2 s on each tap so a double tap cannot start
            // and stop in one go; the timer re-enables it whatever the tap did.
            findViewById(R.id.connection_layout).setAlpha(0.5f);
            findViewById(R.id.connection_layout).setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.connection_layout).setEnabled(true);
                    findViewById(R.id.connection_layout).setAlpha(1f);
                }
            }, 2000);
            // A tap while connecting cancels the attempt. The state becomes "disconnected" before
            // stopVpn, so the status callbacks that follow no longer trigger reconnect.
            if (cache_vpn_status.equals("connecting")) {
                cache_vpn_status = "disconnected";
                vibrate_();
                stopVpn();
                lottie_disconnected();
                return;
            }
            // A connected tap asks for confirmation in a dialog instead of stopping at once.
            if (isConnected()) {
                showCloseDialog();
            } else {
                // When the server data is bad, get_one_config restarts the activity and returns
                // null. The getString on null throws inside the try, and the catch returns.
                JSONObject configOne = get_one_config();
                try {
                    // If the config cannot be read, the tap connects nothing.
                    loadVpnProfile(configOne.getString("config"));
                    getVpnProfile().mName = getString(R.string.app_name);
                    real_ip = configOne.getString("ip");
                    // With the flag on, an interstitial is shown 1 s after the tap if one is
                    // already loaded by then.
                    if (ShowIn_Connecting_AdmobInterstitial) {
                        AdmobInterstitialShow_ifLoaded(1000);
                    }
                } catch (Exception ignore) {
                    return;
                }
                // Vibration, the connect call and the connecting animation all run only after the
                // profile loaded without an exception.
                vibrate_();
                connectVpn();
                lottie_connecting();
            }

        });

        addVPNStatusListener(new VPNStatusListener() {
            @Override
            public void onConnectStart() {
                // When a tap already set "connecting", the animation is not restarted from frame
                // 0.
                if (!cache_vpn_status.equals("connecting")) {
                    lottie_connecting();
                }
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onConnected() {
                // View and ad work is posted to the UI thread because this callback touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts loading an interstitial now so that one may be ready when the 6 s
                        // delay ends.
                        AdmobInterstitial();
                        findViewById(R.id.connection_layout).setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Six seconds after connecting, the screen vibrates, shows an ad
                                // if one is loaded and opens the IP dialog. The later show
                                // attempts at 2 s and 4 s act as retries in case the ad finishes
                                // loading late.
                                vibrate_();
                                AdmobInterstitialShow_ifLoaded(0);
                                getInstance().showCheckConnectionDialog();
                                findViewById(R.id.connection_layout).setEnabled(true);
                                getInstance().lottie_connected();
                                AdmobInterstitialShow_ifLoaded(2000);
                                AdmobInterstitialShow_ifLoaded(4000);
                            }
                        }, 6000);
                    }
                });
            }


            @Override
            public void onConnectClose() {
                //reconnect auto
                if (cache_vpn_status.equals("connecting")) {
                    // Closing while still "connecting" switches to another random server; a user
                    // cancel has already set "disconnected", so it does not retry.
                    reconnect();
                }
            }

            @Override
            public void onNoNetwork() {
            }

            @Override
            public void onAuthFailed() {
                //reconnect auto
                if (cache_vpn_status.equals("connecting")) {
                    // Same rule as onConnectClose: an auth failure during a connect attempt
                    // retries with another random server.
                    reconnect();
                }
            }

            @Override
            public void onUnknown() {
                //reconnect auto
                if (cache_vpn_status.equals("connecting")) {
                    // An unknown status during a connect attempt also retries with another server.
                    reconnect();
                }
            }
        });



        findViewById(R.id.linearLayoutMainHome).setOnClickListener(v -> {
            // Shows the notification text saved by the last successful initialize, or the default
            // when none has been saved.
            showBottomSheetText(pref.getString("notification", "please try again later"));
        });
        // The close button only hides the custom native card; it is not shown again until
        // custom_native_ads runs.
        findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(v -> findViewById(R.id.custom_native_ads).setVisibility(View.GONE));
        findViewById(R.id.linearLayoutShare).setOnClickListener(v -> {
            // Builds a plain-text share with the store link for this package and lets the user
            // pick the target app.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String sAux = "Hi This VPN is Very Fast :D" + "\n*******\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName();
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)));
        });
        findViewById(R.id.BtnShare).setOnClickListener(v -> {
            // Same share text and chooser as linearLayoutShare, for the second button.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String sAux = "Hi This VPN is Very Fast :D" + "\n*******\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName();
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)));
        });
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        // The Play update check runs independently of the server-driven version check in
        // update_checker.
        checkUpdate();
    }

    /**
     * Stops the failed attempt and loads a new random config. cache_vpn_status is left as
     * "connecting", so a further failure callback calls this again until a connect succeeds or no
     * config can be read.
     */
    private void reconnect() {
        stopVpn();
        JSONObject configOne = get_one_config();
        try {
            loadVpnProfile(configOne.getString("config"));
            getVpnProfile().mName = getString(R.string.app_name);
            real_ip = configOne.getString("ip");
        } catch (Exception ignore) {
            // No usable config ends the retry chain by showing the disconnected state, which also
            // stops later callbacks from reconnecting.
            lottie_disconnected();
            return;
        }
        connectVpn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
        }
        View view = this.getWindow().getDecorView();
        // Clearing only the light-status-bar bit keeps the other UI flags and gives light status
        // icons on the dark bar.
        view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The connection may change while the screen is in the background, so the animation is
        // rebuilt from the service state; connected is checked before running so a live tunnel is
        // never shown as connecting.
        if (isConnected()) {
            lottie_connected();
        } else if (isRunning()) {
            lottie_connecting();
        } else {
            lottie_disconnected();
        }
    }


    @Override
    protected void onDestroy() {
        // Unbinds from the VPN service before dismissing dialogs; a failed dismiss is ignored so
        // super.onDestroy still runs.
        BindUtils.unBind(this);
        ////////////////////////
        try {
            if (dialog_CheckConnection != null && dialog_CheckConnection.isShowing()) {
                dialog_CheckConnection.dismiss();
            }
        } catch (Exception ignore) {
        }
        ////////////////////////
        try {
            if (dialog_CloseDialog != null && dialog_CloseDialog.isShowing()) {
                dialog_CloseDialog.dismiss();
            }
        } catch (Exception ignore) {
        }
        ////////////////////////
        super.onDestroy();
    }

    @Override
    public Intent getJumpIntent() {
        // Points back at this activity. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the
        // top of the stack instead of stacking a new one.
        Intent intent = new Intent();
        intent.setClassName(getPackageName(),
                MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }


    private void lottie_connected() {
        // The state string changes at once on the calling thread, while the visibility change is
        // queued for the UI thread.
        cache_vpn_status = "connected";
        lottie_0progress();
        runOnUiThread(() -> {
            lottie_animation_disconnected.setVisibility(View.INVISIBLE);
            lottie_animation_connected.setVisibility(View.VISIBLE);
            lottie_animation_connecting.setVisibility(View.INVISIBLE);
        });
    }

    private void lottie_disconnected() {
        cache_vpn_status = "disconnected";
        // Resets the animations to frame 0 so the state that is shown next starts from its
        // beginning.
        lottie_0progress();
        runOnUiThread(() -> {
            lottie_animation_disconnected.setVisibility(View.VISIBLE);
            lottie_animation_connected.setVisibility(View.INVISIBLE);
            lottie_animation_connecting.setVisibility(View.INVISIBLE);
        });
    }

    private void lottie_connecting() {
        // The disconnected view stays visible under the connecting view in this state.
        cache_vpn_status = "connecting";
        lottie_0progress();
        runOnUiThread(() -> {
            lottie_animation_disconnected.setVisibility(View.VISIBLE);
            lottie_animation_connected.setVisibility(View.INVISIBLE);
            lottie_animation_connecting.setVisibility(View.VISIBLE);
        });
    }

    private void vibrate_() {
        // A 50 ms pulse; VibrationEffect is only used from API 26, and older devices take the
        // plain duration call.
        runOnUiThread(() -> {
            // Get instance of Vibrator from current Context
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                v.vibrate(50);
            }
        });
    }

    private void lottie_0progress() {
        // All three views are rewound, not just the one being shown, so a later switch never
        // resumes a half-played animation.
        runOnUiThread(() -> {
            lottie_animation_disconnected.setProgress(0);
            lottie_animation_connected.setProgress(0);
            lottie_animation_connecting.setProgress(0);
        });
    }

    private void ToastRunOnUi(String message) {
        // The application context keeps the long toast independent of the activity's lifecycle,
        // and it can be called from any thread.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }


    /**
     * Dialog whose single button acts on the chosen star count and records the "rate" flag that
     * update_checker reads.
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.CustomAlertDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(true);
        ScaleRatingBar rating = dialog.findViewById(R.id.ratingBar);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        AppCompatButton bt_send_rate = dialog.findViewById(R.id.bt_send_review);
        bt_send_rate.setOnClickListener(view -> {
            // Above 4 stars the app opens its store page and leaves the dialog open. At 0 it only
            // asks for a choice. Any other rating, for example 3, saves "rate", thanks the user
            // and closes.
            if (rating.getRating() > 4) {
                editor.putBoolean("rate", true).apply();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } else if (rating.getRating() == 0) {
                Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
            } else {
                editor.putBoolean("rate", true).apply();
                Toast.makeText(this, "Thanks for rating", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    public String getRandomUnit(String[] ids) {
        // Picks one element uniformly at random; an empty array throws from nextInt(0).
        return ids[new Random().nextInt(ids.length)];
    }

    /**
     * Holds a loaded interstitial that has not been shown yet; it is null before loading and after
     * each show.
     */
    InterstitialAd mInterstitialAd;


    /**
     * An ad already loaded is shown immediately. Otherwise CustomAdsXD.XFull runs after 250 ms and
     * a new interstitial is requested with the current InterstitialUnitId. The load itself only
     * stores the ad, and showing is left to AdmobInterstitialShow_ifLoaded.
     */
    private void AdmobInterstitial() {
        runOnUiThread(() -> {
            if (mInterstitialAd != null) {
                AdmobInterstitialShow_ifLoaded(0);
                Log.e("----------->", "interstitial Video is Loaded (Return From Load).");
            } else {
                new Handler().postDelayed(() -> new CustomAdsXD().XFull(MainActivity.this), 250);
                Log.i("------->", "InterstitialUnitId: " + InterstitialUnitId);
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(MainActivity.this, InterstitialUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.e("========>", "onAdLoaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.");
                                // The shown callback has already cleared the field, so this call
                                // takes the load branch and preloads the next interstitial.
                                AdmobInterstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("====>", "onAdFailedToLoad AdmobInterstitialVideo: " + loadAdError.getMessage());
                    }
                });
            }
        });
    }

    /**
     * delay is in milliseconds. Whether an ad is loaded is checked when the delay ends, not when
     * this is called.
     */
    private void AdmobInterstitialShow_ifLoaded(int delay) {
        // The Handler is created inside the UI-thread runnable, so the delayed check also runs on
        // the main looper.
        runOnUiThread(() -> new Handler().postDelayed(() -> {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(MainActivity.this);
                Log.e("----------->", "interstitial is Showed.");
            } else {
                Log.e("----------->", "The interstitial ad wasn't ready yet.");
            }
        }, delay));
    }

    public void AdmobNative(String NativeId) {
        runOnUiThread(() -> {
            Log.i("------->", "Native: " + NativeId);
            // When a native ad arrives, the template view is revealed with a default style. No
            // failure listener is set, so a failed load leaves the view as it was.
            AdLoader adLoader = new AdLoader.Builder(MainActivity.this, NativeId).forNativeAd(
                    nativeAd -> {
                        TemplateView template_view = findViewById(R.id.admobNativeAd);
                        template_view.setVisibility(View.VISIBLE);
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                        template_view.setStyles(styles);
                        template_view.setNativeAd(nativeAd);
                    }).build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        });
    }

    /**
     * Returns an object with "config", the decoded profile text, and "ip" for a random entry of
     * server_list. The stored config is reversed, decrypted by EasyAES.decryptString and reversed
     * again before use.
     */
    private JSONObject get_one_config() {
        JSONObject basicConfig = new JSONObject();
        try {
            // Reloads only when the list in memory is empty, so servers saved by the last
            // successful response still work when this launch's request failed.
            if (server_list.length() <= 0) {
                server_list = new JSONArray(pref.getString("server_list", ""));
            }
            int min = 0;
            int max = server_list.length() - 1;
            Random random = new Random();
            // nextInt(max - min + 1) is nextInt(length), giving a uniform index from 0 to
            // length-1; with 3 servers, max is 2 and the index is 0, 1 or 2.
            int index = random.nextInt(max - min + 1) + min;
            JSONObject obj = server_list.getJSONObject(index);
            String encrypted = obj.getString("config");
            encrypted = new StringBuffer(encrypted).reverse().toString();
            String decrypted = EasyAES.decryptString(encrypted, this);
            decrypted = new StringBuffer(decrypted).reverse().toString();
            basicConfig.put("config", decrypted);
            basicConfig.put("ip", obj.getString("ip"));
            Log.e("------>", obj.getString("ip"));
            return basicConfig;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            // Malformed or empty server data (nextInt(0) throws) restarts this activity and
            // returns null. Callers catch the use of that null and connect nothing.
            startActivity(new Intent(MainActivity.this, MainActivity.class));
            finish();
            return null;
        }
    }

    /**
     * Posts the initialize request to url and applies the reply. Success stores settings and
     * starts ads; a non-success result, a parse error or a network error retries with
     * DomainList[1] while try_api is below max_try_api.
     */
    private void Initialize(String url) {
        final Handler handler_left = new Handler();
        // Fallback reveal: if no successful response cancels it within 8 s, the main layout
        // appears anyway; each retry schedules another one.
        handler_left.postDelayed(() -> {
            hideMenu(linear_splash);
            showMenu(linear_main);
        }, 8000);
        AndroidNetworking.post(url)
                .addBodyParameter("command", "initialize")
                .addBodyParameter("package", getPackageName())
                .addBodyParameter("version", String.valueOf(VERSION_CODE))
                .addBodyParameter("username", android_id())
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject json = new JSONObject(response);
                            if (json.getString("result").equals("success")) {
                                //////////////////////////////////////////////////////////////////////////
                                handler_left.removeCallbacksAndMessages(null);
                                //////////////////////////////////////////////////////////////////////////
                                server_list = json.getJSONArray("server_list");
                                Log.e("---------------->", server_list.toString());
                                editor.putString("server_list", server_list.toString()).apply();
                                //////////////////////////////////////////////////////////////////////////
                                JSONObject ads_details = json.getJSONArray("admob_list").getJSONObject(0);
                                editor.putString("AppUnitId", ads_details.getString("AppUnitId")).apply();
                                editor.putString("InterstitialUnitId", ads_details.getString("InterstitialUnitId")).apply();
                                editor.putString("NativeUnitId", ads_details.getString("NativeUnitId")).apply();
                                ShowIn_Connecting_AdmobInterstitial = ads_details.getBoolean("ShowIn_Connecting_AdmobInterstitial");
                                ShowIn_OpenApp_AdmobInterstitial = ads_details.getBoolean("ShowIn_OpenApp_AdmobInterstitial");
                                editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", ShowIn_Connecting_AdmobInterstitial).apply();
                                editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", ShowIn_OpenApp_AdmobInterstitial).apply();
                                editor.putBoolean("Enable_AdmobOpenApp", ads_details.getBoolean("Enable_AdmobOpenApp")).apply();
                                editor.putString("AppOpenUnitId", ads_details.getString("AppOpenUnitId")).apply();
                                ////////////////////////////////////////////////////////////////////////////////////
                                AppUnitId = pref.getString("AppUnitId", "");
                                InterstitialUnitId = pref.getString("InterstitialUnitId", "");
                                NativeUnitId = pref.getString("NativeUnitId", "");
                                ////////////////////////////////////////////////////////////////////////////////////
                                editor.putBoolean("show_custom_ads", json.getBoolean("show_custom_ads")).apply();
                                editor.putString("CustomAds_full_url", json.getString("CustomAds_full_url")).apply();
                                editor.putString("CustomAds_full_img", json.getString("CustomAds_full_img")).apply();
                                editor.putString("CustomAds_full_id", json.getString("CustomAds_full_id")).apply();
                                editor.putString("notification", json.getString("notification")).apply();
                                // Either the update dialog or, on every fourth launch, the rate
                                // dialog is decided here, before ads are initialised.
                                update_checker(json.getInt("last_version"), json.getBoolean("update_force"), json.getString("update_url"));
                                ////////////////////////////////////////////////////////////////////////////////////
                                try {
                                    // A missing metadata bundle shows up as a
                                    // NullPointerException, which is caught and logged like a
                                    // missing package.
                                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                                    Bundle bundle = applicationInfo.metaData;
                                    Log.e("****>", "Name Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
                                    applicationInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", AppUnitId);
                                    Log.e("****>", "ReNamed Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));

                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
                                } catch (NullPointerException e) {
                                    Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
                                }
                                ////////////////////////////////////////////////////////////////////////////////////
                                final Handler handler = new Handler();
                                // The splash is replaced only inside this callback. With the
                                // open-app flag, an interstitial is loaded and the main layout
                                // appears 6 s later with show attempts at 0 and 1.5 s; without it,
                                // the layout appears at once.
                                MobileAds.initialize(MainActivity.this, initializationStatus -> {
                                    ////////////////////////////////////////////////////////////////////////////////////
                                    try {
                                        // Missing native-ad fields are ignored so the splash
                                        // reveal below still runs.
                                        custom_native_ads(json.getBoolean("show_custom_ads_native"), json.getString("CustomAds_native_url"), json.getString("CustomAds_native_img"), NativeUnitId);
                                    } catch (Exception ignore) {
                                    }
                                    ////////////////////////////////////////////////////////////////////////
                                    if (ShowIn_OpenApp_AdmobInterstitial) {
                                        AdmobInterstitial();
                                        handler.postDelayed(() -> {
                                            hideMenu(linear_splash);
                                            showMenu(linear_main);
                                            AdmobInterstitialShow_ifLoaded(0);
                                            AdmobInterstitialShow_ifLoaded(1500);
                                        }, 6000);
                                    } else {
                                        hideMenu(linear_splash);
                                        showMenu(linear_main);
                                    }
                                });
                                // The privacy link only gets a handler after a successful
                                // response; its URL is read from the response when tapped.
                                findViewById(R.id.TXT_privacy).setOnClickListener(v -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("privacy_url"))));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });

                                // The literal "empty" means there is no launch message to show.
                                if (!json.getString("open_message").equals("empty")) {
                                    showBottomSheetText(json.getString("open_message"));
                                }
                            } else { //Error domain ?
                                if (try_api >= max_try_api) {
                                    return;
                                }
                                // The counter is raised before the retry so that recursive retries
                                // stop once try_api reaches max_try_api.
                                try_api++;
                                byte[] iv = new byte[16];
                                Encryption encryption = Encryption.getDefault("PASSWORD_PLACEHOLDER", salt, iv);
                                String decrypted = encryption.decryptOrNull(DomainList[1]);
                                Initialize(decrypted);
                                Log.e("#####->", "Error Domain 0 , Switched to 1");
                            }

                        } catch (Exception e) {
                            //switch domain
                            if (try_api >= max_try_api) {
                                return;
                            }
                            try_api++;
                            e.printStackTrace();
                            byte[] iv = new byte[16];
                            Encryption encryption = Encryption.getDefault("PASSWORD_PLACEHOLDER", salt, iv);
                            String decrypted = encryption.decryptOrNull(DomainList[1]);
                            Initialize(decrypted);
                            Log.e("#####->", "Error Domain 0 , Switched to 1 => " + e);
                        }
                        // Runs after a success and after a retry has been issued, but not when a
                        // guard above has already returned; it redraws the animation from the VPN
                        // state.
                        if (isConnected()) {
                            lottie_connected();
                        } else if (VpnStatus.isVPNConnecting()) {
                            lottie_connecting();
                        } else {
                            lottie_disconnected();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        //switch domain
                        if (try_api >= max_try_api) {
                            return;
                        }
                        // A network failure follows the same limited retry as a bad response.
                        try_api++;
                        byte[] iv = new byte[16];
                        Encryption encryption = Encryption.getDefault("PASSWORD_PLACEHOLDER", salt, iv);
                        String decrypted = encryption.decryptOrNull(DomainList[1]);
                        Initialize(decrypted);
                        Log.e("#####->", "Error Domain 0 , Switched to 1 => " + anError);
                        Log.e("Error.Response", anError.toString());
                    }
                });
    }

    public String android_id() {
        // Per-device id from secure settings, sent as the username.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fade length in milliseconds for showMenu and hideMenu.
     */
    private final int ANIMATION_DURATION = 500;

    public void showMenu(final LinearLayout v) {
        // The view is made visible before fading in. Clearing the listener removes hideMenu's end
        // listener from the shared animator; otherwise it could set the view GONE when this fade
        // ends.
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1.0f)
                .setDuration(ANIMATION_DURATION)
                .setListener(null);
    }

    private void hideMenu(final LinearLayout v) {
        v.animate().alpha(0.0f)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Going GONE after the fade makes the hidden layout stop taking space and
                        // touches.
                        v.setVisibility(View.GONE);
                    }
                });
    }

    private void showCloseDialog() {
        // A dialog must not be shown on a finishing activity.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            dialog_CloseDialog = new Dialog(MainActivity.this, R.style.CustomAlertDialog);
            dialog_CloseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_CloseDialog.setContentView(R.layout.dialog_close);
            dialog_CloseDialog.setCancelable(true);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog_CloseDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            //////////////////////////////////////////////////////////////////////////////////
            dialog_CloseDialog.findViewById(R.id.bt_ok).setOnClickListener(view -> {
                // OK does nothing unless still connected. Otherwise it preloads an ad, locks the
                // dialog into a "Disconnecting ..." progress view and, 7 s later, stops the VPN,
                // shows disconnected, dismisses and tries the ad.
                if (isConnected()) {
                    new Handler().postDelayed(() -> {
                        stopVpn();
                        lottie_disconnected();
                        dialog_CloseDialog.dismiss();
                        AdmobInterstitialShow_ifLoaded(0);
                    }, 7000);
                    AdmobInterstitial();
                    dialog_CloseDialog.setCancelable(false);
                    dialog_CloseDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
                    dialog_CloseDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
                    ((TextView) dialog_CloseDialog.findViewById(R.id.del_title_txt)).setText("Disconnecting ...");
                    dialog_CloseDialog.findViewById(R.id.progressBar_).setVisibility(View.VISIBLE);
                    dialog_CloseDialog.findViewById(R.id.alertDisConnect_).setVisibility(View.GONE);
                }
            });
            // "No" only dismisses; the connection stays up.
            dialog_CloseDialog.findViewById(R.id.bt_no).setOnClickListener(view -> dialog_CloseDialog.dismiss());
            dialog_CloseDialog.show();
            dialog_CloseDialog.getWindow().setAttributes(layoutParams);
            //////////////////////////////////////////////////////////////////////////////////
        });
    }

    /**
     * Checks isFinishing both before and inside the posted runnable, because the activity may
     * start finishing between the two.
     */
    private void showCheckConnectionDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            dialog_CheckConnection = new Dialog(MainActivity.this);
            dialog_CheckConnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_CheckConnection.setContentView(R.layout.dialog_cheking_connection);
            dialog_CheckConnection.setCancelable(true);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog_CheckConnection.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT on both sides makes this dialog cover the screen, unlike the
            // wrap-height dialogs.
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            //////////////////////////////////////////////////////////////////////////////////
            final Handler handler = new Handler();
            // The close option appears after 8 s with an ad attempt; the dialog closes itself at
            // 10 s with another attempt.
            handler.postDelayed(() -> {
                dialog_CheckConnection.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).setVisibility(View.VISIBLE);
                AdmobInterstitialShow_ifLoaded(0);
            }, 8000);
            handler.postDelayed(() -> {
                dialog_CheckConnection.dismiss();
                AdmobInterstitialShow_ifLoaded(0);
            }, 10000);
            ((TextView) dialog_CheckConnection.findViewById(R.id.ip_show)).setText(real_ip);
            dialog_CheckConnection.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).setOnClickListener(view -> {
                // Closing by hand cancels both pending timers on this handler, so no late ad
                // attempt runs.
                handler.removeCallbacksAndMessages(null);
                dialog_CheckConnection.dismiss();

            });
            dialog_CheckConnection.show();
            dialog_CheckConnection.getWindow().setAttributes(layoutParams);
            //////////////////////////////////////////////////////////////////////////////////
        });
    }

    public static MainActivity getInstance() {
        // Returns whichever activity ran onCreate last, or null before any did.
        return instance;
    }

    /**
     * A forced update gives an update dialog that cannot be dismissed.
     */
    private void update_checker(int last_version, Boolean update_force, String update_url) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            int current_version = pInfo.versionCode;
            // An older install opens the update dialog, which can be dismissed unless update_force
            // is true.
            if (current_version < last_version) {
                showUpdateDialog(!update_force, update_url);
            } else {
                // Otherwise the launch counter "open_app" goes up by one; when it reaches a
                // multiple of 4 (4, 8, 12, …) the rate dialog opens unless "rate" is saved. For
                // example, a stored 3 becomes 4, and 4 % 4 == 0 shows it.
                editor.putInt("open_app", pref.getInt("open_app", 0) + 1).apply();
                if (pref.getInt("open_app", 0) % 4 == 0) {
                    if (!pref.getBoolean("rate", false)) {
                        showRateDialog();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void showUpdateDialog(boolean cancelable, String update_url) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            final Dialog dialog = new Dialog(MainActivity.this, R.style.CustomAlertDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_update);
            dialog.setCancelable(cancelable);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            //////////////////////////////////////////////////////////////////////////////////
            dialog.findViewById(R.id.bt_update).setOnClickListener(view -> {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        });
    }

    private void showBottomSheetText(String text) {
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(MainActivity.this);
        View sheetView = this.getLayoutInflater().inflate(R.layout.dialog_text, null);
        mBottomSheetDialog.setContentView(sheetView);
        ((TextView) sheetView.findViewById(R.id.content_text)).setText(text);
        sheetView.findViewById(R.id.btn_search).setOnClickListener(v -> {
            mBottomSheetDialog.dismiss();
        });
        mBottomSheetDialog.show();
    }

    /**
     * Set by the first back press and cleared by a timer 2 s later.
     */
    boolean doubleBackToExitPressedOnce = false;

    public boolean vpn() {
        try {
            String iface = "";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // iface keeps the name of the latest interface found up, and each loop pass tests
                // that name against "tun", "ppp" and "pptp", returning true on the first match.
                if (intf.isUp())  iface = intf.getName();
                Log.d("DEBUG", "IFACE NAME: " + iface);
                if ( iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e1) {
            // A failure listing interfaces is logged, and the method returns false.
            e1.printStackTrace();
        }
        return false;
    }

    private void custom_native_ads(boolean show_custom_ads_native, final String url, String CustomAds_native_img, String NativeUnitId) {
        CardView custom_native_ads = findViewById(R.id.custom_native_ads);
        // True shows the custom card with its image loaded by Picasso and a click that opens url.
        // False hides the card and requests an AdMob native ad with NativeUnitId.
        if (show_custom_ads_native){
            custom_native_ads.setVisibility(View.VISIBLE);
            custom_native_ads.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            ImageView custom_native_ads_image = findViewById(R.id.custom_native_ads_image);
            Picasso.get().load(CustomAds_native_img).into(custom_native_ads_image);
        }else{
            custom_native_ads.setVisibility(View.GONE);
            AdmobNative(NativeUnitId);
        }
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // A second back press within 2 s ends the whole process with exit(0), not just this
            // activity.
            Runtime.getRuntime().exit(0);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
            // Posted to the main looper so the reset runs on the UI thread 2 s later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    private void checkUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // A flexible update starts when one is available and allowed; an update already in
            // progress is resumed through the same flow.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startUpdateFlow(appUpdateInfo);
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startUpdateFlow(appUpdateInfo);
            }
        }).addOnFailureListener(e -> {
            // A failed lookup is only logged and nothing retries it.
            Log.e("===========>", e.toString());
        });
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        try {
            // The update counts as forced when the Play version is at least 10 codes ahead. For
            // example, installed 20 and available 30 gives 30 - 10 = 20 ≥ 20, so it is forced;
            // available 29 gives 19 and is not.
            if (appUpdateInfo.availableVersionCode() - 10 >= VERSION_CODE) { //must Update
                update_is_force = true;
            }
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this,
                    FLEXIBLE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling re-runs the check only for a forced update, while any result other than OK or
        // cancel always re-runs it.
        if (requestCode == FLEXIBLE_APP_UPDATE_REQ_CODE) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                if (update_is_force) {
                    checkUpdate();
                }
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkUpdate();
            }
        }
    }
}
