package com.dortarix.vinnylive;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets this window to full brightness; the setting leaves with the window.
 */
public class LightnessControl {

	public static void setLightnessMax(Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		activity.getWindow().setAttributes(lp);
	}
}
