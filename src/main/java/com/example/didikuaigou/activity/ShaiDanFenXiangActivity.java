/*
 * Shows a list of shared posts loaded from the server, with a "type" extra choosing the request: 1
 * starts MyTask, a GET for all posts, and 2 starts MyTask1, a POST that sends the "aid" extra.
 * Both tasks decode the reply as GB2312, read its "data" array into list as string maps, then
 * refresh MyAdapter or show null_content when the array is empty. MyAdapter binds each map to a
 * recycled row, and tapping a row opens WebActivity with a detail address built from that row's
 * shareid.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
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

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName ShaiDanFenXiangActivity
 * @Description 晒单分享
 */
public class ShaiDanFenXiangActivity extends BaseActivity {

	private ImageView back_img;
	private ListView mListView;
	/**
	 * Shared by the adapter, both tasks and the click listener; each task clears it before
	 * refilling.
	 */
	private List<Map<String, String>> list;
	/**
	 * Written only by MyTask1, as the form fields of its POST.
	 */
	private Map<String, String> map;
	private FinalBitmap bitmap;
	private BaseAdapter adapter;
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/share/all.html";
	private Intent it;
	// 1为最新晒单，2为某件晒单
	private int type = 0;
	private String shareid = "1", aid = "";
	private RelativeLayout null_content;
	private static String URL_STR1 = "http://203.0.113.10/index.php?s=/home/share/index ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shai_dan_fen_xiang);
		it = getIntent();
		// With no extra the default 7 matches neither branch, so no request is made.
		type = it.getIntExtra("type", 7);
		// Tasks start before list and adapter exist below, yet onPostExecute is posted to the UI
		// thread and cannot run until onCreate returns, so both are set by then.
		if (1 == type) {
			new MyTask().execute();
		} else if (2 == type) {
			aid = it.getStringExtra("aid");
			new MyTask1().execute();
		}
		null_content = (RelativeLayout) findViewById(R.id.null_content);
		list = new ArrayList<Map<String, String>>();
		bitmap = FinalBitmap.create(this);
		// FinalBitmap shows moren in each ImageView until the remote image loads.
		bitmap.configLoadingImage(R.drawable.moren);
		mListView = (ListView) findViewById(R.id.showList);

		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent it = new Intent(ShaiDanFenXiangActivity.this,
						WebActivity.class);
				it.putExtra("title", "晒单详情");
				// arg2 is the tapped row position; this local shareid comes from that row's map.
				String shareid = list.get(arg2).get("shareid");
				it.putExtra("falg", "1");
				it.putExtra("neirong", list.get(arg2).get("neirong"));
				it.putExtra("picurl", list.get(arg2).get("picurl"));
				it.putExtra("web", "http://203.0.113.10/index.php?s=/home/share/sharecon/shareid/" + shareid);
				startActivity(it);

			}
		});

	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Viewholder holder = null;
			// Inflates and looks up children only for a new row, caching them in the tag for
			// reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.activity_shaidan_show_list, null);
				holder = new Viewholder();
				holder.header_Img = (ImageView) convertView
						.findViewById(R.id.header_img);
				holder.imgss = (ImageView) convertView.findViewById(R.id.imgss);
				holder.name_tv = (TextView) convertView
						.findViewById(R.id.name_tv);
				holder.time_tv = (TextView) convertView
						.findViewById(R.id.time_tv);
				holder.title_tv = (TextView) convertView
						.findViewById(R.id.title_tv);
				holder.goods_tv = (TextView) convertView
						.findViewById(R.id.goods_tv);
				holder.jieshao_Tv = (TextView) convertView
						.findViewById(R.id.jieshao_Tv);
				convertView.setTag(holder);
			} else {
				holder = (Viewholder) convertView.getTag();
			}
			Map<String, String> map = list.get(position);
			String hederUrl = map.get("picurl");
			String imageurl = map.get("imageurl");
			// Both images are set on every bind, so a recycled row gets its new row's URLs.
			bitmap.display(holder.header_Img, hederUrl);
			bitmap.display(holder.imgss, imageurl);
			holder.name_tv.setText(map.get("name"));
			holder.time_tv.setText(map.get("date"));
			holder.title_tv.setText(map.get("title"));
			holder.goods_tv.setText(map.get("shopname"));
			holder.jieshao_Tv.setText(map.get("neirong"));

			return convertView;
		}

		class Viewholder {
			ImageView header_Img;
			TextView name_tv;
			TextView time_tv;
			TextView title_tv;
			TextView goods_tv;
			TextView jieshao_Tv;
			ImageView imgss;

		}

	}

	class MyTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Paired with dismissDialog at the start of onPostExecute.
			showDialog();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String result = null;
			try {
				URL url = new URL(URL_STR);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				// A non-200 reply leaves result null, like an exception, so onPostExecute shows
				// the network toast.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line;
					// readLine drops line breaks; the lines are joined into one string for the
					// JSON parser.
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
				Toast.makeText(ShaiDanFenXiangActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// The reply must be an object with a "data" array; a missing key or field
					// makes getString or getInt throw, ending in the catch.
					JSONArray array = new JSONObject(result)
							.getJSONArray("data");
					list.clear();
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject object = array.getJSONObject(i);
						map.put("name", object.getString("name"));
						map.put("picurl", object.getString("picurl"));
						map.put("shareid", object.getString("shareid"));
						map.put("AID", object.getString("AID"));
						map.put("title", object.getString("title"));
						map.put("imageurl", object.getString("imageurl"));
						map.put("neirong", object.getString("neirong"));
						map.put("date", object.getString("date"));
						map.put("shopname", object.getString("shopname"));
						// The int is kept as its decimal text, so 3 becomes "3".
						map.put("page", object.getInt("page") + "");
						list.add(map);
					}
					// An empty array shows null_content and hides the list without notifying the
					// adapter.
					if (list.size() == 0) {
						null_content.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						return;
					}
					null_content.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ShaiDanFenXiangActivity.this, "数据出错",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Same flow as MyTask but POSTs aid to URL_STR1; it does not store AID and shows no toast on a
	 * JSON error.
	 */
	class MyTask1 extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String result = null;
			map = new HashMap<String, String>();
			// The single form field is encoded by GetDataUtil.getRequestData with utf-8.
			map.put("aid", aid);
			try {
				URL url = new URL(URL_STR1);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// The body must be written before getResponseCode, which sends the request and
				// waits for the reply.
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(map, "utf-8").toString()
						.getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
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
			// null covers both a non-200 reply and any exception in doInBackground.
			if (result == null) {
				Toast.makeText(ShaiDanFenXiangActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONArray array = new JSONObject(result)
							.getJSONArray("data");
					list.clear();
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject object = array.getJSONObject(i);
						map.put("name", object.getString("name"));
						map.put("picurl", object.getString("picurl"));
						map.put("shareid", object.getString("shareid"));
						map.put("title", object.getString("title"));
						map.put("imageurl", object.getString("imageurl"));
						map.put("neirong", object.getString("neirong"));
						map.put("date", object.getString("date"));
						map.put("shopname", object.getString("shopname"));
						map.put("page", object.getInt("page") + "");
						list.add(map);
					}
					if (list.size() == 0) {
						null_content.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						return;
					}
					null_content.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					// Only logged; the screen keeps whatever visibility it had before.
					e.printStackTrace();
				}
			}
		}

	}
}
