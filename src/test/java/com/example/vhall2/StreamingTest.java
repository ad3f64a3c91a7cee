package com.example.vhall2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.widget.Button;

import com.example.luofeimm.R;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	@Test
	public void job1_publishPortrait() throws Exception {
		Device.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.broadcast_btn2).performClick();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		BroadcastActivity b = Robolectric.buildActivity(BroadcastActivity.class, next).setup().get();
		Device.surfaces(b);
		Button publish = b.findViewById(R.id.publish_btn);
		publish.performClick();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals("停止直播", publish.getText().toString());
		for (int i = 0; i < 15; i++) {
			Device.frame();
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();
		publish.performClick();
		assertEquals("开始直播", publish.getText().toString());
	}
}
