/*
 * Runs the broadcaster's side of a live room. It previews the camera, pushes video and audio
 * through NativeLive, and keeps the room's chat, counters and member lists current by polling HTTP
 * endpoints. Every HTTP request runs on its own thread through HttpHandlerRun and is started with
 * a number that picks the matching arg1 branch of handl. That branch updates fields and views and
 * often starts the next request: startup chains share info (6), then room info (1), then an
 * open-ended /app/live poll (4). Native stream events arrive through mLiveCallBack and are moved
 * to the main thread by handler, which starts or stops camera publishing and audio capture.
 * Leaving the screen sets isFinish and ends the stream, and the activity closes once the end or
 * poll reply arrives.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpHandlerRun;
import com.example.httpbase.HttpImage;
import com.example.luofeimm.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dortarix.vinnylive.AudioRecordThread;
import com.dortarix.vinnylive.CameraView;
import com.dortarix.vinnylive.ConnectionChangeReceiver;
import com.dortarix.vinnylive.LightnessControl;
import com.dortarix.vinnylive.LiveObs;
import com.dortarix.vinnylive.NativeLive;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLiveRoomActivity extends Activity{
	private final static String TAG = "MainActivity";  
	/**
	 * Tag sent with the share image download; mHander acts only on this value.
	 */
	private static final int MSG_ARG_SHARE_IMG_LOADED = 2000;
	private static final int MSG_ARG_SHARE_IMG_TO_ARRAY = 20001;
	
	/**
	 * Display density read in onCreate; it is static, so every instance shares the last value
	 * written.
	 */
	public static float density = 0.0F;
    /**
     * Stream id and token for NativeLive.StartPublish, filled from the room-info replies (branches
     * 1 and 11); both must be non-empty before a broadcast can start.
     */
    public String vhallPhoneId=null;
    public String vhallPhoneToken=null;
    public String roomid=null;
    /**
     * Time stamp of the newest chat batch, sent as ltim on each poll and replaced by the reply's
     * gtim; "0" means the room was just entered.
     */
    public String lastMSGtim="0";
    public String uname=null;
    
    /**
     * Set when the launching intent carries ljzb 100; it adds ismszb to the start request and
     * switches sharing to a fixed thumbnail and title.
     */
    private boolean mszb=false;
    
	/**
	 * Set when the user leaves (back key or onStop); the next poll reply or live-end reply then
	 * finishes the activity instead of continuing.
	 */
	public boolean isFinish=false;
	/**
	 * true while the online list is collapsed, so the next tap expands it.
	 */
	public boolean iszxshow=true;//在线收缩
	public boolean isunzxshow=true;//未在线收缩
	
	/**
	 * True from the moment a broadcast stops until the /app/myRoom reply (branch 11) refreshes the
	 * stream credentials; startPublish refuses to start while it is set.
	 */
	public boolean stopReload=false;
	
	public Button btn_triangle=null;
	
	public ImageButton img_btn_weichat_friend=null;
	public ImageButton img_btn_weiquan=null;
	
	public RelativeLayout msgRelativeLayout =null;
	public ScrollView myMsgSV=null;
	public EditText msgEt=null;
	public LinearLayout live_share_Rl =null;
	
	public TextView text_rest_min=null;
	public TextView text_user_back_num=null;
	public TextView text_online_num2=null;
	/**
	 * Id returned by MyLiveRoomMsgView.createMsg and passed back into the next call, chaining
	 * successive chat views.
	 */
	public int mlmvId=0;
	public int msgCount=0;
	
	/**
	 * Time of the last full (isall=1) poll, zero until the first one; while zero, an announcement
	 * does not add up=1.
	 */
	public long lastCurrTime=0;
	/**
	 * Times of the last online and restore list fetches; a panel reopened within 30 s keeps the
	 * list already shown unless trRoomFlag or hfRoomFlag forces a refetch.
	 */
	public long lastOnlineUserTime=0;
	public long lastUnOnlineUserTime=0;
	/**
	 * Time of the last remaining-time warning, so that toast shows at most once a minute.
	 */
	public long lastTipSYBZ=0;
	
	public String shareTitle="";
	public String shareDetails="";
	public String shareImgName="";
	
	LinearLayout llonlineList=null;
	LinearLayout relativeLayout1UnOnline=null;
	ListView onlineScroll=null;
	ListView lvUnOnlineUs=null;
	/**
	 * Forces the next opening of the online list to refetch; set by an announcement message and
	 * after a member is restored.
	 */
	boolean trRoomFlag=false;
	
	/**
	 * Forces the next opening of the restore list to refetch; set after a member is kicked.
	 */
	boolean hfRoomFlag=false;
	
	/**
	 * True after /app/liveStart succeeds and until the stream ends; while it is set, each poll
	 * sends liveing=1.
	 */
	boolean zbStartFlag=false;
	/**
	 * Lets only the first room-info reply start the poll loop, so later replies cannot start a
	 * second loop.
	 */
	boolean myRoomNo1Flag=true;
	
	/**
	 * Rows behind the two member lists; each list reply replaces them, and alertYesOnClick
	 * shortens them when a kick or restore is confirmed.
	 */
	public List<Map<String, Object>> onlineUserLm=new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> unOnlineUserLm=new ArrayList<Map<String, Object>>();
	
	public TextView text_net_speed;
	public ImageView img_net_speed;
	
    private CameraView mCameraView;
    private Boolean mIsAutoFocus;
    /**
     * Whether the microphone is switched on; starts true because onCreate opens audio, and
     * onAudioSwitch toggles it together with the mike icon.
     */
    private boolean isAudioing;
    
    private ProgressDialog mProcessDialog;
    
    /**
     * Non-null only while capture runs, between a successful publish connect and stopPublish.
     */
    private AudioRecordThread mAudioRecordThread;
    private ConnectionChangeReceiver mConnectionChangeReceiver;
    
    private ImageButton mAudioBtn;
    private ImageButton mFlashBtn;
    private ImageButton mPublishBtn;
    /**
     * True only between OK_PublishConnect and stopPublish; decides whether the publish button asks
     * to end or tries to start.
     */
    private boolean isPublishing;
    
    
    //微信分享接口
    private IWXAPI mWxapi;
    
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Arguments of the most recent confirm call, read only when its yes button is pressed.
	 */
	private int confirmidx;
	private Map<String, String> confirmMparam;
	private int confirmHandlIidx;
	/**
	 * Camera read out of CameraView by confirmCamera; btnZoomOnClick treats null as not yet live.
	 */
	private Camera mCamera;
	private int maxZoom = 0;
	/**
	 * Zoom position kept as a fraction so pinch steps of 0.3 add up; it is cast to int when
	 * applied.
	 */
	private double focalLength = 0 ;
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	//在activity 中将ljzb 值获取
    	Intent intent = getIntent();
    	// ljzb 100 turns on mszb; any other value, or a missing extra (default 0), leaves it off.
    	int ljzb = intent.getIntExtra("ljzb",0);
    	if(ljzb==100){
    		mszb=true;
    	}
    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题，非全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        LightnessControl.setLightnessMax(this);//最大亮度
                
        setContentView(R.layout.activity_live_show);
        
       
        
       DisplayMetrics displayMetrics = new DisplayMetrics();
	   getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	   density = displayMetrics.density;
        
	   isFinish=false;
	   lastMSGtim="0";
	   lastCurrTime=0;
	 
       // Gives MyLiveRoomMsgView a fresh map each time the room opens.
       MyLiveRoomMsgView.mbit=new HashMap<>();
        msgRelativeLayout=(RelativeLayout) findViewById(R.id.msgRelativeLayout);
        myMsgSV=(ScrollView)findViewById(R.id.myMsgSV);
        llonlineList=(LinearLayout) findViewById(R.id.llonlineList);
        onlineScroll=(ListView) findViewById(R.id.onlineScroll);
        lvUnOnlineUs=(ListView) findViewById(R.id.lvUnOnlineUs);
        relativeLayout1UnOnline=(LinearLayout) findViewById(R.id.relativeLayout1UnOnline);
        
        
        text_net_speed=(TextView) findViewById(R.id.text_net_speed);
        img_net_speed=(ImageView) findViewById(R.id.img_net_speed);
        
        mIsAutoFocus = true;
        SurfaceView surfaceView = (SurfaceView)findViewById(R.id.camera_surfaceview);
        // Opens the back camera into the layout's SurfaceView with autofocus enabled.
        mCameraView = new CameraView(this, surfaceView, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        mCameraView.init(0, params, Camera.CameraInfo.CAMERA_FACING_BACK,mIsAutoFocus);
        
        isPublishing = false;
        isAudioing = true;
        // The microphone starts open, matching isAudioing.
        openAudio();
        mAudioRecordThread = null;
        mConnectionChangeReceiver = null;
        
        text_rest_min=(TextView)findViewById(R.id.text_rest_min);
        text_user_back_num=(TextView)findViewById(R.id.text_user_back_num);
        text_online_num2=(TextView)findViewById(R.id.text_online_num2);
        
        msgEt=(EditText) findViewById(R.id.msgEt);
        live_share_Rl=(LinearLayout) findViewById(R.id.live_share_Rl);
        btn_triangle=(Button) findViewById(R.id.btn_triangle);
        // 初始化直播SDK
        LiveObs.setCallback(mLiveCallBack);//设置状态回调
        NativeLive.SetLowDelay();	//设置实时延迟
        NativeLive.AddObs();		//添加observer
        
        //开始这两个不显示
        onlineScroll.setVisibility(View.INVISIBLE);
        relativeLayout1UnOnline.setVisibility(View.INVISIBLE);
        
        
        // One dialog serves every start: it is shown after StartPublish succeeds and dismissed by
        // OK_PublishConnect or by stopPublish.
        mProcessDialog = new ProgressDialog(this);
        mProcessDialog.setCancelable(true);
        mProcessDialog.setCanceledOnTouchOutside(false);
        
        mAudioBtn = (ImageButton)findViewById(R.id.img_btn_mike);
        mFlashBtn = (ImageButton)findViewById(R.id.img_btn_blot);
        mPublishBtn = (ImageButton)findViewById(R.id.startOrStop);
        mPublishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While live, the button only asks to end (confirm id 2); otherwise it picks
				// encoder settings from the network state.
				if(isPublishing)
				{
					confirm("~您确认要结束直播吗?~", 2, null, 0);
				}
				else
				{
					
					int netState = ConnectionChangeReceiver.ConnectionDetect( MyLiveRoomActivity.this);
			    	// States 1 and 3 use crf 32 and state 2 uses crf 34, with all other settings
			    	// equal; any other state starts nothing.
			    	switch (netState)
			   		{
			    	
				        	case 1:
				        		String param1 = "{\"width\":640,\"height\":480,\"frame_rate\":10,\"bit_rate\":200000,\"crf\":32.0,\"sample_rate\":16000,\"ch_num\":1,\"audio_bitrate\":16000,\"publish_timeout\":5000,\"publish_reconnect_times\":1,\"watch_timeout\":5000,\"watch_reconnect_times\":15,\"buffer_time\":5,\"orientation\":0}";
				        		Log.d("main", "param:" + param1);
				        		startPublish(param1);
				        		break;
				        	case 2:
				        		String param2 = "{\"width\":640,\"height\":480,\"frame_rate\":10,\"bit_rate\":200000,\"crf\":34.0,\"sample_rate\":16000,\"ch_num\":1,\"audio_bitrate\":16000,\"publish_timeout\":5000,\"publish_reconnect_times\":1,\"watch_timeout\":5000,\"watch_reconnect_times\":15,\"buffer_time\":5,\"orientation\":0}";
				        		Log.d("main", "param:" + param2);
				        		startPublish(param2);
				        		break;
				        	case 3:
				        		String param = "{\"width\":640,\"height\":480,\"frame_rate\":10,\"bit_rate\":200000,\"crf\":32.0,\"sample_rate\":16000,\"ch_num\":1,\"audio_bitrate\":16000,\"publish_timeout\":5000,\"publish_reconnect_times\":1,\"watch_timeout\":5000,\"watch_reconnect_times\":15,\"buffer_time\":5,\"orientation\":0}";
				        		Log.d("main", "param:" + param);
				        		startPublish(param);
				        }
				}
			}
		});
        
        // Pinch gestures passed on from onTouchEvent drive zoom through myGestureDetector.
        scaleGestureDetector = new ScaleGestureDetector(this, new myGestureDetector());
        
        // Reads the camera now, so zoom can work before going live if CameraView already holds
        // one.
        confirmCamera();
        
        live_share_Rl.setVisibility(View.VISIBLE);
        mWxapi = WXAPIFactory.createWXAPI(this, null);
    	mWxapi.registerApp("YOUR_WX_APP_ID");
        // First link of the startup chain: the reply lands in branch 6, which requests room info
        // (branch 1), which in turn starts the chat poll (branch 4).
        new Thread(new HttpHandlerRun(handl,"http://" + this.getResources().getString(R.string.url)
				+ "/app/getLiveInfoData", null, 6)).start();
        
    }
    public void onChangeCamera(View v)
    {
    	// The camera object is read again after switching, so zoom targets the camera now in use.
    	if(mCameraView != null)
    	{
    		mCameraView.changeCamera();
    		confirmCamera();
    	}
    }
	public void alertYesOnClick(DialogInterface dialog, int id,Map<String, String> mparam,int handlIidx)
	{
		// id 1 opens recharge, id 2 ends the broadcast, id 3 kicks or restores a member; other ids
		// do nothing.
		if(id==1)
		{
			Toast.makeText(this, "~前往充值~", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(MyLiveRoomActivity.this, LiveRechargeActivity.class);
			startActivity(intent);
		}else if(id==2)
		{
			// Ending clears zbStartFlag at once and sets stopReload, so no restart is allowed
			// until the myRoom reply (branch 11) refreshes the stream id and token.
			zbStartFlag=false;
			stopPublish();
			stopReload=true;
			new Thread(new HttpHandlerRun(handl,"http://"+this.getResources().getString(R.string.url)+"/app/myRoom",null,11)).start();
		}else if(id==3)//操作用户
		{
			// The user leaves the list only once the operator confirms.
			List<Map<String ,Object>> ulm = handlIidx==8 ? onlineUserLm : unOnlineUserLm;
			// handlIidx 8 selects the online list and any other value the restore list; only the
			// first row with the same uid is removed, and the break ends the loop right after the
			// removal, so the iterator is not advanced over the changed list.
			for (Map m : ulm) {
				if(m.get("uid")!=null && m.get("uid").toString().equals(mparam.get("uid"))){
					ulm.remove(m);
					break;
				}
			}

			// The reply goes to branch 8 or 10, which rebuilds the adapter from the already
			// shortened list and adjusts the counters.
			new Thread(new HttpHandlerRun(handl,"http://"+this.getResources().getString(R.string.url)+"/app/operateOnlineUser",mparam,handlIidx)).start();
		}
	}
    public void onFlash(View v)
    {
    	if(mCameraView != null)
    	{
    		// changeFlash returns the new flash state, which picks the icon.
    		boolean ret = mCameraView.changeFlash();
    		if(ret)
    			mFlashBtn.setImageResource(R.drawable.lf_blot_open);
    		else
    			mFlashBtn.setImageResource(R.drawable.lf_blot_close);
    	}
    }
    private void startPublish(String param)
    {
    	// The tag holds the last sjs value from the poll. A value of 20 or less, e.g. 15, blocks
    	// the start and offers recharge; a missing tag (no poll reply yet) skips the check.
    	Object shij=text_rest_min.getTag();
    	if(shij!=null&&  Integer.parseInt(shij.toString())<=20){
    		confirm("~剩余时间不足以开始本次直播,请充值~", 1, null, 0);
    		return;
    	}
    	/**
		 *  重新启动 
		 */
    	if(stopReload){
    		Toast.makeText(this, "正在生成直播...",  Toast.LENGTH_SHORT).show();
    		return;
    	}
		// Parameters must be set before StartPublish; a negative result closes the activity.
		int ret = NativeLive.SetParam(param);
		if(ret < 0)
		{
			showAlert("直播参数错误");
			finish();
			return;
		}
		String token = vhallPhoneToken;
		String stream_id = vhallPhoneId;
		// Credentials come from the room-info reply; until it arrives the start is refused without
		// closing the activity.
		if(token == null || "".equals(token) || stream_id == null || "".equals(stream_id))
		{
			Toast.makeText(this, "~您的网络不佳~无法开始直播~请按手机返回重试~", Toast.LENGTH_SHORT).show();
			return;
		}
		ret = NativeLive.StartPublish(stream_id, token);
		if(ret < 0)
		{
			showAlert("开始直播失败~请按手机返回重试~");
			finish();
			return;
		}
		else
		{
			// Stays up until handler sees OK_PublishConnect or stopPublish dismisses it; the user
			// can also cancel it.
			mProcessDialog.show();
		}
		// The camera is read again here so zoom works on the live stream.
		confirmCamera();
		
		Map<String, String> params=new HashMap<String, String>();
		params.put("vhallPhoneId", vhallPhoneId);
		// ismszb carries a random number; the request only needs it to be present.
		if(mszb){
			params.put("ismszb",String.valueOf(Math.random()));
		}
		// The reply (branch 3) sets zbStartFlag; it runs alongside the native connect, so either
		// one may finish first.
		new Thread(new HttpHandlerRun(handl,"http://"+this.getResources().getString(R.string.url)+"/app/liveStart",params,3)).start();
    }
    public boolean onTouchEvent(MotionEvent event){
		// Every touch goes to the pinch detector and is reported as handled.
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}
    public void onAudioSwitch(View v)
    {
    	// Only switches the microphone through AudioRecordThread's static calls; publishing state
    	// is not touched.
    	if(isAudioing == true)
    	{
    		closeAudio();
    		isAudioing = false;
    		mAudioBtn.setImageResource(R.drawable.lf_mike_close);
    	}
    	else
    	{
    		openAudio();
    		isAudioing = true;
    		mAudioBtn.setImageResource(R.drawable.lf_mike_open);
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
    	// Runs whether or not a stream is live (onStop calls it too), so every call posts
    	// /app/liveEnd; its reply (branch 2) is what finishes the activity when isFinish is set.
    	mProcessDialog.dismiss();
    	mCameraView.stopPublish();
    	stopAudioCapture();
    	NativeLive.StopPublish();
    	isPublishing = false;
    	mPublishBtn.setImageResource(R.drawable.lf_live_show_begin);
    	Map<String, String> params=new HashMap<String, String>();
		params.put("vhallPhoneId", vhallPhoneId);
    	new Thread(new HttpHandlerRun(handl,"http://"+this.getResources().getString(R.string.url)+"/app/liveEnd",params,2)).start();
    }
    private void startAudioCapture()
    {
    	// Does nothing while a capture thread exists, so repeated connect events start only one.
    	if(mAudioRecordThread == null)
        {
        	mAudioRecordThread = new AudioRecordThread();
        	mAudioRecordThread.init();
    		mAudioRecordThread.start();
        }      
    }
    private void stopAudioCapture()
    {		
		if(mAudioRecordThread!= null)
		{
			// Clearing the reference lets the next connect create a fresh thread.
			mAudioRecordThread.stopThread();
			mAudioRecordThread = null;
		}	
    }
    private void registerConnectionChangeReceiver()
    {
        // One receiver is created lazily and registered on every onResume; onStop unregisters it,
        // so the calls stay paired.
        if(mConnectionChangeReceiver == null)
        	mConnectionChangeReceiver = new ConnectionChangeReceiver();
        	
    	registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      }	
    private void unregisterConnectionChangeReceiver()
    {
    	unregisterReceiver(mConnectionChangeReceiver);
    }
    private void showAlert(String info)
    {
    	new AlertDialog.Builder(this).setTitle("错误")   
        .setMessage(info)   
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialoginterface, int i) {   
             //nothing   
            }   
        })   
        .show(); 
    }
    
    /**
     * Only events are used: each is copied into a Message for handler, which runs on the main
     * thread; audio and video frame callbacks are ignored.
     */
    private LiveObs.LiveCallback mLiveCallBack = new LiveObs.LiveCallback()
    {
		@Override
		public void notifyAudioData(byte[] data, int nLen) {
			
		}

		@Override
		public void notifyVideoData(byte[] data) {
			
		}

		@Override
		public void notifyEvent(int nEvent, String message) {
			
			if(handler != null)
			{
				try{
					Message msg = new Message();
					msg.what = nEvent;
					msg.obj = message;
					handler.sendMessage(msg);		
				}
				catch(Exception e)
				{
					
				}
			}		
		}    	
    };
    
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; what holds the native event code and obj holds its message string.
     */
    private Handler handler = new Handler()
    {

        public void handleMessage(Message msg) {
        	
        	switch (msg.what)
           	{
           	// The connection is made: only now do camera publishing and audio capture start.
           	case LiveObs.OK_PublishConnect://开始推流
           		mProcessDialog.dismiss();
           		isPublishing = true;
           		mPublishBtn.setImageResource(R.drawable.lf_live_show_end);
           		mCameraView.startPublish();
           		startAudioCapture();
           		break;
           	// Connection lost or sending failed: the stream stops, stopReload is set and
           	// credentials are fetched again through myRoom (branch 11) before a restart is
           	// allowed; both network-state branches do the same apart from the alert text.
           	case LiveObs.ERROR_PublishConnect://断开
           		stopPublish();
           		int netState = ConnectionChangeReceiver.ConnectionDetect( MyLiveRoomActivity.this);
           		switch (netState)
           		{
		        	case 0:
		        		stopReload=true;
		        		new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/myRoom",null,11)).start();
		        		showAlert("您的网络出现了问题,直播中断了.请重新开始..");
		        		break;
		        	default:
		        		stopReload=true;
		        		new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/myRoom",null,11)).start();
		        		showAlert("您的网络出现了问题,直播中断了.请重新开始");
           		}
           		break;
           	case LiveObs.ERROR_Send:
           		stopPublish();
           		int netState2 = ConnectionChangeReceiver.ConnectionDetect( MyLiveRoomActivity.this);
           		switch (netState2)
           		{
		        	case 0:
		        		stopReload=true;
		        		new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/myRoom",null,11)).start();
		        		showAlert("您的网络出现了问题,直播中断了.请重新开始.");
		        		break;
		        	default:
		        		stopReload=true;
		        		new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/myRoom",null,11)).start();
		        		showAlert("您的网络出现了问题,直播中断了.请重新开始...");
           		}
           		break;
           	// obj is the upload rate in kbps as text; under 50 is shown red, e.g. "32.5" gives red
           	// and "120" gives green.
           	case LiveObs.INFO_Speed_Upload:
        		String strSpeed = (String)msg.obj;
        		Log.e(TAG, "上传速度: " + strSpeed +"kbps");
        		double dSpeed = Double.parseDouble(strSpeed);
        		if (dSpeed< 50) 
        		{
        			img_net_speed.setImageResource(R.drawable.netspeedred);
        		} 
        		else 
        		{
        			img_net_speed.setImageResource(R.drawable.netspeedgreen);
        		}
        		text_net_speed.setText(strSpeed+"k/s");
        		break;
           	}
            super.handleMessage(msg);
        }
    };
    
    @Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onStop.
		registerConnectionChangeReceiver();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends any stream; the live-end reply then finishes the activity
		// because isFinish is set.
		isFinish=true;
		stopPublish();
		unregisterConnectionChangeReceiver();
	}
	public void toOnlineCz(View v)
    {
		Toast.makeText(this, "前往充值~", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(MyLiveRoomActivity.this, LiveRechargeActivity.class);
		startActivity(intent);
    }
    
    
	public void btnZoomOnClick(View v)
    {
		
    	// mCamera is null when confirmCamera could not read it, so the user is told to start
    	// broadcasting first.
    	if (mCamera == null)
    	{
    		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
            .setTitle("提示")
            .setMessage("请先开始直播")
            .setNegativeButton("好", null)
             .show();
    	}
    	else
    	{
    		SeekBar seekBar = new SeekBar(this);
    		// The bar spans 0 to maxZoom and starts at the current zoom step; each move stores and
    		// applies the new step.
    		seekBar.setMax(maxZoom);
    		seekBar.setProgress((int)focalLength);
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    		{
    			@Override
    			public void onStopTrackingTouch(SeekBar seekBar) {}
    			@Override
    			public void onStartTrackingTouch(SeekBar seekBar) {}
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
    			{
    				focalLength = progress;
    				zoomCamera((int)focalLength);
    			}
    		});
		
    		AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
    		.setTitle("调整摄像头焦距")
    		.setView(seekBar)
    		.setNegativeButton("关闭", null) 
    		.create();
    		dialog.show();
    	}
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Marks the room as closing; the default back handling then runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isFinish=true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onsendmsg(View v){
		String txt=msgEt.getText().toString();
		// Text made only of whitespace is rejected, but the text is sent untrimmed.
		if("".equals(txt.trim())){
			Toast.makeText(this, "~内容不可为空~",  Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String,String> params=new HashMap<String, String>();
		params.put("txt", txt);
		params.put("rid", roomid);
		params.put("uname", uname);
		// The reply lands in branch 5; the input is cleared right away without waiting for it.
		new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/addUM",params,5)).start();
		msgEt.setText("");
		
	}
	//发送到朋友圈
	public void wxSharePyouquan(View v){
		// Sets the link and scene type, then downloads the share image on a thread; mHander
		// receives the result and calls share with the bitmap or null.
		WXSHARE.LINK="http://live.example/b/71746?rm="+roomid;
		Toast.makeText(this, "分享到朋友圈",  Toast.LENGTH_SHORT).show();
		WXSHARE.type=1;
		new Thread(new HttpImage(mHander,WXSHARE.IMAGE,MSG_ARG_SHARE_IMG_LOADED)).start();
	}
	//发送给朋友
	public void wxSharePyou(View v){
		WXSHARE.LINK="http://live.example/b/71746?rm="+roomid;
		Toast.makeText(this, "分享给朋友",  Toast.LENGTH_SHORT).show();
		WXSHARE.type=0;
		new Thread(new HttpImage(mHander,WXSHARE.IMAGE,MSG_ARG_SHARE_IMG_LOADED)).start();
	}
	
	public void closelive_share_Rl(View v){
		live_share_Rl.setVisibility(View.GONE);
	}
	
	/**
	 * Opening shows this list, hides the restore list and refetches only when trRoomFlag is set or
	 * the last fetch is over 30 s old; reopened 10 s later, it keeps the current adapter.
	 */
	public void onOnlineRl(View v){
		if(iszxshow){
			iszxshow=false;
			onlineScroll.setVisibility(View.VISIBLE);
			relativeLayout1UnOnline.setVisibility(View.INVISIBLE);
			btn_triangle.setBackgroundResource(R.drawable.lf_triangle_up);
			if(trRoomFlag || lastOnlineUserTime<System.currentTimeMillis()-30000){
				trRoomFlag=false;
				lastOnlineUserTime=System.currentTimeMillis();
				Map<String ,String> params=new HashMap<String, String>();
				params.put("rid", roomid);
				new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/onlineUser",params,7)).start();
			}
			
		}else{
			iszxshow=true;
			onlineScroll.setVisibility(View.INVISIBLE);
			btn_triangle.setBackgroundResource(R.drawable.lf_triangle_down);
		}
	}
	/**
	 * Same toggle for the restore list, refetching on hfRoomFlag or after 30 s; the reply goes to
	 * branch 9.
	 */
	public void onRecoverOnlineRl(View v){
		if(isunzxshow){
			isunzxshow=false;
			relativeLayout1UnOnline.setVisibility(View.VISIBLE);
			onlineScroll.setVisibility(View.INVISIBLE);
			if(hfRoomFlag || lastUnOnlineUserTime < System.currentTimeMillis()-30000){
				hfRoomFlag=false;
				lastUnOnlineUserTime=System.currentTimeMillis();
				Map<String ,String> params=new HashMap<String, String>();
				params.put("rid", roomid);
				new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/recoverUser",params,9)).start();
			}
		}else{
			isunzxshow=true;
			relativeLayout1UnOnline.setVisibility(View.INVISIBLE);
		}
	}
    private Handler handl = new Handler()
    {
    	
        // arg1 is the number the request was started with and obj is the parsed reply; replies
        // arrive on the main thread, so views are updated directly.
        public void handleMessage(Message msg) {
            
        	if(msg.arg1==1){//直播室信息
        		Map<String,Object> m=(Map<String, Object>) msg.obj;
        		// Stores room and stream credentials; only the first reply starts the poll with
        		// isall=1, and later ones only refresh the fields.
        		if(m!=null && m.size()>0){
        			roomid=m.get("rid").toString();
        			vhallPhoneId=m.get("vhallPhoneId").toString();
        			vhallPhoneToken=m.get("token").toString();
        			if(m.get("uname")!=null){
        				uname=m.get("uname").toString();
        			}
        			
        			if(myRoomNo1Flag){//第一次进入直播室
        				myRoomNo1Flag=false;
        				Map<String, String> params=new HashMap<String, String>();
        				params.put("ltim", lastMSGtim);
        				params.put("rm", roomid);
        				params.put("isall", "1");
        				if(zbStartFlag){
        					params.put("liveing", "1");
        				}
        				new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/live",params,4)).start();
        			}
        			
        		}
        	}else if(msg.arg1==2){//直播结束
        		// Any non-empty reply means the end was accepted; in either case a pending exit
        		// (isFinish) finishes the activity.
        		Map<String,String> mm=(Map<String, String>) msg.obj;
        		if(mm!=null && mm.size()>0){
        			zbStartFlag=false;
        			Toast.makeText(MyLiveRoomActivity.this, "直播结束!",  Toast.LENGTH_SHORT).show();
        		}else{
        			Toast.makeText(MyLiveRoomActivity.this, "异常!无法正常停止!",  Toast.LENGTH_SHORT).show();
        		}
        		if(isFinish){
        			finish();
        		}
        	}else if(msg.arg1==3){
        		Map<String,String> mm=(Map<String, String>) msg.obj;
        		if(mm!=null && mm.size()>0){
        			zbStartFlag=true;
        			Toast.makeText(MyLiveRoomActivity.this, "~直播开始~",  Toast.LENGTH_SHORT).show();
        		}else{
        			Toast.makeText(MyLiveRoomActivity.this, "抱歉,无法开始直播!请退出重试.",  Toast.LENGTH_SHORT).show();
        		}
        	}else if(msg.arg1==4){//直播
        		// Records whether this batch held an announcement (type 1), which forces the next
        		// poll to be a full one.
        		boolean blastAll=false;
        		Map<String,Object> m=(Map<String, Object>) msg.obj;
        		if(m!=null && m.size()>0){
        			if(m.get("sjs")!=null){
        				text_rest_min.setText(m.get("sjs").toString()+"分钟");
        				// The tag keeps the raw sjs value for the check in startPublish.
        				text_rest_min.setTag(m.get("sjs"));//将时间存储到tag
        				// Warnings show at most once per 60 s: 20 or less asks for a recharge, 21
        				// to 79 suggests one, and 80 or more stays silent.
        				if(lastTipSYBZ<System.currentTimeMillis()-60000){
        					lastTipSYBZ=System.currentTimeMillis();
        					String shij=m.get("sjs").toString();
        					int sj=Integer.parseInt(shij);
        					if(sj<=20){
        						Toast.makeText(MyLiveRoomActivity.this, "~剩余时间不足以开始本次直播,请充值~",  Toast.LENGTH_LONG).show();
        					}else if(sj<80){
        						Toast.makeText(MyLiveRoomActivity.this, "~剩余时间不多了,建议充值~",  Toast.LENGTH_LONG).show();
        					}
        				}
        			}
        			if(m.get("duco")!=null){
        				text_user_back_num.setText(m.get("duco").toString());
        			}
        			if(m.get("luco")!=null){
        				text_online_num2.setText(m.get("luco").toString());
        			}
        			
        			if(m.get("msg")!=null){
        				List<Map> msgList=(List<Map>)m.get("msg");
        				if(msgList!=null && msgList.size()>0){
        					String txt;
        					for (Map msgA : msgList) {
        						System.out.println(msgA);
        						// This colour is kept when c is absent or is not three digit
        						// groups; "255,0,0" gives red, while "255,0" keeps the default.
        						int R=238,G=242,B=243;
        						if(msgA.get("c")!=null){
        							String[] rgb=msgA.get("c").toString().split(",");
        							if(rgb.length>2
        									&& rgb[0].matches("[0-9]+")
        									&& rgb[1].matches("[0-9]+")
        									&& rgb[2].matches("[0-9]+")
        									){
        								R = Integer.parseInt(rgb[0]);
        								G = Integer.parseInt(rgb[1]);
        								B = Integer.parseInt(rgb[2]);
        							}
        						}
        						// Entries without a numeric type are skipped. Type 3 shows its
        						// gimg picture, type 0 shows " name : text  ", and type 1 is
        						// padded and forces a full poll plus an online-list refetch; other
        						// types show the text as it is.
        						if(msgA.get("type")!=null && msgA.get("type").toString().matches("[0-9]+")){
        							int type = Integer.parseInt(msgA.get("type").toString());
        							txt="";
        							String giftImgName=null;
        							if(msgA.get("txt")!=null
        									&& !"".equals(msgA.get("txt").toString())
        									){
        								txt=msgA.get("txt").toString();
        							}
        							if(type==3){
        								if(msgA.get("gimg") != null 
            									&&  !"".equals(msgA.get("gimg").toString())){
            								giftImgName=msgA.get("gimg").toString();
            							}
        								txt=" "+txt+"  ";
        							}else if(type==0){//消息
        								String uname="";
        								if(msgA.get("userName")!=null 
        										&& !"".equals(msgA.get("userName").toString())
        										){
        									uname=msgA.get("userName").toString();
        								}
        								txt=" "+uname+" : "+txt+"  ";
        							}else if(type==1){//公告
        								txt=" "+txt+"  ";
        								blastAll=true;
        								trRoomFlag=true;
        							}
        							// The id of each new view feeds the next call.
        							mlmvId=	MyLiveRoomMsgView.createMsg(MyLiveRoomActivity.this, msgRelativeLayout, txt,giftImgName, Color.rgb(R,G,B), mlmvId);
        						}
        					}
        				}
        			}
        			// Past 80 children the oldest 30 are dropped to bound the chat view, so 81
        			// becomes 51.
        			int childCount=msgRelativeLayout.getChildCount();
        			msgCount++;
        			if(childCount>80){
        				msgRelativeLayout.removeViews(0, 30);
        			}
        			// gtim becomes the ltim of the next poll, so only newer messages come back.
        			if(m.get("gtim")!=null){
        				lastMSGtim=m.get("gtim").toString();
        			}
        			// Each reply starts the next poll, so the loop stops only here when the room
        			// is closing, or when a reply is empty and this block is skipped.
        			if(isFinish){//如果直播室结束
        				finish();
        			}else{
        				Map<String, String> params=new HashMap<String, String>();
        				params.put("ltim", lastMSGtim);
        				params.put("rm", roomid);
        				// up=1 only for an announcement after an earlier full poll. isall=1
        				// follows an announcement or 30 s since the last full poll, so polls 10 s
        				// apart send isall=0 until the 30 s mark.
        				if(blastAll && lastCurrTime>0){
        					params.put("up", "1");
        				}
        				if(blastAll || lastCurrTime<System.currentTimeMillis()-30000){
        					params.put("isall", "1");
        					lastCurrTime=System.currentTimeMillis();
        				}else{
        					params.put("isall", "0");
        				}
        				if(zbStartFlag){
        					params.put("liveing", "1");
        				}
        				// Scrolls the chat to the bottom after a short delay, once the newly added
        				// views are laid out.
        				new Thread(runnSVDown).start();
        				new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/live",params,4)).start();
        			}
        		}
        		
        	}else if(msg.arg1==5){//发送消息
        		if(msg.obj!=null){
        			Toast.makeText(MyLiveRoomActivity.this, "~发送成功~",  Toast.LENGTH_SHORT).show();
        		}
        	}else if(msg.arg1==6){//微信分享
        		Map<String,Object> m=(Map<String, Object>) msg.obj;
        		if(m!=null && m.size()>0){
        			// A blank or "null" description falls back to a welcome text built from the
        			// title.
        			shareTitle=m.get("zbBFWeiXinFenXiangBiaoTi").toString();
        			shareDetails=m.get("zbBFWeiXinFenXiangMiaoShu").toString();
        			shareImgName=m.get("zbBFWeiXinFenXiangTuPian").toString();
        			WXSHARE.DESP=(shareDetails!=null&&!shareDetails.equals("") && !shareDetails.equals("null")?shareDetails:("欢迎观看 "+shareTitle+" 全国首家商业直播!"));
        			WXSHARE.TITLE=shareTitle;
        			WXSHARE.IMAGE=("http://live.example/resource/zbImage/"+shareImgName);
        			
        			Map<String, String> params=new HashMap<String, String>();
    				params.put("isun", "1");
    				// Next startup step: room info with isun=1, handled in branch 1.
    				new Thread(new HttpHandlerRun(handl,"http://"+MyLiveRoomActivity.this.getResources().getString(R.string.url)+"/app/myRoom",params,1)).start();
        		}
        	}else if(msg.arg1==7){//在线用户
        		Map<String, Object> m=(Map<String, Object>)msg.obj;
        		if(m!=null && m.size()>0){
        			// The list is replaced only when ols holds something; an empty reply keeps the
        			// previous adapter.
        			if(m.get("ols")!=null && !m.get("ols").toString().equals("null") &&  !m.get("ols").toString().trim().equals("")){
        				onlineUserLm=(List<Map<String, Object>>) m.get("ols");
        				if(onlineUserLm!=null && onlineUserLm.size()>0){
        					ItemListAdapter ia=new ItemListAdapter(onlineUserLm,0);
        					onlineScroll.setAdapter(ia);
        				}
        			}
        		}
        	}else if(msg.arg1==8){//踢出在线用户
        		// Kick done: onlineUserLm was already shortened in alertYesOnClick. The online
        		// count drops by one but not below 0, the other counter rises by one, and
        		// hfRoomFlag makes the restore list refetch next time.
        		ItemListAdapter ia=new ItemListAdapter(onlineUserLm,0);
				onlineScroll.setAdapter(ia);
        		int nnn=Integer.parseInt(text_online_num2.getText().toString());
        		int vv=nnn;
        		if(nnn>0){
        			vv=nnn-1;
        		}
        		nnn=Integer.parseInt(text_user_back_num.getText().toString());
        		int vv2=nnn+1;
				text_user_back_num.setText(String.valueOf(vv2));
				text_online_num2.setText(String.valueOf(vv));
        		hfRoomFlag=true;
        	}else if(msg.arg1==9){//未在线用户
        		Map<String, Object> m=(Map<String, Object>)msg.obj;
        		if(m!=null && m.size()>0){
        			if(m.get("ols")!=null  && !m.get("ols").toString().equals("null") &&  !m.get("ols").toString().trim().equals("")){
        				unOnlineUserLm=(List<Map<String, Object>>) m.get("ols");
        				if(unOnlineUserLm!=null && unOnlineUserLm.size()>0){
        					ItemListAdapter ia=new ItemListAdapter(unOnlineUserLm,1);
        					lvUnOnlineUs.setAdapter(ia);
        				}
        			}
        		}
        		
        	}else if(msg.arg1==10){//恢复未在线用户
        		// Restore done: the counter drops by one but not below 0, and trRoomFlag makes the
        		// online list refetch next time.
        		ItemListAdapter ia=new ItemListAdapter(unOnlineUserLm,1);
        		lvUnOnlineUs.setAdapter(ia);
        		int nnn=Integer.parseInt(text_user_back_num.getText().toString());
        		if(nnn>0){
        			nnn-=1;
        		}
        		text_user_back_num.setText(String.valueOf(nnn));
        		trRoomFlag=true;
        	}else if(msg.arg1==11){//我的直播室
        		// Restarting is allowed again and the stream credentials are refreshed when the
        		// reply has them; an empty reply still clears stopReload.
        		stopReload=false;
        		Map<String, Object> m=(Map<String, Object>)msg.obj;
        		if(m!=null && m.size()>0){
        			roomid=m.get("rid").toString();
        			vhallPhoneId=m.get("vhallPhoneId").toString();
        			vhallPhoneToken=m.get("token").toString();
        			
        		}
        	}
            
            
        }
    };
    
    
    Runnable runnSVDown=new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Views are touched on the UI thread only.
			myMsgSV.post(new Runnable() {
				public void run() {
					myMsgSV.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	};
    
    //用于微信分享的
	Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the share image tag is handled; obj is the downloaded bitmap or null.
			switch (msg.arg1) {
			case MSG_ARG_SHARE_IMG_LOADED:
				share(msg.obj);
				break;

			default:
				break;
			}
		}
	};
	
	
    /**
     * A null image falls back to the launcher icon. With mszb the thumbnail, title and description
     * are fixed, and the title is prefixed with uname when known; otherwise WXSHARE supplies them.
     * type 0 goes to a chat session and any other value to the timeline, and the current time in
     * ms names the transaction.
     */
    void share(Object obmp){
    	Bitmap bmp = null ;
    	if(obmp==null){
    		bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
    	}else{
    		bmp=(Bitmap) obmp;
    	}
    	WXWebpageObject webpage = new WXWebpageObject();
    	webpage.webpageUrl = WXSHARE.LINK;
    	WXMediaMessage msg = new WXMediaMessage(webpage);
    	
    	if(mszb){
    		Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_share);
        	msg.setThumbImage(resizeImage(thumb,150));	
    		msg.title = (uname==null?"":uname+"的")+"脉盟直播";
        	msg.description="下载客户端马上直播";
    	}else{
    		msg.setThumbImage(resizeImage(bmp,150));	
    		msg.title = WXSHARE.TITLE;
        	msg.description= WXSHARE.DESP;
    	}
    	
    	// 构造一个Req
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
    	req.transaction = String.valueOf(System.currentTimeMillis());
    	req.message = msg;
    	req.scene = (WXSHARE.type == 0) ? SendMessageToWX.Req.WXSceneSession: SendMessageToWX.Req.WXSceneTimeline;
    	mWxapi.sendReq(req);
    }
	  
   
	
    // 按短边缩放后居中裁剪为 w*w 的正方形
    private static Bitmap resizeImage(Bitmap  bitmap, int w){
    	 Bitmap BitmapOrg = bitmap;
    	 if(bitmap==null){
    		 BitmapOrg=null;
    	 }else{
    		 int width = BitmapOrg.getWidth();
    		 int height = BitmapOrg.getHeight();
    		 
    		 // A null bitmap comes back as null, and one with both sides at most w comes back
    		 // unchanged. Otherwise the short side is scaled to w, the long side keeps its
    		 // proportion and a centred w*w square is cut: 300x200 with w 150 scales to 225x150
    		 // and crops from x 37, y 0.
    		 if(width>w || height>w){
    			 int newWidth = w;
    			 int newHeight = w;
    			 if(width>height){
    				 newWidth= Math.max(width, height)*w/Math.min(width, height);
    			 }else{
    				 newHeight= Math.max(width, height)*w/Math.min(width, height);
    			 }
    			 
       			 Bitmap resizedBitmap =Bitmap.createScaledBitmap(BitmapOrg, newWidth, newHeight,true);
    			 int xTopLeft = (newWidth-w)/2;
    			 int yTopLeft = (newHeight-w)/2;
    			 BitmapOrg = Bitmap.createBitmap(resizedBitmap,xTopLeft,yTopLeft, w,w);
    			 resizedBitmap.recycle();
    		 }
    	 }
    	 return BitmapOrg;
	}
    /**
     * The arguments are stored in fields and read when yes is pressed, so a later confirm replaces
     * them; the dialog cannot be dismissed without a choice, and no only cancels it.
     */
    public void confirm(String content,int idx,Map<String, String> mparam,int handlIidx){
    	confirmidx=idx;
    	confirmMparam=mparam;
    	confirmHandlIidx=handlIidx;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content).setCancelable(false)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alertYesOnClick(dialog, confirmidx,confirmMparam,confirmHandlIidx);
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    class ViewHolder
	{
		public Button obtn;
		public TextView  uName;
	}
    /**
     * idx 0 shows online members with a kick button and takes the name from userName; idx 1 shows
     * the restore list with a restore button and takes the name from uname.
     */
    class ItemListAdapter extends BaseAdapter {

    	public int idx=0;//0是在线用户
		private  List<Map<String, Object>> data;

		public ItemListAdapter(List<Map<String, Object>> data,int idx) {
			this.data = data;
			this.idx=idx;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * 数据显示核心部分
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused through the ViewHolder kept in the view's tag; each adapter serves
			// one list, so a reused row always has the layout for its idx.
			if(convertView == null)
			{
				holder = new ViewHolder();
				if(idx==0){
				convertView = MyLiveRoomActivity.this.getLayoutInflater().inflate(R.layout.lf_live_show_member_con, parent,false);
				holder.uName = (TextView) convertView.findViewById(R.id.text_member_name1);
				holder.obtn = (Button) convertView.findViewById(R.id.btn_member_out1);
				}else{
					convertView = MyLiveRoomActivity.this.getLayoutInflater().inflate(R.layout.lf_live_show_member_back_list, parent,false);
					holder.uName = (TextView) convertView.findViewById(R.id.tvMUnOnline);
					holder.obtn = (Button) convertView.findViewById(R.id.btnHfOnline);
				}
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
		
			Map<String, Object> _data=data.get(position);
			Object oName;
			if(idx==0){
				oName = _data.get("userName");
			}else{
				oName = _data.get("uname");
			}
			Object uid=_data.get("uid");
			// Shown as "name(uid)", or empty when the name is missing; the button tag packs uid
			// and name as "uid,name".
			holder.uName.setText(oName==null? "" : oName+"("+uid+")");
			holder.obtn.setTag(uid+","+oName);
			holder.obtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Object u_id = v.getTag();  
					// The first part is the uid, and the name is sent only when a part follows the
					// comma. Kicks send num 1 and are answered in branch 8; restores send num 2
					// and are answered in branch 10.
					String[] au = u_id.toString().split(",");
					Map<String, String> params=new HashMap<String, String>();
					params.put("rid", roomid);
					params.put("uid", au[0]);
					String unamee="";
					if(au.length>1){
						params.put("userName", au[1]);
						unamee=au[1];
					}
					String scheck;
					int hidx;
					if(idx==0){
						hidx=8;
						params.put("num", "1");
						scheck="[踢出]";
					}else{
						hidx=10;
						params.put("num", "2");
						scheck="[恢复]";
					}
					confirm("您确认"+scheck+" "+unamee+" 吗?", 3, params, hidx);
				}
			});
			
			return convertView;
		}

	}
    /**
     * Static share settings shared by every instance: type, link and image are set before a share,
     * and title and description come from the share-info reply.
     */
    private static class WXSHARE {
		 static int type;
		 static String LINK = "http://live.example/b/10669?rm=3";
		 static String TITLE = "分享标题";
		 static String DESP = "分享的描述内容。。。。。。。";
		 static String IMAGE = "http://live.example/lfRes/weisiteImage/11592892849821.png";
	}
    
    
    
    
    
    // 通过反射取得 CameraView 内部的 Camera，用于调整焦距
    private boolean confirmCamera()
	{
		try
		{
			Field cameraField = CameraView.class.getDeclaredField("mCamera");
			cameraField.setAccessible(true);
		    mCamera =(Camera) cameraField.get(mCameraView);
		    // A missing field, or a null camera read from it, lands in the catch and returns
		    // false; success resets the zoom position to 0.
		    Camera.Parameters parameters = mCamera.getParameters();
		    maxZoom = parameters.getMaxZoom();
		    focalLength = 0;
		    return true;
		}
		catch(Exception e)
		{
			return false;
		}
    }
	private void zoomCamera(int zoom)
	{
		if(mCamera != null)
		{
			Camera.Parameters parameters = mCamera.getParameters();
			// Clamps to 0..maxZoom; with maxZoom 30, -1 gives 0 and 35 gives 30.
			if(zoom < 1)
				zoom = 0;
			else if(zoom >= maxZoom)
				zoom = maxZoom;				
			parameters.setZoom(zoom);
			mCamera.setParameters(parameters);
		}
    }
    
	class myGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener{

		public boolean onScale(ScaleGestureDetector detector) {			
            float factor = detector.getScaleFactor();  
            // Each scale event moves the position by 0.3 up or down, so four events starting at 0
            // reach step 1 after the int cast. The position can go just past the range (e.g. to
            // -0.3), which zoomCamera clamps. Returning false makes the detector measure each
            // factor from the start of the gesture.
            if (factor > 1 || factor <1) 
            { 
            	if (factor > 1)
            	{
            		if(focalLength <= maxZoom)
	            		focalLength += 0.3;
	            }
            	else
            	{
            		if(focalLength >= 0)
            			focalLength -= 0.3;
            	}
            	zoomCamera((int)focalLength);
            } 
            return false; 
        }
	}
}
