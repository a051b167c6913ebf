/*
 * Posts text fields and image files as one multipart request, then reports the outcome to the
 * Handler given at construction. The call blocks on network I/O, so it runs off the main thread,
 * and the Handler carries the result to its own thread. Each call sends exactly one message: 291
 * only for a 200 answer whose JSON status is 1, and 292 otherwise.
 */
package com.example.didikuaigou.tool;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * @ClassName UploadService
 * @Description 晒单上传：表单字段和图片以multipart提交，结果以291(成功)/292(失败)发给Handler
 */
public class UploadService {
	private static final String URL_STR = "http://203.0.113.10/index.php?s=/home/share/upload";
	/**
	 * Fixed once when the class loads, so every request from this process uses the same boundary.
	 */
	private static final String BOUNDARY = "----duobao" + System.currentTimeMillis();
	private Handler handler;

	public UploadService(Handler handler) {
		this.handler = handler;
	}

	public void uploadFileToServer(Map<String, String> params, ArrayList<File> files) {
		// Starts as the failure code, and any exception, any non-200 answer or any other status
		// leaves it unchanged.
		int what = 292;
		try {
			URL url = new URL(URL_STR);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			// 文本字段
			for (Map.Entry<String, String> entry : params.entrySet()) {
				os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("utf-8"));
			}
			// 图片
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// Files become parts img1, img2 and so on in list order, and each is labelled
				// image/jpeg whatever its content.
				os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"img" + (i + 1)
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("utf-8"));
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				in.close();
				os.write("\r\n".getBytes());
			}
			os.write(("--" + BOUNDARY + "--\r\n").getBytes());
			os.flush();
			os.close();
			if (conn.getResponseCode() == 200) {
				// The response is decoded as GB2312, and its lines are joined without separators
				// before JSON parsing.
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "Gb2312"));
				StringBuffer buffer = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();
				if (new JSONObject(buffer.toString()).getInt("status") == 1) {
					what = 291;
				}
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(what);
	}
}
