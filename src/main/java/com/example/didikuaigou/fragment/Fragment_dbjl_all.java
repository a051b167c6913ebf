/*
 * Shows a paged list of records for the user id held by the application object, loaded from a
 * server as JSON, with pull-down refresh and pull-up paging. onCreateView wires the list view,
 * adapter and listeners, then starts the first MyTask; each MyTask downloads one page on a
 * background thread and, on the main thread, replaces or extends the shared list before notifying
 * Myadapter. The fields page, pageCount, isRefresh and isLoadingMore are shared between the
 * gesture listeners and the task, and decide which page is asked for, whether the dialog shows,
 * whether the list is cleared, and whether page is rolled back. Myadapter draws each row in one of
 * two layouts, chosen by its "reg" value.
 */
package com.example.didikuaigou.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.activity.GoodsContentActivity;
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

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_dbjl_all extends Fragment {
	private BaseAplication app;
	private List<Map<String, String>> list;
	private Myadapter adapter;
	/**
	 * Base address only; doInBackground appends the user id, then "/startPage/" and the page
	 * number.
	 */
	private static final String URL_STR = "http://203.0.113.10/index.php?s=/home/record/all/userid/";
	private FinalBitmap bitmap;
	private LinearLayout duobao_null;
	/**
	 * One-based page to request; after each successful response it is overwritten by the server's
	 * "startPage".
	 */
	private int page = 1;
	/**
	 * True while a task started by a pull gesture is running: it hides the progress dialog and
	 * makes onPostExecute end the pull animations.
	 */
	private boolean isRefresh = false;
	private boolean isLoadingMore = false;// 正在加载更多数据
	/**
	 * Set from the last response; while it is still 0, a pull-up moves page to 2, which exceeds
	 * it, so only the toast is shown.
	 */
	private int pageCount = 0;
	private PullToRefreshListView mListView;
	private ListView duobao_listview;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_fragment_dbjl_all,
				container, false);
		duobao_null = (LinearLayout) rootView.findViewById(R.id.duobao_null);
		app = (BaseAplication) getActivity().getApplication();
		list = new ArrayList<Map<String, String>>();
		adapter = new Myadapter();
		bitmap = FinalBitmap.create(getActivity());
		
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.duobao_listview);
		mListView.setPullRefreshEnabled(true);
		mListView.setScrollLoadEnabled(true);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resets paging to page 1; the old rows are cleared in onPostExecute, because
				// isRefresh is true and isLoadingMore false.
				duobao_listview.setAdapter(adapter);
				page = 1;
				isRefresh = true;
				new MyTask().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Incremented before the check, e.g. page 2 with pageCount 3 becomes 3 and is
				// fetched, while page 3 becomes 4 and gets the toast.
				page++;
				if (page <= pageCount) {
					isRefresh = true;
					// Makes onPostExecute append rather than clear, and step page back if the
					// download fails.
					isLoadingMore = true;
					new MyTask().execute();
				} else {
					Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_SHORT)
							.show();
					mListView.onPullUpRefreshComplete();
				}
			}
		});
		// Assigned after the listener is registered; the listener only runs on a gesture after
		// this method returns, so it sees a non-null view.
		duobao_listview = mListView.getRefreshableView();
		duobao_listview.setAdapter(adapter);
		duobao_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent itIntent = new Intent(getActivity(),
						GoodsContentActivity.class);
				// The click position indexes list directly; "qs" is passed under the extra name
				// "id".
				itIntent.putExtra("aid", list.get(position).get("aid"));
				itIntent.putExtra("id", list.get(position).get("qs"));
				startActivity(itIntent);
			}
		});
		// The first load runs with isRefresh false, so the progress dialog is shown.
		new MyTask().execute();
		return rootView;
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time yields an empty label; setLastUpdateTime always passes the current time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	class MyTask extends AsyncTask<Void, Void, String> {
		private CustomProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new CustomProgressDialog(getActivity());
			dialog.setMessage("正在加载中...");
			if (!isRefresh) {
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				// For example, user id 42 and page 2 give the base address followed by
				// "42/startPage/2".
				URL url = new URL(URL_STR + app.getUid()+"/startPage/"+page);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10000);
				// Any status other than 200, or any exception below, leaves result null, which
				// onPostExecute treats as a failed load.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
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
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					page = Integer.parseInt(jsonObject.getString("startPage"));
					pageCount = jsonObject.getInt("pageCount");
					JSONArray dataaArray = jsonObject.getJSONArray("data");
					// Pull-down refresh clears before adding page 1; load-more appends; the first
					// load adds to a list that is still empty.
					if (isRefresh && !isLoadingMore) {
						list.clear();
					}
					// Each field is read with getString, so a missing key throws, and the catch
					// below keeps the rows already added.
					for (int i = 0; i < dataaArray.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject object = dataaArray.getJSONObject(i);
						map.put("picurl", object.getString("picurl"));
						map.put("name", object.getString("name"));
						map.put("all", object.getString("all"));
						map.put("join", object.getString("join"));
						map.put("winjoin", object.getString("winjoin"));
						map.put("aid", object.getString("aid"));
						map.put("qs", object.getString("qs"));
						map.put("win", object.getString("win"));
						map.put("number", object.getString("number"));
						map.put("date", object.getString("date"));
						map.put("reg", object.getString("reg"));
						map.put("surplus", object.getString("surplus"));
						list.add(map);
					}
					// The placeholder depends on the merged list, so an empty later page does not
					// show it once earlier rows exist.
					if (list.size()==0) {
						duobao_null.setVisibility(View.VISIBLE);
					}else {
						duobao_null.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even after a parse error, so rows added before the error are still drawn.
				adapter.notifyDataSetChanged();
			} else if (isLoadingMore) {
				// Steps back a failed load-more so that the next pull-up asks for the same page
				// again.
				page--;
			}
			// Both completions are called because either gesture may have started this task;
			// clearing both flags makes the next run a plain load unless a listener sets them
			// again.
			if (isRefresh) {
				mListView.onPullUpRefreshComplete();
				mListView.onPullDownRefreshComplete();
				setLastUpdateTime();
				isRefresh = false;
				isLoadingMore = false;
			}
		}
	}

	class Myadapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; callers read rows from list by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and looks up the child views once per recycled row; reused rows get their
			// holder from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.duobao_list_item, null);
				holder = new ViewHolder();
				holder.imag = (ImageView) convertView.findViewById(R.id.imag);
				holder.imag_img = (ImageView) convertView.findViewById(R.id.imag_img);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.title_s = (TextView) convertView.findViewById(R.id.title_s);
				holder.num_all = (TextView) convertView
						.findViewById(R.id.num_all);
				holder.num_canyu = (TextView) convertView
						.findViewById(R.id.num_canyu);
				holder.win = (TextView) convertView.findViewById(R.id.win);
				holder.win_num = (TextView) convertView
						.findViewById(R.id.win_num);
				holder.luck_num = (TextView) convertView
						.findViewById(R.id.luck_num);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.line = (TextView) convertView.findViewById(R.id.line);
				holder.title = (TextView) convertView
						.findViewById(R.id.title);
				holder.all = (TextView)
						convertView.findViewById(R.id.all);
				holder.shengyu = (TextView)
						convertView.findViewById(R.id.shengyu);
				holder.add = (TextView)
						convertView.findViewById(R.id.add);
				holder.num = (TextView)
						convertView.findViewById(R.id.num);
				holder.jiexiao_layout = (LinearLayout) convertView.findViewById(R.id.jiexiao_layout);
				holder.jinxing_layout = (LinearLayout) convertView.findViewById(R.id.jinxing_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = list.get(position);
			String reg = map.get("reg");
			// reg 0 or 1: record still in progress; anything else: already announced
			if (Integer.parseInt(reg)==1||Integer.parseInt(reg)==0) {
				holder.jiexiao_layout.setVisibility(View.GONE);
				holder.jinxing_layout.setVisibility(View.VISIBLE);
				// The "add" view and its divider are shown only for reg 0; reg 1 hides them.
				if (Integer.parseInt(reg)==0) {
					holder.add.setVisibility(View.VISIBLE);
					holder.line.setVisibility(View.VISIBLE);
				}else {
					holder.add.setVisibility(View.GONE);
					holder.line.setVisibility(View.GONE);
				}
				bitmap.display(holder.imag_img, map.get("picurl"));
				holder.title.setText(map.get("name"));
				int all = Integer.parseInt(map.get("all"));
				int join = Integer.parseInt(map.get("join"));
				holder.all.setText(String.valueOf(all));
				holder.shengyu.setText(map.get("surplus"));
				holder.num.setText(map.get("winjoin"));
				// The bar spans the total "all" and fills to "join", e.g. all 100 and join 35 fill
				// it 35 of 100.
				holder.progress.setMax(all);
				holder.progress.setProgress(join);
			}else {
				// The announced layout shows the values from "win", "number" and "date", which the
				// in-progress layout does not use.
				holder.jiexiao_layout.setVisibility(View.VISIBLE);
				holder.jinxing_layout.setVisibility(View.GONE);
				bitmap.display(holder.imag, map.get("picurl"));
				holder.title_s.setText(map.get("name"));
				holder.num_all.setText(map.get("all"));
				holder.num_canyu.setText(map.get("winjoin"));
				holder.win.setText(map.get("win"));
				holder.win_num.setText(map.get("winjoin"));
				holder.luck_num.setText(map.get("number"));
				holder.time.setText(map.get("date"));
			}
			return convertView;
		}

		/**
		 * Cached in the row view's tag so that getView skips findViewById on recycled rows.
		 */
		class ViewHolder {
			private ImageView imag;
			private ImageView imag_img;
			private TextView title_s;
			private TextView num_all;
			private TextView num_canyu;
			private TextView win;
			private TextView win_num;
			private TextView luck_num;
			private TextView time;
			private TextView line;
			private TextView title;
			private TextView all;
			private TextView shengyu;
			private TextView add;
			private TextView num;
			private ProgressBar progress;
			
			LinearLayout jiexiao_layout;
			LinearLayout jinxing_layout;
		}
	}

}
