package com.example.httpbase;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;

/**
 * 数据请求的后台任务
 * 
 */
public class HttpHandlerRun implements Runnable {
	private Handler handler = null;
	private String apiName;
	private Class type;
	private boolean kflag = true;
	private Map<String, String> param;
	private int mess_arg1;

	/***
	 * 
	 * @param hand
	 *            用于回调的Handler
	 * @param apiName
	 *            请求的接口
	 * @param param
	 *            请求参数
	 * @param mess_arg1
	 *            返回消息结果区分
	 */
	public HttpHandlerRun(Handler hand, String apiName, Map<String, String> param, int mess_arg1) {
		handler = hand;
		this.apiName = apiName;
		this.param = param;
		this.mess_arg1 = mess_arg1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		System.err.println("Run.......Http.........................................");
		// kflag is cleared only after a reply is sent. Running the same instance again after
		// success does nothing, but after a JSONException it retries. A failed request (no server,
		// or a body that is not a JSON object) is answered with a null obj.
		if (kflag == true) {
			try {
				Map<String, Object> result = HttpBase.postMap(param, apiName);
				// what stays 0; receivers tell replies apart by arg1.
				Message mess = new Message();
				mess.obj = result;
				mess.arg1 = mess_arg1;
				handler.sendMessage(mess);
				System.err.println("end.........Http.........");
				kflag = false;
			} catch (JSONException e) {
				e.printStackTrace();
				Message mess = new Message();
				mess.arg1 = mess_arg1;
				handler.sendMessage(mess);
			}
		}
	}
}
