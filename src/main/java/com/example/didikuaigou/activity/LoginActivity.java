/*
 * Handles login for the shopping app in three ways: phone number and password, QQ, and WeChat. A
 * phone login runs MyTask, which sends the trimmed credentials as path segments of a GET request.
 * QQ and WeChat logins each fill the shared map field with an id, nickname and avatar and then run
 * MyTask3, which POSTs that map to the third-party login endpoint. On a success status, both tasks
 * copy the returned user fields into the application object and the "duobao" preferences, then
 * close the screen.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.tool.GetDataUtil;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private static String URL_STR1 = " http://203.0.113.10/index.php?s=/home/user/login/";
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/user/thirdlogin";
	
	
	private Button btn_Zhuce, btn_Login;
	private TextView tv_yinsi, tv_what, et_Forget;
	private EditText et_Name, et_Password;
	private ImageView back_img;
	private String name = "", password = "";
	private Intent it;
	private BaseAplication app;
	private SharedPreferences preferences;
	private UserInfo mInfo;
	private static Tencent mTencent;
	private static String QQid = "";
	private RelativeLayout login_QQ;
	private RelativeLayout login_wechat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		preferences = getSharedPreferences("duobao",
				android.content.Context.MODE_PRIVATE);
		app = (BaseAplication) getApplication();

		// Stores the instance in a static field, because the static initOpenidAndToken writes the
		// QQ token and openid into it.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

		btn_Zhuce = (Button) findViewById(R.id.btn_Zhuce);
		btn_Login = (Button) findViewById(R.id.btn_Login);
		tv_yinsi = (TextView) findViewById(R.id.tv_yinsi);
		tv_what = (TextView) findViewById(R.id.tv_what);
		tv_what.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		tv_yinsi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		tv_what.setOnClickListener(webClickListener);
		tv_yinsi.setOnClickListener(webClickListener);

		back_img = (ImageView) findViewById(R.id.back_img);
		et_Forget = (TextView) findViewById(R.id.et_Forget);
		login_QQ = (RelativeLayout) findViewById(R.id.login_QQ);
		login_wechat = (RelativeLayout) findViewById(R.id.login_wechat);
		et_Name = (EditText) findViewById(R.id.et_Name);
		et_Password = (EditText) findViewById(R.id.et_Password);
		btn_Zhuce.setOnClickListener(mListener);
		back_img.setOnClickListener(mListener);
		et_Forget.setOnClickListener(mListener);
		btn_Login.setOnClickListener(mListener);
		login_QQ.setOnClickListener(mListener);
		login_wechat.setOnClickListener(mListener);
	}

	/**
	 * Both links open WebActivity with a title and a page name. Any other view id reaches the
	 * default case and still starts WebActivity, with no extras.
	 */
	private View.OnClickListener webClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(LoginActivity.this, WebActivity.class);
			switch (v.getId()) {
			case R.id.tv_what:
				it.putExtra("title", "什么是爱夺宝");
				it.putExtra("web", "whatIsIndiana.html");
				break;
			case R.id.tv_yinsi:
				it.putExtra("title", "隐私政策");
				it.putExtra("web", "secretPolicy.html");
				break;

			default:
				break;
			}
			startActivity(it);
		}
	};

	/**
	 * Working state shared with the tasks. MyTask fills URL_STR in onPreExecute before its
	 * background read. The WeChat and QQ paths build a new map just before each MyTask3 run, and
	 * MyTask3 reads it on the worker thread.
	 */
	private String URL_STR = "";
	private Map<String, String> map;


	@Override
	protected void onResume() {
		super.onResume();
		it = getIntent();
		if (it.getBooleanExtra("wx", false)) {
			String id = it.getStringExtra("id");
			String nickname = it.getStringExtra("nickname");
			String headimgurl = it.getStringExtra("headimgurl");
			map = new HashMap<String, String>();
			map.put("AppID", id);
			map.put("UserName", nickname);
			map.put("UserImage", headimgurl);
			new MyTask3().execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK must see every result first. The QQ login data is then passed to loginListener
		// only for this request and result code pair.
		mTencent.onActivityResult(requestCode, resultCode, data);
		// QQ 登录结果
		if (requestCode == 10100) {
			if (resultCode == 10101) {
				Tencent.handleResultData(data, loginListener);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs in with the phone number and password typed into the fields.
	 */
	class MyTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			app = (BaseAplication) getApplication();
			String username = et_Name.getText().toString().trim();
			String psw = et_Password.getText().toString().trim();
			// Both fields are read again and URI-encoded here, so reserved characters cannot split
			// the path. For example, user "13812345678" with password "a b" gives
			// ".../userNumber/13812345678/userPassword/a%20b".
			URL_STR = URL_STR1 + "userNumber/" + Uri.encode(username) + "/userPassword/"
					+ Uri.encode(psw);
			showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays null on any non-200 response or exception, and onPostExecute reports null as a
			// network problem. The body is decoded as GB2312, and its lines are joined without
			// separators.
			String result = null;
			try {
				URL url = new URL(URL_STR);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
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
			// The dialog is already dismissed before the result is checked. Status values other
			// than 0 and 1 do nothing, and a body that is not JSON, or that lacks a key, is only
			// logged.
			if (result == null) {
				Toast.makeText(LoginActivity.this, "请检查您的网络连接。。", 1).show();
				return;
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 0) {
						Toast.makeText(LoginActivity.this, "登录失败，帐号或密码错误，请重新登录。", 1).show();
					} else if (status == 1) {
						// The session lives in two places: the application object for the running
						// process, and preferences, committed one key at a time, for later
						// launches.
						app.setLogin(true);
						app.setUid(jsonObject.getString("uid"));
						app.setUser_name(jsonObject.getString("user_nike_name"));
						app.setUser_image(jsonObject.getString("user_image"));
						app.setUser_balance(jsonObject.getString("user_balance"));
						preferences
								.edit()
								.putString("user_nike_name",
										jsonObject.getString("user_nike_name"))
								.commit();
						preferences
								.edit()
								.putString("user_image",
										jsonObject.getString("user_image"))
								.commit();
						preferences
								.edit()
								.putString("uid", jsonObject.getString("uid"))
								.commit();
						preferences
								.edit()
								.putString("user_balance",
										jsonObject.getString("user_balance"))
								.commit();
						preferences.edit().putBoolean("isLogin", true).commit();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	// QQ
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
			updateUserInfo();
		}
	};

	/**
	 * Drops a null or empty JSON response before handing it to doComplete. Errors and cancels are
	 * ignored, so a failed QQ login gives the user no message.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}
	}

	private void onClickLogin() {
		mTencent.login(this, "all", loginListener);
	}

	/**
	 * Writes only when token, expiry and openid are all non-empty. If a key is missing, getString
	 * throws and the exception is swallowed, so QQid keeps its earlier value. QQid later becomes
	 * the AppID that MyTask3 sends.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				QQid = openId;
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	private void updateUserInfo() {
		// Needs the valid session that initOpenidAndToken set up. Otherwise nothing is requested
		// and the QQ login ends silently.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					// Both start empty, so if the nickname lookup throws, the avatar is never
					// read. The empty check below then shows the failure toast instead of posting
					// partial data.
					String nikeString = "", figureurl_qq_1 = "";
					JSONObject json = (JSONObject) response;
					try {
						nikeString = json.getString("nickname");
						figureurl_qq_1 = json.getString("figureurl_qq_1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if ((TextUtils.isEmpty(nikeString)) || (TextUtils.isEmpty(figureurl_qq_1))){
					    Toast.makeText(LoginActivity.this,  "数据拉取失败", Toast.LENGTH_LONG).show();
					}else{
						map = new HashMap<String, String>();
						map.put("AppID", QQid);
						map.put("UserName", nikeString);
						map.put("UserImage", figureurl_qq_1);
						new MyTask3().execute();
					}
				}

			
				@Override
				public void onCancel() {
					
				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		} 
	}

	/**
	 * Accepts exactly 11 digits. The number may start with 13 and any digit, 15 and any digit
	 * except 4, or 18 and any digit except 4 or 5. For example, "15912345678" passes, while
	 * "15412345678" and "18512345678" fail.
	 */
	public boolean checkphone(String string) { // 验证手机号码
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[01236789]))\\d{8}$");
		Matcher matcher = p.matcher(string);
		return matcher.matches();
	}

	/*
	 * 点击微信登录
	 */
	public void onClickLoginByWeChat() {
		// Sending the request requires WeChat to be both installed and able to handle the API.
		boolean sIsWXAppInstalledAndSupported = BaseAplication.wxAPI
				.isWXAppInstalled()
				&& BaseAplication.wxAPI.isWXAppSupportAPI();
		if (sIsWXAppInstalledAndSupported) {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = String.valueOf(System.currentTimeMillis());
			BaseAplication.wxAPI.sendReq(req);
			// The screen closes right after the request is sent. This class handles the answer
			// only when it is started again with the "wx" extras that onResume reads.
			app.setWxLogin(true);
			finish();
		} else {
			Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 按钮点击事件
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			String username = "", psw = "";// 用户名为手机号，密码为用户密码。
			switch (v.getId()) {
			case R.id.back_img:
				finish();
				break;
			case R.id.btn_Zhuce:
				// Registration and password recovery share SMSActivity. Only the recovery path
				// passes a "title" extra.
				Intent it = new Intent(LoginActivity.this, SMSActivity.class);
				startActivity(it);
				break;
			case R.id.btn_Login:
				username = et_Name.getText().toString().trim();
				psw = et_Password.getText().toString().trim();
				// Checks run in order: empty fields first, then the phone pattern. Each failure
				// shows a toast and returns before any request is made.
				if (TextUtils.isEmpty(psw) || TextUtils.isEmpty(username)) {
					Toast.makeText(LoginActivity.this, "用户名或密码不能为空", 1).show();
					return;
				}
				if (checkphone(username) == true) {
					name = username;
					password = psw;
				} else {
					Toast.makeText(LoginActivity.this, "用户名格式不正确", 1).show();
					return;
				}
				new MyTask().execute();
				break;
			case R.id.et_Forget:
				Intent intent = new Intent(LoginActivity.this, SMSActivity.class);
				intent.putExtra("title", "忘记密码");
				startActivity(intent);
				break;
			case R.id.login_QQ:
				onClickLogin();
				break;
			case R.id.login_wechat:
				onClickLoginByWeChat();
				break;

			default:
				break;
			}
		}

	};
	
	/**
	 * Registers or logs in a QQ or WeChat user from the map built just before execute(). The
	 * String params are never passed or read.
	 */
	class MyTask3 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			
			try {
				URL url = new URL(URL_STR3);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				conn.setRequestMethod("POST"); // 设置请求属性
				conn.setDoOutput(true); // 使用 URL 连接进行输出
				conn.setUseCaches(false); // 忽略缓存
				
				OutputStream os = conn.getOutputStream(); // 输出
				// GetDataUtil encodes the map with UTF-8. getBytes() without an argument then
				// converts the result using the platform default charset.
				StringBuffer sb = GetDataUtil.getRequestData(map,"utf-8"); // 把数据封装成一个
																		// StringBuilder对象
				os.write(sb.toString().getBytes());
				os.flush();
				os.close();// 记得关闭

				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					// This response is decoded as UTF-8, while MyTask decodes its own as GB2312.
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "utf-8"));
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
			if (result == null) {
				Toast.makeText(LoginActivity.this, "请检查您的网络连接。。", 1).show();
				return;
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 0) {
						// On failure the server's "data" field supplies the reason. If that key is
						// missing, getString throws, the exception is only logged, and no toast
						// appears.
						Toast.makeText(LoginActivity.this, "登录失败，" +
								jsonObject.getString("data"), 1).show();
					} else if (status == 1) {
						app.setLogin(true);
						app.setUid(jsonObject.getString("uid"));
						app.setUser_name(jsonObject.getString("user_nike_name"));
						app.setUser_balance(jsonObject.getString("user_balance"));
						app.setUser_image(jsonObject.getString("user_image").replace("\\", ""));
						preferences
								.edit()
								.putString("user_nike_name",
										jsonObject.getString("user_nike_name"))
								.commit();
						preferences
								.edit()
								.putString("user_image",
										jsonObject.getString("user_image").replace("\\", ""))
								.commit();
						preferences
								.edit()
								.putString("uid", jsonObject.getString("uid"))
								.commit();
						preferences
								.edit()
								.putString("user_balance",
										jsonObject.getString("user_balance"))
								.commit();
						preferences.edit().putBoolean("isLogin", true).commit();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
