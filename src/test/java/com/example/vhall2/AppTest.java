/*
 * Base for the screen tests: each test gets a fresh Server, points the http proxy system
 * properties at it so the app's requests reach it, and stops it afterwards. open creates the Phone
 * that every helper reads, so it has to come before them. The helpers look views up by id name,
 * poll conditions with a limit of 10000 and check which activity is on top.
 */
package com.example.vhall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.luofeimm.WebPageActivity;

import standin.Phone;
import standin.Server;

/** Runs the app from a launcher entry on the phone stand-in, against a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Server server;
	protected Phone phone;

	@Before
	public void startServer() throws Exception {
		// The proxy port is whatever the started server reports through port(), not a fixed
		// number.
		server = Server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Phone open(Class<? extends Activity> launcher) {
		// Replaces the phone field, so later helper calls act on the newest phone.
		return phone = new Phone(launcher);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(String id) {
		return view(id, 0);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(String id, int index) {
		// The cast is unchecked, so a wrong T shows up as ClassCastException at the caller, not
		// here.
		return (T) phone.view(id, index);
	}

	protected String text(String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	protected void waitFor(BooleanSupplier condition) {
		// On timeout the failure message carries phone.screen(), showing what was on screen.
		assertTrue("timed out:\n" + phone.screen(), phone.until(condition, 10000));
	}

	protected void waitForText(final String id, final String text) {
		waitFor(() -> text.equals(text(id)));
	}

	protected void waitForToast(final String text) {
		waitFor(() -> text.equals(Phone.toast()));
	}

	/** Rows the list's adapter holds. */
	protected int rows(String list) {
		ListView view = view(list);
		// A list with no adapter yet counts as 0 rows, so waits on rows can start polling before
		// the data arrives.
		return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
	}

	protected String dialogMessage() {
		return ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** A PNG picture of that size, to pick from the gallery. */
	protected File picture(int width, int height) throws Exception {
		// A solid red picture; PNG ignores the quality value 100, and the temp file is left for
		// the gallery pick.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = File.createTempFile("pick", ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The top screen is WebPageActivity loading url, with a placeholder of that kind showing over it. */
	protected void assertWebPage(String url, Class<? extends View> placeholder) {
		assertTrue(on(WebPageActivity.class));
		// The content's first child is the frame holding the WebView at index 0 and the
		// placeholder at index 1.
		ViewGroup frame = (ViewGroup) ((ViewGroup) phone.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, Shadows.shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
		assertTrue(placeholder.isInstance(frame.getChildAt(1)));
		assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
	}

	protected boolean on(Class<? extends Activity> screen) {
		// Exact class match, so a subclass screen does not count, and no top activity gives false.
		return phone.top() != null && phone.top().getClass() == screen;
	}
}
