package com.dortarix.vinnylive;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16 kHz mono 16-bit PCM in stream mode. Data written must be in that format.
 */
public class AudioPlay {
	private AudioTrack mAudioTrack;

	private int mSampleRate;
	private int mChannelConfig;
	private int mAudioFormat;
	private int mBufferSize;

	public void init() {
		mAudioTrack = null;

		mSampleRate = LiveParam.SAMPLE_RATE;
		mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
		mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		mBufferSize = LiveParam.AUDIO_FRAME_SIZE;

		int bufferSize = AudioTrack.getMinBufferSize(
				mSampleRate,
				mChannelConfig,
				mAudioFormat
			);

		// The buffer is the larger of the platform minimum and 2048 bytes.
		if (mBufferSize > bufferSize)
			bufferSize = mBufferSize;

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				mSampleRate, mChannelConfig, mAudioFormat, bufferSize,
				AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public synchronized void play(byte[] data, int size) {
		// init must run first. size bytes are written from the start of data; after destroy a
		// late chunk from the receiving thread is dropped.
		if (mAudioTrack != null)
			mAudioTrack.write(data, 0, size);
	}

	public synchronized void destroy() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
