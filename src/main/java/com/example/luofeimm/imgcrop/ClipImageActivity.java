/*
 * startActivity passes the picture path and frame size as extras. onCreate decodes a scaled-down
 * bitmap and hosts a ClipView in which the user moves the picture under the frame. On OK, save
 * maps the frame back into bitmap coordinates through the inverse of the view's matrix, draws that
 * region at the output size and writes a JPEG to the cache directory. It then returns the file's
 * path, and every failure returns RESULT_CANCELED instead. getFilePath turns a picked Uri into a
 * path that startActivity can use.
 */
package com.example.luofeimm.imgcrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.example.luofeimm.Constants;
import com.example.luofeimm.R;

/**
 * Crops a picture: the user pans and zooms it under a frame of clipW:clipH (a square of
 * Constants.PIC_CROP_SIZE for 0,0). The result is a JPEG of that size whose path comes back in the
 * extra "crop_image".
 */
public class ClipImageActivity extends Activity {
	private ClipView clipView;
	private int outWidth;
	private int outHeight;

	/**
	 * A null path, which getFilePath gives on failure, shows a toast and starts nothing.
	 */
	public static void startActivity(Activity caller, String path, int requestCode, int clipW, int clipH) {
		if (path == null) {
			Toast.makeText(caller, "无法读取图片", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(caller, ClipImageActivity.class);
		intent.putExtra("path", path).putExtra("clipW", clipW).putExtra("clipH", clipH);
		caller.startActivityForResult(intent, requestCode);
	}

	/** A readable file path for a picked picture: the file itself, or a copy in the cache. */
	public static String getFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file: URI already names a readable file. Other schemes, such as content:, are streamed
		// into a new cache file named by the current time.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (IOException | RuntimeException e) {
			// Any open, read or write failure returns null, which startActivity then reports as an
			// unreadable picture.
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_layout);
		setTitle(R.string.clipImageTitle);
		int clipW = getIntent().getIntExtra("clipW", 0);
		int clipH = getIntent().getIntExtra("clipH", 0);
		// Both extras must be positive to be used. Otherwise, for example with clipW 0, the output
		// is a PIC_CROP_SIZE square.
		outWidth = clipW > 0 && clipH > 0 ? clipW : Constants.PIC_CROP_SIZE;
		outHeight = clipW > 0 && clipH > 0 ? clipH : Constants.PIC_CROP_SIZE;
		Bitmap bitmap = decode(getIntent().getStringExtra("path"));
		if (bitmap == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		clipView = new ClipView(this, bitmap, (float) outWidth / outHeight);
		((ViewGroup) findViewById(R.id.clipImageLayout)).addView(clipView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancleBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halves the decode size while both halved sides still reach 1024. A 4000x3000 picture
		// gets sample 2 (2000x1500) and not 4, because 1000 is below 1024. A source that is at
		// least 1024 on both sides therefore keeps at least 1024 on each side.
		while (options.outWidth / (sample * 2) >= 1024 && options.outHeight / (sample * 2) >= 1024) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void save() {
		Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// A black background fills any part of the frame that lies beyond the picture.
		canvas.drawColor(Color.BLACK);
		RectF src = clipView.frameInBitmap();
		Matrix m = new Matrix();
		// FILL stretches the bitmap rect onto the whole output. The frame already has the output's
		// aspect, so the stretch is uniform.
		m.setRectToRect(src, new RectF(0, 0, outWidth, outHeight), Matrix.ScaleToFit.FILL);
		// Bitmap filtering smooths the picture while it is scaled to the output size.
		canvas.drawBitmap(clipView.bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream stream = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.close();
		} catch (IOException e) {
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("crop_image", file.getAbsolutePath()));
		finish();
	}

	/** The picture under a fixed frame; one finger pans, two zoom. */
	static class ClipView extends View {
		final Bitmap bitmap;
		private final float aspect;
		/**
		 * Maps bitmap coordinates to view coordinates. Pans and zooms post-multiply it, so they
		 * act in view coordinates.
		 */
		private final Matrix matrix = new Matrix();
		private final Paint frame = new Paint();
		private final ScaleGestureDetector scaler;
		private float lastX;
		private float lastY;
		/**
		 * Set after the first fit, so later draws keep the user's pans and zooms.
		 */
		private boolean placed;

		ClipView(Context context, Bitmap bitmap, float aspect) {
			super(context);
			this.bitmap = bitmap;
			this.aspect = aspect;
			frame.setStyle(Paint.Style.STROKE);
			frame.setColor(Color.WHITE);
			frame.setStrokeWidth(3);
			scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector d) {
					// Scaling about the fingers' focus point keeps the spot under the fingers in
					// place.
					matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
					invalidate();
					return true;
				}
			});
		}

		/** The frame: as large as fits in the view at the aspect asked for, centred. */
		private RectF frame() {
			// Example: in a 1000x1500 view with aspect 1, w = h = 900, which fits under 1350. With
			// aspect 0.5, h would be 1800, which is over 1350, so h becomes 1350 and w becomes
			// 675.
			float w = getWidth() * 0.9f;
			float h = w / aspect;
			if (h > getHeight() * 0.9f) {
				h = getHeight() * 0.9f;
				w = h * aspect;
			}
			return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		}

		/** The part of the bitmap under the frame; before any layout, the centred crop. */
		RectF frameInBitmap() {
			RectF rect;
			// frame() depends on the view's size, so the mapping needs a laid-out view. place()
			// runs here too, in case save comes before the first draw.
			if (getWidth() > 0 && getHeight() > 0) {
				place();
				rect = frame();
				Matrix inverse = new Matrix();
				// The inverse takes the frame from view to bitmap coordinates, and mapRect maps it
				// in place.
				matrix.invert(inverse);
				inverse.mapRect(rect);
			} else {
				// The largest rect of the frame's aspect that fits in the bitmap. For example,
				// 2000x1500 at aspect 1 gives a 1500x1500 rect starting at x 250.
				float w = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspect);
				float h = w / aspect;
				rect = new RectF((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
						(bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
			}
			return rect;
		}

		private void place() {
			if (placed) {
				return;
			}
			RectF f = frame();
			// max makes the picture cover the whole frame. A 2000x1500 bitmap under a 900x900
			// frame scales by max(0.45, 0.6) = 0.6 to 1200x900, and is then centred in the view.
			float scale = Math.max(f.width() / bitmap.getWidth(), f.height() / bitmap.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
			placed = true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			place();
			canvas.drawBitmap(bitmap, matrix, null);
			canvas.drawRect(frame(), frame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			scaler.onTouchEvent(e);
			// One finger pans by the distance moved since the last event. lastX and lastY are
			// updated on every event, including down and pointer changes, so a pan starts from
			// where the finger landed rather than jumping.
			if (e.getPointerCount() == 1 && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
				matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
				invalidate();
			}
			lastX = e.getX();
			lastY = e.getY();
			return true;
		}
	}
}
