/*
 * Drives the live info form, going live and the live room through a Phone opened on
 * CompleteLiveInfoActivity. Saved values are checked in the liveInfo and room objects of
 * server.state, feed rows through the msgRelativeLayout children, and shares through
 * WXAPIFactory.SENT. form opens a fresh form and waits for the loaded title, and room goes on from
 * it into MyLiveRoomActivity and waits for three online viewers and three feed rows. Some tests
 * first edit server.state to change the balance, the start time or the feed.
 */
package com.example.vhall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarix.vinnylive.AudioRecordThread;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import standin.Device;
import standin.Phone;

/** Jobs 39 to 49: the live info, going live and the live room. */
public class LiveTest extends AppTest {

	/**
	 * Read anew on each call, so it shows whatever the app has saved since.
	 */
	private JsonObject liveInfo() {
		return server.state.getAsJsonObject("liveInfo");
	}

	private void form() {
		open(CompleteLiveInfoActivity.class);
		waitForText("edit_live_title", "张三的直播");
		assertEquals("2026-12-20 20:00", text("edit_live_time"));
	}

	@Test
	public void job39_fillInLiveInfo() {
		form();
		assertEquals("每晚八点不见不散", text("edit_live_descript"));
		phone.type("edit_live_title", "周末特别节目");
		phone.tap("edit_live_time");
		phone.dialog("positive");
		phone.tap("btn_save_info");
		// The wait polls server.state, so it ends only once the save has reached the server.
		waitFor(() -> "周末特别节目".equals(liveInfo().get("title").getAsString()));
		assertEquals("保存成功！", Phone.toast());
		// The saved btim equals the field text, so the picked time is stored in the same form it
		// is shown.
		assertEquals(text("edit_live_time"), liveInfo().get("btim").getAsString());
		form2("周末特别节目");
	}

	/**
	 * Reopens the form on a new phone to show the title was saved, not just kept on screen.
	 */
	private void form2(String title) {
		open(CompleteLiveInfoActivity.class);
		waitForText("edit_live_title", title);
	}

	@Test
	public void job39_formChecks() {
		form();
		phone.type("edit_live_title", "");
		phone.tap("btn_save_info");
		assertEquals("填写标题", Phone.toast());
		phone.type("edit_live_title", "标题");
		phone.tap("checkbox_password_state");
		phone.type("edit_live_password", "12345");
		phone.tap("btn_save_info");
		// With the password box ticked, a five-digit password is refused.
		assertEquals("密码是6位数字", Phone.toast());
	}

	@Test
	public void job40_liveCover() throws Exception {
		form();
		File file = picture(800, 400);
		phone.tap("imgbtn_more_front");
		phone.pick(file);
		phone.tap("okBtn");
		assertTrue(on(CompleteLiveInfoActivity.class));
		phone.tap("btn_save_info");
		waitFor(() -> liveInfo().get("img").getAsString().endsWith(".jpg"));
		// Fetched through the proxy from the local server; the cover is stored at 300 by 200 from
		// the 800 by 400 source.
		Bitmap cover = android.graphics.BitmapFactory.decodeStream(new java.net.URL("http://api.example/resource/zbImage/"
				+ liveInfo().get("img").getAsString()).openStream());
		assertEquals(300, cover.getWidth());
		assertEquals(200, cover.getHeight());
	}

	@Test
	public void job41_regulations() {
		form();
		phone.tap("text_regulations_mid");
		assertWebPage("http://api.example/AppRegLog/mmzbGltl.jsp", ImageView.class);
	}

	private void room() {
		form();
		// The wait covers the three viewers and the three messages already in the feed.
		phone.tap("btn_begin_live");
		assertTrue(on(MyLiveRoomActivity.class));
		waitFor(() -> "3".equals(text("text_online_num2")) && ((ViewGroup) view("msgRelativeLayout")).getChildCount() == 3);
	}

	@Test
	public void job42_noStartTimeKeepsTheRoomShut() {
		// An empty btim blocks going live with a toast; after a time is picked, port 1 makes the
		// save before going live fail, and the form stays.
		liveInfo().addProperty("btim", "");
		open(CompleteLiveInfoActivity.class);
		waitForText("edit_live_title", "张三的直播");
		phone.tap("btn_begin_live");
		assertEquals("选择开始时间", Phone.toast());
		assertTrue(on(CompleteLiveInfoActivity.class));
		phone.tap("edit_live_time");
		phone.dialog("positive");
		System.setProperty("http.proxyPort", "1");
		phone.tap("btn_begin_live");
		waitForToast("保存失败！");
		assertTrue(on(CompleteLiveInfoActivity.class));
	}

	@Test
	public void job43_startAndStopBroadcasting() {
		room();
		assertEquals("600分钟", text("text_rest_min"));
		phone.tap("startOrStop");
		waitForToast("~直播开始~");
		assertTrue(server.state.getAsJsonObject("room").get("live").getAsBoolean());
		// Each poll calls Device.frame() before reading, so the speed text can move past 0k/s; any
		// digits followed by k/s other than 0 pass.
		waitFor(() -> {
			Device.frame();
			return text("text_net_speed").matches("\\d+k/s") && !"0k/s".equals(text("text_net_speed"));
		});
		phone.tap("startOrStop");
		phone.dialog("positive");
		waitForToast("直播结束!");
		// Stopping, after its confirm, adds a replay share at index 2 titled from the live title,
		// and the room gets the next id.
		JsonObject replay = server.state.getAsJsonArray("shares").get(2).getAsJsonObject();
		assertEquals("vh10001", replay.get("vid").getAsString());
		assertEquals("[直播回放]张三的直播", replay.get("title").getAsString());
		assertEquals("vh10002", server.state.getAsJsonObject("room").get("vhallPhoneId").getAsString());
	}

	@Test
	public void job43_lowBalanceAsksToRecharge() {
		// 1200 seconds is 20 minutes, too little to start: the room warns on entry, and start
		// leads to recharge after the confirm.
		server.state.getAsJsonObject("user").addProperty("remainSec", 1200);
		room();
		assertEquals("~剩余时间不足以开始本次直播,请充值~", Phone.toast());
		phone.tap("startOrStop");
		phone.dialog("positive");
		assertTrue(on(LiveRechargeActivity.class));
	}

	/**
	 * Joins the first text child of each feed row, with | after each, so one string compares the
	 * whole feed in order.
	 */
	private String feed() {
		StringBuilder all = new StringBuilder();
		ViewGroup msgs = view("msgRelativeLayout");
		for (int i = 0; i < msgs.getChildCount(); i++) {
			all.append(((TextView) ((ViewGroup) msgs.getChildAt(i)).getChildAt(0)).getText()).append('|');
		}
		return all.toString();
	}

	/** Whether the feed row's gift picture draws anything. */
	private boolean giftDrawn(int row) {
		// The row's second child holds the gift picture, and it needs a non-zero size or
		// createBitmap throws.
		View gif = ((ViewGroup) ((ViewGroup) view("msgRelativeLayout")).getChildAt(row)).getChildAt(1);
		Bitmap shown = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
		gif.draw(new Canvas(shown));
		// A fully transparent pixel reads as 0, so anything drawn at the centre counts.
		return shown.getPixel(gif.getWidth() / 2, gif.getHeight() / 2) != 0;
	}

	/**
	 * NATIVE graphics mode makes draw fill real pixels, which giftDrawn depends on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void job44_feed() {
		room();
		assertEquals(" 欢迎来到直播间，请文明发言  | 李四 : 主播好！  | 王五 送出 鲜花  |", feed());
		assertEquals("1", text("text_user_back_num"));
		waitFor(() -> giftDrawn(2));
		JsonObject again = new JsonObject();
		again.addProperty("type", 3);
		again.addProperty("txt", "赵六 送出 鲜花");
		again.addProperty("gimg", "gift");
		again.addProperty("t", System.currentTimeMillis());
		server.state.getAsJsonObject("room").getAsJsonArray("messages").add(again);
		waitFor(() -> feed().endsWith("| 赵六 送出 鲜花  |"));
		// Checked without a wait: the repeated gift, with the same gimg as row 2, has to draw as
		// soon as its row appears.
		assertTrue("the same gift again is drawn from the kept picture", giftDrawn(3));
	}

	@Test
	public void job45_sendMessage() {
		room();
		phone.tap("发送");
		// Empty text is refused before anything is sent.
		assertEquals("~内容不可为空~", Phone.toast());
		phone.type("msgEt", "大家好");
		phone.tap("发送");
		// A sent message appears under the host's own name.
		waitFor(() -> feed().endsWith("| 张三 : 大家好  |"));
		assertEquals("~发送成功~", Phone.toast());
	}

	@Test
	public void job46_kickViewer() {
		room();
		phone.tap("onlineRl");
		waitFor(() -> ((ListView) view("onlineScroll")).getAdapter() != null);
		phone.tap("btn_member_out1", 0);
		phone.dialog("negative");
		// Negative keeps all three viewers listed.
		assertEquals("no: the viewer stays listed", 3, rows("onlineScroll"));
		phone.tap("btn_member_out1", 0);
		phone.dialog("positive");
		// Removing one viewer drops the online count to 2 and raises the removed count from 1 to
		// 2, on screen and in server.state.
		waitForText("text_online_num2", "2");
		assertEquals("2", text("text_user_back_num"));
		assertEquals(2, server.state.getAsJsonObject("room").getAsJsonArray("removed").size());
	}

	@Test
	public void job47_restoreViewer() {
		room();
		phone.tap("relativeLayout1");
		waitFor(() -> ((ListView) view("lvUnOnlineUs")).getAdapter() != null);
		phone.tap("btnHfOnline", 0);
		phone.dialog("positive");
		// Restoring the one removed viewer empties the removed count and brings online to 4.
		waitForText("text_user_back_num", "0");
		assertEquals(4, server.state.getAsJsonObject("room").getAsJsonArray("online").size());
	}

	@Test
	public void job48_shareRoom() {
		room();
		WXAPIFactory.SENT.clear();
		phone.tap("img_btn_weichat_friend");
		phone.tap("img_btn_weiquan");
		// The wait lets both share requests go out asynchronously.
		waitFor(() -> WXAPIFactory.SENT.size() == 2);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
		// The first share carries the room link, the live title and a thumbnail; the second goes
		// to the timeline scene.
		assertEquals("http://live.example/b/71746?rm=3", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("张三的直播", req.message.title);
		assertNotNull(req.message.thumbData);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.SENT.get(1)).scene);
	}

	@Test
	public void job49_cameraAndMicrophone() {
		AudioRecordThread.closeAudio(); // as a screen left muted leaves it
		room();
		// Entering the room turns recording back on even though it was closed before.
		assertTrue(AudioRecordThread.mIsAudioRecording);
		phone.tap("tvCameraZoom");
		// Before going live, zoom only shows a notice.
		assertEquals("请先开始直播", dialogMessage());
		phone.dialog("negative");
		phone.tap("startOrStop");
		waitForToast("~直播开始~");
		phone.tap("tvCameraZoom");
		// After going live, zoom opens a dialog, which back closes.
		assertNotNull(phone.dialog());
		phone.back();
		phone.tap("img_btn_mike");
		// The mike button toggles recording off and then on.
		assertFalse(AudioRecordThread.mIsAudioRecording);
		phone.tap("img_btn_mike");
		assertTrue(AudioRecordThread.mIsAudioRecording);
		phone.tap("img_btn_blot");
		phone.tap("img_btn_camera");
		// After img_btn_blot and img_btn_camera, the camera opened last is id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void balanceWarningFeedTrimmingAndSpeed() {
		// 3000 seconds is 50 minutes, enough to start but low enough for the warning toast.
		server.state.getAsJsonObject("user").addProperty("remainSec", 3000);
		com.google.gson.JsonArray messages = server.state.getAsJsonObject("room").getAsJsonArray("messages");
		for (int i = 0; i < 85; i++) {
			JsonObject m = new JsonObject();
			m.addProperty("type", 0);
			m.addProperty("txt", "第" + i + "条");
			m.addProperty("userName", "李四");
			// Timestamps 30 seconds old plus i keep the 85 messages in order.
			m.addProperty("t", System.currentTimeMillis() - 30000 + i);
			messages.add(m);
		}
		form();
		phone.tap("btn_begin_live");
		waitFor(() -> "50分钟".equals(text("text_rest_min")));
		assertEquals("~剩余时间不多了,建议充值~", Phone.toast());
		// The three messages already in the room plus the 85 added make 88, and the feed keeps 88
		// - 30 = 58 rows.
		assertEquals(88 - 30, ((ViewGroup) view("msgRelativeLayout")).getChildCount());
		// Speed events go straight to LiveObs, and settle(100) gives the screen time to show
		// 30k/s.
		com.dortarix.vinnylive.LiveObs.onEvent(com.dortarix.vinnylive.LiveObs.INFO_Speed_Upload, "30");
		phone.settle(100);
		assertEquals("30k/s", text("text_net_speed"));
	}
}
