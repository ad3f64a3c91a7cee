/*
 * Works through received gifts on screens opened from the overview: ticking gifts and summing
 * their value, exchanging the ticked ones, the exchange records and their gifts, the gift details
 * with filters, and sold goods. gifts and records open a fresh phone and wait until the three
 * gifts in server.state have loaded. Some tests first edit server.state to change prices, counts
 * or records. Totals are checked as the texts the screens show.
 */
package com.example.vhall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.widget.CheckBox;

import standin.Phone;

/** Jobs 22 to 28: received gifts, their exchange, records, details and filters, sold goods. */
public class GiftsTest extends AppTest {

	private void gifts() {
		open(CreateToLiveActivity.class);
		phone.tap("text_mygifts");
		assertTrue(on(ReceivedGiftsActivity.class));
		waitFor(() -> rows("list_received_gifts") == 3);
	}

	@Test
	public void job22_selectionSum() {
		gifts();
		// Row 0 alone sums to 10.0; adding row 2 gives 110.0, so row 2 is worth 100.0, and
		// check_all adds row 1's 2.0 for 112.0.
		phone.tap("img_btn_check", 0);
		assertEquals("10.0", text("text_total_num"));
		phone.tap("img_btn_check", 2);
		assertEquals("110.0", text("text_total_num"));
		phone.tap("check_all");
		assertEquals("112.0", text("text_total_num"));
		assertTrue(((CheckBox) view("img_btn_check", 1)).isChecked());
		// Unticking one row clears check_all and takes off only that row's 2.0.
		phone.tap("img_btn_check", 1);
		assertFalse(((CheckBox) view("check_all")).isChecked());
		assertEquals("110.0", text("text_total_num"));
		server.state.getAsJsonArray("gifts").get(0).getAsJsonObject().addProperty("gpri", 1234567.5);
		gifts();
		phone.tap("img_btn_check", 0);
		// Row 0 is worth ten times its gpri, here 12345675.0; the text is compared as a number, so
		// plain and exponent notation both pass.
		assertEquals(12345675.0, Double.parseDouble(text("text_total_num")), 0);
	}

	@Test
	public void job23_exchangeTickedGifts() {
		com.google.gson.JsonObject claps = server.state.getAsJsonArray("gifts").get(1).getAsJsonObject();
		// 0.7 times 3 is 2.0999999999999996 in plain double arithmetic, so expecting 2.1 on screen
		// and in getMoney pins a total that is not that raw product.
		claps.addProperty("gpri", 0.7);
		claps.addProperty("gcou", 3);
		gifts();
		phone.tap("btn_exchange");
		// With nothing ticked, the exchange button does nothing.
		assertTrue("nothing ticked: nothing happens", on(ReceivedGiftsActivity.class));
		phone.tap("img_btn_check", 1);
		phone.tap("btn_exchange");
		assertTrue(on(ReceivedGiftsExchangeActivity.class));
		waitForText("text_exchange_to_address", "张三的微店");
		assertEquals(1, rows("listViewExchangeGift"));
		assertEquals("2.1", text("text_details_total_num"));
		phone.tap("btnExchangeConfirm");
		waitFor(() -> on(ReceivedGiftsExchangeSuccActivity.class));
		phone.tap("btn_to_my_live");
		assertTrue(on(CreateToLiveActivity.class));
		phone.tap("text_mygifts");
		// The exchanged gift leaves the list, and one exchange is added to the one already there.
		waitFor(() -> rows("list_received_gifts") == 2);
		assertEquals(2, server.state.getAsJsonArray("exchanges").size());
		// toString on the element checks the number exactly as it was sent.
		assertEquals("2.1", server.state.getAsJsonArray("exchanges").get(1).getAsJsonObject().get("getMoney").toString());
		// The selection reaches the exchange screen through this static field; with it cleared,
		// opening that screen directly gives a 0.0 total.
		ReceivedGiftsActivity.selectedGifts = null;
		open(ReceivedGiftsExchangeActivity.class);
		assertEquals("no selection: nothing to exchange", "0.0", text("text_details_total_num"));
	}

	@Test
	public void job23_exchangeRefusedAndDoubleTap() {
		gifts();
		phone.tap("img_btn_check", 0);
		phone.tap("btn_exchange");
		waitForText("text_exchange_to_address", "张三的微店");
		// Marking the gift exchanged after the form has loaded makes the server refuse the
		// confirm.
		server.state.getAsJsonArray("gifts").get(0).getAsJsonObject().addProperty("exchanged", true);
		// After two quick clicks the toast shown is the in-progress one; the refusal then sends
		// the phone back to the overview.
		view("btnExchangeConfirm").performClick();
		view("btnExchangeConfirm").performClick();
		assertEquals("正在兑换。。。", Phone.toast());
		waitForToast("礼物1不存在或已兑换");
		assertTrue(on(CreateToLiveActivity.class));
	}

	private void records() {
		gifts();
		phone.tap("btn_charge_record");
		assertTrue(on(ReceivedGiftsRecord.class));
	}

	@Test
	public void job24_exchangeRecords() {
		records();
		// From the single exchange in server.state: 20 gifts worth 20.0 in one row.
		waitForText("text_exchange_gifts_num", "20");
		assertEquals("20.0", text("text_exchange_money_num"));
		assertEquals(1, rows("listViewGiftsExchangeRecord"));
	}

	@Test
	public void job24_noRecords() {
		server.state.getAsJsonArray("exchanges").remove(0);
		records();
		// Removing the only exchange gives a toast instead of a list.
		waitForToast("暂无兑换记录！");
	}

	@Test
	public void job25_giftsOfOneRecord() {
		records();
		waitFor(() -> rows("listViewGiftsExchangeRecord") == 1);
		// Tapping the record opens its gifts, which add up to the record's 20.0.
		phone.item("listViewGiftsExchangeRecord", 0);
		assertTrue(on(ReceivedGiftsExchangeReviewActivity.class));
		waitFor(() -> rows("listViewExchangeGift") == 1);
		assertEquals("20.0", text("text_details_total_num"));
		assertEquals("鲜花", text("text_details_gift_name"));
	}

	private void details() {
		gifts();
		phone.tap("礼物明细");
		assertTrue(on(ReceivedGiftsExchangeWithFilter.class));
	}

	@Test
	public void job26_giftDetails() {
		details();
		// The same three gifts and 112.0 as the full selection total.
		waitForText("text_filiter_total_price_num", "112.0");
		assertEquals("3", text("text_filiter_total_num_num"));
	}

	@Test
	public void job27_filterGiftDetails() {
		details();
		waitForText("text_filiter_total_num_num", "3");
		phone.tap("img_btn_filter");
		assertTrue(on(ReceivedGiftsExchangeFilters.class));
		// The filter form is ready once its button container holds one button.
		waitFor(() -> ((android.view.ViewGroup) view("linearLayoutGiftsFilterBtnContainer")).getChildCount() == 1);
		phone.type("edit_fliter_input_name", "李四");
		phone.tap("跑车");
		// Name and gift together narrow the details to one gift worth 100.0.
		phone.tap("bnt_filter_sub");
		assertTrue(on(ReceivedGiftsExchangeWithFilter.class));
		waitForText("text_filiter_total_price_num", "100.0");
		assertEquals("1", text("text_filiter_total_num_num"));
		phone.tap("img_btn_filter");
		// An unmatched name gives zero gifts and 0.0 rather than the previous result.
		phone.type("edit_fliter_input_name", "nobody");
		phone.tap("bnt_filter_sub");
		waitForText("text_filiter_total_num_num", "0");
		assertEquals("0.0", text("text_filiter_total_price_num"));
	}

	@Test
	public void job28_soldGoods() {
		open(CreateToLiveActivity.class);
		phone.tap("text_mygoods");
		assertTrue(on(SoldGoodsActivity.class));
		waitFor(() -> rows("list_sold_goods_list") == 2);
		assertEquals("直播课程", text("text_goods_name"));
		// Income shows two decimals, unlike the one-decimal gift totals.
		assertEquals("297.00", text("text_income_num"));
		waitFor(() -> ((android.widget.ImageView) view("img_goods_pic")).getDrawable() != null);
	}
}
