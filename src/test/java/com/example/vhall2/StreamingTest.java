/*
 * Runs the streaming screens end to end on the device the tests set up. Publishing pushes camera
 * frames until the app logs an upload speed, and watching starts a second publisher on another
 * thread so the player has audio and video to receive. Other tests toggle the mute, flash and
 * camera buttons, feed player events straight to LiveObs, check that a settings switch is kept
 * across reopening, and hand a picked file back through the head picture screen. The watch tests
 * zero the static render counter and always stop the second publisher, since both would otherwise
 * outlast the test.
 */
package com.example.vhall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.widget.TextView;

import com.dortarix.vinnylive.AudioRecordThread;
import com.example.luofeimm.ConfigActivity;
import com.example.luofeimm.HeadActivity;
import com.example.luofeimm.R;

import standin.Device;
import standin.ShadowNativeLive;
import standin.ShadowPhoneGLSurfaceView;

/** Jobs 1 to 7: the streaming screens, settings and head picture. */
public class StreamingTest extends AppTest {

	/**
	 * Scans every line that Robolectric captured in ShadowLog. Lines without a message are skipped
	 * so that contains() is never called on null.
	 */
	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared by the portrait and landscape publish tests. The button label turns to "停止直播" once
	 * publishing starts and goes back to "开始直播" after the second tap.
	 */
	private void publishAndStop(String launcherButton, Class<? extends Activity> screen) {
		open(MainActivity.class);
		phone.tap(launcherButton);
		assertTrue(on(screen));
		phone.tap("publish_btn");
		waitForText("publish_btn", "停止直播");
		waitFor(() -> {
			// Each poll pushes one camera frame, because frames arrive only when pushed. The loop
			// ends once the app logs a line containing the upload-speed text.
			Device.frame();
			return logged("上传速度");
		});
		phone.tap("publish_btn");
		assertEquals("开始直播", text("publish_btn"));
	}

	@Test
	public void job1_publishPortrait() {
		publishAndStop("broadcast_btn2", BroadcastActivity.class);
	}

	@Test
	public void job2_publishLandscape() {
		publishAndStop("横屏直播", BroadcastLandActivity.class);
		// The landscape screen is checked as a BroadcastActivity. Its mLayoutId must be the
		// landscape layout, its preview must be wider than it is tall, and orientation 0 must head
		// the recorded native parameters.
		assertEquals(R.layout.broadcast_land_vhall, ((BroadcastActivity) phone.top()).mLayoutId);
		android.view.ViewGroup.LayoutParams preview = view("camera_surfaceview").getLayoutParams();
		assertTrue(preview.width > preview.height);
		assertTrue(ShadowNativeLive.params.startsWith("{\"orientation\":0,"));
	}

	@Test
	public void job1_noNetworkStartsNothing() {
		open(BroadcastActivity.class);
		// The network is removed only after the screen has opened, so the tap itself must find no
		// network and leave publishing off.
		Device.network(0, 0, false);
		phone.tap("publish_btn");
		phone.settle(300);
		assertEquals("开始直播", text("publish_btn"));
	}

	@Test
	public void job3_muteTorchSwitchCamera() {
		open(BroadcastActivity.class);
		phone.tap("audioBtn");
		assertEquals("已静音", text("audioBtn"));
		phone.tap("audioBtn");
		assertEquals("静音", text("audioBtn"));
		phone.tap("flashBtn");
		assertEquals("关闭闪光灯", text("flashBtn"));
		phone.tap("flashBtn");
		assertEquals("开启闪光灯", text("flashBtn"));
		phone.tap("changeCameraBtn");
		// A frame is accepted only if a camera preview runs again after the switch.
		assertTrue(Device.frame());
		phone.tap("flashBtn");
		// Tapping the flash on the front camera must not end the screen.
		assertTrue("the front camera has no flash to set", on(BroadcastActivity.class));
		// After muting, a reopened screen shows the unmuted label, so mute is not carried over,
		// while the audio recording flag stays set.
		phone.tap("audioBtn");
		open(BroadcastActivity.class);
		assertEquals("静音", text("audioBtn"));
		assertTrue(AudioRecordThread.mIsAudioRecording);
	}

	/** Another phone publishing "100001": pushes a frame and a PCM chunk every 100 ms until stopped. */
	private Thread otherPhonePublishes() {
		com.dortarix.vinnylive.NativeLive.StartPublish("100001", "t");
		Thread other = new Thread(() -> {
			// 640 × 480 × 3 / 2 = 460800 bytes, one NV21 frame of that size.
			byte[] frame = new byte[640 * 480 * 3 / 2];
			byte[] pcm = new byte[2048];
			while (!Thread.currentThread().isInterrupted()) {
				com.dortarix.vinnylive.NativeLive.PushVideoData(frame, 1, System.currentTimeMillis());
				com.dortarix.vinnylive.NativeLive.PushAudioData(pcm, pcm.length);
				try {
					// An interrupt during sleep clears the flag and throws, so the thread returns
					// here. An interrupt between sleeps is caught by the loop's test instead.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		other.start();
		return other;
	}

	private void watch(String launcherButton, Class<? extends Activity> screen) throws Exception {
		// One-element arrays let the listener lambda update values that this method reads
		// afterwards.
		final int[] pcm = new int[1];
		final AudioTrack[] played = new AudioTrack[1];
		// The render count is static, so it is zeroed to count only this test's frames.
		ShadowPhoneGLSurfaceView.renders = 0;
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played[0] = track;
			pcm[0] += data.length;
		});
		Thread other = otherPhonePublishes();
		try {
			open(MainActivity.class);
			phone.tap(launcherButton);
			assertTrue(on(screen));
			phone.tap("watch_btn");
			waitForText("watch_btn", "停止观看");
			// Watching counts as working once audio bytes have played, a frame has rendered and no
			// dialog, such as a buffering one, is showing.
			waitFor(() -> pcm[0] > 0 && ShadowPhoneGLSurfaceView.renders > 0 && phone.dialog() == null);
		} finally {
			// The other publisher is interrupted, joined and stopped even when a check above
			// fails, so its thread does not run into later tests. Its stop is what the app must
			// react to below.
			other.interrupt();
			other.join();
			com.dortarix.vinnylive.NativeLive.StopPublish();
		}
		waitForText("watch_btn", "开始观看");
		assertEquals("对方已经停止直播", dialogMessage());
		assertEquals("the player is released", AudioTrack.STATE_UNINITIALIZED, played[0].getState());
	}

	@Test
	public void job4_watchPortrait() throws Exception {
		watch("观看", WatchActivity.class);
	}

	@Test
	public void job5_watchLandscape() throws Exception {
		watch("横屏观看", WatchLandActivity.class);
	}

	@Test
	public void job4_nobodyPublishing() {
		open(WatchActivity.class);
		phone.tap("watch_btn");
		// A ProgressDialog may show first while the player buffers, so the wait skips it and ends
		// on the other dialog.
		waitFor(() -> phone.dialog() != null && !(phone.dialog() instanceof android.app.ProgressDialog));
		assertEquals("对方已经停止直播", dialogMessage());
		assertEquals("开始观看", text("watch_btn"));
	}

	@Test
	public void job6_notificationSwitchSurvivesRestart() {
		open(ConfigActivity.class);
		TextView desc = view("tv_desc");
		assertEquals("有新消息时通知我", desc.getText().toString());
		// A reopened screen still shows the off text, so the choice is stored and not held only by
		// the first screen.
		phone.tap("mmNotify");
		assertEquals("不通知新消息", text("tv_desc"));
		open(ConfigActivity.class);
		assertEquals("不通知新消息", text("tv_desc"));
		// Back leaves settings for the main screen below it.
		phone.back();
		assertTrue(on(MainActivity.class));
	}

	@Test
	public void job7_headPictureIsHandedBack() throws Exception {
		open(HeadActivity.class);
		Activity head = phone.top();
		// HeadActivity asks for a chooser as soon as it opens. That intent goes outside the app,
		// so it is read from the phone's list of outside intents.
		Intent chooser = phone.outside.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File picture = File.createTempFile("head", ".png");
		// Picking a temp file answers that request. The screen must then finish with RESULT_OK and
		// hand back the file's path.
		phone.pick(picture);
		assertTrue(head.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(head).getResultCode());
		assertEquals(picture.getAbsolutePath(), Shadows.shadowOf(head).getResultIntent().getData().getPath());
	}

	@Test
	public void watchScreenBufferingAndStopEvents() {
		open(WatchActivity.class);
		// StartBuffering must show a ProgressDialog, and StopBuffering must remove it again.
		com.dortarix.vinnylive.LiveObs.onEvent(com.dortarix.vinnylive.LiveObs.StartBuffering, "");
		phone.settle(100);
		assertTrue(phone.dialog() instanceof android.app.ProgressDialog);
		com.dortarix.vinnylive.LiveObs.onEvent(com.dortarix.vinnylive.LiveObs.StopBuffering, "");
		phone.settle(100);
		assertEquals(null, phone.dialog());
		Device.network(0, 0, false);
		// With no network, a reconnect event ends in the message that no network is usable.
		com.dortarix.vinnylive.LiveObs.onEvent(com.dortarix.vinnylive.LiveObs.ERROR_NeedReconnect, "");
		phone.settle(100);
		assertEquals("没有可以使用的网络", dialogMessage());
	}
}
