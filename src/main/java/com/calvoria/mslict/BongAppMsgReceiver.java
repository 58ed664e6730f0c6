/*
 * Turns a broadcast's extras into a flat key/value string array and hands it to a native routine.
 * The routine answers with a JSON list of HTTP calls, and each call is then sent as a JSON POST. A
 * message whose "time" extra comes less than 1000 after the last accepted one is dropped.
 * sendHttpRequest blocks the thread that calls it.
 */
package com.calvoria.mslict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BongAppMsgReceiver extends BroadcastReceiver {

	/**
	 * Returns the body decoded as UTF-8 only for status 200, otherwise null. Any exception is
	 * printed and also yields null.
	 */
	public static String sendHttpRequest(String url, String data) {
		HttpClient httpclient;
		String rtnstr = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			StringEntity reqEntity = new StringEntity(data);
			reqEntity.setContentType("application/json"); // set Content-type to
															// json
			httppost.setEntity(reqEntity);
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				rtnstr = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			System.out.println("java: post rtn:"
					+ "stat code=" + response.getStatusLine().getStatusCode()
					+ ",msg=" + rtnstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtnstr;
	}

	/**
	 * A null or empty result means there is nothing to do. Otherwise the result is parsed as a
	 * JSON array of strings, each an object with "url" and "params".
	 */
	private static native String GetBongCtrlActionDesc(String[] msgs);

	/**
	 * Static, so the last accepted time survives across receiver instances in the process. -1
	 * means none yet, so the first message is never skipped.
	 */
	private static long _lastReceivedTime = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			System.out.println("BongAppMsgReceiver: receive bong message.");

			final Bundle bd = intent.getExtras();
			if (bd == null)
				return;

			List<String> list = new ArrayList<String>();
			for (final String key : bd.keySet()) {
				Object oval = bd.get(key);
				if (oval == null)
					continue;
				String val = "";
				if (oval != null) {
					Class<? extends Object> oCls = oval.getClass();
					if (oCls.isArray()) {
						for (int i = 0, m = Array.getLength(oval); i < m; i++) {
							val += String.valueOf(Array.get(oval, i)) + ",";
						}
						list.add(key);
						list.add(val);
					} else {
						list.add(key);
						val = String.valueOf(oval);
						list.add(val);
					}

					// With 5000 stored, a message stamped 5600 is 600 apart and dropped whole, and
					// 5000 stays stored. One stamped 6200 passes and becomes the new reference.
					if ("time".equals(key)) {
						long ts = Long.parseLong(String.valueOf(oval));
						if (_lastReceivedTime > 0
								&& ts - _lastReceivedTime < 1000) {
							System.out
									.println("skip this msg.the diff time is "
											+ (ts - _lastReceivedTime));
							return;
						}
						_lastReceivedTime = ts;
					}
				}
			}

			String msgstr = "";
			for (int i = 0; i < list.size(); i += 2) {
				msgstr += list.get(i) + "=" + list.get(i + 1) + ";";
			}
			System.out.println("BongAppMsgReceiver receive msg:" + msgstr);

			String rtn = GetBongCtrlActionDesc(list.toArray(new String[0]));
			System.out.println("BongAppMsgReceiver: call jni rtn:" + rtn);
			if (rtn == null || rtn.length() == 0)
				return;

			JSONArray ja = new JSONArray(rtn);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = new JSONObject((String) ja.get(i));
				String url = (String) jo.get("url");
				Object params = jo.get("params");
				sendHttpRequest(url, params.toString());
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
