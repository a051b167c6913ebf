/*
 * Lists the user's saved addresses from the server and lets the user add, view, pick or delete
 * one. list holds one map per address with keys Name, Telephone, ID and adress; the adapter, click
 * listeners and both tasks share it. When started with "get" true, a tap copies the chosen entry
 * into the application and closes. Otherwise a tap opens AddAdressActivity with the entry's ID. A
 * long press asks for confirmation and then runs MyTask, which deletes on the server and removes
 * the row only after status 1. onResume appends an address the application marks as newly added.
 */
package com.example.didikuaigou.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetAdressActivity extends BaseActivity {

	private ListView adress_listview;
	private ImageView back_img;
	private TextView add_textview;
	private BaseAplication app;
	/**
	 * Backing data for MyAdapter; every map uses the keys Name, Telephone, ID and adress.
	 */
	private List<Map<String, String>> list;
	private Intent it;
	private MyAdapter adapter;
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/user/deleteAddressByID/addid/";
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/user/getAddressList/uid/";
	/**
	 * idString and posi are captured on long press and read later by MyTask, one for the URL and
	 * one for the row to remove.
	 */
	private String idString = "";
	private int posi = 0;
	/**
	 * Selection mode, read once from the "get" extra; tapping then returns the address instead of
	 * opening its details.
	 */
	private boolean get = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_adress);
		it = getIntent();
		get = it.getBooleanExtra("get", false);
		list = new ArrayList<Map<String, String>>();
		app = (BaseAplication) getApplication();
		adress_listview = (ListView) findViewById(R.id.adress_listview);
		adapter = new MyAdapter();
		adress_listview.setAdapter(adapter);
		add_textview = (TextView) findViewById(R.id.add_textview);
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetAdressActivity.this.finish();
			}
		});
		add_textview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent it = new Intent(SetAdressActivity.this,
						AddAdressActivity.class);
				startActivity(it);
			}
		});
		adress_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						if (!get) {
							Intent it = new Intent(SetAdressActivity.this,
									AddAdressActivity.class);
							it.putExtra("title", "地址详情");
							// Only the ID is passed; the details screen receives no other address
							// fields.
							it.putExtra("id", list.get(arg2).get("ID"));
							startActivity(it);
						} else {

							// The flag is set along with the address, ID, name and phone so the
							// reader can tell a new pick was made.
							app.setSetAdress(true);
							app.setMadress(list.get(arg2).get("adress"));
							app.setMaddid(list.get(arg2).get("ID"));
							app.setmName(list.get(arg2).get("Name"));
							app.setmTelPhone(list.get(arg2).get("Telephone"));
							finish();
						}
					}
				});
		// 长按删除
		adress_listview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, final int arg2, long arg3) {
						// Stored before the dialog opens because the confirm callback runs later
						// and has no position argument.
						posi = arg2;
						idString = list.get(arg2).get("ID");
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								SetAdressActivity.this);
						dialog.setMessage("确认删除吗？");
						dialog.setNegativeButton("否", null);
						dialog.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										new MyTask().execute();

									}
								});
						dialog.create().show();
						// Returning true consumes the long press, so the item click listener does
						// not also fire.
						return true;
					}
				});
		// The initial load starts once per creation; later changes come from onResume and MyTask.
		new MyTask3().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the flag check keeps the list unchanged
		// unless an add was recorded; clearing the flag means each add is appended once.
		if (app.isAddAdress()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Name", app.getUsernameString());
			map.put("Telephone", app.getTelString());
			map.put("ID", app.getIdString());
			map.put("adress", app.getAdressString());
			list.add(map);
			app.setAddAdress(false);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * getItem returns the position itself, not the map; callers read rows from list directly.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int pos, View arg1, ViewGroup arg2) {
			ViewHolder holder;
			// Inflates and caches the three TextViews only for a new row; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (arg1 == null) {
				arg1 = getLayoutInflater().inflate(R.layout.adress_list_item,
						null);
				holder = new ViewHolder();
				holder.user_name = (TextView) arg1
						.findViewById(R.id.user_name);
				holder.user_adress = (TextView) arg1
						.findViewById(R.id.user_adress);
				holder.user_tel = (TextView) arg1.findViewById(R.id.user_tel);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}
			Map<String, String> map = list.get(pos);
			holder.user_name.setText(map.get("Name"));
			holder.user_adress.setText(map.get("adress"));
			holder.user_tel.setText(map.get("Telephone"));
			return arg1;
		}

		class ViewHolder {
			TextView user_name, user_adress, user_tel;
		}
	}

	// 删除地址网络请求
	class MyTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			SetAdressActivity.this.showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String str = null;
			try {
				// Deletes the address whose ID was captured on long press.
				URL url = new URL(URL_STR + idString);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);

				// A non-200 response or any exception leaves str null, which onPostExecute reports
				// as a network problem.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					StringBuffer mBuffer = new StringBuffer();
					String s = null;
					while ((s = br.readLine()) != null) {
						mBuffer.append(s);
					}
					str = mBuffer.toString();
					br.close();

				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			SetAdressActivity.this.dismissDialog();
			if (result == null) {
				Toast.makeText(SetAdressActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject object = new JSONObject(result);
					int status = object.getInt("status");
					// The row at posi is removed only after the server confirms with status 1, so
					// the list matches the server.
					if (status == 1) {
						list.remove(posi);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(SetAdressActivity.this, "删除失败,请重试。。",
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 获取地址网络请求
	class MyTask3 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			SetAdressActivity.this.showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String str = null;
			try {
				// Requests the address list for the uid held in the application object.
				URL url = new URL(URL_STR3 + app.getUid());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);

				// As with the delete request, a failure of any kind returns null.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					StringBuffer mBuffer = new StringBuffer();
					String s = null;
					while ((s = br.readLine()) != null) {
						mBuffer.append(s);
					}
					str = mBuffer.toString();
					br.close();

				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			SetAdressActivity.this.dismissDialog();
			if (result == null) {
				Toast.makeText(SetAdressActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject object = new JSONObject(result);
					int status = object.getInt("status");
					// The list is cleared only on status 1; any other status keeps the current
					// rows and shows the no-address toast.
					if (status == 1) {
						JSONArray array = object.getJSONArray("addresslist");
						list.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject object2 = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("Name", object2.getString("Name"));
							map.put("Telephone", object2.getString("Telephone"));
							map.put("ID", object2.getString("ID"));
							// The display address joins province, city, county and street with no
							// separator: "A", "B", "C" and "D" give "ABCD".
							map.put(
									"adress",
									object2.getString("UserProvince")
											+ object2.getString("UserCity")
											+ object2.getString("UserCounty")
											+ object2
													.getString("UserAddress"));
							list.add(map);
						}
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(SetAdressActivity.this, "暂无地址。。",
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
