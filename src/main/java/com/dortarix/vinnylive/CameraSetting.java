/*
 * Works out camera preview rotation. getDisplayRotation gives the display's rotation in degrees,
 * and getDisplayOrientation combines it with the camera's mounting angle and facing. isSupported
 * checks a value against a camera's list of options and gives false when the list is null.
 */
package com.dortarix.vinnylive;

import java.util.List;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraSetting {

	/** The display's rotation in degrees: 0, 90, 180 or 270. */
	static int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/** The value for Camera.setDisplayOrientation; the front camera's picture is mirrored. */
	static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(cameraId, info);
		} catch (RuntimeException e) {
			// When the camera's info can't be read, 90 is returned as the orientation.
			return 90;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera mounted at 270 on a display at 0: (270+0)%360 = 270, and 360-270 = 90.
			// The outer %360 turns a sum of 0 into 0 rather than 360.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Back camera mounted at 90 on a display at 90: (90-90+360)%360 = 0. The +360 keeps the
		// result from going negative.
		return (info.orientation - degrees + 360) % 360;
	}

	static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.contains(value);
	}
}
