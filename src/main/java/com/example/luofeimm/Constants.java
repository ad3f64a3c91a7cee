package com.example.luofeimm;

/**
 * Holds request codes for activity results, the crop size and upload settings.
 */
public class Constants {
	/**
	 * Each request code is distinct so onActivityResult can tell which request returned.
	 */
	public static final int REQUEST_IMAGE_ACTIVITY=1001;
	public static final int REQUEST_CAMERA_ACTIVITY=1002;
	public static final int REQUEST_PHOTO_CROP=1003;
	public static final int CUT_PHOTO_REQUEST_CODE=1004;
	/**
	 * Not final, so code can change the crop size at run time.
	 */
	public static int PIC_CROP_SIZE=500;
	//--------------------------------------------
	//1、微信开放平台申请到的app id
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	public static final String PROJECT_NAME="mm";
	public static final String serverUrl="http://api.example/view/clientUploadImage";
	
}
