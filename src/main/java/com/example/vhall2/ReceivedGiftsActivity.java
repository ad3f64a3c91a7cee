/*
 * Shows the gifts the user has received as a checkable list, totals the value of the checked rows
 * and hands the chosen rows to the exchange screen. onCreate configures the shared ImageLoader and
 * then calls loadGiftList. Its background thread posts the server's list back through mHandler to
 * onGiftsLoaded, which builds the ItemListAdapter. The adapter keeps one check flag per row in
 * mChecked. The row checkboxes and the select-all box all route clicks to onClick, which
 * recomputes the total from those flags. btnExchangeOnClick copies the checked maps into the
 * static selectedGifts before starting ReceivedGiftsExchangeActivity, which reads that field.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.luofeimm.R;
import com.example.luofeimm.util.StreamTools;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ReceivedGiftsActivity extends Activity implements View.OnClickListener {
	private static final int MSG_WHAT_GIFTS_LIST_LOADED = 1000;
	List<Map<String, Object>> data = null;
	/**
	 * Written by btnExchangeOnClick just before ReceivedGiftsExchangeActivity starts, and read in
	 * that activity's onCreate, so it must be set first. It holds the same map objects as data, in
	 * reverse row order.
	 */
	public static List<Map<String, Object>> selectedGifts = null;// 选中的礼物
	private ListView giftList;
	private ItemListAdapter itemAdapter;
	private ProgressDialog mProgressDialog;
	private TextView tvTotal;
	private CheckBox cbToggleAll;
	private static final String API_LOAD_GIFTS = "/app/giftList";
	// 图片缓存路径
	static final String URI_CACHE_GIFTS_IMAGE = "giftImage";
	static String SERVER = HttpBase.SERVER;
	static final String URI_GIFTS_IMAGE = "/resource/zblwImage/";

	/** Constant */
	static final class KEY {
		/**
		 * Field names of each gift map returned by the list request. The exchange screen imports
		 * these too, to read ids, prices and counts from selectedGifts.
		 */
		static final class DOWNLOAD {
			static final String GIFT_NAME = "gtit";
			static final String GIFT_PRICE = "gpri";
			static final String GIFT_COUNT = "gcou";
			static final String GIFT_IMG = "gimg";
			static final String GIFT_ID = "gid";
		}

		static final class UPLOAD {
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_GIFTS_LIST_LOADED:
				// arg1 is -1 only when the request threw JSONException. onGiftsLoaded still runs
				// after the toast, so the progress dialog goes away.
				if (msg.arg1 == -1)
					msg("加载失败,请退出重试.");
				onGiftsLoaded(msg.obj);
				break;
			}
		}
	};

	private ImageLoader imageLoader;// 通用异步图片加载类
	private DisplayImageOptions options;// 图片显示选项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_received_gifts);
		cbToggleAll = (CheckBox) findViewById(R.id.check_all);
		cbToggleAll.setOnClickListener(this);
		tvTotal = (TextView) findViewById(R.id.text_total_num);

		mProgressDialog = new ProgressDialog(ReceivedGiftsActivity.this,
				AlertDialog.THEME_HOLO_LIGHT);
		mProgressDialog.setMessage("礼物列表加载中，请稍后 。。。");

		// 图片加载器
		imageLoader = ImageLoader.getInstance();
		// getDir creates this private directory if it is absent, and UnlimitedDiskCache below
		// stores downloaded gift images there.
		File cacheDir = getDir(URI_CACHE_GIFTS_IMAGE, MODE_APPEND);
		int memoryCacheSize = 1024 * 1024 * 2;// 2MB 内存缓存大小
		int diskCacheSize = 1024 * 1024 * 50;// 50MB 文件缓存大小
		int timeout = 5 * 1000;// 5秒超时
		int timeout2 = 30 * 1000;// 30秒超时
		// LIFO processing makes the most recently bound rows, usually the ones just scrolled into
		// view, load before older queued requests. At most three downloads run at once.
		// BaseImageDownloader gets a 5 s connect timeout and a 30 s read timeout.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				this).memoryCacheExtraOptions(480, 800) // 缓存文件的最大长宽
				.threadPoolSize(3) // 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 2) // 设置当前线程的优先级
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(memoryCacheSize)// 内存缓存的最大值
				.diskCacheSize(diskCacheSize)// 硬盘缓存的最大值
				.tasksProcessingOrder(QueueProcessingType.LIFO)// 设置加载显示图片队列进程//LIFO后进先出
				.diskCache(new UnlimitedDiskCache(cacheDir))// 自定义缓存路径
				.imageDownloader(
						new BaseImageDownloader(this, timeout, timeout2));
		config.writeDebugLogs();
		// Initialize ImageLoader with configuration.
		imageLoader.init(config.build());

		// 显示图片的配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.lf_goods_pic_bcg)
				// 在图片下载过程中使用的默认图
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在本地
				.build();

		// Called last because the loader and display options must exist before the adapter's
		// getView can run.
		loadGiftList();
	}

	public void onBackThisFinish(View v){
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Handles clicks from the select-all box and from every row checkbox, which getView
		// registers. A row's CompoundButton toggles its state before this click callback runs,
		// which fires the row's OnCheckedChangeListener and updates mChecked, so the flags read
		// below are already current.
		boolean checked = cbToggleAll.isChecked();
		int count = giftList == null ? 0 : giftList.getCount();
		if (v == cbToggleAll && giftList != null) {
			// Only visible rows exist as child views. Rows off screen take their state from
			// mChecked the next time getView binds them.
			int childCount = giftList.getChildCount();
			int i = count;
			while (i-- > 0) {
				itemAdapter.toggleAllCheckState(checked);
			}
			i = childCount;
			while (i-- > 0) {
				View child = giftList.getChildAt(i);
				if (child != null) {
					CheckBox cb = (CheckBox) child
							.findViewById(R.id.img_btn_check);
					cb.setChecked(checked);
				}
			}
		}
		// For a row click, the select-all box follows the flags: with 4 rows, 3 checked clears it
		// and 4 checked sets it.
		if (v != cbToggleAll) {
			// 同步选中状态
			int checkedCount = itemAdapter.getCheckedCount();
			if (checkedCount < count)
				cbToggleAll.setChecked(false);
			else if (checkedCount == count)
				cbToggleAll.setChecked(true);
		}
		// Sums price times count over checked rows only, so rows (2.5, 4, checked) and (1.0, 3,
		// unchecked) give 10.0. The casts need price stored as a Double and count as an Integer.
		double totalPrice = 0;
		for (int i = 0; i < count; i++) {
			Map<String, Object> item = (Map<String, Object>) itemAdapter
					.getItem(i);
			Object op = null, oc = null;
			double price = 0;
			int gCount = 0;
			if (item != null) {
				op = item.get(KEY.DOWNLOAD.GIFT_PRICE);
				oc = item.get(KEY.DOWNLOAD.GIFT_COUNT);
				// A missing value counts as 0, as in the row.
				if (op != null && oc != null) {
					price = (Double) op;
					gCount = (Integer) oc;
				}
			}
			if (itemAdapter.getChecked(i)) {
				totalPrice += (gCount * price);
			}

		}
		tvTotal.setText("" + StreamTools.formatDouble(totalPrice, 2));
	}

	/**
	 * Fetches the list off the main thread and always posts a message, carrying null and arg1 -1
	 * when the request throws JSONException, so the dialog is still dismissed.
	 */
	private void loadGiftList() {
		mProgressDialog.show();
		new Thread() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(MSG_WHAT_GIFTS_LIST_LOADED);
				List<Map<String, Object>> list = null;
				try {
					// Runs off the main thread, so the result reaches the views only through the
					// handler message.
					list = HttpBase.postList(null, SERVER + API_LOAD_GIFTS);
				} catch (JSONException e) {
					msg.arg1 = -1;
				}
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void msg(String msg) {
		Toast.makeText(ReceivedGiftsActivity.this, msg, Toast.LENGTH_SHORT)
				.show();
	}

	public void btnReceivedGiftsRecordOnClick(View v) {
		Intent intent = new Intent(this, ReceivedGiftsRecord.class);
		startActivity(intent);
	}

	public void btnReceivedGiftsOnClick(View v) {
		Intent intent = new Intent(this, ReceivedGiftsExchangeWithFilter.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	public void btnExchangeOnClick(View v) {
		// giftList is set once the load message arrives, but data only when that message carried a
		// list, so before then the button does nothing.
		if (giftList == null || data == null) {
			return;// 不可用
		}
		int num = giftList.getCount();
		if (num <= 0) {
			msg("没有可用礼物！");
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		boolean isSelected;
		// Walks rows from last to first, so with rows 0 and 2 of 3 checked the list becomes [row
		// 2, row 0]. Positions match data because the adapter wraps this same list.
		while (num-- > 0) {
			isSelected = false;// 没有被选中
			if (itemAdapter != null) {
				isSelected = itemAdapter.getChecked(num);
				if (isSelected) {
					Map<String, Object> s = data.get(num);
					if (s != null) {
						list.add(s);
					}
				}
			}
		}
		// 跳转到Exchange并传入要提交的数据
		if (list.size() > 0) {
			// put data
			selectedGifts = list;
			// With nothing checked, no screen opens. NO_HISTORY keeps the exchange screen off the
			// back stack once the user leaves it.
			Intent intent = new Intent(this, ReceivedGiftsExchangeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	private void onGiftsLoaded(Object arg) {
		mProgressDialog.dismiss();
		// Looked up here rather than in onCreate. onClick and btnExchangeOnClick treat a null
		// giftList as not loaded yet.
		giftList = (ListView) findViewById(R.id.list_received_gifts);
		try {
			// A null result from a failed request leaves data unchanged and sets no adapter, so
			// the list stays empty.
			if (arg != null) {
				data = (List<Map<String, Object>>) arg;
			}
		} catch (Exception e) {
		}
		if (data != null) {
			itemAdapter = new ItemListAdapter(data);
			giftList.setAdapter(itemAdapter);
		}
	}

	/**
	 * ---------
	 * 
	 * Adapter
	 * 
	 * ---------
	 */
	class ViewHolder {
		public TextView giftName;
		public TextView giftPrice;
		public TextView giftCount;
		public TextView giftIncome;
		public ImageView image;
		public CheckBox giftCheck;
	}

	/**
	 * mChecked and imageUrls are each sized by the constructor to one entry per gift in data, so
	 * one position indexes all three lists.
	 */
	class ItemListAdapter extends BaseAdapter {

		private List<Map<String, Object>> data;
		private List<String> imageUrls;
		private List<Boolean> mChecked; // checked

		public ItemListAdapter(List<Map<String, Object>> data) {
			this.data = data;
			mChecked = new ArrayList<Boolean>();
			imageUrls = new ArrayList<String>();
			Object img;
			for (Map<String, Object> item : data) {
				img = item.get(KEY.DOWNLOAD.GIFT_IMG);
				mChecked.add(false);// unchecked
				if (img != null) {
					// URLs are built once up front. A missing image name stores null, which the
					// display options show as the empty-URI icon.
					imageUrls.add(SERVER + URI_GIFTS_IMAGE + img);
				} else {
					imageUrls.add(null);
				}
			}
		}

		/**
		 * 全选or取消全选
		 * 
		 * @param status
		 */
		public void toggleAllCheckState(boolean status) {
			int count = mChecked.size();
			while (count-- > 0) {
				mChecked.set(count, status);
			}
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		public boolean getChecked(int position) {
			return mChecked.get(position);
		}

		public int getCheckedCount() {
			int count = 0;
			for (Boolean b : mChecked) {
				count += b ? 1 : 0;
			}
			return count;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.activity_received_gifts_list_item, parent,
						false);
				holder = new ViewHolder();
				holder.giftCheck = (CheckBox) convertView
						.findViewById(R.id.img_btn_check);
				holder.image = (ImageView) convertView
						.findViewById(R.id.img_received_gift_pic);
				holder.giftName = (TextView) convertView
						.findViewById(R.id.text_received_gift_name);
				holder.giftPrice = (TextView) convertView
						.findViewById(R.id.text_received_gifts_single_price);
				holder.giftCount = (TextView) convertView
						.findViewById(R.id.text_received_gifts_allnum);
				holder.giftIncome = (TextView) convertView
						.findViewById(R.id.text_gifts_total_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 礼物名称、单价、数量、礼物的钱
			Map<String, Object> item = data.get(position);
			Object oName = item.get(KEY.DOWNLOAD.GIFT_NAME);
			Object oPrice = item.get(KEY.DOWNLOAD.GIFT_PRICE);
			Object oCount = item.get(KEY.DOWNLOAD.GIFT_COUNT);
			// Views are recycled, so each bind replaces the listener with one that captures this
			// position. Setting it before setChecked below means the checked change writes this
			// row's flag, not the flag of the row the view showed before.
			final int p = position;

			// checkbox add event
			holder.giftCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							// 记录选中状态
							mChecked.set(p, isChecked);
						}
					});
			holder.giftCheck.setOnClickListener(ReceivedGiftsActivity.this);

			Double all = 0.0;
			if (oPrice != null && oCount != null) {
				// Row income is price times count, e.g. 12.5 × 2 = 25.0, formatted to two digits.
				// A missing field leaves it at 0.0.
				all = (Double) oPrice * (Integer) oCount;
				all = StreamTools.formatDouble(all, 2);
			}

			holder.giftCheck.setChecked(mChecked.get(position));
			holder.giftName.setText(oName == null ? "" : oName.toString());
			holder.giftPrice
					.setText(oPrice == null ? "0" : oPrice.toString());
			holder.giftCount
					.setText(oCount == null ? "0" : oCount.toString());
			holder.giftIncome.setText(all.toString());

			imageLoader.displayImage(imageUrls.get(position), holder.image,
					options);

			return convertView;
		}

	}
}
