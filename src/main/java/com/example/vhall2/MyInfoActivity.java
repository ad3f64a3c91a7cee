/*
 * Lets the user view and edit their profile: name, phone, description and avatar. onCreate starts
 * a background fetch of the current values, which comes back through cmHandler to fill the fields
 * and start an avatar download; only after that are text watchers attached, so a later edit is
 * what clears infoSaved. A new avatar goes through the system picker and a crop screen, then the
 * cropped file is uploaded under a time-based name kept in the static USER_AVATAR_NAME. Saving
 * posts all four values off the main thread and, on success, hands them back to the caller as
 * result extras; leaving with unsaved changes asks for confirmation first.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.httpbase.HttpImage;
import com.example.luofeimm.R;
import com.example.luofeimm.imgcrop.ClipImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MyInfoActivity extends Activity implements TextWatcher{

	private final static String API_UPDATE_USER_INFO = "/app/updateUserInfo";
	private final static String API_RETRIVE_USER_INFO = "/app/mainView";
	/**
	 * Ends with "imgNameTime=" so the generated file name can be appended directly as the query
	 * value.
	 */
	private final static String API_UPLOAD = "/view/clientUploadImage?type=5&imgNameTime=";
	private final static String EXTENSION = ".jpg" ;
	/**
	 * Used as msg.arg1, not msg.what, so cmHandler checks it in a switch of its own.
	 */
	private static final int MSG_ARG_AVATAR_DOWNLOAD=1000;
	private static final int MSG_WHAT_UPLOAD_IMG = 100;
	private static final int MSG_WHAT_RETRIEVE_USER_INFO = 101;
	private static final int MSG_WHAT_SAVE_USER_INFO = 102;
	private final static int REQ_CODE_SELECT_IMG = 10000;
	private final static int REQ_CODE_CROP_IMG = REQ_CODE_SELECT_IMG+1;
	// 服务器地址
	public static final String SERVER = HttpBase.SERVER;
	
	/**
	 * Joined to SERVER to build a download URL for avatar names that do not contain "http".
	 */
	public static final String URI_AVATAR = "/resource/zbImage/cardImage/" ; 
	// 用户头像名称
	public static String USER_AVATAR_NAME = null ;
	
	// 用户信息
	private ImageView avatarPreview ;
	private TextView saveBtn ;
	private EditText userName ;
	private EditText userPhone ;
	private EditText userDesp ;
	private ProgressDialog mProgressDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_my_info);
		
		avatarPreview = (ImageView) findViewById(R.id.myInfoImageViewUserAvatar);
		saveBtn = (TextView) findViewById(R.id.btnMyInfoSave) ;
		userName = (EditText) findViewById(R.id.text_username) ;
		userPhone = (EditText) findViewById(R.id.text_phonenum) ;
		userDesp = (EditText) findViewById(R.id.textuserDesp) ;
		
		// Shown only while the save request runs; onUserInfoSaved dismisses it whatever the
		// outcome.
		mProgressDialog = new ProgressDialog(this,AlertDialog.THEME_HOLO_LIGHT) ;
		mProgressDialog.setMessage("信息保存中。。。") ;
		
		loadUserInfo() ;
		
	}
	
	/**
	 * Takes a View so it can act as a click handler; unsaved edits get the same confirmation as
	 * the hardware back key in onKeyUp.
	 */
	public void onBackThisFinish(View v){
		if(!infoSaved){
			confirmExit() ;
		}else
			finish() ;
	}
	
	private void confirmExit(){
		
		new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
		.setTitle("提示")
		.setMessage("修改的内容还未保存，是否放弃修改？")
		.setPositiveButton("放弃" , 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish() ;
			}
		})
		.setNegativeButton("继续修改", null)
		.create()
		.show() ;
	}
	
	public void btnPreviewImg(View v){
		
	}
	/**
	 * The picked image comes back to onActivityResult under REQ_CODE_SELECT_IMG and is then sent
	 * on to cropping.
	 */
	public void btnSelectImg(View v){
		
		Intent intentSelectImage = new Intent(Intent.ACTION_GET_CONTENT);
		intentSelectImage.setType("image/*");
		startActivityForResult(intentSelectImage,
				REQ_CODE_SELECT_IMG);
		
	}
	// 信息是否已保存
	private boolean infoSaved = true ;
	/**
	 * infoSaved starts true, so with no edits and no new avatar this only closes the screen.
	 * Otherwise name, phone and description are checked in that order, and the first empty one
	 * gets a toast and nothing is sent.
	 */
	public void btnSaveUserInfo(View v){
		
		if(infoSaved){
			msg("内容已经保存") ;
			finish() ;
		}else{
			final String name = userName.getText().toString().trim() ;
			final String phone = userPhone.getText().toString().trim() ;
			final String desp = userDesp.getText().toString().trim() ;
			if(name.isEmpty()){
				msg("填写姓名") ;
			}else if(phone.isEmpty()){
				msg("填写电话") ;
			}else if(desp.isEmpty()){
				msg("填写描述") ;
			}else {
				mProgressDialog.show() ;
				new Thread(){
					@Override
					public void run() {
						Map<String,String> param = new HashMap<String, String>() ;
						param.put(KEY.UPLOAD.NAME,name) ;
						param.put(KEY.UPLOAD.PHONE,phone) ;
						// Holds either the name read from the server or the name of the last
						// upload; it is null if neither has happened yet.
						param.put(KEY.UPLOAD.AVATAR,USER_AVATAR_NAME) ;
						param.put(KEY.UPLOAD.DESP,desp) ;
						// The raw result goes to the main thread as msg.obj, and onUserInfoSaved
						// decides success from it.
						Object result = HttpBase.post(param,SERVER + API_UPDATE_USER_INFO,null);
						Message msg = cmHandler.obtainMessage(MSG_WHAT_SAVE_USER_INFO) ;
						msg.obj = result ;
						cmHandler.sendMessage(msg) ;
					}
				}.start() ;
			}
		}
	}
	
	public void onEditDespClick(View v){
		userDesp.setFocusable(true) ; 
		userDesp.requestFocus() ;
		InputMethodManager inputMgn = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE) ;
		inputMgn.showSoftInput(userDesp, 0) ;
	}
	
	/**
	 * Created with no looper argument while the activity is built, so it runs on the main thread
	 * and worker threads can safely hand it UI work.
	 */
	private Handler cmHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Both switches run for every message: image download results are told apart by arg1,
			// and everything else by what.
			switch(msg.arg1){
			case MSG_ARG_AVATAR_DOWNLOAD :
				onAvatarDownloadComplete(msg.obj) ;
				break ;
			default :break ;
			}
			switch(msg.what){
			case MSG_WHAT_UPLOAD_IMG :
				onAvatarUpload() ;
				break ;
			case MSG_WHAT_RETRIEVE_USER_INFO : 
				onUserInfoDownload(msg.obj) ;
				break ;
			case MSG_WHAT_SAVE_USER_INFO :
				onUserInfoSaved(msg.obj) ;
				break ;
			default : break ;
			}
		};
	} ;
	
	private void onUserInfoSaved(Object obj) {
		mProgressDialog.dismiss() ;
		// Only a result whose string form is exactly "0" counts as success; on failure infoSaved
		// stays false so the user can press save again.
		if(obj==null||!"0".equals(obj.toString())){
			msg("保存失败，重试！") ;
		}else{
			infoSaved = true ;
			msg("保存成功！") ;
			Intent data = new Intent() ;
			Bundle extras = new Bundle() ;
			extras.putString("avatar", USER_AVATAR_NAME) ;
			extras.putString("name", userName.getText().toString()) ;
			extras.putString("phone", userPhone.getText().toString()) ;
			data.putExtras(extras) ;
			// The caller's result code, with avatar, name and phone extras.
			setResult(CreateToLiveActivity.MY_INFO.RESULT_CODE_MODIFY_MY_INFO, data) ;
			finish() ;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQ_CODE_SELECT_IMG : 
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				// The content URI is turned into a file path for the crop screen; the two trailing
				// zeros are passed through unchanged.
				ClipImageActivity.startActivity(this,
						ClipImageActivity.getFilePath(this, uri),
						REQ_CODE_CROP_IMG, 0, 0);
			}
			break;
		case REQ_CODE_CROP_IMG :
			// Cancelled crops also arrive here, and onImageSelectReturn reports them to the user.
			onImageSelectReturn(resultCode, data) ;
		}
	}
	
	private void loadUserInfo() {
		
		new Thread(){
			@Override
			public void run() {
				@SuppressWarnings("unchecked")
				Map<String,Object> userInfoMap = HttpBase.post(null, SERVER+API_RETRIVE_USER_INFO, Map.class) ;
				Message msg = cmHandler.obtainMessage(MSG_WHAT_RETRIEVE_USER_INFO) ;
				msg.obj = userInfoMap ;
				cmHandler.sendMessage(msg) ;
			}
		}.start() ;
		
	}

	private void onUserInfoDownload(Object msgObj) {
		
		if(msgObj!=null){
			Map<String,Object> userInfo = (Map<String, Object>) msgObj ;
			// An empty map leaves all fields blank but still reaches the watcher setup below.
			if(userInfo.size()>0){
				Object oAvatar = userInfo.get(KEY.DOWNLOAD.AVATAR) ;
				Object oName = userInfo.get(KEY.DOWNLOAD.NAME) ;
				Object oPhone = userInfo.get(KEY.DOWNLOAD.PHONE) ;
				Object oDesp = userInfo.get(KEY.DOWNLOAD.DESP) ;
				String avatarURL ;
				if(oAvatar!=null){
					// The raw server value is kept as USER_AVATAR_NAME, so a save without a new
					// image resends the current avatar name.
					avatarURL = USER_AVATAR_NAME = oAvatar.toString() ;
					// A bare name such as "a.jpg" becomes SERVER +
					// "/resource/zbImage/cardImage/a.jpg"; a value already containing "http" is
					// used as is.
					if(avatarURL.indexOf("http")==-1){
						avatarURL = SERVER + URI_AVATAR + avatarURL ;
					}
					new Thread(new HttpImage(cmHandler, avatarURL, MSG_ARG_AVATAR_DOWNLOAD)).start() ;
				}
				if(oName!=null){
					userName.setText(oName.toString()) ;
				}
				if(oPhone!=null){
					userPhone.setText(oPhone.toString()) ;
				}
				if(oDesp!=null){
					userDesp.setText(oDesp.toString()) ;
				}
				
			}
		}
		// Attached only after the fields are filled, so text set from the server does not mark the
		// form as changed.
		userName.addTextChangedListener(this) ;
		userPhone.addTextChangedListener(this) ;
		userDesp.addTextChangedListener(this) ;
	}

	static final class KEY{
		static final class DOWNLOAD{
			static final String NAME = "n" ;
			static final String PHONE = "p" ;
			static final String DESP = "des" ;
			static final String AVATAR = "pho" ;
		}
		static final class UPLOAD{
			static final String NAME = "n" ;
			static final String PHONE = "p" ;
			/**
			 * The description key differs between download ("des") and upload ("ud"); the other
			 * three keys are shared.
			 */
			static final String DESP = "ud" ;
			static final String AVATAR = "pho" ;
		}
	}
	
	private void onAvatarDownloadComplete(Object obj) {
		
		if(obj!=null){
			// The download result arrives as msg.obj and is cast straight to Bitmap; null means
			// the download gave nothing.
			Bitmap bmpAvatar = (Bitmap) obj ;
			avatarPreview.setImageBitmap(bmpAvatar) ;
		}else{
			msg("头像下载失败") ;
		}
	}

	private void onAvatarUpload() {
		msg("头像上传成功！") ;
	}

	private void onImageSelectReturn(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) {
			if(data!=null){
				sendHeaderImageToServer(data);
				// Marking unsaved makes a later save send the new avatar name set by the upload
				// thread.
				infoSaved = false ;
			}
		}else{
			msg("用户取消") ;
		}
	}

	private void sendHeaderImageToServer(Intent data) {

		// The cropped image path arrives in the "crop_image" extra.
		final String path = data.getStringExtra("crop_image") ;
		new Thread(){
			@Override
			public void run() {
				File file = new File(path) ;
				if(file.exists()){
					// Set inside the worker thread: a clock reading of 12345 gives "12345.jpg" and
					// an upload URL of SERVER + API_UPLOAD + "12345.jpg".
					USER_AVATAR_NAME = System.currentTimeMillis()+EXTENSION ;
					final String url = SERVER+API_UPLOAD+USER_AVATAR_NAME ;
					try {
						InputStream in = new FileInputStream(file) ;
						// Completion is reported to cmHandler with MSG_WHAT_UPLOAD_IMG; an
						// exception while opening or posting is caught and produces no message.
						HttpBase.post(url, in,cmHandler,MSG_WHAT_UPLOAD_IMG,0) ;
					} catch (Exception e) {}
				}
			}
		}.start() ;
		
		// The preview is decoded here on the calling thread from the same file, whatever the
		// upload's outcome.
		Bitmap photo = BitmapFactory.decodeFile(path);
		avatarPreview.setImageBitmap(photo);
	}
	
	void msg(String m){
		Toast.makeText(this,m,Toast.LENGTH_SHORT).show() ;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean b = false ;
		// Returning true consumes the back key so the activity stays open behind the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK&&(!infoSaved)){
			confirmExit() ;
			b = true ;
		}else{
			b = super.onKeyUp(keyCode, event) ;
		}
		return b ;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		// The first keystroke in any watched field clears the flag; only a successful save sets it
		// true again.
		if(infoSaved){
			infoSaved = false ;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
}
