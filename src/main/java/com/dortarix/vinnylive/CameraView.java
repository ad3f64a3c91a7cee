/*
 * Runs an android.hardware.Camera preview on a SurfaceView and, while publishing, hands each NV21
 * preview frame to NativeLive.PushVideoData with a rotate flag and a millisecond timestamp. init
 * must run before the surface exists. It registers the surface callbacks that open the camera on
 * creation and release it on destruction, and it sizes the view to cover the screen at the
 * preview's aspect ratio. Frames arrive through one callback buffer that is handed back to the
 * camera after each frame. When a path is set, one frame per publish session is copied, rotated,
 * converted and written as a JPEG on a worker thread, then CameraCallback is told.
 */
package com.dortarix.vinnylive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CameraView {
	private Activity mActivity;
	/**
	 * Display orientation in degrees from CameraSetting, recomputed at each preview start;
	 * onPreviewFrame tests it for 270 and calculateTapArea rotates by its negative.
	 */
	private int mOrientation = 90;
	private SurfaceView mSurfaceView;
	/**
	 * Camera.CameraInfo facing id passed to Camera.open; saveFirstPic also uses it to pick the
	 * rotation direction, 0 turning one way and any other value the other.
	 */
	private int mCameraId;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private boolean mIsPreviewing;
	private boolean mIsPublishing;
	private Camera mCamera;
	/**
	 * Holds a NativeLive.Screen_orientation_* value; portrait enables the display rotation, the
	 * portrait layout branch and the tap-point rotation.
	 */
	private int mOri = NativeLive.Screen_orientation_portrait;
	private int mWidth;
	private int mHeight;
	private boolean mIsSupportSize;
	private GestureUtils.Screen mScreen;
	private boolean mIsMiddleScreen;
	private byte[] mResizeData;
	private int mStartPos;
	private int mEndPos;
	private String mPath;
	private CameraCallback mCameraCallback;
	/**
	 * Delay in milliseconds from the first published frame to the snapshot; init sets 5000.
	 */
	private long mUploadTime;
	/**
	 * Set as soon as the snapshot thread starts, so at most one snapshot is taken per publish
	 * session.
	 */
	private boolean mIsSavePicSuccess;
	private long mFirstTs;
	private boolean mFlashLightOn;
	private boolean mIsAutoFocus;
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Ties the camera's lifetime to the surface, so the preview is only attached while a surface
	 * exists.
	 */
	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
		public void surfaceDestroyed(SurfaceHolder holder) {
			destroyCamera();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				// Before API 9 there is no camera id; open() returns the first back-facing camera.
				mCamera = Camera.open();
			} else {
				mCamera = Camera.open(mCameraId);
			}
			startCameraPreview(holder);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// mCamera is null when surfaceCreated could not show the preview on this surface.
			if (holder.getSurface() == null || mCamera == null) {
				return;
			}
			// Restarting reapplies the preview size and display orientation.
			mCamera.stopPreview();
			startCameraPreview(holder);
		}
	};

	private Camera.PreviewCallback mCameraPreviewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			byte[] resultData = data;
			long ts = System.currentTimeMillis();
			// Frames are still handed back below when not publishing, so the preview keeps
			// running.
			if (mIsPublishing) {
				if (mPath != null) {
					// mFirstTs is 0 after startPublish, so the delay counts from the first frame
					// of each session: with mUploadTime 5000, the first frame more than 5000 ms
					// later is saved.
					if (mFirstTs == 0) {
						mFirstTs = ts;
					}
					// save a single snapshot once the upload delay has elapsed
					if ((ts - mFirstTs) > mUploadTime && !mIsSavePicSuccess) {
						// The worker copies data in its constructor, on this thread, because the
						// buffer goes back to the camera below and the next frame overwrites it.
						new MyThread(resultData).start();
						mIsSavePicSuccess = true;
					}
				}
				// rotate is 0 only for the front camera at a display orientation other than 270;
				// every other case sends 1.
				int rotate = 1;
				if (mOrientation == 270
						&& mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					rotate = 1;
				} else if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					rotate = 0;
				}

				NativeLive.PushVideoData(resultData, rotate, ts);
			}
			// Only one buffer is queued in startCameraPreview, so unless it is returned here no
			// further frames are delivered.
			mCamera.addCallbackBuffer(data);
		}
	};

	/**
	 * Saves the snapshot off the camera thread; onUploadPicture is called on this worker thread,
	 * not the UI thread.
	 */
	class MyThread extends Thread {
		private byte[] out;

		public MyThread(byte[] data) {
			out = new byte[data.length];
			System.arraycopy(data, 0, out, 0, data.length);
		}

		public void run() {
			if (saveFirstPic(out, mPath) && mCameraCallback != null) {
				mCameraCallback.onUploadPicture(mPath);
			}
		}
	}

	/**
	 * Receives the path of the written JPEG.
	 */
	public interface CameraCallback {
		public void onUploadPicture(String result);
	}

	/**
	 * Defaults to portrait; init must still be called before the surface is created.
	 */
	public CameraView(Activity activity, SurfaceView surfaceview) {
		mActivity = activity;
		mSurfaceView = surfaceview;
		mIsMiddleScreen = false;
		mOri = NativeLive.Screen_orientation_portrait;
		mIsAutoFocus = true;
	}

	private boolean isSupportSize(int width, int height) {
		boolean isSupport = false;
		Camera.Parameters parameters = null;
		Camera tempCamera = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			tempCamera = Camera.open();
		} else {
			tempCamera = Camera.open(mCameraId);
		}
		parameters = tempCamera.getParameters();
		List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
		for (int num = 0; num < sizeList.size(); num++) {
			Camera.Size vSize = sizeList.get(num);
			if (vSize.width == width && vSize.height == height) {
				isSupport = true;
				break;
			}
		}
		if (tempCamera != null)
			tempCamera.release();
		return isSupport;
	}

	/**
	 * ori takes NativeLive.Screen_orientation_portrait or Screen_orientation_landscape.
	 */
	public CameraView(Activity activity, SurfaceView surfaceview, int ori) {
		mActivity = activity;
		mSurfaceView = surfaceview;
		mIsMiddleScreen = false;
		mOri = ori;
		mIsAutoFocus = true;
	}

	public void setMiddleScreen() {
		mIsMiddleScreen = true;
	}

	/**
	 * Resets publishing, flash and snapshot state, fixes the preview at 640x480 and gives the view
	 * a size and margins that cover the screen at the preview's aspect ratio, letting it run past
	 * the edges. Only RelativeLayout, FrameLayout and LinearLayout params are handled; any other
	 * type leaves the view's layout as it is.
	 */
	public void init(int below_id, ViewGroup.LayoutParams layoutParams, int camera_id, boolean isAutoFocus) {
		mIsAutoFocus = isAutoFocus;
		mWidth = LiveParam.CAMERA_WIDTH;
		mHeight = LiveParam.CAMERA_HEIGHT;
		mOrientation = 90;
		mIsPreviewing = false;
		mIsPublishing = false;
		mFlashLightOn = false;
		mCamera = null;
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(mSurfaceHolderCallback);
		// Needed for a camera preview surface before API 11; later versions ignore it.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mPath = null;
		mCameraCallback = null;
		mFirstTs = 0;
		mIsSavePicSuccess = false;
		mUploadTime = 5000L;
		mStartPos = 0;
		mEndPos = 480;
		// One 640x480 YUV 4:2:0 frame: 640*480*3/2 = 460800 bytes.
		mResizeData = new byte[mWidth * mHeight * 3 / 2];

		mCameraId = camera_id;
		mIsSupportSize = true;
		if (mIsSupportSize) {
			mPreviewWidth = mWidth;
			mPreviewHeight = mHeight;
		} else {
			mPreviewWidth = LiveParam.CAMERA_WIDTH;
			mPreviewHeight = LiveParam.CAMERA_HEIGHT;
		}
		mScreen = GestureUtils.getScreenPix(mActivity);
		mIsMiddleScreen = true;
		if (mIsMiddleScreen == true) {

			// In portrait the preview is shown rotated, so its width runs along the screen height,
			// and 40 pixels are taken off that height first. With 1080x1920 the height becomes
			// 1880; 640*1080 = 691200 is not above 480*1880 = 902400, so the view is 1410x1880 and
			// xoff = (1080-1410)/2 = -165, spilling past both sides.
			if (mOri == NativeLive.Screen_orientation_portrait) {
				mScreen.heightPixels = mScreen.heightPixels - 40;
				int screen_width = mScreen.widthPixels;
				int screen_height = mScreen.heightPixels;
				int littleWidth;
				int littleHeight;
				if (mPreviewWidth * screen_width > mPreviewHeight
						* screen_height) {
					littleWidth = screen_width;
					littleHeight = littleWidth * mPreviewWidth / mPreviewHeight;
				} else {
					littleHeight = screen_height;
					littleWidth = littleHeight * mPreviewHeight / mPreviewWidth;
				}
				int xoff = (screen_width - littleWidth) / 2;
				// yoff is the whole vertical overflow, not half of it, and is set as both the top
				// and bottom margin.
				int yoff = screen_height - littleHeight;
				if (layoutParams instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams cameraFL = new RelativeLayout.LayoutParams(
							littleWidth, littleHeight);
					cameraFL.setMargins(xoff, yoff, xoff, yoff);
					mSurfaceView.setLayoutParams(cameraFL);
				} else if (layoutParams instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams cameraFL = new FrameLayout.LayoutParams(
							littleWidth, littleHeight);
					cameraFL.setMargins(xoff, yoff, xoff, yoff);
					mSurfaceView.setLayoutParams(cameraFL);
				} else if (layoutParams instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams cameraFL = new LinearLayout.LayoutParams(
							littleWidth, littleHeight);
					cameraFL.setMargins(xoff, yoff, xoff, yoff);
					mSurfaceView.setLayoutParams(cameraFL);
				}
			} else {
				// Landscape keeps the preview unrotated and centres it both ways: on 1920x1080,
				// 480*1920 = 921600 exceeds 640*1080 = 691200, so the view is 1920x1440 with yoff
				// = (1080-1440)/2 = -180.
				int screen_width = mScreen.widthPixels;
				int screen_height = mScreen.heightPixels;
				int littleWidth;
				int littleHeight;
				if (mPreviewHeight * screen_width > mPreviewWidth
						* screen_height) {
					littleWidth = screen_width;
					littleHeight = littleWidth * mPreviewHeight / mPreviewWidth;
				} else {
					littleHeight = screen_height;
					littleWidth = littleHeight * mPreviewWidth / mPreviewHeight;
				}
				int xoff = (screen_width - littleWidth) / 2;
				int yoff = (screen_height - littleHeight) / 2;
				if (layoutParams instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams cameraFL = new RelativeLayout.LayoutParams(
							littleWidth, littleHeight);
					cameraFL.setMargins(xoff, yoff, xoff, yoff);
					mSurfaceView.setLayoutParams(cameraFL);
				} else if (layoutParams instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams cameraFL = new FrameLayout.LayoutParams(
							littleWidth, littleHeight);
					cameraFL.setMargins(xoff, yoff, xoff, yoff);
					mSurfaceView.setLayoutParams(cameraFL);
				} else if (layoutParams instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams cameraFL = new LinearLayout.LayoutParams(
							littleWidth, littleHeight);
					cameraFL.setMargins(xoff, yoff, xoff, yoff);
					mSurfaceView.setLayoutParams(cameraFL);
				}
			}
			mSurfaceView.invalidate();
		} else {
			int screen_width = mScreen.widthPixels;
			int screen_height = mScreen.heightPixels;
			int littleWidth;
			int littleHeight;
			if (mPreviewWidth * screen_width > mPreviewHeight * screen_height) {
				littleHeight = screen_height;
				littleWidth = littleHeight * mPreviewHeight / mPreviewWidth;
			} else {
				littleWidth = screen_width;
				littleHeight = littleWidth * mPreviewWidth / mPreviewHeight;
			}
			RelativeLayout.LayoutParams cameraFL = new RelativeLayout.LayoutParams(
					littleWidth, littleHeight);
		}
	}

	/**
	 * init overwrites this with 5000, so call it after init.
	 */
	public void setUploadPictureTime(long time) {
		mUploadTime = time;
	}

	/**
	 * Needs mCamera open. Parameters are set before the buffer is queued and the display is
	 * attached before startPreview; if attaching fails the camera is released and mIsPreviewing
	 * stays false.
	 */
	private void startCameraPreview(SurfaceHolder holder) {
		mIsPreviewing = false;
		setCameraParameter();
		mCamera.addCallbackBuffer(new byte[mPreviewWidth * mPreviewHeight * 3
				/ 2]);
		mCamera.setPreviewCallbackWithBuffer(mCameraPreviewCallback);
		// mOrientation is recomputed in both orientations, but it is applied to the display only
		// in portrait.
		int display_rotation = CameraSetting.getDisplayRotation(mActivity);
		mOrientation = CameraSetting.getDisplayOrientation(display_rotation,
				mCameraId);
		if (mOri == NativeLive.Screen_orientation_portrait) {
			mCamera.setDisplayOrientation(mOrientation);
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			destroyCamera();
			return;
		}
		mCamera.startPreview();
		mIsPreviewing = true;
	}

	/**
	 * The frame callback is removed before stopping so no frame reaches a released camera; once
	 * mCamera is null a further call does nothing.
	 */
	public void destroyCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallbackWithBuffer(null);
			if (mIsPreviewing) {
				mCamera.stopPreview();
				mIsPreviewing = false;
			}
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Any exception, such as a preview size the camera rejects in setParameters, is swallowed and
	 * the new parameters are not applied.
	 */
	private void setCameraParameter() {
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
			if (mIsAutoFocus)
				setFocusContinuousMode(parameters);
			mCamera.setParameters(parameters);
		} catch (Exception e) {
		}
	}

	public void setCutSize(int start, int end) {
		mStartPos = start;
		mEndPos = end;
	}

	private void reSize(byte[] dstData, byte[] oldData, int start, int end) {
		int left_up;
		int startpos = start;
		int endpos = end;
		int k = 0;
		int framesize = mPreviewHeight * mPreviewWidth;
		for (int j = 0; j < mPreviewHeight; j++) {
			for (int i = startpos; i < endpos; i++) {
				left_up = (j * mPreviewWidth) + i;
				dstData[k++] = oldData[left_up];
			}
		}
		for (int j = 0; j < mPreviewHeight / 2; j++) {
			for (int i = startpos; i < endpos; i++) {
				left_up = (j * mPreviewWidth) + i;
				dstData[k++] = oldData[framesize + left_up];
			}
		}

	}

	/**
	 * A non-null path enables the one-time snapshot; FileOutputStream truncates any existing file
	 * there.
	 */
	public void setPath(String path) {
		mPath = path;
	}

	public void setCallback(CameraCallback cb) {
		mCameraCallback = cb;
	}

	/**
	 * The frame is rotated 90 degrees first, so the bitmap is mHeight wide and mWidth tall
	 * (480x640). mCameraId picks the rotation direction. False when the file could not be written.
	 */
	private boolean saveFirstPic(byte[] old_data, String path) {
		byte[] dstData = new byte[mWidth * mHeight * 3 / 2];
		int[] rgb = new int[mWidth * mHeight * 2];
		yuv420sp_rotate(dstData, old_data, mWidth, mHeight, mCameraId);
		decodeYUV420SPrgb565(rgb, dstData, mHeight, mWidth);
		Bitmap b = Bitmap.createBitmap(rgb, mHeight, mWidth,
				Bitmap.Config.RGB_565);
		OutputStream mOutputStream = null;
		try {
			mOutputStream = new FileOutputStream(path);
			// compress returns false when the bitmap could not be encoded, and that result is what
			// the caller sees.
			boolean saved = b.compress(Bitmap.CompressFormat.JPEG, 100, mOutputStream);
			mOutputStream.flush();
			mOutputStream.close();
			return saved;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			b = null;

		}
		return false;
	}

	/**
	 * Resetting mFirstTs and mIsSavePicSuccess arms one new snapshot for this session.
	 */
	public void startPublish() {
		mIsPublishing = true;
		mFirstTs = 0;
		mIsSavePicSuccess = false;
	}

	/**
	 * Frames keep being recycled; only pushing and snapshots stop.
	 */
	public void stopPublish() {
		mIsPublishing = false;
	}

	/**
	 * Below API 9 nothing happens. Otherwise the other facing is chosen, the open camera is
	 * released and the new one opened and previewed on the holder stored by init. Switching to the
	 * back camera clears the stored flash state.
	 */
	public void changeCamera() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
		} else {

			if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

			} else {
				mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				mFlashLightOn = false;
			}
			destroyCamera();
			mCamera = Camera.open(mCameraId);
			startCameraPreview(mSurfaceHolder);
		}
	}

	/**
	 * The stored state flips even when no camera is open, and the new state is returned. TORCH
	 * keeps the light on continuously. A camera without that flash mode (the front one) is left
	 * as it is.
	 */
	public boolean changeFlash() {
		if (mFlashLightOn == true) {
			mFlashLightOn = false;
			if (mCamera != null) {
				Camera.Parameters mparam = mCamera.getParameters();
				if (CameraSetting.isSupported(Camera.Parameters.FLASH_MODE_OFF, mparam.getSupportedFlashModes())) {
					mparam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(mparam);
				}
			}
		} else {
			mFlashLightOn = true;
			if (mCamera != null) {
				Camera.Parameters mparam = mCamera.getParameters();
				if (CameraSetting.isSupported(Camera.Parameters.FLASH_MODE_TORCH, mparam.getSupportedFlashModes())) {
					mparam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(mparam);
				}
			}
		}
		return mFlashLightOn;
	}

	/**
	 * Only changes the passed parameters, which setCameraParameter then applies; a camera without
	 * continuous video focus keeps its current mode.
	 */
	private void setFocusContinuousMode(Camera.Parameters parameters) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
		} else {
			List<String> supportedFocusModes = parameters
					.getSupportedFocusModes();
			if (CameraSetting.isSupported(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
					supportedFocusModes)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
		}
	}

	/**
	 * Works only when init got isAutoFocus false and the camera is not front-facing. It switches
	 * to FOCUS_MODE_AUTO and sets a 300-unit focus area and a 450-unit metering area around the
	 * tap where supported. It then runs one autofocus pass whose result is ignored.
	 */
	public void focusOnTouch(MotionEvent event) {
		if (mIsAutoFocus) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Rect focusRect = calculateTapArea(event.getRawX(),
						event.getRawY(), 1f);
				Rect meteringRect = calculateTapArea(event.getRawX(),
						event.getRawY(), 1.5f);
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				if (parameters.getMaxNumFocusAreas() > 0) {
					List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					// 1000 is the highest weight a Camera.Area accepts.
					focusAreas.add(new Camera.Area(focusRect, 1000));

					parameters.setFocusAreas(focusAreas);

				}
				if (parameters.getMaxNumMeteringAreas() > 0) {
					List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
					meteringAreas.add(new Camera.Area(meteringRect, 1000));

					parameters.setMeteringAreas(meteringAreas);
				}
				mCamera.setParameters(parameters);
				mCamera.autoFocus(new Camera.AutoFocusCallback() {

					public void onAutoFocus(boolean success, Camera camera) {
					}

				});
			}
		}
	}

	// maps a screen point to the camera's -1000..1000 area coordinates
	private Rect calculateTapArea(float x, float y, float coefficient) {
		// The point is taken within the preview view, which may run past the screen, and then
		// turned back by the display orientation into the sensor's coordinates: in portrait at 90
		// degrees, a tap at the view's top centre maps to centerX=-1000, centerY=0. right is
		// computed from the clamped left, so centerX=-1000 gives -1000..-700 (still 300 wide),
		// while a point at the right edge gives 850..1000 (only 150 wide).
		float focusAreaSize = 300;
		int areaSize = (int) (focusAreaSize * coefficient);
		int[] location = new int[2];
		mSurfaceView.getLocationOnScreen(location);
		float[] center = { (x - location[0]) / mSurfaceView.getWidth() * 2000 - 1000,
				(y - location[1]) / mSurfaceView.getHeight() * 2000 - 1000 };
		Matrix toSensor = new Matrix();
		toSensor.setRotate(mOri == NativeLive.Screen_orientation_portrait ? -mOrientation : 0);
		toSensor.mapPoints(center);
		int centerX = (int) center[0];
		int centerY = (int) center[1];
		int left = clamp(centerX - areaSize / 2, -1000, 1000);
		int right = clamp(left + areaSize, -1000, 1000);
		int top = clamp(centerY - areaSize / 2, -1000, 1000);
		int bottom = clamp(top + areaSize, -1000, 1000);
		return new Rect(left, top, right, bottom);
	}

	private int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	/**
	 * Rotates a semi-planar YUV 4:2:0 frame by 90 degrees into a height-wide, width-tall frame;
	 * dstData needs width*height*3/2 bytes. orientation 0 turns it clockwise and any other value
	 * counter-clockwise.
	 */
	public static void yuv420sp_rotate(byte[] dstData, byte[] oldData,
			int width, int height, int orientation) {
		int left_bottom;
		int left_up;
		int right_up;
		int right_bottom;
		int k = 0;
		int framesize = width * height;
		if (orientation == 0) {
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					// Output row i is source column i read bottom-up: for 640x480 the first byte
					// comes from 479*640, the bottom-left pixel.
					left_up = (height - 1 - j) * width + i;
					dstData[k++] = oldData[left_up];
				}
			}
			for (int i = 0; i < width; i += 2) {
				for (int j = 0; j < (height >> 1); j++) {
					// The chroma plane has height/2 rows of interleaved pairs; each pair at even
					// column i is copied whole so its two values stay together.
					right_bottom = framesize + (height / 2 - 1 - j) * width + i;
					dstData[k++] = oldData[right_bottom];
					dstData[k++] = oldData[right_bottom + 1];
				}
			}
		} else {
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					// Output row i is source column width-1-i read top-down, since right_up-1 =
					// j*width + width-1-i.
					right_up = (j + 1) * width - i;
					dstData[k++] = oldData[right_up - 1];
				}
			}
			for (int i = 0; i < width; i += 2) {
				for (int j = 0; j < (height >> 1); j++) {
					// Takes the pair at column width-2-i of chroma row j, so pairs are read from
					// the right edge inward.
					left_bottom = framesize + (j + 1) * width - 2 - i;
					dstData[k++] = oldData[left_bottom];
					dstData[k++] = oldData[left_bottom + 1];
				}
			}
		}
	}

	/**
	 * Converts a semi-planar YUV 4:2:0 frame with V before U in each pair into one opaque
	 * 0xAARRGGBB int per pixel; iRgb needs at least aWidth*aHeight entries.
	 */
	public static void decodeYUV420SPrgb565(int[] iRgb, byte[] iYuv,
			int aWidth, int aHeight) {
		final int frameSize = aWidth * aHeight;
		int r, g, b, y1192, y, i, uvp, u, v;

		for (int j = 0, yp = 0; j < aHeight; j++) {
			// Each chroma row serves two luma rows, and each pair serves two adjacent pixels.
			uvp = frameSize + (j >> 1) * aWidth;
			u = 0;
			v = 0;
			for (i = 0; i < aWidth; i++, yp++) {
				y = (0xff & iYuv[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & iYuv[uvp++]) - 128;
					u = (0xff & iYuv[uvp++]) - 128;
				}

				// Fixed-point arithmetic with coefficients scaled by 1024 (1.164*1024 is about
				// 1192), so a channel is clamped to 262143 = 2^18-1.
				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

				// The shifts keep bits 10 to 17 of each channel, dividing by 1024: Y=235 with
				// U=V=128 gives y=219, 1192*219 = 261048 and 261048>>10 = 254 for each of R, G and
				// B.
				iRgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}
}
