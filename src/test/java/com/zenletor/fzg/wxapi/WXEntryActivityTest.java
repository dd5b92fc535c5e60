/*
 * Drives WeChat login and share from the game through JniUtil, and feeds WeChat's answers and
 * requests back into the entry activities. What was sent to WeChat is read with WeChat.sent(), and
 * what the script was told is read with Games.scripts(). Answers and requests are SDK objects
 * serialized into a Bundle and wrapped by WeChat.intent in the intent an entry activity receives.
 */
package com.zenletor.fzg.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Games;
import org.cocos2dx.javascript.utils.JniUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Login, share and WeChat's callbacks, with Robolectric in the WeChat app's place. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * The same entry activity exists in three packages, and each must pass a login answer on to
     * the script in the same way.
     */
    private static final List<Class<? extends Activity>> ENTRIES = Arrays.asList(
            com.zenletor.fzg.wxapi.WXEntryActivity.class,
            com.landelin.lbxx.wxapi.WXEntryActivity.class,
            com.landelin.xcby.wxapi.WXEntryActivity.class);

    @Before
    public void startGameWithWeChat() throws Exception {
        // Games.start runs first, so each test has a new game activity and a cleared JniUtil
        // receiver. WeChat.install then provides the signed WeChat package the SDK looks for.
        Games.start();
        WeChat.install();
    }

    /**
     * Builds a SendAuth.Resp with the given error code and code and writes it into a Bundle. The
     * intent is tagged with the response's own type, so the entry activity reads it as a login
     * answer.
     */
    private static Intent answer(Class<? extends Activity> entry, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle payload = new Bundle();
        resp.toBundle(payload);
        return WeChat.intent(entry, resp.getType(), payload);
    }

    /**
     * Same as answer() but for a request coming from WeChat, and always aimed at this package's
     * WXEntryActivity.
     */
    private static Intent request(BaseReq req) {
        Bundle payload = new Bundle();
        req.toBundle(payload);
        return WeChat.intent(WXEntryActivity.class, req.getType(), payload);
    }

    @Test
    public void loginSendsAuthRequestForTheAppid() {
        // initGameParams has not been called yet in this test, so this first request carries the
        // appid the app has before any game parameters. The scope and state are fixed values of
        // the request.
        JniUtil.wxInit();
        JniUtil.wxLogin();
        Bundle sent = WeChat.sent();
        SendAuth.Req req = new SendAuth.Req(sent);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechat_sdk_demo_test", req.state);
        assertEquals("weixin://sendreq?appid=wx_appid_placeholder", sent.getString(ConstantsAPI.CONTENT));

        // Both shields are stopped so only the appid matters. Once wechatAppidNew is given, the
        // next login request names that appid instead.
        JniUtil.initGameParams("{\"kkDunKey\":\"k\",\"kkDunStop\":true,\"suDunKey\":\"s\",\"suDunStop\":true,"
                + "\"wechatAppidNew\":\"wx-game\"}");
        JniUtil.wxLogin();
        assertEquals("weixin://sendreq?appid=wx-game", WeChat.sent().getString(ConstantsAPI.CONTENT));
    }

    @Test
    public void loginAnswerTellsTheScriptInEveryPackage() {
        for (Class<? extends Activity> entry : ENTRIES) {
            int told = Games.scripts().size();
            // The code a'b\c checks escaping: the script text is cc.WxHelper.onWxLogin('a\'b\\c');
            // with a backslash before the quote and the backslash doubled, so the code cannot end
            // the JavaScript string early. setup() runs the whole create, and the activity
            // finishes itself after handling the answer.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(entry, answer(entry, BaseResp.ErrCode.ERR_OK, "a'b\\c")).setup();
            assertTrue(controller.get().isFinishing());
            List<String> scripts = Games.scripts();
            // told is the count taken before this activity ran, so scripts.get(told) is the single
            // new line.
            assertEquals(told + 1, scripts.size());
            assertEquals("cc.WxHelper.onWxLogin('a\\'b\\\\c');", scripts.get(told));

            // A second answer to the same, already finishing, activity arrives through newIntent
            // and is passed to the script too.
            controller.newIntent(answer(entry, BaseResp.ErrCode.ERR_OK, "second"));
            assertEquals("cc.WxHelper.onWxLogin('second');", Games.scripts().get(told + 1));

            // A cancelled login with no code tells the script nothing, so the count stays at two
            // more than before.
            controller.newIntent(answer(entry, BaseResp.ErrCode.ERR_USER_CANCEL, null));
            assertEquals(told + 2, Games.scripts().size());
        }
    }

    @Test
    public void requestsFromWeChatOpenTheGame() {
        // A GetMessageFromWX request opens AppActivity with WeChat's command type and token copied
        // onto that intent, and the entry activity finishes.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, request(new GetMessageFromWX.Req())).setup().get();
        Intent opened = shadowOf(entry).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX, opened.getIntExtra("_wxapi_command_type", 0));
        assertEquals(ConstantsAPI.Token.WX_TOKEN_VALUE_MSG, opened.getStringExtra(ConstantsAPI.Token.WX_TOKEN_KEY));
        assertTrue(entry.isFinishing());

        // A ShowMessageFromWX request carrying app extension info also opens AppActivity; only the
        // target class and the finishing are checked.
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        WXAppExtendObject extend = new WXAppExtendObject();
        extend.extInfo = "room=7";
        show.message = new WXMediaMessage(extend);
        entry = Robolectric.buildActivity(WXEntryActivity.class, request(show)).setup().get();
        opened = shadowOf(entry).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void shareSendsTextForTypes2And4Only() {
        JniUtil.wxInit();
        // Types 2 and 4 each send one text message whose text and description are both the given
        // text, tagged and sent to the chosen scene. WeChat.sent() takes that request off the
        // queue, so each loop round sees only its own request.
        for (int type : new int[] {2, 4}) {
            JniUtil.onShare("tag", "", "invite text", type, SendMessageToWX.Req.WXSceneTimeline, "", "");
            SendMessageToWX.Req req = new SendMessageToWX.Req(WeChat.sent());
            assertEquals("invite text", ((WXTextObject) req.message.mediaObject).text);
            assertEquals("invite text", req.message.description);
            assertEquals("tag", req.message.mediaTagName);
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        }
        // Type 3 sends nothing, so no request is queued and sent() gives null.
        JniUtil.onShare("tag", "", "invite text", 3, SendMessageToWX.Req.WXSceneTimeline, "", "");
        assertNull(WeChat.sent());

        // WeChat's answer to a share closes the entry activity and tells the script nothing.
        Bundle payload = new Bundle();
        new SendMessageToWX.Resp().toBundle(payload);
        // Counted before the activity runs, so any new script line would show up as a larger
        // count.
        int told = Games.scripts().size();
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChat.intent(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, payload)).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(told, Games.scripts().size());
    }
}
