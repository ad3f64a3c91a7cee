// Part of the phone stand-in: Robolectric's camera, which also remembers the camera whose preview runs,
// so that Device can feed it preview frames. As on a phone, the back camera has a torch and the front one
// no flash, and a camera refuses parameters with a flash mode it lacks.
package standin;

import java.util.List;

import android.hardware.Camera;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	static volatile ShadowPhoneCamera previewing;
	@RealObject
	private Camera camera;

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		Camera.Parameters parameters = camera.getParameters();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			Shadows.shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
					Camera.Parameters.FLASH_MODE_TORCH);
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		} else {
			Shadows.shadowOf(parameters).setSupportedFlashModes();
		}
		return camera;
	}

	@Override
	@Implementation
	protected void setParameters(Camera.Parameters parameters) {
		String flash = parameters.getFlashMode();
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flash != null && (flashModes == null || !flashModes.contains(flash))) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(parameters);
	}

	@Override
	@Implementation
	protected void startPreview() {
		super.startPreview();
		previewing = this;
	}

	@Override
	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		if (previewing == this) {
			previewing = null;
		}
	}

	@Override
	@Implementation
	protected void release() {
		stopPreview();
		super.release();
	}
}
