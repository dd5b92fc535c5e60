package com.zenletor.fzg.wxapi;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.cocos2dx.javascript.Games;
import org.cocos2dx.javascript.utils.JniUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void loginSendsAuthRequest() throws Exception {
        Games.start();
        WeChat.install();
        JniUtil.wxInit();
        System.out.println("REGISTER " + WeChat.sent());
        JniUtil.wxLogin();
        Bundle sent = WeChat.sent();
        System.out.println("LOGIN " + sent);
        SendAuth.Req req = new SendAuth.Req(sent);
        assertEquals("snsapi_userinfo", req.scope);
    }
}
