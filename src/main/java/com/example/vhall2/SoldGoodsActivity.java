/*
 * Shows a list of sold goods fetched from the server, each row with a name, price, count, income
 * and a thumbnail. onCreate sets up the shared image loader and its display options, then
 * loadMySoldGoods fetches the list on a background thread. It hands the list to mHandler, which
 * calls onGoodsLoaded on the UI thread to attach an ItemListAdapter. The adapter builds each row
 * from the reply map and loads the picture through imageLoader with those options, so the loader
 * must be set up before any row is drawn.
 */
package com.example.vhall2;

import android.app.Activity;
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
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SoldGoodsActivity extends Activity {
	
	private static final String SERVER = HttpBase.SERVER;
	/**
	 * Images come from the same host as the API; the image path is appended per item.
	 */
	private static final String SERVER_IMG = HttpBase.SERVER;
	private static final String API_SOLD_GOODS = "/app/goodsList";
	private static final String URI_GOODS_IMAGE = "/lfRes/weisiteImage/";
	/**
	 * Name of the private app directory used as the disk cache for thumbnails.
	 */
	private static final String URI_CACHE_GOODS_IMAGE = "goodsImage";
	/**
	 * Tag that mHandler uses to route the fetched list to onGoodsLoaded.
	 */
	private static final int MSG_WHAT_LOAD_GOODS = 1000;
	
	/**
	 * Groups the reply-map keys that each goods entry is read by.
	 */
	private static final class KEY {
		
		static final class DOWNLOAD {
			
			static final class GOODS {
				
				static final String GOODS_NAME = "gsTitle";
				static final String GOODS_IMG = "gsSmallImg";
				static final String GOODS_PRICE = "payTotal";
				static final String GOODS_COUNT = "goodsCount";
				static final String GOODS_INCOME = "";
			}
		}
	}
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_WHAT_LOAD_GOODS:
				onGoodsLoaded(msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_sold);
		
		imageLoader = ImageLoader.getInstance();
		// getDir creates the directory if needed, so the disk cache always has a folder.
		File cacheDir = getDir(URI_CACHE_GOODS_IMAGE,Activity.MODE_APPEND);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		  .memoryCacheExtraOptions(480, 800) // max width, max height，即保存的每个缓存文件的最大长宽
		  .threadPoolSize(3)//线程池内加载的数量
		  .threadPriority(Thread.NORM_PRIORITY - 2)
		  .denyCacheImageMultipleSizesInMemory()
		  .diskCacheFileNameGenerator(new Md5FileNameGenerator())//将保存的时候的URI名称用MD5 加密
		  .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
		  .memoryCacheSize(2 * 1024 * 1024)// 内存缓存的最大值
		  .diskCacheSize(50 * 1024 * 1024) // SD卡缓存的最大值
		  .tasksProcessingOrder(QueueProcessingType.LIFO)
		  .diskCache(new UnlimitedDiskCache(cacheDir))// 自定义缓存路径
		  .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
		  .writeDebugLogs() // Remove for release app
		  .build();//开始构建
		// Configures the global ImageLoader singleton; displayImage needs this done before any
		// adapter row is drawn.
		imageLoader.init(config);
		
		// Holds the placeholder and caching rules passed to every displayImage call in getView.
		options = new DisplayImageOptions.Builder()
		    .showImageOnLoading(R.drawable.lf_goods_pic_bcg) //设置图片在下载期间显示的图片
		    .showImageForEmptyUri(R.drawable.ic_launcher)//设置图片Uri为空或是错误的时候显示的图片
		    .showImageOnFail(R.drawable.ic_launcher)  //设置图片加载/解码过程中错误时候显示的图片
		    .cacheInMemory(true)//设置下载的图片是否缓存在内存中
		    .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
		    .build();//构建完成
		
		loadMySoldGoods();
	}
	
	/**
	 * Shows a loading toast, then fetches on a new thread so the network call stays off the UI
	 * thread. A null result sends no message, so the list stays empty and the toast is the only
	 * feedback.
	 */
	private void loadMySoldGoods() {
		msg("加载中。。。");
		new Thread() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void run() {
				// The TypeToken keeps the generic type so the reply is parsed into a list of
				// string-keyed maps.
				Type type = new TypeToken<List<Map<String, Object>>>() {}.getType();
				Object result = HttpBase.post(null, SERVER + API_SOLD_GOODS, type);
				if(result!=null) {
					List<Map<String, Object>> goodsList = 
							(List<Map<String, Object>>)result;
					Message msg = mHandler.obtainMessage(MSG_WHAT_LOAD_GOODS);
					msg.obj = goodsList;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	public void onBackThisFinish(View v) {
		finish();
	}
	
	/**
	 * Runs on the UI thread via mHandler; a null list leaves the ListView without an adapter.
	 */
	private void onGoodsLoaded(Object goods) {
		ListView listGoods = (ListView) this.findViewById(R.id.list_sold_goods_list);
		if(goods!=null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>)goods;
			listGoods.setAdapter(new ItemListAdapter(list));
		}
	}
	
	class ItemListAdapter extends BaseAdapter {
		private List<Map<String, Object>> data;
		private List<String> imageUrls;
		
		/**
		 * Builds imageUrls in the same order as data, one entry per item, so positions match. For
		 * example a gsSmallImg of "a.jpg" becomes SERVER + "/lfRes/weisiteImage/a.jpg"; a missing
		 * image adds null.
		 */
		public ItemListAdapter(List<Map<String, Object>> data) {
			this.data = data;
			imageUrls = new ArrayList<String>();
			for(Map<String, Object> _data : data) {
				Object img = _data.get(KEY.DOWNLOAD.GOODS.GOODS_IMG);
				if(img!=null) {
					imageUrls.add(SERVER_IMG + URI_GOODS_IMAGE + img);
				} else {
					imageUrls.add(null);
				}
			}
		}

		@Override
		public int getCount() {
			// Equals data.size(), since the constructor adds exactly one URL per entry.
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
		
		/**
		 * Reuses recycled rows: the ViewHolder stored as the tag saves repeated findViewById
		 * calls, and every field is reset so no old row's values remain.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.lf_goods_sold_list_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.img_goods_pic);
				holder.goodsName = (TextView) convertView
						.findViewById(R.id.text_goods_name);
				holder.goodsPrice = (TextView) convertView
						.findViewById(R.id.text_price_num);
				holder.goodsCount = (TextView) convertView
						.findViewById(R.id.text_sold_num);
				holder.goodsIncome = (TextView) convertView
						.findViewById(R.id.text_income_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> _data = data.get(position);
			Object oName = _data.get(KEY.DOWNLOAD.GOODS.GOODS_NAME);
			Object oPrice = _data.get(KEY.DOWNLOAD.GOODS.GOODS_PRICE);
			Object oCount = _data.get(KEY.DOWNLOAD.GOODS.GOODS_COUNT);
			Object oIncome = _data.get(KEY.DOWNLOAD.GOODS.GOODS_INCOME);
			// Missing values fall back to "" for the name and "0" for the numbers.
			holder.goodsName.setText(oName==null ? "" : oName.toString());
			holder.goodsPrice.setText(oPrice==null ? "0" : oPrice.toString());
			holder.goodsCount.setText(oCount==null ? "0" : oCount.toString());
			holder.goodsIncome.setText(oIncome==null ? "0" : oIncome.toString());
			
			// A null URL makes the loader show the empty-URI drawable set in options.
			imageLoader.displayImage(imageUrls.get(position), holder.image, options);
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches one row's child views so getView can refill a recycled row directly.
	 */
	class ViewHolder {
		public ImageView image;
		public TextView goodsName;
		public TextView goodsPrice;
		public TextView goodsCount;
		public TextView goodsIncome;
	}
	
	private void msg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
