/*
 * Shows the delivery progress of a won prize and lets the user confirm a shipping address or go on
 * to post a review. onCreate binds the views and, when the launching intent carries an "id", runs
 * zhongjiangStateTask. That task POSTs the id, fills the header and address views, stores
 * PsStatus, aid and addid, and highlights one of four status steps. The yes button and the txt2
 * label post map through MyTask3, whose success handler picks the next screen from PsStatus.
 * onResume copies an address picked in SetAdressActivity out of the application object into addid
 * and the address views, so addid is written both by the fetch and by resume.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.tool.GetDataUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中奖界面
 */
public class ZhongJiangStateActivity extends BaseActivity {

	private ImageView back_img;
	private ImageView title_img;
	private TextView title_name_tv;
	private TextView zhongjiang_time_tv;
	private TextView zhongjiang_qishu_tv;
	private TextView zhongjiang_all_tv;
	private TextView paifa_date;
	private ImageView state_two_img;
	private ImageView state_three_img;
	private ImageView state_four_img;
	private ImageView state_five_img;
	private ImageView line_two;
	private ImageView line_three;
	private ImageView line_four;
	private LinearLayout layout_adress;
	private TextView name_bt;
	private TextView tel_bt;
	private TextView adress_bt;
	private RelativeLayout layout_queren_ed;
	private RelativeLayout layout_queren_ing;
	private TextView win_date;
	private TextView txt3;
	private TextView txt1;
	private TextView txt4;
	private TextView txt2;
	private ImageView yes;
	private ImageView other;
	private TextView adress_name;// 选择过的姓名
	private TextView adress_number;// 选择过的电话
	private TextView adress_detail;// 选择过的地址详情

	private FinalBitmap bitmap;
	/**
	 * Endpoint read by zhongjiangStateTask; the request body is the single form field winid.
	 */
	private static final String Url = "http://203.0.113.10/index.php?s=/home/Award/getWinnerInfo";
	/**
	 * Parameters for MyTask3, rebuilt by a click handler just before each execute; the task posts
	 * whatever map was assigned last.
	 */
	private Map<String, String> map;
	private Intent it;
	/**
	 * Replaced in onCreate by the intent's "id" extra, which is null when the extra is absent; the
	 * fetch is skipped for null or empty.
	 */
	private String id = "";
	/**
	 * Taken from the response's AID field and forwarded to ToShaiDanActivity after a successful
	 * update in status 2.
	 */
	private String aid="";
	/**
	 * Address id that the yes button requires; set from AddID when PsStatus is 0, or from the
	 * application object in onResume.
	 */
	private String addid="";
	/**
	 * Status string from the server, parsed as 0 to 3 to choose the highlighted step; stays empty
	 * until a fetch succeeds, which the click guards check before parsing.
	 */
	private String PsStatus="";
	/**
	 * Passed through unchanged from the launching intent to ToShaiDanActivity.
	 */
	private String qs="";

	/**
	 * Holds the address chosen in SetAdressActivity together with a flag saying a new choice is
	 * waiting.
	 */
	private BaseAplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhong_jiang_state);
		app=(BaseAplication)getApplication();

		// Used at the end of the fetch to load ProductPhoto into title_img, with moren shown while
		// loading.
		bitmap = FinalBitmap.create(this);
		bitmap.configLoadingImage(R.drawable.moren);// 加载等待时显示的图片

		paifa_date = (TextView) findViewById(R.id.paifa_date);
		state_two_img = (ImageView) findViewById(R.id.state_two_img);
		state_three_img = (ImageView) findViewById(R.id.state_three_img);
		state_four_img = (ImageView) findViewById(R.id.state_four_img);
		state_five_img = (ImageView) findViewById(R.id.state_five_img);

		line_two = (ImageView) findViewById(R.id.line_two);
		line_three = (ImageView) findViewById(R.id.line_three);
		line_four = (ImageView) findViewById(R.id.line_four);

		layout_adress = (LinearLayout) findViewById(R.id.layout_adress);
		name_bt = (TextView) findViewById(R.id.name_bt);
		tel_bt = (TextView) findViewById(R.id.tel_bt);
		adress_bt = (TextView) findViewById(R.id.adress_bt);

		layout_queren_ed = (RelativeLayout) findViewById(R.id.layout_queren_ed);
		layout_queren_ing = (RelativeLayout) findViewById(R.id.layout_queren_ing);

		back_img = (ImageView) findViewById(R.id.back_img);
		title_img = (ImageView) findViewById(R.id.title_img);

		win_date = (TextView) findViewById(R.id.win_date);
		
		adress_name=(TextView) findViewById(R.id.adress_name);
		adress_number=(TextView) findViewById(R.id.adress_number);
		adress_detail=(TextView) findViewById(R.id.adress_detail);


		yes = (ImageView) findViewById(R.id.yes);
		other = (ImageView) findViewById(R.id.other);
		txt3 = (TextView) findViewById(R.id.txt3);
		txt2 = (TextView) findViewById(R.id.txt2);
		txt1 = (TextView) findViewById(R.id.txt1);
		txt4 = (TextView) findViewById(R.id.txt4);

		title_name_tv = (TextView) findViewById(R.id.title_name_tv);
		zhongjiang_time_tv = (TextView) findViewById(R.id.zhongjiang_time_tv);
		zhongjiang_qishu_tv = (TextView) findViewById(R.id.zhongjiang_qishu_tv);
		zhongjiang_all_tv = (TextView) findViewById(R.id.zhongjiang_all_tv);

		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		it = getIntent();
		id = it.getStringExtra("id");
		qs = it.getStringExtra("qs");
		// Without an id nothing is fetched, and the screen keeps its layout defaults.
		if (!TextUtils.isEmpty(id)) {
			zhongjiangStateTask zhongjiangState = new zhongjiangStateTask();
			zhongjiangState.execute();
		}

		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Confirming needs an address id; it sends winid, psstatus and addid so the server
				// can record which address was chosen.
				if (!TextUtils.isEmpty(addid)) {
					map = new HashMap<String, String>();
					map.put("winid", id);
					map.put("psstatus", PsStatus);
					map.put("addid", addid);
					new MyTask3().execute();
				} else {
					Toast.makeText(ZhongJiangStateActivity.this, "请先填写收货地址", 0)
					.show();
				}
			}
		});
		// Opens the address picker with get=true; the choice comes back through the application
		// object read in onResume, not through an activity result.
		other.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent itIntent = new Intent(ZhongJiangStateActivity.this,
						SetAdressActivity.class);
				itIntent.putExtra("get", true);
				startActivity(itIntent);
			}

		});

		// Lets the user move past the status 2 step; this request carries no addid, unlike the yes
		// button.
		txt2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 状态尚未加载时不处理点击
				if (!TextUtils.isEmpty(PsStatus) && Integer.parseInt(PsStatus) == 2) {
					map = new HashMap<String, String>();
					map.put("winid", id);
					map.put("psstatus", PsStatus);
					new MyTask3().execute();
				}
			}
		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared after copying, so a later resume without a new choice leaves the
		// shown address and addid as they are.
		if (app.isSetAdress()) {
			adress_name.setVisibility(View.VISIBLE);
			adress_number.setVisibility(View.VISIBLE);
			adress_detail.setVisibility(View.VISIBLE);
			
			addid=app.getMaddid();
			adress_name.setText(app.getmName());
			adress_number.setText(app.getmTelPhone());
			adress_detail.setText(app.getMadress());
			app.setSetAdress(false);
		}
	}

	/**
	 * Posts map to Url3 and, on status 1, either opens the review screen or closes this one.
	 */
	class MyTask3 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {

			String result = null;
			try {
				URL url3 = new URL(Url3);
				HttpURLConnection conn3 = (HttpURLConnection) url3
						.openConnection();
				conn3.setReadTimeout(6000);
				conn3.setRequestMethod("POST");

				conn3.setDoOutput(true);
				conn3.setUseCaches(false);

				OutputStream os = conn3.getOutputStream();
				// The body is built from map by GetDataUtil with a utf-8 argument, then written as
				// bytes in the platform default charset.
				StringBuffer buffer = GetDataUtil.getRequestData(map, "utf-8");
				os.write(buffer.toString().getBytes());
				os.flush();
				os.close();
				// A non-200 reply leaves result null, exactly like a thrown exception, so both end
				// in the network toast.
				if (conn3.getResponseCode() == 200) {
					InputStream is3 = conn3.getInputStream();
					BufferedReader br3 = new BufferedReader(
							new InputStreamReader(is3, "utf-8"));
					StringBuffer buffer3 = new StringBuffer();
					String line = null;
					while ((line = br3.readLine()) != null) {
						buffer3.append(line);
					}
					result = buffer3.toString();
					br3.close();
				}
				conn3.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(ZhongJiangStateActivity.this, "请检查您的网络连接。。", 1)
						.show();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing "status" key throws JSONException, which is only printed, so the
					// user sees no message.
					int status=jsonObject.getInt("status");
					if (status==1) {
						// Routes on the status loaded by the fetch: with PsStatus "2" a successful
						// update opens ToShaiDanActivity with aid and qs; any other value shows
						// the confirmed-address toast. Both paths close this screen.
						if (!TextUtils.isEmpty(PsStatus) && Integer.parseInt(PsStatus) == 2) {
							Intent it = new Intent(ZhongJiangStateActivity.this,
									ToShaiDanActivity.class);
							it.putExtra("aid", aid);
							it.putExtra("qs", qs);
							startActivity(it);
							finish();
						} else {
							Toast.makeText(ZhongJiangStateActivity.this, "地址已确认，请等待配送。", 0)
							.show();
							finish();
						}
					}
					else{
						Toast.makeText(ZhongJiangStateActivity.this, "网络请求失败，请稍后重试。", 0)
						.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the winner record for id and redraws the status steps, header and address from it.
	 */
	class zhongjiangStateTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(Void... params) {

			String result = null;
			// The id is appended without encoding, so id "57" gives the body "winid=57".
			String keys = "winid=" + id;

			try {
				URL url = new URL(Url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(keys.getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					// Reply text is decoded as Gb2312, while MyTask3 decodes its reply as utf-8.
					BufferedReader br = new BufferedReader(new InputStreamReader(
							is, "Gb2312"));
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
			dismissDialog();
			if (result != null) {
				// Logs the raw reply at error level under tag "qaz".
				Log.e("qaz", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Each field below is read with getString, so a missing key throws and the
					// broad catch skips all remaining view updates, header included. PsStatus is
					// assigned before that point if its own key is present.
					JSONObject dataObject = jsonObject.getJSONObject("data");

					String WinningID = dataObject.getString("WinningID");
					String AnnouncedTime = dataObject.getString("AnnouncedTime");
					PsStatus = dataObject.getString("PsStatus");
					aid = dataObject.getString("AID");
					String ProductName = dataObject.getString("ProductName");
					String ProductBriefName = dataObject
							.getString("ProductBriefName");
					String maxPeople = dataObject.getString("maxPeople");
					String UserProvince = dataObject.getString("UserProvince");
					String UserCity = dataObject.getString("UserCity");
					String UserCounty = dataObject.getString("UserCounty");
					String UserAddress = dataObject.getString("UserAddress");
					String Name = dataObject.getString("Name");
					String Telephone = dataObject.getString("Telephone");
					String ProductPhoto = dataObject.getString("ProductPhoto");

					name_bt.setText(Name);
					tel_bt.setText(Telephone);
					adress_bt.setText(UserProvince + UserCity + UserCounty+ UserAddress);
					win_date.setText(AnnouncedTime);
					// Status 0, waiting for address confirmation: step two is marked, all three
					// lines are dashed, the confirm panel is shown, and the server's address
					// prefills the chosen-address views. This is the only branch that reads AddID.
					if (Integer.parseInt(PsStatus) == 0) {
						addid=dataObject.getString("AddID");
						paifa_date.setVisibility(View.GONE);
						layout_queren_ing.setVisibility(View.VISIBLE);
						layout_queren_ed.setVisibility(View.GONE);
						layout_adress.setVisibility(View.GONE);
						state_two_img
								.setImageResource(R.drawable.messsage);
						state_three_img.setImageResource(R.drawable.huise);
						state_four_img.setImageResource(R.drawable.huise);
						state_five_img.setImageResource(R.drawable.huise);
						line_two.setBackgroundResource(R.drawable.xuxian);
						line_three.setBackgroundResource(R.drawable.xuxian);
						line_four.setBackgroundResource(R.drawable.xuxian);
						
						// The server can send the literal text "null", so it is treated like an
						// empty value and the view is hidden.
						if (Name.equals("null")||TextUtils.isEmpty(Name)) {
							adress_name.setVisibility(View.GONE);
						}
						else {
							adress_name.setVisibility(View.VISIBLE);
							adress_name.setText(Name);
						}
						if (Telephone.equals("null")||TextUtils.isEmpty(Telephone)) {
							adress_number.setVisibility(View.GONE);
						}
						else {
							adress_number.setVisibility(View.VISIBLE);
							adress_number.setText(Telephone);
						}
						// Only the province is checked for "null"; for example, province "null"
						// hides the whole address even when city and street are present.
						if (TextUtils.isEmpty(UserProvince + UserCity + UserCounty+ UserAddress)||UserProvince.equals("null")) {
							adress_detail.setVisibility(View.GONE);
						}
						else {
							adress_detail.setVisibility(View.VISIBLE);
							adress_detail.setText(UserProvince + UserCity + UserCounty+ UserAddress);
						}
					} else if (Integer.parseInt(PsStatus) == 1) {
						paifa_date.setVisibility(View.VISIBLE);
						layout_queren_ing.setVisibility(View.GONE);
						layout_queren_ed.setVisibility(View.VISIBLE);
						layout_adress.setVisibility(View.VISIBLE);
						state_two_img.setImageResource(R.drawable.huise);
						state_three_img
								.setImageResource(R.drawable.messsage);
						state_four_img.setImageResource(R.drawable.huise);
						state_five_img.setImageResource(R.drawable.huise);
						line_two.setBackgroundResource(R.drawable.shixian);
						line_three.setBackgroundResource(R.drawable.xuxian);
						line_four.setBackgroundResource(R.drawable.xuxian);
						txt1.setTextColor(getResources().getColor(R.color.pink));

					} else if (Integer.parseInt(PsStatus) == 2) {
						layout_queren_ing.setVisibility(View.GONE);
						layout_queren_ed.setVisibility(View.VISIBLE);
						paifa_date.setVisibility(View.GONE);
						layout_adress.setVisibility(View.VISIBLE);
						state_two_img.setImageResource(R.drawable.huise);
						state_three_img.setImageResource(R.drawable.huise);
						state_four_img.setImageResource(R.drawable.messsage);
						state_five_img.setImageResource(R.drawable.huise);
						line_two.setBackgroundResource(R.drawable.shixian);
						line_three.setBackgroundResource(R.drawable.shixian);
						line_four.setBackgroundResource(R.drawable.xuxian);
						txt1.setTextColor(getResources().getColor(R.color.black));
						txt2.setTextColor(getResources().getColor(R.color.pink));
					} else if (Integer.parseInt(PsStatus) == 3) {
						layout_queren_ing.setVisibility(View.GONE);
						layout_queren_ed.setVisibility(View.VISIBLE);
						paifa_date.setVisibility(View.GONE);
						layout_adress.setVisibility(View.VISIBLE);
						state_two_img.setImageResource(R.drawable.huise);
						state_three_img.setImageResource(R.drawable.huise);
						state_four_img.setImageResource(R.drawable.huise);
						state_five_img.setImageResource(R.drawable.messsage);
						line_two.setBackgroundResource(R.drawable.shixian);
						line_three.setBackgroundResource(R.drawable.shixian);
						txt1.setTextColor(getResources().getColor(R.color.black));
						txt2.setTextColor(getResources().getColor(R.color.black));
						txt3.setTextColor(getResources().getColor(R.color.pink));
					}

					// The header is filled after the status branch, whatever the status value.
					title_name_tv.setText(ProductName + ProductBriefName);
					zhongjiang_time_tv.setText(AnnouncedTime);
					zhongjiang_qishu_tv.setText(WinningID);
					zhongjiang_all_tv.setText(maxPeople);
					bitmap.display(title_img, ProductPhoto);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Endpoint posted to by MyTask3; as a static field it is set when the class loads, before any
	 * task can read it.
	 */
	private static String Url3 = "http://203.0.113.10/index.php?s=/home/award/updateWinnerPS";

}
