// Stand-in for the WeChat SDK's SendAuth (sign-in is a service that is not rebuilt): the request is only recorded.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return 1;
		}
	}
}
