/*
 * Java bindings to the native live-streaming library: a static block loads five shared libraries,
 * and static native methods report the version, set parameters, start and stop publishing and
 * receiving, register the observer and take raw or encoded video and audio for sending.
 */
package com.dortarix.vinnylive;

public class NativeLive {
	public static final int CAMERA_FRONT = 0;
	public static final int CAMERA_BACK = 1;
	
	/**
	 * CameraView compares its orientation setting against these two values.
	 */
	public static final int Screen_orientation_landscape = 0;//横屏
	public static final int Screen_orientation_portrait = 1;//竖屏
	
	static {
		// Runs when the class is initialised, which the first native call triggers; reading the
		// int constants does not, since compile-time constants are inlined. A library that fails
		// to load throws UnsatisfiedLinkError and leaves the class unusable.
		System.loadLibrary("dynload");
		System.loadLibrary("stlport_shared");
		System.loadLibrary("jingle");
		System.loadLibrary("WeaverVideoCodec");
		System.loadLibrary("DortarixLive");
	}

	
	/**
	 * 获取SDK版本号
	 */
	public native static String GetVersion();
	
	
	/**
	 * 允许SDK把本地推拉流的数据回调给应用层
	 */
	public native static void EnableDebug();
	
	/**
	 * 设置低延时参数
	 */
	public native static void SetLowDelay();

	/**
	 * 设置码率、分辨率等参数
	 */
	public native static int SetParam(String param);
	
	/**
	 * 推流
	 */
	public native static int StartPublish(String address, String params_high_priority);
	
	/**
	 * 停止推流
	 */
	public native static int StopPublish();

	/**
	 * 拉流
	 */
	public native static int StartRecv(String address);
	
	/**
	 * 停止拉流
	 */
	public native static int StopRecv();
	
	/**
	 * 添加观察者接受消息通知
	 */
	public native static int AddObs();

	/**
	 * 提供原始的YUV视频数据，由SDK接管进行编码发送
	 */
	public native static int PushVideoData(byte[] tmpdata, int rotate, long ts);
	
	/**
	 * CameraView supplies ts for PushVideoData as wall-clock milliseconds from
	 * System.currentTimeMillis.
	 */
	public native static int PushH264Data(byte[] tmpdata, int len, int rotate, long ts);

	/**
	 * 提供AAC 音频数据，由SDK接管进行发送
	 */
	public native static int PushAACData(byte[] tmpdata, int len, long ts);

	/**
	 * 提供原始PCM 音频数据，由SDK接管进行编码，发送
	 */
	public native static int PushAudioData(byte[] tmpdata, int len);
}
