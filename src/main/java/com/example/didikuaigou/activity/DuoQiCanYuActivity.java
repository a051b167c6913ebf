/*
 * Shows a paged list of records fetched from a server for the current user, with pull-down to
 * reload the first page and pull-up to append the next one. onCreate wires the pull-to-refresh
 * list, the adapter and the click handlers, then starts a first MyTask. Each MyTask downloads one
 * page in the background, then on the UI thread parses the JSON into string maps that go into the
 * shared list that Myadapter renders. The fields page, pageCount, isRefresh and isLoadingMore are
 * shared by the pull callbacks and the task, and decide whether a dialog shows, whether the list
 * is cleared and whether page is rolled back.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuoQiCanYuActivity extends BaseActivity {


    private ImageView back_img;
    private BaseAplication app;
    private FinalBitmap bitmap;
    private List<Map<String,String>> list;
    private Myadapter adapter;
    private ListView duoqi_listview;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * One-based page number sent in the request URL; after each parsed response it is overwritten
     * with the server's startPage value.
     */
    private int page=1;
    /**
     * Stays 0 until the first response is parsed, so a pull-up before then is always refused.
     */
    private int pageCount=0;
    /**
     * True when a load was started by a pull gesture: the task then shows no dialog, and
     * onPostExecute ends the pull animations and resets both flags.
     */
    private boolean isRefresh=false;
    /**
     * Set only for pull-up loads: the list is then appended to rather than cleared, and a failed
     * fetch moves page back by one.
     */
    private boolean isLoadingMore=false;
    private RelativeLayout goods_null;

    /**
     * The user id and "/startPage/<page>" are appended to this in doInBackground.
     */
    private static final String URL_STR="http://203.0.113.10/index.php?s=/home/record/dq/userid/";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duo_qi_can_yu);

        app=(BaseAplication) getApplication();
        back_img=(ImageView)findViewById(R.id.back_img);
        goods_null=(RelativeLayout)findViewById(R.id.goods_null);
        mPullToRefreshListView=(PullToRefreshListView)findViewById(R.id.duoqi_listview);

        mPullToRefreshListView.setPullRefreshEnabled(true);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        mPullToRefreshListView.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // duoqi_listview is assigned further down in onCreate, before any pull
                        // gesture can fire this callback. Page 1 is requested with isRefresh set
                        // and isLoadingMore clear, so onPostExecute clears the list before adding
                        // the rows and no dialog is shown.
                        duoqi_listview.setAdapter(adapter);
                        page=1;
                        isRefresh=true;
                        new MyTask().execute();


                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // page is advanced first and then compared: with page 2 and pageCount 3 it
                        // becomes 3 and a load starts; if that load returns nothing, onPostExecute
                        // moves it back to 2.
                        page++;
                        if (page<=pageCount) {
                            isLoadingMore=true;
                            isRefresh=true;
                            new MyTask().execute();
                        }else {
                            Toast.makeText(DuoQiCanYuActivity.this,"没有更多数据",
                                    Toast.LENGTH_SHORT).show();
                            // No task runs on this path, so the pull-up footer has to be closed
                            // here.
                            mPullToRefreshListView.onPullUpRefreshComplete();
                        }

                    }
                });

        // The inner ListView gets the adapter and item clicks, not the pull-to-refresh wrapper.
        duoqi_listview = mPullToRefreshListView.getRefreshableView();



        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shared by the adapter and MyTask; rows are added or cleared only in onPostExecute, on
        // the UI thread.
        list=new ArrayList<>();
        adapter=new Myadapter();
        duoqi_listview.setAdapter(adapter);
        bitmap=FinalBitmap.create(this);

        duoqi_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent itIntent=new Intent(DuoQiCanYuActivity.this,GoodsContentActivity.class);
                // The row position is used directly as an index into list; the row's "qs" value is
                // passed under the extra key "id".
                itIntent.putExtra("aid",list.get(position).get("aid"));
                itIntent.putExtra("id",list.get(position).get("qs"));

                startActivity(itIntent);
            }
        });
        // Initial load: isRefresh is false, so the progress dialog is shown and the list, still
        // empty, is only appended to.
        new MyTask().execute();


    }
    /**
     * Used only by formatDateTime, which runs from onPostExecute on the UI thread.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    // 设置刷新完成后的时间
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullToRefreshListView.setLastUpdatedLabel(text);
    }
    private String formatDateTime(long time) {
        // A time of 0 gives an empty label; setLastUpdateTime always passes the current time, so
        // it never takes that branch.
        return 0 == time ? "" : mDateFormat.format(new Date(time));
    }
    /**
     * An AsyncTask instance can run only once, so every load creates a new MyTask.
     */
    class  MyTask extends AsyncTask<Void, Void, String>{
        private CustomProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog is created for every task but shown only for non-pull loads. onPostExecute
            // reads isRefresh again to decide on dismissing, so the flag must not change while the
            // task runs.
            dialog = new CustomProgressDialog(DuoQiCanYuActivity.this);
            dialog.setMessage("正在加载中...");
            if (!isRefresh) {
                dialog.show();
            }

        }

        @Override
        protected String doInBackground(Void... voids) {
            String result=null;
            try {
                // page and the user id are read when the task runs, not when it was created.
                URL url=new URL(URL_STR+app.getUid()+"/startPage/"+page);
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                // Only the read timeout is set; connecting uses the default timeout.
                conn.setReadTimeout(10*1000);
                // A non-200 status or any exception leaves result null, which onPostExecute treats
                // as a failed load.
                if (conn.getResponseCode()==200){
                    InputStream inputStream=conn.getInputStream();
                    // The body is decoded as GB2312 and its lines are joined without separators,
                    // which leaves the JSON intact.
                    BufferedReader br=new BufferedReader(new InputStreamReader(inputStream,"Gb2312"));
                    StringBuffer buffer=new StringBuffer();
                    while (true){
                        String line=br.readLine();
                        if (line==null){
                            result=buffer.toString();
                            br.close();
                            break;
                        }
                        buffer.append(line);

                    }
                }
                conn.disconnect();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!isRefresh) {
                dialog.dismiss();
            }

            if (s!=null){
                try {
                    JSONObject jsonObject=new JSONObject(s);
                    // The server's page number replaces the local counter, so the two stay in
                    // step.
                    page=Integer.parseInt(jsonObject.getString("startPage"));
                    pageCount=jsonObject.getInt("pageCount");
                    JSONArray dataaArray=jsonObject.getJSONArray("data");
                    // Only a pull-down reload clears the list. The initial load starts from an
                    // empty list and a pull-up appends.
                    if (isRefresh&&!isLoadingMore) {
                        list.clear();
                    }
                    // "data" holds groups that each have a "product" array, and each product
                    // becomes one flat row. getString throws on a missing key, which ends parsing
                    // at the catch below and keeps the rows added so far.
                    for (int i=0;i<dataaArray.length();i++){
                        JSONObject date_j=dataaArray.getJSONObject(i);

                        JSONArray jsonArray=date_j.getJSONArray("product");
                        for (int j=0;j<jsonArray.length();j++){

                            Map<String,String> map=new HashMap<>();
                            JSONObject object=jsonArray.getJSONObject(j);

                            String picurl=object.getString("picurl");
                            String name=object.getString("name");
                            String all=object.getString("all");
                            String join=object.getString("join");
                            String winjoin=object.getString("winjoin");
                            String aid=object.getString("aid");
                            String qs=object.getString("qs");
                            String win=object.getString("win");
                            String number=object.getString("number");
                            String date=object.getString("date");
                            String reg=object.getString("reg");
                            String surplus=object.getString("surplus");

                            map.put("picurl",picurl);
                            map.put("name",name);
                            map.put("all",all);
                            map.put("join",join);
                            map.put("winjoin",winjoin);

                            map.put("aid",aid);
                            map.put("qs",qs);
                            map.put("win",win);
                            map.put("number",number);
                            map.put("date",date);
                            map.put("reg",reg);
                            map.put("surplus",surplus);



                            list.add(map);

                        }


                    }
                    // The empty placeholder depends on the whole list, not just on this page.
                    if (list.size()==0){
                        goods_null.setVisibility(View.VISIBLE);
                    }else {
                        goods_null.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after a parse exception, so partial rows are still shown.
                adapter.notifyDataSetChanged();
            }else if (isLoadingMore){
                // A failed pull-up undoes the increment, so the next pull-up asks for the same
                // page again.
                page--;
            }
            // Both pull directions are ended whichever one started the load, and the flags are
            // cleared for the next gesture.
            if (isRefresh){
                mPullToRefreshListView.onPullUpRefreshComplete();
                mPullToRefreshListView.onPullDownRefreshComplete();
                setLastUpdateTime();
                isRefresh=false;
                isLoadingMore=false;
            }
        }
    }

    /**
     * Binds each map in list to a row; getItem returns the position rather than the map.
     */
    class Myadapter extends BaseAdapter{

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

            ViewHolder viewHolder=null;
            if (convertView==null){
                convertView=getLayoutInflater().inflate(R.layout.duobao_list_item,null);
                viewHolder=new ViewHolder();


                viewHolder.imag=(ImageView)convertView.findViewById(R.id.imag);
                viewHolder.imag_img=(ImageView)convertView.findViewById(R.id.imag_img);
                viewHolder.progress=(ProgressBar)convertView.findViewById(R.id.progress);

                viewHolder.title_s=(TextView)convertView.findViewById(R.id.title_s);
                viewHolder.num_all=(TextView)convertView.findViewById(R.id.num_all);
                viewHolder.num_canyu=(TextView)convertView.findViewById(R.id.num_canyu);
                viewHolder.win=(TextView)convertView.findViewById(R.id.win);
                viewHolder.win_num=(TextView)convertView.findViewById(R.id.win_num);
                viewHolder.luck_num=(TextView)convertView.findViewById(R.id.luck_num);
                viewHolder.time=(TextView)convertView.findViewById(R.id.time);
                viewHolder.line=(TextView)convertView.findViewById(R.id.line);


                viewHolder.title=(TextView)convertView.findViewById(R.id.title);
                viewHolder.all=(TextView)convertView.findViewById(R.id.all);
                viewHolder.shengyu=(TextView)convertView.findViewById(R.id.shengyu);
                viewHolder.add=(TextView)convertView.findViewById(R.id.add);
                viewHolder.num=(TextView)convertView.findViewById(R.id.num);

                viewHolder.jiexiao_layout=(LinearLayout)convertView.findViewById(R.id.jiexiao_layout);
                viewHolder.jinxing_layout=(LinearLayout)convertView.findViewById(R.id.jinxing_layout);

                // The holder is kept in the view's tag so recycled rows skip the findViewById
                // calls.
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder) convertView.getTag();
            }
            Map<String,String> map=list.get(position);
            String reg=map.get("reg");
            // A reg of 0 or 1 selects jinxing_layout with the progress bar; any other value
            // selects jiexiao_layout. A non-numeric reg throws NumberFormatException here. Both
            // layouts' visibility is set each time because recycled rows keep their previous
            // state.
            if (Integer.parseInt(reg)==1||Integer.parseInt(reg)==0){
                viewHolder.jiexiao_layout.setVisibility(View.GONE);
                viewHolder.jinxing_layout.setVisibility(View.VISIBLE);

                if (Integer.parseInt(reg)==0){
                    // reg 0 shows add and line, and reg 1 hides them; both branches are needed
                    // because a recycled row keeps its earlier visibility.
                    viewHolder.add.setVisibility(View.VISIBLE);
                    viewHolder.line.setVisibility(View.VISIBLE);

                }else {
                    viewHolder.add.setVisibility(View.GONE);
                    viewHolder.line.setVisibility(View.GONE);
                }

                bitmap.display(viewHolder.imag_img,map.get("picurl"));
                viewHolder.title.setText(map.get("name"));
                // With all 100 and join 40, the bar is filled to 40 of 100.
                int all=Integer.parseInt(map.get("all"));
                int join=Integer.parseInt(map.get("join"));
                viewHolder.all.setText(String.valueOf(all));
                viewHolder.shengyu.setText(map.get("surplus"));
                viewHolder.num.setText(map.get("winjoin"));
                // max first, otherwise progress is clamped to the previous max
                viewHolder.progress.setMax(all);
                viewHolder.progress.setProgress(join);

            }else {
                viewHolder.jiexiao_layout.setVisibility(View.VISIBLE);
                viewHolder.jinxing_layout.setVisibility(View.GONE);


                // This layout loads the picture into imag, while the other layout uses imag_img.
                bitmap.display(viewHolder.imag,map.get("picurl"));
                viewHolder.title_s.setText(map.get("name"));
                viewHolder.num_all.setText(map.get("all"));
                viewHolder.num_canyu.setText(map.get("winjoin"));
                viewHolder.win.setText(map.get("win"));
                viewHolder.win_num.setText(map.get("winjoin"));
                viewHolder.luck_num.setText(map.get("number"));
                viewHolder.time.setText(map.get("date"));
            }


            return convertView;
        }
        /**
         * Holds the views of both row layouts; each bind fills only the set that matches reg.
         */
        class ViewHolder{


            private ImageView imag;
            private TextView title_s;
            private ImageView imag_img;
            private TextView add;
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
            private TextView num;

            private ProgressBar progress;
            LinearLayout jiexiao_layout;
            LinearLayout jinxing_layout;
        }
    }
}
