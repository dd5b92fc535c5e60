/*
 * Wraps one cn.ay.clinkapi Api in a lazily created singleton. The static start and stop forward to
 * the shared instance: start feeds Api.start the string returned by the native initial method, and
 * stop calls Api.stop.
 */
package com.soltavex.helper;

import android.content.Context;
import android.util.Log;

import cn.ay.clinkapi.Api;

public class ClinkApiHelper {
    private static final String TAG = ClinkApiHelper.class.getSimpleName();
    private Api mApi = new Api();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance, so
     * concurrent first calls create only one.
     */
    private static volatile ClinkApiHelper sClinkApiHelper = null;

    public static ClinkApiHelper getInstance() {
        if (sClinkApiHelper == null) {
            synchronized (ClinkApiHelper.class) {
                if (sClinkApiHelper == null) {
                    sClinkApiHelper = new ClinkApiHelper();
                }
            }
        }
        return sClinkApiHelper;
    }

    public void startInternal(Context context) {
        if (mApi == null) {
            return;
        }

        // The context and three fixed integers go to native code, whose string result is what
        // Api.start receives; its return code is only logged.
        int errorCode = mApi.start(initial(context, 88013, 83974, 50169));
        Log.d(TAG, "sdk ret = " + errorCode);
    }

    public void stopInternal() {
        if (mApi == null) {
            return;
        }
        mApi.stop();
    }

    public static void start(Context context) {
        ClinkApiHelper.getInstance().startInternal(context);
    }

    public static void stop() {
        ClinkApiHelper.getInstance().stopInternal();
    }


    private native String initial(Context context, int arg1, int arg2, int arg3);

    static {
        // Loaded when the class initializes, before initial can be called.
        System.loadLibrary("clinkapi");
    }
}
