// Part of the phone stand-in: the device under Robolectric. It registers a back and a front camera, reports a
// Wi-Fi network, gives the microphone a generated tone at its real pace, runs the camera surfaces' holder
// callbacks and feeds generated NV21 preview frames to the camera whose preview runs.
package standin;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

public class Device {
	private static final Map<SurfaceView, Boolean> created = Collections.synchronizedMap(new WeakHashMap<SurfaceView, Boolean>());
	private static int frameNo;

	public static void setUp() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		network(ConnectivityManager.TYPE_WIFI, 0, true);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / 32000);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
					data[i] = (byte) v;
					data[i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
	}

	/** The network the phone reports: a type of ConnectivityManager, or none when not connected. */
	public static void network(int type, int subtype, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
				true, NetworkInfo.State.CONNECTED) : null;
		Shadows.shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Creates the surfaces of the activity's SurfaceViews that have not been created yet. */
	public static void surfaces(Activity activity) {
		surfaces(activity.getWindow().getDecorView());
	}

	private static void surfaces(View view) {
		if (view instanceof SurfaceView && !(view instanceof GLSurfaceView) && view.isShown() && !created.containsKey(view)) {
			created.put((SurfaceView) view, true);
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadows.shadowOf(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 17, 640, 480);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				surfaces(group.getChildAt(i));
			}
		}
	}

	/** One NV21 preview frame, a moving gradient, to the camera whose preview runs; false when none runs. */
	public static boolean frame() {
		ShadowPhoneCamera camera = ShadowPhoneCamera.previewing;
		if (camera == null) {
			return false;
		}
		byte[] data = new byte[640 * 480 * 3 / 2];
		frameNo++;
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				data[y * 640 + x] = (byte) (x + y + frameNo * 4);
			}
		}
		java.util.Arrays.fill(data, 640 * 480, data.length, (byte) 128);
		camera.invokePreviewCallback(data);
		return true;
	}
}
