package com.fenrator.client.Util;

import android.content.Context;

import com.fenrator.client.Application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP请求工具，请求带上应用保存的会话cookie，并保存服务端新设的cookie
 */
public class HTTPUtil {

	private static final int TIMEOUT = 30 * 1000;
	private MyApplication myApplication;

	public HTTPUtil(Context context) {
		myApplication = (MyApplication) context.getApplicationContext();
	}

	/**
	 * 表单POST，返回响应正文
	 */
	public String sendPOSTRequestAutoSession(String path, Map<String, Object> params, String encoding) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), encoding)).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), encoding));
		}
		HttpURLConnection conn = open(path, myApplication.getSessionId());
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
		write(conn, body.toString().getBytes(encoding));
		String cookie = getCookie(conn);
		if (cookie != null) {
			myApplication.setSessionId(cookie);
		}
		return read(conn, encoding);
	}

	/**
	 * 向服务端要一个新的会话，返回cookie
	 */
	public static String getSessionID(String path) throws IOException {
		HttpURLConnection conn = open(path, null);
		write(conn, new byte[0]);
		read(conn, "utf-8");
		return getCookie(conn);
	}

	/**
	 * multipart上传文件及参数，files中为null的跳过
	 */
	public static String toUploadFile(File[] files, String[] fileNames, String path, HashMap<String, Object> params, String sessionId) throws IOException {
		String boundary = UUID.randomUUID().toString();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
					+ String.valueOf(e.getValue()) + "\r\n").getBytes("utf-8"));
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i] == null) {
				continue;
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileNames[i] + "\"; filename=\""
					+ files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
			InputStream in = new FileInputStream(files[i]);
			try {
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			body.write("\r\n".getBytes("utf-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
		HttpURLConnection conn = open(path, sessionId);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		write(conn, body.toByteArray());
		return read(conn, "utf-8");
	}

	private static HttpURLConnection open(String path, String sessionId) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (sessionId != null) {
			conn.setRequestProperty("cookie", sessionId);
		}
		return conn;
	}

	private static void write(HttpURLConnection conn, byte[] data) throws IOException {
		OutputStream out = conn.getOutputStream();
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static String read(HttpURLConnection conn, String encoding) throws IOException {
		try {
			return new String(IOUtil.read(conn), encoding);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static String getCookie(HttpURLConnection conn) {
		String cookie = conn.getHeaderField("Set-Cookie");
		return cookie == null ? null : cookie.split(";")[0];
	}
}
