/*
 * Downloads the resource at a URL and posts either a decoded Bitmap or the open InputStream to a
 * Handler, with arg1 set to the caller's tag. kflag is cleared only after success, so running the
 * same instance again afterwards does nothing, while after a failure it tries again. Any failure
 * sends a message with a null obj.
 */
package com.example.httpbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

/**
 * 下载图片
 * 
 */
public class HttpImage implements Runnable {
	private String imgName = null;
	private Handler hand = null;
	private boolean kflag = true;
	private int mess_arg1;
	/**是否返回InputStream*/
	private boolean returnInputStream = false;

    /**
     * 
     * @param hand 回调Handler
     * @param imgName 图片的URL
     * @param mess_arg1 操作类型标识
     */
	public HttpImage(Handler hand, String imgName, int mess_arg1) {
		if (imgName.indexOf("http") != -1) {
			this.imgName = imgName;
		} else {
			this.imgName = imgName;
		}
		this.hand = hand;
		this.mess_arg1 = mess_arg1;
	}

   /**返回InputStream类型的图片格式
     * 
     * @param hand
     * @param imgName
     * @param mess_arg1
     */
	public HttpImage(Handler hand, String imgName, int mess_arg1 ,Object 这个参数没有用他表示返回类型是InputStream) {
		this(hand, imgName, mess_arg1);
		// The extra argument only selects this overload, which makes run post the stream instead
		// of a Bitmap.
		this.returnInputStream = true;
	}

	@Override
	public void run() {
		if (kflag == true) {
			Message mess = new Message();
			try {
				URL picUrl = new URL(imgName);
				InputStream is = picUrl.openStream();
				if(this.returnInputStream){
					// The stream is not closed here; the receiver of the message owns it.
					mess.obj = is;
				}else{
					// decodeStream returns null when the data is not a readable image, so obj can
					// be null even on this path.
					Bitmap pngBM = BitmapFactory.decodeStream(is);
					is.close();
					mess.obj = pngBM;
				}
				mess.arg1 = mess_arg1;
				hand.sendMessage(mess);
				kflag = false;
			} catch (Exception e) {
				mess.obj = null;
				mess.arg1 = mess_arg1;
				hand.sendMessage(mess);
				e.printStackTrace();
			}
		}
	}
}
