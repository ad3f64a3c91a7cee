/*
 * Checks the JSON reply parsers in HttpBase and one HttpHandlerRun against a local server. The
 * parser tests pin what comes back for blank, empty, mixed and nested input. The handler test
 * counts the messages that reach a main-looper Handler while the http proxy system properties
 * point first at a dead port and then at the server.
 */
package com.example.httpbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import standin.Server;

/** The reply parsers every screen rests on, and HttpHandlerRun's reply and retry. */
@RunWith(RobolectricTestRunner.class)
public class HttpBaseTest {

	@Test
	public void listParser() throws Exception {
		// Null, blank and an empty array all give null rather than an empty list, so callers have
		// to null-check the result.
		assertNull(HttpBase.parseJSON2List((String) null));
		assertNull(HttpBase.parseJSON2List("  "));
		assertNull(HttpBase.parseJSON2List("[]"));
		assertEquals(2, HttpBase.parseJSON2List("[{\"a\":1},{\"b\":2}]").size());
		try {
			// At top level a non-object element makes the whole parse throw JSONException instead
			// of being skipped.
			HttpBase.parseJSON2List("[1,{\"a\":2}]");
			fail("a non-object element");
		} catch (JSONException e) {
			// expected
		}
	}

	@Test
	public void mapParserTypes() throws Exception {
		Map<String, Object> m = HttpBase.parseJSON2Map("{\"i\":5,\"d\":10.0,\"n\":null,\"o\":{\"x\":\"y\"},\"a\":[1,{\"k\":2},[3]]}");
		assertEquals(5, m.get("i"));
		assertEquals(10.0, m.get("d"));
		assertEquals(JSONObject.NULL, m.get("n"));
		assertEquals("y", ((Map<?, ?>) m.get("o")).get("x"));
		List<?> a = (List<?>) m.get("a");
		// Here the number and the inner array are dropped and only the object is kept, as a map,
		// unlike the top-level list parser, which throws on such elements.
		assertEquals(1, a.size());
		assertEquals(2, ((Map<?, ?>) a.get(0)).get("k"));
	}

	@Test
	public void handlerRunRepliesOnceAndRetriesAfterAFailure() throws Exception {
		// Slot 0 counts replies that carry a map, slot 1 counts replies whose obj is null; arg1
		// must come back as the 7 given to the constructor.
		final int[] replies = new int[2];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(7, msg.arg1);
				if (msg.obj == null) {
					replies[1]++;
				} else {
					assertTrue(((Map<?, ?>) msg.obj).containsKey("shopName"));
					replies[0]++;
				}
			}
		};
		// Requests go through the http proxy properties, and port 1 gives no answer, so this first
		// run ends in a reply without a map.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		HttpHandlerRun run = new HttpHandlerRun(handler, HttpBase.SERVER + "/app/giftExchange", null, 7);
		run.run();
		ShadowLooper.idleMainLooper();
		assertEquals("no server: a reply without a map", 1, replies[1]);
		assertEquals(0, replies[0]);
		Server server = Server.start(0);
		try {
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			// Together these two runs add exactly one map reply and no further empty one, so
			// running the same object again after a success does not send a second reply.
			run.run();
			run.run();
			ShadowLooper.idleMainLooper();
			assertEquals(1, replies[0]);
			assertEquals(1, replies[1]);
		} finally {
			server.stop();
		}
	}
}
