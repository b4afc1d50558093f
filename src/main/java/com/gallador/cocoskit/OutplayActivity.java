/*
 * Base activity for the cocos2d-x game that wires Android lifecycle events into the shared
 * ServicesManager and the native engine. onCreate registers itself with ActivityLocator and starts
 * services once per process. It then registers a connectivity receiver, builds the banner layout,
 * hands itself to native code, fixes orientation, shows a splash view and hides the system bars.
 * Later lifecycle callbacks are forwarded to ServicesManager. splashView and contentView are
 * shared by the static show and dismiss helpers and by onFirstFrameDrawn, which all read a null
 * splashView as no splash shown.
 */
package com.gallador.cocoskit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gallador.cocoskit.localnotification.LocalNotification;
import com.gallador.cocoskit.services.connectivity.ConnectivityService;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;

import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;

public class OutplayActivity extends Cocos2dxActivity implements ActivityExt {
    /**
     * Values for getOrientation; the default 0 matches neither, so fixOrientation(false) picks
     * portrait.
     */
    protected static final int ORIENTATION_LANDSCAPE = 1;
    protected static final int ORIENTATION_PORTRAIT = 2;

    /**
     * Static, so getBannerAdLayout returns the layout from the most recent setUpLayouts call, and
     * null before any onCreate.
     */
    private static RelativeLayout mBannerAdLayout;

    private static ConnectivityService connectivityService;

    private FirebaseAnalytics mFirebaseAnalytics;

    private PlatformAndroid platformInstance;

    /**
     * Static, so it survives activity re-creation within the same process, and startServices runs
     * only on the first onCreate.
     */
    private static boolean hasStartedServices = false;

    View splashView;
    ViewGroup contentView;

    private View mDecorView;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the activity; any message re-applies immersive mode.
     */
    Handler mHideUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    private void checkIfLaunchedFromLocalNotification(Intent intent) {
        // A notification extra takes precedence over a data URI; an intent with neither is
        // ignored.
        if(intent.hasExtra("NotificationMetadata")) {
            LocalNotification.onAppLaunchedWithNotificationIntent(intent);
        }else if(intent.getData() != null) {
            final String url = intent.getData().toString();
            // reportUrl is native, so it is posted to the GL thread rather than called from the UI
            // thread.
            ThreadHelper.callOnGLThread(new Runnable() {
                @Override
                public void run() {
                    reportUrl(url);
                }
            });
        }
    }

    public static void dismissSplashScreen() {
        // Works on the activity held by ActivityLocator, which onCreate sets, and posts the view
        // change to the UI thread.
        final OutplayActivity activity = (OutplayActivity)ActivityLocator.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null means no splash is showing, so a second call, or a call after
                // onFirstFrameDrawn, does nothing.
                if (activity.splashView != null) {
                    activity.setTheme(R.style.AppThemeRunning);
                    activity.contentView.removeView(activity.splashView);
                    activity.splashView = null;
                }
            }
        });
    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate at error level; any failure is only
     * logged.
     */
    protected static void dumpKeyHash() {
        try {
            PackageInfo info = ActivityLocator.getActivity().getPackageManager().getPackageInfo(ActivityLocator.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hash key:", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    private void setUpLayouts() {
        // A full-screen RelativeLayout laid over the content with bottom gravity, so children
        // added through getBannerAdLayout sit at the bottom of the screen.
        mBannerAdLayout = new RelativeLayout(this);
        mBannerAdLayout.setGravity(Gravity.BOTTOM);
        addContentView(mBannerAdLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public static void showSplashScreen() {
        final OutplayActivity activity = (OutplayActivity)ActivityLocator.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when a splash is already up, so repeated calls don't stack views;
                // contentView is looked up here and reused by both removal paths.
                if (activity.splashView == null) {
                    activity.setTheme(R.style.AppTheme);
                    activity.contentView = (ViewGroup)activity.findViewById(android.R.id.content);
                    activity.splashView = activity.getLayoutInflater().inflate(activity.getResourceForSplashScreen(), null);
                    activity.contentView.addView(activity.splashView);
                }
            }
        });
    }

    /**
     * Hook for subclasses: ORIENTATION_LANDSCAPE gives landscape, and any other value gives
     * portrait.
     */
    protected int getOrientation() {
        return 0;
    }

    /**
     * Layout inflated by showSplashScreen, which onCreate calls; subclasses override it with their
     * splash layout.
     */
    protected int getResourceForSplashScreen() {
        return 0;
    }

    /**
     * Called at most once per process from onCreate, before ServicesManager.onCreate, so services
     * registered here also receive that call.
     */
    protected void startServices() {
    }

    /**
     * Clearing pending messages first means only the latest request counts: two 500 ms calls made
     * 100 ms apart hide the UI once, 600 ms after the first call.
     */
    void delayedHideUI(long delayMillis) {
        mHideUIHandler.removeMessages(0);
        mHideUIHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * From API 18 the USER_ variants are used; older devices fall back to the SENSOR_ ones.
     * landscape true requests landscape.
     */
    void fixOrientation(boolean landscape) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        } else {
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    @Override
    public String getAppDisplayName() {
        // Any lookup failure yields an empty string instead of an exception.
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
            String appName = pm.getApplicationLabel(ai).toString();
            return appName;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int getAndroidVariant() {
        // 0 falls to the default branch of PlatformAndroid.getReviewPageURI, which gives an empty
        // URI; store builds override this value.
        return 0;
    }

    @Override
    public RelativeLayout getBannerAdLayout() {
        return mBannerAdLayout;
    }

    @Override
    public String getMetadata(String key) {
        try {
            // Reads application-level meta-data; returns null when the key is absent, when the
            // bundle is missing (the exception is caught), or when the lookup fails.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("NewApi")
    void hideSystemUI() {
        // Immersive sticky mode needs API 19, so older devices keep their bars; mDecorView must be
        // assigned before the first call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mDecorView.setSystemUiVisibility(
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Implemented in the native library; receives the URL the app was launched with.
     */
    public native void reportUrl(String url);

    private native void setJNIAndActivity(Object activity);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that registered services can handle the results of activities they started.
        ServicesManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread helper is installed before anything below posts work through
        // ThreadHelper.callOnGLThread.
        ThreadHelper.setImpl(new CKThreadHelper());

        // ActivityLocator must hold this activity before PlatformAndroid is built, because its
        // constructor reads preferences through it.
        ActivityLocator.setActivity(this);
        platformInstance = new PlatformAndroid(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if(!hasStartedServices) {
            startServices();
            hasStartedServices = true;
        }

        ServicesManager.getInstance().onCreate(savedInstanceState);

        checkIfLaunchedFromLocalNotification(getIntent());

        // Each onCreate replaces the static receiver; it is registered on the application context
        // and unregistered in onDestroy.
        connectivityService = new ConnectivityService();
        getApplicationContext().registerReceiver(connectivityService, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        BluetoothAdapter.getDefaultAdapter();

        setUpLayouts();

        setJNIAndActivity(this);

        //set orientation
        boolean landscapeEnabled = getOrientation() == ORIENTATION_LANDSCAPE;
        fixOrientation(landscapeEnabled);
        // Called on the UI thread, so runOnUiThread runs the splash setup right away instead of
        // queueing it.
        showSplashScreen();

        // Force hide the navigation buttons
        mDecorView = getWindow().getDecorView();
        // mDecorView is assigned just above because hideSystemUI dereferences it.
        hideSystemUI();

        // Volume keys adjust the music stream; onResume sets this again.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    @Override
    protected void onDestroy() {
        // Services are torn down and the receiver is unregistered before the engine's own
        // onDestroy runs.
        ServicesManager.getInstance().onDestroy();
        getApplicationContext().unregisterReceiver(connectivityService);

        super.onDestroy();
    }

    /**
     * Same steps as dismissSplashScreen, done directly; does nothing when the splash is already
     * gone.
     */
    @Override
    public void onFirstFrameDrawn() {
        if (splashView != null) {
            contentView.removeView(splashView);
            splashView = null;
            setTheme(R.style.AppThemeRunning);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys bring the system bars back, so hiding them is rescheduled 500 ms later; the
        // key still reaches the base handler.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            delayedHideUI(500);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is checked first, and setIntent then makes later getIntent calls return
        // it.
        super.onNewIntent(intent);

        checkIfLaunchedFromLocalNotification(intent);

        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServicesManager.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServicesManager.getInstance().onResume();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ServicesManager.getInstance().onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ServicesManager.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        // Services stop before the base activity stops, the reverse of onStart's order.
        ServicesManager.getInstance().onStop();
        super.onStop();
    }

    protected native void nativeTrimMemory();

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_LOW and higher levels, including the background ones, trigger
        // the native trim on the GL thread; RUNNING_MODERATE is ignored.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            ThreadHelper.callOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeTrimMemory();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus hides the bars again after 500 ms, and losing focus cancels any pending
        // hide.
        if (hasFocus) {
            delayedHideUI(500);
        } else {
            mHideUIHandler.removeMessages(0);
        }
    }
}
