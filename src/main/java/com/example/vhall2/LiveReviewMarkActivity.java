package com.example.vhall2;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.luofeimm.R;
import com.example.vhall2.wxshare.ShareUtil;
import com.example.vhall2.wxshare.WXShareEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 直播回放，分享，评论界面
 */
public class LiveReviewMarkActivity extends Activity {
	private ShareUtil wxShare;
	private WXShareEntity share;
	
	private ImageLoader imgLoader;
	/**
	 * imgOptions is never assigned in this class, so bindView passes null to displayImage.
	 */
	private DisplayImageOptions imgOptions;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_replay_live);
		// share is null on every new instance, so the entity with its fixed title and link is
		// built on each onCreate, starting at scene 0.
		if (share == null) {
			share = new WXShareEntity("张三的直播", "点击立即观看", "",
					"http://www.baidu.com", 0);
			wxShare = new ShareUtil(this, share);
		}
		imgLoader=ImageLoader.getInstance();
	}

	public void btnLiveOnShareFriend(View v) {
		// The scene stays 1 after this, since nothing in this class sets it back.
		share.setScene(1);
		wxShare.prepareToShare();
	}

	public void btnLiveOnShareCopy(View v) {
		ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The link copied is the one the entity was built with.
		clipBoard.setText(share.getLink());
		log("链接已复制到你的剪贴板");
	}

	private void log(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	class MySimpleAdpater extends BaseAdapter{
		private List<Map<String,Object>> mData;
		private int mResource;
		private String[] mFrom;
		private int[] mTo;
		private View.OnClickListener[] mListener;
		private int[] eventTargets;
		private LayoutInflater inflater;
		public MySimpleAdpater(Context context,List<Map<String,Object>> data,int layoutResource,String[] from,int[] to,int[] target,View.OnClickListener[] callback){
			this.mData=data;
			this.mResource=layoutResource;
			this.mFrom=from;
			this.mTo=to;
			this.eventTargets=target;
			this.mListener=callback;
			inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * How many items are in the data set represented by this Adapter.
		 * 
		 * @return Count of items.
		 */
		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * Get the data item associated with the specified position in the data
		 * set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the adapter's
		 *            data set.
		 * @return The data at the specified position.
		 */
		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set whose
		 *            row id we want.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids shift whenever the data changes.
			return position;
		}

		/**
		 * Get a View that displays the data at the specified position in the data
		 * set. Reuses convertView when given, otherwise inflates the item layout,
		 * then binds the data to it.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of the
		 *            item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(mResource, parent, false);
			}
			bindView(position, convertView);
			return convertView;
		}

		private void bindView(int position, View view) {
			final Map<String, Object> dataSet = mData.get(position);
			String[] from=mFrom;
			int[] to=mTo;
			int count=to.length;
			// The count comes from to, so from must have at least as many entries as to.
			for (int i = 0; i < count; i++) {
				final View v = view.findViewById(to[i]);
				Object data = dataSet.get(from[i]);
				// A null value becomes "" for text and image views, but a button's tag gets the
				// raw value, which may be null.
				String text = data == null ? "" : data.toString();
				// Button is tested before TextView because Button is a TextView subclass. Swapping
				// the tests would set the button's text instead of its tag.
				if (v instanceof Button) {
					v.setTag(data);
				} else if (v instanceof TextView) {
					((TextView) v).setText(text);
				} else if (v instanceof ImageView) {
					imgLoader.displayImage(text, (ImageView) v, imgOptions);
				} else {
					Log.e("MySimpleAdapter", v.getClass().getName()
							+ "is not a view that can be bounds by this MySimpleAdapter");
				}
			}
			// target and callback pair by index, so eventTargets must be at least as long as
			// callback. Listeners are set on every bind, so recycled rows get them too.
			if(mListener!=null){
				for(int i = 0;i<mListener.length;i++){
					View v = view.findViewById(eventTargets[i]);
					v.setOnClickListener(mListener[i]);
				}
			}
		}
	}
}
