/*
 * Shows the current user's recharge records as a paged, pull-to-refresh list. onCreate wires the
 * views and gesture listener, then starts MyTask1 for the first page. MyTask1 downloads one page
 * in the background and parses the JSON on the UI thread. It then replaces or appends rows in list
 * and stops the refresh indicators. page, pageCount, isRefresh and isLoadingMore are shared by the
 * listener and the task, and must be set before each task starts. MyAdapter draws straight from
 * list.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshBase;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChongZhiJiLuActivity extends BaseActivity {

	private TextView duihuan_textview;
	private ImageView back_img;
	private ListView listview;
	private RelativeLayout goods_null;
	/**
	 * Rows drawn by MyAdapter. Each map holds six string fields copied from one JSON record. It is
	 * changed only in onPostExecute, on the UI thread.
	 */
	private List<Map<String, String>> list;
	private Map<String, String> map;
	private BaseAplication app;
	private  MyAdapter adapter;
	/**
	 * Pull-to-refresh wrapper; listview is the ListView it contains.
	 */
	private PullToRefreshListView mListView;
	/** 加载的页数默认为第1页 **/
	private int page = 1;
	/** 总页数 **/
	private int pageCount = 0;
	/** ListView 下拉刷新、上拉加载标志位 **/
	private boolean isRefresh = false;
	/**上拉时加的标志**/
	private boolean isLoadingMore = false;
	/** URL_STR地址 **/
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/user/getRechargeList/userid/";
	/** 刷新时间的显示格式 **/
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chong_zhi_ji_lu);
		app = (BaseAplication) getApplication();
		duihuan_textview = (TextView) findViewById(R.id.duihuan_textview);
		back_img = (ImageView) findViewById(R.id.back_img);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		// 下拉刷新上拉加载
		mListView.setPullRefreshEnabled(true);
		// Turns on loading the next page when the user pulls up at the bottom of the list.
		mListView.setScrollLoadEnabled(true);
		// 上拉下拉监听事件
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						/** 下拉刷新值为第一页 **/
						listview.setAdapter(adapter);
						// A pull-down restarts at page 1. isRefresh skips the dialog, and because
						// isLoadingMore stays false, onPostExecute clears the list before adding
						// the new rows.
						page = 1;
						isRefresh = true;
						new MyTask1().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						/** 判断如果没有更多的数据 **/
						page++;
						// page is increased before the test. For example, with pageCount 3 and
						// page 3, page becomes 4 and fails the test. It stays 4, so later pull-ups
						// also fail until a pull-down resets it to 1.
						if (page <= pageCount) {
							// isLoadingMore keeps the existing rows and lets a failed request step
							// page back. isRefresh skips the dialog and ends the indicators
							// afterwards.
							isLoadingMore = true;
							isRefresh = true;
							new MyTask1().execute();
						} else {
							Toast.makeText(ChongZhiJiLuActivity.this, "没有更多数据",Toast.LENGTH_SHORT).show();
							// No task runs in this branch, so the footer indicator must be stopped
							// here.
							mListView.onPullUpRefreshComplete();
						}
					}

				});
		// Assigned after the listener is set. The listener reads listview and adapter only when a
		// gesture fires, which is after onCreate has assigned both.
		listview = mListView.getRefreshableView();
		list = new ArrayList<Map<String, String>>();
		goods_null = (RelativeLayout) findViewById(R.id.goods_null);
		// 返回
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 去充值
		duihuan_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ChongZhiJiLuActivity.this,
						ChongZhiActivity.class);
				startActivity(it);
				// Closes this screen, so Back from the recharge screen does not return here.
				finish();
			}
		});
		// 适配器
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		// First load: isRefresh is false, so onPreExecute shows the dialog and onPostExecute skips
		// the refresh-complete block.
		new MyTask1().execute();
	}

	// setLastUpdateTime() formatDateTime()这两个方法为了设置刷新时间
	private void setLastUpdateTime() {
		// 获取当前系统时间
		String text = formatDateTime(System.currentTimeMillis());
		// Only pull-down and pull-up loads reach this, through the completion block in
		// onPostExecute.
		mListView.setLastUpdatedLabel(text);
	}
	// 时间为0时返回空
	private String formatDateTime(long time) {
		// setLastUpdateTime always passes the current clock, so the empty label comes only from a
		// direct call with 0.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map. getView reads list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and looks up the row views only for a new row. Recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.chongzhijilu_list_item, null);
				holder = new ViewHolder();
				holder.chongzhi_monet = (TextView) convertView
						.findViewById(R.id.chongzhi_monet);
				holder.chongzhi_shijian = (TextView) convertView
						.findViewById(R.id.chongzhi_shijian);
				holder.chongzhi_state = (TextView) convertView
						.findViewById(R.id.chongzhi_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = list.get(position);
			// For example, RechargePrice "50" is shown as "50元".
			holder.chongzhi_monet.setText(map.get("RechargePrice")+"元");
			holder.chongzhi_shijian.setText(map.get("AddTime"));
			return convertView;
		}

		class ViewHolder {
			TextView chongzhi_monet;
			TextView chongzhi_shijian;
			TextView chongzhi_state;
		}

	}

	/** 获取后台数据 **/
	class MyTask1 extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			map = new HashMap<String, String>();
			// The dialog is shown only for the first load; gesture loads rely on the pull
			// indicators instead.
			if (!isRefresh) {
				showDialog();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			map = new HashMap<String, String>();
			try {
				// For example, uid 7 and page 2 produce a URL ending in userid/7/startPage/2.
				URL url = new URL(URL_STR + app.getUid()+"/startPage/" + page);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 接收服务器响应的延迟时间，单位：毫秒
				conn.setReadTimeout(10000);
				// A status other than 200, or any exception, leaves result null, and onPostExecute
				// reports that as a network problem.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					// The body is decoded as GB2312. readLine strips line breaks, so the response
					// is joined into one string.
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line = null;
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
			// On failure, page-- undoes the increment made by a pull-up, so the same page is
			// requested again next time.
			if (result == null) {
				Toast.makeText(ChongZhiJiLuActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
				if (isLoadingMore) {
					page--;
				}
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The server's startPage and pageCount replace the local paging state.
					// pageCount limits later pull-ups. A JSON error is caught below and leaves
					// list unchanged.
					page = Integer.parseInt(jsonObject.getString("startPage"));
					pageCount = jsonObject.getInt("pageCount");
					JSONArray array = jsonObject.getJSONArray("data");
					/** 清空 list **/
					if (isRefresh && !isLoadingMore) {
						// Cleared only for a pull-down, so a load-more appends. The first load
						// starts with an empty list anyway.
						list.clear();
					}
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject object = array.getJSONObject(i);
						map.put("ID", object.getString("ID"));
						map.put("UserID", object.getString("UserID"));
						map.put("RechargePrice", object.getString("RechargePrice"));
						map.put("RechargeType", object.getString("RechargeType"));
						map.put("RechargePublished", object.getString("RechargePublished"));
						map.put("AddTime", object.getString("AddTime"));
						list.add(map);
					}
					// Swaps in the empty-records view when no rows exist. The adapter is notified
					// only when the list is shown.
					if (list.size() == 0) {
						goods_null.setVisibility(View.VISIBLE);
						listview.setVisibility(View.GONE);
					} else {
						goods_null.setVisibility(View.GONE);
						listview.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs after pull-down and pull-up loads whether they succeed or fail. Both complete
			// calls are made because either gesture may have started the task. Clearing the flags
			// makes the next load start clean.
			if (isRefresh) {
				// 下拉刷新完成
				mListView.onPullUpRefreshComplete();
				mListView.onPullDownRefreshComplete();
				// 设置下拉刷新时间
				setLastUpdateTime();
				isRefresh = false;
				isLoadingMore = false;
			}
		}
	}
}
