package com.example.vhall2;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import standin.Phone;
import standin.Server;

/** Runs the app from a launcher entry on the phone stand-in, against a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Server server;
	protected Phone phone;

	@Before
	public void startServer() throws Exception {
		server = Server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Phone open(Class<? extends Activity> launcher) {
		return phone = new Phone(launcher);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(String id) {
		return view(id, 0);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(String id, int index) {
		return (T) phone.view(id, index);
	}

	protected String text(String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	protected void waitFor(BooleanSupplier condition) {
		assertTrue("timed out:\n" + phone.screen(), phone.until(condition, 10000));
	}

	protected void waitForText(final String id, final String text) {
		waitFor(() -> text.equals(text(id)));
	}

	protected void waitForToast(final String text) {
		waitFor(() -> text.equals(Phone.toast()));
	}

	protected boolean on(Class<? extends Activity> screen) {
		return phone.top() != null && phone.top().getClass() == screen;
	}
}
