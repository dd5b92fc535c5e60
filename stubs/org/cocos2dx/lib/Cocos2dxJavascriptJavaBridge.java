/*
 * Stand-in for the Cocos engine's script bridge (the engine is not served). There is no script
 * engine here: evalString logs the script under the tag Cocos2dxJavascriptJavaBridge, so a run
 * can read what the game was told.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
