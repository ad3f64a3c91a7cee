package com.dortarix.vinnylive;

import android.app.Activity;
import android.util.DisplayMetrics;

public class GestureUtils {
	public static class Screen {
		public int widthPixels;
		public int heightPixels;
	}

	/** A new Screen on every call: callers change it in place. */
	public static Screen getScreenPix(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Screen screen = new Screen();
		screen.widthPixels = dm.widthPixels;
		screen.heightPixels = dm.heightPixels;
		return screen;
	}
}
