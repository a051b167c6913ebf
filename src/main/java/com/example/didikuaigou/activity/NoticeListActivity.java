/*
 * Shows a paged list of notices for the current user, with pull-down refresh and pull-up paging.
 * onCreate wires the views and starts the first fetch. Every fetch runs MyTask1, which requests
 * the page held in page for app.getUid(), parses the JSON rows into maps in the shared list and
 * stores the server's page count in all. The pull listeners set isRefresh and isLoadingMore before
 * starting a task. Those flags decide whether the progress dialog shows and whether rows replace
 * or extend the list, and the task resets them when it ends. Tapping a row marks it read locally
 * and opens its detail page in WebActivity.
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.view.CustomProgressDialog;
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

/**
 * 消息提醒页面
 */
public class NoticeListActivity extends BaseActivity {

	private ImageView back_img;
	/**
	 * MyTask1 appends startPage/<page>/uid/<uid> to this base, so it must keep its trailing slash.
	 */
	private static String URL_STR1 = "http://203.0.113.10/index.php?s=/home/article/noticelist/";
	/**
	 * True when a pull gesture started the fetch. It suppresses the dialog, and it makes
	 * onPostExecute close the pull header and footer and stamp the update time.
	 */
	private boolean isRefresh = false;
	/**
	 * Total page count from the last parsed response. It stays 0 until one arrives, so a pull-up
	 * before then moves page to 2, fails 2 <= 0, and only shows the no-more-data toast.
	 */
	private int all = 0;
	private PullToRefreshListView notice_list;
	private ListView listView;
	private List<Map<String, String>> list;
	private MyAdapter adapter;
	private boolean isLoadingMore = false;
	/**
	 * One-based page number sent to the server. Pull-down resets it, pull-up advances it, and a
	 * failed load-more steps it back.
	 */
	private int page = 1;
	/**
	 * 下拉时更新时间
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private BaseAplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_list);
		app = (BaseAplication) getApplication();
		notice_list = (PullToRefreshListView) findViewById(R.id.notice_list);
		back_img = (ImageView) findViewById(R.id.back_img);

		list = new ArrayList<Map<String, String>>();

		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NoticeListActivity.this.finish();
			}
		});

		notice_list.setPullRefreshEnabled(true);
		notice_list.setScrollLoadEnabled(true);
		notice_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Starting again from page 1 with isLoadingMore false makes onPostExecute
						// clear the list before adding the fresh rows.
						page = 1;
						isRefresh = true;
						new MyTask1().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page is advanced before it is checked. With all = 3 and page = 3,
						// the new value 4 fails the check, so no request is sent.
						page++;
						if (page <= all) {
							isLoadingMore = true;
							isRefresh = true;
							new MyTask1().execute();
						} else {
							Toast.makeText(NoticeListActivity.this,
									"没有更多数据", Toast.LENGTH_SHORT).show();
							// No task runs on this branch, so the footer has to be closed here or
							// it would keep spinning.
							notice_list.onPullUpRefreshComplete();
						}
					}
				});

		listView = notice_list.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Flips only the local row to read, so the adapter hides its unread marker at
				// once.
				list.get(position).put("UserClick", "1");
				adapter.notifyDataSetChanged();
				Intent itIntent = new Intent(NoticeListActivity.this,
						WebActivity.class);
				itIntent.putExtra("title", "消息提醒");
				// The detail page is addressed by the row's ID and the user's uid.
				itIntent.putExtra("web", "http://203.0.113.10/index.php?s=/home/"
						+ "article/noticedetail/id/"
						+ list.get(position).get("ID") + "/uid/"
						+ app.getUid());
				startActivity(itIntent);
			}
		});
		// The adapter must exist before any task finishes, because onPostExecute and the row click
		// both call notifyDataSetChanged on it.
		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		// Initial load. isRefresh is false here, so the dialog is shown and rows are appended to
		// the empty list.
		new MyTask1().execute();
	}

	/**
	 * Writes the current time into the pull header, for example 03-14 09:05 with the MM-dd HH:mm
	 * pattern.
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		notice_list.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A time of 0 yields an empty label. The only caller passes the current clock, so that
		// branch is not reached from this class.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * Renders rows straight from list. getItem returns the position rather than the row map.
	 */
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
						R.layout.notice_list_item, null);
				holder = new ViewHolder();
				holder.notice_content = (TextView) convertView
						.findViewById(R.id.notice_content);
				holder.notice_time = (TextView) convertView
						.findViewById(R.id.notice_time);
				holder.isClick = (ImageView) convertView
						.findViewById(R.id.isClick);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.notice_content.setText(list.get(position)
					.get("ArticleTitle"));
			holder.notice_time.setText(list.get(position).get("ArticleTime"));
			// A UserClick value of "0" marks an unread notice and shows the marker. Any other
			// value hides it with INVISIBLE, so the row layout keeps its width.
			if (list.get(position).get("UserClick").equals("0")) {
				holder.isClick.setVisibility(View.VISIBLE);
			} else {
				holder.isClick.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView notice_content;
			TextView notice_time;
			ImageView isClick;
		}
	}

	/**
	 * Runs one page fetch: it downloads on a background thread and parses and updates the list on
	 * the UI thread.
	 */
	class MyTask1 extends AsyncTask<String, Void, String> {
		private CustomProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new CustomProgressDialog(NoticeListActivity.this);
			dialog.setMessage("正在加载中...");
			// The dialog is created every time but shown only for non-pull loads, which in this
			// class is only the initial load.
			if (!isRefresh)
				dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				// For example, page 2 requests the base URL followed by startPage/2/uid/ and the
				// uid.
				URL url = new URL(URL_STR1 + "startPage/" + String.valueOf(page)
						+ "/uid/" + app.getUid());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 设置超时信息
				conn.setReadTimeout(6000);
				// Any status other than 200 leaves result null, and onPostExecute reports that as
				// a connection problem.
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
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (result == null) {
				Toast.makeText(NoticeListActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
				if (isLoadingMore) {
					// Undoes the increment from onPullUpToRefresh, so the next pull-up asks for
					// the same page again. For example, a failed page 2 goes back to 1 and is
					// retried as 2.
					page--;
				}
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Rows come under the key "date", and pageCount refreshes all for the next
					// pull-up check.
					JSONArray array = jsonObject.getJSONArray("date");
					all = jsonObject.getInt("pageCount");
					// Only pull-down replaces the rows. Load-more appends, and the initial load
					// appends to an empty list.
					if (isRefresh && !isLoadingMore) {
						list.clear();
					}
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject object = array.getJSONObject(i);
						map.put("ID", object.getString("ID"));
						map.put("ArticleTitle",
								object.getString("ArticleTitle"));
						map.put("ArticleClick",
								object.getString("ArticleClick"));
						map.put("ArticleTime", object.getString("ArticleTime"));
						map.put("UserClick", object.getString("UserClick"));
						list.add(map);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// This runs after success, null results and JSON errors alike, so a pull gesture
			// always gets its header or footer closed and its flags cleared.
			if (isRefresh) {
				notice_list.onPullDownRefreshComplete();
				notice_list.onPullUpRefreshComplete();
				setLastUpdateTime();
				isRefresh = false;
				isLoadingMore = false;
			}
		}
	}
}
