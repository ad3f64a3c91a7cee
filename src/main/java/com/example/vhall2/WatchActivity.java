/*
 * Plays a live stream: the native library decodes it and calls mLiveCallBack with video frames,
 * audio data and events. Frames go straight to the GL PlayView and audio to mAudioPlay. Events are
 * forwarded as messages to handler, which runs them on the UI thread and updates isWatching, the
 * button, the buffering dialog and the audio player. onCreate must register the callback and send
 * the parameters before the button can start receiving; onStop stops the stream and the network
 * receiver.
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
import com.dortarix.vinnylive.LiveParam;
import com.dortarix.vinnylive.NativeLive;
import com.dortarix.vinnylive.PlayView;

public class WatchActivity extends Activity {
	private static final String TAG = "MainActivity";
	private Button mWatchBtn;
	private boolean isWatching;
	private PlayView mPlayView;
	/**
	 * Set on the UI thread and read by the audio callback on the receiving thread, hence volatile.
	 */
	private volatile AudioPlay mAudioPlay;
	private ProgressDialog mProcessDialog;
	private ConnectionChangeReceiver mConnectionChangeReceiver;
	
	private LiveObs.LiveCallback mLiveCallBack = new LiveObs.LiveCallback() {
		@Override
		public void notifyVideoData(byte[] data) {
			// Any video frame ends the wait, so the first frame hides the dialog shown by
			// startWatch.
			mProcessDialog.dismiss();
			if (null != mPlayView) {
				mPlayView.UpdateScreenAll(data);
			}
		}

		@Override
		public void notifyAudioData(byte[] data, int datalen) {
			// Read once into a local so a concurrent stopAudioPlay setting the field to null
			// between the check and play cannot throw.
			AudioPlay audioPlay = mAudioPlay;
			if (null != audioPlay) {
				audioPlay.play(data, datalen);
			}
		}

		@Override
		public void notifyEvent(int eventType, String data) {
			// The native event id becomes message.what and its text becomes obj, so handler can
			// switch on the LiveObs constants on the UI thread; send failures are swallowed.
			if(null != handler) {
				try {
					Message message = new Message();
					message.what = eventType;
					message.obj = data;
					handler.sendMessage(message);
				} catch (Exception e) {
				}
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// isWatching turns true only here, on the connect event, not when StartRecv returns.
			case LiveObs.OK_WatchConnect:
				isWatching = true;
				mWatchBtn.setText("停止观看");
				startAudioPlay();
				break;
			case LiveObs.ERROR_WatchConnect:
				stopWatch();
				// A result of 0 is shown as no network; any other value is reported as the
				// broadcaster having stopped.
				int netState = ConnectionChangeReceiver.ConnectionDetect(WatchActivity.this);
				switch (netState) {
				case 0:
					showAlert("没有可以使用的网络");
					break;
				default:
					showAlert("对方已经停止直播");
					break;
				}
				break;
			case LiveObs.StartBuffering:
				Log.e(TAG, "开始缓冲");
				mProcessDialog.show();
				break;
			case LiveObs.StopBuffering:
				Log.e(TAG, "停止缓冲");
				mProcessDialog.dismiss();
				break;
			case LiveObs.INFO_Speed_Download:
				String data = (String) msg.obj;
				Log.e(TAG, "下载速度: " + data + "kbps");
				break;
			case LiveObs.ERROR_NeedReconnect:
				stopWatch();
				int _netState = ConnectionChangeReceiver.ConnectionDetect(WatchActivity.this);
				switch (_netState) {
				case 0:
					showAlert("没有可以使用的网络");
					break;
				default:
					showAlert("对方已经停止直播");
					break;
				}
				break;
			}
			// Passes the message on to the base Handler after every event, handled or not.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
		LightnessControl.setLightnessMax(WatchActivity.this);
		setContentView(R.layout.watch_vhall);
		GLSurfaceView glSurfaceview = (GLSurfaceView) findViewById(R.id.play_view);
		mPlayView = new PlayView(glSurfaceview);
		// The player surface is set up for 480 by 640 frames, independent of the LiveParam sizes
		// below.
		mPlayView.init(480, 640);
		isWatching = false;
		mAudioPlay = null;
		mConnectionChangeReceiver = null;
		// The callback is installed before parameters are sent and before any StartRecv, so no
		// data or event can arrive without it.
		LiveObs.setCallback(mLiveCallBack);
		NativeLive.SetLowDelay();
		NativeLive.AddObs();
		
		// 推流与拉流参数，拼成 JSON 传给 NativeLive.SetParam
		int width = LiveParam.CAMERA_WIDTH;
		int height = LiveParam.CAMERA_HEIGHT;
		int fps = LiveParam.FRAME_RATE;
    	double crf = 32.0;
    	int bit_rate = LiveParam.VIDEO_BITRATE;
    	int sample_rate = LiveParam.SAMPLE_RATE;
    	int ch_num = LiveParam.CHANNEL_NUM;
    	int audio_bitrate = LiveParam.AUDIO_BITRATE;
		int publish_timeout = LiveParam.publish_timeout;
		int publish_reconnect_times = LiveParam.publish_reconnect_times;
		
		int watch_timeout = LiveParam.watch_timeout;
		int watch_reconnect_times = LiveParam.watch_reconnect_times;
		
		String buffertime = "5";
		
		// Builds flat JSON by concatenation, values unquoted: crf gives "crf":32.0, and the string
		// buffertime still appears bare as "buffer_time":5.
		String videoParams = "{"+"\""+"width"+"\""+":"+String.valueOf(width)+","+"\""+"height"+"\""+":"+String.valueOf(height)+","+"\""+"frame_rate"+"\""+":"+String.valueOf(fps)+","+"\""+"crf"+"\""+":"+String.valueOf(crf)+","+"\""+"bit_rate"+"\""+":"+String.valueOf(bit_rate)+","+"\""+"sample_rate"+"\""+":"+String.valueOf(sample_rate)+","+"\""+"ch_num"+"\""+":"+String.valueOf(ch_num)+","+"\""+"audio_bitrate"+"\""+":"+String.valueOf(audio_bitrate)+","+"\""+"publish_timeout"+"\""+":"+String.valueOf(publish_timeout)+","+"\""+"publish_reconnect_times"+"\""+":"+String.valueOf(publish_reconnect_times)+","+"\""+"watch_timeout"+"\""+":"+String.valueOf(watch_timeout)+","+"\""+"watch_reconnect_times"+"\""+":"+String.valueOf(watch_reconnect_times)+","+"\""+"buffer_time"+"\""+":"+String.valueOf(buffertime)+"}";
		// A negative result means the parameters were rejected; finish() does not return from
		// onCreate, so the dialog and button are still set up.
		if(NativeLive.SetParam(videoParams) < 0) {
			showAlert("直播参数错误");
			finish();
		}
		
		// Back can cancel the buffering dialog, but a touch outside it cannot.
		mProcessDialog = new ProgressDialog(this);
		mProcessDialog.setCancelable(true);
		mProcessDialog.setCanceledOnTouchOutside(false);

		mWatchBtn = (Button) findViewById(R.id.watch_btn);
		mWatchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isWatching) {
					stopWatch();
				} else {
					startWatch();
				}
			}
		});
	}
	
	private void startWatch() {
		
		String PLAY_URL = "100001";
		// A negative return ends the screen; otherwise the dialog stays up until the first frame
		// or a StopBuffering event.
		if (NativeLive.StartRecv(PLAY_URL) < 0) {
			showAlert("开始观看失败");
			finish();
		} else {
			mProcessDialog.show();
		}
	}

	/**
	 * Resets the button and dialog even when nothing is playing, and releases the audio player
	 * (event 2 makes a new one). It is called from onStop and from events 3 and 7.
	 */
	private void stopWatch() {
		NativeLive.StopRecv();
		stopAudioPlay();
		isWatching = false;
		mWatchBtn.setText("开始观看");
		mProcessDialog.dismiss();
	}

	/**
	 * Does nothing if a player already exists, so repeated connect events create only one.
	 */
	private void startAudioPlay() {
		if (null == mAudioPlay) {
			// Published only once initialised: the receiving thread plays as soon as it sees it.
			AudioPlay audioPlay = new AudioPlay();
			audioPlay.init();
			mAudioPlay = audioPlay;
		}
	}

	private void stopAudioPlay() {
		if (null != mAudioPlay) {
			mAudioPlay.destroy();
			mAudioPlay = null;
		}
	}

	/**
	 * Keeps the same receiver object across resumes and registers it for connectivity broadcasts
	 * each time.
	 */
	private void registerConnectionChangeReceiver() {
		if (null == mConnectionChangeReceiver) {
			mConnectionChangeReceiver = new ConnectionChangeReceiver();
		}
		registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Paired with the register call in onResume; runs from onStop.
	 */
	private void unregisterConnectionChangeReceiver() {
		unregisterReceiver(mConnectionChangeReceiver);
	}

	/**
	 * The OK button only closes the dialog.
	 */
	private void showAlert(String info) {
		new AlertDialog.Builder(this).setTitle("错误").setMessage(info).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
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
		// Leaving the screen stops the stream and releases audio before the receiver is removed.
		stopWatch();
		unregisterConnectionChangeReceiver();
	}
}
