/*
 * Form for a delivery address that either creates a new one or, when started with a title extra,
 * edits the address with the given id. In edit mode LoadTask fetches the user's whole address list
 * and fills the fields from the entry whose ID matches. The confirm click builds the shared map
 * from the fields. SaveTask then posts it to the add URL when id is empty, or to the update URL
 * otherwise. After a new address is saved, its values are handed to the application object for the
 * address list, and the screen closes.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName AddAdressActivity
 * @Description 添加收货地址；带title="地址详情"和id时显示并修改该地址
 */
public class AddAdressActivity extends BaseActivity {
	private static final String URL_LIST = "http://203.0.113.10/index.php?s=/home/user/getAddressList/uid/";
	private static final String URL_ADD = "http://203.0.113.10/index.php?s=/home/user/addAddress";
	private static final String URL_UPDATE = "http://203.0.113.10/index.php?s=/home/user/updateAddress";
	private ImageView back_img;
	private TextView title_textview, yes_textview;
	private EditText add_user, add_tel, add_adress, add_detail;
	private BaseAplication app;
	/**
	 * Empty means a new address. The id decides both the save URL and whether ID is sent.
	 */
	private String id = "";
	/**
	 * Filled on the UI thread by the confirm click before SaveTask runs, then read by the task in
	 * the background and again in onPostExecute.
	 */
	private Map<String, String> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_adress);
		app = (BaseAplication) getApplication();
		back_img = (ImageView) findViewById(R.id.back_img);
		title_textview = (TextView) findViewById(R.id.title_textview);
		yes_textview = (TextView) findViewById(R.id.yes_textview);
		add_user = (EditText) findViewById(R.id.add_user);
		add_tel = (EditText) findViewById(R.id.add_tel);
		add_adress = (EditText) findViewById(R.id.add_adress);
		add_detail = (EditText) findViewById(R.id.add_detail);
		Intent it = getIntent();
		// Only the title extra switches to edit mode. id is read alongside it and may be null,
		// which TextUtils.isEmpty treats the same as a new address.
		if (it.getStringExtra("title") != null) {
			title_textview.setText(it.getStringExtra("title"));
			id = it.getStringExtra("id");
			new LoadTask().execute();
		}
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		yes_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 省 市 区 以空格分开
				String[] region = add_adress.getText().toString().trim().split("\\s+", 3);
				// The split uses runs of whitespace and keeps at most three parts, the last
				// holding any further spaces: "A B C D" gives ["A","B","C D"]. Empty text gives
				// [""], so region[0] always exists.
				map = new HashMap<String, String>();
				map.put("uid", app.getUid());
				map.put("Name", add_user.getText().toString().trim());
				map.put("Telephone", add_tel.getText().toString().trim());
				map.put("UserProvince", region[0]);
				// A missing city or county becomes an empty string instead of indexing past the
				// array.
				map.put("UserCity", region.length > 1 ? region[1] : "");
				map.put("UserCounty", region.length > 2 ? region[2] : "");
				map.put("UserAddress", add_detail.getText().toString().trim());
				// The province is checked through region[0]; city and county may stay empty.
				if (TextUtils.isEmpty(map.get("Name")) || TextUtils.isEmpty(map.get("Telephone"))
						|| TextUtils.isEmpty(region[0]) || TextUtils.isEmpty(map.get("UserAddress"))) {
					Toast.makeText(AddAdressActivity.this, "请填写完整信息。", Toast.LENGTH_SHORT).show();
					return;
				}
				// ID is added only when editing and only after validation passes, so the map for a
				// new address never carries ID.
				if (!TextUtils.isEmpty(id)) {
					map.put("ID", id);
				}
				new SaveTask().execute();
			}
		});
	}

	// 读取服务器返回
	private String read(HttpURLConnection conn) throws Exception {
		String result = null;
		// Any status other than 200 returns null, which both tasks report as a network problem.
		// The body is decoded as GB2312 with its line breaks dropped.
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
		return result;
	}

	// 获取地址详情（从地址列表中按id取）
	class LoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// A GET with the uid appended to the path. The whole list is fetched and searched,
				// because the address is looked up by id on the client.
				HttpURLConnection conn = (HttpURLConnection) new URL(URL_LIST + app.getUid()).openConnection();
				conn.setReadTimeout(6000);
				return read(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(AddAdressActivity.this, "请检查您的网络连接。。", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// Expects an object holding an addresslist array. A parse error or missing key is
				// only logged, and the fields keep their current text.
				JSONArray array = new JSONObject(result).getJSONArray("addresslist");
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					// If several entries share the id, the last one wins; if none matches, nothing
					// is filled.
					if (json.getString("ID").equals(id)) {
						add_user.setText(json.getString("Name"));
						add_tel.setText(json.getString("Telephone"));
						// Joins the region with single spaces, the same form that the confirm
						// click splits back into province, city and county.
						add_adress.setText(json.getString("UserProvince") + " "
								+ json.getString("UserCity") + " " + json.getString("UserCounty"));
						add_detail.setText(json.getString("UserAddress"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 保存地址：新增或修改
	class SaveTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// An empty id posts to the add URL, and any other id posts to the update URL.
				HttpURLConnection conn = (HttpURLConnection) new URL(
						TextUtils.isEmpty(id) ? URL_ADD : URL_UPDATE).openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(map, "utf-8").toString().getBytes());
				os.flush();
				os.close();
				return read(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(AddAdressActivity.this, "请检查您的网络连接。。", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// Only status 1 counts as saved. Anything else keeps the screen open so the user
				// can retry.
				if (json.getInt("status") != 1) {
					Toast.makeText(AddAdressActivity.this, "保存失败，请重试。", Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(AddAdressActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				// Only a new address is handed over, flagged by setAddAdress(true), with the ID
				// the server assigned. Its parts are concatenated without separators: province A,
				// city B, county C and detail D give "ABCD". An edit just closes the screen.
				if (TextUtils.isEmpty(id)) {
					// 新地址交给地址列表显示
					app.setAddAdress(true);
					app.setUsernameString(map.get("Name"));
					app.setTelString(map.get("Telephone"));
					app.setIdString(json.getString("ID"));
					app.setAdressString(map.get("UserProvince") + map.get("UserCity")
							+ map.get("UserCounty") + map.get("UserAddress"));
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
