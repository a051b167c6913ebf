/*
 * Runs the main screen: five tab fragments shown one at a time under a sliding side menu, a
 * side-menu list filled from the server, and a qingdan_num badge with a count. onCreate copies the
 * saved login from the "duobao" preferences into the application object, wires the tab and menu
 * listeners, shows tab 0 and starts MyTask1 to fill the side menu. onResume starts MyTask3 to
 * reload the user's aid records when logged in. recordList, the badge text and the app's num hold
 * one count between them, kept in step by MyTask3, setNum and changeRecodrid. DuoBaoFragment
 * supplies the ShowLayout and ZhuanQuLayout callbacks that the menu and tabs use to switch its
 * content.
 */
package com.example.didikuaigou.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.Interface.ShowLayout;
import com.example.didikuaigou.Interface.ShowPopupMenu;
import com.example.didikuaigou.Interface.ZhuanQuLayout;
import com.example.didikuaigou.R;
import com.example.didikuaigou.fragment.DuoBaoFragment;
import com.example.didikuaigou.tool.GetDataUtil;
import com.example.didikuaigou.view.MyListView;
import com.example.didikuaigou.view.MySlidingMenu;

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

public class MainActivity extends BaseActivity {
	// 声明底部*图*数组
	private ImageView anima_img;
	private TextView tab_duobao_img, tab_zuixin_img, tab_faxian_img,
			tab_qingdan_img, tab_wode_img, qingdan_num;
	private MySlidingMenu menu;
	private Fragment duobao_fragment, zuixin_fragment, faxian_fragment,
			qingdan_fragment, wode_fragment;

	// 声明fragment集合
	private List<Fragment> list;

	/**
	 * Index i here pairs with index i in list; setTab walks both lists together, so they need the
	 * same length and order.
	 */
	private List<TextView> mImageViews;

	private FragmentManager manager;

	private ZhuanQuLayout zhuanQuLayout;

	private List<String> recordList;

	private ShowLayout showLayout;

	/**
	 * EndX is refreshed from tab_qingdan_layout's position on every global layout pass;
	 * begainAnimation then overwrites EndY and shifts EndX before animating.
	 */
	private float EndX, EndY;
	private BaseAplication app;

	private RelativeLayout tab_qingdan_layout;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		app = (BaseAplication) getApplication();
		preferences = this.getSharedPreferences("duobao", Context.MODE_PRIVATE);
		// Login is restored only when isLogin is true; uid is copied only when non-empty, while
		// name and balance are copied even when empty.
		if(preferences.getBoolean("isLogin", false)){
			app.setLogin(true);
			String uid = preferences.getString("uid", "");
			if(!TextUtils.isEmpty(uid)){
				app.setUid(uid);
			}
			app.setUser_name(preferences.getString("user_nike_name", ""));
			app.setUser_balance(preferences.getString("user_balance", ""));
		}
		tv_All = (TextView) findViewById(R.id.tv_All);
		bitmap = FinalBitmap.create(this);
		menu = (MySlidingMenu) findViewById(R.id.menu);
		recordList = new ArrayList<String>();
		mlist = new ArrayList<Map<String, String>>();
		anima_img = (ImageView) findViewById(R.id.anima_img);
		myListView = (MyListView) findViewById(R.id.listview);
		tab_duobao_img = (TextView) findViewById(R.id.tab_duobao_img);
		tab_zuixin_img = (TextView) findViewById(R.id.tab_zuixin_img);
		tab_faxian_img = (TextView) findViewById(R.id.tab_faxian_img);
		tab_qingdan_img = (TextView) findViewById(R.id.tab_qingdan_img);
		tab_wode_img = (TextView) findViewById(R.id.tab_wode_img);
		qingdan_num = (TextView) findViewById(R.id.qingdan_num);
		tab_qingdan_layout = (RelativeLayout) findViewById(R.id.tab_qingdan_layout);
		tab_duobao_img.setSelected(true);
		mImageViews = new ArrayList<TextView>();
		mImageViews.add(tab_duobao_img);
		mImageViews.add(tab_zuixin_img);
		mImageViews.add(tab_faxian_img);
		mImageViews.add(tab_qingdan_img);
		mImageViews.add(tab_wode_img);
		tab_duobao_img.setOnClickListener(mListener);
		tab_zuixin_img.setOnClickListener(mListener);
		tab_faxian_img.setOnClickListener(mListener);
		tab_qingdan_layout.setOnClickListener(mListener);
		tab_wode_img.setOnClickListener(mListener);
		ImageView pop_search = (ImageView) findViewById(R.id.pop_search);
		pop_search.setOnClickListener(popListener);
		LinearLayout all_goods = (LinearLayout) findViewById(R.id.all_goods);
		all_goods.setOnClickListener(popListener);
		adaper = new MyAdaper();
		myListView.setAdapter(adaper);
		// A row click opens the clicked entry's title and id through zhuanQuLayout. That field is
		// assigned near the end of onCreate, but clicks are only delivered after onCreate returns.
		myListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						zhuanQuLayout.showZhuanQu(
								mlist.get(position).get("title"), mlist.get(
										position).get("id"));
						menu.toggle();
					}
				});
		// 从Activity中得到fragment 的管理器
		manager = this.getFragmentManager();
		// 通过R.id.**得到fragment对象
		duobao_fragment = manager.findFragmentById(R.id.duobao_fragment);
		// 通过duobao_fragment得到showLayout的接口对象，用此对象实现其实现类的功能
		showLayout = ((DuoBaoFragment) duobao_fragment).getShowLayout();

		zuixin_fragment = manager.findFragmentById(R.id.zuixin_fragment);
		faxian_fragment = manager.findFragmentById(R.id.faxian_fragment);
		qingdan_fragment = manager.findFragmentById(R.id.qingdan_fragment);
		wode_fragment = manager.findFragmentById(R.id.wode_fragment);
		// The order of adds fixes the tab indexes 0 to 4 that setTab, mListener and onResume use.
		list = new ArrayList<Fragment>();
		list.add(duobao_fragment);
		list.add(zuixin_fragment);
		list.add(faxian_fragment);
		list.add(qingdan_fragment);
		list.add(wode_fragment);
		// 默认设置为第0个
		setTab(0);

		ViewTreeObserver observer = tab_wode_img.getViewTreeObserver();
		// The listener is never removed, so it runs on every layout pass of the window.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				EndX = tab_qingdan_layout.getX();
				EndY = tab_qingdan_layout.getY();
			}
		});
		// Returning true marks every touch that reaches this listener as handled, so the menu's
		// own onTouchEvent never receives it.
		menu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		zhuanQuLayout = ((DuoBaoFragment) duobao_fragment)
				.getZhuanQuLayout();
		new MyTask1().execute();
	}

	/**
	 * Handed out through getShowPopupMenu so other code can toggle the side menu without a
	 * reference to it.
	 */
	private ShowPopupMenu showPopupMenu = new ShowPopupMenu() {

		@Override
		public void showMenu() {
			IsShowMenu();
		}
	};

	public ShowPopupMenu getShowPopupMenu() {
		return showPopupMenu;
	}

	private View.OnClickListener popListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The search icon opens PopupSearchActivity. The all_goods row switches the duobao
			// layout through showLayout and toggles the menu.
			switch (v.getId()) {
			case R.id.pop_search:
				Intent it = new Intent(MainActivity.this,
						PopupSearchActivity.class);
				startActivity(it);
				break;
			case R.id.all_goods:
				showLayout.changeLayout();
				menu.toggle();
				break;
			}

		}
	};

	/**
	 * Does the same as a click on the duobao tab.
	 */
	public void duobao() {
		showLayout.changeLayout();
		setTab(0);
		menu.close();
	}

	/**
	 * 改变按钮和fragment
	 */
	public void setTab(int position) {
		// Uses one transaction that shows the chosen fragment and hides every other one, and marks
		// the tab views to match. For example, setTab(3) shows qingdan_fragment and hides 0, 1, 2
		// and 4. A position outside 0 to 4 hides all fragments and deselects all tabs.
		FragmentTransaction transaction = manager.beginTransaction();
		for (int i = 0; i < list.size(); i++) {
			if (i == position) {
				transaction.show(list.get(i));
				mImageViews.get(i).setSelected(true);
			} else {
				transaction.hide(list.get(i));
				mImageViews.get(i).setSelected(false);
			}
		}
		transaction.commit();
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab_duobao_img:
				showLayout.changeLayout();
				setTab(0);
				menu.close();
				break;
			case R.id.tab_zuixin_img:
				setTab(1);
				menu.close();
				break;
			case R.id.tab_faxian_img:
				setTab(2);
				menu.close();
				break;
			// The qingdan tab opens only when logged in; otherwise LoginActivity starts and the
			// current tab stays.
			case R.id.tab_qingdan_layout:
				if (app.isLogin()) {
					setTab(3);
					menu.close();
				} else {
					Intent it = new Intent(MainActivity.this,
							LoginActivity.class);
					startActivity(it);
				}
				break;
			case R.id.tab_wode_img:
				setTab(4);
				menu.close();
				break;
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("", "2");
		BaseAplication app = (BaseAplication) getApplication();
		// When isIsToCar is set, the screen jumps to tab 3 and the flag is cleared, so it acts
		// once per request.
		if (app.isIsToCar()) {
			setTab(3);
			Log.e("", "3");
			app.setIsToCar(false);
		}
		// A logged-out user gets a reset, hidden badge.
		if (!app.isLogin()) {
			setNum(0, "");
		}
		if (app.isLogin() && !app.isIsToCar()) {
			new MyTask3().execute();
		}
		// After a payment the flag is cleared, the screen returns to tab 0 and the records reload.
		if (app.isPay()) {
			app.setPay(false);
			setTab(0);
			new MyTask3().execute();
		}
	}

	/**
	 * Loads url into anima_img, then moves it from (fromX, fromY) to (EndX, EndY) while shrinking
	 * it to zero about its centre, over 1000 ms, and hides it at the end. padding is 60 dp rounded
	 * to pixels: at density 2.0 it is 120, so on a 1920-pixel-tall display EndY = 1920 - 240 =
	 * 1680 and EndX moves left by 60.
	 */
	public void begainAnimation(String url, float fromX, float fromY) {
		bitmap.display(anima_img, url);
		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int padding = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
		EndY = outMetrics.heightPixels - padding - padding;
		EndX -= padding / 2;
		TranslateAnimation translateAnimation = new TranslateAnimation(fromX,
				EndX, fromY, EndY);
		translateAnimation.setDuration(1000);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f,
				0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		// true makes the scale and the translation share one interpolator.
		AnimationSet set = new AnimationSet(true);
		anima_img.setVisibility(View.VISIBLE);
		set.addAnimation(scaleAnimation);
		set.addAnimation(translateAnimation);
		anima_img.startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				anima_img.setVisibility(View.GONE);
			}
		});
	}

	// 侧滑是否显示
	private void IsShowMenu() {
		menu.toggle();
	}

	public void close() {
		menu.close();
	}

	private TextView tv_All;
	private MyListView myListView;

	private Map<String, String> listMap;
	/**
	 * URL_STR1 is fetched with GET for the side menu; URL_STR3 takes a POST carrying the user id
	 * and returns the record list.
	 */
	private static String URL_STR1 = "http://203.0.113.10/index.php?s=/home/menu/leftmenu/";
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/list/index";
	private FinalBitmap bitmap;
	private List<Map<String, String>> mlist;
	private MyAdaper adaper;

	/**
	 * Binds each map in mlist to a row with its title and image; getItem returns the position, not
	 * the map.
	 */
	class MyAdaper extends BaseAdapter {

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView img_Title;
			TextView tv;
		}

		@Override
		public View getView(int position, View converView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the child views only for a new row; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (converView == null) {
				converView = getLayoutInflater().inflate(
						R.layout.search_listitem, null);
				holder = new ViewHolder();
				holder.img_Title = (ImageView) converView
						.findViewById(R.id.img_Title);
				holder.tv = (TextView) converView.findViewById(R.id.tv);
				converView.setTag(holder);
			} else {
				holder = (ViewHolder) converView.getTag();
			}
			Map<String, String> map = mlist.get(position);
			String title = map.get("title");
			holder.tv.setText(title);
			// FinalBitmap loads the image from its "image" URL into the row's ImageView.
			bitmap.display(holder.img_Title, map.get("image"));
			return converView;
		}
	}

	// 抽屉界面侧边栏
	class MyTask1 extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				URL url = new URL(URL_STR1);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					String line = null;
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

			if (result == null) {
				Toast.makeText(MainActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// The expected shape is an object with "repo.title" for tv_All and a "data"
					// array of objects, each with id, title and image. A missing key throws
					// JSONException and shows the data-error toast.
					JSONObject jsonObject = new JSONObject(result);
					JSONObject objects = jsonObject.getJSONObject("repo");
					tv_All.setText(objects.getString("title"));
					JSONArray array = jsonObject.getJSONArray("data");
					mlist.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", object.getString("id"));
						map.put("title", object.getString("title"));
						map.put("image", object.getString("image"));
						mlist.add(map);
					}
					adaper.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this, "数据出错", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	// 用于从服务器中获取数据
	class MyTask3 extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request, so listMap holds the current uid when
			// doInBackground posts it.
			listMap = new HashMap<String, String>();
			listMap.put("userid", app.getUid());
		}

		@Override
		protected String doInBackground(String... params) {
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
				// The POST body is built by GetDataUtil.getRequestData from listMap and written as
				// the bytes of its string form.
				os.write(GetDataUtil.getRequestData(listMap, "utf-8")
						.toString().getBytes());
				os.flush();
				os.close();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					String line = null;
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

			if (result == null) {
				Toast.makeText(MainActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				try {

					// The expected shape is an array of arrays of objects, each with "aid". All
					// aids are collected into one flat recordList; for example,
					// [[{aid:a},{aid:b}],[{aid:c}]] gives three records.
					JSONArray array = new JSONArray(result);
					if (array.length() != 0) {
						recordList.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONArray array2 = array.getJSONArray(i);
							for (int j = 0; j < array2.length(); j++) {
								JSONObject object = array2.getJSONObject(j);
								recordList.add(object.getString("aid"));
							}
						}
						setNum(0, "");
						setNum(recordList.size(), "");
						app.setNum(recordList.size());
					} else {
						recordList.clear();
						setNum(0, "");
						app.setNum(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A num of 0 resets and hides the badge. Otherwise num is added to the displayed count, unless
	 * aid is non-empty and already in recordList. A new non-empty aid is appended to recordList.
	 * For example, with badge "2", setNum(1, "x") shows "3" and records x; calling it again with
	 * "x" changes nothing. The app's num rises by only 1 whatever num is.
	 */
	public void setNum(int num, String aid) {
		if (num == 0) {
			qingdan_num.setText("0");
			qingdan_num.setVisibility(View.GONE);
		} else {
			qingdan_num.setVisibility(View.VISIBLE);
			boolean isNeed = true;
			if (!TextUtils.isEmpty(aid)) {
				for (int i = 0; i < recordList.size(); i++) {
					if (recordList.get(i).equals(aid)) {
						isNeed = false;
					}
				}
			}
			if (isNeed) {
				if (!TextUtils.isEmpty(aid)) {
					recordList.add(aid);
				}
				String txt = qingdan_num.getText().toString().trim();
				// With empty badge text the count is set directly and the app's num is left alone.
				if (TextUtils.isEmpty(txt)) {
					qingdan_num.setText(String.valueOf(num));
				} else {
					String result = String.valueOf(Integer.parseInt(txt)
							+ num);
					qingdan_num.setText(result);
					app.setNum(app.getNum()+1);
				}
			}
		}
	}

	/**
	 * Removes the first entry equal to aid from recordList; the badge and the app's num stay as
	 * they are.
	 */
	public void changeRecodrid(String aid) {
		if (recordList.size() != 0) {
			recordList.remove(aid);

		}
	}
}
