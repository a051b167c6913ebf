/*
 * Shows one product period, chosen by the "aid" and "id" Intent extras, and lets a logged-in user
 * buy shares of it or add them to a list. onResume, pull-down refresh and the end of a countdown
 * each start MyTask, which POSTs aid/qs/uid and fills the views from the JSON according to its
 * "reg" state. That response also sets shared fields (nowPeriods, PeriodsFlag, minBuy, maxNum,
 * maxQs, winningID, numsString, nums, urlString), which the click handlers and the quantity popup
 * read later. showWindow builds that popup, and its commit button fills addMap and flag and then
 * runs MyTask3, whose result updates the app-wide list count and either opens MainActivity or
 * plays a fly-in animation.
 */
package com.example.didikuaigou.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.tool.CountDownTimer;
import com.example.didikuaigou.tool.GetDataUtil;
import com.example.didikuaigou.view.MyListView;
import com.example.didikuaigou.view.MyViewPager;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshBase;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshScrollView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsContentActivity extends BaseActivity {
	/**
	 * Numbers from "winningJoinList", refilled only when reg is "2"; WinnerAdaper lists them in
	 * the showWinnerID dialog.
	 */
	private List<String> winnerList;
	private PopupWindow popupWindow;
	private LinearLayout is_canyu, canyu_yes, layout_jinxing, layout_jiexiao, qs_layout;
	private TextView no_canyu, see_winner, no_login;
	private TextView huojiangzhe, benqicanyu, jiexiaoshijian, huojiangzheID, luck_num, daojishi_time, canyu_num, duobao_num;
	private TextView tv_jieshao, tv_listall, jinxing_zongxu, jinxing_shengyu;
	private RelativeLayout shaodan_share, WangQiJieXiao, GoodsDetail, jiaoxiao, jinxing;
	private RadioGroup  rGrouptuijian;
	private LinearLayout daojishi;
	private ImageView my_header, erweima, list_car, back_img;
	
	private MyViewPager vpTuijian;
	private Intent intent;
	private String aid;
	private String id;
	private MyAdapter adapter;
	private List<ImageView> mImageViews;
	private FinalBitmap bitmap;
	private TextView qingdan_num, qishu;
	private Button content_qianwang,  content_toduobap, content_addlist;
	private TextView jisuanxiangqing1, jisuanxiangqing2;
	private BaseAplication app;
	/**
	 * Image URL from the latest detail response; the erweima click shows it in a dialog.
	 */
	private String QRCodeUrl = "";
	private String resultString = "";
	/**
	 * Period id from the latest response; content_qianwang reopens this screen with it as the "id"
	 * extra.
	 */
	private String nowPeriods = "";
	/**
	 * Set from the response: 0 hides and disables the period-count field in the popup, and 1 lets
	 * qs_add and qs_reduce change it.
	 */
	private int PeriodsFlag = 0;
	/**
	 * Minimum purchase step, kept as the server's string. "0" means quantities move in steps of
	 * one; otherwise they are rounded down to a multiple of it, so with "5" a quantity of 23
	 * becomes 20.
	 */
	private String minBuy = "0";
	private String nameString = "";
	private Map<String, String> map;
	/**
	 * Endpoint that MyTask POSTs the detail request to.
	 */
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/shop/index/";
	/**
	 * Endpoint that MyTask3 POSTs addMap to.
	 */
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/shop/add_cart";
	private String ProductBriefName = "";
	private ImageView img_anima;
	/**
	 * Drawable resource id chosen by the reg branch and drawn as an inline icon before the name by
	 * transferBiaoQing; it keeps its last value when reg is not 0, 1 or 2.
	 */
	private int img = 0;
	private List<Map<String, String>> pingjiaList;
	private PingJiaAdapter mAdapter;
	private MyListView pingjia_listview;
	private ScrollView mScrollView;
	/**
	 * True while a pull-down refresh owns the running MyTask; it suppresses the loading dialog and
	 * makes onPostExecute close the refresh header.
	 */
	private boolean isRefesh = false;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	/**
	 * The "joinNum" text of the latest response; see_more passes it, together with nums and title,
	 * to ZhongJiangHaoMaActivity.
	 */
	private String numsString = "";
	private String nums = "";
	private String title = "";
	/**
	 * Screen position of vpTuijian, captured at add-to-list commit and used as the start offset of
	 * begainAnimation.
	 */
	private int[] arr = new int[2];
	private String datePattern = "yyyy-MM-dd HH:mm:ss";
	private SimpleDateFormat format;
	/**
	 * Remaining count (all minus join), the upper bound for the popup's quantity field. Only reg
	 * "0" updates it, so before the first such response it is 0 and any positive entry is clamped
	 * to 0.
	 */
	private int maxNum = 0;
	/**
	 * Upper bound for the popup's period field, taken from "maxPeriods" in reg "0" responses.
	 */
	private int maxQs = 0;
	/**
	 * Winning number from a reg "2" response; WinnerAdaper colors the matching entry pink.
	 */
	private String winningID = "";
	/**
	 * Kept so that a new reg "1" response cancels the running countdown before starting another.
	 */
	private CountDownTimer countDownTimer;
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_content);
		app = (BaseAplication) getApplication();
		// The scrolling content is inflated on its own and added to the pull-to-refresh's inner
		// ScrollView, so most widgets are looked up on this view; the bottom-bar widgets come from
		// the activity layout through findViewById.
		View view = getLayoutInflater().inflate(R.layout.pull_goodscontent, null);
		winnerList =new ArrayList<String>();
		jisuanxiangqing2 = (TextView) view.findViewById(R.id.jisuanxiangqing2);
		jisuanxiangqing1 = (TextView) view.findViewById(R.id.jisuanxiangqing1);
		jisuanxiangqing1.setOnClickListener(mListener);
		jisuanxiangqing2.setOnClickListener(mListener);
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.MainGridViewScroll);
		mScrollView = mPullToRefreshScrollView.getRefreshableView();
		mScrollView.addView(view);
		// Only pull-down is enabled; onPullUpToRefresh does nothing.
		mPullToRefreshScrollView.setPullRefreshEnabled(true);
		mPullToRefreshScrollView.setPullLoadEnabled(false);
		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Set before execute so MyTask.onPreExecute skips the dialog and onPostExecute
				// completes the refresh.
				isRefesh = true;
				new MyTask().execute();
			}
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {}
		});
		format = new SimpleDateFormat(datePattern);
		intent = this.getIntent();
		// Both extras go into every detail request and into the web URLs built by the click
		// listeners.
		aid = intent.getStringExtra("aid");
		id = intent.getStringExtra("id");
		mImageViews = new ArrayList<ImageView>();
		bitmap = FinalBitmap.create(this);
        bitmap.configDiskCachePath(getFilesDir().toString());
        bitmap.configLoadingImage(R.drawable.moren);
        bitmap.configLoadfailImage(R.drawable.moren);
        see_winner = (TextView) view.findViewById(R.id.see_winner);
        my_header = (ImageView) view.findViewById(R.id.my_header);
        huojiangzhe = (TextView) view.findViewById(R.id.huojiangzhe);
        huojiangzheID = (TextView) view.findViewById(R.id.huojiangzheID);
        benqicanyu = (TextView) view.findViewById(R.id.benqicanyu);
        jiexiaoshijian = (TextView) view.findViewById(R.id.jiexiaoshijian);
        luck_num = (TextView) view.findViewById(R.id.luck_num);
        is_canyu = (LinearLayout) view.findViewById(R.id.is_canyu);
        canyu_yes = (LinearLayout) view.findViewById(R.id.canyu_yes);
        no_canyu = (TextView) view.findViewById(R.id.no_canyu);
        canyu_num = (TextView) view.findViewById(R.id.canyu_num);
        duobao_num = (TextView) view.findViewById(R.id.duobao_num);
        see_more = (TextView) view.findViewById(R.id.see_more);
        no_login = (TextView) view.findViewById(R.id.no_login);
        // Colors the first two characters of no_login's layout text blue; setSpan needs that text
        // to have at least two characters.
        SpannableStringBuilder builder = new SpannableStringBuilder(no_login.getText().toString()); 
        		
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);     
        builder.setSpan(blueSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);     
        no_login.setText(builder);
        pingjiaList = new ArrayList<Map<String,String>>();
        mAdapter = new PingJiaAdapter();
        pingjia_listview = (MyListView) view.findViewById(R.id.pingjia_listview);
        pingjia_listview.setAdapter(mAdapter);
        
        tv_jieshao = (TextView) view.findViewById(R.id.tv_jieshao);
        jinxing_zongxu = (TextView) view.findViewById(R.id.jinxing_zongxu);
        tv_listall = (TextView) view.findViewById(R.id.tv_listall);
        jinxing_shengyu = (TextView) view.findViewById(R.id.jinxing_shengyu);
        daojishi_time = (TextView) view.findViewById(R.id.daojishi_time);
        jiaoxiao = (RelativeLayout) view.findViewById(R.id.jiaoxiao);
        daojishi = (LinearLayout) view.findViewById(R.id.daojishi);
        GoodsDetail = (RelativeLayout) view.findViewById(R.id.GoodsDetail);
        jinxingbar = (ProgressBar) view.findViewById(R.id.jinxingbar);
        jinxing = (RelativeLayout) view.findViewById(R.id.jinxing);
        rGrouptuijian = (RadioGroup) view.findViewById(R.id.rGrouptuijian);
        shaodan_share = (RelativeLayout) view.findViewById(R.id.shaodan_share);
        WangQiJieXiao = (RelativeLayout) view.findViewById(R.id.WangQiJieXiao);
        back_img = (ImageView) findViewById(R.id.back_img);
        qingdan_num = (TextView) findViewById(R.id.qingdan_num);
        layout_jinxing = (LinearLayout) findViewById(R.id.layout_jinxing);
        qishu = (TextView) findViewById(R.id.qishu);
        layout_jiexiao = (LinearLayout) findViewById(R.id.layout_jiexiao);
        content_qianwang = (Button) findViewById(R.id.content_qianwang);
        // The badge shows the app-wide list count and is hidden at zero; MyTask3 raises it after a
        // successful add.
        if (app.getNum() == 0) {
			qingdan_num.setVisibility(View.GONE);
		}else {
			qingdan_num.setVisibility(View.VISIBLE);
			qingdan_num.setText(String.valueOf(app.getNum()));
		}
        vpTuijian = (MyViewPager) 	view.findViewById(R.id.vpTuijian);
        img_anima = (ImageView) findViewById(R.id.img_anima);
        content_toduobap = (Button) findViewById(R.id.content_toduobap);
        content_addlist = (Button) findViewById(R.id.content_addlist);
        list_car = (ImageView) findViewById(R.id.list_car);
        erweima = (ImageView) findViewById(R.id.erweima);
        content_qianwang.setOnClickListener(mListener);
        content_toduobap.setOnClickListener(mListener);
        content_addlist.setOnClickListener(mListener);
        list_car.setOnClickListener(mListener);
        erweima.setOnClickListener(mListener);
        see_more.setOnClickListener(mListener);
        back_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        GoodsDetail.setOnClickListener(contentClickListener);
        shaodan_share.setOnClickListener(contentClickListener);
        WangQiJieXiao.setOnClickListener(contentClickListener);
        no_login.setOnClickListener(contentClickListener);
        adapter = new MyAdapter();
		vpTuijian.setAdapter(adapter);
		vpTuijian.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Keeps the radio indicator in step with the pager for the first two pages only; later
			// pages leave the selection unchanged.
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					rGrouptuijian.check(R.id.rbDuanwujie);
					break;
				case 1:
					rGrouptuijian.check(R.id.rbYueguangfuyin);
					break;
				
				default:
					break;
				}
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		see_winner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showWinnerID();
			}
		});
		vpTuijian.setFocusable(true);
		vpTuijian.setFocusableInTouchMode(true);
		vpTuijian.requestFocus();
	}
	/**
	 * Navigation from the content area: login, a web page with aid in its URL, past results with
	 * aid and qs set to id, and the share list with type 2.
	 */
	private OnClickListener contentClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent it;
			switch (v.getId()) {
			case R.id.no_login:
				Intent itt = new Intent(GoodsContentActivity.this,LoginActivity.class);
				startActivity(itt);
				break;
			case R.id.GoodsDetail:
				it = new Intent(GoodsContentActivity.this,WebActivity.class);
				it.putExtra("title", "图文详情");
				it.putExtra("web", "http://203.0.113.10/index.php?s=/home/shop/productContent/aid/"+aid);
				startActivity(it);
				break;
			case R.id.WangQiJieXiao:
				it = new Intent(GoodsContentActivity.this, WangQiJieXiaoActivity.class);
				it.putExtra("aid", aid);
				it.putExtra("qs", id);
				startActivity(it);
				break;
			case R.id.shaodan_share:
				it = new Intent(GoodsContentActivity.this,ShaiDanFenXiangActivity.class);
				it.putExtra("type", 2);
				it.putExtra("aid", aid);
				startActivity(it);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Handles the bottom-bar buttons, the QR code, the calculation links and see_more. The data
	 * several cases pass on comes from the latest MyTask response.
	 */
	private OnClickListener mListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.erweima:

				// Shows the QR image from QRCodeUrl in a dialog whose window alpha is 0.9.
				View view = getLayoutInflater().inflate(R.layout.popwindows, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.QRCodeUrl);
				bitmap.display(imageView, QRCodeUrl); 
		        Dialog choose =  new Dialog(GoodsContentActivity.this, R.style.draw_dialog);
		        choose.setContentView(view);
		        WindowManager.LayoutParams winlp = choose.getWindow().getAttributes();
		        winlp.alpha=0.9f;
		        choose.getWindow().setAttributes(winlp);
		        choose.show();
				break;
			case R.id.content_toduobap://去夺宝
				// Both buy buttons need a login. showWindow(0) leads to MainActivity after
				// success, and showWindow(1) leads to the fly-in animation.
				if (app.isLogin()) {
					showWindow(0);
				}else {
					Intent it  = new Intent(GoodsContentActivity.this,LoginActivity.class);
					startActivity(it);
				}
				break;
			case R.id.content_addlist://加入清单
				if (app.isLogin()) {
					showWindow(1);
				}else {
					Intent it  = new Intent(GoodsContentActivity.this,LoginActivity.class);
					startActivity(it);
				}
				break;
			case R.id.list_car://购物车
				BaseAplication app = (BaseAplication) getApplication();
				// Sets the app-wide isToCar flag before starting MainActivity; MyTask3 repeats
				// this pair after a successful buy.
				app.setIsToCar(true);
				Intent it = new Intent(GoodsContentActivity.this,MainActivity.class);
				startActivity(it);
				
				break;
			case R.id.content_qianwang:
				// Restarts this screen on the current period and finishes this instance, so Back
				// does not return to the old period.
				Intent itt = new Intent(GoodsContentActivity.this,GoodsContentActivity.class);
				itt.putExtra("aid", aid);
				itt.putExtra("id", nowPeriods);
				startActivity(itt);
				GoodsContentActivity.this.finish();
				break;
				case R.id.jisuanxiangqing1:
					// Both calculation links open the same page, built from aid and the period id
					// this screen was opened with.
					Intent iit = new Intent(GoodsContentActivity.this,WebActivity.class);
					iit.putExtra("title", "计算详情");
					iit.putExtra("web", "http://203.0.113.10/index.php?s=/home/shop/winnernum/aid/"+aid+"/qs/"+id);
					startActivity(iit);
					break;
				case R.id.jisuanxiangqing2:
					Intent iitt = new Intent(GoodsContentActivity.this,WebActivity.class);
					iitt.putExtra("title", "计算详情");
					iitt.putExtra("web", "http://203.0.113.10/index.php?s=/home/shop/winnernum/aid/"+aid+"/qs/"+id);
					startActivity(iitt);
					break;
				case R.id.see_more:
					Intent itent = new Intent(GoodsContentActivity.this,ZhongJiangHaoMaActivity.class);
					itent.putExtra("numsString", numsString);
					itent.putExtra("nums", nums);
					itent.putExtra("title", title);
					startActivity(itent);
					break;
			default:
				break;
			}
		}
	};
	/**
	 * Loads the detail JSON in the background and applies it on the UI thread. A null result, from
	 * a non-200 status or any exception, is reported as a network failure.
	 */
	class MyTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			map = new HashMap<String, String>();
			// The loading dialog is shown only for loads not started by pull-down.
			if (!isRefesh) {
				showDialog();
			}
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			map = new HashMap<String, String>();
			// The request carries aid and qs (this screen's id), plus uid only when the user is
			// logged in.
			map.put("aid", aid);
			map.put("qs", id);
			if (app.isLogin()) {
				map.put("uid", app.getUid());
			}
			try {
				URL url = new URL(URL_STR);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				// The body is whatever GetDataUtil.getRequestData builds from the map using utf-8.
				os.write(GetDataUtil.getRequestData(map, "utf-8").toString().getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					// The response is decoded as GB2312, and its lines are joined with no
					// separator.
					BufferedReader br = new BufferedReader(new InputStreamReader(is,"Gb2312"));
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
			// For a refresh, the header is closed and its "last updated" label is stamped with the
			// current time.
			if (isRefesh) {
				isRefesh = false;
				mPullToRefreshScrollView.onPullDownRefreshComplete();
				setLastUpdateTime();
			}
			if (result == null) {
				Toast.makeText(GoodsContentActivity.this, "请检查您的网络连接。。", 1).show();
			}else {
				resultString = result;
				try {
					// Keys are read in order, so a missing key throws at that point; the catch
					// below then leaves every later view with its old content.
					JSONObject jsonObject = new JSONObject(result);
					String reg = jsonObject.getString("reg");
					QRCodeUrl = jsonObject.getString("QRCodeUrl");
					nowPeriods = jsonObject.getString("nowPeriods");
					PeriodsFlag = jsonObject.getInt("PeriodsFlag");
					// The period label uses nowPeriods whatever the reg state is.
					qishu.setText("第"+nowPeriods+"期正在火热进行中...");
					if (reg.equals("0")) {//火热进行中
						img = R.drawable.jinxing;
						jiaoxiao.setVisibility(View.GONE);
						jinxing.setVisibility(View.VISIBLE);
						daojishi.setVisibility(View.GONE);
						JSONObject jObject = jsonObject.getJSONObject("datamid");
						// For example, all 100 and join 37 give a bar at 37 of 100, a remaining
						// count of 63 and maxNum 63.
						int all = Integer.parseInt(jObject.getString("all"));
						int join = Integer.parseInt(jObject.getString("join"));
						String joinNum = jObject.getString("joinNum");
						numsString = joinNum;
						int joinCount = jObject.getInt("joinCount");
						nums = String.valueOf(joinCount);
						jinxingbar.setMax(all);
						jinxingbar.setProgress(join);
						jinxing_zongxu.setText("总需"+all+"人次");
						jinxing_shengyu.setText("剩余"+(all-join)+"人次");
						maxNum = all - join;
						maxQs = Integer.parseInt(jObject.getString("maxPeriods"));
						// Each reg branch repeats the same block. Logged-in users see their joined
						// numbers, and see_more appears only when joinCount is above 3.
						if (app.isLogin()) {//已登录
							is_canyu.setVisibility(View.VISIBLE);
							no_login.setVisibility(View.GONE);
							if (joinCount>0) {
								canyu_yes.setVisibility(View.VISIBLE);
								no_canyu.setVisibility(View.GONE);
								duobao_num.setText(joinNum);
								canyu_num.setText(String.valueOf(joinCount));
								if (joinCount>3) {
									see_more.setVisibility(View.VISIBLE);
								}else {
									see_more.setVisibility(View.GONE);
								}
							}else {
								canyu_yes.setVisibility(View.GONE);
								no_canyu.setVisibility(View.VISIBLE);
							}
						}else {
							// For a guest only no_login is shown; is_canyu keeps whatever
							// visibility it had.
							no_login.setVisibility(View.VISIBLE);
						}
						layout_jinxing.setVisibility(View.VISIBLE);
						layout_jiexiao.setVisibility(View.GONE);
					}else if (reg.equals("1")) {//等待倒计时
						img = R.drawable.daojishi;
						jiaoxiao.setVisibility(View.GONE);
						jinxing.setVisibility(View.GONE);
						daojishi.setVisibility(View.VISIBLE);
						JSONObject jObject = jsonObject.getJSONObject("datamid");
						String joinNum = jObject.getString("joinNum");
						numsString = joinNum;
						int joinCount = jObject.getInt("joinCount");
						nums = String.valueOf(joinCount);
						if (app.isLogin()) {//已登录
							is_canyu.setVisibility(View.VISIBLE);
							no_login.setVisibility(View.GONE);
							if (joinCount>0) {
								canyu_yes.setVisibility(View.VISIBLE);
								no_canyu.setVisibility(View.GONE);
								duobao_num.setText(joinNum);
								canyu_num.setText(String.valueOf(joinCount));
								if (joinCount>3) {
									see_more.setVisibility(View.VISIBLE);
								}else {
									see_more.setVisibility(View.GONE);
								}
							}else {
								canyu_yes.setVisibility(View.GONE);
								no_canyu.setVisibility(View.VISIBLE);
							}
						}else {
							no_login.setVisibility(View.VISIBLE);
						}
						// The duration comes from two server timestamps, so the device clock does
						// not affect it. For example, countdownTime 12:05:00 and nowtime 12:00:00
						// give 300000 ms, ticking every 103 ms.
						String  countdownTime= jsonObject.getString("countdownTime");
						String nowtime = jsonObject.getString("nowtime");
						try {
							long endMillis = format.parse(countdownTime).getTime();
							long nowMillis = format.parse(nowtime).getTime();
							long counttime = endMillis-nowMillis;
							// A zero or negative difference starts no timer, and daojishi_time
							// keeps its current text.
							if (counttime>0) {
								if (countDownTimer != null) {
									countDownTimer.cancel();
								}
								countDownTimer = new MyCountDownTime(counttime,103,daojishi_time).start();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						layout_jinxing.setVisibility(View.GONE);
						layout_jiexiao.setVisibility(View.VISIBLE);
					}else if (reg.equals("2")) {//已开奖
						img = R.drawable.yijiexiao;
						jiaoxiao.setVisibility(View.VISIBLE);
						jinxing.setVisibility(View.GONE);
						daojishi.setVisibility(View.GONE);
						// Winner details, shown in the jiaoxiao block.
						String winningImage = jsonObject.getString("winningImage");
						String userName = jsonObject.getString("userName");
						String winningTime = jsonObject.getString("winningTime");
						String winningJoinCount = jsonObject.getString("winningJoinCount");
						String winningUserID = jsonObject.getString("winningUserID");
						winningID = jsonObject.getString("winningID");
						bitmap.display(my_header, winningImage);
						huojiangzhe.setText(userName);
						huojiangzheID.setText(winningUserID+"(唯一不变标识)");
						benqicanyu.setText(winningJoinCount);
						jiexiaoshijian.setText(winningTime);
						luck_num.setText("\t"+winningID);
						JSONObject jObject = jsonObject.getJSONObject("datamid");
						String joinNum = jObject.getString("joinNum");
						numsString = joinNum;
						int joinCount = jObject.getInt("joinCount");
						nums = String.valueOf(joinCount);
						if (app.isLogin()) {//已登录
							is_canyu.setVisibility(View.VISIBLE);
							no_login.setVisibility(View.GONE);
							if (joinCount>0) {
								canyu_yes.setVisibility(View.VISIBLE);
								no_canyu.setVisibility(View.GONE);
								duobao_num.setText(joinNum);
								canyu_num.setText(String.valueOf(joinCount));
								if (joinCount>3) {
									see_more.setVisibility(View.VISIBLE);
								}else {
									see_more.setVisibility(View.GONE);
								}
							}else {
								canyu_yes.setVisibility(View.GONE);
								no_canyu.setVisibility(View.VISIBLE);
							}
						}else {
							no_login.setVisibility(View.VISIBLE);
						}
						layout_jinxing.setVisibility(View.GONE);
						layout_jiexiao.setVisibility(View.VISIBLE);
						JSONArray array = jsonObject.getJSONArray("winningJoinList");
						// Cleared first, so the showWinnerID grid lists only the latest response's
						// numbers.
						winnerList.clear();
						for (int i = 0; i < array.length(); i++) {
							winnerList.add(array.getString(i));
						}
						Log.e("", winnerList.toString());
					}
					// Pager images come from "datatop". Entries with an empty "picker" are
					// skipped, and urlString is set only when entry 0 has a picture.
					JSONArray array = jsonObject.getJSONArray("datatop");
					mImageViews.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String picker = object.getString("picker");
						if (!TextUtils.isEmpty(picker)) {
							ImageView imageView = new ImageView(GoodsContentActivity.this);
							if (i==0) {
								urlString = picker;
							}
							bitmap.display(imageView, picker);
							mImageViews.add(imageView);
						}
					}
					// Radio buttons beyond the image count are hidden; with one image only the
					// first stays visible.
					for (int i = 0; i < rGrouptuijian.getChildCount(); i++) {
						if (i<mImageViews.size()) {
							rGrouptuijian.getChildAt(i).setVisibility(View.VISIBLE);
						}else {
							rGrouptuijian.getChildAt(i).setVisibility(View.GONE);
						}
					}
					adapter.notifyDataSetChanged();
					// "datamid" is read again here for all reg values, so every response must
					// contain it along with name and minBuy.
					JSONObject jObject = jsonObject.getJSONObject("datamid");
					nameString = jObject.getString("name");
					minBuy = jObject.getString("minBuy");
					title = nameString;
					ProductBriefName = jsonObject.getString("ProductBriefName");
					// The title line is the state icon, a tab, the name, and then the brief name
					// in color.
					tv_jieshao.setText(transferBiaoQing(nameString, ProductBriefName, img));
					tv_listall.setText("所有参与记录(自"+jsonObject.getString("addtime")+"开始)");
					JSONArray jArray = jsonObject.getJSONArray("data");
					pingjiaList.clear();
					// Each entry of "data" becomes one map with the keys that
					// PingJiaAdapter.getView reads.
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject object = jArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("img", object.getString("img"));
						map.put("name", object.getString("name"));
						map.put("ip", object.getString("ip"));
						map.put("joined", object.getString("joined"));
						map.put("time", object.getString("time"));
						pingjiaList.add(map);
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * Builds a new quantity popup on each call; position 0 means buy now and anything else means
	 * add to the list. The popup's EditTexts are locals captured by its listeners, and commit
	 * hands the values to MyTask3 through addMap and flag.
	 */
	private void showWindow(final int position) {
		View view = getLayoutInflater().inflate(R.layout.num_select_layout, null);
		qs_layout = (LinearLayout) view.findViewById(R.id.qs_layout);
		final TextView qs_add = (TextView) view.findViewById(R.id.qs_add);
		final TextView qs_reduce = (TextView) view.findViewById(R.id.qs_reduce);
		final TextView num_add = (TextView) view.findViewById(R.id.num_add);
		final TextView num_reduce = (TextView) view.findViewById(R.id.num_reduce);
		TextView commit = (TextView) view.findViewById(R.id.commit);
		TextView exit_tv = (TextView) view.findViewById(R.id.exit_tv);
		
		final EditText nums = (EditText) view.findViewById(R.id.nums);
		final EditText qss = (EditText) view.findViewById(R.id.qs);
		// The period field is usable only when PeriodsFlag is not 0.
		if (PeriodsFlag == 0) {
			qss.setEnabled(false);
			qs_layout.setVisibility(View.GONE);
		}else {
			qss.setEnabled(true);
			qs_layout.setVisibility(View.VISIBLE);
		}
		// This is set before the watcher below is attached, so the starting value is not clamped
		// to maxNum.
		if (minBuy.equals("0")) {
			nums.setText("1");
		}else {
			nums.setText(minBuy);
		}
		if (position == 0) {
			// Only the commit button's look changes with position; its behavior branches later in
			// the click handler.
			commit.setBackgroundResource(R.drawable.button_red_p);
			commit.setText(getResources().getString(R.string.yiyuanduobao));
			commit.setTextColor(getResources().getColor(R.color.white));
		}else {
			commit.setBackgroundResource(R.drawable.back_red);
			commit.setText(getResources().getString(R.string.addlist));
			commit.setTextColor(getResources().getColor(R.color.pink));
		}
		nums.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clamps typed quantities to maxNum; with maxNum 63, typing 80 becomes 63. The
				// setText fires this watcher again, but then the value equals maxNum and it stops.
				String txt = nums.getText().toString().trim();
				if (!TextUtils.isEmpty(txt)) {
					int a = Integer.parseInt(txt);
					if (a>maxNum) {
						nums.setText(String.valueOf(maxNum));
					}
				}
			}
		});
		qss.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clamps the period count to maxQs the same way.
				String txt = qss.getText().toString().trim();
				if (!TextUtils.isEmpty(txt)) {
					int a = Integer.parseInt(txt);
					if (a>maxQs) {
						qss.setText(String.valueOf(maxQs));
					}
				}
			}
		});
		qss.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On Done in the period field, the keyboard is hidden and the quantity is rounded
				// down to a multiple of minBuy; with minBuy 5, 23 becomes 20 and 4 becomes 0.
				// Returning false lets the default editor action run.
				switch (actionId) {    
			    case EditorInfo.IME_ACTION_DONE:    
			        Log.e("", "DONE");  
			        InputMethodManager imm = (InputMethodManager) v.getContext() 
			                .getSystemService(Context.INPUT_METHOD_SERVICE); 
			        
			        if(imm.isActive()){    
			                    imm.hideSoftInputFromWindow(    
			                            v.getApplicationWindowToken(), 0 );    
			           }
			        if (!minBuy.equals("0")) {//有起购价
						String txt = nums.getText().toString().trim();
						int num1 = TextUtils.isEmpty(txt) ? 0 : Integer.parseInt(txt);
						int num2 = Integer.parseInt(minBuy);
						nums.setText(String.valueOf(num1/num2*num2));
					}
			        break;    
			        default:  
			            break;    
				}
				return false;
				
			}
		});
		commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String num = nums.getText().toString().trim();
				// Commit applies the same rounding, so the sent quantity is a multiple of minBuy
				// whenever minBuy is set.
				if (!minBuy.equals("0")) {//有起购价
					int num1 = TextUtils.isEmpty(num) ? 0 : Integer.parseInt(num);
					int num2 = Integer.parseInt(minBuy);
					nums.setText(String.valueOf(num1/num2*num2));
					num = String.valueOf(num1/num2*num2);
				}
				String qs= qss.getText().toString().trim();
				// MyTask3 reads addMap for the request body and, after success, "numberSum" again
				// for the badge count. An empty period field is sent as an empty string.
				addMap = new HashMap<String, String>();
				addMap.put("aid", aid);
				addMap.put("uid", app.getUid());
				addMap.put("numberID", id);
				addMap.put("joinNum", num);
				addMap.put("numberSum", qs);
				if (position == 0) {//一元夺宝
					if(popupWindow != null && popupWindow.isShowing()){
						popupWindow.dismiss();
					}
					// flag tells MyTask3.onPostExecute what to do on success: true opens
					// MainActivity, and false animates.
					flag = true;
					new MyTask3().execute();
				}else {//加入清单
					if(popupWindow != null && popupWindow.isShowing()){
						popupWindow.dismiss();
					}
					flag = false;
					// The position is captured now, before the task runs, so begainAnimation later
					// starts from the pager's place on screen.
					vpTuijian.getLocationOnScreen(arr);
					new MyTask3().execute();
				}
			}
		});
		num_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String txt = nums.getText().toString().trim();
				// An empty field counts as 0. It adds 1 or minBuy, and the watcher then clamps the
				// result to maxNum: with minBuy 5 and maxNum 12, 10 becomes 15 and then 12.
				int num = TextUtils.isEmpty(txt) ? 0 : Integer.parseInt(txt);
				if (minBuy.equals("0")) {//无起购价
					num++;
				}else {//有起购价
					num+=Integer.valueOf(minBuy);
				}
				nums.setText(String.valueOf(num));
			}
		});
		qs_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The period count moves only when PeriodsFlag is 1. An empty field counts as 0,
				// so the first press gives 1, and the watcher clamps it to maxQs.
				if (PeriodsFlag == 1) {
					String txt = qss.getText().toString().trim();
					int num = TextUtils.isEmpty(txt) ? 0 : Integer.parseInt(txt);
					num++;
					qss.setText(String.valueOf(num));
				}else {
					Toast.makeText(GoodsContentActivity.this, "该商品暂不支持多多期购买", 0).show();
				}
			}
		});
		num_reduce.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String txt = nums.getText().toString().trim();
				// An empty field counts as 1, and a value of 1 is never reduced. With minBuy set,
				// a step that reaches 0 or less leaves the text unchanged: 5 with step 5 stays 5.
				int num = TextUtils.isEmpty(txt) ? 1 : Integer.parseInt(txt);
				if (num != 1) {
					if (minBuy.equals("0")) {//没有起购
						num--;
					}else {//有起购价
						num-=Integer.valueOf(minBuy);
						if (num<=0) {
							return;
						}
					}
					nums.setText(String.valueOf(num));
				}
				
			}
		});
	
		qs_reduce.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (PeriodsFlag == 1) {
					String txt = qss.getText().toString().trim();
					int num = TextUtils.isEmpty(txt) ? 1 : Integer.parseInt(txt);
					// The period count does not go below 1.
					if (num != 1) {
						num--;
						qss.setText(String.valueOf(num));
					}
				}else {
					Toast.makeText(GoodsContentActivity.this, "该商品暂不支持多多期购买", 0).show();
				}
			}
		});
		exit_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});
		DisplayMetrics dm = new DisplayMetrics();     
		getWindowManager().getDefaultDisplay().getMetrics(dm); 

		// Full width and anchored to the bottom of the screen. A non-null background is set
		// because older platform versions need one for outside touches and Back to dismiss a
		// focusable PopupWindow.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);   
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		
		AnimationDrawable drawable = new AnimationDrawable();
        popupWindow.setBackgroundDrawable(drawable);
		popupWindow.showAtLocation(content_toduobap, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Request parameters built by commit in showWindow and read by MyTask3.
	 */
	private Map<String, String> addMap;
	/**
	 * First pager image URL, used as the picture for the fly-in animation.
	 */
	private String urlString;
	private boolean flag = false;
	/**
	 * POSTs addMap to the add endpoint and applies the result. Status 0 shows the server's "info"
	 * text, status 1 updates the badge and then follows flag, and any other status does nothing.
	 */
	class MyTask3 extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				URL url = new URL(URL_STR3);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Only a read timeout of 6 seconds is set here.
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(addMap, "utf-8").toString().getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is,"Gb2312"));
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
				Toast.makeText(GoodsContentActivity.this, "请检查您的网络连接。。", 1).show();
			}else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if(status == 0){ 
						Toast.makeText(GoodsContentActivity.this, "添加失败，"+jsonObject.getString("info"), 1).show();
					}else if (status == 1) {
						Toast.makeText(GoodsContentActivity.this, "添加成功!", 1).show();
						qingdan_num.setVisibility(View.VISIBLE);
						// The badge grows by the period count, or by 1 when it is empty or "1";
						// numberSum "3" adds 3.
						if (TextUtils.isEmpty(addMap.get("numberSum")) || addMap.get("numberSum").equals("1")) {
							app.setNum(app.getNum()+1);
						}else {
							app.setNum(app.getNum()+Integer.valueOf(addMap.get("numberSum")));
						}
						qingdan_num.setText(String.valueOf(app.getNum()));
						if (flag) {
							BaseAplication app = (BaseAplication) getApplication();
							app.setIsToCar(true);
							Intent it = new Intent(GoodsContentActivity.this,MainActivity.class);
							startActivity(it);
						}else {
							// Flies the first pager image from the position captured at commit.
							begainAnimation(urlString,arr[0],arr[1]);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Dialog listing winnerList in a grid under the product name. The list stays empty until a reg
	 * "2" response has been applied.
	 */
	public void showWinnerID(){
		View view = getLayoutInflater().inflate(R.layout.pop_winner_id_layout, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView queren_winner_id = (TextView) view.findViewById(R.id.queren_winner_id);
		GridView winner_id_gridview = (GridView) view.findViewById(R.id.winner_id_gridview);
		winner_id_gridview.setAdapter(new WinnerAdaper());
		title.setText(nameString);
		final Dialog choose =  new Dialog(this, R.style.mydialogg_style);
        choose.setContentView(view);
        queren_winner_id.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				choose.dismiss();
			}
		});
        choose.setCancelable(true);
        choose.setCanceledOnTouchOutside(true);
        choose.show();
	}
	public void begainAnimation(String url,float x,float y){
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// TranslateAnimation values are pixel offsets from img_anima's own layout position. On a
		// 1080×1920 screen the image moves toward offset (540, 1820) from (x, y).
		TranslateAnimation translateAnimation = new TranslateAnimation(x,outMetrics.widthPixels*1/2,y,outMetrics.heightPixels-100);  
        translateAnimation.setDuration(1000);//设置动画持续时间
        // Shrinks the image to 10% of its width and 20% of its height around its center, in
        // parallel with the move, over 1 second.
        ScaleAnimation scaleAnimation= new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.2f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
        scaleAnimation.setDuration(1000);
        AnimationSet set = new AnimationSet(true);  
        img_anima.setVisibility(View.VISIBLE);
        bitmap.display(img_anima, url);
        set.addAnimation(scaleAnimation);  
        set.addAnimation(translateAnimation); 
        img_anima.startAnimation(set); 
        // The view is hidden again when the set ends, so it does not stay on screen after the
        // animation.
        set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				img_anima.setVisibility(View.GONE);
			}
		});
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullToRefreshScrollView.setLastUpdatedLabel(text);
	}

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Formats as month-day hour:minute; a time of 0 gives an empty label.
	 */
	private  String formatDateTime(long time) {
		if (0 == time) { return ""; }
		return mDateFormat.format(new Date(time));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isStop = false;
		// The detail load runs on every resume, including the first after onCreate, which starts
		// no load itself. A countdown cancelled by onPause is therefore rebuilt from fresh server
		// times.
		new MyTask().execute();
		
	}
   private boolean isStop = false;
@Override
protected void onPause() {
	super.onPause();
	// The next countdown tick sees this flag and cancels the timer.
	isStop = true;
}

   /**
    * Countdown that writes the remaining time into the given TextView and reloads the detail when
    * it finishes, which moves the screen to the next reg state the server reports.
    */
   class MyCountDownTime extends CountDownTimer{
		TextView textView;
		int positon;
		public MyCountDownTime( long millisInFuture, long countDownInterval,TextView textView) {
			super(millisInFuture, countDownInterval);
			this.textView = textView;
		}
		@Override
		public void onFinish() {
			textView.setText("正在计算中。。。");
			new MyTask().execute();
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			if (isStop) {
				cancel();
			}else {
				long time = System.currentTimeMillis();  
				while (System.currentTimeMillis()-time<10) { }  
				if (millisUntilFinished > 0){
					textView.setText("倒计时:"+gettext(millisUntilFinished));
				}
			}
		}
	}   
   /**
    * Formats milliseconds as minutes:seconds:hundredths. For example, 125340 gives 02:05:34.
    * Minutes are not wrapped at 60, so 3900000 gives 65:00:00.
    */
   private String gettext(long time){
   		long min=time/(60*1000);
		long sec=(time%(60*1000))/1000;
		long minsec=(time%1000)/10;
		StringBuilder str = new StringBuilder();
		str.append(String.format("%02d", min)).append(":").append(String.format("%02d", sec)).append(":").append(String.format("%02d", minsec));
		return str.toString();
	}
	/**
	 * Each pager page is the ImageView itself: instantiateItem adds the list's instance to the
	 * container and returns it as the key, and destroyItem removes that same instance.
	 */
	class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return mImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if (view == object) {
				return true;
			}else {
				return false;
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mImageViews.get(position));
            return mImageViews.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mImageViews.get(position));  
		}
	}
	
	/**
	 * Shows the participation records in pingjiaList, reusing row views through a ViewHolder
	 * stored in each row's tag.
	 */
	class PingJiaAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return pingjiaList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.pingjia_list_item, null);
				holder = new ViewHolder();
				holder.img_Header = (ImageView) convertView.findViewById(R.id.img_Header);
				holder.tv_Name = (TextView) convertView.findViewById(R.id.tv_Name);
				holder.tv_Addresss = (TextView) convertView.findViewById(R.id.tv_Addresss);
				holder.tv_Position = (TextView) convertView.findViewById(R.id.tv_Position);
				holder.tv_Time = (TextView) convertView.findViewById(R.id.tv_Time);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = pingjiaList.get(position);
			bitmap.display(holder.img_Header,map.get("img"));
			holder.tv_Name.setText(map.get("name"));
			holder.tv_Addresss.setText(map.get("ip"));
			holder.tv_Position.setText(map.get("joined"));
			holder.tv_Time.setText(map.get("time"));
			return convertView;
		}
		class ViewHolder{
			ImageView img_Header;
			TextView tv_Name;
			TextView tv_Addresss;
			TextView tv_Position;
			TextView tv_Time;
		}
		
		
	}
	/**
	 * Resolves an img source to a drawable resource; the source must parse as an int naming an
	 * existing drawable, as transferBiaoQing supplies.
	 */
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable d;
            int id = Integer.parseInt(source);
            d = getApplicationContext().getResources().getDrawable(id);

            d.setState(new int[] { id });
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }

    };
    
    /**
     * Builds HTML whose img source is the resource id, and lets imageGetter turn it into an inline
     * icon. For example, bqId 123, "Phone" and "new" give an icon, a tab, "Phone" and then "new"
     * in #E61A6B.
     */
    public CharSequence transferBiaoQing(String commonStr, String commonStr1, int bqId) {
        String ss = "<img src=\"" + bqId + "\">\t" + commonStr + "<font color=#E61A6B>" + commonStr1
                + "</font>";
        CharSequence cs = Html.fromHtml(ss, imageGetter, null);

        return cs;

    }
    private ProgressBar jinxingbar;
	private TextView see_more;
    /**
     * Builds a fresh row for every position, with no view reuse, and colors the entry equal to
     * winningID pink and all others black.
     */
    class WinnerAdaper extends BaseAdapter{

		@Override
		public int getCount() {
			return winnerList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = new LinearLayout(GoodsContentActivity.this);
			TextView textView = new TextView(GoodsContentActivity.this);
			layout.addView(textView);
			String txt = winnerList.get(position);
			textView.setText(txt);
			if (txt.equals(winningID)) {
				textView.setTextColor(getResources().getColor(R.color.pink));
			}else {
				textView.setTextColor(getResources().getColor(R.color.black));
			}
			return layout;
		}
		
	}
}
