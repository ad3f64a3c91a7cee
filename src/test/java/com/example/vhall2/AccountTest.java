/*
 * Drives the account overview and each screen it opens, one test per job, through a Phone opened
 * on CreateToLiveActivity. Tests shape the replies by editing server.state before opening a
 * screen. They then read view texts, static fields of the screens, the requests collected in
 * WXAPIFactory.SENT and server.state after a save. The private helpers overview, recharge, myInfo
 * and acts each open the overview afresh, walk to one screen and wait until its first data has
 * loaded, so a test never acts on a half-filled screen.
 */
package com.example.vhall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.URL;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.alipay.PayDemoActivity;
import com.example.luofeimm.R;
import com.example.luofeimm.imgcrop.ClipImageActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import standin.Phone;

/** Jobs 8 to 21: the account overview and what it opens. */
public class AccountTest extends AppTest {

	@Test
	public void job8_overview() {
		open(CreateToLiveActivity.class);
		waitForText("username", "张三");
		assertEquals("电话:13800000000", text("userphone"));
		assertEquals("剩余时间: 600分钟", text("surplusmin"));
		assertEquals("已播时间: 20分钟", text("consumemin"));
		assertEquals("全国热线电话：4001234567", text("callme_phone"));
		waitFor(() -> ((ImageView) view("userpic")).getDrawable() != null);
	}

	@Test
	public void job8_replyWithoutSjsShowsZeroMinutes() {
		// Removing remainSec from the user reply turns both minute lines to 0 instead of leaving
		// them unfilled.
		server.state.getAsJsonObject("user").remove("remainSec");
		open(CreateToLiveActivity.class);
		waitForText("username", "张三");
		assertEquals("剩余时间: 0分钟", text("surplusmin"));
		assertEquals("已播时间: 0分钟", text("consumemin"));
	}

	@Test
	public void job9_dialHotline() {
		open(CreateToLiveActivity.class);
		waitForText("callme_phone", "全国热线电话：4001234567");
		phone.tap("callme_phone");
		// The dial intent is the last one recorded in phone.outside, and its number is the hotline
		// text after the colon.
		Intent call = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4001234567", call.getDataString());
	}

	/**
	 * Opens a fresh overview and hands back the phone once the user name has loaded, so callers
	 * can chain a tap on it.
	 */
	private Phone overview() {
		open(CreateToLiveActivity.class);
		waitForText("username", "张三");
		return phone;
	}

	@Test
	public void job10_wechatSignIn() {
		overview();
		// SENT is a static list shared across tests, so it is cleared first and the count below
		// covers only these two taps.
		WXAPIFactory.SENT.clear();
		phone.tap("微信登录");
		phone.tap("微信登录2");
		assertEquals(2, WXAPIFactory.SENT.size());
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.SENT.get(1)).scope);
	}

	@Test
	public void job11_teamPage() {
		overview().tap("text_playteam");
		assertWebPage("http://api.example/AppRegLog/MyTdui.jsp", ImageView.class);
	}

	/**
	 * Goes from the overview to LiveRechargeActivity and waits for the room number 10086, which
	 * job12 later finds in roomid.
	 */
	private void recharge() {
		overview().tap("buySTime");
		assertTrue(on(LiveRechargeActivity.class));
		waitForText("text_charge_num", "10086");
	}

	@Test
	public void job12_rechargePackages() {
		recharge();
		// Before any tap the first package is already selected, so buyPrice holds its 200.0.
		assertEquals("￥200.0", text("text_price_erbai"));
		assertEquals("另赠送2500.0分钟", text("text_largess_erqian"));
		assertEquals("", text("text_largess_erbai"));
		assertEquals(200.0, LiveRechargeActivity.buyPrice, 0);
		// Tapping the third slot sets price, both minute fields and the room id as static fields
		// on LiveRechargeActivity, read straight from the class.
		phone.tap("buyprice_3");
		assertEquals(800.0, LiveRechargeActivity.buyPrice, 0);
		assertEquals(8000.0, LiveRechargeActivity.hdMin, 0);
		assertEquals(500.0, LiveRechargeActivity.zhdMin, 0);
		assertEquals(10086, LiveRechargeActivity.roomid);
	}

	@Test
	public void job12_packageMissingAField() {
		// Without mi in the second package, that slot shows fallback text in place of its minutes,
		// still followed by the unit.
		server.state.getAsJsonObject("recharge").getAsJsonArray("charges").get(1).getAsJsonObject().remove("mi");
		recharge();
		assertEquals("读取失败分钟", text("text_min_sibai"));
	}

	@Test
	public void slotsWithoutAPackageKeepTheirZeroTags() {
		com.google.gson.JsonArray charges = server.state.getAsJsonObject("recharge").getAsJsonArray("charges");
		// Keeps only the first two packages, so the fifth slot has no package to fill it.
		while (charges.size() > 2) {
			charges.remove(2);
		}
		recharge();
		phone.tap("buyprice_5");
		// An empty slot keeps the tag "0" on its price view, and selecting it sets buyPrice to 0.
		assertEquals(0.0, LiveRechargeActivity.buyPrice, 0);
		assertEquals("0", view("text_price_yiqianwu").getTag());
	}

	@Test
	public void job13_wechatPayAnswersUnpaid() {
		recharge();
		phone.tap("buyprice_2");
		phone.tap("btn_play_start");
		assertTrue(on(OnlinePayActivity.class));
		// The second slot's 400.0 package carries over as the order total.
		assertEquals("400.0", text("text_total"));
		phone.tap("btn_apply_now");
		waitFor(() -> on(OnlinePayActivity.class) && "未支付：已取消".equals(text("text_weichat_tips")));
		// SENT is not cleared here, so only its last request is checked, and it must be a PayReq.
		assertTrue(WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1) instanceof PayReq);
	}

	@Test
	public void job14_alipayOver200() {
		recharge();
		phone.tap("btn_play_issue");
		// The toast is read right after the tap without a wait, so it has to be shown by the tap
		// itself.
		assertEquals("charge > 200RMB", Phone.toast());
		assertTrue(on(PayDemoActivity.class));
	}

	/**
	 * Opens MyInfoActivity from the avatar and waits for the loaded description, so the form holds
	 * server values before any edit.
	 */
	private void myInfo() {
		overview().tap("userpic");
		assertTrue(on(MyInfoActivity.class));
		waitForText("textuserDesp", "每晚八点直播");
	}

	@Test
	public void job15_editProfile() {
		myInfo();
		phone.type("text_username", "张三丰");
		phone.tap("btnMyInfoSave");
		waitFor(() -> on(CreateToLiveActivity.class));
		assertEquals("保存成功！", Phone.toast());
		// The phone line keeps its old value, so only the name changed, both on the overview and
		// in the user field n on the server.
		assertEquals("张三丰", text("username"));
		assertEquals("电话:13800000000", text("userphone"));
		assertEquals("张三丰", server.state.getAsJsonObject("user").get("n").getAsString());
	}

	@Test
	public void job15_profileChecks() {
		myInfo();
		phone.tap("btnMyInfoSave");
		assertEquals("内容已经保存", Phone.toast());
		myInfo();
		// A name of only a space counts as empty: the save is refused and MyInfoActivity stays on
		// top.
		phone.type("text_username", " ");
		phone.tap("btnMyInfoSave");
		assertEquals("填写姓名", Phone.toast());
		assertTrue(on(MyInfoActivity.class));
	}

	@Test
	public void job16_changeAvatar() throws Exception {
		myInfo();
		phone.tap("text_change_words");
		// A 400 by 300 gallery picture has to pass through ClipImageActivity before it is
		// uploaded.
		phone.pick(picture(400, 300));
		assertTrue(on(ClipImageActivity.class));
		phone.tap("okBtn");
		waitForToast("头像上传成功！");
		phone.tap("btnMyInfoSave");
		waitFor(() -> on(CreateToLiveActivity.class));
		String pho = server.state.getAsJsonObject("user").get("pho").getAsString();
		assertTrue(pho.endsWith(".jpg"));
		// URL.openStream also honours the proxy properties, so the picture is fetched from the
		// local server; the avatar is stored at 500 by 500 from the 400 by 300 source.
		Bitmap shown = BitmapFactory.decodeStream(new URL("http://api.example/resource/zbImage/cardImage/" + pho).openStream());
		assertEquals(500, shown.getWidth());
		assertEquals(500, shown.getHeight());
	}

	@Test
	public void job16_cancelCrop() throws Exception {
		myInfo();
		phone.tap("text_change_words");
		phone.pick(picture(400, 300));
		phone.tap("cancleBtn");
		// Cancelling the crop ends with a toast.
		assertEquals("用户取消", Phone.toast());
	}

	@Test
	public void job17_roomAdvert() {
		overview().tap("text_room_notice");
		assertTrue(on(RoomAdvActivity.class));
		waitForText("textAdvEt", "欢迎来到张三的直播间");
		phone.type("textAdvEt", "今晚八点抽奖");
		phone.tap("saveADVBtn");
		waitForToast("~保存成功~");
		// Going back and tapping again reloads the advert from the server, so the saved text has
		// to come back.
		phone.back();
		phone.tap("text_room_notice");
		waitForText("textAdvEt", "今晚八点抽奖");
	}

	@Test
	public void job17_advertNotEnabledOrNotLoaded() {
		// With isadv set to "0" the advert screen is not entered; a dialog asks for a recharge
		// instead.
		server.state.getAsJsonObject("user").addProperty("isadv", "0");
		overview().tap("text_room_notice");
		assertEquals("开通广告位请先充值", dialogMessage());
		// Dropping roomAdv makes the load fail while isadv is "1", and port 1 below then makes the
		// save fail too, each with its own toast.
		server.state.remove("roomAdv");
		server.state.getAsJsonObject("user").addProperty("isadv", "1");
		overview().tap("text_room_notice");
		waitForToast("加载失败,请退出重试.");
		System.setProperty("http.proxyPort", "1");
		phone.tap("saveADVBtn");
		waitForToast("保存失败,请复制内容,后退返回重试.");
	}

	/**
	 * Opens the activity list from the overview and waits for the two activities in server.state
	 * before returning the list.
	 */
	private ListView acts() {
		overview().tap("text_room_act");
		assertTrue(on(RoomActMain.class));
		waitFor(() -> rows("listViewRoomAct") == 2);
		return view("listViewRoomAct");
	}

	@Test
	public void job18_activitiesListed() {
		ListView list = acts();
		// Row fields are read through R.id on the laid-out children, because every row repeats the
		// same ids.
		assertEquals("新年抽奖", ((TextView) list.getChildAt(0).findViewById(R.id.txt_act_title)).getText().toString());
		assertEquals("2025-10-07 20:00:00", ((TextView) list.getChildAt(1).findViewById(R.id.txt_act_time_end_num)).getText().toString());
	}

	@Test
	public void job19_addActivity() {
		acts();
		phone.tap("添加");
		// Adding and editing share this form, and only its title tells them apart.
		assertEquals("添加活动", text("text_title"));
		phone.tap("btn_for_act_save");
		// An empty title is refused before anything else is checked.
		assertEquals("请填写标题！", Phone.toast());
		phone.type("edit_act_add_tit", "元旦晚会");
		phone.type("edit_act_add_con", "一起跨年");
		phone.tap("txt_act_add_begin_num");
		phone.dialog("positive");
		phone.tap("txt_act_add_end_num");
		((DatePicker) view("datepicker")).updateDate(2030, 0, 1);
		// updateDate above takes a zero-based month, so month 0 shows as 01 in the end field and
		// in the stored actEnd.
		phone.dialog("positive");
		assertTrue(text("txt_act_add_end_num").startsWith("2030-01-01 "));
		phone.tap("btn_for_act_save");
		waitFor(() -> on(RoomActMain.class) && rows("listViewRoomAct") == 3);
		assertEquals("活动保存成功！", Phone.toast());
		JsonObject added = server.state.getAsJsonArray("acts").get(2).getAsJsonObject();
		assertEquals("元旦晚会", added.get("title").getAsString());
		// Hours and minutes come from the time dialog, so only their format is checked, with
		// seconds always 00.
		assertTrue(added.get("actEnd").getAsString().matches("2030-01-01 \\d\\d:\\d\\d:00"));
	}

	@Test
	public void job20_editActivity() {
		acts();
		phone.tap("text_btn_edit", 1);
		// Row 1's end time has passed, so editing it is refused with a toast and the list stays on
		// top.
		assertEquals("活动已结束，无法修改", Phone.toast());
		assertTrue(on(RoomActMain.class));
		phone.tap("text_btn_edit", 0);
		assertEquals("修改活动", text("text_title"));
		assertEquals("新年抽奖", text("edit_act_add_tit"));
		phone.type("edit_act_add_tit", "新年大抽奖");
		phone.tap("btn_for_act_save");
		waitFor(() -> on(RoomActMain.class) && "新年大抽奖".equals(text("txt_act_title")));
		// Editing replaces the row in place: the server still holds two activities and the row
		// shows the new title.
		assertEquals(2, server.state.getAsJsonArray("acts").size());
	}

	@Test
	public void job21_deleteActivity() {
		acts();
		phone.tap("text_btn_delete", 1);
		assertEquals("确定删除？", dialogMessage());
		// Negative closes the dialog and deletes nothing.
		phone.dialog("negative");
		assertEquals(2, server.state.getAsJsonArray("acts").size());
		phone.tap("text_btn_delete", 1);
		phone.dialog("positive");
		waitForToast("删除成功");
		waitFor(() -> rows("listViewRoomAct") == 1);
		assertEquals(1, server.state.getAsJsonArray("acts").size());
		// Deleting the last row has to leave an empty list, not a stale row.
		phone.tap("text_btn_delete", 0);
		phone.dialog("positive");
		waitFor(() -> rows("listViewRoomAct") == 0);
	}
}
