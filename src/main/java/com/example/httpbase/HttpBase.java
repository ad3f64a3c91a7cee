/*
 * Posts form parameters to a named API through HttpUtil.CustomerPost and turns the JSON reply into
 * a Gson-typed object, a list of maps or a map. The device imei, a static field shared with every
 * caller, is added to the parameters when it is set and well formed. parseJSON2Map and the
 * parseJSON2List overloads call each other, so nested objects become HashMaps and nested arrays
 * become lists of maps. The stream overload of post sends a chunked binary body with the shared
 * client and reports the outcome to a Handler, with arg1 set to msgArg on success or -1 on
 * failure.
 */
package com.example.httpbase;

import android.os.Handler;
import android.os.Message;

import com.example.luofeimm.common.CustomerHttpClient;
import com.example.luofeimm.util.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpBase {
	/**
	 * 当前手机的IMEI
	 */
	public static String imei = null;
	/**
	 * 服务器地址
	 */
	public static String SERVER = "http://api.example";

	/**
	 * One Gson instance is shared by every call to the typed post.
	 */
	private static Gson gson = new Gson();

	/**
	 * 返回单个对象或者<br/>
	 * List <br/>
	 * JsonArray
	 * 
	 * @param param
	 * @param apiName
	 * @param type
	 * @return
	 * @throws JsonSyntaxException
	 */
	@Deprecated
	public static <T> T post(Map<String, String> param, String apiName, Type type) throws JsonSyntaxException {
		// Each map entry becomes one form pair in the map's own key order; a null or empty map
		// sends no caller parameters.
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		if (null != param && param.size() > 0) {
			for (String k : param.keySet()) {
				BasicNameValuePair bnv = new BasicNameValuePair(k, param.get(k));
				nameValuePair.add(bnv);
			}
		}
		// The imei is appended only when it is made of letters, digits and hyphens, so "35-1234"
		// is sent and "35 1234" is silently left out.
		if (null != imei && imei.matches("[a-zA-Z0-9-]+")) {
			BasicNameValuePair bnv = new BasicNameValuePair("imei", imei);
			nameValuePair.add(bnv);
		}
		String json = HttpUtil.CustomerPost(apiName, nameValuePair);
		// With a null type the raw reply string is cast unchecked to T, so the caller must then
		// expect a String; otherwise Gson parses it into the given type.
		return type != null ? gson.fromJson(json, type) : (T) json;
	}

	/**
	 * 返回JSONArray字符串
	 * 
	 * @param param
	 * @param apiName
	 * @return
	 * @throws JSONException
	 */
	public static List<Map<String, Object>> postList(Map<String, String> param, String apiName) throws JSONException {
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		if (null != param && param.size() > 0) {
			for (String k : param.keySet()) {
				BasicNameValuePair bnv = new BasicNameValuePair(k, param.get(k));
				nameValuePair.add(bnv);
			}
		}
		if (null != imei && imei.matches("[a-zA-Z0-9-]+")) {
			BasicNameValuePair bnv = new BasicNameValuePair("imei", imei);
			nameValuePair.add(bnv);
		}
		String result = HttpUtil.CustomerPost(apiName, nameValuePair);
		// The reply must be a JSON array of objects; see parseJSON2List for the empty and blank
		// cases.
		return parseJSON2List(result);
	}

	/**
	 * 返回JSONobject字符串
	 * 
	 * @param param
	 * @param apiName
	 * @return
	 * @throws JSONException
	 */
	public static Map<String, Object> postMap(Map<String, String> param, String apiName) throws JSONException {
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		if (null != param && param.size() > 0) {
			for (String k : param.keySet()) {
				BasicNameValuePair bnv = new BasicNameValuePair(k, param.get(k));
				nameValuePair.add(bnv);
			}
		}
		if (null != imei && imei.matches("[a-zA-Z0-9-]+")) {
			BasicNameValuePair bnv = new BasicNameValuePair("imei", imei);
			nameValuePair.add(bnv);
		}
		String result = HttpUtil.CustomerPost(apiName, nameValuePair);
		// A reply that is not a JSON object makes the JSONObject constructor throw JSONException
		// out of this method.
		return parseJSON2Map(result);
	}

	/**
	 * <pre>
	 * 解析出json数组
	 * @param json json数组
	 */
	static List<Map<String, Object>> parseJSON2List(String json) throws JSONException {
		// A null or blank reply gives null instead of a parse error.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		JSONArray array = new JSONArray(json);
		List<Map<String, Object>> parsedResult = null;
		int len = array.length();
		// The list is created only for a non-empty array, so "[]" returns null rather than an
		// empty list.
		if (len > 0) {
			parsedResult = new ArrayList<Map<String, Object>>();
		}
		for (int i = 0; i < len; i++) {
			// getJSONObject throws JSONException when an element is not an object, unlike the
			// JSONArray overload, which skips such elements.
			JSONObject obj = array.getJSONObject(i);
			parsedResult.add(parseJSON2Map(obj));
		}
		return parsedResult;
	}

	/**
	 * Elements that are not objects are skipped, so [{"a":1},2] gives a one-map list; an empty
	 * array gives an empty list and a null array gives null.
	 */
	static List<Map> parseJSON2List(JSONArray array) throws JSONException {
		List<Map> ret = null;
		if (array == null) {
			return ret;
		}
		int len = array.length();
		ret = new ArrayList<Map>();
		for (int i = 0; i < len; i++) {
			Object o = array.get(i);
			if (o instanceof JSONObject) {
				JSONObject json = (JSONObject) o;
				Map<String, Object> m = parseJSON2Map(json);
				ret.add(m);
			}
		}
		return ret;
	}

	static Map<String, Object> parseJSON2Map(String json) throws JSONException {
		return parseJSON2Map(new JSONObject(json));
	}

	/**
	 * 解析出json对象
	 * 
	 * @param json
	 * @throws JSONException
	 */
	static Map<String, Object> parseJSON2Map(JSONObject json) throws JSONException {
		Map<String, Object> tmpMap = null;
		if (json == null) {
			return tmpMap;
		}
		// Keys go into a HashMap, so the order of the JSON keys is not kept.
		Iterator<String> keys = json.keys();
		tmpMap = new HashMap<String, Object>();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);

			// Arrays become lists through the skipping overload, objects become nested maps, and
			// strings, numbers, booleans and JSONObject.NULL are stored as they are;
			// {"a":[{"b":1}],"c":"x"} becomes {a=[{b=1}], c=x}.
			if (value instanceof JSONArray) {
				List<Map> m = parseJSON2List((JSONArray) value);
				tmpMap.put(key, m);
			} else if (value instanceof JSONObject) {
				tmpMap.put(key, parseJSON2Map((JSONObject) value));
			} else {
				tmpMap.put(key, value);
			}
		}

		return tmpMap;
	}

	/**********
	 * @param serviceURL
	 * @param in
	 */
	public static void post(String serviceURL, InputStream in, Handler mHandler, int msgWhat, int msgArg) {
		HttpClient httpclient = CustomerHttpClient.getHttpClient();
		// Length -1 marks the size as unknown, so the body is streamed from in with chunked
		// transfer.
		InputStreamEntity reqEntity = new InputStreamEntity(in, -1);
		reqEntity.setContentType("binary/octet-stream");
		reqEntity.setChunked(true); // Send in multiple parts if needed
		HttpPost httppost = new HttpPost(serviceURL);
		// The message is taken before the request so the same message reaches the handler on the
		// success path and on every failure path.
		Message msg = mHandler.obtainMessage(msgWhat);
		try {
			httppost.setEntity(reqEntity);
			HttpResponse response = httpclient.execute(httppost);
			// Only status 200 counts as success; any other status leaves obj null and sets arg1 to
			// -1.
			if (response.getStatusLine().getStatusCode() == 200) {
				msg.arg1 = msgArg;
				String body = EntityUtils.toString(response.getEntity());
				msg.obj = body;
			} else {
				msg.arg1 = -1;
			}
		} catch (ClientProtocolException e) {
			msg.arg1 = -1;
		} catch (IOException e) {
			msg.arg1 = -1;
		}
		mHandler.sendMessage(msg);
	}
}
