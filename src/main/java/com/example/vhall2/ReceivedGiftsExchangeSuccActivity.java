package com.example.vhall2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.example.luofeimm.R;

/**
 * Confirms a finished exchange. The distribution-center button only shows a toast, while the live
 * button, the back view and the back key each close the screen.
 */
public class ReceivedGiftsExchangeSuccActivity extends Activity implements
		OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_success);
		findViewById(R.id.btn_to_distribution_center).setOnClickListener(this);
		findViewById(R.id.btn_to_my_live).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_to_distribution_center:
			msg("暂无！");
			break;
		case R.id.btn_to_my_live:
			finish();
			break;
		}
	}

	private void msg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts the target and finishes this screen, so the screen does not stay in the back stack.
	 */
	private void toActivity(Class targetActivity) {
		Intent intent = new Intent(this, targetActivity);
		startActivity(intent);
		finish();
	}

	public void onBackThisFinish(View v) {
		finish();
	}
	/**
	 * Handles back on key-up, so this screen finishes when the key is released.
	 */
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;// 关键就在这里，return true不会继续分发，而return false才会继续分发。
		}
		return super.onKeyUp(keyCode, event);
	};
}
