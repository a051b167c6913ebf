/*
 * Shows the outcome of a payment for the record ids passed in the launching intent. onCreate
 * builds the views and starts MyTask1 only when the extra recordids is non-empty. MyTask1 fetches
 * the summary for those ids. When status is 1, it fills the product-count and total labels and
 * replaces list with one map per record, which MyAdapter renders. A single click listener serves
 * the back arrow, the records link and the continue link, and all three close this screen.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayResultActivity extends BaseActivity {

	/**
	 * The record ids are appended directly after the trailing slash, with no encoding.
	 */
	private static String URL_STR1 = "http://203.0.113.10/index.php?s=/home/"
			+ "orderpay/paysuccess/recordids/";
	private Intent it;
	private ImageView back_img;
	private ListView listview;
	private List<Map<String, String>> list;
	private MyAdapter adapter;
	/**
	 * Replaced by the intent extra in onCreate, which may be null. TextUtils.isEmpty treats null
	 * and "" the same.
	 */
	private String recordids = "";
	private TextView jilu, duobao;
	private TextView sp_num, renci_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_result);
		it = getIntent();
		recordids = it.getStringExtra("recordids");
		back_img = (ImageView) findViewById(R.id.back_img);
		list = new ArrayList<Map<String, String>>();
		adapter = new MyAdapter();
		jilu = (TextView) findViewById(R.id.jilu);
		duobao = (TextView) findViewById(R.id.duobao);
		sp_num = (TextView) findViewById(R.id.sp_num);
		renci_num = (TextView) findViewById(R.id.renci_num);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);
		jilu.setOnClickListener(listener);
		duobao.setOnClickListener(listener);
		back_img.setOnClickListener(listener);
		// Without ids no request is made, and the screen stays empty apart from the error toast.
		if (!TextUtils.isEmpty(recordids)) {
			new MyTask1().execute();
		} else {
			Toast.makeText(PayResultActivity.this, "系统错误", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * One listener for three views, chosen by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_img:
				PayResultActivity.this.finish();
				break;
			case R.id.jilu:
				Intent it = new Intent(PayResultActivity.this,
						DuoBaoJiLuActivity.class);
				startActivity(it);
				// Finishing after the start means back from the records screen does not return to
				// this result page.
				PayResultActivity.this.finish();
				break;

			case R.id.duobao:
				PayResultActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	class MyTask1 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Paired with dismissDialog at the start of onPostExecute.
			showDialog();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				URL url = new URL(URL_STR1 + recordids);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 设置超时信息
				conn.setConnectTimeout(10000);
				// Any status other than 200 leaves result null, which is reported as a network
				// problem.
				if (conn.getResponseCode() == 200) {
					// 获取服务器返回输入流
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					String line;
					StringBuffer buffer = new StringBuffer();
					while ((line = br.readLine()) != null) {
						buffer.append(line);
					}
					result = buffer.toString();
					// 释放资源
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
			// Dismissed before branching, so every outcome closes it.
			dismissDialog();
			if (result == null) {
				Toast.makeText(PayResultActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					// Any other status shows a request-error toast and leaves the labels and list
					// as they were.
					if (status == 1) {
						JSONObject object = jsonObject.getJSONObject("info");
						int ProductCount = object.getInt("ProductCount");
						int PaySum = object.getInt("PaySum");
						sp_num.setText(String.valueOf(ProductCount));
						renci_num.setText(String.valueOf(PaySum));
						JSONArray array = object.getJSONArray("record");
						// Each successful response replaces the rows rather than adding to them.
						list.clear();
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject object2 = array.getJSONObject(i);
							// JoinSum is read as an int and stored as text, because each row map
							// holds strings only.
							map.put("JoinSum",
									String.valueOf(object2.getInt("JoinSum")));
							map.put("qs", object2.getString("qs"));
							map.put("ProductName",
									object2.getString("ProductName"));
							map.put("CodeNumber",
									object2.getString("CodeNumber"));
							list.add(map);
						}
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(PayResultActivity.this, "网络请求错误",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed reply is only logged. Labels already set before the failing key
					// keep their new values.
					e.printStackTrace();
				}
			}
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.payresult_item, null);
				holder = new ViewHolder();
				holder.result_duobao_num = (TextView) convertView
						.findViewById(R.id.result_duobao_num);
				holder.result_title = (TextView) convertView
						.findViewById(R.id.result_title);
				holder.result_num = (TextView) convertView
						.findViewById(R.id.result_num);
				holder.result_qihao_num = (TextView) convertView
						.findViewById(R.id.result_qihao_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Maps record fields to the row views: ProductName to the title, JoinSum to the count,
			// qs to the issue number and CodeNumber to the code.
			Map<String, String> map = list.get(position);
			holder.result_title.setText(map.get("ProductName"));
			holder.result_num.setText(map.get("JoinSum"));
			holder.result_qihao_num.setText(map.get("qs"));
			holder.result_duobao_num.setText(map.get("CodeNumber"));
			return convertView;
		}

		class ViewHolder {
			TextView result_title;
			TextView result_duobao_num;
			TextView result_num;
			TextView result_qihao_num;
		}
	}
}
