/*
 * Sends one HTTP request and returns the response body as a UTF-8 string, turning every failure
 * into one of two marker strings from Constants. doPost sets timeouts and turns off caching. It
 * writes a URL-encoded form body only for a POST with a non-null map, then checks the status and
 * hands the input stream to readString, which buffers the whole body. The connection is
 * disconnected in finally on every return path.
 */
package com.gardevik.im.service;

import android.util.Log;

import com.gardevik.im.bean.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * http请求
 * 
 */
public class NetworkConnector {

	private static final String TAG = "NetworkConnector";

	/** 连接超时时间 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;

	/** 读取超时时间 */
	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * 发送请求
	 * 
	 * @param requestType
	 *            请求类型 GET/POST
	 * @param urlString
	 *            地址
	 * @param variables
	 *            表单参数，GET时为null
	 * @return 服务器响应内容，失败返回Constants.NET_ERROR，超时返回Constants.NET_TIMEOUT
	 */
	public static String doPost(String requestType, String urlString, Map<String, String> variables) {
		// Declared outside the try so the finally block can disconnect it even when a later step
		// throws.
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(requestType);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setRequestProperty("Cache-Control", "no-cache");

			// 表单参数按UTF-8编码后写入请求体
			if ("POST".equals(requestType) && variables != null) {
				StringBuffer form = new StringBuffer();
				Iterator<Map.Entry<String, String>> iterator = variables.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					if (form.length() > 0) {
						form.append("&");
					}
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					form.append("=");
					// A null value is sent as empty; for example {a=null, b="x y"} becomes
					// "a=&b=x+y", in the map's iteration order.
					form.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				}
				byte[] data = form.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length mode needs the exact byte count, so the form is encoded to UTF-8
				// bytes first; for non-ASCII text the byte count is larger than the character
				// count.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.flush();
				out.close();
			}

			int responseCode = conn.getResponseCode();
			// Any status other than 200 gives NET_ERROR, including 204 and any redirect the
			// connection did not follow itself.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "responseCode = " + responseCode + " url = " + urlString);
				return Constants.NET_ERROR;
			}
			return readString(conn.getInputStream());
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return Constants.NET_TIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			return Constants.NET_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 按UTF-8读取响应内容
	 */
	private static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len = -1;
		try {
			// Decoding happens only after all bytes are collected, so a multibyte character split
			// across two 4096-byte reads still decodes correctly.
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return new String(bos.toByteArray(), "UTF-8");
	}
}
