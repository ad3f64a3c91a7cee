/*
 * Runs a live broadcast screen with a camera preview, a publish button, mute and flash buttons and
 * camera switching. A press of the publish button picks an encoder configuration by network state
 * and asks NativeLive to start publishing, showing a progress dialog. Native events arrive through
 * LiveObs into notifyEvent, which posts them to handler so the UI work in handleMessage runs on
 * the thread that built the activity. A connect-OK event switches the screen to publishing and
 * starts camera publishing and audio capture, while connect or send errors stop publishing and
 * show an alert chosen by network state. onStop always calls stopPublish.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.example.luofeimm.R;
import com.dortarix.vinnylive.AudioRecordThread;
import com.dortarix.vinnylive.BuileGestureExt;
import com.dortarix.vinnylive.CameraView;
import com.dortarix.vinnylive.ConnectionChangeReceiver;
import com.dortarix.vinnylive.LightnessControl;
import com.dortarix.vinnylive.LiveObs;
import com.dortarix.vinnylive.NativeLive;

public class BroadcastActivity extends Activity {

	private final static String TAG = "MainActivity";
	private CameraView mCameraView = null;
	private Button mPublishBtn = null;
	private GestureDetector mGestureDetector = null;
	private Boolean mIsAutoFocus;
	/**
	 * Decides what the publish button does; it is set true only once the native connection reports
	 * OK, not when StartPublish returns.
	 */
	private boolean isPublishing = false;
	private boolean isAudioing = false; //判断是否正在录音
	/**
	 * Null whenever no capture thread runs; startAudioCapture and stopAudioCapture keep at most
	 * one alive.
	 */
	private AudioRecordThread mAudioRecordThread = null;//音频采集线程
	private ConnectionChangeReceiver mConnectionChangeReceiver;	//网络状态监听广播
    private Button mAudioBtn;
	private Button mFlashBtn;
	private ProgressDialog mProcessDialog;
	/** BroadcastLandActivity, the landscape twin, sets these before onCreate. */
	protected int mLayoutId = R.layout.broadcast_vhall;
	protected int mOri = NativeLive.Screen_orientation_portrait;
	protected String mExtraParam = "";
	private LiveObs.LiveCallback mLiveCallBack = new LiveObs.LiveCallback() {
		@Override
		public void notifyVideoData(final byte[] data) {

		}

		@Override
		public void notifyAudioData(byte[] data, int type) {
		}

		@Override
		public void notifyEvent(int resultCode, String content) {
			// The event code becomes msg.what and the text becomes msg.obj; any exception while
			// posting is swallowed, so that event is lost.
			if(handler != null)
			{
				try
				{
					Message message = new Message();
					message.what = resultCode;
					message.obj = content;
					handler.sendMessage(message);
				}catch(Exception e)
				{
					
				}
			}
		}
	};
	
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity.
	 */
	private Handler handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.what)
	        {
		        case LiveObs.OK_PublishConnect:
		        {
					 // Closes the dialog that startPublish opened once the connection succeeds.
					 mProcessDialog.dismiss();
			         isPublishing = true;
			         mPublishBtn.setText("停止直播");
					 // Camera publishing and audio capture begin only after the native side
					 // confirms the connection, never straight from the button press.
					 mCameraView.startPublish();
					 startAudioCapture();
		        	break;
		        }
		        case LiveObs.ERROR_PublishConnect:
			    {
		            // Publishing is torn down first, so the button is back to its start label
		            // before the alert shows.
		            stopPublish();
		            int netState = ConnectionChangeReceiver.ConnectionDetect(BroadcastActivity.this);
		            switch (netState) 
		            {
	                    case 0: // no network
	                    	showAlert("没有可以使用的网络");
	                        break;
	                    default:
							showAlert("服务器任性...连接失败");
	                        break;
	                }
		        	break;
			    }
		        case LiveObs.ERROR_Send:
		        {
					stopPublish();
		            int netState = ConnectionChangeReceiver.ConnectionDetect(BroadcastActivity.this);
		            switch (netState) 
		            {
	                    case 0: // no network
	                        showAlert("没有可以使用的网络");
	                        break;
	                    default:
	                        showAlert("网断啦！不能再带你直播带你飞了");
	                        break;
	                }
		        	break;
		        }
		        case LiveObs.INFO_Speed_Upload: //实时上传速度
		        {
					// The speed text is the content string passed to notifyEvent, logged here with
					// a kbps suffix.
					String speed = (String) msg.obj;
					Log.e(TAG, "上传速度: " +  speed +  "kbps");
		        	break;
			    }
		        default:
		            break;
	        }
	        super.handleMessage(msg);
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LightnessControl.setLightnessMax(this);
		setContentView(mLayoutId);

        mIsAutoFocus = true;

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);

		mCameraView = new CameraView(this, surfaceView, mOri);
		mCameraView.init(0, new RelativeLayout.LayoutParams(0,0), 0, mIsAutoFocus);

		isPublishing = false;
		// Audio starts unmuted, with the microphone open, so the first press of the audio button mutes it.
		isAudioing = true;
		openAudio();
		mAudioRecordThread = null;
		mConnectionChangeReceiver = null;

        // Registered before any publish attempt, so events caused by StartPublish reach handler.
        LiveObs.setCallback(mLiveCallBack);
		NativeLive.SetLowDelay();
        NativeLive.AddObs();


		// 加载对话框
		mProcessDialog = new ProgressDialog(this);
		// Back can dismiss the dialog, but with no cancel listener this does not stop a pending
		// connection attempt.
		mProcessDialog.setCancelable(true);
		mProcessDialog.setCanceledOnTouchOutside(false);


		mAudioBtn = (Button) findViewById(R.id.audioBtn);
		mFlashBtn = (Button) findViewById(R.id.flashBtn);
		mPublishBtn = (Button) findViewById(R.id.publish_btn);
		mPublishBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(true == isPublishing)
				{
					stopPublish();
		        }
				else
				{
					String param = null;
		            int netState = ConnectionChangeReceiver.ConnectionDetect(BroadcastActivity.this);
		            // 按网络类型选择参数配置
		            switch (netState) 
		            {
		                // The three configurations match except for crf, which is 34.0 for state 2
		                // and 32.0 for states 1 and 3.
		                case 1:
				            param = "{\"width\":640,\"height\":480,\"frame_rate\":10,\"bit_rate\":200000,\"crf\":32.0,\"sample_rate\":16000,\"ch_num\":1,\"audio_bitrate\":16000,\"publish_timeout\":5000,\"publish_reconnect_times\":1,\"watch_timeout\":5000,\"watch_reconnect_times\":15,\"buffer_time\":5}";
				            Log.d("main", "param:" + param);
							startPublish(param);
		                    break;
	                    case 2:
				            param = "{\"width\":640,\"height\":480,\"frame_rate\":10,\"bit_rate\":200000,\"crf\":34.0,\"sample_rate\":16000,\"ch_num\":1,\"audio_bitrate\":16000,\"publish_timeout\":5000,\"publish_reconnect_times\":1,\"watch_timeout\":5000,\"watch_reconnect_times\":15,\"buffer_time\":5}";
				            Log.d("main", "param:" + param);
							startPublish(param);
		                    break;
	                    case 3:
				            param = "{\"width\":640,\"height\":480,\"frame_rate\":10,\"bit_rate\":200000,\"crf\":32.0,\"sample_rate\":16000,\"ch_num\":1,\"audio_bitrate\":16000,\"publish_timeout\":5000,\"publish_reconnect_times\":1,\"watch_timeout\":5000,\"watch_reconnect_times\":15,\"buffer_time\":5}";
				            Log.d("main", "param:" + param);
							startPublish(param);
	                        break;
	                    // Any other state, including 0, starts nothing and shows no message, so
	                    // the press has no visible effect.
	                    default:
	                    	break;
		            }
				}
				

			}
		});

		mGestureDetector = new BuileGestureExt(BroadcastActivity.this, new BuileGestureExt.OnGestureResult() {

			@Override
			public void onGestureResult(int direction, MotionEvent e) {
				switch (direction) {
				case 5: { // short press
                    // Tap-to-focus applies only when autofocus is off; onCreate turns autofocus
                    // on.
                    if(!mIsAutoFocus)
					    mCameraView.focusOnTouch(e);
					break;
				}
				}
			}

			@Override
			public void onGestureResult(int direction) {
				
			}

			@Override
			public void onGestureResult(int direction, float e) {
			}
		}).Buile();

	}

	public void onChangeCamera(View v) {
		if (mCameraView != null) {
			mCameraView.changeCamera();
		}
	}

	public void onFlash(View v) {
		if (mCameraView != null) {
			// The flash button label switches between its two texts according to the value
			// changeFlash returns.
			boolean ret = mCameraView.changeFlash();
			if(ret == true)
				mFlashBtn.setText("关闭闪光灯");
			else
				mFlashBtn.setText("开启闪光灯");
		}
	}
	
	private void startPublish(String param) {
		// mExtraParam is spliced in right after the opening brace: with "" the JSON is unchanged,
		// and with "\"k\":1," the result starts "{\"k\":1,\"width\":640,...". A non-empty value
		// must therefore be JSON members ending in a comma.
		param = "{" + mExtraParam + param.substring(1);
		if (NativeLive.SetParam(param) < 0) 
		{
			showAlert("直播参数错误");
			// A rejected configuration closes the screen after queuing the alert.
			finish();
			return;
		}
		
		String token = "YOUR_PUBLISH_TOKEN";
		String publishId = "100001";
		// Success here only shows the progress dialog; isPublishing and the button label change
		// later, when OK_PublishConnect arrives.
		if (NativeLive.StartPublish(publishId, token) < 0) 
		{
			showAlert("开始直播失败");
			finish();
		}	
		else
		{
			mProcessDialog.show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// All activity touch events go to the gesture detector, which reports a short press back
		// through onGestureResult.
		return mGestureDetector.onTouchEvent(event);
	}

	public void onAudioSwitch(View v)
	{
		// Muting calls the static AudioRecordThread methods, so it works whether or not a capture
		// thread is running, and the state carries into the next publish.
		if(true == isAudioing)
		{
			closeAudio();
			isAudioing = false;
			mAudioBtn.setText("已静音");
		}
		else
		{
			openAudio();
			isAudioing = true;
			mAudioBtn.setText("静音");
		}

	}

	private void openAudio()
	{
		AudioRecordThread.openAudio();
	}

	private void closeAudio()
	{
		AudioRecordThread.closeAudio();
	}

	private void stopPublish()
	{
	    // Dismisses the dialog too, covering a stop while a connection is still pending.
	    mProcessDialog.dismiss(); 	
    	mCameraView.stopPublish();
		// Does nothing when no capture thread is running.
		stopAudioCapture();

		NativeLive.StopPublish();
	    isPublishing = false;
	    mPublishBtn.setText("开始直播");
	}

	private void startAudioCapture() {
		if (null == mAudioRecordThread) {
			mAudioRecordThread = new AudioRecordThread();
			mAudioRecordThread.init();
			mAudioRecordThread.start();
		}
	}

	private void stopAudioCapture() {
		if (null != mAudioRecordThread) {
			mAudioRecordThread.stopThread();
			mAudioRecordThread = null;
		}
	}
	
	private void registerConnectionChangeReceiver()
	{
		// One receiver object is reused across every resume rather than being built again each
		// time.
		if(null == mConnectionChangeReceiver)
		{
			mConnectionChangeReceiver = new ConnectionChangeReceiver();
		}
		registerReceiver(mConnectionChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	private void unregisterConnectionChangeReceiver()
	{
		unregisterReceiver(mConnectionChangeReceiver);
	}

	private void showAlert(String info)
	{
		// The alert has only a confirm button, which just closes it.
		new AlertDialog.Builder(this).setTitle("错误")
		.setMessage(info)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    }).show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerConnectionChangeReceiver();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Leaving the screen ends the broadcast and resets the button to its start label.
		stopPublish();
		unregisterConnectionChangeReceiver();
	}
}
