/*
 * Fixed settings for live streaming: publish and watch timeouts in milliseconds with reconnect
 * counts, video bitrate, three CRF values, frame rate, the 640x480 camera size, and 16 kHz mono
 * 16-bit PCM audio whose integer codes mirror android.media.AudioFormat constants.
 */
package com.dortarix.vinnylive;

public class LiveParam {

	public static final int publish_timeout= 5000;  //推流过程超时设置 单位为ms
	public static final int publish_reconnect_times = 1; //推流重连次数 为0 表示不重连
	
	public static final int watch_timeout= 5000; //拉流过程超时设置 单位为ms
	public static final int watch_reconnect_times = 15; //拉流重连次数 为0 表示不重连
	
	public static final int VIDEO_BITRATE = 200000;
	public static final float CRF_DEFAULT = 30.0f;
	public static final float CRF_WIFI = 32.0f;
	public static final float CRF_2G3G = 34.0f;
	public static final int FRAME_RATE = 10;
	/**
	 * CameraView uses these as the preview size and derives its frame buffers from them,
	 * 640*480*3/2 bytes each.
	 */
	public static final int CAMERA_WIDTH = 640;
	public static final int CAMERA_HEIGHT = 480;
	
	
	public static final int AUDIO_FRAME_SIZE = 2048;
	
	public static final int SAMPLE_RATE = 16000;  // Hz or rate per second
	public static final int CHANNEL_ID = 16;      //AudioFormat.CHANNEL_IN_MONO
	public static final int CHANNEL_NUM = 1;
	public static final int CHANNEL_PLAY_ID = 4; //AudioFormat.CHANNEL_OUT_MONO
	public static final int BITS_SIZE = 16; //bits per sample
	public static final int AUDIO_FORMAT = 2;  //AudioFormat.ENCODING_PCM_16BIT
	public static final int AUDIO_BITRATE = 16000;  
}
