/*
 * Screen where the user picks one of five fixed amounts or types another amount, then submits it
 * for the current user. The fixed buttons and the text field keep each other exclusive through the
 * money field and the selected state. The submit click prefers typed text over the chosen button.
 * MyTask posts userid and money, and on status 1 stores the returned balance in the application
 * object and in the "duobao" preferences before closing.
 */
package com.example.didikuaigou.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName ChongZhiActivity
 * @Description 充值页面：选择或输入金额，为当前用户充值
 */
public class ChongZhiActivity extends BaseActivity {

	private ImageView back_img;
	/**
	 * The five fixed-amount buttons in layout order, all sharing one click listener.
	 */
	private TextView[] pays;
	private EditText pay_other;
	private TextView to_chongzhi;
	private BaseAplication app;
	/**
	 * Holds the amount from the last fixed button clicked; it is emptied again whenever non-empty
	 * text is typed.
	 */
	private String money = "";// 选中的金额
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/user/recharge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chong_zhi);
		app = (BaseAplication) getApplication();
		back_img = (ImageView) findViewById(R.id.back_img);
		pay_other = (EditText) findViewById(R.id.pay_other);
		to_chongzhi = (TextView) findViewById(R.id.to_chongzhi);
		pays = new TextView[] { (TextView) findViewById(R.id.pay_20),
				(TextView) findViewById(R.id.pay_50),
				(TextView) findViewById(R.id.pay_100),
				(TextView) findViewById(R.id.pay_200),
				(TextView) findViewById(R.id.pay_500) };
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 固定金额：选中一个，清空其他金额
		View.OnClickListener choose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (TextView tv : pays) {
					// After the loop, only the clicked view is selected.
					tv.setSelected(tv == v);
				}
				// Clearing the field fires afterTextChanged with empty text, which leaves the
				// selection and money alone; money is set on the next line either way.
				pay_other.setText("");
				// Button text such as "50元" would give "50".
				money = ((TextView) v).getText().toString().replace("元", "");
			}
		};
		for (TextView tv : pays) {
			tv.setOnClickListener(choose);
		}
		// 输入其他金额时取消固定金额的选中
		pay_other.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only non-empty input clears the fixed choice. Deleting all typed text does not
				// bring back the earlier button or its money value.
				if (s.length() > 0) {
					for (TextView tv : pays) {
						tv.setSelected(false);
					}
					money = "";
				}
			}
		});
		// 去充值：输入了其他金额时以它为准
		to_chongzhi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String other = pay_other.getText().toString().trim();
				// Typed text wins whenever it is non-empty after trimming.
				String m = other.length() > 0 ? other : money;
				// Rejects empty and all-zero strings such as "", "0" or "000". Any other text is
				// sent as it stands.
				if (m.matches("0*")) {
					Toast.makeText(ChongZhiActivity.this, "请选择或输入充值金额",
							Toast.LENGTH_SHORT).show();
				} else {
					new MyTask().execute(m);
				}
			}
		});
	}

	/** 提交充值 **/
	class MyTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put("userid", app.getUid());
			// params[0] is the amount chosen by the submit click.
			map.put("money", params[0]);
			try {
				URL url = new URL(URL_STR);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream os = conn.getOutputStream();
				os.write(GetDataUtil.getRequestData(map, "utf-8").toString()
						.getBytes());
				os.flush();
				os.close();
				// A non-200 status or any exception leaves result null.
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(ChongZhiActivity.this, "请检查您的网络连接。。",
						Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				// Status 1 carries the new user_balance. Any other status shows the server's info
				// text and keeps the screen open.
				if (jsonObject.getInt("status") == 1) {
					// 更新余额
					app.setUser_balance(jsonObject.getString("user_balance"));
					// The balance is stored both in the in-memory application object and in
					// preferences.
					getSharedPreferences("duobao", MODE_PRIVATE).edit()
							.putString("user_balance", app.getUser_balance()).commit();
					Toast.makeText(ChongZhiActivity.this, "充值成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(ChongZhiActivity.this,
							jsonObject.getString("info"), Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				// A reply that is not JSON, or that lacks a key, is only logged, so the dialog
				// closes without a message.
				e.printStackTrace();
			}
		}
	}
}
