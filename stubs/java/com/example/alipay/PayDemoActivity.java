// Stand-in for Alipay's pay demo screen (a billing service that is not rebuilt): it says that nothing
// was paid and closes on back.
package com.example.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PayDemoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("支付宝支付不可用：未支付");
		setContentView(text);
	}
}
