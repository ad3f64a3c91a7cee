/*
 * Shows a filter form for received gifts and hands the chosen filters to the gift list screen. A
 * background thread fetches the gift list, and mHandler passes it to the UI thread, which builds
 * rows of four check boxes, one per gift, tagged with the gift's id. Checking or unchecking a box
 * adds or removes that id in selectedGiftId. On confirm, the sender name, start and end times and
 * the ids joined by commas go into the static filterParam map, and ReceivedGiftsExchangeWithFilter
 * is started; that screen posts the map and then clears it.
 */
package com.example.vhall2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.luofeimm.R;
import com.example.luofeimm.util.DateTimePickDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceivedGiftsExchangeFilters extends Activity {
	
	/**
	 * Request parameter names, used as keys in filterParam; the list screen posts the map with
	 * these keys unchanged.
	 */
	static final class PARAMS {
		static final String NAME = "userName";
		static final String  BEGIN = "beginTime";
		static final String  END = "endTime";
		static final String  ID = "ids";
	}
	
	/**
	 * Keys read from the gift config response: GIFT_LIST_KEY names the list, and the other two are
	 * read from each gift map in it.
	 */
	private static final class KEY{
		static String GIFT_ID = "no";
		static String GIFT_NAME = "title";
		static String GIFT_LIST_KEY = "gifts";
	}
	/**
	 * Shared with ReceivedGiftsExchangeWithFilter, which posts it and then clears it. Confirm only
	 * adds entries and never removes any, so an earlier value stays until that clear.
	 */
	public static Map<String,String> filterParam = new HashMap<String, String>();
	private static String SERVER = HttpBase.SERVER;
	private static final String API_GIFT_CONFIG = "/app/giftPeiZhi";
    private static final int MSG_WHAT_GIFT_LOADED = 1000;

    private LayoutInflater inflater;
	/**
	 * Tags of the checked boxes, in the order they were checked; unchecking removes the first
	 * equal tag.
	 */
	private List<Object> selectedGiftId = new ArrayList<Object>();
	private LinearLayout filterBtnContainer;
	private EditText etSenderName;
	private TextView tvEndTime;
	private TextView tvStartTime;
	private InputMethodManager inputMgn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gifts_filter_setup);
		
		etSenderName = (EditText) findViewById(R.id.edit_fliter_input_name);
		tvStartTime = (TextView) findViewById(R.id.text_filter_time_begin);
		tvEndTime = (TextView) findViewById(R.id.text_filter_time_end);
		if(inflater == null)
			inflater = getLayoutInflater();
		filterBtnContainer = (LinearLayout) findViewById(R.id.linearLayoutGiftsFilterBtnContainer);
		// Returns at once; the check boxes appear only after mHandler handles the loaded message.
		loadGiftConfig();
		
		inputMgn = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// A touch-down anywhere on the scroll view hides the keyboard; returning false leaves the
		// touch to the scroll view, so scrolling still works.
		findViewById(R.id.scrollViewFilters).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) 
					inputMgn.hideSoftInputFromWindow(etSenderName.getWindowToken(), 0);
				return false;
			}
		});
	}
	
	private void loadGiftConfig() {
		new Thread(){
			public void run() {
				Map<String,Object> oData = null;
				try {
					// Any exception leaves oData null, and the message is sent anyway, so the UI
					// thread shows the not-found toast instead of waiting.
					oData = HttpBase.postMap(null, SERVER+API_GIFT_CONFIG);
				}catch(Exception e) {}
				Message msg = mHandler.obtainMessage(MSG_WHAT_GIFT_LOADED);
				msg.obj = oData;
				mHandler.sendMessage(msg);
				
			}
		}.start();
	}
	
	/**
	 * Created while the activity is built on the UI thread, so handleMessage runs there, which
	 * onGiftConfigLoaded needs because it changes views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_WHAT_GIFT_LOADED:
				onGiftConfigLoaded(msg.obj);
				break;
			}
		}
	};
	
	private void onGiftConfigLoaded(Object msgObj) {
		Map<String,List<Map<String,Object>>> giftsConfig;
		if(msgObj != null) {
			giftsConfig = (Map<String, List<Map<String,Object>>>) msgObj;
			List<Map<String,Object>> giftsList = giftsConfig.get(KEY.GIFT_LIST_KEY);
			if(giftsList != null && giftsList.size() > 0) {
				int size = giftsList.size();
				Map<String,Object>gift;
				CheckBox check;
				LinearLayout row = null;
				int colNum;
				// four gift check boxes per row
				for(int i=0; i<size ;i++) {
					gift = giftsList.get(i);
					// For i = 5, colNum is 1 and no new row is made, so the box goes into row i/4
					// = 1, created at i = 4. This works only if the container has no children
					// before the first row.
					colNum = i % 4;
					if(colNum == 0) {
						// With a root, inflate attaches the new view and returns the root, so the
						// new row is found by index instead.
						instantiateViewFromXML(R.layout.checkbox_gifts_filter_container, filterBtnContainer);
						row = (LinearLayout) filterBtnContainer.getChildAt(i/4);
					}
					// Adds one box to the end of the row, which makes it the child at colNum.
					instantiateViewFromXML(R.layout.checkbox_gifts_filter, row);
					// A gift with no title throws at setText and is skipped quietly; by then its
					// box already has its tag and listener.
					try {
						check = (CheckBox) row.getChildAt(colNum);
						check.setTag(gift.get(KEY.GIFT_ID));
						check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if(isChecked) 
									selectedGiftId.add(buttonView.getTag());
								else 
									selectedGiftId.remove(buttonView.getTag());
							}
						});
						check.setText(gift.get(KEY.GIFT_NAME).toString());
					}catch(Exception e) {}
				}
			} else
				msg("未找到！");
		}else
			msg("未找到！");
	}

	public void btnFilterConfirmOnClick(View v) {
		String sendUserName = etSenderName.getText().toString();
		String start = tvStartTime.getText().toString();
		String end = tvEndTime.getText().toString();
		if(!sendUserName.isEmpty()) filterParam.put(PARAMS.NAME, sendUserName);
		if(!start.isEmpty()) filterParam.put(PARAMS.BEGIN,start);
		if(!end.isEmpty()) filterParam.put(PARAMS.END, end);
		// Ids 3 and 7 build "3,7,", and deleting the last character leaves "3,7".
		if(selectedGiftId.size() >0 ) {
			StringBuilder oids = new StringBuilder(500);
			for(Object oid:selectedGiftId) {
				oids.append(oid).append(",");
			}
			if(oids.length()>0) {
				int len = oids.length();
				oids.delete(len-1, len);
				filterParam.put(PARAMS.ID, oids.toString());
			}
		}
		Intent intent = new Intent(this, ReceivedGiftsExchangeWithFilter.class);
		// The started screen is dropped from the history once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	public void onBackThisFinish(View v) {
		finish();
	}

	public void btnStartTimeOnClick(View v) {
		msg("点击");
		DateTimePickDialogUtil timePicker = new DateTimePickDialogUtil(this, "");
		// The clicked view is passed as the target, so it must be a TextView or the cast throws.
		timePicker.dateTimePicKDialog((TextView)v);
	}
	
	/**
	 * Unchecking each box fires its listener, which removes its id from selectedGiftId. The method
	 * does not touch filterParam.
	 */
	public void btnFilterResetOnClick(View v) {
		etSenderName.setText("");
		tvEndTime.setText("");
		tvStartTime.setText("");
		int c = filterBtnContainer.getChildCount();
		LinearLayout ll;
		CheckBox check;
		// Assumes every child of the container is a row LinearLayout that holds only CheckBoxes,
		// as onGiftConfigLoaded builds it.
		for(int i=0; i<c;i++) {
			ll = (LinearLayout) filterBtnContainer.getChildAt(i);
			int columns = ll.getChildCount();
			for(int j=0;j<columns;j++) {
				check = (CheckBox) ll.getChildAt(j);
				check.setChecked(false);
			}
		}
		
	}

	public void btnEndTimeOnClick(View v) {
		DateTimePickDialogUtil timePicker = new DateTimePickDialogUtil(this, "");
		timePicker.dateTimePicKDialog((TextView) v).show();
	}

	public void btnFilterCloseOnClick(View v) {
		finish();
	}

	private void msg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	private View instantiateViewFromXML(int resource, ViewGroup root) {
		return inflater.inflate(resource, root);
	}
}
