/*
 * Shows the order from LiveRechargeActivity's static fields: price, minutes bought, bonus minutes
 * and room id. onPayNow registers a callback with WXPayEntryActivity before it sends the pay
 * request to WeChat, so the answer that arrives later is written into tvResult.
 */
package com.example.vhall2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.luofeimm.Constants;
import com.example.luofeimm.R;
import com.example.luofeimm.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.api.CallbackContext;

/**
 * Pays for the package chosen in LiveRechargeActivity through WeChat. The answer comes back
 * through WXPayEntryActivity's callback and is shown here.
 */
public class OnlinePayActivity extends Activity {
	private TextView tvResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lf_apply_online);
		((TextView) findViewById(R.id.text_total)).setText(String.valueOf(LiveRechargeActivity.buyPrice));
		((TextView) findViewById(R.id.text_total_descript)).setText("购买" + (int) LiveRechargeActivity.hdMin
				+ "分钟，赠送" + (int) LiveRechargeActivity.zhdMin + "分钟，账号" + LiveRechargeActivity.roomid);
		tvResult = (TextView) findViewById(R.id.text_weichat_tips);
	}

	public void onPayNow(View v) {
		WXPayEntryActivity.setCallback(new CallbackContext() {
			@Override
			public void success(final String message) {
				// The callback can arrive off the UI thread, so the text is set through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						// "success" and "cancel" each get their own text, and any other message
						// counts as a failed payment.
						tvResult.setText("success".equals(message) ? "支付成功"
								: "cancel".equals(message) ? "未支付：已取消" : "未支付：支付失败");
					}
				});
			}
		});
		PayReq req = new PayReq();
		req.appId = Constants.APP_ID;
		req.packageValue = "Sign=WXPay";
		// The nonce comes from nanoTime, and the timestamp is in seconds since the epoch.
		req.nonceStr = String.valueOf(System.nanoTime());
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		WXAPIFactory.createWXAPI(this, Constants.APP_ID).sendReq(req);
	}
}
