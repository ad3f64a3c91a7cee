/*
 * Lists received gifts fetched from the server, filtered by the static map that
 * ReceivedGiftsExchangeFilters fills. A background thread posts the map, and mHandler hands the
 * result to the UI thread. There the list is bound, the number of records and the summed count ×
 * price are shown, and the map is cleared so each set of filters is used once. A progress dialog
 * shows from the start of the load until the result arrives.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.luofeimm.R;
import com.example.luofeimm.util.StreamTools;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ReceivedGiftsExchangeWithFilter extends Activity {
	private static String SERVER = HttpBase.SERVER;
	private static final String API_MY_GIFTS = "/app/getGiftInfo";
	private static final int MSG_WHAT_MY_GIFTS_LOADED = 1000;
	private ListView lvGiftList;
	private TextView tvTotalCount;
	private TextView tvTotalPrice;
	private ProgressDialog mProgressDialog;
	/**
	 * Keys read from each gift map in the response's "data" list.
	 */
	private static final class KEY{
		static final class GIFTS{
			static final String TIME = "createTime";
			static final String USER = "userName";
			static final String NAME = "giftName";
			static final String COUNT = "giftCount";
			static final String PRICE = "giftPrice";
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gifts_detials);
		lvGiftList = (ListView) findViewById(R.id.listViewGiftsDetails);
		tvTotalCount = (TextView) findViewById(R.id.text_filiter_total_num_num);
		tvTotalPrice = (TextView) findViewById(R.id.text_filiter_total_price_num);
		mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		mProgressDialog.setMessage("礼物列表加载中，请稍后。。。");
		loadGiftList();
	}
	/*
	 * 从上一个，跳到下一个
	 */
	
	public void btnFilterOpenOnClick(View v) {
		Intent intent = new Intent(this, ReceivedGiftsExchangeFilters.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	
	
	private void loadGiftList() {
		// The shared map itself is posted, not a copy; a non-empty map also changes the dialog
		// text.
		final Map<String,String> params = ReceivedGiftsExchangeFilters.filterParam;
		if(params != null && params.size() > 0 )
			mProgressDialog.setMessage("搜索中，请稍后。。。");
		mProgressDialog.show();
		new Thread() {
			public void run() {
				Map<String, Object> oData = null;
				try {
					oData = HttpBase.postMap(params, SERVER + API_MY_GIFTS);
				} catch (JSONException e) {
				}
				Message msg = mHandler.obtainMessage(MSG_WHAT_MY_GIFTS_LOADED);
				msg.obj = oData;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void onMyGiftsLoaded(Object obj) {
		mProgressDialog.dismiss();
		try { 
			// Clearing here means the next load without new filters fetches the full list.
			ReceivedGiftsExchangeFilters.filterParam.clear();// 清空过滤条件
		}catch(Exception e) {}
		if(lvGiftList != null && obj != null) {
			Map<String, Object> response = (Map<String, Object>) obj;
			Object olData = null;
			if(response != null)
				olData = response.get("data");
			if(olData != null) {
				List<Map<String, Object>> data = (List<Map<String, Object>>) olData;
				double total = 0;
				Object oCount, oPrice;
				int count;
				double price;
				// The total is count times price. A missing or unparseable value counts as 0. The
				// count must be integer text: "3" works, "3.0" gives 0.
				for(Map<String, Object> gift:data) {
					count = 0; price = 0;
					oCount = gift.get(KEY.GIFTS.COUNT);
					oPrice = gift.get(KEY.GIFTS.PRICE);
					try{count = Integer.parseInt(oCount.toString());}catch(Exception e) {}
					try{price = Double.parseDouble(oPrice.toString());}catch(Exception e) {}
					total += count * price;
				}
				// Shows how many records there are, not the sum of their giftCount values.
				tvTotalCount.setText(""+data.size());
				tvTotalPrice.setText(""+StreamTools.formatDouble(total, 2));
				// Each row binds time, user, gift name and count; price feeds only the total.
				SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.activity_gifts_detials_list, new String[] {KEY.GIFTS.TIME, KEY.GIFTS.USER, KEY.GIFTS.NAME, KEY.GIFTS.COUNT}, 
						new int[] { R.id.text_filter_time_date, R.id.text_filter_name_name, R.id.text_filter_gift_name_name,R.id.text_filter_gift_num_num});
				lvGiftList.setAdapter(adapter);
			} else {
				tvTotalCount.setText("0");
				tvTotalPrice.setText("0");
			}
		}else {
			Toast.makeText(this, "加载失败,请退出重试.", Toast.LENGTH_SHORT).show();
			tvTotalCount.setText("0");
			tvTotalPrice.setText("0");
		}
		
	}
	
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_MY_GIFTS_LOADED:onMyGiftsLoaded(msg.obj);break;
			}
			
		};
	};
	
	public void onBackThisFinish(View v) {
    	finish();
    }
}
