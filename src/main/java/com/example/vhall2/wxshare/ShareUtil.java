/*
 * Shares a web page link with a title, description and square thumbnail through the IWXAPI of the
 * com.tencent.mm SDK. prepareToShare either downloads the entity's image on a new thread, whose
 * result comes back through the Handler, or goes straight to sendWXShareRequest, which then falls
 * back to the launcher icon. The Context is held weakly, and it is needed only for that fallback.
 */
package com.example.vhall2.wxshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.example.httpbase.HttpImage;
import com.example.luofeimm.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

public class ShareUtil {

	private IWXAPI mWxapi;//微信api
	private WXShareEntity entity;
	private WeakReference<Context> contextRef;

	private static final int MSG_ARG1_IMG_LOADED = 1000;

	/**
	 * Dispatches on arg1, so the image loader's reply must carry MSG_ARG1_IMG_LOADED in arg1 and
	 * the bitmap in obj; a null obj falls back to the icon.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1) {
			case MSG_ARG1_IMG_LOADED:
				sendWXShareRequest(msg.obj);
				break;
			}
		}
	};

	@SuppressWarnings("unused")
	private ShareUtil() {}

	public ShareUtil(Context context, WXShareEntity entity) {
		this.entity = entity;
		contextRef = new WeakReference<Context>(context);
		mWxapi = WXAPIFactory.createWXAPI(context, null);
		mWxapi.registerApp("YOUR_WX_APP_ID");
	}

	public void prepareToShare() {
		if (entity != null) {
			// Any URL that contains "http" anywhere is downloaded; all others use the icon at
			// once.
			if (entity.getImgUrl().indexOf("http") > -1) {
				new Thread(new HttpImage(mHandler, entity.getImgUrl(), MSG_ARG1_IMG_LOADED)).start();
			} else {
				sendWXShareRequest(null);
			}
		}
	}

	private void sendWXShareRequest(Object oBmp) {
		Bitmap bmp = null;
		if (oBmp == null) {
			Context refContext = contextRef.get();
			// If the Context has been collected, the share is silently dropped.
			if (refContext == null) {
				return;
			} else {
				bmp = BitmapFactory.decodeResource(refContext.getResources(), R.drawable.ic_launcher);
			}
		} else {
			bmp = (Bitmap)oBmp;
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = entity.getLink();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = entity.getTitle();			//设置标题
		msg.description = entity.getDesc();		//设置描述
		msg.setThumbImage(resizeImage(bmp, 150));

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		//0 发送给朋友；1 发送到朋友圈
		req.scene = entity.getScene() == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		mWxapi.sendReq(req);
	}

	/**
	 * 将bitmap缩放并居中裁剪为size×size的正方形; 宽高均不超过size时原样返回
	 * @param bitmap 要改变大小的图片
	 * @param size 新大小
	 * @return 调整后的图片
	 */
	private static Bitmap resizeImage(Bitmap bitmap, final int size) {
		Bitmap  bmp2 = null;
		if (bitmap == null) {
			bmp2 = null;
		} else {
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			// E.g. 300x200 with size 150: scv = 300*150/200 = 225, scaled to 225x150, bx = 37, by
			// = 0, giving a 150x150 crop from x 37. A 200x100 image with size 150 is scaled up to
			// 300x150 before the crop.
			if (w > size || h > size) {
				int scx = Math.max(w, h);
				int scn = Math.min(w, h);
				int scv = (scx * size) / scn;
				int scw = w > h ? scv : size;
				int sch = w > h ? size : scv;
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scw, sch, true);
				int bx = (scw - size) / 2;
				int by = (sch - size) / 2;
				bmp2 = Bitmap.createBitmap(scaled, bx, by, size, size);
				// The source bitmap passed in is never recycled here; only the intermediate scaled
				// copy is.
				scaled.recycle();
			} else {
				bmp2 = bitmap;
			}
		}
		return bmp2;
	}
}
