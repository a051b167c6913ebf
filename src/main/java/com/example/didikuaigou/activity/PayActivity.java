/*
 * Checkout screen that loads the user's cart, lists each item with the total cost, and pays from
 * the balance on confirm. Both tasks go through post, which sends the user id and returns the raw
 * reply, or null on failure. MyTask runs from onCreate, refills list from a nested JSON array and
 * refreshes the adapter and the total. MyTask1 runs on each confirm click. On status 1 it sets the
 * pay flag and the new balance in the application object, saves the balance in the "duobao"
 * preferences, and opens PayResultActivity with the returned recordids.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName PayActivity
 * @Description 结算：清单商品、合计夺宝币和余额，确认后用余额支付
 */
public class PayActivity extends BaseActivity {
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/list/index";// 根据用户ID查询购物车列表
	private static String URL_STR1 = "http://203.0.113.10/index.php?s=/home/orderpay/pay";// 余额支付购物车
	private BaseAplication app;
	private ImageView back_img;
	private ListView shangpinheji_Lview;
	private TextView duobaobi_tv, duobaoyu_e;
	private Button queren_Btn;
	/**
	 * Rows for the adapter, each a map holding name, joinsum and numberSum as strings. The list is
	 * cleared and refilled on every load.
	 */
	private List<Map<String, String>> list;
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		app = (BaseAplication) getApplication();
		list = new ArrayList<Map<String, String>>();
		back_img = (ImageView) findViewById(R.id.back_img);
		shangpinheji_Lview = (ListView) findViewById(R.id.shangpinheji_Lview);
		duobaobi_tv = (TextView) findViewById(R.id.duobaobi_tv);
		duobaoyu_e = (TextView) findViewById(R.id.duobaoyu_e);
		queren_Btn = (Button) findViewById(R.id.queren_Btn);
		adapter = new MyAdapter();
		shangpinheji_Lview.setAdapter(adapter);
		// Shows the balance already held in the application object; this screen never fetches the
		// balance itself.
		duobaoyu_e.setText("余额：" + app.getUser_balance() + "夺宝币");
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 确认支付
		queren_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MyTask1().execute();
			}
		});
		new MyTask().execute();
	}

	/** POST userid，返回服务器结果，失败为null */
	private String post(String urlStr) {
		String result = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", app.getUid());
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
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

	/** 加载购物车 */
	class MyTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			return post(URL_STR);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(PayActivity.this, "请检查您的网络连接。。", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// The reply is an array of arrays of item objects, and the outer grouping is
				// flattened into one list.
				JSONArray jsonArray = new JSONArray(result);
				int count = 0;
				list.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONArray jsonArray2 = jsonArray.getJSONArray(i);
					for (int j = 0; j < jsonArray2.length(); j++) {
						JSONObject jsonObject = jsonArray2.getJSONObject(j);
						Map<String, String> map = new HashMap<String, String>();
						map.put("name", jsonObject.getString("name"));
						map.put("joinsum", jsonObject.getString("joinsum"));
						map.put("numberSum", jsonObject.getString("numberSum"));
						// 多期购买按期数计价
						count = count + Integer.parseInt(jsonObject.getString("joinsum"))
								* Integer.parseInt(jsonObject.getString("numberSum"));
						list.add(map);
					}
				}
				// The total is the sum of joinsum × numberSum: items 5×1 and 10×3 give 35.
				duobaobi_tv.setText(count + "夺宝币");
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 余额支付 */
	class MyTask1 extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			return post(URL_STR1);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(PayActivity.this, "请检查您的网络连接。。", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("status") == 1) {// 支付成功
					// The pay flag and the new balance stay in the application object after this
					// screen finishes below.
					app.setPay(true);
					app.setUser_balance(jsonObject.getString("user_balance"));
					getSharedPreferences("duobao", MODE_PRIVATE).edit()
							.putString("user_balance", app.getUser_balance()).commit();
					Intent it = new Intent(PayActivity.this, PayResultActivity.class);
					// recordids is passed on exactly as the server returned it.
					it.putExtra("recordids", jsonObject.getString("recordids"));
					startActivity(it);
					// Finishing after startActivity removes checkout from the back stack, so going
					// back from the result screen skips it.
					finish();
				} else {
					Toast.makeText(PayActivity.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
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
			// Returns the position, not the row map; getView reads list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A view is inflated only when none is passed in, and both texts
			// are rewritten every time.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_shangpinheji, null);
			}
			Map<String, String> map = list.get(position);
			((TextView) convertView.findViewById(R.id.jiangpin_tv)).setText(map.get("name"));
			// A numberSum of "1" adds no suffix; joinsum "5" with numberSum "3" shows "5人次×3期".
			String qs = map.get("numberSum").equals("1") ? "" : "×" + map.get("numberSum") + "期";
			((TextView) convertView.findViewById(R.id.rencii_tv)).setText(map.get("joinsum") + "人次" + qs);
			return convertView;
		}
	}
}
