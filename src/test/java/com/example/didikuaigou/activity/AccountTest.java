/*
 * Drives each account job through its real screens under Robolectric and checks the result in the
 * app object and the "duobao" preferences file. Screens are built with start(), which keeps every
 * controller in open so tearDown can destroy what is left, and which destroys screens that
 * finished before the next one is built. Most steps tap a view and then wait for either the toast
 * it shows (toastOf) or the intent it starts (opened). That intent is fed to start() to build the
 * next screen, so one flow runs LoginActivity, SMSActivity, YanZhengActivity and ZhuceActivity in
 * turn. The SMS code is read from the log under tag "SMSSDK" rather than known ahead.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.call;
import static com.example.didikuaigou.TestSupport.settle;
import static com.example.didikuaigou.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.TestSupport;
import com.tencent.tauth.Tencent;

/** The account jobs, each driven from its screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Controllers of the screens built by start(), newest first; each stays here until start()
	 * finds it finishing or tearDown destroys it.
	 */
	private final List<ActivityController<?>> open = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		TestSupport.server();
		// Clears the test account so a tap on login_QQ does not log in; qqLogin sets one only
		// after checking that case.
		Tencent.setTestAccount(null, null, null);
	}

	@After
	public void tearDown() {
		// Screens still open at the end of a test are run down here, so none carries over into the
		// next test.
		for (ActivityController<?> c : open)
			c.pause().stop().destroy();
	}

	/**
	 * Before building, every tracked screen that is finishing is paused, stopped, destroyed and
	 * dropped; then the new activity goes through setup() with the given intent, which may be null
	 * for a plain launch.
	 */
	private <T extends Activity> T start(Class<T> cls, Intent it) {
		// Walking from the end keeps remove(i) from shifting entries not yet checked.
		for (int i = open.size() - 1; i >= 0; i--)
			if (open.get(i).get().isFinishing())
				open.remove(i).pause().stop().destroy();// 关闭的页面像系统一样销毁，注销 SMSSDK 回调
		ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
		// Index 0 keeps the newest first, so tearDown destroys screens in the reverse of their
		// start order.
		open.add(0, c);
		return c.get();
	}

	private static String phone() {
		// nextInt gives 0 to 99999999, padded to eight digits, so the result is always eleven
		// digits: 4217 gives "13900004217". A random number makes it very likely the server has
		// not registered it yet.
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	private static BaseAplication app() {
		return (BaseAplication) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		// The same file the tests read uid, isLogin and user_nike_name from, and the one
		// settingsLogOut expects to be emptied.
		return RuntimeEnvironment.getApplication().getSharedPreferences("duobao", Context.MODE_PRIVATE);
	}

	/** Taps the view and waits for the toast it brings. */
	private static String toastOf(Activity a, int id) throws Exception {
		// Reset first so the wait ends only on a toast shown after this tap, not one left from an
		// earlier step.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the view and waits for the screen it opens. */
	private static Intent opened(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so the lambda stores the one that
		// ended the wait in this one-element array for the method to return.
		Intent[] it = new Intent[1];
		waitUntil(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
		return it[0];
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logs in on LoginActivity; true when the screen closes logged in, else the toast is checked. */
	private boolean logIn(String phone, String pw) throws Exception {
		// Waits for whichever comes first, the screen finishing (a successful login) or a toast.
		// False is returned only after asserting the wrong-account-or-password toast, so any other
		// message fails the test instead.
		LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.et_Name, phone);
		type(a, R.id.et_Password, pw);
		ShadowToast.reset();
		a.findViewById(R.id.btn_Login).performClick();
		waitUntil(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		if (!a.isFinishing())
			assertEquals("登录失败，帐号或密码错误，请重新登录。", ShadowToast.getTextOfLatestToast());
		return a.isFinishing();
	}

	/** SMSActivity → code → YanZhengActivity → ZhuceActivity with the new password. */
	private void verifyAndSetPassword(SMSActivity s, String phone, String pw, String title) throws Exception {
		// Types the number, expects the yanzheng tap to open YanZhengActivity showing that number
		// and the given title, checks that "0000" is refused, then types the real code, submits,
		// types the password on ZhuceActivity and waits until that screen finishes.
		type(s, R.id.et_phone, phone);
		Intent yz = opened(s, R.id.yanzheng);
		assertEquals(YanZhengActivity.class.getName(), yz.getComponent().getClassName());
		YanZhengActivity y = start(YanZhengActivity.class, yz);
		assertEquals(phone, text(y, R.id.your_phone));
		assertEquals(title, text(y, R.id.title_textview));
		type(y, R.id.et_phone_yanzhengma, "0000");
		assertEquals("验证码 错误，请重新输入。", toastOf(y, R.id.tijiao_yanzheng));
		String code = null;
		// The code is the last space-separated word of a log line holding the number; a message
		// ending in " 4821" gives "4821". When several lines match, the last one read wins.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SMSSDK"))
			if (l.msg.contains(phone))
				code = l.msg.substring(l.msg.lastIndexOf(' ') + 1);
		type(y, R.id.et_phone_yanzhengma, code);
		Intent zc = opened(y, R.id.tijiao_yanzheng);
		ZhuceActivity z = start(ZhuceActivity.class, zc);
		assertEquals(title, text(z, R.id.title_textview));
		type(z, R.id.username, pw);
		z.findViewById(R.id.wanchengzhuce).performClick();
		waitUntil(z::isFinishing);
	}

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		String phone = phone();
		// The account is made straight through the server route, so only the login screen is under
		// test.
		call("/home/user/register/userNumber/" + phone + "/userPassword/pw1", null);
		LoginActivity a = start(LoginActivity.class, null);
		// The checks run in order: empty fields, a five-digit name that fails the number format, a
		// wrong password, then the right one.
		assertEquals("用户名或密码不能为空", toastOf(a, R.id.btn_Login));
		type(a, R.id.et_Name, "12345");
		type(a, R.id.et_Password, "pw1");
		assertEquals("用户名格式不正确", toastOf(a, R.id.btn_Login));
		assertFalse(logIn(phone, "wrong"));
		assertFalse(app().isLogin());
		assertTrue(logIn(phone, "pw1"));
		assertTrue(app().isLogin());
		// Success must also leave the uid, the isLogin flag and the phone as nickname in the
		// preferences.
		assertEquals(app().getUid(), prefs().getString("uid", null));
		assertTrue(prefs().getBoolean("isLogin", false));
		assertEquals(phone, prefs().getString("user_nike_name", null));
	}

	@Test
	public void register() throws Exception {
		// taken is registered first so the SMS screen has a number it must refuse; phone stays
		// free for the real registration.
		String taken = phone(), phone = phone();
		call("/home/user/register/userNumber/" + taken + "/userPassword/pw", null);
		Intent sms = opened(start(LoginActivity.class, null), R.id.btn_Zhuce);
		SMSActivity s = start(SMSActivity.class, sms);
		type(s, R.id.et_phone, "1234");
		assertEquals("手机号码格式不正确，请重新输入。", toastOf(s, R.id.yanzheng));
		type(s, R.id.et_phone, taken);
		assertEquals("该手机号已经被注册。。", toastOf(s, R.id.yanzheng));
		verifyAndSetPassword(s, phone, "se/cret 2?#", "注册");// 路径里的 / 空格 ? # 原样送达
		// "se" is the part of the password before the slash; it must fail, which shows the whole
		// string reached the server as one password.
		assertFalse(logIn(phone, "se"));
		assertTrue(logIn(phone, "se/cret 2?#"));
	}

	@Test
	public void forgotPassword() throws Exception {
		String phone = phone();
		call("/home/user/register/userNumber/" + phone + "/userPassword/old1", null);
		Intent sms = opened(start(LoginActivity.class, null), R.id.et_Forget);
		SMSActivity s = start(SMSActivity.class, sms);
		// Opened from the et_Forget row, the SMS screen checks the reverse of registration: a
		// fresh number from phone() must be refused as unregistered.
		assertEquals("忘记密码", text(s, R.id.title_textview));
		type(s, R.id.et_phone, phone());
		assertEquals("该手机号还未注册。。", toastOf(s, R.id.yanzheng));
		verifyAndSetPassword(s, phone, "new1", "忘记密码");
		// After the reset the old password must fail and the new one succeed.
		assertFalse(logIn(phone, "old1"));
		assertTrue(logIn(phone, "new1"));
	}

	@Test
	public void qqLogin() throws Exception {
		LoginActivity a = start(LoginActivity.class, null);
		a.findViewById(R.id.login_QQ).performClick();
		// With no test account set, the tap must leave the screen open and the user logged out
		// after 300 ms.
		settle(300);
		assertFalse(a.isFinishing());
		assertFalse(app().isLogin());
		String openid = "qq" + phone();
		Tencent.setTestAccount(openid, "QQ用户", "http://203.0.113.10/img/qq.png");
		String uid = null;
		// Two logins with the same openid: the second pass compares its uid with the first, so the
		// same account must map to the same user rather than a new one.
		for (int i = 0; i < 2; i++) {
			LoginActivity b = start(LoginActivity.class, null);
			b.findViewById(R.id.login_QQ).performClick();
			waitUntil(b::isFinishing);
			assertTrue(app().isLogin());
			assertEquals("QQ用户", prefs().getString("user_nike_name", null));
			if (uid != null)
				assertEquals(uid, app().getUid());
			uid = app().getUid();
		}
	}

	@Test
	public void weChatLogin() throws Exception {
		LoginActivity a = start(LoginActivity.class, null);
		assertEquals("请先安装微信", toastOf(a, R.id.login_wechat));
		// In this environment the login_wechat tap only shows the not-installed toast, so the
		// login is driven by starting LoginActivity with the "wx" flag and the profile extras;
		// that screen must log in and finish by itself.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("wx", true).putExtra("id", "wx" + phone()).putExtra("nickname", "微信用户")
				.putExtra("headimgurl", "http://203.0.113.10/img/wx.png");
		LoginActivity b = start(LoginActivity.class, it);
		waitUntil(b::isFinishing);
		assertTrue(app().isLogin());
		assertEquals("微信用户", prefs().getString("user_nike_name", null));
	}

	private void assertWeb(Activity from, int row, String title, String url) throws Exception {
		// The URL checked is the last one passed to the WebView, read from its Robolectric shadow.
		WebActivity w = start(WebActivity.class, opened(from, row));
		assertEquals(title, text(w, R.id.title_textview));
		assertEquals(url, shadowOf((WebView) w.findViewById(R.id.my_Web)).getLastLoadedUrl());
	}

	@Test
	public void webPages() throws Exception {
		LoginActivity a = start(LoginActivity.class, null);
		assertWeb(a, R.id.tv_what, "什么是爱夺宝", "file:///android_asset/whatIsIndiana.html");
		assertWeb(a, R.id.tv_yinsi, "隐私政策", "file:///android_asset/secretPolicy.html");
		// Opening and closing each asset throws an IOException if the file the screen points at is
		// not in the app's assets.
		a.getAssets().open("whatIsIndiana.html").close();
		a.getAssets().open("secretPolicy.html").close();
		SettingActivity s = start(SettingActivity.class, null);
		assertWeb(s, R.id.request_layout, "常见问题", "http://203.0.113.10/index.php?s=home/index/help");
		assertWeb(s, R.id.aboutduobao, "什么是爱夺宝", "http://shop.example/html/about.html");
	}

	@Test
	public void settingsLogOut() throws Exception {
		SettingActivity a = start(SettingActivity.class, null);
		assertEquals(View.GONE, a.findViewById(R.id.tv_exit).getVisibility());
		TestSupport.logIn(a, phone(), "pw");
		// A new SettingActivity is started after logging in, and that one must show the exit row.
		SettingActivity b = start(SettingActivity.class, null);
		assertEquals(View.VISIBLE, b.findViewById(R.id.tv_exit).getVisibility());
		assertEquals("已退出。", toastOf(b, R.id.tv_exit));
		assertTrue(b.isFinishing());
		assertFalse(app().isLogin());
		// Logging out must empty the whole preferences file, not only reset the flag.
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void registByPhoneOpensSmsRegistration() throws Exception {
		RegistActivity a = start(RegistActivity.class, null);
		// The phone row must open SMSActivity with no "title" extra, the plain registration case,
		// and close RegistActivity.
		Intent it = opened(a, R.id.regist_by_tel);
		assertEquals(SMSActivity.class.getName(), it.getComponent().getClassName());
		assertNull(it.getStringExtra("title"));
		assertTrue(a.isFinishing());
	}
}
