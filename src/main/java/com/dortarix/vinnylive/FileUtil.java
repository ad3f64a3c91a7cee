/*
 * Holds one output stream that createFile opens, saveToFile appends to and closeFile releases, so
 * calls go in the order create, save as often as needed, close. createFile truncates the file and
 * first creates any missing parent folders. Errors are logged, never thrown, and after a failed
 * open every save does nothing.
 */
package com.dortarix.vinnylive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.util.Log;

/**
 * Writes raw 16 kHz mono 16-bit PCM to a file, for debugging the microphone.
 */
public class FileUtil {
	private static final String TAG = "FileUtil";
	private final String mFileName;
	private FileOutputStream mOut;

	public FileUtil(String fileName) {
		mFileName = fileName;
	}

	public void createFile() {
		try {
			File file = new File(mFileName);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			mOut = new FileOutputStream(file, false);
		} catch (IOException e) {
			Log.e(TAG, "createFile " + mFileName, e);
		}
	}

	public void saveToFile(byte[] data, int len) {
		if (mOut == null || len <= 0) {
			return;
		}
		try {
			mOut.write(data, 0, len);
		} catch (IOException e) {
			Log.e(TAG, "saveToFile " + mFileName, e);
		}
	}

	public void closeFile() {
		if (mOut == null) {
			return;
		}
		try {
			mOut.close();
		} catch (IOException e) {
			Log.e(TAG, "closeFile " + mFileName, e);
		}
		// Clearing the stream turns later saves and closes into no-ops until createFile runs
		// again.
		mOut = null;
	}
}
