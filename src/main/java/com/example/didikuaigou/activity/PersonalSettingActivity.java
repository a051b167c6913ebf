/*
 * Settings screen that shows the nickname and phone number and opens separate screens to edit them
 * or the delivery address. The edit screens hand new values back through flags and strings in the
 * application object. onResume checks those flags, clears each one, and starts UpdateTask to post
 * the value with the user id. On status 1 the task stores the value in the "duobao" preferences,
 * and for the nickname also in the application object, then updates the shown text.
 */
package com.example.didikuaigou.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

import org.json.JSONObject;

/**
 * @ClassName PersonalSettingActivity
 * @Description 个人设置：昵称、手机号、收货地址
 */
public class PersonalSettingActivity extends BaseActivity implements View.OnClickListener {
	private static final String URL_NIKE = "http://203.0.113.10/index.php?s=/home/user/updateNikeName";
	private static final String URL_TEL = "http://203.0.113.10/index.php?s=/home/user/updateTelephone";
	private TextView tv_nicheng_msg, tv_Phone_msg;
	private BaseAplication app;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting);
		app = (BaseAplication) getApplication();
		preferences = getSharedPreferences("duobao", Context.MODE_PRIVATE);
		tv_nicheng_msg = (TextView) findViewById(R.id.tv_nicheng_msg);
		tv_Phone_msg = (TextView) findViewById(R.id.tv_Phone_msg);
		// The nickname falls back to the application's user name until one has been saved; the
		// phone number falls back to empty.
		tv_nicheng_msg.setText(preferences.getString("user_nike_name", app.getUser_name()));
		tv_Phone_msg.setText(preferences.getString("user_tel", ""));
		findViewById(R.id.back_img).setOnClickListener(this);
		findViewById(R.id.set_nikename_layout).setOnClickListener(this);
		findViewById(R.id.set_tel_layout).setOnClickListener(this);
		findViewById(R.id.set_adress_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.set_nikename_layout:
			Intent it = new Intent(this, SetNikeNameActivity.class);
			// The current nickname is passed so the editor can start from it.
			it.putExtra("nike", tv_nicheng_msg.getText().toString());
			startActivity(it);
			break;
		case R.id.set_tel_layout:
			startActivity(new Intent(this, SetTelActivity.class));
			break;
		case R.id.set_adress_layout:
			startActivity(new Intent(this, SetAdressActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 保存昵称、手机号页面交回的新值
		if (app.isIsupdateNike()) {
			app.setIsupdateNike(false);
			new UpdateTask(URL_NIKE, "nikename", app.getNikeString()).execute();
		}
		if (app.isIsuodateTel()) {
			app.setIsuodateTel(false);
			// Both updates can start on the same resume, each as its own task.
			new UpdateTask(URL_TEL, "telephone", app.getUptelString()).execute();
		}
	}

	// 提交修改
	class UpdateTask extends AsyncTask<Void, Void, String> {
		/**
		 * url and key choose which field the server updates. key also decides, in onPostExecute,
		 * which view and which preference receive value.
		 */
		private String url, key, value;

		UpdateTask(String url, String key, String value) {
			this.url = url;
			this.key = key;
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			Map<String, String> map = new HashMap<String, String>();
			// Only uid and the one changed field are posted.
			map.put("uid", app.getUid());
			map.put(key, value);
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(map, "utf-8").toString().getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line;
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
				Toast.makeText(PersonalSettingActivity.this, "请检查您的网络连接。。", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// Any status other than 1 leaves the old text and preferences unchanged.
				if (new JSONObject(result).getInt("status") != 1) {
					Toast.makeText(PersonalSettingActivity.this, "修改失败，请重试。", Toast.LENGTH_SHORT).show();
					return;
				}
				if (key.equals("nikename")) {
					app.setUser_name(value);
					preferences.edit().putString("user_nike_name", value).commit();
					tv_nicheng_msg.setText(value);
				} else {
					preferences.edit().putString("user_tel", value).commit();
					tv_Phone_msg.setText(value);
				}
				Toast.makeText(PersonalSettingActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
