/*
 * Shows a list of gift exchange records and their totals. On creation a background thread posts to
 * the exchange-list endpoint with no parameters, and the result map is passed to the main thread
 * through mHandler as message 1000. onGiftExchangeRecordLoaded binds the rows under "data" to the
 * list and sums each row's count and commission into the two total fields, or shows a toast when
 * there are none. Tapping a row opens the review screen with that row's lcId.
 */
package com.example.vhall2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.luofeimm.R;
import com.example.luofeimm.util.StreamTools;

import java.util.List;
import java.util.Map;

public class ReceivedGiftsRecord extends Activity{

	/**
	 * Created with no looper argument, so it runs on the thread that built the activity; the view
	 * updates in onGiftExchangeRecordLoaded therefore happen on the UI thread even though the
	 * request runs elsewhere.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_WHAT_EXCHANGE_RECORD:
				onGiftExchangeRecordLoaded(msg.obj);
				break;
			}
		}
	};
	
	private TextView tvTotalCount;
	private TextView tvTotalPrice;
	private ListView list;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_record);
		
		tvTotalCount = (TextView)this.findViewById(R.id.text_exchange_gifts_num);
		tvTotalPrice = (TextView)this.findViewById(R.id.text_exchange_money_num);
		list = (ListView)this.findViewById(R.id.listViewGiftsExchangeRecord);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Adapter ladapter = parent.getAdapter();
				// Each item is one row map from the server list as given to the SimpleAdapter; a
				// null or empty map opens nothing.
				Object obj = ladapter.getItem(position);
				if(obj != null){
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)obj;
					if(map.size() > 0){
						Intent i = new Intent(ReceivedGiftsRecord.this,ReceivedGiftsExchangeReviewActivity.class);
						// The value is cast to Integer, so the server must send this key as an
						// Integer; the review activity receives it under the same key.
						Integer lcId = (Integer)map.get(KEY.GIFTS.GIFTS_ID);
						i.putExtra(KEY.GIFTS.GIFTS_ID, lcId);
						startActivity(i);
					}
				}
			}
		});
		
		loadGiftsExchangeRecords();
	}
	
	public void onBackThisFinish(View view){
		this.finish();
	}
	
	private void loadGiftsExchangeRecords() {
		new Thread(){
			@SuppressWarnings("unchecked")
			public void run() {
				Map<String, Object> res = null;
				// Any failure leaves res null, and the null is still posted, so the UI thread
				// still gets a reply and shows the empty-records toast.
				try {
					res = HttpBase.postMap(null, SERVER
							+ API_GIFTS_EXCHANGE_RECORD);
				} catch (Exception e) {
				}
				Message msg = mHandler.obtainMessage(MSG_WHAT_EXCHANGE_RECORD);
				msg.obj = res;
				mHandler.sendMessage(msg);
			};
		}.start();
				
	}
	
	public void onGiftExchangeRecordLoaded(Object obj) {
		if(obj != null){
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)obj;
			List<Map<String, Object>> exchangeList = null;
			if(map != null){
				// Rows are read from the "data" entry of the response.
				exchangeList = (List<Map<String, Object>>)map.get("data");
			}
			
			if(exchangeList != null && exchangeList.size() > 0){
				SimpleAdapter simpleAdapter = new SimpleAdapter(this, exchangeList,
						R.layout.activity_exchange_record_list, new String[] {
								KEY.GIFTS.GIFTS_TIME, KEY.GIFTS.GIFTS_COUNT,
								KEY.GIFTS.GIFTS_COMMISION }, new int[] {
								R.id.text_record_time, R.id.text_record_num_num,
								R.id.text_record_price_num });
				list.setAdapter(simpleAdapter);
				
				// Totals cover every row in the list; for example, rows with counts 2 and 3 and
				// commissions 1.5 and 2 give 5 gifts and 3.5.
				double totalPrice = 0;
				int totalCount = 0;
				for(Map<String, Object> lm : exchangeList){
					Object oc = lm.get(KEY.GIFTS.GIFTS_COUNT);
					Object op = lm.get(KEY.GIFTS.GIFTS_COMMISION);
					int count = 0;
					double price = 0;
					// values may arrive as numbers of another type or as text
					if(oc != null){
						// A count sent as text or as a Double fails the Integer cast and is parsed
						// instead: "3" becomes 3, and 2.7 becomes 2 because the fraction is
						// dropped.
						try {
							count =  (Integer)oc;
						} catch (Exception e1) {
							count = (int)Double.parseDouble(oc.toString());
						}
					}
					if(op != null){
						// A whole-number commission such as Integer 5 fails the Double cast and is
						// parsed to 5.0.
						try {
							price = (Double)op;
						} catch (Exception e2) {
							price = Double.parseDouble(op.toString());
						}
					}
					totalPrice += price;
					totalCount += count;
				}
				tvTotalCount.setText(totalCount + "");
				tvTotalPrice.setText(StreamTools.formatDouble(totalPrice, 2) + "");
				// Returning here skips the toast below, which is reached for a null response, a
				// missing list or an empty one.
				return;
			}
		}
		msg("暂无兑换记录！");
	}
	
	private void msg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private static final int MSG_WHAT_EXCHANGE_RECORD  = 1000;
	
	private static String SERVER = HttpBase.SERVER;
	
	private static final String API_GIFTS_EXCHANGE_RECORD  = "/app/giftExchangeList";
	
	final static class KEY{
		final static class GIFTS{
			final static String GIFTS_COMMISION = "getMoney";
			final static String GIFTS_COUNT = "giftCount";
			final static String GIFTS_TIME = "createTime";
			final static String GIFTS_ID = "lcId";
		}
	}
}
