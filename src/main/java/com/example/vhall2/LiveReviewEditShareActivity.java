/*
 * Lets the user edit a replay's share title, description, optional six-digit password and cover
 * picture, then posts them to the server. onCreate fills the fields from the intent extras and
 * loads the current cover in the background. A newly picked picture goes through the crop screen
 * and is then uploaded. Background work reports back through mHandler, which runs on the UI
 * thread. contentChanged makes Back ask before leaving, and savingProccessing blocks a second save
 * while one is still running.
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
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.httpbase.HttpImage;
import com.example.luofeimm.R;
import com.example.luofeimm.imgcrop.ClipImageActivity;
import com.dortarix.vinnylive.CameraView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/*直播回放 修改分享信息
 * 
 * */
public class LiveReviewEditShareActivity extends Activity implements TextWatcher {
	private EditText etShareTitle;
	private EditText etShareDesc;
	private EditText etLivePsw;
	private CheckBox cbLivePsw;
	private ImageView ivShareImg;
	private SurfaceView sfv;
	private ProgressDialog mProgressDialog;
	private CameraView mCameraView;// 摄像头
	/**
	 * The picture name sent in the save request. It starts as the file name cut from the incoming
	 * URL and is replaced by each upload that reports success.
	 */
	private String imgName;
	/**
	 * Written by the upload thread and read on the UI thread when the upload result arrives.
	 */
	private String uploadingImgName;
	private String replayId;
	
	private static final String EXTENSION=".png";
	
	/**
	 * Set by any text edit or new picture; while true, leaving the screen asks for confirmation
	 * first.
	 */
	private boolean contentChanged=false;
	/**
	 * True from the start of a save until its result is handled, so a second tap only shows a
	 * toast.
	 */
	private boolean savingProccessing=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_replay_share);
		super.onCreate(savedInstanceState);

		etShareTitle=(EditText)findViewById(R.id.edit_live_title);
		etShareDesc=(EditText)findViewById(R.id.edit_live_descript);
		etLivePsw=(EditText)findViewById(R.id.edit_live_password);
		cbLivePsw=(CheckBox)findViewById(R.id.checkbox_password_state);
		ivShareImg=(ImageView)findViewById(R.id.imgView_live_front);
		sfv = (SurfaceView) findViewById(R.id.commain_surfaceview);
		mProgressDialog=new ProgressDialog(this);
		mProgressDialog.setMessage("正在保存中。。。");
		//获取传递过来的参数
		Intent intent=getIntent();
		if(intent!=null){
			Bundle shareInfo=intent.getExtras();
			if(shareInfo!=null&&shareInfo.size()>0){
				String id=shareInfo.getString(EXTRA_SHARE.ID);
				String tit=shareInfo.getString(EXTRA_SHARE.TITLE);
				String des=shareInfo.getString(EXTRA_SHARE.DESC);
				String img=shareInfo.getString(EXTRA_SHARE.IMG);
				String pwd=shareInfo.getString(EXTRA_SHARE.PWD);
				if(id!=null&&!id.isEmpty()){
					replayId=id;
				}
				if(tit!=null&&!tit.isEmpty()){
					// Every occurrence of the "[直播回放]" marker is removed, so the field holds only
					// the bare title.
					tit=tit.replace("[直播回放]", "");
					etShareTitle.setText(tit);
				}
				if(des!=null&&!des.isEmpty()){
					etShareDesc.setText(des);
				}
				// A password is shown and the box checked only when it is all digits; otherwise
				// both keep their layout state.
				if(pwd!=null&&!pwd.isEmpty()&&pwd.matches("[0-9]+")){
					etLivePsw.setText(pwd);
					etLivePsw.setEnabled(true);
					cbLivePsw.setChecked(true);
				}
				if(img!=null&&!img.isEmpty()){
					/*http://...格式的字符串供加载图片的时候使用，
					*并切割出最后的文件名，供上传素材时候使用
					*/
					imgName=img;
					// For example, a URL ending in "/pic/123.png" keeps "123.png" for the save
					// request, while the full string is still used to load the picture.
					if(imgName.indexOf("http")!=-1){
						imgName=img.substring(img.lastIndexOf("/")+1);
					}
					loadImg(img);
				}
			}
		}

		mCameraView = new CameraView(this, sfv);// 创建视频管理对象
		mCameraView.init(0, new RelativeLayout.LayoutParams(0, 0), 0, true);// 初始化视频管理对象
		
		// Listeners are added after prefilling, so setting the incoming values does not mark the
		// content as changed.
		etShareTitle.addTextChangedListener(this);
		etShareDesc.addTextChangedListener(this);
		etLivePsw.addTextChangedListener(this);
	}
	public void onInputPwd(View v) {
		CheckBox cb= (CheckBox) v;
		if (cb.isChecked()) {
			etLivePsw.setEnabled(true);
			etLivePsw.setFocusable(true);  
			etLivePsw.requestFocus();  	
			InputMethodManager inputMgn=(InputMethodManager)etLivePsw.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgn.showSoftInput(etLivePsw, 0);
		} else {
			
			etLivePsw.setEnabled(false);
		}
		// Clearing runs on both check and uncheck, and because it fires onTextChanged it also
		// marks the content changed.
		etLivePsw.setText("");
	}
	public void onBackThisFinish(View v){
		if(contentChanged){
			this.confirmExit();
		}else{
			finish();
		}
	}
	private void confirmExit(){
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示")
		.setMessage("修改的内容还未保存，是否放弃修改？")
		.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LiveReviewEditShareActivity.this.finish();
			}
		})
		.setNegativeButton("继续修改", null)
		.create()
		.show();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only Back with unsaved changes is consumed; every other case keeps the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && contentChanged) {
			confirmExit();
			return true;
		}else{
			return super.onKeyUp(keyCode, event);
		}	
	}
	
	private void loadImg(String url){
		// HttpImage runs off the UI thread and reports through mHandler with arg1 set to this
		// code, which handleMessage routes to onImageLoaded.
		new Thread(new HttpImage(mHandler,url,_Constants.MSG.ARG1_IMG_LOADED)).start();
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
			// Image loads are matched on arg1, save and upload results on what. Both switches run
			// for every message.
			switch (msg.arg1) {
			case _Constants.MSG.ARG1_IMG_LOADED:
				onImageLoaded(msg.obj);
				break;
			}
			switch (msg.what) {
			case _Constants.MSG.WHAT_SHAREINFO_SAVED:// 修改好 返回数据
				onShareInfoSaved(msg.obj);
				break;
			case _Constants.MSG.WHAT_IMG_UPLOADED:
				// The new name is saved only once the picture is on the server.
				if (msg.arg1 != -1)
					imgName = uploadingImgName;
				break;
			}
		}
	};

	private void onImageLoaded(Object oBmp){
		if(oBmp!=null){
			Bitmap bmp=(Bitmap)oBmp;
			ivShareImg.setImageBitmap(bmp);
		}
		
	}
	
	/**
	 * Runs on the UI thread and clears the busy flag first, so a failed save can be retried.
	 * Success needs key "r" to read "200"; a null map, such as after a JSONException, counts as an
	 * error.
	 */
	private void onShareInfoSaved(Object oMap) {
		savingProccessing=false;
		mProgressDialog.dismiss();
		if (oMap != null) {
			Map<String, Object> map = (Map<String, Object>) oMap;
			Object status = map.get("r");
			if (status != null && status.toString().equals("200")) {
				msg("保存成功");
				// Tells the calling screen that the replay was saved.
				setResult(LiveReviewActivity.RESULT_CODE_REPLAY_SAVED);
				finish();
			} else {
				msg("保存出错");
			}
		} else {
			msg("保存出错");
		}
	}
	
	/** 点击保存按钮时触发 */
	public void btnSaveClick(View v) {
		if(!savingProccessing){
			final String t = etShareTitle.getText().toString();
			final String d = etShareDesc.getText().toString();
			final String p=etLivePsw.getText().toString().trim();
			//验证
			if (t.isEmpty()) {
				msg("请填写标题");
			} else if (d.isEmpty()) {
				msg("请填写内容");
			} else if (cbLivePsw.isChecked() && p.length() != 6) {
				msg("密码是6位数字");
			} else {
				savingProccessing=true;
				mProgressDialog.show();
				// The post runs off the UI thread, and its result map, or null, comes back as
				// WHAT_SHAREINFO_SAVED. imgName is read when the thread runs, so a picture whose
				// upload has not yet reported back is not in this request.
				new Thread() {
					@Override
					public void run() {
						Message msg = mHandler.obtainMessage(_Constants.MSG.WHAT_SHAREINFO_SAVED); // 创建消息
						Map<String,String> params=new HashMap<String,String>();
						params.put(_Constants.SAVE.ID, replayId);
						params.put(_Constants.SAVE.TITLE, t);
						params.put(_Constants.SAVE.DESC, d);
						params.put(_Constants.SAVE.IMG, imgName);
						params.put(_Constants.SAVE.PWD, p);
						Map<String, Object> re=null;
						try {
							re = HttpBase.postMap(params,
									HttpBase.SERVER + _Constants.API.SHAREINFO_SAVE);
						} catch (JSONException e) {
						}
						msg.obj=re;
						mHandler.sendMessage(msg);
					}
				}.start();
			}
		}else{
			msg("正在保存中");
		}
	}

	public void btnImageOnClick(View v) {
		Intent intentSelectImage = new Intent(Intent.ACTION_GET_CONTENT);
		intentSelectImage.setType("image/*");// 选择图片
		startActivityForResult(intentSelectImage,_Constants.REQ.IMG_SELECT);// 直接进入手机中的相册查找
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case _Constants.REQ.IMG_SELECT:// 图片选取完毕
				Uri uri = data.getData();
				// The picked image goes to the crop screen at 300 by 200, and its result comes
				// back with IMG_CROP.
				ClipImageActivity.startActivity(LiveReviewEditShareActivity.this,ClipImageActivity.getFilePath(this, uri),_Constants.REQ.IMG_CROP, 300, 200);
				break;
			case _Constants.REQ.IMG_CROP:// 图片剪切完毕
				onImageSelectReturn(resultCode, data);
				break;
			}
		}
	}

	private void onImageSelectReturn(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if(data!=null){
				contentChanged=true;//图片变化，内容就变化
				// The crop screen returns the cropped file's path under "crop_image".
				final String path = data.getStringExtra("crop_image");
				new Thread() {
					public void run() {
						File f = new File(path);
						if (f.exists()) {
							// The upload is named with milliseconds plus ".png", such as
							// "1234567890123.png". That same name goes into the upload URL and,
							// once uploaded, into the next save request.
							uploadingImgName=System.currentTimeMillis()+EXTENSION;
							String url = HttpBase.SERVER
									+ _Constants.API.SHAREIMG_UPLOAD+uploadingImgName;
							try {
								InputStream is = new FileInputStream(f);
								// The upload result arrives on mHandler as WHAT_IMG_UPLOADED; an
								// exception while opening or posting is caught and ignored.
								HttpBase.post(url, is, mHandler,_Constants.MSG.WHAT_IMG_UPLOADED,0);
							} catch (Exception e) {
							}
						}
					}
				}.start();
				
				// The preview shows the cropped file at once, before the upload finishes.
				Bitmap photo = BitmapFactory.decodeFile(path);
				ivShareImg.setImageBitmap(photo);
			}
		} else {
			msg("用户取消");
		}
	}

	private void msg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {contentChanged=true;}
	@Override
	public void afterTextChanged(Editable s) {}
	
	/**
	 * Extra keys a caller must use when starting this screen.
	 */
	public static final class EXTRA_SHARE{
		static final String ID="strReplayId";
		static final String TITLE="title";
		static final String DESC="desc";
		static final String IMG="img";
		static final String PWD="pwd";
	}
	
	private static final class _Constants {
		/**
		 * Request codes that tell the picker and crop results apart in onActivityResult.
		 */
		private static final class REQ{
			private static final int IMG_SELECT = 20000;// 图片
			private static final int IMG_CROP = 20001;// 图片剪切
		}
		private static final class MSG{
			static final int WHAT_SHAREINFO_SAVED = 1000;// 修改保存
			static final int WHAT_IMG_UPLOADED = 1001;// 图片上传
			static final int ARG1_IMG_LOADED=2000;//图片加载
		}
		private static final class API {
			static final String SHAREINFO_SAVE = "/app/updateLiveHistoryShare";// 修改保存
			static final String SHAREIMG_UPLOAD = "/view/clientUploadImage?type=6&imgNameTime=";// 图片上传
		}
		/**
		 * Form field names expected by the save endpoint.
		 */
		private static final class SAVE{// 修改保存需要的参数名称
			static final String ID = "vhallId";
			static final String TITLE = "shareTitle";
			static final String DESC = "shareDetails";
			static final String IMG = "shareImg";
			static final String PWD = "pwd";
		}
	}
}
