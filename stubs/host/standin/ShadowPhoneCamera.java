// Part of the phone stand-in: Robolectric's camera, which also remembers the camera whose preview runs,
// so that Device can feed it preview frames.
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	static volatile ShadowPhoneCamera previewing;
	@RealObject
	private Camera camera;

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
