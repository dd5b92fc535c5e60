/*
 * Handles callbacks from the WeChat Open SDK. onCreate builds an IWXAPI and passes the launching
 * intent to handleIntent, which calls back onReq for requests sent from WeChat or onResp for
 * answers to this app's own calls. onNewIntent does the same for an intent that reaches a running
 * instance. Requests reopen AppActivity, and a successful login hands its code to the JavaScript
 * layer on the Cocos GL thread. onCreate needs AppActivity.STATIC_ACTIVITY to be set already.
 */
package com.landelin.xcby.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zenletor.fzg.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String TAG = "MicroMsg.WXEntryActivity";

    /**
     * Set in onCreate and reused by onNewIntent, which relies on onCreate having run first on the
     * same instance.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String wx_app_id = AppActivity.STATIC_ACTIVITY.getResources().getString(R.string.wx_appid);
        // The resource app id is kept unless this preference key holds a non-empty value; a
        // missing key returns the default "" and so keeps it.
        SharedPreferences sharedPre = AppActivity.getContext().getSharedPreferences("NiceGamePrefs", Context.MODE_PRIVATE);
        String new_wx_app_id = sharedPre.getString("wechat_appid_new", "");
        if (new_wx_app_id != null && new_wx_app_id.length() > 0) {
            wx_app_id = new_wx_app_id;
        }

        Log.i(TAG, "wx_app_id=" + wx_app_id);

        // Only this handleIntent is wrapped in try/catch; a throw from the call in onNewIntent
        // reaches the caller.
        api = WXAPIFactory.createWXAPI(this, wx_app_id, true);
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored because goToGetMsg copies extras from getIntent(), which would
        // otherwise still return the first intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i("WXEntryActivity", "onReq - resp.openId=" + req.openId);

        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }

        // The activity closes for every request type, including types the switch ignores.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("WXEntryActivity", "onResp - resp.code=" + resp.errCode);

        // Only a login answered with ERR_OK reaches loginSuccess. A share's answer, cancel, denial
        // and any other code just close the activity.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    loginSuccess(resp);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:

                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:

                break;
        }

        finish();
    }

    private void loginSuccess(BaseResp resp) {

        // onResp passes only login answers, so the response is a SendAuth.Resp.
        final String code = ((SendAuth.Resp) resp).code;
        // evalString is run on the engine's GL thread rather than the thread delivering onResp, so
        // the code is captured as a final local for the Runnable.
        AppActivity.STATIC_ACTIVITY.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                // escape the code so it cannot break out of the JS string literal
                String escaped = code == null ? null : code.replace("\\", "\\\\").replace("'", "\\'");
                // For example, the code a'b becomes a\'b and yields cc.WxHelper.onWxLogin('a\'b');
                // a null code is concatenated as the text null.
                String cls = "cc.WxHelper.onWxLogin('" + escaped + "');";
                Log.i("test===", "========= cls=cc.WxHelper.onWxLogin");

                Cocos2dxJavascriptJavaBridge.evalString(cls);
            }
        });

    }

    private void goToGetMsg() {
        Intent i = new Intent(this, AppActivity.class);
        // Copies WeChat's extras so AppActivity receives the request data.
        i.putExtras(getIntent());
        startActivity(i);
        finish();
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        // The cast needs the message's media object to be a WXAppExtendObject; any other type
        // throws ClassCastException here.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

        StringBuffer msg = new StringBuffer();
        msg.append("description: ").append(wxMsg.description).append("\n");
        msg.append("extInfo: ").append(obj.extInfo).append("\n");
        msg.append("filePath: ").append(obj.filePath);

        Intent i = new Intent(this, AppActivity.class);
        startActivity(i);
        finish();
    }

}
