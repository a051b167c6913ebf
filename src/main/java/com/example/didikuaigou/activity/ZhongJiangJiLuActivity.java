/*
 * Shows the user's award records as a paged pull-to-refresh list loaded over HTTP as JSON.
 * onResume and pull-down load page 1 and replace the list, while pull-up loads the next page while
 * page does not exceed pageCount. zhongjiangdanTask downloads a page for the application's uid and
 * parses each record into a string map in list, which MyAdapter reads by key. It also switches
 * between the empty view and the list and ends the pull animations. The isRefresh and
 * isLoadingMore flags are shared between the listeners and the task and decide whether list is
 * cleared or appended to.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhongJiangJiLuActivity extends BaseActivity{
	 /**
	  * The user id, "/startPage/" and the page number are appended to this base in doInBackground.
	  */
	 private static final String URL_STR = "http://203.0.113.10/index.php?s=/home/award/index/userid/";
	 /**
	  * Page numbers start at 1, and each successful response overwrites page with the server's
	  * startPage.
	  */
	 private int page = 1; 
	 /**
	  * Total pages from the last response. It is 0 before any response arrives, so a pull-up at
	  * that point ends in the "no more" branch.
	  */
	 private int pageCount = 0;
	 /**
	  * True for loads started by a pull or by onResume. It suppresses the progress dialog and
	  * triggers the completion calls in onPostExecute.
	  */
	 private boolean isRefresh = false; 
	 /**
	  * Marks a pull-up load, so results are appended instead of clearing the list, and page is
	  * rolled back if the request fails.
	  */
	 private boolean isLoadingMore=false;
	 private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	 private PullToRefreshListView mPullToRefreshListView;
	 private LinearLayout zhongjiang_null;
	private ImageView back_img;
	private ListView mListView;
	private BaseAplication app;
	public List<Map<String, String>> list;
	private BaseAdapter adapter;
	private FinalBitmap bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhong_jiang_ji_lu);
		app=(BaseAplication) getApplication();
		list=new ArrayList<>();
		zhongjiang_null=(LinearLayout) findViewById(R.id.zhongjiang_null);
		mPullToRefreshListView=(PullToRefreshListView) findViewById(R.id.zhongjiang_List);
		mPullToRefreshListView.setPullRefreshEnabled(true);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mListView.setAdapter(adapter);
				page=1;
				isRefresh=true;
				new zhongjiangdanTask().execute();
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// page is incremented before the check. With pageCount 3 and page 3, page becomes
				// 4, 4 > 3, and only the toast and completion run.
				page++;
				if (page <= pageCount) {
					isLoadingMore = true;
					isRefresh = true;

					new zhongjiangdanTask().execute();
				} else {
					Toast.makeText(ZhongJiangJiLuActivity.this, "没有更多数据",
							Toast.LENGTH_SHORT).show();
					mPullToRefreshListView.onPullUpRefreshComplete();
				}
			}
		});
		// Assigned after the listener is set. This is fine because the listener only reads
		// mListView when a pull happens.
		mListView =mPullToRefreshListView.getRefreshableView();
		adapter=new MyAdapter();
		mListView.setAdapter(adapter);
		// FinalBitmap loads row images asynchronously, showing R.drawable.moren until each one
		// arrives.
		this.bitmap = FinalBitmap.create(this);
		bitmap.configLoadingImage(R.drawable.moren);
		back_img=(ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, for example back from ZhongJiangStateActivity,
		// so delivery states are reloaded from page 1.
		page=1;
		isRefresh=true;
		new zhongjiangdanTask().execute();
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullToRefreshListView.setLastUpdatedLabel(text); 
	}
	
	/**
	 * A time of 0 gives an empty label. Any other value is formatted as month-day hour:minute.
	 */
	private String formatDateTime(long time) { 
		if (0 == time) { 
			 return ""; 
		} 
		return mDateFormat.format(new Date(time)); 
	}
	
	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the row map.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Viewholder holder;
			// A new row is inflated only when no recycled view is given. Its views are cached in a
			// Viewholder stored as the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_zhongjiang, null, false);
				holder = new Viewholder();
				holder.header_Img = (ImageView) convertView
						.findViewById(R.id.title_img);
				holder.title_name_TView = (TextView) convertView
						.findViewById(R.id.title_name_tv);
				holder.time_TView = (TextView) convertView
						.findViewById(R.id.zhongjiang_time_tv);
				holder.qishu_TView = (TextView) convertView
						.findViewById(R.id.zhongjiang_qishu_tv);
				holder.zhongjiang_all_tv=(TextView) convertView
						.findViewById(R.id.zhongjiang_all_tv);
				holder.state=(TextView) convertView.findViewById(R.id.state);
				holder.zhongjiang_lucknum_tv=(TextView) convertView.findViewById(R.id.zhongjiang_lucknum_tv);
				convertView.setTag(holder);
			} else {
				holder = (Viewholder) convertView.getTag();
				
			}
			holder.title_name_TView.setText(list.get(position).get("name"));
			holder.time_TView.setText(list.get(position).get("date"));
			holder.qishu_TView.setText(list.get(position).get("join"));
			holder.zhongjiang_all_tv.setText(list.get(position).get("maxPeople"));
			holder.zhongjiang_lucknum_tv.setText(list.get(position).get("luck_num"));
			// PsStatus codes 0 to 4 each map to a delivery-state label. Any other value leaves the
			// text view unchanged.
			int PsStatus=Integer.parseInt(list.get(position).get("PsStatus"));
			if(PsStatus==0){
				holder.state.setText("添加收货地址");
			}else if(PsStatus==2){
				holder.state.setText("配送中");
			}else if(PsStatus==1){
				holder.state.setText("待配送");
			}else if(PsStatus==3){
				holder.state.setText("待确认收货");
			}else if(PsStatus==4){
				holder.state.setText("已签收");
			}
			// A new listener is set on every bind, so a recycled row opens the record at its
			// current position. It passes that record's "id" and "qs".
			holder.state.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it=new Intent(ZhongJiangJiLuActivity.this,ZhongJiangStateActivity.class);
					it.putExtra("id", list.get(position).get("id"));
					it.putExtra("qs", list.get(position).get("qs"));

					startActivity(it);
				}
			});
		
			String urlString =  list.get(position).get("imageurl");
			bitmap.display(holder.header_Img, urlString);
		
			return convertView;
		}

		class Viewholder {
			TextView title_name_TView, time_TView,
					qishu_TView,zhongjiang_all_tv,state,zhongjiang_lucknum_tv;
			ImageView header_Img;
		}
		
	}
	
	class zhongjiangdanTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog appears only for loads not started by a pull or onResume.
			if(!isRefresh){
				showDialog();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			try {
				// For example, uid 5 and page 2 give URL_STR + "5/startPage/2".
				URL url = new URL(URL_STR+app.getUid()+"/startPage/"+ page);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10000);
				// Any status other than 200 leaves result null, which onPostExecute treats as a
				// failed load.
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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The server's startPage replaces the local page, keeping later page++ steps
					// in line with the server.
					page = Integer.parseInt(jsonObject.getString("startPage"));
					pageCount = jsonObject.getInt("pageCount");
					JSONArray array = jsonObject.getJSONArray("data");
					// A refresh clears the old rows, while a load-more appends to them.
					if (isRefresh&&!isLoadingMore) {
						list.clear();
					}
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						String imageurl = json.getString("imageurl");
						String name = json.getString("name");
						String date = json.getString("date");
						String join = json.getString("join");
						String maxPeople = json.getString("maxPeople");
						String PsStatus=json.getString("PsStatus");
						String luck_num=json.getString("luck_num");
						String id=json.getString("id");
						String qs=json.getString("qs");
						map.put("imageurl", imageurl.replace("\\",""));
						map.put("name", name);
						map.put("date", date);
						map.put("qs", qs);
						map.put("join", join);
						map.put("maxPeople", maxPeople);
						map.put("PsStatus", PsStatus);
						map.put("luck_num", luck_num);
						map.put("id", id);
						list.add(map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An empty list after parsing shows the empty-state layout instead of the list.
				if(list.size()==0){
					zhongjiang_null.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}else{
					zhongjiang_null.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
				
				adapter.notifyDataSetChanged();
			} else if (isLoadingMore) {
				// Undoes the increment from onPullUpToRefresh, so the next pull-up asks for the
				// same page again.
				page--;
			}
			// Ends both pull animations, stamps the update time and clears both flags for the next
			// load.
			if (isRefresh) {
				mPullToRefreshListView.onPullUpRefreshComplete(); 
				mPullToRefreshListView.onPullDownRefreshComplete(); 
				setLastUpdateTime(); 
				isLoadingMore = false;
				isRefresh = false;
			}

		}
	}
	
}
