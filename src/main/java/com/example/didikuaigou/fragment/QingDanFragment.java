/*
 * Shows the logged-in user's shopping cart in a ListView and lets the user change each row's join
 * count, select rows in an edit mode, delete them, or go on to payment. MyTask3 posts the user id,
 * flattens the JSON reply into `list` (one string map per row) and recomputes `count`, the sum of
 * every row's joinsum. The adapter renders `list`, and its +, − and done-key handlers change the
 * row's map and `count` in place before MyTask1 posts the new count. The delete button collects
 * the checked rows into deletList and deletpositionList, MyTask posts them and removes the rows,
 * and then MyTask3 reloads. recordString and joinNum are shared fields: a handler sets them and
 * MyTask1 reads them, so they must be set before that task is executed.
 */
package com.example.didikuaigou.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.BaseFragment;
import com.example.didikuaigou.R;
import com.example.didikuaigou.activity.MainActivity;
import com.example.didikuaigou.activity.PayActivity;
import com.example.didikuaigou.tool.GetDataUtil;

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

/**
 * mActivity is cast to MainActivity in several handlers and tasks, so this fragment only works
 * when hosted by that activity.
 */
public class QingDanFragment extends BaseFragment {

	private ListView listView;// 列表
	/**
	 * car_num shows the row count, car_price the total from `count`, and checked_num the number of
	 * checked rows in edit mode.
	 */
	private TextView final_delete, car_num, car_price, car_bianji, checked_num;// 删除,数量，总计，编辑，选中数量
	private TextView final_commit; // 提交
	private EditText editText;// 编辑商品数量
	private ListitemAdapter adapter;// 列表适配器
	private ImageView goduobao;// 夺宝
	private RelativeLayout car_null, bianji_check_layout, bianji_nor_layout;// 购物车为空布局，编辑布局，正常布局
	private CheckBox checked_all;// 全选
	/**
	 * Each row map holds string values under the keys name, shopphoto, status, aid, qs, all, sy,
	 * recordid, minBuy and joinsum; the numeric ones are parsed wherever they are used.
	 */
	private List<Map<String, String>> list;// 列表数据源
	private FinalBitmap bitmap;// 图片异步加载工具

	private BaseAplication app;

	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/list/deleteRecord/";// 删除购物车办法：根据记录id删除购物车
	private static String URL_STR1 = "http://203.0.113.10/index.php?s=/home/list/updateRecord/";// 修改购物车方法：根据记录id修改个数
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/list/index"; // 根据用户ID查询购物车列表

	/**
	 * Set by an item handler just before MyTask1 is executed, and read in that task's
	 * onPreExecute.
	 */
	private String recordString; // 记录id
	private List<String> deletList; // 删除的列表
	/**
	 * Indices into `list`, stored as strings in ascending order and paired one to one with the
	 * recordids in deletList.
	 */
	private List<String> deletpositionList; // 删除列表索引
	private Map<String, String> deleteMap; // 删除的参数

	private Map<String, String> updataMap; // 更改购物车参数
	private Map<String, String> listMap; // 查询购物车参数
	/**
	 * New join count for the row being changed; MyTask1 sends it together with recordString.
	 */
	private int joinNum; // 购买数量
	/**
	 * Row count after the last load.
	 */
	private int car_nums = 0; // 总数量
	/**
	 * Cart total, the sum of joinsum over all rows; a load or a delete rebuilds it, and the +, −
	 * and done handlers adjust it by the size of their change.
	 */
	private int count = 0; // 价格总计
	private boolean ischeckedAll = false; // 全选
	private SparseBooleanArray checkedArray; // 选中信息
	/**
	 * Edit mode flag; getView uses it for checkbox visibility and onHiddenChanged uses it to skip
	 * reloading.
	 */
	private boolean isChecked = false; // 是否编辑模式
	/**
	 * Count in a field at the moment it was tapped for editing.
	 */
	private String oldNumString = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qingdan, container,
				false);

		deletList = new ArrayList<String>();
		deletpositionList = new ArrayList<String>();
		list = new ArrayList<Map<String, String>>();

		// Images load asynchronously with a disk cache in the app's files directory, and a
		// placeholder shows while they load.
		bitmap = FinalBitmap.create(mActivity);
		bitmap.configDiskCachePath(mActivity.getFilesDir().toString());
		bitmap.configLoadingImage(R.drawable.moren);

		app = (BaseAplication) mActivity.getApplication();

		// 初始化控件
		final_delete = (TextView) view.findViewById(R.id.final_delete);
		car_num = (TextView) view.findViewById(R.id.car_num);
		final_commit = (TextView) view.findViewById(R.id.final_commit);
		car_price = (TextView) view.findViewById(R.id.car_price);
		// Both labels start from car_nums, which is 0 until MyTask3 finishes.
		car_num.setText("共参与" + car_nums + "件商品");
		car_price.setText("共计：" + car_nums + "夺宝币");

		checked_num = (TextView) view.findViewById(R.id.checked_num);
		checked_all = (CheckBox) view.findViewById(R.id.checked_all);
		bianji_check_layout = (RelativeLayout) view
				.findViewById(R.id.bianji_check_layout);
		bianji_nor_layout = (RelativeLayout) view
				.findViewById(R.id.bianji_nor_layout);

		// 删除按钮监听
		final_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A position that was never checked reads as false, so the loop below can test
				// every index of `list`.
				SparseBooleanArray array = listView.getCheckedItemPositions();

				deletList.clear();
				deletpositionList.clear();
				// Positions are scanned in ascending order, so deletpositionList is sorted; MyTask
				// relies on this and removes rows from the last index down.
				for (int i = 0; i < list.size(); i++) {
					if (array.get(i)) {
						deletList.add(list.get(i).get("recordid"));
						deletpositionList.add(String.valueOf(i));
					}
				}

				// An empty selection only shows a toast, which also ensures zhuanhuan always
				// receives at least one id.
				if (deletList.size() == 0) {
					Toast.makeText(mActivity, "您还未选择删除的商品", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 删除选中的商品
					new MyTask().execute();
				}

			}
		});

		// 全选监听
		checked_all.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ischeckedAll = isChecked;

				if (ischeckedAll) {
					for (int i = 0; i < list.size(); i++) {
						listView.setItemChecked(i, true);
					}
				} else {
					for (int i = 0; i < list.size(); i++) {
						listView.setItemChecked(i, false);
					}
				}

				// This local `count` shadows the total field, so counting checked rows never
				// changes the cart total.
				int count = 0;
				checkedArray = listView.getCheckedItemPositions();
				// The array can hold entries whose value is false, so each value is tested instead
				// of just taking the size.
				for (int i = 0; i < checkedArray.size(); i++) {
					if (checkedArray.valueAt(i)) {
						count++;
					}
				}
				checked_num.setText("共选中" + count + "件商品");
			}
		});

		// 编辑按钮监听
		car_bianji = (TextView) view.findViewById(R.id.car_bianji);

		car_bianji.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示或隐藏相应布局
				isChecked = !isChecked;

				if (isChecked) {
					car_bianji.setText("完成");
					bianji_check_layout.setVisibility(View.VISIBLE);
					bianji_nor_layout.setVisibility(View.GONE);
					// Redrawing makes getView show or hide the checkboxes, and unchecking every
					// row on entry keeps an earlier selection from carrying over.
					adapter.notifyDataSetChanged();
					for (int i = 0; i < list.size(); i++) {
						listView.setItemChecked(i, false);
					}
					checked_num.setText("共选中0件商品");
				} else {
					car_bianji.setText("编辑");
					bianji_check_layout.setVisibility(View.GONE);
					bianji_nor_layout.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}
			}
		});

		// 列表
		adapter = new ListitemAdapter();
		// The listeners above only use listView when they fire, which is after this assignment.
		listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);

		// 列表监听
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 遍历选中商品
				int count = 0;
				// Same count as in the select-all listener, rerun after each tap on a row.
				checkedArray = listView.getCheckedItemPositions();
				for (int i = 0; i < checkedArray.size(); i++) {
					if (checkedArray.valueAt(i)) {
						count++;
					}
				}
				checked_num.setText("共选中" + count + "件商品");
			}
		});

		goduobao = (ImageView) view.findViewById(R.id.goduobao);
		car_null = (RelativeLayout) view.findViewById(R.id.car_null);

		// 监听，进入夺宝
		goduobao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) mActivity).duobao();
			}
		});

		// 提交按钮监听
		final_commit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the payment screen without passing any cart data in the intent.
				Intent it = new Intent(mActivity, PayActivity.class);
				startActivity(it);
			}
		});

		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			if (!isChecked) {
				init();
			}
		}
	}

	/**
	 * 根据用户ID加载列表
	 */
	public void init() {

		// Only runs for a logged-in user; MyTask3 then replaces the contents of `list`.
		if (app.isLogin()) {
			ischeckedAll = false;
			new MyTask3().execute();
		}
	}

	class ListitemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Row views are recycled, and a ViewHolder is only built when a new row is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.check_list_item, null);
				holder = new ViewHolder();

				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.list_img = (ImageView) convertView
						.findViewById(R.id.list_img);
				holder.item_add = (TextView) convertView
						.findViewById(R.id.item_add);
				holder.item_reduce = (TextView) convertView
						.findViewById(R.id.item_reduce);
				holder.item_num = (TextView) convertView
						.findViewById(R.id.item_num);
				holder.item_title = (TextView) convertView
						.findViewById(R.id.item_title);
				holder.item_nums = (EditText) convertView
						.findViewById(R.id.item_nums);
				holder.content = (LinearLayout) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// map is the same object stored in `list`, so map.put changes the data source
			// directly.
			final Map<String, String> map = list.get(position);

			// 编辑编辑框监听
			holder.item_nums.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Only runs when a different field is tapped. It saves the field's text, makes
					// the field focusable, selects its text and toggles the keyboard, and makes
					// the previous field unfocusable, so only one field can be edited at a time.
					if ((editText == null) || (editText != holder.item_nums)) {
						oldNumString = holder.item_nums.getText()
								.toString().trim();
						holder.item_nums.setFocusable(true);
						holder.item_nums.setFocusableInTouchMode(true);
						holder.item_nums.requestFocus();
						holder.item_nums.selectAll();
						InputMethodManager inputManager = (InputMethodManager) holder.item_nums
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
						// 如果编辑框获取到焦点，使其他编辑框失去焦点
						if (editText != null) {
							editText.setFocusable(false);
						}
						editText = holder.item_nums;
					}

				}
			});

			// 列表商品显示名称、描述信息、编辑框内容
			bitmap.display(holder.list_img, map.get("shopphoto"));
			holder.item_title.setText(map.get("name"));
			// Text is "总需"+all+"人次，剩余"+sy+"人次". For all "100" and sy "35" the text is 14 chars, so
			// the span runs from 7+3=10 to 14−2=12 and colours "35".
			String allString = map.get("all");
			String syString = map.get("sy");
			int len = allString.length();
			holder.item_num.setText("总需" + allString + "人次，剩余" + syString
					+ "人次");

			int len2 = holder.item_num.getText().toString().trim().length();
			SpannableStringBuilder builder = new SpannableStringBuilder(
					holder.item_num.getText().toString());
			ForegroundColorSpan pinkSpan = new ForegroundColorSpan(Color.BLUE);
			builder.setSpan(pinkSpan, 7 + len, len2 - 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.item_num.setText(builder);

			// Shows the row's current joinsum in its editable field.
			holder.item_nums.setText(map.get("joinsum"));

			// 编辑模式下，显示复选框
			if (isChecked) {
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.GONE);
			}

			// 商品数量相加监听
			holder.item_add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty field falls back to the stored joinsum. The count grows by minBuy,
					// or by 1 when minBuy is "0": joinsum 5 with minBuy "10" becomes 15 and adds
					// 10 to the total.
					recordString = map.get("recordid");
					String numString = holder.item_nums.getText().toString().trim();
					int oldNum = Integer.parseInt(numString.length() == 0 ? map.get("joinsum") : numString);
					if (map.get("minBuy").equals("0")) {
						oldNum++;
					} else {
						oldNum += Integer.parseInt(map.get("minBuy"));
					}
					joinNum = oldNum;

					map.put("joinsum", String.valueOf(joinNum));
					// 在list中修改joinum
					for (int i = 0; i < list.size(); i++) {
						// `count` is adjusted once for each row whose recordid matches, which is a
						// single row when recordids are unique.
						if (list.get(i).get("recordid").equals(recordString)) {
							list.get(i).put("joinsum",
									String.valueOf(joinNum));
							if (map.get("minBuy").equals("0")) {
								count = count + 1;
							} else {
								count = count
										+ Integer.parseInt(map.get("minBuy"));
							}
						}
					}

					holder.item_nums.setText(String.valueOf(joinNum));
					car_price.setText("共计：" + count + "夺宝币");
					// "共计：" is 3 chars, so the amount starts at index 3 and spans its digit count:
					// count 120 gives span 3 to 6.
					int len = String.valueOf(count).length();
					SpannableStringBuilder builder = new SpannableStringBuilder(
							car_price.getText().toString());
					ForegroundColorSpan pinkSpan = new ForegroundColorSpan(
							getResources().getColor(R.color.pink1));
					builder.setSpan(pinkSpan, 3, 3 + len,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					car_price.setText(builder);
					// MyTask1 reads recordString and joinNum, both set above, in its onPreExecute.
					new MyTask1().execute();
				}
			});

			// 商品数量相减监听
			holder.item_reduce.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					recordString = map.get("recordid");
					String numString = holder.item_nums.getText().toString().trim();
					int oldNum = Integer.parseInt(numString.length() == 0 ? map.get("joinsum") : numString);
					// A count of 1 is left unchanged.
					if (oldNum == 1) {
					} else {
						if (map.get("minBuy").equals("0")) {
							oldNum--;
						} else {
							oldNum -= Integer.parseInt(map.get("minBuy"));
							// A step that would reach 0 or below is dropped: joinsum 10 with
							// minBuy 10 gives 0, so nothing changes and nothing is sent.
							if (oldNum <= 0) {
								return;
							}
						}

						joinNum = oldNum;

						holder.item_nums.setText(String.valueOf(joinNum));

						map.put("joinsum", String.valueOf(joinNum));
						// 在list中修改joinum
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).get("recordid")
									.equals(recordString)) {
								list.get(i).put("joinsum",
										String.valueOf(joinNum));
								if (map.get("minBuy").equals("0")) {
									// Lowers the total by the same step that was taken off the
									// row's count.
									count = count - 1;
								} else {
									count = count
											- Integer.parseInt(map
													.get("minBuy"));
								}
							}
						}

						car_price.setText("共计：" + count + "夺宝币");
						int len = String.valueOf(count).length();
						SpannableStringBuilder builder = new SpannableStringBuilder(
								car_price.getText().toString());
						ForegroundColorSpan pinkSpan = new ForegroundColorSpan(
								getResources().getColor(R.color.pink1));
						builder.setSpan(pinkSpan, 3, 3 + len,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						car_price.setText(builder);
						new MyTask1().execute();
					}
				}
			});

			// 输入框的完成键监听
			holder.item_nums
					.setOnEditorActionListener(new OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Only the keyboard's done action is handled; any other action returns
							// false.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								// 隐藏键盘
								Log.e("", "DONE");
								InputMethodManager imm = (InputMethodManager) v
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								if (imm.isActive()) {
									imm.hideSoftInputFromWindow(
											v.getApplicationWindowToken(), 0);
								}

								// 更改个数
								recordString = map.get("recordid");
								// The stored joinsum, not the text saved when the field was
								// tapped, is the baseline for deciding whether anything changed.
								oldNumString = map.get("joinsum");

								String numString = holder.item_nums.getText()
										.toString().trim();

								// Returning false passes the done action on to its default
								// handling.
								if (numString.equals(oldNumString)) {
									Log.e("", "未改变数量");
									return false;
								} else {
									Log.e("", "改变了");
									// An empty field counts as 0.
									int oldNum = numString.length() == 0 ? 0 : Integer.parseInt(numString);
									if (map.get("minBuy").equals("0")) {
										// Without a minBuy step, 0 is rejected: a toast shows, the
										// field goes back to the stored count, and the action is
										// consumed.
										if (oldNum == 0) {
											Toast.makeText(mActivity, "数量不能为0",
													Toast.LENGTH_SHORT).show();
											holder.item_nums.setText(map.get("joinsum"));
											return true;
										} else {
											Log.e("", "无限制");
											joinNum = oldNum;
										}
									} else {
										Log.e("", "最小倍数限制");
										int minBuy = Integer.parseInt(map
												.get("minBuy"));
										// Rounds down to a multiple of minBuy, with one step as
										// the minimum: for minBuy 10, 37 becomes 30 and 7 becomes
										// 10. If this lands on the old count, the field is
										// rewritten but nothing is sent.
										joinNum = oldNum / minBuy * minBuy;

										if (joinNum == 0) {
											joinNum = minBuy;
										}
										holder.item_nums.setText(String
												.valueOf(joinNum));
										if (String.valueOf(joinNum).equals(oldNumString)) {
											Log.e("", "调整后无变化");
											return false;
										}
									}

									Log.e("joinNum", joinNum + "");
									map.put("joinsum", String.valueOf(joinNum));
									// 在list中修改joinum
									for (int i = 0; i < list.size(); i++) {
										if (list.get(i).get("recordid")
												.equals(recordString)) {
											list.get(i).put("joinsum",
													String.valueOf(joinNum));
											// The total moves by the difference: an old count of
											// 20 and a new one of 30 adds 10.
											count = count
													+ (joinNum - Integer
															.parseInt(oldNumString));

										}
									}

									car_price.setText("共计：" + count + "夺宝币");
									int len = String.valueOf(count).length();
									SpannableStringBuilder builder = new SpannableStringBuilder(
											car_price.getText().toString());
									ForegroundColorSpan pinkSpan = new ForegroundColorSpan(
											getResources()
													.getColor(R.color.pink1));
									builder.setSpan(pinkSpan, 3, 3 + len,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									car_price.setText(builder);
									new MyTask1().execute();
								}
								// Any path that reaches here consumes the done action.
								return true;
							}
							return false;
						}
					});

			return convertView;
		}

		/**
		 * Holds a row view's child views so findViewById only runs when the row is inflated.
		 */
		class ViewHolder {

			// 是否选择删除的框
			CheckBox checkbox;
			// 商品图片
			ImageView list_img;
			// 商品名字
			TextView item_title;
			// 商品完成度
			TextView item_num;
			// 增加1按钮
			TextView item_add;
			// 删除1按钮
			TextView item_reduce;
			// 显示数量的框,输入数量的框
			EditText item_nums;
			// 容器，用于设置背景色
			LinearLayout content;
		}

	}

	/**
	 * 异步删除选中的购物车记录
	 * 
	 */
	class MyTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request and joins the selected recordids into one
			// comma-separated parameter.
			deleteMap = new HashMap<String, String>();
			deleteMap.put("recordid",
					zhuanhuan(deletList));
		}

		@Override
		protected String doInBackground(String... params) {
			String str = null;
			try {
				// POSTs the form body built by GetDataUtil.getRequestData with a 6-second read
				// timeout. The reply is read only on HTTP 200 and is decoded as GB2312; any other
				// code or any exception leaves str null.
				URL url = new URL(URL_STR);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(deleteMap, "utf-8")
						.toString().getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					String line = null;
					StringBuffer buffer = new StringBuffer();
					while ((line = br.readLine()) != null) {
						buffer.append(line);
					}
					str = buffer.toString();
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
			// A null result means the request failed or the reply was not HTTP 200.
			if (result == null) {
				Toast.makeText(mActivity, "请检查您的网络连接。。", Toast.LENGTH_LONG)
						.show();
			} else {

				try {
					JSONObject jsonObject = new JSONObject(result);
					// Status 0 shows a failure toast and status 1 removes the rows; any other
					// status does nothing.
					int status = jsonObject.getInt("status");
					if (status == 0) {
						Toast.makeText(mActivity, "删除失败，请稍后重试", Toast.LENGTH_LONG)
								.show();
					} else if (status == 1) {
						Toast.makeText(mActivity, "删除成功", Toast.LENGTH_LONG)
								.show();
						// Removing from the highest index down keeps the lower stored indices
						// valid, and each row's aid is passed to the activity before the row is
						// removed.
						for (int i = deletpositionList.size() - 1; i >= 0; i--) {
							String aid = list.get(Integer.parseInt(deletpositionList.get(i))).get("aid");
							((MainActivity)mActivity).changeRecodrid(aid);
							list.remove(Integer
									.parseInt(deletpositionList.get(i)));
						}
						car_num.setText("共参与" + list.size() + "件商品");
						// The total is rebuilt from the remaining rows rather than adjusted.
						count = 0;
						for (int i = 0; i < list.size(); i++) {
							String joinsums = list.get(i).get("joinsum");
							count = count + Integer.parseInt(joinsums);
						}
						car_price.setText("共计：" + count + "夺宝币");
						isChecked = false;
						car_bianji.setText("编辑");
						// Unchecking fires the select-all listener only if the box was checked,
						// and that listener then unchecks every row.
						checked_all.setChecked(false);
						// Chooses between the list layouts and the empty-cart layout; in both
						// cases MyTask3 then reloads from the server.
						if (list.size() != 0) {
							// 购物车数量减去删除的数量
							((MainActivity) mActivity).setNum(0, "");
							((MainActivity) mActivity).setNum(list.size(), "");
							car_bianji.setEnabled(true);
							bianji_check_layout.setVisibility(View.GONE);
							bianji_nor_layout.setVisibility(View.VISIBLE);
							adapter.notifyDataSetChanged();
						} else {
							car_bianji.setEnabled(false);
							((MainActivity) mActivity).setNum(0, "");
							car_null.setVisibility(View.VISIBLE);
							bianji_check_layout.setVisibility(View.GONE);
							bianji_nor_layout.setVisibility(View.GONE);
						}
						
						// 重新加载购物车列表
						new MyTask3().execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 把list<Stirng>转化为string,","分割
	public String zhuanhuan(List<String> list) {
		// Appends each id followed by a comma and then deletes the last char: ["12","15"] gives
		// "12,15". On an empty list, deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			buffer.append(list.get(i) + ",");
		}
		buffer.deleteCharAt(buffer.length() - 1);
		return buffer.toString();
	}

	/**
	 * 异步修改购物车商品数量
	 * 
	 */
	class MyTask1 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reads recordString and joinNum on the UI thread when execute is called, so a later
			// click only affects a later task.
			updataMap = new HashMap<String, String>();
			updataMap.put("recordid", recordString);
			updataMap.put("joinNum", String.valueOf(joinNum));
		}

		@Override
		protected String doInBackground(String... params) {
			String str = null;
			try {
				URL url = new URL(URL_STR1);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Same POST and GB2312 read as the delete task, sent to the update address.
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(updataMap, "utf-8")
						.toString().getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					String line = null;
					StringBuffer buffer = new StringBuffer();
					while ((line = br.readLine()) != null) {
						buffer.append(line);
					}
					str = buffer.toString();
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
			// The list is redrawn whatever the result; the reply body is only checked for null.
			adapter.notifyDataSetChanged();
			if (result == null) {
				Toast.makeText(mActivity, "请检查您的网络连接。。", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * 异步从网络加载购物车列表，根据用户id
	 * 
	 */
	class MyTask3 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listMap = new HashMap<String, String>();
			// The only parameter is the user id taken from the application object.
			listMap.put("userid", app.getUid());
			showDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			String str = null;
			try {
				URL url = new URL(URL_STR3);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// This request sets a 10-second connect timeout and no read timeout.
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(listMap, "utf-8")
						.toString().getBytes());
				os.flush();
				os.close();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					String line = null;
					StringBuffer buffer = new StringBuffer();
					while ((line = br.readLine()) != null) {
						buffer.append(line);
					}
					str = buffer.toString();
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

			((MainActivity) mActivity).close();
			dismissDialog();
			if (result == null) {
				Toast.makeText(mActivity, "请检查您的网络连接。。", Toast.LENGTH_LONG)
						.show();
			} else {
				try {
					// The reply is an array of arrays of row objects, flattened into `list` in
					// order; an empty outer array switches to the empty-cart layout and disables
					// editing.
					JSONArray jsonArray = new JSONArray(result);

					if (jsonArray.length() == 0) {
						car_null.setVisibility(View.VISIBLE);
						bianji_nor_layout.setVisibility(View.GONE);
						bianji_check_layout.setVisibility(View.GONE);
						car_bianji.setEnabled(false);
					} else {
						car_null.setVisibility(View.GONE);
						bianji_nor_layout.setVisibility(View.VISIBLE);
						bianji_check_layout.setVisibility(View.GONE);
						car_bianji.setEnabled(true);
					}
					// The total and the rows are reset before parsing, so the total is exactly the
					// sum of the new joinsums: rows of 5 and 20 give 25.
					count = 0;
					list.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray jsonArray2 = jsonArray.getJSONArray(i);
						for (int j = 0; j < jsonArray2.length(); j++) {
							JSONObject jsonObject = jsonArray2.getJSONObject(j);
							Map<String, String> map = new HashMap<String, String>();
							map.put("name", jsonObject.getString("name"));
							map.put("shopphoto",
									jsonObject.getString("shopphoto"));
							map.put("status", jsonObject.getString("status"));
							map.put("aid", jsonObject.getString("aid"));
							map.put("qs", jsonObject.getString("qs"));
							map.put("all", jsonObject.getString("all"));
							map.put("sy", jsonObject.getString("sy"));
							map.put("recordid",
									jsonObject.getString("recordid"));
							map.put("minBuy", jsonObject.getString("minBuy"));
							count = count
									+ Integer.parseInt(jsonObject
											.getString("joinsum"));
							map.put("joinsum",
									jsonObject.getString("joinsum"));
							list.add(map);
						}
					}

					// The row count goes to the label, the activity's badge and the application
					// object.
					car_nums = list.size();
					car_num.setText("共参与" + car_nums + "件商品");
					((MainActivity) mActivity).setNum(0, "");
					((MainActivity) mActivity).setNum(car_nums, "");
					app.setNum(car_nums);
					car_price.setText("共计：" + count + "夺宝币");
					int len = String.valueOf(count).length();
					SpannableStringBuilder builder = new SpannableStringBuilder(
							car_price.getText().toString());
					ForegroundColorSpan pinkSpan = new ForegroundColorSpan(
							getResources().getColor(R.color.pink1));
					builder.setSpan(pinkSpan, 3, 3 + len,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					car_price.setText(builder);
					// Redraws the rows from the newly filled list.
					adapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
