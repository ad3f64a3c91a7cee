// Stand-in for the GifView library (com.ant.liao, not served here): shows a GIF's first frame, decoded by
// Android's own BitmapFactory, from a stream or a resource, at the dimension set.
package com.ant.liao;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class GifView extends View {
	public enum GifImageType {
		COVER
	}

	private Bitmap picture;
	private int showWidth = -1;
	private int showHeight = -1;

	public GifView(Context context) {
		super(context);
	}

	public void setShowDimension(int width, int height) {
		showWidth = width;
		showHeight = height;
		requestLayout();
	}

	public void setGifImage(InputStream is) {
		picture = is == null ? null : BitmapFactory.decodeStream(is);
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
		int w = showWidth > 0 ? showWidth : picture != null ? picture.getWidth() : 0;
		int h = showHeight > 0 ? showHeight : picture != null ? picture.getHeight() : 0;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (picture != null) {
			canvas.drawBitmap(picture, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
