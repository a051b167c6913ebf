/*
 * A search screen whose one button acts as cancel while the field is empty and as confirm once it
 * holds text. The text watcher keeps flag and the button label in step, and the click handler
 * reads flag. On confirm, MyTask3 POSTs the trimmed text as "key". If the reply's "data" array is
 * non-empty, it stores the search flag, the raw reply and the keyword on the application object,
 * opens MainActivity and closes itself.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.tool.GetDataUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupSearchActivity extends BaseActivity {

	private TextView cancel_tv;
	private EditText title_textview;
	/**
	 * True while the field is non-empty. Only the text watcher sets it.
	 */
	private boolean flag = false;
	private String txt;
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/"
			+ "menu/keymenu";
	private Map<String, String> map;
	private BaseAplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_search);
		app = (BaseAplication) getApplication();
		cancel_tv = (TextView) findViewById(R.id.cancel_tv);
		title_textview = (EditText) findViewById(R.id.title_textview);
		cancel_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty field the button just closes the screen.
				if (!flag) {
					PopupSearchActivity.this.finish();
				} else {
					// 搜索关键词
					new MyTask3().execute();
				}
			}
		});

		title_textview.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Whitespace-only text still counts as non-empty here, although MyTask3 trims it
				// before sending.
				if (!TextUtils.isEmpty(s)) {
					cancel_tv.setText("确定");
					flag = true;
				} else {
					cancel_tv.setText("取消");
					flag = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	class MyTask3 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// The field is read on the UI thread in onPreExecute because views must not be touched
			// from doInBackground. txt is kept for storing on the application object later.
			txt = title_textview.getText().toString().trim();
			map = new HashMap<String, String>();
			map.put("key", txt);
			showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				URL url = new URL(URL_STR3);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				// The body comes from GetDataUtil.getRequestData with the "utf-8" argument. The
				// resulting string is turned into bytes with the platform default charset.
				os.write(GetDataUtil.getRequestData(map, "utf-8").toString()
						.getBytes());
				os.flush();
				os.close();
				// The reply is read as GB2312 only on status 200. Otherwise result stays null.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					String line;
					StringBuffer buffer = new StringBuffer();
					while ((line = br.readLine()) != null) {
						buffer.append(line);
					}
					result = buffer.toString();
					br.close();
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(PopupSearchActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				Intent it;
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray googlist = jsonObject.getJSONArray("data");

					// An empty result list keeps the user on this screen with a toast.
					if (googlist.length() == 0) {
						Toast.makeText(PopupSearchActivity.this, "没有搜索到该类商品",
								Toast.LENGTH_SHORT).show();
					} else {
						app.setSearch(true);
						// The whole unparsed reply is stored, not just the data array.
						app.setSearchString(result);
						app.setSearchkey(txt);
						it = new Intent(PopupSearchActivity.this,
								MainActivity.class);
						startActivity(it);
						// Finishing removes the search screen from the back stack once results are
						// handed over.
						PopupSearchActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
