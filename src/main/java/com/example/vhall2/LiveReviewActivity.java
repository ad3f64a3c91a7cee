/*
 * Shows a signed-in user's live-replay list with a share panel and video player, plus "focus" and
 * "fans" lists on three tabs switched by a radio group. onCreate starts background threads for
 * profile info, message count, user id and the replay list. Every reply comes back through
 * mHandler, so all view changes happen on the main thread. The user-id reply must arrive before
 * the focus and fans lists load, because loadPage sends the static uid. Clicking a replay row
 * stores its id in idLive2bDeleted, fills the shared WXShareEntity and opens the share panel, and
 * the edit, delete and regenerate actions then act on that id.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.example.httpbase.HttpBase;
import com.example.httpbase.HttpHandlerRun;
import com.example.httpbase.HttpImage;
import com.example.luofeimm.R;
import com.example.luofeimm.WebPageActivity;
import com.example.vhall2.wxshare.ShareUtil;
import com.example.vhall2.wxshare.WXShareEntity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The activity is its own click listener for the message, search and cancel buttons, and its own
 * radio-group listener for tab changes.
 */
public class LiveReviewActivity extends Activity implements OnClickListener, OnCheckedChangeListener {
	// 视频播放相关变量、标志
	public int isplayFlag = 0;
	/**
	 * The player's state is kept in isplayFlag: 0 means a replay is armed but not started, 1 means
	 * playing and 2 means paused.
	 */
	private 
		VideoView liveReviewWebPlayer;//视频播放
	/**
	 * The play overlay also carries the selected replay id as its tag, and both play paths format
	 * that tag into the stream address.
	 */
	public
		ImageView img_play;
	
	/**
	 * This flag always matches sharePanel's visibility because only toggleSharePanel(boolean)
	 * writes it. While it is true, clicks, tab changes and the back key just close the panel.
	 */
	private boolean bSharePanelShown = false;
	private LinearLayout sharePanel;
	/**
	 * wxShare is built around the same share object, and the list load and row clicks overwrite
	 * that object's fields, so a share sends whatever row was selected last.
	 */
	private ShareUtil wxShare;
	private WXShareEntity share;
	/**
	 * The tab indexes 0, 1 and 2 must stay in the same order as the radio group's children,
	 * because onCheckedChanged maps a child index back to a tab.
	 */
	private TabHost tabs;
	
	private Button btnEditShare;
	private Button btnDelReplay;
	private EditText etliveReplaySearchName;
	private ProgressDialog searching;
	
	/**
	 * These are the rows from the last successful replay load, with the duration already rewritten
	 * as display text. The edit action finds the selected row here by its vid.
	 */
	private List<Map<String, Object>> liveReplayShares;// 直播回放列表
	private ProgressDialog progressDialogliveReplayLoading;// 直播回放提示

	/**
	 * uid is static, so every instance shares it. onUIDLoaded sets it on the main thread and the
	 * loadPage worker threads read it.
	 */
	private static String uid;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_replay_live);
		
		//	弹出提示信息（加载中）
		searching = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
		searching.setMessage("搜索中，请稍后。。。");
		progressDialogliveReplayLoading = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
		progressDialogliveReplayLoading.setMessage("直播列表加载中...");
		// Touching outside cannot close the loading dialog. onLiveLoaded dismisses it, and
		// loadLive always posts a reply, even a failed one.
		progressDialogliveReplayLoading.setCanceledOnTouchOutside(false);
		
		btnEditShare = (Button)findViewById(R.id.btnReplayEditReplayShare);//编辑分享按钮
		btnDelReplay = (Button)findViewById(R.id.btnReplayDelReplay);//删除按钮
		etliveReplaySearchName = (EditText)findViewById(R.id.etliveReplaySearchName);//查询名字
		liveReviewWebPlayer = (VideoView)findViewById(R.id.liveReviewWebPlayer);//视频播放
		sharePanel = (LinearLayout) findViewById(R.id.liveReviewSharePanel);
		
		img_play = (ImageView) findViewById(R.id.img_play);

		/**
		 * 视频分享面板播放键
		 */
		img_play.setOnClickListener(new View.OnClickListener() {
			// A first tap formats the stream address from the overlay tag and starts playback. Any
			// later tap on the overlay (state 2) resumes without reloading the address.
			@Override
			public void onClick(View v) {

				if (isplayFlag == 0) {// 判断是否刚点击播放
					isplayFlag = 1;
					img_play.setVisibility(View.GONE);

					String uri = String.format(
							API.STREAM_LIVE_REPLAY,
							img_play.getTag());
					liveReviewWebPlayer.setVideoURI(Uri.parse(uri));
					liveReviewWebPlayer.start();
				}
				else {
					liveReviewWebPlayer.start();
					img_play.setVisibility(View.GONE);
					isplayFlag = 1;
				}
			}
		});

		/**
		 * 视频播放器控制播放
		 */
		liveReviewWebPlayer.setOnTouchListener(new OnTouchListener() {

			// Each touch-down moves one step: state 0 loads and starts (to 1), state 1 pauses (to
			// 2), state 2 resumes (to 1). Returning true consumes the touch so the view gets no
			// click.
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if(isplayFlag == 0){
						isplayFlag = 1;
						
						img_play.setVisibility(View.GONE);
						String uri = String.format(
								API.STREAM_LIVE_REPLAY,
								img_play.getTag());

						liveReviewWebPlayer.setVideoURI(Uri.parse(uri));
						liveReviewWebPlayer.start();
					}else if(isplayFlag == 1){
						// If the stream cannot pause yet, the state stays 1 and the touch does
						// nothing.
						if(liveReviewWebPlayer.canPause()){
							liveReviewWebPlayer.pause();
							img_play.setVisibility(View.VISIBLE);
							isplayFlag = 2;
						}
					}else{
						isplayFlag = 1;
						liveReviewWebPlayer.start();
						img_play.setVisibility(View.GONE);
					}
				}
				return true;
			}
		});
		
		// The cancel button's id has no case in onClick's switch. It has an effect only because
		// onClick closes the share panel whenever that panel is open.
		findViewById(R.id.btn_replay_share_cancel).setOnClickListener(this);
		findViewById(R.id.btn_msg_single).setOnClickListener(this);
		
		((RadioGroup)findViewById(R.id.rgTabIndicator)).setOnCheckedChangeListener(this);
		findViewById(R.id.btnLiveReplayFansSearch).setOnClickListener(this);
		
		tabs = (TabHost)findViewById(android.R.id.tabhost);
		// A TabHost found by id must have setup() called before tabs are added.
		tabs.setup();
		
		{
			// The tags and indicators are empty because the radio group does the switching. The
			// TabHost only holds the three content views.
			TabHost.TabSpec spec = tabs.newTabSpec("");
			spec.setIndicator("");
			spec.setContent(R.id.liveReviewTabLive);
			tabs.addTab(spec);
			
			spec = tabs.newTabSpec("");
			spec.setIndicator("");
			spec.setContent(R.id.liveReviewTabFocus);
			tabs.addTab(spec);
			
			spec = tabs.newTabSpec("");
			spec.setIndicator("");
			spec.setContent(R.id.liveReviewTabFans);
			tabs.addTab(spec);
		}
		
		// This is the default share shown before any replay data arrives. onLiveLoaded later
		// replaces its title, description and image with non-empty values from the first row.
		if (share == null){
			share = new WXShareEntity(
					"脉盟直播",
					"点击立即观看",
					"",
					HttpBase.SERVER + "/b/10014?rm=1",
					0);
			wxShare = new ShareUtil(LiveReviewActivity.this, share);
		}
		

		// The loader configured here is the instance that MySimpleAdpater uses through imgLoader
		// and imgOptions to fill list images.
		imgLoader = ImageLoader.getInstance();
		File cacheDir = this.getDir(URI_CACHE_IMG, MODE_APPEND);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.memoryCacheExtraOptions(480, 800) // default = device screen
		// dimensions
		.threadPoolSize(3) // default
		.threadPriority(Thread.NORM_PRIORITY - 2) // default
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(2 * 1024 * 1024)
		.diskCacheSize(50 * 1024 * 1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.diskCache(new UnlimitedDiskCache(cacheDir))
		.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout
		// (5 s),
		// readTimeout
		// (30 s)
		.writeDebugLogs()
		.build();
		imgLoader.init(config);		
		// The placeholder shows while an image loads. The launcher icon shows for an empty or
		// failing URL, and onListLoaded gives rows with no avatar an empty URL.
		imgOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.lf_goods_pic_bcg)
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
		.cacheOnDisc(true).build();
		
		//获取用户信息
		new Thread(){
			// If the reply cannot be parsed, no message is sent, so the profile views simply keep
			// their layout defaults.
			public void run(){
				try {
					Map<String, Object> res = HttpBase.postMap(null, HttpBase.SERVER + API.INFO);
					Message msg = mHandler.obtainMessage(MSG_WHAT_INFO_LOADED);
					msg.obj = res;						
					mHandler.sendMessage(msg);
				} catch (JSONException e) {
				}
			}
		}.start();
		
		//获取我的消息	
		new Thread(){
			// If the reply cannot be parsed, no message is sent and the count view is left as it
			// is.
			public void run(){
				try {
					Map<String, Object> res = HttpBase.postMap(null, HttpBase.SERVER + API.MSG);
					Message msg = mHandler.obtainMessage(MSG_WHAT_MSG_LOADED);
					msg.obj = res;						
					mHandler.sendMessage(msg);
				} catch (JSONException e) {
				}
			}
		}.start();

		// This thread always sends its message. A parse failure leaves obj null, and onUIDLoaded
		// then shows a toast and closes the activity.
		new Thread(){
			public void run(){				
				Message msg = mHandler.obtainMessage(MSG_WHAT_UID_LOADED);
				try {
					Map<String, Object> m = HttpBase.postMap(null, HttpBase.SERVER + "/app/getAppRele");
					msg.obj = m;
				} catch (JSONException e) {
				}		
				mHandler.sendMessage(msg);
			}
		}.start();
				
		//获取TA 的直播
		loadLive();
	}
	/**
	 * This runs from onCreate, after an edit is saved and after a successful delete. Each run
	 * replaces the list and the default share fields.
	 */
	private void loadLive(){
		progressDialogliveReplayLoading.show();
		new Thread() {
			public void run() {
				Message msg = mHandler.obtainMessage(MSG_WHAT_LIVE);
				try {
					Map<String, Object> response = HttpBase.postMap(null,
							HttpBase.SERVER + API.SHAREINFO);
					msg.obj = response;
				} catch (JSONException e) {
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Pressing back while the share panel is open only closes the panel; otherwise the activity
	 * finishes.
	 */
	public void onBackThisFinish(View v){
		if (bSharePanelShown) {
			toggleSharePanel();
		}
		else{
			finish();
		}
	}
	
	public void unfunction(View v) {
		
	}
	
	/**
	 * The two share buttons differ only in the scene number they set (0 here, 1 below) before
	 * ShareUtil reads the entity.
	 */
	public void btnLiveOnSendApp(View v){
		share.setScene(0);
		wxShare.prepareToShare();
	}
	
	public void btnLiveOnShareFriend(View v){
		share.setScene(1);
		wxShare.prepareToShare();		
	}
	
	/**
	 * This posts the selected vid with sta set to 0 on a worker thread. The 10 passed in is the
	 * value that mHandler's arg1 switch answers with the generate-result toast.
	 */
	private void analysis(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("vid", idLive2bDeleted);
		params.put("sta", "0");
		new Thread(new HttpHandlerRun(mHandler, 
				HttpBase.SERVER + "/app/shareCreateHFInfo", params, 10)).start();
	}
	/**
	 * This copies the link set by the last row click, or the default link from onCreate if no row
	 * has been clicked yet.
	 */
	public void btnLiveOnShareCopy(View v){
		ClipboardManager clipBoard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		clipBoard.setText(share.getLink());
		log("链接已复制到你的剪贴板");
	}
	
	public void btnStartLiveOnClick(View v){
		toggleSharePanel();
	}

	/**
	 * Fields whose text is exactly "null" are skipped, so a JSON null never replaces the layout
	 * text. A relative avatar name gets the server's card-image path in front of it.
	 */
	private void onInfoLoaded(Object oInfo){
		if(oInfo != null)
		{		
			Map<String, Object> myInfo = (Map<String, Object>)oInfo;
			Object oAvatar = myInfo.get("pho");
			Object oName = myInfo.get("n");
			Object oDesp = myInfo.get("des");
			
			TextView name = (TextView)findViewById(R.id.text_for_name);
			TextView desp = (TextView)findViewById(R.id.text_for_tips);
			if(oName != null 
			&& !oName.toString().equals("null")){
				name.setText(oName.toString());
			}
			if(oDesp != null
			&& !oDesp.toString().equals("null")){
				desp.setText(oDesp.toString());
			}
			if(oAvatar != null){
				String avatarURL = (String)oAvatar;
				if(avatarURL.indexOf("http") == -1){
					avatarURL = HttpBase.SERVER + "/resource/zbImage/cardImage/" + avatarURL;
				}
				// The image thread reports back with MSG_ARG1_AVATAR_LOADED, which mHandler
				// matches on arg1 rather than on what.
				new Thread(new HttpImage(mHandler, avatarURL, MSG_ARG1_AVATAR_LOADED)).start();
			}
		}
	}
	private void onAvatarLoaded(Object obmp){
		if(obmp != null){
			Bitmap bmp = (Bitmap)obmp;
			ImageView avatar = (ImageView)findViewById(R.id.img_for_pic);
			avatar.setImageBitmap(bmp);
		}
	}
	/**
	 * The count view becomes visible only when the reply contains the msgCount key.
	 */
	private void onMsgLoaded(Object oMsg){
		if(oMsg != null)
		{			
			Object msgCount = ((Map<String, Object>)oMsg).get(KEY_MSG_COUNT);
			if(msgCount != null){
				TextView msgTxt = (TextView)findViewById(R.id.text_msg_num);
				msgTxt.setVisibility(View.VISIBLE);
				msgTxt.setText(msgCount.toString());	
			}
		}
	}
	/**
	 * The focus and fans lists load only after this reply because loadPage sends uid. If the map
	 * has no uid, they load with whatever value uid already held.
	 */
	private void onUIDLoaded(Object o){
		if(o != null){
			Map<String, Object> m = (Map<String, Object>)o;
			Object ouid = m.get("uid");
			if(ouid != null){
				uid = ouid.toString();
			}
			loadPage(Pages.Focus);
			loadPage(Pages.Fans);
		}else{
			log("信息加载失败，稍后重试！");
			finish();
		}
	}
	/**
	 * The empty state is shown in four cases: a null reply, a reply without "r", an "r" other than
	 * 200 (a parse failure leaves status at 0), and an empty or missing list.
	 */
	private void onLiveLoaded(Object oMap){
		progressDialogliveReplayLoading.dismiss();
		View parent = findViewById(R.id.liveReviewTabLive);
		View noData = parent.findViewById(R.id.listViewBGNoData);
		View hasData = parent.findViewById(R.id.listViewBGHasData);
		TextView tab = (TextView)findViewById(R.id.rbReviewLiveMyLive);
		
		if(oMap != null){
			Map<String, List<Map<String, Object>>> m = (Map<String, List<Map<String, Object>>>)oMap;
			int status = 0;
			Object oStatus = m.get("r");
			if(oStatus != null){
				try{
					status = Integer.parseInt(oStatus.toString());
				}catch (Exception e) {
					log("直播加载失败！");
				}
				
				if(status == 200){
					final List<Map<String, Object>> data = m.get("shares");
					liveReplayShares = data;
					Map<String, Object> defaultShare = (data != null && data.size() > 0) ? data.get(0) : null;
					if(defaultShare != null){
						Object ot = defaultShare.get(KEY.SHARE.TITLE);
						Object od = defaultShare.get(KEY.SHARE.DESC);
						Object oi = defaultShare.get(KEY.SHARE.IMG);
						// Here only non-empty values replace the defaults, whereas a row click
						// copies any non-null value, empty ones included.
						if(ot != null && !ot.toString().isEmpty()){
							share.setTitle(ot.toString());
						}
						if(od != null && !od.toString().isEmpty()){
							share.setDesc(od.toString());
						}
						if(oi != null && !oi.toString().isEmpty()){
							share.setImgUrl(oi.toString());
						}
					}
					if(data != null && data.size() > 0){
						tab.setText(data.size() + "\n直播");
						// The duration is rewritten in place as seconds: "lengs" 125 gives min 2
						// and sec 5. A missing or non-numeric value counts as 0.
						for (Map<String, Object> row : data) {
							int time = 0;
							Object oTime = row.get(KEY.LIVE.TIME);
							try{
								time = Integer.parseInt(oTime.toString());
							}catch(Exception e){}
							int min = time/60 ;
							int sec = time%60;
							row.put(KEY.LIVE.TIME, "回放时长：" + min + " 分 " + sec + " 秒");
						}
						
						// These three keys map to the cover image, title and time views. No click
						// targets are passed, so row clicks come only through the item listener
						// below.
						BaseAdapter adapter = new MySimpleAdpater(LiveReviewActivity.this, data, 
								R.layout.activity_live_replay_live_list, 
								new String[]{ KEY.LIVE.AVATAR, KEY.LIVE.NAME, KEY.LIVE.TIME }, 
								new int[]{ R.id.img_replay_cover, R.id.img_replay_cover_title, R.id.img_replay_cover_time }, 
								null, 
								null);
						ListView lv = (ListView)findViewById(R.id.listViewLiveReplayLive);
						lv.setAdapter(adapter);
						noData.setVisibility(View.INVISIBLE);
						hasData.setVisibility(View.VISIBLE);
						
						// 弹出直播回放分享面板。
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							// A click fills the share entity from this row and remembers its vid
							// for the edit, delete and regenerate buttons. Status "0" means no
							// replay exists yet, so generation is requested and the overlay is not
							// armed.
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								Map<String, Object> row = data.get(position);
								if (row != null) {
									Object ot = row.get(KEY.SHARE.TITLE);
									Object od = row.get(KEY.SHARE.DESC);
									Object ol = row.get(KEY.SHARE.LINK);
									Object oi = row.get(KEY.SHARE.IMG);
									Object oid = row.get(KEY.LIVE.ID);
									Object status = row.get(KEY.LIVE.VALID);
									boolean hasReplay = true;
									if (ot != null) {
										share.setTitle(ot.toString());
									}
									if (od != null) {
										share.setDesc(od.toString());
									}
									if (ol != null) {
										share.setLink(ol.toString());
									}
									if (oi != null) {
										share.setImgUrl(oi.toString());
									}
									if (oid != null) {
										idLive2bDeleted = oid.toString();
										if (status != null && status.toString().equals("0")) {
											hasReplay = false;
											LiveReviewActivity.this.analysis();
										}
									}

									// The player is shown only for a row that has a vid. With no
									// vid it is hidden, and the panel still opens below.
									if (oid != null) {
										liveReviewWebPlayer
												.setVisibility(View.VISIBLE);
										playVideo(idLive2bDeleted,hasReplay);
									}
									else {
										liveReviewWebPlayer
												.setVisibility(View.GONE);
									}
									toggleSharePanel(true);
								}
							}
						});
					}else{
						tab.setText("0\n直播");
						noData.setVisibility(View.VISIBLE);
						hasData.setVisibility(View.INVISIBLE);
					}
				}else{
					tab.setText("0\n直播");
					noData.setVisibility(View.VISIBLE);
					hasData.setVisibility(View.INVISIBLE);
				}
			}else{
				tab.setText("0\n直播");
				noData.setVisibility(View.VISIBLE);
				hasData.setVisibility(View.INVISIBLE);
			}
		}else{
			tab.setText("0\n直播");
			noData.setVisibility(View.VISIBLE);
			hasData.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only when play is true does this arm the overlay: the state returns to 0 and the new vid
	 * goes in the tag. When it is false, the overlay keeps its previous state and tag.
	 */
	private void playVideo(String vid,boolean play) {
		System.out.println(1);
		if (play) {
			isplayFlag = 0;
			img_play.setVisibility(View.VISIBLE);
			img_play.setTag(vid);
		}
	}
		
	
	/**
	 * The selected row is found again by vid in the current list, so a selection from before a
	 * reload is refused if its vid is gone.
	 */
	public void btnEditLiveShareOnClick(View v){
		if(liveReplayShares == null
		|| liveReplayShares.size() <= 0
		|| idLive2bDeleted == null
		|| idLive2bDeleted.isEmpty()){
			log("请先选择一个回放！");
			return ;
		}
		Map<String, Object> data = null;
		for (Map<String, Object> m : liveReplayShares) {
			Object oid = m.get(KEY.LIVE.ID);
			if(oid != null && oid.toString().equals(idLive2bDeleted)){
				data = m;
				break;
			}
		}
		
		if(data == null){
			log("请先选择一个回放！");
			return ;
		}
		Object t = data.get(KEY.SHARE.TITLE);
		Object d = data.get(KEY.SHARE.DESC);
		Object i = data.get(KEY.SHARE.IMG);
		// The password field has no constant in KEY and is passed on as an empty string when it is
		// absent.
		Object p = data.get("pwd");
		Intent intent = new Intent(this, LiveReviewEditShareActivity.class);
		Bundle shareInfo = new Bundle();
		shareInfo.putString("strReplayId", idLive2bDeleted);
		shareInfo.putString("title", t==null?"":t.toString());
		shareInfo.putString("desc", d==null?"":d.toString());
		shareInfo.putString("img", i==null?"":i.toString());
		shareInfo.putString("pwd", p==null?"":p.toString());
		intent.putExtras(shareInfo);
		toggleSharePanel();
		// The panel closes before the editor starts. onActivityResult reloads the list only when
		// the editor returns RESULT_CODE_REPLAY_SAVED.
		startActivityForResult(intent, REQ_MODIFY_REPLAY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_MODIFY_REPLAY:
			if(resultCode == RESULT_CODE_REPLAY_SAVED){
				loadLive();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Nothing happens until a row with a vid has been clicked. The reply is always posted, so a
	 * parse failure reaches onLiveDeleted as null and only closes the panel.
	 */
	public void btnDeleteLiveOnClick(View v){
		if(idLive2bDeleted != null){
			//创建对话框，提示用户是否删除，(监听器)如果删除，调用线程删除，更新界面
			new AlertDialog.Builder(LiveReviewActivity.this,ProgressDialog.THEME_HOLO_LIGHT)
			.setTitle("提示")  
            .setMessage("是否删除？")  
            .setPositiveButton("确定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread(){
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							Message msg = mHandler.obtainMessage(MSG_WHAT_DELETE_LIVE);	
							try {
								// The vid is read when the worker runs, not when the dialog
								// opened.
								params.put("vid", idLive2bDeleted);
								Map<String, Object> response = HttpBase.postMap(params,
										HttpBase.SERVER + API.DELETE_LIVE);
								msg.obj = response;
							} catch (JSONException e) {
							}
							mHandler.sendMessage(msg);
						}
					}.start();
				}
			})  
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
  
                @Override 
                public void onClick(DialogInterface dialog, int which) {  
                	dialog.dismiss();
                }  
            })  
            .create() //创建AlertDialog对象 
            .show(); //显示对话框  
		}
	}
	
	/**
	 * The pressed button stays disabled until mHandler's case 11 re-enables the button with id
	 * btnReplayDelReplay2 and restores its label.
	 */
	public void btnReCreateHFInfo(View v) {

		v.setEnabled(false);
		((Button) v).setText("生成中...");
		Map<String, String> params = new HashMap<String, String>();
		params.put("vid", idLive2bDeleted);
		Toast.makeText(LiveReviewActivity.this, "A:"+idLive2bDeleted, Toast.LENGTH_SHORT)
		.show();
		new Thread(new HttpHandlerRun(mHandler, HttpBase.SERVER+API.RECREATEHF, params,
				11)).start();
	}
	
	/**
	 * The panel closes whatever the reply. The list reloads only when "r" is "200"; a null or
	 * empty reply shows nothing.
	 */
	private void onLiveDeleted(Object oMap){
		toggleSharePanel(false);
		if(oMap != null){
			Map<String, Object> res = (Map<String, Object>)oMap;
			if(res != null
			&& res.size() > 0){
				Object status = res.get("r");
				if(status != null
				&& status.toString().equals("200")){
					loadLive();
				}else{
					log("删除失败！");
				}
			}
		}
	}
	
	/**
	 * The tab's extra parameters are added after uid, so they win on a key clash. The tab and page
	 * ids travel in the message bundle so onListLoaded knows which page to fill.
	 */
	void loadPage(final Tab tab)
	{
		new Thread(){
			public void run(){
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				Map<String, String> extraParam = tab.getParams();
				if(extraParam != null){
					params.putAll(extraParam);
				}
				List<Map<String, Object>> response = null;
				try {
					response = HttpBase.postList(params, HttpBase.SERVER + tab.api);
				} catch (JSONException e) {
					// An unreadable reply is sent on as no list, so the search dialog still closes.
				}
				Message msg = mHandler.obtainMessage(MSG_WHAT_LIST_LOADED);
				Bundle data = new Bundle();
				data.putInt(KEY.DATA.TAB, tab.tabId);
				data.putInt(KEY.DATA.PAGE, tab.pageId);
				data.putString(KEY.DATA.TAB_NAME, tab.tabName);
				msg.setData(data);

				msg.obj = response;						
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * A null list means the request failed and shows the empty background. An empty list still
	 * shows the list view, with a count of 0.
	 */
	void onListLoaded(Message msg){
		Bundle bundle = msg.getData();
		int tabId = 0
		,pageId = 0;
		String tabName = "";
		tabId = bundle.getInt(KEY.DATA.TAB);
		pageId = bundle.getInt(KEY.DATA.PAGE);
		tabName = bundle.getString(KEY.DATA.TAB_NAME);
		Object odata = msg.obj;
		RadioButton tab = (RadioButton)findViewById(tabId);
		ViewGroup page = (ViewGroup)findViewById(pageId);
		View noDataBG = page.findViewById(R.id.listViewBGNoData);
		View hasDataBG = page.findViewById(R.id.listViewBGHasData);
		
		//搜索完成
		if(pageId == R.id.liveReviewTabFans){
			searching.dismiss();
			Pages.Fans.setParams(null);
		}
		
		if(odata != null){
			noDataBG.setVisibility(View.GONE);
			hasDataBG.setVisibility(View.VISIBLE);
			final List<Map<String, Object>> data = (List<Map<String, Object>>)odata;
			tab.setText(data.size() + "\n" + tabName);
			
			int listView = 0
			,listItem = 0;
			String k = null;
			String from[] = null;
			int to[] = null;
			int eventTarget[] = null;
			OnClickListener callback[] = null;
			// On the focus page each checkbox gets the row's uid as its tag, and a click posts an
			// unfollow. The fans page binds its send button's tag but attaches no listeners.
			switch(pageId){
			case R.id.liveReviewTabFocus:
				listView = R.id.listViewLiveReplayFocus;
				listItem = R.layout.activity_live_replay_focus_list;
				k = "pho";
				from = new String[]{ "n", "pho", "uid" };
				to = new int[]{ R.id.txt_my_focus_name, R.id.img_my_focus_pic, R.id.checkbox_focus_state};
				eventTarget = new int[]{ R.id.checkbox_focus_state };
				callback = new OnClickListener[]{
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The tag holds the uid that bindView set from the "uid" column,
								// since a checkbox counts as a Button there.
								Object odata = v.getTag();
								final String uid = odata.toString();
								new Thread(){
									public void run(){
										Map<String, String> param = new HashMap<String, String>();
										param.put("likeUid", uid);
										Object res = HttpBase.post(param, HttpBase.SERVER + API.DIS_LIKE, null);
										Message msg = mHandler.obtainMessage(MSG_WHAT_DIS_LIKE);
										msg.obj = res;
										mHandler.sendMessage(msg);
									}
								}.start();
							}
						}
				};
				break;
			case R.id.liveReviewTabFans:
				listView = R.id.listViewLiveReplayFans;
				listItem = R.layout.activity_live_replay_fans_list;
				k = KEY.FANS.AVATAR;
				from = new String[]{ KEY.FANS.NAME, KEY.FANS.AVATAR, KEY.FANS.UID };
				to = new int[]{ R.id.txt_my_focus_name, R.id.img_my_focus_pic, R.id.btnLiveReviewFansSndMsg };
				
				break;
			}
			// listView stays 0 for any page other than focus or fans, so findViewById returns null
			// and no adapter is set.
			ListView mListView = (ListView)findViewById(listView);
			if(mListView != null){
				// Each avatar becomes an absolute address under "pho", which is the key k for both
				// pages. A missing avatar becomes "", so the empty-URI image shows.
				for (Map<String, Object> m : data) {
					Object oAvatar = m.get(k);
					String avatar = "";
					if(oAvatar != null){
						avatar = oAvatar.toString();
						if(avatar.indexOf("http") < 0){
							avatar = "http://images.example/avator/" + avatar;
						}
					}
					m.put("pho", avatar);
				}
				BaseAdapter adapter = new MySimpleAdpater(LiveReviewActivity.this, data, 
						listItem, 
						from, 
						to, 
						eventTarget, 
						callback);
				mListView.setAdapter(adapter);
			}
		}else{
			tab.setText("0\n" + tabName);
			noDataBG.setVisibility(View.VISIBLE);
			hasDataBG.setVisibility(View.GONE);
		}
	}
	/**
	 * While the share panel is open, any click routed here only closes it; the button's own action
	 * waits for the next click.
	 */
	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		if(bSharePanelShown){
			toggleSharePanel();
		}
		else{
			switch(btnId){
			case R.id.btn_msg_single:
				WebPageActivity.loadUrl = API.MSG_URL;
				WebPageActivity.showLoadingImg = 0;
				startActivity(new Intent(this, WebPageActivity.class));
				break;
			case R.id.btnLiveReplayFansSearch:
				searching.show();
				String name = etliveReplaySearchName.getText().toString();
				Map<String, String> param = new HashMap<String, String>();
				param.put("name", name);
				// The search name is kept in the shared Fans tab until onListLoaded clears it
				// after the reply.
				Pages.Fans.setParams(param);
				loadPage(Pages.Fans);
				
				break;
			}
		}
		
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// While the share panel is open, a tab change is undone instead of carried out.
		if(bSharePanelShown){
			// The group has already checked the new button; the shown tab's button is checked back.
			int lastId = group.getChildAt(tabs.getCurrentTab()).getId();
			RadioButton radio = (RadioButton)group.findViewById(lastId);
	 		radio.setChecked(true);
	 		return;
		}
		switch(checkedId){
		case R.id.rbReviewLiveMyLive:
			tabs.setCurrentTab(0);
			onTabPageChanged(R.id.liveReviewTabLive);
			break;
		case R.id.rbReviewLiveFocus:
			tabs.setCurrentTab(1);
			onTabPageChanged(R.id.liveReviewTabFocus);
			break;
		case R.id.rbReviewLiveFans:
			tabs.setCurrentTab(2);
			onTabPageChanged(R.id.liveReviewTabFans);
			break;
		}
	}
	private void onTabPageChanged(int pageId){
	}
	/**
	 * Back closes an open share panel and consumes the key. Otherwise normal back handling runs.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if (bSharePanelShown && keyCode == KeyEvent.KEYCODE_BACK) {
			toggleSharePanel(false);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	private void toggleSharePanel() {
		toggleSharePanel(!bSharePanelShown);
	}
	private void toggleSharePanel(boolean visible) {
		
		// The assignment inside the condition updates the flag before the visibility is chosen.
		// Hiding the panel also pauses the player, which keeps its position.
		sharePanel.setVisibility((bSharePanelShown = visible) ? View.VISIBLE : View.GONE);
		if(bSharePanelShown == false){
			liveReviewWebPlayer.pause();
		}
	}
	
	private void log(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	/**
	 * The adapter binds each row's map values to views by two parallel arrays, from keys and to
	 * view ids, and optionally attaches shared click listeners by target id.
	 */
	static class MySimpleAdpater extends BaseAdapter{
		
		private View.OnClickListener mListener[];
		private List<Map<String, Object>> mData;
		private int mResource;
		private String[] mFrom;
		private int[] mTo;
		private int[] eventTargets;
		
		private LayoutInflater inflater;
		private Context mContext;
		
		public MySimpleAdpater(
				Context context,
				List<Map<String, Object>> data, 
				int resource, 
				String[] from,
				int[] to, 
				int[] eventTargets, 
				OnClickListener listener[]) {
			mData = data;
			mResource = resource;
			mFrom = from;
			mTo = to;
			this.eventTargets = eventTargets;
			mListener = listener;
			mContext = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// mData must not be null; callers pass only a non-null list.
			return mData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is rebound in full, and listeners are attached again, so it keeps no
			// values from its earlier position.
			if (convertView == null) {
                convertView = inflater.inflate(mResource, parent, false);
            }
			bindView(position, convertView);
			return convertView;
		}
		
		/**
		 * The value's kind decides how each view is bound: a Button gets the raw value as its tag,
		 * a TextView gets the text, and an ImageView loads the text as an image address. A null
		 * value becomes "".
		 */
		private void bindView(int position, final View view){
			Map<String, Object> dataSet = mData.get(position);
            String[] from = mFrom;
            int[] to = mTo;
            int count = to.length;
            for (int i = 0; i < count; i++) {
                final View v = view.findViewById(to[i]);
                Object data = dataSet.get(from[i]);
                String text = (data == null) ? "" : data.toString();
                // Button is tested before TextView because Button extends TextView; checkboxes
                // also take this branch and keep the uid as their tag.
                if (v instanceof Button) {
                	v.setTag(data);
                }
                else if (v instanceof TextView) {
                	
                	((TextView) v).setText(text);
                	
                } else if (v instanceof ImageView) {
					// The context must be this activity, because the loader and options are its
					// instance fields.
					LiveReviewActivity me = (LiveReviewActivity)mContext;
					me.imgLoader.displayImage(
							text, 
							(ImageView) v, 
							me.imgOptions);
                } else {
                    Log.e("MySimpleAdapter", v.getClass().getName() + "is not a view that can be bounds by this MySimpleAdapter");
                }
            }
            // eventTargets[i] pairs with mListener[i], so eventTargets must be at least as long as
            // the listener array.
            if(mListener != null){
            	for(int i=0; i<mListener.length; ++i){
            		View v = view.findViewById(eventTargets[i]);
            		v.setOnClickListener(mListener[i]);
            	}
            }
		}
	}
	/**
	 * Each message passes through two switches, the first on arg1 and the second on what. Messages
	 * made by obtainMessage(what) have arg1 0, which matches no case in the first switch.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
				case 10:
					// 生成回放链接
					final Map<String, Object> m = (Map<String, Object>) msg.obj;
					if (m != null && m.size() > 0) {
						Object r = m.get("r");
						if (r != null && r.toString().equals("200")) {
							Toast.makeText(LiveReviewActivity.this, "直播回放生成成功.",
									Toast.LENGTH_SHORT).show();

						} else {
							Toast.makeText(LiveReviewActivity.this, "直播回放生成失败，请稍后重试！",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LiveReviewActivity.this, "直播回放生成失败，请稍后重试！",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 11:
				// 再次生成回放
					// Whatever the reply, the button can be pressed again.
					Button recreate = (Button) findViewById(R.id.btnReplayDelReplay2);
					recreate.setEnabled(true);
					recreate.setText("重新生成");
					Map<String, Object> mm = (Map<String, Object>) msg.obj;
					if (mm != null && mm.size() > 0) {
						Object r = mm.get("r");
						if (r != null && r.toString().equals("200")) {
							Toast.makeText(LiveReviewActivity.this, "直播回放生成成功.",
									Toast.LENGTH_SHORT).show();

						} else {
							Toast.makeText(LiveReviewActivity.this, "直播回放生成失败，请稍后重试！",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LiveReviewActivity.this, "直播回放生成失败，请稍后重试！",
								Toast.LENGTH_SHORT).show();
					}
					break;
			case MSG_ARG1_AVATAR_LOADED:
				onAvatarLoaded(msg.obj);
				break;
			}
			// The what codes route each reply to its handler; their values are listed below the
			// nested classes.
			switch(msg.what){
			case MSG_WHAT_INFO_LOADED:
				onInfoLoaded(msg.obj);
				break;
			case MSG_WHAT_MSG_LOADED:
				onMsgLoaded(msg.obj);
				break;
			case MSG_WHAT_LIVE:
				{
					onLiveLoaded(msg.obj);
				}
				break;
			case MSG_WHAT_UID_LOADED:
				onUIDLoaded(msg.obj);
				break;
			case MSG_WHAT_LIST_LOADED:
				onListLoaded(msg);
				break;
			case MSG_WHAT_DELETE_LIVE:
				onLiveDeleted(msg.obj);
				break;
			case MSG_WHAT_DIS_LIKE:
				onFocusStateChanged(msg);
				break;
			}
		}	
	};
	private ImageLoader imgLoader;
	private DisplayImageOptions imgOptions;
	private static final String URI_CACHE_IMG = "liveReview";
	/**
	 * This is the vid of the last clicked row that had one. Edit, delete, regenerate and the play
	 * overlay all read it.
	 */
	private String idLive2bDeleted;

	/**
	 * These static Tab objects are shared by every instance. Fans also holds the pending search
	 * parameters between a search and its reply.
	 */
	static class Pages{
		static Tab Live = new Tab(R.id.liveReviewTabLive, R.id.rbReviewLiveMyLive, "直播", "/");
		static Tab Focus = new Tab(R.id.liveReviewTabFocus, R.id.rbReviewLiveFocus, "关注", "/app/likes");
		static Tab Fans = new Tab(R.id.liveReviewTabFans, R.id.rbReviewLiveFans, "粉丝", "/app/likemes");
	}
	

	/**
	 * The paths are added after HttpBase.SERVER. The stream entry is a complete address pattern
	 * whose single %s takes the replay vid.
	 */
	static final class API{
		static final String DELETE_LIVE = "/app/deleteLiveHistory";
		static final String RECREATEHF = "/app/hfrecreate";
		
		/**
		 * 视频播放的地址
		 */
		static final String STREAM_LIVE_REPLAY = "http://openhls.vhall.com/vhalllive/%s/fulllist.m3u8";

		static final String MSG = "/app/getMsgCount";
		static final String INFO = "/app/mainView";
		static final String DIS_LIKE = "/app/removeLike";
		static final String SHAREINFO = "/app/shareAllzbhf";
		//微信分享界面
		static final String LIVE_REPLAY_URL ="/vhall/vhallHistoryPlayPage.jsp?vid=";
		//咨询
		static final String MSG_URL = "/client/team.jsp";
	}
	/**
	 * KEY.LIVE and KEY.SHARE use the same strings for title, details, image and url, so both name
	 * the same entries in a replay row.
	 */
	static final class KEY{
		static final class BTN{
			static final int ON = R.drawable.lf_focus_on_new;
			static final int OFF = R.drawable.lf_focus_off_new;
		}
		static final class BTNTAG{
			static final String UID = "uid";
			static final String CHECKED = "state";
		}
		static final class DATA{
			static final String TAB = "tabId";
			static final String PAGE = "pageId";
			static final String TAB_NAME = "tabName";
		}
		static final class FANS{
			static final String NAME = "n"; 
			static final String AVATAR = "pho"; 
			static final String UID = "uid"; 
			static final String SEARCH_KEY ="name";
		}
		static final class LIVE{
			static final String ID = "vid";
			static final String NAME = "title";
			static final String AVATAR = "img";
			static final String LINK = "url";
			static final String TIME = "lengs";
			static final String DESC = "details";
			static final String VALID = "status";			
		}
		static final class SHARE{
			static final String TITLE = "title";
			static final String DESC = "details";
			static final String IMG = "img";
			static final String LINK = "url";
		}
	}
	
	/**
	 * The what codes 1000 to 1008 are all distinct, so each reply reaches exactly one case in
	 * mHandler's second switch.
	 */
	private final static int MSG_WHAT_SEND_MSG = 1004
	,MSG_WHAT_UID_LOADED = 1005
	,MSG_WHAT_SHARE_INFO_LOADED = 1006
	,MSG_WHAT_LIVE = 1007
	,MSG_WHAT_DELETE_LIVE = 1008
	;
	
	private final static int MSG_WHAT_LIST_LOADED = 1000
	,MSG_WHAT_INFO_LOADED = 1001
	,MSG_WHAT_MSG_LOADED = 1002
	,MSG_WHAT_DIS_LIKE = 1003
	;
	/**
	 * This equals REQ_MODIFY_REPLAY, but one is an arg1 value and the other a request code, so the
	 * two never meet.
	 */
	private final static int MSG_ARG1_AVATAR_LOADED = 2000;
	
	private final static String KEY_MSG_COUNT = "msgCount";
	private final static int REQ_MODIFY_REPLAY = 2000;
	public final static int RESULT_CODE_REPLAY_NOT_MODIFY = 2002;
	/**
	 * onActivityResult compares the editor's resultCode against these values, and only the saved
	 * code triggers a reload.
	 */
	public final static int RESULT_CODE_REPLAY_SAVED = 2001;
	private static final String API_LIVE = "/app/shareAllzbhf";//直播回放列表
	
	/**
	 * This receives the whole Message. A reply of "0" reloads the focus list, any other non-null
	 * reply shows a failure toast, and a null reply does nothing.
	 */
	public void onFocusStateChanged(Object oMsg) {
		if(oMsg != null){
			Message msg = (Message)oMsg;
			Object result = msg.obj;
			if(result != null){
				String res = ""+msg.obj;
				if("0".equals(res)){
					loadPage(Pages.Focus);
				}else{
						log("操作失败！");
				}
			}
		}
	}
}
