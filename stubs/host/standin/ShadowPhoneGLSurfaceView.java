// Part of the phone stand-in: the device has no GPU under Robolectric, so a GLSurfaceView keeps its renderer
// without starting a GL thread, and counts the renders asked of it.
package standin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowPhoneGLSurfaceView extends ShadowGLSurfaceView {
	public static volatile int renders;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
	}

	@Implementation
	protected void setRenderMode(int mode) {
	}

	@Implementation
	protected void requestRender() {
		renders++;
	}
}
