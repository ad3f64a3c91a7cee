// Stand-in for the GifView library (com.ant.liao, not served here): shows a GIF through Android's own
// decoder (android.graphics.Movie), from a stream or a resource, at the dimension set.
package com.ant.liao;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

public class GifView extends View {
	public enum GifImageType {
		WAIT_FINISH, SYNC_DECODER, COVER
	}

	private Movie movie;
	private int showWidth = -1;
	private int showHeight = -1;
	private long start;

	public GifView(Context context) {
		super(context);
	}

	public void setShowDimension(int width, int height) {
		showWidth = width;
		showHeight = height;
		requestLayout();
	}

	public void setGifImage(InputStream is) {
		movie = is == null ? null : Movie.decodeStream(is);
		start = 0;
		requestLayout();
		invalidate();
	}

	public void setGifImage(int resId) {
		setGifImage(getResources().openRawResource(resId));
	}

	public void setGifImageType(GifImageType type) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = showWidth > 0 ? showWidth : movie != null ? movie.width() : 0;
		int h = showHeight > 0 ? showHeight : movie != null ? movie.height() : 0;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (start == 0) {
			start = now;
		}
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime((int) ((now - start) % duration));
		canvas.save();
		canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (movie.duration() > 0) {
			invalidate();
		}
	}
}
