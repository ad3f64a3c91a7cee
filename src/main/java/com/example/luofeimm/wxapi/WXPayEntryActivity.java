/*
 * Receives IWXAPI results and passes payment outcomes back to a waiting Cordova callback. onCreate
 * and onNewIntent each hand the incoming intent to api.handleIntent, which calls back into onReq
 * or onResp on this activity. The callback lives in a static field set through setCallback before
 * the result arrives, so it is shared by every instance of the activity. For a response of type 5
 * it is answered once with "success", "cancel" or "fail" and then cleared, and the activity
 * finishes after each response.
 */
package com.example.luofeimm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.api.CallbackContext;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    /**
     * Static so a callback set before this activity exists is still there when the result comes
     * in.
     */
    private static CallbackContext callback;
    public static void setCallback(CallbackContext cb){
        callback = cb;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent when the running activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {

        switch (resp.getType()) {
            case 2:
                switch (resp.errCode){
                    case BaseResp.ErrCode.ERR_OK:
                        Log.i("Action","onResp = success");
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        Log.i("Action","onResp =  auth_denied");
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        Log.i("Action","onResp =  cancle");
                        finish();
                        break;
                }
                break;
            case 5: // payment result
                switch (resp.errCode){
                    case BaseResp.ErrCode.ERR_OK:
                        if (callback != null) {
                            callback.success("success");
                            // Cleared after one answer, so a later response cannot answer the same
                            // call again.
                            callback = null;
                        }

                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        if (callback != null) {
                            callback.success("cancel");
                            callback = null;
                        }
                        break;
                    // Any other error code of a payment result sends nothing and leaves the
                    // callback set for a later response.
                    case -3:
                        if (callback != null) {
                            callback.success("fail");
                            callback = null;
                        }
                        break;
                }
                break;
        }
        // Reached for every response type, including those no case matches, so the activity closes
        // after each response.
        finish();

    }
}
