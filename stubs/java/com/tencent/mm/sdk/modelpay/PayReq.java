// Stand-in for the WeChat SDK's PayReq (payment is a service that is not rebuilt): always answered unpaid.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;

	@Override
	public int getType() {
		return 5;
	}
}
