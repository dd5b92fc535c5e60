/*
 * Plays the WeChat side in Robolectric runs. install() adds a package with WeChat's name and the
 * signature the SDK expects. sent() takes the next activity the app started, which is how a
 * request to WeChat shows up here. intent() builds what an entry activity receives. Tests call
 * install() before the SDK is used.
 */
package com.zenletor.fzg.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Field;

/** Robolectric in the WeChat app's place: its package on the phone, what it was sent, what it sends. */
public class WeChat {
    static final String PACKAGE = "com.tencent.mm";

    /** Installs a com.tencent.mm package signed with WeChat's certificate, as the SDK checks it. */
    public static void install() throws Exception {
        // Read by reflection from the SDK's private static field, so the installed package's
        // signature always matches what the SDK compares against.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The extras of the next request sent to WeChat, or null when none was sent. */
    public static Bundle sent() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent it returns, so the same request is never seen
        // twice.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ShadowPendingIntent.reset();
        return intent == null ? null : intent.getExtras();
    }

    /** The intent WeChat starts an entry activity with, carrying a request or response of that type. */
    public static Intent intent(Class<?> entry, int commandType, Bundle payload) {
        // The same content string serves both requests and responses; the command type extra tells
        // the entry activity which one the payload is.
        String content = "weixin://sendresp";
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        return new Intent(RuntimeEnvironment.getApplication(), entry)
                .putExtras(payload)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
                .putExtra(ConstantsAPI.APP_PACKAGE, PACKAGE)
                .putExtra(ConstantsAPI.CHECK_SUM,
                        com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, PACKAGE))
                .putExtra("_wxapi_command_type", commandType);
    }
}
