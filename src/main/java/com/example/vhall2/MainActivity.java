/*
 * Home screen that keeps the display on at full brightness, sets up a camera preview on a surface
 * through CameraView, and opens one of four screens from its buttons: broadcast or watch, in
 * portrait or landscape.
 */
package com.example.vhall2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.example.luofeimm.R;
import com.dortarix.vinnylive.CameraView;
import com.dortarix.vinnylive.LightnessControl;

public class MainActivity extends Activity {
	private Boolean mIsAutoFocus;// 是否自动对焦
	public SurfaceView sfv = null;
	public SurfaceView sfvBack = null;
	
	private CameraView mCameraView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LightnessControl.setLightnessMax(this);
		setContentView(R.layout.main_vhall);
		// 加载Ui
		sfv = (SurfaceView) findViewById(R.id.main_surfaceview);
		sfvBack = (SurfaceView) findViewById(R.id.mainBack_surfaceview);
		sfvBack.setBackgroundResource(R.drawable.backbtm);// 背景图
		sfvBack.setVisibility(1);// 可见

		mIsAutoFocus = true;
		
		mCameraView = new CameraView(this, sfv, 0);// 创建视频管理对象
		mCameraView.init(0, new RelativeLayout.LayoutParams(0, 0), 0, mIsAutoFocus);// 初始化视频管理对象

	}

	/**
	 * Each button handler just starts its screen and leaves this one on the back stack.
	 */
	public void onBroadcast(View v){
		Intent intent = new Intent(this, BroadcastActivity.class);
		startActivity(intent);
	}
	
	public void onWatch(View v){
		Intent intent = new Intent(this, WatchActivity.class);
		startActivity(intent);
	}
	
	public void onBroadcastLand(View v){
		Intent intent = new Intent(this, BroadcastLandActivity.class);
		startActivity(intent);
	}
	
	public void onWatchLand(View v){
		Intent intent = new Intent(this, WatchLandActivity.class);
		startActivity(intent);
	}
	
}
