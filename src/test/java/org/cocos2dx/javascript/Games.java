/*
 * Gives tests one way to start the game and one way to read what the game told the script. start()
 * runs AppActivity through create, start and resume after the two resets below. scripts() first
 * flushes the main looper, where runOnGLThread queues its work, then collects every evalString
 * logged so far.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.javascript.utils.JniUtil;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Starts the game activity as the launcher does, with Bugly pointed at this machine. */
public class Games {
    public static AppActivity start() {
        // Bugly's own server must never be contacted: nothing listens on this port.
        CrashReport.setServerUrl("http://127.0.0.1:9/");
        // Each test is a new process: the WeChat receiver of the one before is not registered here.
        ReflectionHelpers.setStaticField(JniUtil.class, "wxRefreshReceiver", null);
        // setup() drives the activity through create, start and resume, so AppActivity.onCreate
        // has finished by the time this returns.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs what was queued on the GL thread, then gives what the game's script was told. */
    public static List<String> scripts() {
        // Without this idle, lines queued through runOnGLThread but not yet run would be missing.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> told = new ArrayList<>();
        // The list holds every script line told since the test began, in order, so tests compare
        // sizes taken before and after a step.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            told.add(item.msg);
        }
        return told;
    }
}
