/*
 * Receives WeChat SDK callbacks and forwards them. Both a fresh launch and onNewIntent hand the
 * intent to the SDK, which calls onReq or onResp. An intent the SDK does not accept closes the
 * activity at once. Only authorization responses are forwarded, as an AuthModel under AUTH_KEY in
 * a WX_AUTH_SUCCESS_ACTION local broadcast, and each callback ends with finish.
 */
package com.pridato.home.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.constants.Constants;
import com.pridato.home.main.AuthModel;
import com.pridato.home.util.LogUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信 SDK 的回调入口：授权结果以本地广播 WX_AUTH_SUCCESS_ACTION 交给 Main2Activity，随后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        handleWxIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        handleWxIntent(intent);
    }

    private void handleWxIntent(Intent intent) {
        // 不是微信发来的 intent，直接关闭
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat get no handling; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.d("微信回调 type = " + resp.getType() + ", errCode = " + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            // 取消或拒绝授权时 code 为空，接收方会忽略
            AuthModel authModel = new AuthModel();
            authModel.setCode(((SendAuth.Resp) resp).code);
            Intent intent = new Intent(AuthModel.WX_AUTH_SUCCESS_ACTION);
            intent.putExtra(AuthModel.AUTH_KEY, authModel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();
    }
}
