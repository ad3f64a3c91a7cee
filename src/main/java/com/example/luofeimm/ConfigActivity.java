/*
 * A settings screen with one notification toggle whose state is kept under the key "mmNotify" in
 * this activity's private preferences and defaults to true. Each tap flips the toggle and saves
 * the new value at once. Both the back key and the click handler open MainActivity and finish this
 * screen.
 */
package com.example.luofeimm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;

import com.example.luofeimm.ui.SettingItemView;
import com.example.vhall2.MainActivity;

public class ConfigActivity extends Activity {
	private SettingItemView mmNotify;
	private GestureDetector mGestureDetector;
	protected SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);		
		mmNotify = (SettingItemView) this.findViewById(R.id.mmNotify);
		// getPreferences uses a file tied to this activity, so the value is read back here and not
		// shared by name with other screens.
		sp = getPreferences(MODE_PRIVATE);
		boolean bool = sp.getBoolean("mmNotify", true);
		mmNotify.setRb(bool);
		mmNotify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = sp.edit();
				// The new value is the opposite of what the view currently shows, so the view and
				// the stored flag change together.
				if (mmNotify.checkRb()) {
					mmNotify.setRb(false);
					edit.putBoolean("mmNotify", false);
				} else {
					mmNotify.setRb(true);
					edit.putBoolean("mmNotify", true);
				}
				// commit writes synchronously, so the value is stored before the handler returns.
				edit.commit();
			}
		});
				
	}
	/**返回上页*/
	public void click(View view){
		showPre();
	}
	/***
	 * 跳转到主页面
	 */
	public void showPre()
	{
		Intent intent=new Intent(this,MainActivity.class);
		startActivity(intent);
		 finish();
	}	
	/***
	 * 监听android的返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// 当返回按钮按下时返回上页
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Returning true consumes the back key, so the default back handling does not also
			// run.
			showPre();
			flag=true;
		}else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
