package com.example.luofeimm.util;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

import android.util.Log;

import com.example.luofeimm.common.CustomerHttpClient;

public class HttpUtil {

	/**
	 * Posts the pairs as a UTF-8 form and returns the body. Any failure gives "", never null: the
	 * callers parse the answer and catch only JSONException.
	 */
	public static String CustomerPost(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = CustomerHttpClient.getHttpClient().execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			Log.e("HttpUtil", "CustomerPost " + url, e);
		}
		return "";
	}
}
