/*
 * Starts the game activity twice and checks three things: each start takes over STATIC_ACTIVITY,
 * the install id survives the second start through NiceGamePrefs, and the Clink helper logged a
 * zero start result.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: the launcher opens AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startKeepsInstallIdAndStartsClinkSdk() {
        AppActivity first = Games.start();
        assertSame(first, AppActivity.STATIC_ACTIVITY);
        String uuid = AppActivity.UUID;
        assertNotNull(uuid);
        assertTrue(ShadowLog.getLogsForTag("ClinkApiHelper").stream().anyMatch(l -> l.msg.equals("sdk ret = 0")));

        // The second activity is a new object, but its onCreate finds the stored id and keeps it.
        AppActivity second = Games.start();
        assertSame(second, AppActivity.STATIC_ACTIVITY);
        assertEquals(uuid, AppActivity.UUID);
    }
}
