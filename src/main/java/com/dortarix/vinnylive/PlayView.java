/*
 * Frames cross from a producer thread to the GL thread through one shared buffer. UpdateScreenAll
 * copies a whole I420 frame under the object's lock and asks for a render. onDrawFrame splits that
 * frame into Y, U and V planes and uploads each as a luminance texture, and the fragment shader
 * turns them into RGB. init must run before the view is attached, because it sets the GL version
 * and the renderer and sizes every buffer; a frame of any other length is dropped.
 */
package com.dortarix.vinnylive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

/**
 * Draws decoded I420 frames of the size given to init on a GLSurfaceView with OpenGL ES 2,
 * letterboxed to the frame's aspect. UpdateScreenAll may be called on any thread.
 */
public class PlayView implements GLSurfaceView.Renderer {
	private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
			+ "void main() { gl_Position = aPos; vTex = aTex; }";
	/**
	 * Video-range YUV to RGB: Y is shifted down by 0.0625 (16/255) and scaled by 1.164, U and V
	 * are centred on 0.5, and the BT.601 coefficients give R, G and B.
	 */
	private static final String FRAGMENT = "precision mediump float; varying vec2 vTex;"
			+ "uniform sampler2D sY; uniform sampler2D sU; uniform sampler2D sV;"
			+ "void main() { float y = 1.164 * (texture2D(sY, vTex).r - 0.0625);"
			+ "float u = texture2D(sU, vTex).r - 0.5; float v = texture2D(sV, vTex).r - 0.5;"
			+ "gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";

	private final GLSurfaceView mView;
	private int mWidth;
	private int mHeight;
	/**
	 * The latest frame, shared between threads and guarded by this. mFresh means it hasn't been
	 * split into planes yet; mHasFrame means at least one frame has been split.
	 */
	private byte[] mFrame;
	private boolean mFresh;
	private boolean mHasFrame;
	private ByteBuffer mY;
	private ByteBuffer mU;
	private ByteBuffer mV;
	private int mProgram;
	private final int[] mTextures = new int[3];
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private FloatBuffer mVertices;

	public PlayView(GLSurfaceView view) {
		mView = view;
	}

	public void init(int width, int height) {
		mWidth = width;
		mHeight = height;
		// I420 size is a full Y plane plus two quarter-size chroma planes. For example, 640x480
		// gives 307200 + 2*76800 = 460800 bytes.
		mFrame = new byte[width * height * 3 / 2];
		mY = ByteBuffer.allocateDirect(width * height);
		mU = ByteBuffer.allocateDirect(width * height / 4);
		mV = ByteBuffer.allocateDirect(width * height / 4);
		// Four vertices with x, y, s and t each, at 4 bytes per float.
		mVertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mView.setEGLContextClientVersion(2);
		mView.setRenderer(this);
		// Drawing happens only on requestRender or a surface change, not continuously.
		mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void UpdateScreenAll(byte[] frame) {
		if (frame == null || frame.length != mFrame.length) {
			return;
		}
		synchronized (this) {
			// The frame is copied so the caller can reuse its array. The lock stops onDrawFrame
			// from reading a half-written frame.
			System.arraycopy(frame, 0, mFrame, 0, frame.length);
			mFresh = true;
		}
		mView.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(mProgram);
		GLES20.glGenTextures(3, mTextures, 0);
		for (int texture : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Chroma rows are width/2 bytes, which need not be a multiple of the default 4-byte unpack
		// alignment. Alignment 1 makes GL read every plane tightly packed.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// A new frame replaces the planes; without one the last frame is drawn again (after a surface change).
		synchronized (this) {
			if (mFresh) {
				int ySize = mWidth * mHeight;
				mY.clear();
				mY.put(mFrame, 0, ySize).position(0);
				mU.clear();
				// The U plane starts right after Y, at ySize. The V plane starts at ySize +
				// ySize/4, which is 384000 for 640x480.
				mU.put(mFrame, ySize, ySize / 4).position(0);
				mV.clear();
				mV.put(mFrame, ySize + ySize / 4, ySize / 4).position(0);
				mFresh = false;
				mHasFrame = true;
			}
		}
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (!mHasFrame) {
			return;
		}
		GLES20.glUseProgram(mProgram);
		upload(0, mY, mWidth, mHeight, "sY");
		upload(1, mU, mWidth / 2, mHeight / 2, "sU");
		upload(2, mV, mWidth / 2, mHeight / 2, "sV");
		// Letterbox: the frame keeps its w:h inside the surface.
		float sx = 1f;
		float sy = 1f;
		if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
			float frame = (float) mWidth / mHeight;
			float surface = (float) mSurfaceWidth / mSurfaceHeight;
			// Example: a 640x480 frame (1.333) on a 1920x1080 surface (1.778) gives sx = 0.75. The
			// picture fills the height and leaves bars on the left and right.
			if (surface > frame) {
				sx = frame / surface;
			} else {
				sy = surface / frame;
			}
		}
		mVertices.clear();
		// t is 0 at the top vertices. Texture rows start with the image's top row while clip-space
		// y points up, so flipping t keeps the picture upright.
		mVertices.put(new float[] { -sx, -sy, 0f, 1f, sx, -sy, 1f, 1f, -sx, sy, 0f, 0f, sx, sy, 1f, 0f }).position(0);
		int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
		int tex = GLES20.glGetAttribLocation(mProgram, "aTex");
		// A 16-byte stride reads position from float 0 and the texture coordinate from float 2 of
		// each vertex; the position(2) call below sets that offset.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, mVertices);
		GLES20.glEnableVertexAttribArray(pos);
		mVertices.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, mVertices);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void upload(int unit, ByteBuffer plane, int width, int height, String sampler) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[unit]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
		// Points the sampler at the unit its plane was just uploaded to. This works because the
		// program is already in use.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, sampler), unit);
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
