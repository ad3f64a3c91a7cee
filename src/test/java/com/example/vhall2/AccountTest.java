package com.example.vhall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.widget.ImageView;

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
		Intent call = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4001234567", call.getDataString());
	}
}
