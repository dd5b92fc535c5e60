/*
 * Vibrates the device for the given number of milliseconds through the system vibrator service,
 * looked up from the passed context.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Vibrator;

public class AndroidUtils {

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
