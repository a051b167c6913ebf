/*
 * Shows a paged, pull-to-refresh list of the user's records in the in-progress layout, fetched as
 * JSON from a remote endpoint. onCreateView wires the views and starts the first MyTask. Pull
 * gestures set page, isRefresh and isLoadingMore, then start another task. Each task fetches one
 * page in the background, then on the main thread takes page and pageCount from the reply,
 * replaces or extends list, and refreshes Myadapter. Myadapter draws each row with a progress bar
 * built from the record's counts.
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

/**进行中纪录*/
public class Fragment_dbjl_running extends Fragment{
	/**
	 * Image loader the adapter uses to put each row's picurl into imag_img.
	 */
	private FinalBitmap bitmap;
	/**
	 * Parsed records, one map of string fields per row; it changes only in onPostExecute on the
	 * main thread, each time followed by notifyDataSetChanged.
	 */
	private List<Map<String,String>> list;
	private ListView duobao_listview;
	private BaseAplication app;
	private LinearLayout duobao_null;
	private Myadapter adapter;
	private PullToRefreshListView mListView;
	private int page=1;//当前页码
	/**
	 * 0 until the first successful reply, so an early pull-up gives page 2 > 0 and only shows the
	 * toast.
	 */
	private int pageCount=0;//总页长度
	/**
	 * When set, onPostExecute closes the pull indicators and updates the time label; with
	 * isLoadingMore false it also empties list first.
	 */
	private boolean isRefresh = false;//是否刷新
	private boolean isLoadingMore=false;//是否加载更多
	/**
	 * Month-day hour:minute pattern for the last-updated label, used only on the main thread.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Base endpoint; requests append the user id, "/startPage/" and the page number.
	 */
	private static final String URL_STR="http://203.0.113.10/index.php?s=/home/record/ing/userid/";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView=inflater.inflate(R.layout.activity_fragment_dbjl_running, container, false);
		duobao_null=(LinearLayout)rootView.findViewById(R.id.duobao_null);
		app=(BaseAplication)getActivity().getApplication();
		list=new ArrayList<Map<String,String>>();
		adapter=new Myadapter();
		bitmap=FinalBitmap.create(getActivity());
		mListView=(PullToRefreshListView)rootView.findViewById(R.id.duobao_listview);
		mListView.setPullRefreshEnabled(true);//刷新
		mListView.setScrollLoadEnabled(true);//加载更多
		// Pull-down resets to page 1 with only isRefresh set, so the reply replaces list; pull-up
		// advances page and sets both flags, so the reply is appended.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
		{
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// duobao_listview is assigned below in onCreateView, before the list can be
				// pulled.
				duobao_listview.setAdapter(adapter);
				page=1;
				isRefresh=true;
				new MyTask().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
                // Advanced before the check. Example: page 2, pageCount 2 gives 3 > 2, so the
                // toast shows and no request is made.
                page+=1;
				if(page<=pageCount)//还有更多数据
				{
					//设置可以加载更多
					isLoadingMore = true;
					//设置可以刷新
					isRefresh = true;
					//请求数据
					new MyTask().execute();
				}
				else
				{
                    Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_SHORT).show();
                    // Releases the footer here because no task runs in this branch to do it.
                    mListView.onPullUpRefreshComplete();
				}
			}
		}); 
		duobao_listview=mListView.getRefreshableView();
		duobao_listview.setAdapter(adapter);
		duobao_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 从进行记录跳转至详情
				Intent itIntent=new Intent(getActivity(),GoodsContentActivity.class);
				// Passes the record's "aid", and its "qs" value under the key "id".
				itIntent.putExtra("aid", list.get(position).get("aid"));
				itIntent.putExtra("id", list.get(position).get("qs"));
				startActivity(itIntent);

			}
		});
		// Initial load with both flags false: rows go into the empty list, and the indicators and
		// time label stay untouched.
		new MyTask().execute();
		return rootView;
	}
	/**
	 * Stamps the header's last-updated label with the current time after a gesture-started load.
	 */
	private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mListView.setLastUpdatedLabel(text);
    }
	
	/**
     * 格式化时间
     * @param time 时间long型值
     * @return 格式化后的时间，0时返回空串
     */
    private String formatDateTime(long time)
    {
        if (0 ==  time)
        {
            return "";
        }
        return (mDateFormat.format(new Date(time)));
    }
	/**
	 * A fresh instance is needed for each load because an AsyncTask runs only once; page is read
	 * when doInBackground runs.
	 */
	class MyTask extends AsyncTask<Void,Void,String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result=null;
			URL url;
			try {
				// Example: uid 7 and page 1 give URL_STR followed by "7/startPage/1".
				url = new URL(URL_STR+app.getUid()+"/startPage/"+page);
				HttpURLConnection conn=(HttpURLConnection)url.openConnection();
				// 10-second read timeout; an exception lands in the catch and the task returns
				// null.
				conn.setReadTimeout(10000);
				// A status other than 200 leaves result null, handled like a network failure.
				if(conn.getResponseCode()==200){
					InputStream is=conn.getInputStream();
					// Decoded as GB2312, with lines concatenated before JSON parsing.
					BufferedReader br=new BufferedReader(new InputStreamReader(is,"Gb2312"));

					String line;
					StringBuffer buffer=new StringBuffer();
					while((line=br.readLine())!=null){
						buffer.append(line);
					}
					result=buffer.toString();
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
			if(result!=null)
			{
				try {
					JSONObject jsonObject=new JSONObject(result);
					// The server's startPage replaces the local counter; a non-numeric string
					// throws, skipping the rest of the try block.
					page=Integer.parseInt(jsonObject.getString("startPage"));
					pageCount=jsonObject.getInt("pageCount");
					JSONArray dataaArray=jsonObject.getJSONArray("data");
					// Only pull-down clears: pull-up has isLoadingMore set, and the first load has
					// isRefresh false.
					if(isRefresh&&!isLoadingMore)
					{
						list.clear();//清空集合
					}
					// A missing key makes getString throw; rows already added stay in list, and
					// the adapter is still notified.
					for(int i=0;i<dataaArray.length();i++)
					{
						JSONObject object=dataaArray.getJSONObject(i);
						Map<String,String> map=new HashMap<String,String>();
						map.put("picurl",object.getString("picurl"));
						map.put("name",object.getString("name"));
						map.put("all",object.getString("all"));
						map.put("join",object.getString("join"));
						map.put("winjoin",object.getString("winjoin"));
						map.put("aid",object.getString("aid"));
						map.put("qs",object.getString("qs"));
						map.put("win",object.getString("win"));
						map.put("number",object.getString("number"));
						map.put("date",object.getString("date"));
						map.put("reg",object.getString("reg"));
						map.put("surplus",object.getString("surplus"));
						list.add(map);
					}
					//判断是否有记录
					if(list.size()==0){
						duobao_null.setVisibility(View.VISIBLE);
					}else{
						duobao_null.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
			else if(isLoadingMore)
			{
				// After a failed pull-up, page returns to its previous value so the same page is
				// requested next time.
				page-=1;//加载失败，页码退回
			}
			// Closes both indicators and resets both flags whichever gesture started the load.
			if(isRefresh)
			{
				mListView.onPullUpRefreshComplete();	
				mListView.onPullDownRefreshComplete();
				//设置更新时间
				setLastUpdateTime();
				isRefresh = false;
				isLoadingMore = false;
			}
		}
	}
	/**
	 * Adapter over list; getItem and getItemId return the position.
	 */
	class Myadapter extends BaseAdapter
	{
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Child views are found once per inflated row and cached in its tag for reuse.
			if(convertView==null){
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.duobao_list_item, null);
				viewHolder=new ViewHolder();
				viewHolder.imag=(ImageView)convertView.findViewById(R.id.imag);//揭晓界面
				viewHolder.imag_img=(ImageView)convertView.findViewById(R.id.imag_img);//进行界面
				viewHolder.progress=(ProgressBar)convertView.findViewById(R.id.progress);//进行界面
				viewHolder.title_s=(TextView)convertView.findViewById(R.id.title_s);//揭晓界面
				viewHolder.num_all=(TextView)convertView.findViewById(R.id.num_all);//揭晓界面
				viewHolder.num_canyu=(TextView)convertView.findViewById(R.id.num_canyu);//揭晓界面
				viewHolder.win=(TextView)convertView.findViewById(R.id.win);//揭晓界面
				viewHolder.win_num=(TextView)convertView.findViewById(R.id.win_num);//揭晓界面
				viewHolder.luck_num=(TextView)convertView.findViewById(R.id.luck_num);//揭晓界面
				viewHolder.time=(TextView)convertView.findViewById(R.id.time);//揭晓界面
				viewHolder.title=(TextView)convertView.findViewById(R.id.title);//进行界面
				viewHolder.all=(TextView)convertView.findViewById(R.id.all);//进行界面
				viewHolder.shengyu=(TextView)convertView.findViewById(R.id.shengyu);//进行界面
				viewHolder.num=(TextView)convertView.findViewById(R.id.num);//进行界面
				viewHolder.add=(TextView)convertView.findViewById(R.id.add);//进行界面
				viewHolder.line=(TextView)convertView.findViewById(R.id.line);//进行界面
				viewHolder.jiexiao_layout=(LinearLayout)convertView.findViewById(R.id.jiexiao_layout);
				viewHolder.jinxing_layout=(LinearLayout)convertView.findViewById(R.id.jinxing_layout);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			Map<String,String> map=list.get(position);
			// reg must parse as a decimal integer or getView throws.
			String reg=map.get("reg");
			//判断进行还是揭晓了，0和1代表进行中
			viewHolder.jiexiao_layout.setVisibility(View.GONE);
			viewHolder.jinxing_layout.setVisibility(View.VISIBLE);
			if(Integer.parseInt(reg)==1||Integer.parseInt(reg)==0){
				//reg为0时才显示add和line
				if(Integer.parseInt(reg)==0)
				{
					viewHolder.add.setVisibility(View.VISIBLE);
					viewHolder.line.setVisibility(View.VISIBLE);
				}
				else	
				{
					viewHolder.add.setVisibility(View.GONE);
					viewHolder.line.setVisibility(View.GONE);
				}
				bitmap.display(viewHolder.imag_img, map.get("picurl"));
				viewHolder.title.setText(map.get("name"));
				// Both counts must be integer strings; all is shown as parsed, so "007" is shown
				// as "7".
				int all=Integer.parseInt(map.get("all"));
				int join=Integer.parseInt(map.get("join"));
				viewHolder.all.setText(all+"");
				viewHolder.shengyu.setText(map.get("surplus"));
				viewHolder.num.setText(map.get("winjoin"));
				//先设最大值，否则进度会被旧的最大值截断
				viewHolder.progress.setMax(all);
				viewHolder.progress.setProgress(join);
			}
			return convertView;
		}
		/**
		 * Caches views from both halves of the shared item layout; this fragment writes only the
		 * in-progress fields.
		 */
		class ViewHolder{
			private ImageView imag;
			private ImageView imag_img;
			private ProgressBar progress;
			private TextView title_s;
			private TextView num_all;
			private TextView num_canyu;
			private TextView win;
			private TextView win_num;
			private TextView luck_num;
			private TextView time;
			private TextView title;
			private TextView all;
			private TextView shengyu;
			private TextView num;
			private TextView add;
			private TextView line;
			LinearLayout jiexiao_layout;
			LinearLayout jinxing_layout;
		}
	}
}
