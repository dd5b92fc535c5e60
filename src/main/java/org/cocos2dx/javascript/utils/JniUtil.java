/*
 * Static bridge between the game's script layer and Android: it stores values parsed from a JSON
 * settings string, sets up the WeChat SDK, and answers queries about the device, clipboard, app
 * version, client IP and emulator checks. initGameParams parses the JSON and stores the two
 * key/stop pairs, calling into AppActivity after each pair. It then saves the WeChat app id to the
 * "NiceGamePrefs" preferences and runs wxInit, which reads that id back. wxLogin and onShare send
 * through the api field that wxInit creates. getClientIp and tellevelReInit pick their path from
 * the stop flags, and most methods reach the system through the static
 * AppActivity.STATIC_ACTIVITY.
 */
package org.cocos2dx.javascript.utils;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenletor.fzg.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.cocos2dx.javascript.AndroidUtils;
import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class JniUtil {
    public static final String TAG = "JniUtil";


    private static boolean isGameInited = false;

    public static void setGameInited() {
        isGameInited = true;
    }

    // 设置的初始化函数，用来初始化堡垒机和微信登录所需要的基本参数
    public static void initGameParams(final String gameParams) {
        // A null or empty string leaves every field at its default and skips wxInit.
        if (gameParams == null || gameParams.length() == 0) {
            return;
        }

        try {
            // Each getString or getBoolean below throws JSONException when its key is missing or
            // has the wrong type, and the catch abandons the remaining steps; for example, a
            // missing "suDunKey" leaves the suDun fields, the saved app id and wxInit untouched,
            // while the kkDun fields and initTelleVel have already run.
            JSONObject json = new JSONObject(gameParams);

            // 堡垒机判定处理
            kkDunKey = json.getString("kkDunKey");
            kkDunStop = json.getBoolean("kkDunStop");
            Log.i(TAG, "tellevel kkDunStop = " + kkDunStop);
            // Both kkDun fields are assigned before this call, so any read of getKkDunKey or
            // getKkDunStop during it sees the new values; the same order holds for the suDun pair
            // and initSuDun.
            AppActivity.STATIC_ACTIVITY.initTelleVel();

            // 速盾判断处理
            suDunKey = json.getString("suDunKey");
            suDunStop = json.getBoolean("suDunStop");
            Log.i(TAG, "sudun suDunStop = " + suDunStop);
            AppActivity.STATIC_ACTIVITY.initSuDun();

            // 微信的appid
            String wechatAppid = json.getString("wechatAppidNew");
            SharedPreferences sharedPre = AppActivity.getContext().getSharedPreferences("NiceGamePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPre.edit();
            editor.putString("wechat_appid_new", wechatAppid);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the getString in wxInit, called next, already sees the new id.
            editor.apply();

            wxInit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String kkDunKey = "";

    public static String getKkDunKey() {
        return kkDunKey;
    }

    /**
     * Stays false until initGameParams sets it, so getClientIp and tellevelReInit take the kkDun
     * path before any parameters arrive.
     */
    private static boolean kkDunStop = false;

    public static boolean getKkDunStop() {
        return kkDunStop;
    }

    private static String suDunKey = "";

    public static String getSuDunKey() {
        return suDunKey;
    }

    /**
     * When both stop flags are true, getClientIp returns the empty string.
     */
    private static boolean suDunStop = false;

    public static boolean getSuDunStop() {
        return suDunStop;
    }

    public static void stopDun() {
        AppActivity.STATIC_ACTIVITY.stopDun();
    }

    /**
     * Null until wxInit runs; wxLogin and onShare call sendReq on it directly, so they require
     * wxInit to have run first.
     */
    private static IWXAPI api;

    /**
     * Kept so that a later wxInit can unregister the previous receiver before registering a new
     * one, leaving at most one registered.
     */
    private static BroadcastReceiver wxRefreshReceiver;

    /**
     * Uses the stored "wechat_appid_new" when it is non-empty and falls back to R.string.wx_appid
     * otherwise. Each call creates a new api and replaces the receiver of the call before.
     */
    public static void wxInit() {
        String APP_ID = AppActivity.STATIC_ACTIVITY.getResources().getString(R.string.wx_appid);

        SharedPreferences sharedPre = AppActivity.getContext().getSharedPreferences("NiceGamePrefs", Context.MODE_PRIVATE);
        String appIdNew = sharedPre.getString("wechat_appid_new", "");
        if (appIdNew != null && appIdNew.length() > 0) {
            APP_ID = appIdNew;
        }

        api = WXAPIFactory.createWXAPI(AppActivity.STATIC_ACTIVITY, APP_ID, true);
        //将该app注册到微信
        api.registerApp(APP_ID);

        // Copied into a final local because the anonymous receiver can only capture an effectively
        // final value; each refresh broadcast re-registers this same id.
        final String finalApp_id = APP_ID;
        // Registration and unregistration both use the application context; unregisterReceiver
        // must be called on the context the receiver was registered with, or it throws
        // IllegalArgumentException.
        Context appContext = AppActivity.STATIC_ACTIVITY.getApplicationContext();
        if (wxRefreshReceiver != null) {
            appContext.unregisterReceiver(wxRefreshReceiver);
        }
        wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(finalApp_id);
            }
        };
        appContext.registerReceiver(wxRefreshReceiver, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }

    public static void wxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // Requires wxInit to have run; until then api is null.
        api.sendReq(req);
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    // 分享类型 2 和 4 以文本消息分享到微信，其余类型不处理
    public static void onShare(final String name, final String s1, final String imgUrl, int share_type, int wxShare, String share_url, String tagName) {

        // The two accepted types build an identical text message, with both text and description
        // taken from imgUrl and wxShare passed straight through as the scene; any other share_type
        // sends nothing.
        if (share_type == 2) {

            WXTextObject textObj = new WXTextObject();
            textObj.text = imgUrl;

            WXMediaMessage msg = new WXMediaMessage();

            msg.mediaObject = textObj;
            msg.description = imgUrl;
            msg.mediaTagName = name;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = msg;
            req.scene = wxShare;

            JniUtil.api.sendReq(req);
        } else if (share_type == 4) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = imgUrl;

            WXMediaMessage msg = new WXMediaMessage();

            msg.mediaObject = textObj;
            msg.description = imgUrl;
            msg.mediaTagName = name;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = msg;
            req.scene = wxShare;

            JniUtil.api.sendReq(req);
        }

    }

    public static String getVersionCode() {
        try {
            // versionCode is an int turned into a string; any exception, including
            // NameNotFoundException, yields "1".
            return String.valueOf(AppActivity.STATIC_ACTIVITY.getPackageManager().
                    getPackageInfo(AppActivity.STATIC_ACTIVITY.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            // 异常
            return "1";
        }
    }

    public static void setClipboard(final String text) {
        // The write is posted to the GL thread, so this method returns before the clipboard
        // changes, and a getClipboard right afterwards may still see the old content.
        AppActivity.STATIC_ACTIVITY.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Null or empty text is logged and dropped, so this method cannot clear the
                    // clipboard.
                    if (TextUtils.isEmpty(text)) {
                        Log.i("AndroidUtils", "text is empty");
                        return;
                    }
                    // HONEYCOMB is API 11; older devices only have the deprecated
                    // android.text.ClipboardManager.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager cm = (ClipboardManager)AppActivity.STATIC_ACTIVITY.getSystemService(AppActivity.STATIC_ACTIVITY.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            // The empty string is only the clip's label; the clip's content is
                            // text.
                            ClipData clipData = ClipData.newPlainText("", text);
                            cm.setPrimaryClip(clipData);
                        } else{
                            Log.i("AndroidUtils", "ClipboardManager is null");
                        }
                    } else {
                        android.text.ClipboardManager cm = (android.text.ClipboardManager)AppActivity.STATIC_ACTIVITY.getSystemService(AppActivity.STATIC_ACTIVITY.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setText(text);
                        } else {
                            Log.i("AndroidUtils", "old version ClipboardManager is null");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("AndroidUtils", "setClipboardContent", e);
                }
            }
        });
    }


    /**
     * Runs on the calling thread, unlike setClipboard.
     */
    public static String getClipboard() {
        String copyValue = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //HONEYCOMB=3.0
            ClipboardManager cm = (ClipboardManager)AppActivity.STATIC_ACTIVITY.getSystemService(AppActivity.STATIC_ACTIVITY.CLIPBOARD_SERVICE);
            if(cm != null) {
                ClipData clipData = cm.getPrimaryClip();
                // Only the first item is read; a missing manager, no clip, zero items or an item
                // without text all leave the result null.
                ClipData.Item item = (clipData != null && clipData.getItemCount() > 0) ? clipData.getItemAt(0) : null;
                if(item != null && item.getText() != null) {
                    copyValue = item.getText().toString();
                }
            }
        } else {
            android.text.ClipboardManager cm = (android.text.ClipboardManager)AppActivity.STATIC_ACTIVITY.getSystemService(AppActivity.STATIC_ACTIVITY.CLIPBOARD_SERVICE);
            if(cm != null && cm.getText() != null) {
                copyValue = cm.getText().toString();
            }
        }
        return copyValue;
    }

    public static void vibratorPhone() {
        AndroidUtils.vibrate(AppActivity.STATIC_ACTIVITY, 300);
    }


    public static String getAppVersion() {
        String appVersion = "0";
        try {
            // The "0" default survives only NameNotFoundException; a null versionName is returned
            // as null.
            appVersion = AppActivity.STATIC_ACTIVITY.getPackageManager().getPackageInfo(AppActivity.STATIC_ACTIVITY.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "没有这个app: ");
        }
        return appVersion;
    }


    public static void buglyReport(String title, String message) {
        // 主动上报异常信息给bugly
        CrashReport.postCatchedException(new Throwable(message));
    }

    public static void checkNotification() {
        Log.i(TAG, "checkNotification..");
    }

    public static void addLocalNotifications(String data) {
        Log.i(TAG, "addLocalNotifications..");
    }

    public static void cancelAllLocalNotifications() {
        Log.i(TAG, "cancelAllLocalNotifications..");
    }

    public static String getDeviceId() {
        try {
            return AppActivity.UUID;
        } catch (Exception e) {
            return "nuknow";
        }
    }

    public static String getClientIp() {
        String ip = "";
        try {
            // kkDun takes priority: when kkDunStop is false its result is returned and suDun is
            // never asked, even if suDunStop is also false.
            if (!kkDunStop) {
                return AppActivity.STATIC_ACTIVITY.telleVel.tellevelGetPlayerIp();
            }
            if (!suDunStop) {
                long ipData = AppActivity.STATIC_ACTIVITY.api.dunGetClientIP();
                ip = ipData / 256 / 256 / 256 % 256 + "."
                + ipData / 256 / 256 % 256 + "."
                + ipData / 256 % 256 + "."
                + ipData % 256;
            }
        } catch (Exception e) {
            // Any exception, such as a null telleVel or api on the activity, gives "nuknow" rather
            // than the empty string.
            return "nuknow";
        }
        return ip;
    }

    public static void tellevelReInit() {
        // Does nothing when kkDunStop is true; exceptions from the reinit are swallowed, so the
        // caller never sees a failure.
        if (kkDunStop) {
            return;
        }
        try {
            AppActivity.STATIC_ACTIVITY.telleVel.tellevelReInit();
        } catch (Exception e) {
        }
    }

    public static Boolean isAndroidEmulator() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:" + "123456"));
        intent.setAction(Intent.ACTION_DIAL);
        // canPhone is true when some activity can handle a dial intent; a device with none counts
        // as an emulator through !canPhone below.
        boolean canPhone = intent.resolveActivity(AppActivity.STATIC_ACTIVITY.getPackageManager()) != null;
        // The checks are joined with short-circuit OR, so later ones, including the
        // TelephonyManager lookup, run only while every earlier one is false.
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.toLowerCase().contains("vbox") ||
                Build.FINGERPRINT.toLowerCase().contains("test-keys") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.SERIAL.equalsIgnoreCase("unknown") ||
                Build.SERIAL.equalsIgnoreCase("android") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk".equals(Build.PRODUCT) ||
                ((TelephonyManager) AppActivity.STATIC_ACTIVITY.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toLowerCase().equals("android") ||
                !canPhone;
        boolean noLightSensor = hasNoLightSensor(AppActivity.STATIC_ACTIVITY);
        String cpuInfo = readCpuInfo();
        // readCpuInfo lowercases its result, so these lowercase substrings match any case; the
        // empty string returned on a read failure matches neither.
        boolean isIntelOrAmdCpu = cpuInfo.contains("intel") || cpuInfo.contains("amd");
        // Returns true if any single check is true. A missing light sensor or an Intel or AMD
        // processor in cpuinfo is each enough on its own.
        return isEmulator || noLightSensor || isIntelOrAmdCpu;
    }


    private static Boolean hasNoLightSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no sensor of that type.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == sensor) {
            return true;
        } else {
            return false;
        }
    }


    // 读取 /proc/cpuinfo 的内容（转为小写），失败时返回空串
    private static String readCpuInfo() {
        String result = "";
        try {
            // Runs cat as a child process and reads its standard output to the end before
            // destroying the process.
            Process process = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start();
            StringBuffer sb = new StringBuffer();
            String readLine;
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            try {
                while ((readLine = responseReader.readLine()) != null) {
                    // readLine strips line breaks and none are added back, so the lines are joined
                    // into one run of characters.
                    sb.append(readLine);
                }
            } finally {
                // The reader is closed and the process destroyed even when reading throws; the
                // IOException then leaves result as the empty string.
                responseReader.close();
                process.destroy();
            }
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        }
        return result;
    }

    public static void reqLocationOnce() {
        // Does nothing when the activity's location client is null.
        if (AppActivity.STATIC_ACTIVITY.mLocationClient != null) {
            AppActivity.STATIC_ACTIVITY.mLocationClient.startLocation();
        }
    }



    public static void setClipboardContent(String content) {
        // Forwards to setClipboard, so the write is equally asynchronous and empty text is equally
        // ignored.
        setClipboard(content);
    }


    public static String getClipboardContent(int sdk) {
        // Forwards to getClipboard and returns null when no text is available.
        return getClipboard();
    }
}
