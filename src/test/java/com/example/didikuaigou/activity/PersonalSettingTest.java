/*
 * Takes a logged-in user from the 我的 tab into personal settings and changes first the nickname,
 * then the phone number through an SMS code. After each change it checks the settings screen, the
 * main screen and what a fresh login returns from the server. The static helpers open the tab, tap
 * a view and return the intent it starts, and read a code back from the SMSSDK log. The last step
 * destroys the phone screen and then verifies a third number through SMSSDK directly; the
 * application's update-phone flag must stay false.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingTest {

	@Before
	public void setUp() {
		server();
	}

	/** 我的 (the main screen's last tab). */
	static ActivityController<MainActivity> woDe() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_wode_img).performClick();
		return main;
	}

	/** Taps the view; returns the intent it starts. */
	static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Robolectric gives null here if the tap started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The code the SMS stand-in logged for the phone. */
	private static String smsCode(String phone) {
		// Scans every SMSSDK log line and keeps the last one that mentions the phone. The greedy
		// pattern strips everything up to the final ": ", so a line ending in ": <code>" yields
		// <code>. If no line matches, the result is null.
		String code = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK"))
			if (item.msg.contains(phone))
				code = item.msg.replaceAll(".*: ", "");
		return code;
	}

	@Test
	public void nicknameAndPhoneAreSavedAndShown() throws Exception {
		BaseAplication app = (BaseAplication) org.robolectric.RuntimeEnvironment.getApplication();
		logIn(app, "13600000061", "pw61");
		ActivityController<MainActivity> main = woDe();
		Intent open = tap(main.get(), R.id.btn_show_zhanghao);
		assertEquals(PersonalSettingActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<PersonalSettingActivity> ctl = Robolectric.buildActivity(PersonalSettingActivity.class, open).setup();
		PersonalSettingActivity set = ctl.get();
		final TextView nike = (TextView) set.findViewById(R.id.tv_nicheng_msg);
		// With no nickname saved yet, the nickname field shows the login number, and that value is
		// passed on as the nike extra.
		assertEquals("13600000061", nike.getText().toString());

		// 昵称
		set.findViewById(R.id.set_nikename_layout).performClick();
		Intent it = shadowOf(set).getNextStartedActivity();
		assertEquals("13600000061", it.getStringExtra("nike"));
		Activity n = Robolectric.buildActivity(SetNikeNameActivity.class, it).setup().get();
		// Three saves: unchanged text is refused, a lone space counts as empty, and 小明 is
		// accepted, which closes the screen.
		n.findViewById(R.id.save_textview).performClick();
		assertEquals("昵称未发生变化", ShadowToast.getTextOfLatestToast());
		((EditText) n.findViewById(R.id.my_nikename)).setText(" ");
		n.findViewById(R.id.save_textview).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) n.findViewById(R.id.my_nikename)).setText("小明");
		n.findViewById(R.id.save_textview).performClick();
		assertTrue(n.isFinishing());
		// Pausing and resuming the settings screen makes it show the new name; the wait covers the
		// update arriving after the resume.
		ctl.pause().resume();
		waitUntil(() -> nike.getText().toString().equals("小明"));
		main.pause().resume();
		assertEquals("小明", ((TextView) main.get().findViewById(R.id.btn_show_zhanghao)).getText().toString());
		// A fresh login returns the stored nickname, so the change reached the server and not only
		// the screen.
		assertEquals("小明", new JSONObject(call("/home/user/login/userNumber/13600000061/userPassword/pw61", null))
				.getString("user_nike_name"));

		// 手机号
		set.findViewById(R.id.set_tel_layout).performClick();
		ActivityController<SetTelActivity> telCtl = Robolectric.buildActivity(SetTelActivity.class,
				shadowOf(set).getNextStartedActivity()).setup();
		final SetTelActivity tel = telCtl.get();
		((EditText) tel.findViewById(R.id.my_tel)).setText("1360000006");
		tel.findViewById(R.id.huoqu).performClick();
		assertEquals("手机号码格式不正确，请重新输入。", ShadowToast.getTextOfLatestToast());
		((EditText) tel.findViewById(R.id.my_tel)).setText("13600000062");
		tel.findViewById(R.id.huoqu).performClick();
		// The code can be read only after SMSSDK has logged it for this number.
		waitUntil(() -> smsCode("13600000062") != null);
		settle(100);
		((EditText) tel.findViewById(R.id.my_tel_yanzheng)).setText(smsCode("13600000062"));
		tel.findViewById(R.id.save_textview).performClick();
		waitUntil(() -> tel.isFinishing());
		// The phone screen is taken through its full teardown so the final check runs against a
		// closed screen.
		telCtl.pause().stop().destroy();
		ctl.pause().resume();
		final TextView phone = (TextView) set.findViewById(R.id.tv_Phone_msg);
		waitUntil(() -> phone.getText().toString().equals("13600000062"));
		// Logging in with the new number and the old password gives status 1, so the account moved
		// to the new number.
		assertEquals("1", new JSONObject(call("/home/user/login/userNumber/13600000062/userPassword/pw61", null))
				.getString("status"));

		// 关闭后的手机号页面不再接收其他页面的验证结果
		SMSSDK.getVerificationCode("86", "13600000063");
		settle(200);
		SMSSDK.submitVerificationCode("86", "13600000063", smsCode("13600000063"));
		settle(300);
		// Verifying another number after the phone screen is destroyed must not set the
		// application's update-phone flag.
		assertFalse(app.isIsuodateTel());
	}
}
