/*
 * Landscape viewer screen that receives a live stream through the native library, draws video
 * frames with PlayView and plays audio with AudioPlay. onCreate sets the stream parameters and
 * registers the callback; the button calls startWatch or stopWatch depending on isWatching.
 * Callback events are passed as Messages to a Handler created on the main thread, which updates
 * the button, the waiting dialog and the audio player. Audio playback exists only between a
 * connect event and the next stopWatch.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.example.luofeimm.R;
import com.dortarix.vinnylive.AudioPlay;
import com.dortarix.vinnylive.ConnectionChangeReceiver;
import com.dortarix.vinnylive.LightnessControl;
import com.dortarix.vinnylive.LiveObs;
import com.dortarix.vinnylive.NativeLive;
import com.dortarix.vinnylive.PlayView;

public class WatchLandActivity extends Activity {
	private final static String TAG = "MainActivity";

	private PlayView mPlayView;
	/**
	 * Written on the main thread and read by notifyAudioData, so it is volatile; null means
	 * incoming audio is dropped.
	 */
	private volatile AudioPlay mAudioPlay;
	/**
	 * Becomes true only on the connect event, not in startWatch, so a press before the connection
	 * arrives calls startWatch again.
	 */
	private boolean isWatching;
	private Button mWatchBtn;
	private ConnectionChangeReceiver mConnectionChangeReceiver;
	private ProgressDialog mProcessDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//设置手机屏幕亮度为最亮
		LightnessControl.setLightnessMax(WatchLandActivity.this);

		//加载XML到界面显示
		setContentView(R.layout.watch_vhall);

		//初始化播放器
		GLSurfaceView glSurfaceview = (GLSurfaceView)findViewById(R.id.play_view);
		mPlayView = new PlayView(glSurfaceview);
		// These sizes match width and height in the parameter string set below.
		mPlayView.init(640, 480);

		isWatching = false;
		mAudioPlay = null;
		mConnectionChangeReceiver = null;

		//注册直播观看结果
		LiveObs.setCallback(mLiveCallBack);

		/******************** 直播准备参数 *********************/
		//设置低延迟模式
		NativeLive.SetLowDelay();
		//添加观察者
		NativeLive.AddObs();
		//设置观看参数
		String param;
		// The audio settings here are mono, matching the CHANNEL_OUT_MONO track that AudioPlay
		// opens.
		param = "{\"width\":640,\"height\":480,\"frame_rate\":10,\"crf\":32.0,\"bit_rate\":200000,\"sample_rate\":16000,\"ch_num\":1,\"audio_bitrate\":16000,"
				+ "\"publish_timeout\":5000,\"publish_reconnect_times\":1,"
				+ "\"watch_timeout\":5000,\"watch_reconnect_times\":15,"
				+ "\"buffer_time\":5,"
				+ "\"orientation\":0}";
		int result = NativeLive.SetParam(param);
		// finish does not return from onCreate, so the dialog and button below are still set up
		// after the alert.
		if (result < 0)
		{
			showAlert("直播参数错误");
			finish();
		}

		//定义一个等待动画，显示给用户，防止卡死的假象
		mProcessDialog = new ProgressDialog(this);
		mProcessDialog.setCancelable(true);
		mProcessDialog.setCanceledOnTouchOutside(false);

		//初始化观看按钮，根据直播是否在继续
		mWatchBtn = (Button)findViewById(R.id.watch_btn);
		mWatchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isWatching)
				{
					stopWatch();
				}
				else
				{
					startWatch();
				}
			}
		});
	}

	private void startWatch() {
		//开始观看， 开始接收视频流
        String watchId = "100001";
        // A negative result means failure; success only shows the waiting dialog, and the button
        // changes once the connect event arrives.
        int result = NativeLive.StartRecv(watchId);
		if (result < 0)
		{
			showAlert("开始观看失败");
			finish();
		}
		else
		{
			mProcessDialog.show();
		}
	}

	/**
	 * This also runs from onStop and on events 3 and 7, whether or not watching ever began. The
	 * audio player is released too; event 2 makes a new one.
	 */
	private void stopWatch() {
		//停止观看，停止接收视频流
		NativeLive.StopRecv();
		stopAudioPlay();

		isWatching = false;
		mWatchBtn.setText("开始观看");
		mProcessDialog.dismiss();
	}

	//播放回调函数，传入帧数据
	private LiveObs.LiveCallback mLiveCallBack = new LiveObs.LiveCallback() {
		@Override
		public void notifyVideoData(byte[] data) {
			// Each video frame dismisses the waiting dialog, so it closes as soon as the first
			// frame is shown.
			mProcessDialog.dismiss();
			if (mPlayView != null)
			{
				mPlayView.UpdateScreenAll(data);
			}
		}

		@Override
		public void notifyAudioData(byte[] data, int size) {
			// Reading the field once into a local means a concurrent stopAudioPlay cannot null it
			// between the check and the call.
			AudioPlay audioPlay = mAudioPlay;
			if (audioPlay != null)
				audioPlay.play(data, size);
		}

		@Override
		public void notifyEvent(int ret, String info){
			// The event code goes in what and the text in obj; any failure to send is ignored and
			// the event is lost.
			if (handler != null)
			{
				try {
					Message m = new Message();
					m.what = ret;
					m.obj = info;
					handler.sendMessage(m);
				} catch (Exception exception) {

				}
			}
		}
	};

	//回调消息处理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				//开始接收
				case LiveObs.OK_WatchConnect:
				{
					// Only here does watching count as started, so the button now toggles to stop.
					isWatching = true;
					mWatchBtn.setText("停止观看");
					startAudioPlay();
					break;
				}
				//开始缓冲
				case LiveObs.StartBuffering:
					Log.e(TAG, "开始缓冲");
					mProcessDialog.show();
					break;
				//停止缓冲
				case LiveObs.StopBuffering:
					Log.e(TAG, "停止缓冲");
					mProcessDialog.dismiss();
					break;
				//网络关闭
				case LiveObs.ERROR_WatchConnect:
				{
					// The stream is stopped first, then the network type decides the message: 0
					// means no usable network, anything else is read as the broadcaster having
					// stopped.
					stopWatch();
					int currentNetType = ConnectionChangeReceiver.ConnectionDetect(WatchLandActivity.this);

					switch (currentNetType)
					{
						//无可用网络
						case 0:
							showAlert("没有可以使用的网络");
							break;
						default:
							showAlert("对方已经停止直播");
							break;
					}
					break;
				}
				//重连次数超限
				case LiveObs.ERROR_NeedReconnect:
				{
					// Handled the same way as a lost connection: stop, then choose the message
					// from the network type.
					stopWatch();
					int currentNetType1 = ConnectionChangeReceiver.ConnectionDetect(WatchLandActivity.this);

					switch (currentNetType1)
					{
						//无可用网络
						case 0:
							showAlert("没有可以使用的网络");
							break;
						default:
							showAlert("对方已经停止直播");
							break;
					}
					break;
				}
				//下载速度统计
				case LiveObs.INFO_Speed_Download:
				{
					// For this event obj carries the speed text sent with notifyEvent.
					String info = (String) msg.obj;
					Log.e(TAG, "下载速度: " + info + "kbps");
					break;
				}

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	private void startAudioPlay() {
		// The guard keeps a repeated connect event from opening a second audio track.
		if (mAudioPlay == null) {
			// Published only once initialised: the receiving thread plays as soon as it sees it.
			AudioPlay audioPlay = new AudioPlay();
			audioPlay.init();
			mAudioPlay = audioPlay;
		}
	}

	private void stopAudioPlay() {
		if (mAudioPlay != null) {
			// destroy runs before the field is cleared; a callback that already read the old
			// instance still calls play, which is synchronized and drops data once destroyed.
			mAudioPlay.destroy();
			mAudioPlay = null;
		}
	}

	private void registerConnectionChangeReceiver() {
		// One receiver object is kept and registered again on every onResume; onStop unregisters
		// it.
		if ( mConnectionChangeReceiver == null)
		{
			mConnectionChangeReceiver = new ConnectionChangeReceiver();
		}
		// 注册网络状态监听广播接收器
		IntentFilter intentFilter = new IntentFilter(
		ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectionChangeReceiver, intentFilter);
	}

	private void unregisterConnectionChangeReceiver() {
		// 反注册网络状态监听广播接收器
		unregisterReceiver(mConnectionChangeReceiver);
	}

	private void showAlert(String info) {
		new AlertDialog.Builder(this)
		.setTitle("错误")
		.setMessage(info)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerConnectionChangeReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen always stops receiving and releases audio, even if watching never
		// began.
		stopWatch();
		unregisterConnectionChangeReceiver();
	}

}
