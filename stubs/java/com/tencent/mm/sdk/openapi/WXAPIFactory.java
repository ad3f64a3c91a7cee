// Stand-in for the WeChat SDK's WXAPIFactory. WeChat itself (sign-in, sharing, payment) is not rebuilt:
// every request is recorded in SENT and accepted; a pay request is answered unpaid (ERR_USER_CANCEL) by
// starting the app's .wxapi.WXPayEntryActivity with a pay response, as WeChat would.
package com.tencent.mm.sdk.openapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	public static final List<BaseReq> SENT = new CopyOnWriteArrayList<BaseReq>();
	private static final String TYPE = "_wxapi_command_type";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				SENT.add(req);
				if (req instanceof PayReq) {
					Intent answer = new Intent().setComponent(new ComponentName(context.getPackageName(),
							context.getPackageName() + ".wxapi.WXPayEntryActivity"));
					answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					answer.putExtra(TYPE, req.getType());
					context.startActivity(answer);
				}
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || intent.getIntExtra(TYPE, 0) != 5) {
					return false;
				}
				PayResp resp = new PayResp();
				// Unpaid, whatever the intent holds.
				resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
