/*
 * Exercises the JniUtil calls the script makes, each against a new AppActivity held in game.
 * Shields are configured by passing JSON from params() to initGameParams; its two stop flags
 * decide whether AppActivity makes telleVel and api. Results are read back from those fields, from
 * NiceGamePrefs, and from Robolectric's shadows of the vibrator, clipboard, sensors, package
 * manager and location manager. Work queued for the GL thread runs only when the main looper is
 * idled, which several tests do before checking.
 */
package org.cocos2dx.javascript.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import com.tellevel.TelleVel;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Games;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The calls the game's script makes, through the started game activity and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JniUtilTest {
    private AppActivity game;

    @Before
    public void startGame() {
        game = Games.start();
    }

    /**
     * Both keys are non-empty and the appid is always wx-game; only the stop flags vary. For
     * example, params(true, false) stops kkDun and leaves suDun on.
     */
    private static String params(boolean kkDunStop, boolean suDunStop) {
        return "{\"kkDunKey\":\"kk-key\",\"kkDunStop\":" + kkDunStop + ",\"suDunKey\":\"su-key\",\"suDunStop\":"
                + suDunStop + ",\"wechatAppidNew\":\"wx-game\"}";
    }

    /**
     * Reads the appid from the same NiceGamePrefs file that holds the install id; it is empty when
     * none was stored.
     */
    private String storedAppid() {
        SharedPreferences prefs = game.getSharedPreferences("NiceGamePrefs", Context.MODE_PRIVATE);
        return prefs.getString("wechat_appid_new", "");
    }

    private static List<String> machineAddresses() throws Exception {
        List<String> all = new ArrayList<>(Collections.singletonList("127.0.0.1"));
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    all.add(address.getHostAddress());
                }
            }
        }
        return all;
    }

    @Test
    public void initGameParamsStartsBothShieldsAndStoresAppid() {
        // With both stop flags off, both shields are made and wechatAppidNew is stored.
        JniUtil.initGameParams(params(false, false));
        assertNotNull(game.telleVel);
        assertNotNull(game.api);
        assertEquals("wx-game", storedAppid());
    }

    @Test
    public void initGameParamsSkipsStoppedShieldsAndBadInput() {
        // With both flags on, neither field is set, because initTelleVel and initSuDun return
        // early.
        JniUtil.initGameParams(params(true, true));
        assertNull(game.telleVel);
        assertNull(game.api);

        // Null and empty input change nothing: the stop flag from the call before is still true.
        JniUtil.initGameParams(null);
        JniUtil.initGameParams("");
        assertTrue(JniUtil.getKkDunStop());

        // no suDunKey: the shield is started, suDun and WeChat are not
        game.getSharedPreferences("NiceGamePrefs", Context.MODE_PRIVATE).edit().clear().commit();
        // The prefs were cleared just before, so the empty appid afterwards shows this call stored
        // none. The kkDun key still replaces the previous one.
        JniUtil.initGameParams("{\"kkDunKey\":\"other\",\"kkDunStop\":false,\"wechatAppidNew\":\"wx-game\"}");
        assertNotNull(game.telleVel);
        assertEquals("other", JniUtil.getKkDunKey());
        assertNull(game.api);
        assertEquals("", storedAppid());
    }

    @Test
    public void getClientIpFollowsTheStopFlags() throws Exception {
        JniUtil.initGameParams(params(false, false));
        // With kkDun not stopped, the address is one of this machine's.
        String shieldIp = JniUtil.getClientIp();
        assertTrue(shieldIp, machineAddresses().contains(shieldIp));

        JniUtil.initGameParams(params(true, false));
        // With kkDun stopped and suDun on, the address is still one of this machine's, in dotted
        // form.
        String suDunIp = JniUtil.getClientIp();
        assertTrue(suDunIp, machineAddresses().contains(suDunIp));

        JniUtil.initGameParams(params(true, true));
        // With both shields stopped, the address is an empty string.
        assertEquals("", JniUtil.getClientIp());

        // the shield is on but the new activity has not started it
        JniUtil.initGameParams(params(false, true));
        // Games.start makes a new AppActivity whose telleVel is null, since initTelleVel never ran
        // on it, and the call then reports nuknow.
        Games.start();
        assertEquals("nuknow", JniUtil.getClientIp());
    }

    @Test
    public void reInitAndStopReachTheShields() {
        JniUtil.initGameParams(params(false, false));
        // The counter sits in an array so the anonymous subclass can change it.
        final int[] reInits = {0};
        // Swapped in after initGameParams, so calls through game.telleVel land in this counting
        // subclass.
        game.telleVel = new TelleVel() {
            @Override
            public int tellevelReInit() {
                return ++reInits[0];
            }
        };
        JniUtil.tellevelReInit();
        assertEquals(1, reInits[0]);
        // Stopping with kkDun on leaves the address empty.
        JniUtil.stopDun();
        assertEquals("", JniUtil.getClientIp());

        // With kkDun stopped, initTelleVel returns early and leaves the counting object in place.
        // The count staying at 1 therefore shows that the stop flag alone keeps tellevelReInit
        // from reaching it.
        JniUtil.initGameParams(params(true, false));
        JniUtil.tellevelReInit();
        assertEquals(1, reInits[0]);

        JniUtil.stopDun();
        assertEquals("0.0.0.0", JniUtil.getClientIp());
    }

    @Test
    public void clipboardRoundTripsOnTheGlThread() {
        // setClipboard only queues the write for the GL thread, which here is the main looper, so
        // a read before idling gives null.
        JniUtil.setClipboard("room 42");
        assertNull(JniUtil.getClipboard());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("room 42", JniUtil.getClipboard());

        // An empty text does not replace the clipboard; the old value stays.
        JniUtil.setClipboard("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("room 42", JniUtil.getClipboard());

        // The content pair works the same way; the read takes the SDK level as an argument, here
        // the running one.
        JniUtil.setClipboardContent("room 7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("room 7", JniUtil.getClipboardContent(Build.VERSION.SDK_INT));
    }

    @Test
    public void vibratorPhoneVibrates300Ms() {
        JniUtil.vibratorPhone();
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void deviceAndAppValues() {
        assertEquals(Build.BRAND, JniUtil.getDeviceBrand());
        assertEquals("1", JniUtil.getVersionCode());
        assertEquals("1.0.0", JniUtil.getAppVersion());
        // The device id is the install id AppActivity keeps in NiceGamePrefs.
        assertEquals(AppActivity.UUID, JniUtil.getDeviceId());
    }

    @Test
    public void isAndroidEmulatorTellsPhoneFromEmulator() {
        // Every Build value is set to a phone's, a light sensor is added, and a dialer answers
        // ACTION_DIAL for a tel: number. With all of these in place, the call reports a real
        // device.
        ShadowBuild.setFingerprint("Xiaomi/venus/venus:12/SKQ1/V13.0.5:user/release-keys");
        ShadowBuild.setModel("M2011K2C");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "8a9b2c3d");
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setDevice("venus");
        ShadowBuild.setProduct("venus");
        ShadowBuild.setManufacturer("Xiaomi");
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")), dialer);
        assertFalse(JniUtil.isAndroidEmulator());

        // Changing only the fingerprint to a generic emulator build's value is enough to flip the
        // result.
        ShadowBuild.setFingerprint("generic_x86/sdk_gphone_x86/generic_x86:11/RSR1:userdebug/dev-keys");
        assertTrue(JniUtil.isAndroidEmulator());
    }

    @Test
    public void reqLocationOnceTellsTheScript() throws Exception {
        // Location permissions, the location switch and the GPS provider are all turned on, so the
        // SDK can register for GPS updates.
        shadowOf(game.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The SDK passes a GPS fix on from 1.8 s of uptime, and asks the network (which has no
        // cell or wifi data here, so fails) from 2.8 s on while it has no fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

        // The request is served asynchronously. The loop idles the main looper up to 100 times
        // with 50 ms sleeps until a GPS request shows up, and only then can a simulated position
        // reach it.
        JniUtil.reqLocationOnce();
        for (int i = 0; i < 100 && shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The position is stamped with the current wall and uptime clocks and carries a satellite
        // count; its coordinates' printed form is checked below.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(5);
        fix.setAltitude(35);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        android.os.Bundle extras = new android.os.Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        shadowOf(locations).simulateLocation(fix);
        String told = "cc.LocationHelper.onLocation(48.8566, 2.3522);";
        // The listener hands the script line to runOnGLThread, so Games.scripts(), which idles the
        // main looper, is polled until the line appears.
        for (int i = 0; i < 100 && !Games.scripts().contains(told); i++) {
            Thread.sleep(50);
        }
        assertTrue(Games.scripts().toString(), Games.scripts().contains(told));

        // With no client, reqLocationOnce tells the script nothing, so the one line from the
        // position above is still the only one.
        game.mLocationClient = null;
        JniUtil.reqLocationOnce();
        assertEquals(1, Games.scripts().size());
    }
}
