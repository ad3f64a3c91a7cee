/*
 * Sets up network and camera states through Robolectric and checks the codes that ConnectionDetect
 * and getDisplayOrientation compute from them.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import standin.Device;

/** The network kinds the publish parameters are chosen by, and the camera display orientation. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndCameraRulesTest {

	/**
	 * Each call installs a network state first and then classifies it through the application
	 * context.
	 */
	private int detect(int type, int subtype, boolean connected) {
		Device.network(type, subtype, connected);
		Context context = RuntimeEnvironment.getApplication();
		return ConnectionChangeReceiver.ConnectionDetect(context);
	}

	@Test
	public void connectionDetectTellsTheNetworkKinds() {
		// A Wi-Fi link that isn't connected counts as 0, the same as having no network.
		assertEquals(0, detect(ConnectivityManager.TYPE_WIFI, 0, false));
		assertEquals(1, detect(ConnectivityManager.TYPE_WIFI, 0, true));
		assertEquals(2, detect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true));
		assertEquals(2, detect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, true));
		// LTE is mobile but not in the 2G/3G list, so it counts as 3, like Ethernet below.
		assertEquals(3, detect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
		assertEquals(3, detect(ConnectivityManager.TYPE_ETHERNET, 0, true));
	}

	private static void camera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		// Registers the info that Camera.getCameraInfo returns for this id under Robolectric.
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void displayOrientationMirrorsTheFrontCamera() {
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		camera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
		assertEquals(90, CameraSetting.getDisplayOrientation(0, 0));
		// Back camera at 90 on a display turned 90: (90-90+360)%360 = 0.
		assertEquals(0, CameraSetting.getDisplayOrientation(90, 0));
		assertEquals(90, CameraSetting.getDisplayOrientation(0, 1));
		// Front camera at 270 on a display at 270: (270+270)%360 = 180, and 360-180 = 180.
		assertEquals(180, CameraSetting.getDisplayOrientation(270, 1));
		// Front camera at 90 on a display at 0 gives 360-90 = 270, the mirror of the back camera's
		// 90.
		assertEquals(270, CameraSetting.getDisplayOrientation(0, 2));
	}
}
