/*
 * Shows a pull-to-refresh grid of recently drawn items, each either counting down to its
 * announcement, waiting for the winner, or showing the winner. MyTask3 fetches one page and
 * appends rows to list, with a countdown list whose entries (milliseconds as text, or a marker
 * string) line up with the rows by index; after the first parse, listcopy and copyList are the
 * same objects as list and counterList. MyThread decrements those countdowns about every 33 ms
 * under a lock on the fragment and posts messages to handler, which redraws visible timers or the
 * whole grid. When a countdown ends, the row becomes type 3, getView starts MyTask4 for it, and a
 * successful reply turns it into type 2 with winner details. Pulling down reloads from page 1, and
 * releasing a touch near the bottom loads the next page.
 */
package com.example.didikuaigou.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseFragment;
import com.example.didikuaigou.R;
import com.example.didikuaigou.activity.GoodsContentActivity;
import com.example.didikuaigou.tool.CountDownTimer;
import com.example.didikuaigou.tool.NetWork;
import com.example.didikuaigou.view.MyGridView;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshBase;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshScrollView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 界面：最新揭晓
 * 
 */
public class ZuiXinFragment extends BaseFragment {

	private MyGridView news_gridview;
	private MyGridAdapter1 aGridAdapter;// 第一个gridview的适配器
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private ScrollView mScrollView;
	private LinearLayout ll;
	private LinearLayout llF;
	private TextView unload_yv;
	private FinalBitmap bitmap;
	private String strings[] = new String[2];
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/djs/index";
	private static String URL_STR4 = "http://203.0.113.10/index.php?s=home/Jisuan/get_winner/aid/";
	private View view;
	private Executor mExecutors;
	/**
	 * Set from each item's now_time while parsing, so countdowns are measured against the server's
	 * clock rather than the device's.
	 */
	private long nowMillis = 0;// 服务器的时间
	/**
	 * Incremented by loading() before a request, decremented after a failed response, and
	 * overwritten by the startPage the server reports.
	 */
	private int page = 1;// 将要请求的页码
	/**
	 * Replaced by pageCount from each response; loading() stops requesting once page passes it.
	 */
	private int count = 1;// 看服务器最多有多少页
	private SimpleDateFormat format;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private long addtime = 0;

	private List<Map<String, String>> list;// 全局数据，无论上拉，下拉，都添加到此集合，并刷新
	/**
	 * After the first successful parse this refers to the same list as list; the adapter reads its
	 * rows from here.
	 */
	private List<Map<String, String>> listcopy;
	/**
	 * Each entry matches the row of listcopy at the same index: remaining milliseconds as decimal
	 * text, "qwe" for a row that needs no timer, or "qaz" for a countdown that just ended and
	 * still needs a full redraw.
	 */
	private List<String> copyList;// 倒计时集合
	private MyThread thread;
	private List<String> counterList;
	private String datePattern = "yyyy-MM-dd HH:mm:ss";
	/**
	 * MyThread checks this on every loop, and setting it true ends that thread; it is set by a
	 * refresh, by hiding the fragment, or when all countdowns have ended.
	 */
	private boolean isStop = false;
	/**
	 * Never reset once startRefresh sets it, so every later successful response also closes the
	 * pull header and stamps the update time.
	 */
	private boolean isRefesh = false;
	/**
	 * True while a next-page request runs; it blocks another load and stops MyThread from posting
	 * timer redraws.
	 */
	private boolean isLoading = false;
	private long shijiancha = 0l;
	private boolean isBeRefresh;
	private MyCountDownTime countDownTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_zuixin, container,
				false);

		// Ten threads shared by the page requests; MyTask4 runs on the default AsyncTask executor
		// instead.
		mExecutors = Executors.newFixedThreadPool(10);
		countDownTime = new MyCountDownTime(System.currentTimeMillis(), 66);
		view = LayoutInflater.from(mActivity).inflate(
				R.layout.zuixin_scroll_layout, null);

		format = new SimpleDateFormat(datePattern);
		bitmap = FinalBitmap.create(mActivity);
		bitmap.configLoadfailImage(R.drawable.moren);
		bitmap.configLoadingImage(R.drawable.moren);
		list = new ArrayList<Map<String, String>>();
		listcopy = new ArrayList<Map<String, String>>();
		copyList = new ArrayList<String>();
		counterList = new ArrayList<String>();
		mPullToRefreshScrollView = (PullToRefreshScrollView) rootView
				.findViewById(R.id.MainGridViewScroll);

		news_gridview = (MyGridView) view.findViewById(R.id.news_gridview);

		// The grid's layout is added into this scroll view below, so the whole grid scrolls inside
		// the pull-to-refresh container.
		mScrollView = mPullToRefreshScrollView.getRefreshableView();
		mScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

		ll = (LinearLayout) view.findViewById(R.id.MainGridViewScrollLinear);
		llF = (LinearLayout) view.findViewById(R.id.MainGridViewFooterLinear);
		unload_yv = (TextView) view.findViewById(R.id.unload_yv);

		aGridAdapter = new MyGridAdapter1();
		news_gridview.setAdapter(aGridAdapter);
		news_gridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent it = new Intent(mActivity,
								GoodsContentActivity.class);

						// Position indexes list, which holds the same rows the adapter shows, so
						// the clicked row's aiid and id go to the detail screen.
						it.putExtra("aid",
								list.get(position).get("aiid"));
						it.putExtra("id", list.get(position).get("id"));
						startActivity(it);

					}
				});
		mScrollView.addView(view);
		mPullToRefreshScrollView.setPullRefreshEnabled(true);
		// Only pull-down is enabled; the next page is loaded from the touch listener instead of by
		// pulling up.
		mPullToRefreshScrollView.setPullLoadEnabled(false);
		mPullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

						startRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			private int lastY = 0;
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger release checks for the bottom, and returning false leaves the
				// event unconsumed so scrolling still works.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					detectScrollX();
				}
				return false;
			}
		});
		mPullToRefreshScrollView.doPullRefreshing(true, 0);
		thread = new MyThread();
		return rootView;
	}

	public void detectScrollX() {
		// Bottom margin of 100 dp in pixels; at density 3.0 this is 300 px.
		final int flHeight = dip2px(mActivity, 100);

		// The scroll position is read 400 ms after the release, so scrolling that continues after
		// the finger lifts is counted.
		new Handler().postDelayed(new Runnable() {
			public void run() {

				int lastY = mScrollView.getScrollY();

				// heightBelowTop is the content height still below the top edge of the viewport;
				// if it is no larger than the viewport plus the margin, the bottom is near.
				int heightBelowTop = ll.getHeight() - lastY;
				// Example: content 3000 px, scrollY 1800, container 1000 px and margin 300 px give
				// 1200 <= 1300, so the next page loads.
				int loadThreshold = mPullToRefreshScrollView.getHeight() + flHeight;
				// 接近底部且未在加载时，加载下一页
				if (heightBelowTop <= loadThreshold && !isLoading) {
					loading();
				}
			}
		}, 400);

	}

	/**
	 * 标签改变时，得通知fragment改变其自身状态
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming visible resumes counting and refreshes from page 1; becoming hidden only sets
		// isStop, which ends MyThread.
		if (!hidden) {
			isStop = false;
			if (NetWork.isNetworkAvailable(mActivity)) {
				mPullToRefreshScrollView.doPullRefreshing(true, 0);
			} else {
				Toast.makeText(mActivity, "当前网络连接不可用", Toast.LENGTH_SHORT).show();
			}

		} else {
			isStop = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume asks for a refresh when the network is up; otherwise only a toast appears
		// and the current rows stay.
		if (NetWork.isNetworkAvailable(mActivity)) {
			mPullToRefreshScrollView.doPullRefreshing(true, 0);
		} else {
			Toast.makeText(mActivity, "当前网络连接不可用", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 加载更多
	 */
	public void loading() {

		// The page is advanced before the check. With count 3, pages 4 and 5 show the end toast;
		// from page 6 on neither branch runs and nothing shows, while page keeps rising with each
		// call.
		page++;

		if (page - count < 3 && page > count) {
			Toast.makeText(mActivity, "已经到底了哦~", Toast.LENGTH_LONG).show();
		} else {
			if (page <= count) {
				// Set before the request so detectScrollX does not start a second load; MyTask3
				// clears it after a null response or a successful parse.
				isLoading = true;
				llF.setVisibility(View.VISIBLE);
				unload_yv.setVisibility(View.GONE);

				// No page is passed; doInBackground reads the page field itself.
				new MyTask3().executeOnExecutor(mExecutors, new String[] {});
			}

		}

	}

	/**
	 * 更新某个item的时间textview
	 */
	private void updateProgressPartly(String progress, int position) {
		// 可见范围内position起始位置
		int firstPosition = news_gridview.getFirstVisiblePosition();
		int lastPosition = news_gridview.getLastVisiblePosition();
		// Rows outside the visible range are left alone and get their text the next time getView
		// binds them. Example: first visible 4 and position 6 give child index 2.
		if (position >= firstPosition && position <= lastPosition) {
			// 获取指定位置view对象
			View view = news_gridview.getChildAt(position - firstPosition);
			if (view.getTag() instanceof MyGridAdapter1.ViewHolder) {
				MyGridAdapter1.ViewHolder vh = (MyGridAdapter1.ViewHolder) view.getTag();

				vh.timer.setText(progress);
			}
		}
	}

	/**
	 * Formats milliseconds as minutes, seconds and hundredths, two digits each: 125340 ms gives 2
	 * min, 5 s and 34, so "02:05:34". Minutes above 99 print with more digits.
	 */
	private String gettext(long countTime) {

		long min = countTime / (60 * 1000);
		long sec = (countTime % (60 * 1000)) / (1000);
		long minsec = (countTime % 1000) / 10;

		return new StringBuilder(String.format("%02d", min)).append(":")
				.append(String.format("%02d", sec)).append(":")
				.append(String.format("%02d", minsec)).toString();
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 25 dp at density 1.5 is 37.5,
		// plus 0.5 gives 38.
		return (int) (dpValue * scale + 0.5f);
	}

	// 点击刷新响应
	public synchronized void startRefresh() {

		// Setting isStop ends the running MyThread loop. A new thread is started after page 1
		// parses.
		isStop = true; // 停止线程
		// Synchronized on the fragment like MyThread's tick and the parse block, so the lists are
		// never cleared in the middle of either.
		page = 1;
		list.clear();
		listcopy.clear();
		copyList.clear();
		counterList.clear();
		aGridAdapter.notifyDataSetChanged();
		// Tells MyTask3 to close the pull header and stamp the update time when the response
		// arrives.
		isRefesh = true;
		new MyTask3().executeOnExecutor(mExecutors, new String[] {});

	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullToRefreshScrollView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {

		// A zero time gives an empty label.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));

	}

	// 只更新某个item
	private void updatePartly(Map<String, String> map, int position) {
		// 可见范围内position起始位置
		int firstPosition = news_gridview.getFirstVisiblePosition();
		int lastPosition = news_gridview.getLastVisiblePosition();
		if (position >= firstPosition && position <= lastPosition) {
			View view = news_gridview.getChildAt(position - firstPosition);
			if (view.getTag() instanceof MyGridAdapter1.ViewHolder) {
				MyGridAdapter1.ViewHolder vh = (MyGridAdapter1.ViewHolder) view.getTag();
				// Switches one visible cell to the winner layout without rebinding the grid; only
				// the text before the first space of date is shown.
				vh.jiexiao_ing_layout.setVisibility(View.GONE);
				vh.jiexiao_ed_layout.setVisibility(View.VISIBLE);

				vh.winner_name.setText(map.get("win"));
				vh.winner_join.setText(map.get("join"));
				vh.winner_num.setText(map.get("number"));
				strings = map.get("date").split(" ");
				vh.winner_date.setText(strings[0]);
			}
		}
	}

	class MyCountDownTime extends CountDownTimer {

		public MyCountDownTime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

		}

		/**
		 * millisUntilFinished 离倒计时完成还有多少毫秒
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			if (isStop) {
				cancel();
			} else {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						for (int i = 0; i < copyList.size(); i++) {
							Map<String, String> map = listcopy.get(i);
							Long time = Long.parseLong(copyList.get(i));
							time -= 67;
							if (time <= 67) {

								if (map.get("type").equals("1")) {
									map.put("type", "3");
								}

							} else {
								copyList.set(i, String.valueOf(time));
							}
						}
						return null;
					}
				}.executeOnExecutor(mExecutors, new Void[] {});

				if (!isLoading) {
					aGridAdapter.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Built with the looper of the thread that creates the fragment; MyThread posts here so that
	 * view changes run on that thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// 请求最新集合，刷新倒计时数据
				for (int i = 0; i < counterList.size(); i++) {
					if (copyList.get(i).equals("qaz")) {
						aGridAdapter.notifyDataSetChanged();
						copyList.set(i, "qwe");
					} else if (!copyList.get(i).equals("qwe")) {
						long time1 = Long.parseLong(copyList.get(i));
						if (time1 > 33) {
							updateProgressPartly(gettext(time1), i);
						}

					}
				}
				break;
			case 1:
				// 刷新数据，更新哦所有条目
				aGridAdapter.notifyDataSetChanged();

				break;
			}
		};
	};

	/**
	 * Each start uses a new instance created by MyTask3; the loop ends for good once isStop is
	 * seen true.
	 */
	class MyThread extends Thread {

		@Override
		public void run() {
			super.run();
			boolean isNeedSend = false;
			while (!isStop) {
				long old = System.currentTimeMillis();
				// Spins until 33 ms have passed; no sleep is used, so the thread stays runnable
				// for the whole wait.
				while (System.currentTimeMillis() - old < 33) {
				}
				if (isStop) {
					break;
				}
				// falg means at least one countdown is still running after this tick; flag means
				// at least one ended on this tick.
				boolean falg = false;
				boolean flag = false;// 定义一个状态，来确定是否所有item都停了
				// 判断当前项的倒计时是否推
				synchronized (ZuiXinFragment.this) {
					// Holding the fragment lock keeps startRefresh and the parse from changing the
					// lists mid-tick; marker entries are skipped and only type 1 rows are
					// decremented.
					for (int i = 0; i < copyList.size(); i++) {
						if (copyList.get(i).equals("qaz")
								|| copyList.get(i).equals("qwe")) {
							continue;
						} else {
							Map<String, String> map = listcopy.get(i);
							long time = Long.parseLong(copyList.get(i));// 获取当前倒计时
							time -= 33;// 将当前倒计时减33
							if (map.get("type").equals("1")) {
								// Once any running countdown is seen, isNeedSend stays true for
								// the rest of this thread's life.
								isNeedSend = true;
								// Example: 50 ms left drops to 17, which is at most 33, so the row
								// turns to type 3 and is marked "qaz" instead of showing less than
								// one tick.
								if (time <= 33) {
									map.put("type", "3");
									flag = true;
									copyList.set(i, "qaz");// 倒计时结束，标记为待计算
								} else {
									falg = true;
									copyList.set(i, String.valueOf(time));
								}
							}
						}

					}
				}
				// When nothing is left running and something ended this tick, the thread stops
				// itself and asks for a full redraw; because isStop is then true, MyTask3 starts a
				// new thread for the next page.
				if (!falg && flag) {
					isStop = true;
					handler.sendEmptyMessage(1);
				}
				// Timer redraws are skipped while a page is loading.
				if (isNeedSend && !isStop && !isLoading) {
					handler.sendEmptyMessage(0);
				}

			}
		}
	}

	// 全局的gridview
	class MyGridAdapter1 extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count comes from listcopy; copyList runs parallel to it by index.
			return listcopy.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.grid_zuixin_layout, null);
				holder = new ViewHolder();

				holder.goods_img = (ImageView) convertView
						.findViewById(R.id.goods_img);
				holder.goods_title = (TextView) convertView
						.findViewById(R.id.goods_title);
				holder.zhuangtai = (TextView) convertView
						.findViewById(R.id.zhuangtai);
				holder.timer = (TextView) convertView.findViewById(R.id.timer);
				holder.winner_name = (TextView) convertView
						.findViewById(R.id.winner_name);
				holder.winner_join = (TextView) convertView
						.findViewById(R.id.winner_join);
				holder.winner_num = (TextView) convertView
						.findViewById(R.id.winner_num);
				holder.winner_date = (TextView) convertView
						.findViewById(R.id.winner_date);
				holder.jiexiao_ing_layout = (LinearLayout) convertView
						.findViewById(R.id.jiexiao_ing_layout);
				holder.jiexiao_ed_layout = (LinearLayout) convertView
						.findViewById(R.id.jiexiao_ed_layout);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 获得当前的type
			holder.timer.setTextSize(30);
			Map<String, String> map = listcopy.get(position);
			// Type 1 is counting down, 2 is announced with winner details, 3 has ended and awaits
			// the winner; rows from the server start as 1 or 2.
			int types = Integer.parseInt(map.get("type"));
			bitmap.display(holder.goods_img, map.get("picker"));
			holder.goods_title.setText(map.get("title"));
			if (types == 2) {
				holder.jiexiao_ing_layout.setVisibility(View.GONE);
				holder.jiexiao_ed_layout.setVisibility(View.VISIBLE);

				holder.winner_name.setText(map.get("win"));
				holder.winner_join.setText(map.get("join"));
				holder.winner_num.setText(map.get("number"));
				strings = map.get("date").split(" ");
				holder.winner_date.setText(strings[0]);
			}
			if (types == 1) {
				holder.jiexiao_ing_layout.setVisibility(View.VISIBLE);
				holder.jiexiao_ed_layout.setVisibility(View.GONE);
				holder.timer.setTextSize(30);
				// A marker string in copyList makes parseLong throw, and the timer text is then
				// left as it was.
				try {
					long time1 = Long.parseLong(copyList.get(position));
					holder.timer.setText(gettext(time1));
				} catch (Exception e) {

				}
			}
			if (types == 3) {
				holder.jiexiao_ing_layout.setVisibility(View.VISIBLE);
				holder.jiexiao_ed_layout.setVisibility(View.GONE);
				holder.timer.setTextSize(20);
				holder.timer.setText("正在计算。。。");

				// One winner request starts each time a type 3 row is bound, carrying its
				// position, id and aiid; the row stays type 3 until MyTask4 succeeds.
				new MyTask4().execute(new String[] { String.valueOf(position),
						map.get("id"), map.get("aiid") });

			}

			return convertView;
		}

		class ViewHolder {
			ImageView goods_img;
			TextView goods_title;
			TextView zhuangtai;
			TextView timer;
			TextView winner_name;
			TextView winner_join;
			TextView winner_num;
			TextView winner_date;
			LinearLayout jiexiao_ing_layout;
			LinearLayout jiexiao_ed_layout;
		}
	}

	class MyTask3 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (page > 1 && !isADD) {
				isADD = true;
				old = System.currentTimeMillis();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			try {
				// The reply is decoded as GB2312 with a 6000 ms read timeout; a non-200 code or
				// any exception leaves result null, which onPostExecute treats as a network
				// failure.
				URL url = new URL(URL_STR3 + "/startPage/" + page);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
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
			isBeRefresh = true;
			if (result == null) {

				Toast.makeText(mActivity, "请检查您的网络连接。。", Toast.LENGTH_LONG)
						.show();
				mPullToRefreshScrollView.onPullDownRefreshComplete();
				isLoading = false;
				// Decrements page so that, after a failed next-page load, the same page is
				// requested again.
				page--;
				llF.setVisibility(View.GONE);
				unload_yv.setVisibility(View.VISIBLE);

			} else {

				if (isRefesh) {
					mPullToRefreshScrollView.onPullDownRefreshComplete();

					setLastUpdateTime();
				}

				try {
					// 解析数据，存到gridview的数据源
					JSONObject jsonObject = new JSONObject(result);
					JSONArray array = jsonObject.getJSONArray("data");
					// The server's startPage and pageCount replace the local values.
					page = jsonObject.getInt("startPage");// 如果点击刷新，则请求page=1,其余的点击加载，page+1
					count = jsonObject.getInt("pageCount");
					synchronized (ZuiXinFragment.this) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("picker", object.getString("picker"));
							map.put("id", object.getString("id"));
							map.put("aiid", object.getString("aiid"));
							map.put("title", object.getString("title"));
							map.put("win", object.getString("win"));
							map.put("join", object.getString("join"));
							map.put("number", object.getString("number"));
							map.put("date", object.getString("date"));
							String djs_end_time = object
									.getString("djs_end_time");
							String now_time = object.getString("now_time");
							map.put("djs_end_time", djs_end_time);
							try {
								// The countdown is end time minus the server's now_time, both as
								// yyyy-MM-dd HH:mm:ss; end 10:05:00 and now 10:03:30 give 90000
								// ms, so the row is type 1.
								long endMillis = format.parse(djs_end_time).getTime();
								nowMillis = format.parse(now_time).getTime();

								long counttime = (endMillis - nowMillis);

								if (counttime > 0) {
									map.put("type", "1");
									counterList.add(String.valueOf(counttime));
								} else {
									map.put("type", "2");
									counterList.add("qwe");
								}
							} catch (ParseException e) {
							}

							// Rows are appended, so a later page adds to the rows of earlier
							// pages.
							list.add(map);
						}
						// Points the adapter's lists at the accumulated lists; from here on each
						// pair of names shares one list.
						copyList = counterList;
						listcopy = list;
					}
					llF.setVisibility(View.GONE);
					unload_yv.setVisibility(View.VISIBLE);
					isBeRefresh = false;
					// A counting thread is started for the first page, and for a later page once the
					// thread has stopped itself. Otherwise later pages join the thread that is running.
					if (page == 1 || isStop) {
						isStop = false;
						new MyThread().start();
					}

					aGridAdapter.notifyDataSetChanged();
					isLoading = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

	}

	private boolean isADD = false;
	private long old = 0l;
	private long now = 0l;

	class MyTask4 extends AsyncTask<String, Void, String> {
		private String positonss = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			// Kept so onPostExecute can find the row this reply belongs to.
			positonss = params[0];
			try {
				// The request path is built from aiid followed by id.
				URL url = new URL(URL_STR4 + params[2] + "/qs/" + params[1]);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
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
			if (result == null) {

				Toast.makeText(mActivity, "请检查您的网络连接。。", Toast.LENGTH_LONG)
						.show();

			} else {

				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");

					if (status == 1) {

						JSONObject daJsonObject = jsonObject
								.getJSONObject("data");
						// The size check skips the update when the list has shrunk since the
						// request, for example after a refresh cleared it.
						if (listcopy.size() > Integer.valueOf(positonss)) {
							// The reply also replaces the row's id and aiid, which the item click
							// then passes to the detail screen.
							listcopy.get(Integer.valueOf(positonss))
									.put("type", "2");
							listcopy.get(Integer.valueOf(positonss)).put("id",
									daJsonObject.getString("NumberID"));
							listcopy.get(Integer.valueOf(positonss)).put(
									"aiid", daJsonObject.getString("AID"));
							listcopy.get(Integer.valueOf(positonss)).put("win",
									daJsonObject.getString("UserName"));
							listcopy.get(Integer.valueOf(positonss)).put("join",
									daJsonObject.getString("JoinSum"));
							listcopy.get(Integer.valueOf(positonss)).put(
									"number",
									daJsonObject.getString("WinningID"));
							listcopy.get(Integer.valueOf(positonss)).put(
									"date",
									daJsonObject.getString("AnnouncedTime"));
						}
					}

					// Runs even when status is not 1; any exception here, including a position
					// past the list's end, shows the retry toast.
					updatePartly(listcopy.get(Integer.valueOf(positonss)),
							Integer.valueOf(positonss));
				} catch (Exception e) {
					Toast.makeText(mActivity, "请刷新稍后再试", Toast.LENGTH_LONG)
							.show();
				}

			}
		}

	}
}
