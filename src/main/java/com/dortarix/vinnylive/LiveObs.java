package com.dortarix.vinnylive;

/**
 * Static relay from native code to a single observer. setCallback replaces any previous one, and
 * null silences all events. Each event reads the observer once, so a change from another thread
 * never leaves it calling null.
 */
public class LiveObs {
	
	public static final int OK_PublishConnect  = 0; //成功推流连接
	public static final int ERROR_PublishConnect = 1; //推流连接失败
	public static final int OK_WatchConnect = 2; //成功拉流连接
	public static final int ERROR_WatchConnect = 3; //拉流连接失败
	public static final int StartBuffering = 4; //开始缓冲
	public static final int StopBuffering = 5; //停止缓冲
	public static final int ERROR_Param = 6;
	public static final int ERROR_NeedReconnect = 7;//需要重连
	public static final int ERROR_Send = 8;//不能发送数据
	public static final int INFO_Speed_Upload = 9; //INFO_Speed 上传速度
	public static final int INFO_Speed_Download = 10; //INFO_Speed 下载速度
	public static final int INFO_NetWork_Status = 11; //INFO_NetWork_Status网络状态;
	public static final int INFO_Record_Audio = 20; //INFO_Record_Audio	编码每段音频数据
	private static LiveCallback mObserver = null;
	public interface LiveCallback{
		public void notifyEvent(int event_id, String value);
		public void notifyAudioData(byte[] data, int size);
		public void notifyVideoData(byte[] data);
	} 
	
	public static void setCallback(LiveCallback observer){
		mObserver = observer;
	}
	
	public static void onEvent(int event_id, String value){
		LiveCallback observer = mObserver;
		if (observer != null) 
			observer.notifyEvent(event_id, value);
	}
	
	/**
	 * Only the array is forwarded; len, w and h are dropped.
	 */
	public static void onRawVideo(byte[] data, int len, int w, int h){
		LiveCallback observer = mObserver;
		if (observer != null) 
			observer.notifyVideoData(data);
	}
	
	public static void onRawAudio(byte[] data, int len){
		LiveCallback observer = mObserver;
		if (observer != null) 
			observer.notifyAudioData(data, len);
	}

}
