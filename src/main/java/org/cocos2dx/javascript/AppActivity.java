/*
 * Runs the game's activity. On create it publishes itself in STATIC_ACTIVITY, loads or makes the
 * install id, starts Bugly and the Clink helper, and builds a one-shot AMap location client whose
 * position is passed to the script through the engine's bridge. The two shield objects, telleVel
 * and api, exist only after initTelleVel and initSuDun have run with their JniUtil stop flags off.
 * stopDun shuts down whichever of them exist.
 */
package org.cocos2dx.javascript;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.soltavex.helper.ClinkApiHelper;
import com.tellevel.TelleVel;
import com.tencent.bugly.crashreport.CrashReport;
import com.zenletor.fzg.R;

import org.cocos2dx.javascript.utils.JniUtil;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import cn.ay.clinkapi.Api;

/**
 * The game activity: the engine runs the game's script, which calls JniUtil.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";

    /**
     * Set in every onCreate, so after a second start it holds the newest activity rather than the
     * first.
     */
    public static AppActivity STATIC_ACTIVITY;

    // An id for this install, made once and kept in NiceGamePrefs.
    public static String UUID;

    public TelleVel telleVel;

    public Api api;

    public AMapLocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        STATIC_ACTIVITY = this;

        SharedPreferences sharedPre = getSharedPreferences("NiceGamePrefs", MODE_PRIVATE);
        UUID = sharedPre.getString("uuid", "");
        // An empty value means no id is stored yet. The new one is saved with apply(), which
        // updates the in-memory prefs at once and writes to disk in the background, so a later
        // start reads the same id.
        if (UUID.length() == 0) {
            UUID = java.util.UUID.randomUUID().toString();
            sharedPre.edit().putString("uuid", UUID).apply();
        }

        // The Bugly app id comes from the string resources, and the last argument turns Bugly's
        // debug mode off.
        CrashReport.initCrashReport(getApplicationContext(), getString(R.string.bugly_appid), false);
        ClinkApiHelper.start(this);
        initLocation();
    }

    @Override
    protected void onDestroy() {
        // Stopped before the superclass tears the activity down, mirroring the start in onCreate.
        ClinkApiHelper.stop();
        super.onDestroy();
    }

    /**
     * Only builds and configures the client; nothing in this class asks it for a position. With
     * setOnceLocation(true), one request yields one result, so the listener runs once per request.
     */
    private void initLocation() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationOption(option);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(final AMapLocation location) {
                // A failed request is only logged, and the script hears nothing back for it.
                if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                    Log.e(TAG, "location failed, error code " + location.getErrorCode() + ": " + location.getErrorInfo());
                    return;
                }
                // The script is told on the engine's GL thread, so the call is queued there
                // instead of made from the listener. Doubles print in Java's default form, so
                // 48.8566, 2.3522 becomes cc.LocationHelper.onLocation(48.8566, 2.3522);.
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("cc.LocationHelper.onLocation("
                                + location.getLatitude() + ", " + location.getLongitude() + ");");
                    }
                });
            }
        });
    }

    /**
     * Returns early under the kkDun stop flag and leaves telleVel null. The init result is only
     * logged, so telleVel is set even when the start returned an error.
     */
    public void initTelleVel() {
        if (JniUtil.getKkDunStop()) {
            return;
        }
        telleVel = new TelleVel();
        int ret = telleVel.tellevelInit(JniUtil.getKkDunKey());
        Log.i(TAG, "tellevelInit ret = " + ret);
    }

    /**
     * Same pattern for the suDun Api: it is skipped under its own stop flag, which leaves api
     * null, and its start result is only logged.
     */
    public void initSuDun() {
        if (JniUtil.getSuDunStop()) {
            return;
        }
        api = new Api();
        int ret = api.start(JniUtil.getSuDunKey());
        Log.i(TAG, "sudun start ret = " + ret);
    }

    /**
     * The null checks cover shields that were never made. The fields are not cleared, so they keep
     * pointing at the stopped objects.
     */
    public void stopDun() {
        if (telleVel != null) {
            telleVel.tellevelDeInit();
        }
        if (api != null) {
            api.stop();
        }
    }
}
