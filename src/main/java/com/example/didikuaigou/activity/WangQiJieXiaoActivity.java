/*
 * Shows a paged list of periods for one aid, fetched over HTTP and parsed from JSON. onCreate
 * loads page 1 with a progress dialog. Pulling down clears the list and reloads page 1, while
 * pulling up asks for the next page until pageCount is passed. MyTask3 fetches the page and
 * appends rows to `list`, which MyAdapter renders in two layouts chosen by each row's reg value.
 * Tapping a row opens GoodsContentActivity with that row's aid and qs.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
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

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WangQiJieXiaoActivity extends BaseActivity{
	private ImageView back_img;//返回键
	/**
	 * Request base; doInBackground appends the aid and "/startPage/" plus the page number.
	 */
	private static String  URL_STR3 = "http://203.0.113.10/index.php?s=/home/record/wqjx/aid/";
	
	/**
	 * Rows shown by MyAdapter, appended page by page. Every row map has a reg entry, which selects
	 * its layout.
	 */
	private List<Map<String, String>> list;
	private List<Map<String, String>> wjxList;
	/**
	 * Replaced by a new map for each row, so rows in list never share a map.
	 */
	private Map<String, String> jiexiaoMap;
	private MyAdapter adapter;
	
	private FinalBitmap bitmap;
	
	private Intent it;
	private String aidString="";
	private String id="";
	
	/**
	 * 1-based page index sent to the server. The response's startPage overwrites it after every
	 * load, and a failed load steps it back.
	 */
	private int page=1;
	/**
	 * Total pages from the last response; it stays 0 until a load succeeds, so an earlier pull-up
	 * moves page to 2, fails the check and shows the no-more-data toast.
	 */
	private int pageCount =0;
	
	private PullToRefreshListView listview_wjx;
	private ListView listView;
	private PullToRefreshListView mListView;
	
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True while a pull gesture's load runs. It suppresses the progress dialog and makes
	 * onPostExecute end the pull animation, then onPostExecute resets it.
	 */
	private boolean isRefresh =false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wang_qi_jie_xiao);
		it = getIntent();
		aidString = it.getStringExtra("aid");
		id = it.getStringExtra("qs");
		list = new ArrayList<Map<String, String>>();
		wjxList = new ArrayList<Map<String, String>>();
		
		bitmap=FinalBitmap.create(this);
		bitmap.configLoadingImage(R.drawable.moren);
		bitmap.configLoadfailImage(R.drawable.moren);
		//返回键
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		//ListView
		mListView = (PullToRefreshListView) findViewById(R.id.jiexiao_list);
		mListView.setPullRefreshEnabled(true);//设置可以下拉刷新
		mListView.setScrollLoadEnabled(true);//设置可以上拉加载
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			// Clears the rows and redraws before the request, so old rows vanish at once, then
			// restarts from page 1.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				list.clear();
				wjxList.clear();
				adapter.notifyDataSetChanged();
				page=1;
				isRefresh=true;
				new MyTask3().execute();
			}

			// With page 2 and pageCount 3, page 3 is fetched. With page 3, page becomes 4, which
			// is more than 3, so only the toast shows and page stays at 4.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				if(page<=pageCount){
					isRefresh=true;
					new MyTask3().execute();
				}else{
					Toast.makeText(WangQiJieXiaoActivity.this, "没有更多数据", 0).show();
					mListView.onPullUpRefreshComplete();
				}
			}
		});
		
		listView = mListView.getRefreshableView();
		
		// Created before the first load; the pull listeners use adapter only after a gesture.
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		//点击进入商品详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// The row's aid and qs are sent as the extras "aid" and "id"; rows with reg "1" carry
			// this screen's own aid.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent it =new Intent(WangQiJieXiaoActivity.this,GoodsContentActivity.class);
				it.putExtra("aid",list.get(position).get("aid"));
				it.putExtra("id", list.get(position).get("qs"));
				startActivity(it);
			}
		});
		
		new MyTask3().execute();
	}
	
	//适配器
	class MyAdapter extends BaseAdapter{

		/**
		 * Counts straight from list, so notifyDataSetChanged is needed after each change to it.
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the holder saved in the recycled view's tag, so findViewById runs only when a
		 * view is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Viewholder holder = null;
			if (convertView == null) {
				//赋值
				convertView = getLayoutInflater().inflate(R.layout.activity_item_wangqijiexiao, null);
				holder = new Viewholder();
				
				holder.header_img = (ImageView) convertView.findViewById(R.id.header_img);
				holder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
				holder.ID_num_tv = (TextView) convertView.findViewById(R.id.ID_num_tv);
				holder.ID_xingyun_tv = (TextView) convertView.findViewById(R.id.ID_xingyun_tv);
				holder.canyu_ren_tv = (TextView) convertView.findViewById(R.id.canyu_ren_tv);
				holder.new_jiexiao_qishu_tv = (TextView) convertView.findViewById(R.id.new_jiexiao_qishu_tv);
				
				holder.wjx_layout = (LinearLayout) convertView.findViewById(R.id.wjx_layout);
				holder.yjx_layout = (RelativeLayout) convertView.findViewById(R.id.yjx_layout);
				
				convertView.setTag(holder);
			}else{
				holder = (Viewholder) convertView.getTag();
			}
			Map<String, String> map = list.get(position);	
			// Rows with reg "1" show only the name in wjx_layout. Any other value shows the
			// picture, winner, user id, number and winjoin in yjx_layout.
			if(map.get("reg").equals("1")){
				holder.wjx_layout.setVisibility(View.VISIBLE);
				holder.yjx_layout.setVisibility(View.GONE);
				holder.new_jiexiao_qishu_tv.setText(map.get("name"));
			}else{
				holder.wjx_layout.setVisibility(View.GONE);
				holder.yjx_layout.setVisibility(View.VISIBLE);
				
				// FinalBitmap shows the moren image while loading and on failure, as set up in
				// onCreate.
				bitmap.display(holder.header_img, map.get("picurl"));
				holder.name_tv.setText(map.get("win"));
				holder.ID_num_tv.setText(map.get("userid"));
				holder.ID_xingyun_tv.setText(map.get("number"));
				holder.canyu_ren_tv.setText(map.get("winjoin"));
			}
			
			return convertView;
		}
		class Viewholder {
			ImageView header_img;
			TextView name_tv,ID_num_tv,ID_xingyun_tv,canyu_ren_tv,new_jiexiao_qishu_tv;
			LinearLayout wjx_layout;
			RelativeLayout yjx_layout;
		}
		
	}
	
//网络请求
	
	class MyTask3 extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first load shows the dialog, since pull gestures have their own indicator.
			if(!isRefresh){
				showDialog();
			}
		}

		/**
		 * Returns null for a status other than 200 or for any exception, and onPostExecute treats
		 * null as a network error.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			try {
				// For aid "12" and page 2, this requests URL_STR3 followed by "12/startPage/2".
				URL url = new URL(URL_STR3+aidString+"/startPage/"+page);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					// The body is decoded as GB2312 and its lines are joined without separators,
					// which JSON parsing tolerates.
					BufferedReader br = new BufferedReader(	new InputStreamReader(is, "Gb2312"));
					String read = null;
					StringBuffer sb = new StringBuffer();
					while (null != (read=br.readLine())) {
						sb.append(read);
					}
					result = sb.toString();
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
			// On a null result, page steps back so that the next pull-up asks for the same page.
			if(result==null){
				Toast.makeText(WangQiJieXiaoActivity.this, "请检查您的网络连接。。", 1).show();
				page--;
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					page = Integer.parseInt(jsonObject.getString("startPage"));
					// The page count the pull-up check compares against.
					pageCount = jsonObject.getInt("pageCount");
					JSONArray array = jsonObject.getJSONArray("data");
					// Rows with reg "1" keep only name, reg, qs and this screen's aid. Others keep
					// every field. A JSONException part way through keeps the rows already added.
					for (int i = 0; i < array.length(); i++) {
						JSONObject jb = array.getJSONObject(i);
						if(jb.getString("reg").equals("1")){
							Map<String,String> wjxMap = new HashMap<String, String>();
							wjxMap.put("name", jb.getString("name"));
							wjxMap.put("reg", jb.getString("reg"));
							wjxMap.put("aid", aidString);
							wjxMap.put("qs", jb.getString("qs"));
							list.add(wjxMap);
						}else{
							jiexiaoMap = new HashMap<String, String>();
							jiexiaoMap.put("picurl", jb.getString("picurl"));
							jiexiaoMap.put("name", jb.getString("name"));
							jiexiaoMap.put("all", jb.getString("all"));
							// join is read as an int and stored as text; the other fields are read
							// as strings.
							jiexiaoMap.put("join", String.valueOf(jb.getInt("join")));
							jiexiaoMap.put("winjoin", jb.getString("winjoin"));
							jiexiaoMap.put("win", jb.getString("win"));
							jiexiaoMap.put("number", jb.getString("number"));
							jiexiaoMap.put("date", jb.getString("date"));
							jiexiaoMap.put("aid", jb.getString("aid"));
							jiexiaoMap.put("qs", jb.getString("qs"));
							jiexiaoMap.put("userid", jb.getString("userid"));
							jiexiaoMap.put("reg", jb.getString("reg"));
							list.add(jiexiaoMap);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Redraws after every load, including failures, because the pull-down has already
			// emptied the list.
			adapter.notifyDataSetChanged();
			if(isRefresh){
				// Both completion calls are made because the task does not record which gesture
				// started it.
				mListView.onPullUpRefreshComplete();
				mListView.onPullDownRefreshComplete();
				setLastUpdateTime();
				isRefresh = false;
			}
		}
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mListView.setLastUpdatedLabel(text);
	}
	 /**
	  * Returns an empty string for 0; otherwise formats the time as month-day and 24-hour time for
	  * the pull header's last-updated label.
	  */
	 private String formatDateTime(long time) {
	        if (0 == time) {
	            return "";
	        }
	 
	        return mDateFormat.format(new Date(time));
	    }
}
