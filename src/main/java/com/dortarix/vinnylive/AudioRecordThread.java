/*
 * Captures mono 16-bit PCM from the microphone on a thread of its own and pushes each chunk to the
 * native live library, optionally also saving it to a file and notifying a callback. init must run
 * before start, since it sets the format and allocates the buffer that run reads into. stopThread
 * ends the loop, after which the recorder is released. The static recording flag pauses capture in
 * every instance without ending the thread.
 */
package com.dortarix.vinnylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecordThread extends Thread {
	private final static String TAG = "AudioRecordThread";
	
	private AudioRecord mAudioRecorder;

	private int mSampleRate;
	private int mChannelConfig;
	private int mAudioFormat;
	private int mBufferSize;
	private volatile boolean mIsRunning;
	private byte[] mBuffer;
	private LiveObs.LiveCallback mLiveCallback = null;
	private FileUtil mFileUtil = null;

	public static volatile boolean mIsAudioRecording = true; // 是否正在录制音频

	public AudioRecordThread() {
		mLiveCallback = null;
		mFileUtil = null;
	}
	
	public AudioRecordThread(LiveObs.LiveCallback cb) {

		mLiveCallback = cb;
		mFileUtil = null;
	}
	
	public AudioRecordThread(String fileName) {
		mLiveCallback = null;
		mFileUtil = new FileUtil(fileName);
	}

	public void init() {
		mAudioRecorder = null;

		mSampleRate = LiveParam.SAMPLE_RATE;
		mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
		mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		mBufferSize = LiveParam.AUDIO_FRAME_SIZE;
		mIsRunning = true;
		mBuffer = new byte[mBufferSize];

	}

	// 关闭麦克风，即停止录制音频流
	public static void closeAudio() {
		mIsAudioRecording = false;
	}

	// 打开麦克风，即开始录制音频流
	public static void openAudio() {
		mIsAudioRecording = true;
	}

	@Override
	public void run() {

		if (mFileUtil != null)
			mFileUtil.createFile();
			
		// 得到一个合适的buffer size
		int bufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				mChannelConfig, mAudioFormat);

		// The recorder buffer is the larger of the platform minimum and one frame, so a single
		// read of mBufferSize bytes always fits.
		if (mBufferSize > bufferSize)
			bufferSize = mBufferSize;

		// 初始化audio record显然也分为 初始化，运行，销毁 三步
		mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mSampleRate, mChannelConfig, mAudioFormat, bufferSize);

		if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
			// 开始录制音频
			mAudioRecorder.startRecording();
			// 循环读取数据
			while (mIsRunning) {
				if (mIsAudioRecording) {

					// A read can return fewer than mBufferSize bytes, so only bytesRead bytes are
					// saved and pushed below.
					int bytesRead = mAudioRecorder.read(mBuffer, 0, mBufferSize);

					// A negative result leaves the loop at once; the file is still closed and the
					// recorder still released below.
					if (bytesRead < 0) {
						Log.e(TAG, "mAudioRecorder.read error");
						break;
					}

					if (mLiveCallback != null)
						mLiveCallback.notifyEvent(LiveObs.INFO_Record_Audio, "audio record ok");

					// 调试存为文件
					if (mFileUtil != null)
						mFileUtil.saveToFile(mBuffer, bytesRead);
					NativeLive.PushAudioData(mBuffer, bytesRead);
				}
			}
		}

		if (mFileUtil != null)
			mFileUtil.closeFile();
		// 到这里，循环结束，录制完毕
		// 释放录制对象
		mAudioRecorder.release();
		mAudioRecorder = null;
		mBuffer = null;
	}

	public void stopThread() {

		// The loop only sees this at its next check, so a read already in progress finishes and is
		// pushed first.
		this.mIsRunning = false;
	}
}
