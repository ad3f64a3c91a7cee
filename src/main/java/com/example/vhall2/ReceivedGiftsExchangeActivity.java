/*
 * Confirms an exchange of the gifts chosen on ReceivedGiftsActivity. onCreate joins their ids into
 * a comma-separated string, lists the gifts with their value total, and asks the server for a shop
 * name in the background. The confirm button posts the ids from another thread. Both threads send
 * their result map, or null if the request threw JSONException, to mHandler, which dispatches on
 * the message code to onShopNameLoaded or onGiftExchange. The static flag B_GIFT_EXCHANGE is set
 * when an exchange request starts and cleared when its reply is handled, so taps in between only
 * show a toast.
 */
package com.example.vhall2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.luofeimm.R;
import com.example.luofeimm.util.StreamTools;
import com.example.vhall2.ReceivedGiftsActivity.KEY;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ReceivedGiftsExchangeActivity extends Activity {
	private List<Object> giftIds = new ArrayList<Object>();
	private TextView tvShopName;
	private String ids;
	/**
	 * Static, so it outlives a single instance of this activity. onGiftExchange is the only place
	 * that clears it.
	 */
	private static boolean B_GIFT_EXCHANGE = false;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG.WHAT.SHOP_NAME_LOADED:
				onShopNameLoaded(msg.obj);
				break;
			case MSG.WHAT.GIFT_EXCHANGE:
				onGiftExchange(msg.obj);
				break;
			}
		}
	};

	private static final class API {
		static final String SHOP_NAME = "/app/giftExchange";
		static final String EXCHANGE = "/app/giftChangeMoney";
	}

	private static final class MSG {
		static final class WHAT {
			static final int SHOP_NAME_LOADED = 1000;
			static final int GIFT_EXCHANGE = 1001;
		}
	}

	private static final String KEY_SHOP_NAME = "shopName";
	private static final String KEY_EXCHANGE_MSG = "message";
	private static final String KEY_EXCHANGE_STATUS = "status";

	private static final String PARAM_GIFT_ID = "ids";

	private ImageLoader imageLoader;// 通用异步图片加载类
	private DisplayImageOptions options;// 图片显示选项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_details);
		tvShopName = (TextView) findViewById(R.id.text_exchange_to_address);
		// Static field set by ReceivedGiftsActivity.btnExchangeOnClick. If it is null, ids stays
		// null and the list is shown empty.
		List<Map<String, Object>> giftS = ReceivedGiftsActivity.selectedGifts;
		StringBuilder giftIDS = new StringBuilder(100);
		if (giftS != null) {
			Object oid = null;
			for (Map<String, Object> s : giftS) {
				oid = s.get(KEY.DOWNLOAD.GIFT_ID);
				if (oid != null) {
					// Ids 3 and 7 build "3,7," and the trailing comma is then removed, giving
					// "3,7". Gifts without an id are skipped.
					giftIDS.append(oid).append(",");
				}
			}
			if (giftIDS.length() > 0)
				giftIDS.delete(giftIDS.length() - 1, giftIDS.length());
			ids = giftIDS.toString();
		}
		findViewById(R.id.btnExchangeConfirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked and set on the main thread, so a second tap before the reply
						// reaches onGiftExchange only shows a toast.
						if (!B_GIFT_EXCHANGE) {
							B_GIFT_EXCHANGE = true;
							new Thread() {

								@Override
								public void run() {
									Map<String, String> params = new HashMap<String, String>();
									// The joined id string goes out as the ids parameter, and the
									// result map, or null after JSONException, goes back to
									// onGiftExchange.
									params.put(PARAM_GIFT_ID, ids);
									Message msg = mHandler
											.obtainMessage(MSG.WHAT.GIFT_EXCHANGE);
									Map<String, Object> map = null;
									try {
										map = HttpBase.postMap(params,
												HttpBase.SERVER
														+ API.EXCHANGE);
									} catch (JSONException e) {
									}
									msg.obj = map;
									mHandler.sendMessage(msg);
								}

							}.start();
						} else {
							msg("正在兑换。。。");
						}
					}
				});
		// Starts at once, without waiting for the exchange request. Its reply fills the shop name
		// field through onShopNameLoaded.
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> map = null;
				Message msg = mHandler.obtainMessage(MSG.WHAT.SHOP_NAME_LOADED);
				try {
					map = HttpBase.postMap(null, HttpBase.SERVER
							+ API.SHOP_NAME);
				} catch (JSONException e) {
				}
				msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}.start();

		// 图片加载器
		imageLoader = ImageLoader.getInstance();
		getDir(ReceivedGiftsActivity.URI_CACHE_GIFTS_IMAGE, MODE_APPEND);

		// 显示图片的配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.lf_goods_pic_bcg)
				// 在图片下载过程中使用的默认图
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在本地
				.build();

		// Without a selection the list is empty and the total 0.
		initListView(giftS != null ? giftS : new ArrayList<Map<String, Object>>());
	}

	private void onShopNameLoaded(Object oRes) {
		if (oRes != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) oRes;
			Object ob = map.get(KEY_SHOP_NAME);
			if (ob != null) {
				tvShopName.setText(ob.toString());
			}
		}
	}

	private void onGiftExchange(Object oRes) {
		// Cleared before the result is inspected, so every reply, including a failure, lets the
		// button start a new request.
		B_GIFT_EXCHANGE = false;// 恢复按钮状态
		if (oRes != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> exchangeResult = (Map<String, Object>) oRes;
			Object oStatus = exchangeResult.get(KEY_EXCHANGE_STATUS);
			Object oMsg = exchangeResult.get(KEY_EXCHANGE_MSG);
			if (oStatus != null) {
				// The status is parsed from its string form, so a String "200" and an Integer 200
				// both read as 200. Only 200 and 500 close this screen; any other status leaves it
				// open with no message.
				int status = Integer.parseInt(oStatus.toString());
				if (status == 200) {
					Intent intent = new Intent(this,
							ReceivedGiftsExchangeSuccActivity.class);
					// NO_HISTORY keeps the success screen off the back stack once it is left, and
					// finish removes this screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					finish();
				} else if (status == 500) {
					// 失败
					msg(oMsg == null ? "失败请重试" : oMsg.toString());
					finish();
				}
			}
		} else {
			msg("兑换失败");
		}
	}

	/**
	 * Computes the total from the maps rather than from the row views. Count and price are parsed
	 * from their string forms, so count 3 and price 1.5 add 4.5. A gift missing either field adds
	 * nothing.
	 */
	private void initListView(List<Map<String, Object>> gifts) {
		ListView lvGift = (ListView) findViewById(R.id.listViewExchangeGift);
		lvGift.setAdapter(new ItemListAdapter(gifts));
		Object gid;
		Double total = 0d;
		for (Map<String, Object> gift : gifts) {
			gid = gift.get(KEY.DOWNLOAD.GIFT_ID);
			Object oCount = gift.get(KEY.DOWNLOAD.GIFT_COUNT);
			Object oPrice = gift.get(KEY.DOWNLOAD.GIFT_PRICE);
			if (oCount != null && oPrice != null) {
				double count = Double.parseDouble(oCount.toString());
				double price = Double.parseDouble(oPrice.toString());
				total += count * price;
			}
			giftIds.add(gid);
		}
		((TextView) (findViewById(R.id.text_details_total_num)))
				.setText(String.valueOf(StreamTools.formatDouble(total, 2)));
	}

	public void onBackThisFinish(View v) {
		finish();
	}

	private void msg(String text) {
		Toast.makeText(ReceivedGiftsExchangeActivity.this, text,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * ---------------------------------- Private Class
	 * ----------------------------------
	 */

	/**
	 * Item 列表项
	 */
	class ItemListAdapter extends BaseAdapter {

		/**
		 * Rows here are read-only: there are no check flags, and getItem returns the row's image
		 * URL rather than its map.
		 */
		private List<Map<String, Object>> data;
		private List<String> imageUrls;

		/**
		 * Adds one URL per gift, or null when the image name is missing, so getCount equals the
		 * number of gifts.
		 */
		public ItemListAdapter(List<Map<String, Object>> data) {
			this.data = data;
			imageUrls = new ArrayList<String>();
			Object img;
			for (Map<String, Object> item : data) {
				img = item.get(KEY.DOWNLOAD.GIFT_IMG);
				if (img != null) {
					imageUrls.add(ReceivedGiftsActivity.SERVER
							+ ReceivedGiftsActivity.URI_GIFTS_IMAGE + img);
				} else {
					imageUrls.add(null);
				}
			}
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.activity_exchange_details_list, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.img_details_gift_pic);
				holder.goodsName = (TextView) convertView
						.findViewById(R.id.text_details_gift_name);
				holder.goodsPrice = (TextView) convertView
						.findViewById(R.id.text_details_gifts_single_price);
				holder.goodsCount = (TextView) convertView
						.findViewById(R.id.text_details_gifts_allnum);
				holder.goodsTotalPrice = (TextView) convertView
						.findViewById(R.id.text_details_total_price);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 礼物名称、单价、数量、礼物的钱
			Map<String, Object> item = data.get(position);
			Object oName = item.get(KEY.DOWNLOAD.GIFT_NAME);
			Object oPrice = item.get(KEY.DOWNLOAD.GIFT_PRICE);
			Object oCount = item.get(KEY.DOWNLOAD.GIFT_COUNT);
			Double totalPrice = 0.0;
			if (oPrice != null && oCount != null) {
				// The casts need price stored as a Double and count as an Integer; 12.5 and 2 give
				// 25.0.
				totalPrice = (Double) oPrice * (Integer) oCount;
				totalPrice = StreamTools.formatDouble(totalPrice, 2);
			}
			holder.goodsName.setText(oName == null ? "" : oName.toString());
			holder.goodsPrice
					.setText(oPrice == null ? "0" : oPrice.toString());
			holder.goodsCount
					.setText(oCount == null ? "0" : oCount.toString());
			holder.goodsTotalPrice.setText(totalPrice.toString());
			imageLoader.displayImage(imageUrls.get(position), holder.image,
					options);
			return convertView;
		}

	}

	/**
	 * Stored in each row's tag so that recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		public ImageView image;
		public TextView goodsName;
		public TextView goodsPrice;
		public TextView goodsCount;
		public TextView goodsTotalPrice;
	}
}
