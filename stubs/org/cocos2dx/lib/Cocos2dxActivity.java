/*
 * Stand-in for the Cocos engine's Cocos2dxActivity (the engine is not served). It keeps the running
 * activity for getContext() and runs runOnGLThread's work on the main looper, standing in for the
 * engine's GL thread. Nothing is rendered.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate here only records the activity, unlike the engine's, which also loads its
        // native library and sets up the GL view.
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }

    // Always queued, never run inline, as on the engine's GL thread.
    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
