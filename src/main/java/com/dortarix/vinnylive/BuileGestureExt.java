/*
 * Wraps a caller's OnGestureResult in a GestureDetector whose listener forwards each single tap,
 * with its event, as code 5. The caller has to pass its touch events into the returned detector.
 */
package com.dortarix.vinnylive;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Builds a GestureDetector that reports a short press (a single tap) as direction 5, with its
 * MotionEvent.
 */
public class BuileGestureExt {
	public interface OnGestureResult {
		public void onGestureResult(int direction, MotionEvent e);

		public void onGestureResult(int direction);

		public void onGestureResult(int direction, float value);
	}

	private final Context mContext;
	private final OnGestureResult mResult;

	public BuileGestureExt(Context context, OnGestureResult result) {
		mContext = context;
		mResult = result;
	}

	public GestureDetector Buile() {
		return new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The true returned here is what the detector's onTouchEvent reports for the down
				// event. A caller that returns that result keeps receiving the rest of the
				// gesture, and onSingleTapUp depends on that.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				mResult.onGestureResult(5, e);
				return true;
			}
		});
	}
}
