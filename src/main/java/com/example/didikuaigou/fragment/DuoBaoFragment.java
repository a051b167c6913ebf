/*
 * Runs a shopping home screen: an advert pager, a scrolling winners ticker, a sortable and paged
 * goods grid, and an alternate list that shows a category's goods or a search result in place of
 * the grid. Each network call is an AsyncTask inner class that GETs or POSTs to a fixed server
 * path and reads the body as GB2312 text; onPostExecute then parses JSON on the UI thread into
 * shared lists (goodList, searchList, mImageViews, linkList, guanggaoList), and the adapters read
 * those lists. A pull-down refresh calls startRefresh, which resets paging and starts the goods,
 * advert and ticker tasks, plus the win check when logged in. Lifting a finger near the bottom
 * calls getNewData for the next page. MyThread starts once after the first ticker load and sends
 * handler a message every two seconds to advance the pager and ticker until onDestroy sets start
 * to 0.
 */
package com.example.didikuaigou.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.BaseFragment;
import com.example.didikuaigou.Interface.ShowLayout;
import com.example.didikuaigou.Interface.ShowPopupMenu;
import com.example.didikuaigou.Interface.ZhuanQuLayout;
import com.example.didikuaigou.R;
import com.example.didikuaigou.activity.GoodsContentActivity;
import com.example.didikuaigou.activity.LoginActivity;
import com.example.didikuaigou.activity.MainActivity;
import com.example.didikuaigou.activity.WebActivity;
import com.example.didikuaigou.info.Goods;
import com.example.didikuaigou.tool.GetDataUtil;
import com.example.didikuaigou.tool.NetWork;
import com.example.didikuaigou.view.MyGridView;
import com.example.didikuaigou.view.MyViewPager;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshBase;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshScrollView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mining.app.zxing.MipcaActivityCapture;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuoBaoFragment extends BaseFragment {
	
	/**
	 * Request code passed to startActivityForResult for the scanner; onActivityResult matches it
	 * to handle the scan result.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;
	/**
	 * Server endpoints. URL_STR and URL_STR4 are fetched as they are, URL_STR1 gets sort and page
	 * segments, URL_STR2 and URL_STR3 receive POST bodies, and URL_STR5 and URL_STR6 get a user id
	 * or win id appended.
	 */
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/ad/";
	private static String URL_STR1 = "http://203.0.113.10/index.php?s=/home/menu/all";
	private static String URL_STR2 = "http://203.0.113.10/index.php?s=/home/menu/listmenu";
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/shop/add_cart";
	private static String URL_STR4 = "http://203.0.113.10/index.php?s=/home/menu/winnersnotice";
	private static String URL_STR5 = "http://203.0.113.10/index.php?s=/home/jisuan/push_winner/userid/";//中奖
	private static String URL_STR6 = "http://203.0.113.10/index.php?s=/home/jisuan/update_show_flag/winid/";//修改状态
	private BaseAplication app;
	private FinalBitmap bitmap;
	private PullToRefreshScrollView layout;
	private LinearLayout layout_zhuanqu;
	private ListView zhuanqu_listView;//专区返回列表
	private ZhuanQuAdapter zhuanQuAdapter;
	/**
	 * Set by startRefresh; while true, every MyTask1 completion also ends the pull-down animation
	 * and updates the last-updated label.
	 */
	private boolean isRefresh = false;
	/**
	 * Sent as the orderBy path segment: 1 popularity, 2 remaining, 3 newest, and 4 or 5 for the
	 * two directions of the total-need toggle, as set in mOnClickListener.
	 */
	private int ordered = 1;//排序方式
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Page 0 means the first request, which is sent without a startPage segment; after each
	 * successful load MyTask1 overwrites page and count with the server's startPage and pageCount.
	 */
	private int page = 0;//获取商品列表数据的当前页数; 
	private int count = 1;//获取商品列表数据的总页数; 
	private ScrollView mScrollView;
	private LinearLayout ll;
	private LinearLayout llF;
	private MyViewPager mPager;//广告页面
	private List<ImageView> mImageViews;//广告图片
	private List<TextView> mTextViews;//引导页面文病
	private List<String> guanggaoList;
	private List<String> linkList;//广告连接
	private List<TextView> colorList;
	private MyGridAdapter  aGridAdapter;
	/**
	 * addMap is the add-to-cart POST body; an adapter tap builds it before calling Myclick, and
	 * MyTask3 reads it. map is the category POST body built inside MyTask2.
	 */
	private Map<String,String> addMap,map;
	private MyGridView duobao_gridview;//夺宝商品显示
	private List<Goods> goodList;//获取商品列表数据集合
	private List<Goods> searchList;//专区返回集合
	private MyAdapter adapter;
	private GuangGaoAdapter guangGaoAdapter;
	private ListView guanggao;//广告条
	private ShowPopupMenu showPopupMenu;
	private TextView guide_1,guide_2,guide_3,guide_4,guide_5,guide_6;//广告引导页
	private ImageView saoyisao;
	private ImageView titlebar_img;//分类
	private ImageView type_title1;//分类
	private ImageView orderby_zongxu_up,orderby_zongxu_down;//总需由高到底,总需有底到高箭头
	private TextView orderby_renqi;//人气排序
	private TextView orderby_zongxu_text;//总需箭头区域文字
	private TextView orderby_shengyu;//剩余排序
	private TextView orderby_zuixin;//最新排序
	private RelativeLayout orderby_zongxu;//总需箭头区域
	private TextView type_title;//分类
	private TextView unload_yv;
	private View view;
	/**
	 * 0 to 2 for the three plain sort labels, and 3 or 4 for the two directions of the total-need
	 * toggle; setImage reads 3 and 4 to choose the arrow images.
	 */
	private int order;//人气排序数据
	/**
	 * True from MyTask3.onPreExecute until its onPostExecute; while it is set, the grid's add
	 * button only shows a wait toast.
	 */
	private boolean isExcu = false;
	/**
	 * Screen x and y of the tapped goods image, filled by getLocationOnScreen and read by Myclick
	 * as the animation's start point.
	 */
	private int[] arr =new int[2];
	
	public ShowLayout getShowLayout() {
		return showLayout;
	}
	
	public ZhuanQuLayout getZhuanQuLayout() {
		return zhuanQuLayout;
	}
	
	/**
	 * Restores the main goods view, hides the category list and starts a pull refresh; other code
	 * reaches it through getShowLayout.
	 */
	private ShowLayout showLayout = new ShowLayout() {
		
		@Override
		public void changeLayout() {
			type_title.setText("爱夺宝");
			type_title.setVisibility(View.GONE);
			type_title1.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout_zhuanqu.setVisibility(View.GONE);
			layout.doPullRefreshing(true, 0);
		}
	};
	
	/**
	 * Forwards a category title and id to changeLayout; other code reaches it through
	 * getZhuanQuLayout.
	 */
	private ZhuanQuLayout zhuanQuLayout = new ZhuanQuLayout() {
		
		@Override
		public void showZhuanQu(String titString,String id) {
			changeLayout(titString,id);
		}
	};
	
	private int index = 0;
	/**
	 * Receives MyThread's ticks: arg1 is the pager page and arg2 is the ticker row. Row 0 jumps
	 * the ticker back to the top. Other rows smooth-scroll it by 30dp over one second only while
	 * tag is false, and MyThread flips tag on every tick, so the scroll runs on alternate ticks.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			int position = msg.arg1;
			int position1 = msg.arg2;
			// Skips the page change until adverts have loaded, so setCurrentItem is never called
			// on an empty pager.
			if(mImageViews.size() != 0 ){
				mPager.setCurrentItem(position);
			}
			if(guanggaoList.size()!= 0){
				if (position1 == 0 ) {
				guanggao.setSelection(position1);	
				}else {
					if(!tag){
						guanggao.smoothScrollBy(dip2px(mActivity, 30f), 1000);
					}
					
				}
			}
		}
	};

	/**
	 * URL of the advert page being shown. onPageSelected and MyTask updates it; a single tap on
	 * the pager opens it.
	 */
	private String link = "";
	/**
	 * 0 before the first networked refresh and after onDestroy. It becomes 1 when onCreateView
	 * starts a refresh, and MyTask4 raises it to 2 when it starts MyThread, so only one thread is
	 * started. MyThread loops while it is nonzero.
	 */
	private int start = 0;

	 /**
	  * Each sort button clears goodList, resets page to 0 and count to 1, then starts MyTask1 so
	  * the grid reloads from the first page in the new order.
	  */
	 private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.orderby_renqi:
					setTextColor(0);
					order = 0;
					ordered = 1;
					setImage();
					goodList.clear();
					page = 0;
					count = 1;
					new MyTask1().execute();//根据排序方式刷新商品列表数据
					break;
				case R.id.orderby_shengyu:
					setTextColor(1);
					order = 1;
					ordered = 2;
					setImage();
					goodList.clear();
					page = 0;
					count = 1;
					new MyTask1().execute();
					break;
				case R.id.orderby_zuixin:
					setTextColor(2);
					order = 2;
					ordered = 3;
					setImage();
					goodList.clear();
					page = 0;
					count = 1;
					new MyTask1().execute();
					break;
				// Repeated taps flip between order 3 (ordered 4) and order 4 (ordered 5); the
				// first tap after any other sort always gives 3. setImage runs after order changes
				// so the arrows match.
				case R.id.orderby_zongxu:
					setTextColor(3);
					if(order == 3){
						order = 4;
						ordered = 5;
						goodList.clear();
						page = 0;
						count = 1;
						new MyTask1().execute();
					}else{
						order = 3;
						ordered = 4;
						goodList.clear();
						page = 0;
						count = 1;
						new MyTask1().execute();
					}
					setImage();
					break;
				case R.id.titlebar_img:
					showPopupMenu.showMenu();
					break;
				// Opens the QR scanner for a result. The case falls through into default, which
				// only breaks.
				case R.id.saoyisao:
					Intent intent = new Intent();
					intent.setClass(mActivity, MipcaActivityCapture.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
				default:
					break;
				}
			}
		};
	 /**
	  * Flipped by MyThread on every tick; read by handler to decide whether to scroll the ticker.
	  */
	 boolean tag = false;//交替标记，控制广告条滚动
	/**
	 * Set while a next-page MyTask1 runs, so detectScrollX does not start a second page load
	 * before the first finishes.
	 */
	private boolean isLoading = false;
	
		@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView holds the title bar, the pull-to-refresh container and the category list; view,
		// inflated next, is the scroll content holding the pager, ticker, sort bar and goods grid.
		View rootView = inflater.inflate(R.layout.fragment_duobao, container, false);
		app = (BaseAplication) mActivity.getApplication();
		linkList = new ArrayList<String>();
		bitmap = FinalBitmap.create(mActivity);
		// Downloaded images are cached under the app's private files directory, and a placeholder
		// drawable shows while each image loads.
		bitmap.configDiskCachePath(mActivity.getFilesDir().toString());
		bitmap.configLoadingImage(R.drawable.moren);
		 view =  LayoutInflater.from(mActivity).inflate(R.layout.addview_layput, null);
		 guanggao = (ListView)view.findViewById(R.id.guanggao);
		 guanggaoList = new ArrayList<String>();
		 guangGaoAdapter = new GuangGaoAdapter();
		 guanggao.setAdapter(guangGaoAdapter);
			saoyisao = (ImageView)rootView.findViewById(R.id.saoyisao);
			type_title1 =(ImageView)rootView.findViewById(R.id.type_title1);
			saoyisao.setOnClickListener(mOnClickListener);
			type_title = (TextView) rootView.findViewById(R.id.type_title);//标题
		 searchList = new ArrayList<Goods>();
		 mPager = (MyViewPager)view.findViewById(R.id.adv_pager);
		 duobao_gridview =(MyGridView)view.findViewById(R.id.duobao_gridview); //夺宝商品显示
		 zhuanqu_listView =(ListView)rootView.findViewById(R.id.zhuanqu_listView); //专区商品显示
		 layout =(PullToRefreshScrollView)rootView.findViewById(R.id.layout); 
			setLastUpdateTime();
		 layout_zhuanqu =(LinearLayout)rootView.findViewById(R.id.layout_zhuanqu);
		 ll = (LinearLayout)view.findViewById(R.id.main_LinearLayout);
		 llF = (LinearLayout)view.findViewById(R.id.MainGridViewFooterLinear);
		 unload_yv = (TextView)view.findViewById(R.id.unload_yv);
		 
		 //去除越界滚动效果
		 mScrollView = layout.getRefreshableView();
		 mScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		//手指抬起时检测是否滚动到底部
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 switch (event.getAction()) {
	                case 	MotionEvent.ACTION_UP:
	                	detectScrollX();
	                	break;
	            }
	            return false;
			}
			
		});
		// The whole content layout becomes the ScrollView's single child.
		mScrollView.addView(view);
		// Only the pull-down direction does anything; it reloads everything through startRefresh.
		layout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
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
		 
		 zhuanQuAdapter = new ZhuanQuAdapter();
		 zhuanqu_listView.setAdapter(zhuanQuAdapter);
		 // Opens the detail screen for the tapped row using the aid and id of the matching
		 // searchList entry.
		 zhuanqu_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//点击商品购买。跳转到商品详情页面
		
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Intent it = new Intent(mActivity, GoodsContentActivity.class);
					it.putExtra("aid", searchList.get(position).getAid());
					it.putExtra("id", searchList.get(position).getId());
					startActivity(it);
				}
			});
		mImageViews = new ArrayList<ImageView>();//广告图片数组
		mTextViews = new ArrayList<TextView>();//文本框数组
		goodList = new ArrayList<Goods>();//商品列表对象集合
		colorList =new ArrayList<TextView>();//排序选择器

		titlebar_img =(ImageView)rootView.findViewById(R.id.titlebar_img);
		titlebar_img.setOnClickListener(mOnClickListener);
		guide_1 =(TextView)view.findViewById(R.id.guide_1); 
		guide_2 =(TextView)view.findViewById(R.id.guide_2); 
		guide_3 =(TextView)view.findViewById(R.id.guide_3); 
		guide_4 =(TextView)view.findViewById(R.id.guide_4); 
		guide_5 =(TextView)view.findViewById(R.id.guide_5); 
		guide_6 =(TextView)view.findViewById(R.id.guide_6);
		

		 orderby_zongxu_up =(ImageView)view.findViewById(R.id.orderby_zongxu_up);
		 orderby_zongxu_down =(ImageView)view.findViewById(R.id.orderby_zongxu_down);
		 orderby_renqi =(TextView)view.findViewById(R.id.orderby_renqi);
		 orderby_shengyu =(TextView)view.findViewById(R.id.orderby_shengyu);
		 orderby_zuixin =(TextView)view.findViewById(R.id.orderby_zuixin);
		 orderby_zongxu_text =(TextView)view.findViewById(R.id.orderby_zongxu_text);
		 orderby_zongxu =(RelativeLayout)view.findViewById(R.id.orderby_zongxu);
		 colorList.add(orderby_renqi);
		 colorList.add(orderby_shengyu);
		 colorList.add(orderby_zuixin);
		 colorList.add(orderby_zongxu_text);
		 orderby_renqi.setSelected(true);//默认选中
		 orderby_renqi.setOnClickListener(mOnClickListener);
		 orderby_shengyu.setOnClickListener(mOnClickListener);
		 orderby_zuixin.setOnClickListener(mOnClickListener);
		 orderby_zongxu.setOnClickListener(mOnClickListener);
		 
		mTextViews.add(guide_1);
		mTextViews.add(guide_2);
		mTextViews.add(guide_3);
		mTextViews.add(guide_4);
		mTextViews.add(guide_5);
		mTextViews.add(guide_6);
		aGridAdapter = new MyGridAdapter();
		duobao_gridview.setAdapter(aGridAdapter);//夺宝商品接口
		 adapter = new MyAdapter();//广告图片接口
		 mPager.setAdapter(adapter);
		 mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {//广告页面切换监听
				// Keeps link in step with the visible advert and highlights the matching indicator
				// label. Only six labels exist, so any page past the sixth leaves all labels
				// unselected.
				public void onPageSelected(int position) {//当前页面监听
					link = linkList.get(position);
					for(int i=0;i<mTextViews.size();i++){//滚动图片文字颜色监听
						if(i==position){
							mTextViews.get(i).setSelected(true);
						}else{
							mTextViews.get(i).setSelected(false);
						}
					}
				}
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {//回调时间监听
					
				}
				public void onPageScrollStateChanged(int state) {//状态改变监听
					
				}
			});
		 //广告页面跳转接口
		 mPager.setOnSingleTouchListener(new MyViewPager.OnSingleTouchListener() {//广告图点击接口对象
			
				@Override
				public void onSingleTouch() {
					Intent it = new Intent(mActivity, WebActivity.class);
					it.putExtra("title", "物品详情");
					it.putExtra("web",link);
					startActivity(it);
				}
			});
		 //夺宝商品点击接口
		 duobao_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {//点击商品购买。跳转到商品详情页面
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Intent it = new Intent(mActivity, GoodsContentActivity.class);
					it.putExtra("aid", goodList.get(position).getAid());
					it.putExtra("id", goodList.get(position).getId());
					startActivity(it);
				}
			});
		 // The host activity must be a MainActivity, or this cast throws.
		 showPopupMenu = ((MainActivity)mActivity).getShowPopupMenu();

			mPager.setFocusable(true);
			mPager.setFocusableInTouchMode(true);
			mPager.requestFocus();//获取焦点
			guide_1.setSelected(true);
			// A refresh starts only when a network is available; setting start to 1 lets the first
			// ticker load launch MyThread.
			if(NetWork.isNetworkAvailable(mActivity)){
		layout.doPullRefreshing(true, 0);
		start = 1;
			} else {
				Toast.makeText(mActivity, "当前网络连接不可用", Toast.LENGTH_SHORT).show();
			}
			
		return rootView;
	}
	
	/**
	 * Reads the scroll position 400 ms after the finger lifts and loads more when the bottom is
	 * within 100dp. With density 2, flHeight is (int)(200.5) = 200; if ll is 3000 px tall and
	 * layout is 1200 px tall, any scrollY of 1600 or more meets 3000 - scrollY <= 1400 and calls
	 * getNewData.
	 */
	public void detectScrollX() {  
    	new Handler().postDelayed(new Runnable() {  
			@Override
			public void run() {
				int size = 100;  
		        float density = mActivity.getResources().getDisplayMetrics().density;  
		        int flHeight = (int) (size * density + 0.5f);  
		        int lastY = mScrollView.getScrollY();
		        if(ll.getHeight() - lastY <= layout.getHeight()+flHeight){
		        	if(!isLoading){
		        		getNewData();
		        	}
		        }
			}
		}, 400); 
          
    }
	
		@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Selects the label at index i and deselects the rest. colorList holds popularity, remaining,
	 * newest and total-need in that order, which matches the indexes 0 to 3 used by the click
	 * listener.
	 */
	private void setTextColor(int i){
		for(int j=0; j<colorList.size();j++){
			if(j == i){
				colorList.get(j).setSelected(true);
			}else{
				colorList.get(j).setSelected(false);
			}
		}
	}
		@Override
		public void onStart() {
			super.onStart();
			 type_title.setText("爱夺宝");
			 type_title.setVisibility(View.GONE);
			 type_title1.setVisibility(View.VISIBLE);
			 layout.setVisibility(View.VISIBLE);
			 layout_zhuanqu.setVisibility(View.GONE);
		}
	/**
	 * Order 3 highlights the up arrow, order 4 the down arrow, and any other order shows both
	 * arrows unhighlighted.
	 */
	private void setImage(){
		if(order == 3){
			orderby_zongxu_down.setImageResource(R.drawable.flight_arrow_mini_down_normal);
			orderby_zongxu_up.setImageResource(R.drawable.flight_arrow_mini_up);
		}else if(order == 4){
			orderby_zongxu_down.setImageResource(R.drawable.flight_arrow_mini_down);
			orderby_zongxu_up.setImageResource(R.drawable.flight_arrow_mini_up_normal);
		}else{
			orderby_zongxu_down.setImageResource(R.drawable.flight_arrow_mini_down_normal);
			orderby_zongxu_up.setImageResource(R.drawable.flight_arrow_mini_up_normal);
		}	
	}
	/**
	 * Switches to the category list with the given title and loads its goods, sending id to the
	 * server as colum_id.
	 */
	public void changeLayout(String titString,String id) {
		type_title.setVisibility(View.VISIBLE);
		type_title1.setVisibility(View.GONE);
		type_title.setText(titString);
		 layout.setVisibility(View.GONE);
		 layout_zhuanqu.setVisibility(View.VISIBLE);
		 new MyTask2().execute(id);
	}
		
	/**
	 * Setting start to 0 makes MyThread leave its loop after its current two-second sleep.
	 */
	public void onDestroy() {
	    super.onDestroy();
	     start = 0;
	 	}
	/**
	 * 点击增加购物列表开启动画。选中商品的坐标
	 */
	public void Myclick(int position,String url) {  
		// Callers must fill arr and addMap first: arr gives the animation's start point and
		// MyTask3 posts addMap.
		int X = arr[0];
		int Y = arr[1];  
		((MainActivity)mActivity).begainAnimation(url,X,Y);  
		new MyTask3().execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE: 
			// 处理扫描结果
			if (resultCode == Activity.RESULT_OK) {
				try{
					Bundle bundle = data.getExtras();
					String url = bundle.getString("result");//获取扫描后的二维码连接
					String[] strings1 = null,  strings2 = null;
					strings1 = url.split("getQRInfo/");
					strings2 = strings1[1].split("/");
					Intent it = new Intent(mActivity, GoodsContentActivity.class);
					it.putExtra("aid", strings2[1]);
					it.putExtra("id", strings2[3]);
					startActivity(it);
				}catch (Exception e) {
					
				}
			}
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (app.isSearch()) {
			type_title.setText(app.getSearchkey());
			type_title.setVisibility(View.VISIBLE);
			 type_title1.setVisibility(View.GONE);
			 layout.setVisibility(View.GONE);
			 layout_zhuanqu.setVisibility(View.VISIBLE);
			jiexi(app.getSearchString());
			app.setSearch(false);
			((MainActivity) mActivity).close();
		}
	}
	
	/**
	 * Expects an object whose data array has picker, aid, id, all, join and title in each item. If
	 * a key is missing, parsing stops, items already added stay in searchList, and the adapter is
	 * not notified.
	 */
	public void jiexi(String txt1) {
		try {
			JSONArray array = new JSONObject(txt1).getJSONArray("data");
			searchList.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Goods goods = new Goods();
				goods.setPicker(object.getString("picker"));
				goods.setAid(object.getString("aid"));
				goods.setId(object.getString("id"));
				goods.setAll(object.getString("all"));
				goods.setJoin(object.getString("join"));
				goods.setTitle(object.getString("title"));
				searchList.add(goods);
			}
			zhuanQuAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	 /**
	  * Rounds dp to pixels: 30dp at density 1.5 is (int)(45.5) = 45 px.
	  */
	 public static int dip2px(Context context, float dpValue) {  
	        final float scale = context.getResources().getDisplayMetrics().density;  
	        return (int) (dpValue * scale + 0.5f);  
	    }  
	
	/*
	 * 刷新
	 */
	public void startRefresh(){
		// Clearing goodList and resetting paging first means MyTask1 rebuilds the grid from the
		// first page instead of appending. The win check runs only for a logged-in user, because
		// its URL needs the user id.
		goodList.clear();
		page = 0;
		count = 1;
		isRefresh = true;
		if (app.isLogin()) {
			new MyTask5().execute();
		}
		new MyTask1().execute();//根据排序方式刷新商品列表数据
		new MyTask().execute();//刷新广告图片列表
		new MyTask4().execute();//刷新广告条
	}
	/*
	 * 获取更多的新数据
	 */
	public void getNewData(){
		// page is raised before the checks. With count 3, pages 1 to 3 load; 4 and 5 only show the
		// end toast; from 6 on nothing happens, although page keeps rising until a refresh resets
		// it.
		page++;
		if(page-count <3 && page > count){
			Toast.makeText(mActivity, "已经到底了哦~", 1).show();
		} else if (page <= count){
			isLoading = true;
			llF.setVisibility(View.VISIBLE);
			unload_yv.setVisibility(View.GONE);
			new MyTask1().execute();
		}
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		layout.setLastUpdatedLabel(text);
	}
	
	/**
	 * Returns an empty label for time 0; otherwise formats as month-day hour:minute.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	/*
	 * 广告
	 */
	class GuangGaoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return guanggaoList.size();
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
			MyHolder myHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.adviesity_item, null);
				myHolder = new MyHolder();
				myHolder.content = (TextView)convertView.findViewById(R.id.content);
				convertView.setTag(myHolder);
			}else{
				myHolder =(MyHolder)convertView.getTag();
			}
			myHolder.content.setText(guanggaoList.get(position));
			return convertView;
		}
		class MyHolder{
			TextView content;
		}
	}
	
	/*
	 * 广告图片对象
	 */
		class MyAdapter extends PagerAdapter {
			//获取要滑动的控件的数量，在这里我们以滑动的广告栏为例，那么这里就应该是展示的广告图片的ImageView数量
			@Override
			public int getCount() {
				return mImageViews.size();
			}
			//用来判断是否由对象生成界面
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			//将当前View添加到ViewGroup中
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mImageViews.get(position));
				return mImageViews.get(position);
			}
			//从ViewGroup中移出当前View
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(mImageViews.get(position));
			}
			
		}


		
	/*
	 * 夺宝商品
	 */
class MyGridAdapter extends BaseAdapter{

	@Override
	public int getCount() {
		return goodList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.grid_layout, null);
			holder = new ViewHolder();
			holder.goods_img =(ImageView)convertView.findViewById(R.id.goods_img);
			holder.add_list =(ImageView)convertView.findViewById(R.id.add_list);
			holder.goods_title =(TextView)convertView.findViewById(R.id.goods_title);
			holder.good_progress =(TextView)convertView.findViewById(R.id.good_progress);
			holder.good_bar =(ProgressBar)convertView.findViewById(R.id.good_bar);
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder)convertView.getTag();
		}
		final Goods goodes = goodList.get(position);
		bitmap.display(holder.goods_img, goodes.getPicker());//加载商品图片
		holder.goods_title.setText(goodes.getTitle());//加载商品标题
		final String aidString = goodes.getAid();
		int all = Integer.parseInt(goodes.getAll());
		int join = Integer.parseInt(goodes.getJoin());
		double percent = (double)join/all;
		NumberFormat nt = NumberFormat.getPercentInstance();
		nt.setMinimumFractionDigits(2);
		holder.good_progress.setText(nt.format(percent));
		holder.good_bar.setMax(all);
		holder.good_bar.setProgress(join);
		// The listener is set again on every bind, so a recycled cell always acts on the goods now
		// at its position.
		final ViewHolder holder1 =holder;
		holder.add_list.setOnClickListener(new View.OnClickListener() {//加入夺宝箓汇
			
			@Override
			public void onClick(View v) {
				if (app.isLogin()) {
					if (!TextUtils.isEmpty(app.getUid())) {
						if(!isExcu){
							holder1.goods_img.getLocationOnScreen(arr);
							addMap = new HashMap<String, String>();
							/*aid:商品aid，必须 numberID:商品期数，必须  numberSum:所购买的商品份数 ,必须* uid:用户id，必须* joinNum：手机端用户购买份数必选字段
							*/
							addMap.put("aid", aidString);
							addMap.put("uid", app.getUid());
							addMap.put("numberID",goodes.getId());
							addMap.put("numberSum", "1");
							// A minBuy of 0 still sends joinNum 1; any other value is sent as the
							// join count.
							if(goodes.getMinBuy().equals("0")){
								addMap.put("joinNum", "1");
							}else{
								addMap.put("joinNum", goodes.getMinBuy());
							}
							Myclick(position,goodes.getPicker());
						}else{
							Toast.makeText(mActivity, "操作频繁，请稍后重试。。", 0).show();
						}
					} else {
						Toast.makeText(mActivity, "请先登录。", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(mActivity, LoginActivity.class);
						startActivity(it);
					}
				} else {
					Toast.makeText(mActivity, "请先登录。", Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mActivity, LoginActivity.class);
					startActivity(it);
				}
			}
		});
		return convertView;
	}
	
	class ViewHolder{
		ImageView goods_img,add_list;;
		TextView goods_title,good_progress;
		ProgressBar good_bar;
	}
	
}
	/*
	 * MyTask用来加载广告位的商品
	 */
	class MyTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try{
				URL url = new URL(URL_STR);
				HttpURLConnection conn =(HttpURLConnection)url.openConnection();
				conn.setReadTimeout(6000);
				if(conn.getResponseCode()==200){
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line ;
					while(null != (line=br.readLine())){
						buffer.append(line);
					}
					result = buffer.toString();
					br.close();
				}
				conn.disconnect();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result == null){
				Toast.makeText(mActivity, "请检查您的网络连接。。", 1).show();
			}else{
				try {
					JSONArray array =new JSONArray(result);
					mImageViews.clear();
					linkList.clear();
					int i;
					for( i = 0; i < array.length(); i++){
						JSONObject object = array.getJSONObject(i);
						String urlString = object.getString("image");//图片网址
						linkList.add(object.getString("link"));
						ImageView imageView =new ImageView(mActivity);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						bitmap.display(imageView, urlString);
						mImageViews.add(imageView);
					}
					// Shows one indicator label per image, up to the six that exist, and hides the
					// rest.
					for(i=0; i < mTextViews.size();i++){
						if(i < mImageViews.size()){
							mTextViews.get(i).setVisibility(View.VISIBLE);
							
						}else{
							mTextViews.get(i).setVisibility(View.GONE);
						}
					}
					adapter.notifyDataSetChanged();
					// The current page may be past the new list's end, so link is refreshed only
					// when that index exists.
					if (mPager.getCurrentItem() < linkList.size()) {
						link = linkList.get(mPager.getCurrentItem());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "数据出错", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	/*
	 * 异步加载商品列表对象
	 */
	class MyTask1 extends AsyncTask<Void, Void, String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				URL url;
				// page and ordered are read when the background work runs, not when the task is
				// created. For example, page 2 with ordered 3 requests URL_STR1 plus
				// /startPage/2/orderBy/3.
				if(page == 0){
					url = new URL(URL_STR1 + "/orderBy/" + ordered);
				}else{
					url = new URL(URL_STR1 + "/startPage/"+page + "/orderBy/" + ordered);
				}
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(6000);
				if(conn.getResponseCode() == 200){
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line;
					while(null != (line = br.readLine())){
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
			if(isRefresh){
				layout.onPullDownRefreshComplete();
				setLastUpdateTime();
			}
			// Loading state and footer are reset whatever the result, so a failed load does not
			// block later scroll loads.
			isLoading = false;
			llF.setVisibility(View.GONE);
			unload_yv.setVisibility(View.VISIBLE);
			if(result==null){
				// Stepping page back means the next scroll retries the same page.
				page--;
				Toast.makeText(mActivity, "请检查您的网络连接。。", 1).show();
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					 // The server's pageCount and startPage replace the local counters that
					 // getNewData compares.
					 count = jsonObject.getInt("pageCount");
					 page = jsonObject.getInt("startPage");
					JSONArray array = jsonObject.getJSONArray("data");
					
					int i;
					for(i =0; i<array.length(); i++){
						JSONObject object = array.getJSONObject(i);
						Goods goods = new Goods();
						goods.setPicker(object.getString("picker"));//商品图片
						goods.setAid(object.getString("aid"));//商品aid
						goods.setId(object.getString("id"));//商品期数
						goods.setTitle(object.getString("title"));//商品标题
						goods.setAll(object.getString("all"));//商品总数
						goods.setJoin(object.getString("join"));//参与人数
						goods.setMinBuy(object.getString("minBuy"));
						goodList.add(goods);
					}
					aGridAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					Toast.makeText(mActivity, "数据出错", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	/*
	 * MyTask2用来加载专区商品列表
	 */
	class MyTask2 extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			 showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			map = new HashMap<String,String>();
			map.put("colum_id", params[0]);
			try{
				URL url = new URL(URL_STR2);
				HttpURLConnection conn =(HttpURLConnection)url.openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false); //使用Post方式不能使用缓存
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(map,"utf-8").toString().getBytes());
				os.flush();
				os.close();
				if(conn.getResponseCode()==200){
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line ;
					while(null != (line=br.readLine())){
						buffer.append(line);
					}
					result = buffer.toString();
					br.close();
				}
				conn.disconnect();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if(result == null){
				Toast.makeText(mActivity, "请检查您的网络连接。。", 1).show();
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray array = jsonObject.getJSONArray("data");
					searchList.clear();
					for(int i = 0; i<array.length(); i++){
						JSONObject object = array.getJSONObject(i);
						Goods goods = new Goods();
						goods.setPicker(object.getString("picker"));
						goods.setAid(object.getString("aid"));
						goods.setId(object.getString("id"));
						goods.setAll(object.getString("all"));
						goods.setJoin(object.getString("join"));
						goods.setTitle(object.getString("title"));
						searchList.add(goods);
					}
					zhuanQuAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	/**
	 * Posts addMap to the cart endpoint. onPreExecute sets isExcu, updates MainActivity's count
	 * with the goods aid and shows the success toast before the request is sent, so these happen
	 * whatever the request returns.
	 */
	class MyTask3 extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
            isExcu = true;
			super.onPreExecute();
			((MainActivity)mActivity).setNum(1,addMap.get("aid"));
			Toast.makeText(mActivity, "添加成功!", 1).show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try{
				URL url = new URL(URL_STR3);
				HttpURLConnection conn =(HttpURLConnection)url.openConnection();
				// Connecting may take 2 s and reading up to 10 s before the exception path returns
				// null and the network toast shows.
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(10000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false); //使用Post方式不能使用缓存
				conn.setRequestProperty("connection", "Keep-Alive");
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(addMap,"utf-8").toString().getBytes());
				os.flush();
				os.close();
				Log.e("conn.getResponseCode()", conn.getResponseCode()+"");
				if(conn.getResponseCode()==200){
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line ;
					while(null != (line=br.readLine())){
						buffer.append(line);
					}
					result = buffer.toString();
					br.close();
				}
				conn.disconnect();
			}catch (Exception e) {
				Log.e("printStackTrace", "printStackTrace");
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isExcu =false;
			if(result == null){
				Toast.makeText(mActivity, "请检查您的网络连接。。", 1).show();
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					jsonObject.getInt("status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/*
	 * MyTask用来加载广告条的信息
	 */
	class MyTask4 extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				URL url = new URL(URL_STR4);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setReadTimeout(2000);
				if(conn.getResponseCode() == 200){
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line;
					while(null !=(line = br.readLine())){
						buffer.append(line);
					}
					result  = buffer.toString();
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
			if(result == null){
				Toast.makeText(mActivity, "请检查您的网络连接。。", 1).show();
			}else{
				try {
					JSONArray array = new JSONArray(result);
					guanggaoList.clear();
					for(int i = 0; i< array.length(); i++){
						JSONObject object = array.getJSONObject(i);
						String AnnouncedTime = object.getString("AnnouncedTime");
						String UserName = object.getString("UserName");
						String ProductName = object.getString("ProductName");
						guanggaoList.add("恭喜"+UserName+"在"+AnnouncedTime+"夺得"+ProductName);
					}
					guangGaoAdapter.notifyDataSetChanged();
					// Only the first ticker load after onCreateView (start == 1) starts MyThread;
					// raising start to 2 keeps later refreshes from starting another thread.
					if (start == 1) {
						 start ++;
						new MyThread().start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/*
	 * MyTask5用来检测是否中奖
	 */
	class MyTask5 extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				URL url = new URL(URL_STR5 + app.getUid());
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setReadTimeout(6000);
				if(conn.getResponseCode() == 200){
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line;
					while(null !=(line = br.readLine())){
						buffer.append(line);
					}
					result  = buffer.toString();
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
			if(result == null){
				Toast.makeText(mActivity, "请检查您的网络连接。。", 1).show();
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					String status = jsonObject.getString("status");
					if(status.equals("1")){
						JSONObject daJsonObject =jsonObject.getJSONObject("data");
						final String IDs = daJsonObject.getString("ID");
						daJsonObject.getString("AID");
						String NumberIDs = daJsonObject.getString("NumberID");
						daJsonObject.getString("AnnouncedTime");
						daJsonObject.getString("WinningID");
						daJsonObject.getString("UserName");
						String ProductNames = daJsonObject.getString("ProductName");
						  View view = LayoutInflater.from(mActivity).inflate(R.layout.popwindows, null);
						  ImageView imageView =(ImageView)view.findViewById(R.id.QRCodeUrl);
						  ImageView cancel =(ImageView)view.findViewById(R.id.cancel);
						  TextView  award_name =(TextView)view.findViewById(R.id.award_name);
						  TextView  award_qs =(TextView)view.findViewById(R.id.award_qs);
						  imageView.setImageResource(R.drawable.award);
						  cancel.setImageResource(R.drawable.cancels);
						  award_qs.setText("[第"+NumberIDs+"期]");
						  award_name.setText(ProductNames);
						  final Dialog choose = new Dialog(mActivity, R.style.draw_dialog);
						  choose.setContentView(view);
						  choose.setCancelable(false);
						  // Closing the dialog sends the win's ID to MyTask6 so the server updates
						  // that win's status.
						  cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								choose.dismiss();
								new MyTask6().execute(IDs);
							}
						});
						  choose.setCanceledOnTouchOutside(false);
						  WindowManager.LayoutParams winlp = choose.getWindow().getAttributes(); 
						  winlp.alpha = 0.9f;
						  choose.getWindow().setAttributes(winlp);
						  choose.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/*
	 * MyTask6用来修改中奖状态
	 */
	class MyTask6 extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				URL url = new URL(URL_STR6 + params[0]);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setReadTimeout(6000);
				if(conn.getResponseCode() == 200){
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line;
					while(null !=(line = br.readLine())){
						buffer.append(line);
					}
					result  = buffer.toString();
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
			if(result == null){
				Toast.makeText(mActivity, "请检查您的网络连接。。", 1).show();
			}
		}
	}
	
/*
 * 定时轮播广告图片和中奖广告条
 */
class MyThread extends Thread{
	
	@Override
	public void run() {
		super.run();
		int index = 0;
		int index1 = 0;
		while(start !=0 ){
			// With no images, size - 1 is -1, so index resets to 0 on every pass and handler skips
			// the pager.
			if( index > mImageViews.size()-1){
				index = 0;
			}
			if( index1 >= guanggaoList.size()){
				index1 = 0;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
 			Message msg = handler.obtainMessage();
			msg.arg1 = index;
			msg.arg2 = index1;
			handler.sendMessage(msg);
			tag = !tag;
			if (tag) {
				index1++;
			}
			index++;
		}
	}
	
}

/**
 * Shows category or search goods from searchList with a progress bar plus total and remaining
 * counts. For example, all 200 and join 37 shows a total of 200 and 163 remaining.
 */
class ZhuanQuAdapter extends BaseAdapter{

	@Override
	public int getCount() {
		return searchList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.zhuanqulist_layout, null);
			holder = new ViewHolder();
			holder.luhui_img =(ImageView)convertView.findViewById(R.id.luhui_img);
			holder.zhuanqu_car =(ImageView)convertView.findViewById(R.id.zhuanqu_car);
			holder.jieshao_tv =(TextView)convertView.findViewById(R.id.jieshao_tv);
			holder.renci_tv =(TextView)convertView.findViewById(R.id.renci_tv);
			holder.shengyu_tv =(TextView)convertView.findViewById(R.id.shengyu_tv);
			holder.pb_bar =(ProgressBar)convertView.findViewById(R.id.pb_bar);//进度条
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder)convertView.getTag();
		}
		final Goods goods = searchList.get(position);
		bitmap.display(holder.luhui_img, goods.getPicker());
		holder.jieshao_tv.setText(goods.getTitle());
		int all = Integer.parseInt(goods.getAll());
		int join = Integer.parseInt(goods.getJoin());
		holder.pb_bar.setMax(all);
		holder.pb_bar.setProgress(join);
		holder.renci_tv.setText("总需" + all);
		holder.shengyu_tv.setText("剩余" + (all - join));
		final ViewHolder holder1 =holder;
		holder.zhuanqu_car.setOnClickListener(new View.OnClickListener() {//加入夺宝箓汇
			
			@Override
			public void onClick(View v) {
				if (app.isLogin()) {
					if (!TextUtils.isEmpty(app.getUid())) {
						// Fills arr and addMap before Myclick, as MyTask3 and the animation
						// require; unlike the grid, this handler does not check isExcu.
						holder1.luhui_img.getLocationOnScreen(arr);
						addMap = new HashMap<String, String>();
						/*aid:商品aid，必须 numberID:商品期数，必须  numberSum:所购买的商品份数 ,必须* uid:用户id，必须* joinNum：手机端用户购买份数必选字段
						*/
						addMap.put("aid", goods.getAid());
						addMap.put("uid", app.getUid());
						addMap.put("numberID",goods.getId());
						addMap.put("numberSum", "1");
						if(goods.getMinBuy().equals("0")){
							addMap.put("joinNum", "1");
						}else{
							addMap.put("joinNum", goods.getMinBuy());
						}
						Myclick(position,goods.getPicker());
					} else {
						Toast.makeText(mActivity, "请先登录。", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(mActivity, LoginActivity.class);
						startActivity(it);
					}
				} else {
					Toast.makeText(mActivity, "请先登录。", Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mActivity, LoginActivity.class);
					startActivity(it);
				}
			}
		});
		return convertView;
	}
	
	class ViewHolder{
		ImageView luhui_img,zhuanqu_car;
		TextView jieshao_tv,renci_tv,shengyu_tv;
		ProgressBar pb_bar;
		
	}
	
}

}
