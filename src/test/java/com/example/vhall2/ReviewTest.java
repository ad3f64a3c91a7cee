/*
 * Drives the live review screens through the app's UI and checks the results against both the
 * screens and the server's JSON state. Each test first reaches the review screen, most through
 * review(), then usually picks a replay row, which opens the share panel that the play,
 * regenerate, share, copy, edit and delete buttons act on. Server state is read and changed
 * directly through share(i), so a test can set up a case such as a replay reported as not
 * generated and then check what the app wrote back. Share requests are read from
 * WXAPIFactory.SENT, which the sharing tests clear before tapping so that index 0 is their own
 * first request.
 */
package com.example.vhall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Shadows;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import standin.Phone;

/** Jobs 29 to 38: live review, replays, follows and fans, the replay share screens. */
public class ReviewTest extends AppTest {

	/**
	 * Each tab label holds a count, a newline and the tab's name. Waiting until all three show the
	 * expected counts (2 replays, 2 follows, 3 fans) makes sure every list has loaded before a
	 * test taps a row or reads a text.
	 */
	private void review() {
		open(CreateToLiveActivity.class);
		phone.tap("text_replaywords");
		assertTrue(on(LiveReviewActivity.class));
		waitFor(() -> "2\n直播".equals(text("rbReviewLiveMyLive")) && "2\n关注".equals(text("rbReviewLiveFocus"))
				&& "3\n粉丝".equals(text("rbReviewLiveFans")));
	}

	/**
	 * Returns the element held in the server state itself, so a property set here is what the
	 * app's next request sees, and what the app saved can be read back here.
	 */
	private JsonObject share(int i) {
		return server.state.getAsJsonArray("shares").get(i).getAsJsonObject();
	}

	@Test
	public void job29_reviewPage() {
		review();
		waitForText("text_msg_num", "3");
		assertEquals("张三", text("text_for_name"));
		assertEquals("每晚八点直播", text("text_for_tips"));
		assertEquals(View.VISIBLE, view("text_msg_num").getVisibility());
		assertEquals("回放时长：12 分 34 秒", text("img_replay_cover_time"));
	}

	@Test
	public void job29_noReplays() {
		// Index 1 goes before index 0: removing 0 first would shift the second share down to 0,
		// and remove(1) would then fail on a one-element array. Both are gone before the screen
		// opens, so its first load sees no replays.
		server.state.getAsJsonArray("shares").remove(1);
		server.state.getAsJsonArray("shares").remove(0);
		open(CreateToLiveActivity.class);
		phone.tap("text_replaywords");
		// The follow count serves as the sign that loading has finished, because the live tab's
		// count is the value under test.
		waitFor(() -> "2\n关注".equals(text("rbReviewLiveFocus")));
		assertEquals("0\n直播", text("rbReviewLiveMyLive"));
		assertEquals(View.VISIBLE, view("listViewBGNoData").getVisibility());
	}

	@Test
	public void job30_playReplay() {
		review();
		// Tapping a row opens the share panel for that replay.
		phone.item("listViewLiveReplayLive", 0);
		assertEquals(View.VISIBLE, view("liveReviewSharePanel").getVisibility());
		phone.tap("rbReviewLiveFocus");
		assertTrue("the panel keeps the shown tab's button checked", ((RadioButton) view("rbReviewLiveMyLive")).isChecked());
		phone.tap("img_play");
		// Robolectric's VideoView shadow records the URI the app set, so this checks the stream
		// address handed to the player without any playback.
		assertEquals("http://openhls.vhall.com/vhalllive/vh9001/fulllist.m3u8",
				Shadows.shadowOf((VideoView) view("liveReviewWebPlayer")).getVideoURIString());
	}

	@Test
	public void job30_replayNotGeneratedYet() {
		review();
		// Tapping row 1 makes the app ask the server to generate that replay. Afterwards the
		// server holds status "1", yet the play button stays hidden.
		phone.item("listViewLiveReplayLive", 1);
		waitForToast("直播回放生成成功.");
		assertEquals("1", share(1).get("status").getAsString());
		assertEquals(View.GONE, view("img_play").getVisibility());
	}

	@Test
	public void job31_regenerateReplay() {
		review();
		phone.item("listViewLiveReplayLive", 0);
		// The status is set to "0" only after the panel has opened, so the regenerate button acts
		// on a replay the server now reports as not generated. The toast, and the status back at
		// "1", show that the app's request reached the server.
		share(0).addProperty("status", "0");
		phone.tap("btnReplayDelReplay2");
		waitForToast("直播回放生成成功.");
		assertEquals("1", share(0).get("status").getAsString());
	}

	@Test
	public void job32_shareAndCopy() {
		review();
		phone.item("listViewLiveReplayLive", 0);
		// Clearing first makes index 0 the friend share and index 1 the Moments share, in the
		// order of the two taps below.
		WXAPIFactory.SENT.clear();
		phone.tap("img_replay_share_weiyou");
		phone.tap("img_replay_share_weiquan");
		waitFor(() -> WXAPIFactory.SENT.size() == 2);
		SendMessageToWX.Req friend = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
		assertEquals("http://live.example/b/71746?rm=3", ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
		assertEquals("[直播回放]上周的直播", friend.message.title);
		// Only the thumbnail's presence is checked here; job33 decodes its size.
		assertNotNull(friend.message.thumbData);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.SENT.get(1)).scene);
		phone.tap("img_replay_share_copy");
		assertEquals("链接已复制到你的剪贴板", Phone.toast());
		// The clipboard is read through the top activity, the same service the app wrote to before
		// its toast.
		ClipboardManager clip = (ClipboardManager) phone.top().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://live.example/b/71746?rm=3", clip.getText().toString());
	}

	@Test
	public void job33_editShareInfo() throws Exception {
		review();
		// Tapped before any row is picked, the edit button must refuse with a toast asking the
		// user to choose a replay first.
		phone.tap("btnLiveReplayShare");
		phone.tap("btnReplayEditReplayShare");
		assertEquals("请先选择一个回放！", Phone.toast());
		phone.item("listViewLiveReplayLive", 0);
		phone.tap("btnReplayEditReplayShare");
		assertTrue(on(LiveReviewEditShareActivity.class));
		assertEquals("上周的直播", text("edit_live_title"));
		phone.type("edit_live_title", "精彩回放");
		// Ticking the checkbox turns on the password. "123" is rejected because the app wants six
		// digits, and 654321 then passes.
		phone.tap("checkbox_password_state");
		phone.type("edit_live_password", "123");
		phone.tap("btn_save_info");
		assertEquals("密码是6位数字", Phone.toast());
		phone.type("edit_live_password", "654321");
		phone.tap("imgView_live_front");
		// A 600 by 600 picture is chosen and confirmed as the new cover.
		phone.pick(picture(600, 600));
		phone.tap("okBtn");
		phone.settle(500);
		phone.tap("btn_save_info");
		waitFor(() -> on(LiveReviewActivity.class) && "精彩回放".equals(text("img_replay_cover_title")));
		assertEquals("保存成功", Phone.toast());
		assertEquals("654321", share(0).get("pwd").getAsString());
		String img = share(0).get("img").getAsString();
		assertTrue(img.endsWith(".png"));
		Bitmap cover = android.graphics.BitmapFactory.decodeStream(
				new java.net.URL("http://api.example/resource/zbImage/" + img).openStream());
		// The server received a 300 by 200 PNG from a 600 by 600 pick, so the app crops or scales
		// to that size and does not keep the square shape.
		assertEquals(300, cover.getWidth());
		assertEquals(200, cover.getHeight());
		phone.item("listViewLiveReplayLive", 0);
		WXAPIFactory.SENT.clear();
		phone.tap("img_replay_share_weiyou");
		waitFor(() -> WXAPIFactory.SENT.size() == 1);
		// After the edit, a share still sends a 150 by 150 thumbnail.
		assertEquals(150, thumb(0).getWidth());
		assertEquals(150, thumb(0).getHeight());
	}

	@Test
	public void job34_deleteReplay() {
		review();
		phone.item("listViewLiveReplayLive", 0);
		phone.tap("btnReplayDelReplay");
		// Confirming the dialog deletes row 0. The list then holds one row, the other replay,
		// whose title shows that the right one was removed.
		phone.dialog("positive");
		waitFor(() -> rows("listViewLiveReplayLive") == 1);
		assertEquals("[直播回放]昨天的直播", text("img_replay_cover_title"));
	}

	@Test
	public void job35_unfollow() {
		review();
		phone.tap("rbReviewLiveFocus");
		// Index 0 picks the first row's checkbox, because view() counts matches in layout order
		// across rows. Unticking it drops that follow from both the list and the server's likes,
		// leaving one of each.
		phone.tap("checkbox_focus_state", 0);
		waitFor(() -> rows("listViewLiveReplayFocus") == 1);
		assertEquals("刘老师", text("txt_my_focus_name"));
		assertEquals(1, server.state.getAsJsonArray("likes").size());
	}

	@Test
	public void job36_searchFans() {
		review();
		phone.tap("rbReviewLiveFans");
		// The fan tab's count follows the search: the name fragment leaves 2 fans, and a name with
		// no match leaves 0.
		phone.type("etliveReplaySearchName", "李");
		phone.tap("btnLiveReplayFansSearch");
		waitForText("rbReviewLiveFans", "2\n粉丝");
		phone.type("etliveReplaySearchName", "nobody");
		phone.tap("btnLiveReplayFansSearch");
		waitForText("rbReviewLiveFans", "0\n粉丝");
	}

	@Test
	public void job37_messagesPage() {
		review();
		phone.tap("btn_msg_single");
		assertWebPage("http://api.example/client/team.jsp", ProgressBar.class);
	}

	@Test
	public void job38_replayShareScreen() {
		// The mark screen is opened on its own, without review(), and its Moments share and
		// thumbnail width are checked below.
		open(LiveReviewMarkActivity.class);
		WXAPIFactory.SENT.clear();
		phone.tap("img_replay_share_weiquan");
		waitFor(() -> WXAPIFactory.SENT.size() == 1);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://www.baidu.com", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(48, thumb(0).getWidth());
		phone.tap("img_replay_share_copy");
		assertEquals("链接已复制到你的剪贴板", Phone.toast());
	}

	@Test
	public void shareFormChecks() {
		review();
		phone.item("listViewLiveReplayLive", 0);
		phone.tap("btnReplayEditReplayShare");
		// Emptying only the description gives the content message. Emptying the title as well then
		// gives the title message, so the title is checked before the description.
		phone.type("edit_live_descript", "");
		phone.tap("btn_save_info");
		assertEquals("请填写内容", Phone.toast());
		phone.type("edit_live_title", "");
		phone.tap("btn_save_info");
		assertEquals("请填写标题", Phone.toast());
	}

	/**
	 * Decodes the thumbnail bytes of the i-th sent request; the cast fails if that request is not
	 * a share.
	 */
	private Bitmap thumb(int i) {
		byte[] data = ((SendMessageToWX.Req) WXAPIFactory.SENT.get(i)).message.thumbData;
		return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
