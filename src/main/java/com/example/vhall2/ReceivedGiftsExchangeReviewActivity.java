/*
 * Shows the gifts in one exchange record. The record id comes from the "lcId" intent extra and is
 * posted to the server on a background thread. mHandler then delivers the response on the UI
 * thread, where the "data" list fills a ListView and the count × price of all entries is summed
 * into the total view. Each row shows name, unit price, count, line total and an image loaded
 * through the shared ImageLoader.
 */
package com.example.vhall2;

import android.app.Activity;
import android.content.Context;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceivedGiftsExchangeReviewActivity extends Activity {
	
	/**
	 * Keys read from each entry of the response's "data" list.
	 */
	private static final class KEY{
		static final class DOWNLOAD{
			static final String GIFT_NAME = "giftName";
			static final String GIFT_PRICE = "giftPrice";
			static final String GIFT_IMG = "giftImg";
			static final String GIFT_COUNT = "giftCount";
		}
	}
	private static String SERVER = HttpBase.SERVER;
	private static final String  API_GIFTS_EXCHANGE_RECORD = "/app/giftExchangeBylcId";
    private static final int MSG_WHAT_GIFTS_EXCHANGE_RECORD_LOADED = 1000;
    private static final String PARAM_NAME_GIFTS_EXCHANGE_RECORD = "lcId";
    
    private TextView tvTotalPrice;
    private ListView list;
    private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_details_review);
		tvTotalPrice = (TextView) findViewById(R.id.text_details_total_num);
		list = (ListView) findViewById(R.id.listViewExchangeGift);
		imageLoader = ImageLoader.getInstance();
		getDir("giftImage",Context.MODE_APPEND);
		// Entries with a null image URL show the launcher icon; failed loads show it too, and a
		// placeholder shows while loading.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.lf_goods_pic_bcg)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).build();
		// With no extra, the id is 0 and is still posted.
		int logId = getIntent().getIntExtra(PARAM_NAME_GIFTS_EXCHANGE_RECORD, 0);
		loadGiftExchangeRecords(logId);
	}
	
	private void loadGiftExchangeRecords(final Integer logId) {
		new Thread() {
			public void run() {
				Map<String,String> params = new HashMap<String, String>();
				params.put(PARAM_NAME_GIFTS_EXCHANGE_RECORD, logId.toString());
				Map<String, Object> oData = null;
				try {
					oData = HttpBase.postMap(params,SERVER + API_GIFTS_EXCHANGE_RECORD);
				} catch (Exception e) {
				}
				// oData is null if the post threw, which leads to the no-records toast.
				Message msg = mHandler.obtainMessage(MSG_WHAT_GIFTS_EXCHANGE_RECORD_LOADED);
						msg.obj = oData;
						mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Created on the UI thread with the activity, so onGiftExchangeRecordLoaded runs where it may
	 * change views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_GIFTS_EXCHANGE_RECORD_LOADED:
				onGiftExchangeRecordLoaded(msg.obj);
				break;
			}
		};
	};
	
	public void onGiftExchangeRecordLoaded(Object msgObj) {
		if (msgObj != null) {
			Map<String, List<Map<String, Object>>> response = (Map<String, List<Map<String, Object>>>) msgObj;
			List<Map<String, Object>> result = null;
			if (response != null)
				result = response.get("data");
			if (result != null && result.size() > 0) {
				ItemListAdapter adapter = new ItemListAdapter(result);
				list.setAdapter(adapter);
				Object op,oc;
				double totalPrice = 0;
				double p;
				int c;
				// Price takes the cast when the value is a boxed Double and otherwise parses its
				// text. Count takes the cast for a boxed Integer and otherwise parses as a double
				// and truncates, so "2.9" counts as 2. Entries 1.5 × 2 and 3 × 1 give a total of
				// 6.0.
				for(Map<String, Object> m:result) {
					p = 0; c = 0;
					op = m.get(KEY.DOWNLOAD.GIFT_PRICE);
					oc = m.get(KEY.DOWNLOAD.GIFT_COUNT);
					if(op != null) {
						try{
							p = (double) op;
						}catch(Exception e) {
							p = Double.parseDouble(op.toString());
						}
					}
					if(oc != null){
						try{ c = (int) oc;
						}catch(Exception e) {
							c = (int) Double.parseDouble(oc.toString());
						}
					}
					totalPrice += (c*p);
				}
				// The sum is rounded to two decimals only for display.
				tvTotalPrice.setText(""+StreamTools.formatDouble(totalPrice,2));
			} else
				msg("没有兑换记录");
		} else
			msg("没有兑换记录");
	}
	
	private void msg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void onBackThisFinish(View v) {
		finish();
	}

	/**
	 * Builds imageUrls in step with data, one entry each, so getCount and getItem index both lists
	 * the same way.
	 */
	class ItemListAdapter extends BaseAdapter {
		private List<String> imageUrls;
		private List<Map<String,Object>> data;
		public ItemListAdapter(List<Map<String,Object>> data) {
			this.data = data;
			imageUrls = new ArrayList<String>();
			Object oImg;
			for(Map<String,Object> map:data) {
				oImg = map.get(KEY.DOWNLOAD.GIFT_IMG); 
				if(oImg != null)
					imageUrls.add(ReceivedGiftsActivity.SERVER+"/resource/zblwImage/"+ oImg);
				else 
					imageUrls.add(null);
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
			// Recycled rows reuse the ViewHolder kept in the view's tag instead of searching for
			// views again.
			if (convertView == null) {
				//带有条目布局的视图对象
				convertView = getLayoutInflater().inflate(R.layout.activity_exchange_details_list, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.img_details_gift_pic);
				holder.goodsName = (TextView) convertView.findViewById(R.id.text_details_gift_name);
				holder.goodsPrice = (TextView) convertView.findViewById(R.id.text_details_gifts_single_price);
				holder.goodsCount = (TextView) convertView.findViewById(R.id.text_details_gifts_allnum);
				holder.goodsTotalPrice = (TextView) convertView.findViewById(R.id.text_details_total_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> _data = data.get(position);
			Object oName = _data.get(KEY.DOWNLOAD.GIFT_NAME);
			Object oPrice = _data.get(KEY.DOWNLOAD.GIFT_PRICE);
			Object oCount = _data.get(KEY.DOWNLOAD.GIFT_COUNT);
			// "2.5" × "4" gives 10.0; if either value is missing, the row shows 0.0.
			Double totalPrice = Double.valueOf(0);
			if(oPrice != null && oCount != null)
				totalPrice = StreamTools.formatDouble(Double.parseDouble(oPrice.toString()) * Double.parseDouble(oCount.toString()), 2);
			holder.goodsName.setText(oName==null?"":oName.toString());
			holder.goodsPrice.setText(oPrice==null?"0":oPrice.toString());
			holder.goodsCount.setText(oCount==null?"0":oCount.toString());
			holder.goodsTotalPrice.setText(totalPrice.toString());
			imageLoader.displayImage(imageUrls.get(position), holder.image, options);
			return convertView;
		}
	}
	
	class ViewHolder {
		public ImageView image; 
		public TextView goodsName;
		public TextView goodsPrice;
		public TextView goodsCount;
		public TextView goodsTotalPrice;
	}
}
