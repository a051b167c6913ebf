/*
 * Drives the pay screen under Robolectric for two users: one recharged with 50 coins and one with
 * none. The pay helper puts two items in the cart through the shop endpoint, opens PayActivity,
 * waits for the coin total, checks it and taps confirm. Each test then checks the outcome. With
 * coins, the screen finishes, the application's pay flag and balance change, the main screen shows
 * the home tab with no cart badge, and the result screen lists both items with their codes.
 * Without coins, a toast gives the reason and the screen and flag stay as they were.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.call;
import static com.example.didikuaigou.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.TestSupport;

/** Paying the cart with coins, and without. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
	/**
	 * The Robolectric application for the running test, read after the screens run for its pay
	 * flag and balance.
	 */
	private BaseAplication app;

	@Before
	public void setUp() {
		// Runs before every test, ahead of any cart call or login the test makes.
		TestSupport.server();
		app = (BaseAplication) RuntimeEnvironment.getApplication();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Adds aid 15 with joinNum 2 and aid 19 with joinNum 3, so the screen must total 2 + 3 = 5
	 * coins before confirm is tapped.
	 */
	private PayActivity pay(String uid) throws Exception {
		call("/home/shop/add_cart", "aid=15&uid=" + uid + "&joinNum=2&numberSum=1");
		call("/home/shop/add_cart", "aid=19&uid=" + uid + "&joinNum=3&numberSum=1");
		final PayActivity a = Robolectric.buildActivity(PayActivity.class).setup().get();
		// The total arrives after setup, so asserting at once could read an empty view.
		waitUntil(() -> text(a.getWindow().getDecorView(), R.id.duobaobi_tv).length() > 0);
		assertEquals("5夺宝币", text(a.getWindow().getDecorView(), R.id.duobaobi_tv));
		a.findViewById(R.id.queren_Btn).performClick();
		return a;
	}

	@Test
	public void payWithCoinsShowsTheCodes() throws Exception {
		// The uid from a first login is used for the 50-coin recharge.
		TestSupport.recharge(TestSupport.logIn(app, "13900001001", "pw1001"), 50);
		String uid = TestSupport.logIn(app, "13900001001", "pw1001");// the balance as login gives it
		final PayActivity a = pay(uid);
		// The balance line still shows the 50 read at login.
		assertEquals("余额：50夺宝币", text(a.getWindow().getDecorView(), R.id.duobaoyu_e));
		waitUntil(() -> a.isFinishing());
		assertTrue(app.isPay());
		// 50 − 5 = 45 after the purchase.
		assertEquals("45", app.getUser_balance());
		// back on the main screen: the home tab and an empty cart badge
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Building MainActivity is followed by the pay flag turning false; the tab and badge
		// checks wait for that.
		waitUntil(() -> !app.isPay());
		assertTrue(main.findViewById(R.id.tab_duobao_img).isSelected());
		assertEquals(View.GONE, main.findViewById(R.id.qingdan_num).getVisibility());
		// The pay screen's last started intent is the one that builds the result screen.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(PayResultActivity.class.getName(), it.getComponent().getClassName());

		final PayResultActivity r = Robolectric.buildActivity(PayResultActivity.class, it).setup().get();
		final ListView list = (ListView) r.findViewById(R.id.listview);
		// One row for each of the two cart items, filled after the screen is set up.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		View d = r.getWindow().getDecorView();
		// 2 items and 5 joins in all (2 + 3).
		assertEquals("2", text(d, R.id.sp_num));
		assertEquals("5", text(d, R.id.renci_num));
		// Row 1 is aid 19, joined 3 times, so it carries three 8-digit codes separated by single
		// spaces.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("九阳 豆浆机", text(row, R.id.result_title));
		assertEquals("3", text(row, R.id.result_num));
		assertTrue(text(row, R.id.result_qihao_num).matches("\\d+"));
		assertTrue(text(row, R.id.result_duobao_num).matches("\\d{8} \\d{8} \\d{8}"));
		r.findViewById(R.id.jilu).performClick();
		assertEquals(DuoBaoJiLuActivity.class.getName(),
				shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void payWithoutCoinsShowsTheReason() throws Exception {
		// A fresh login with no recharge has too few coins for the 5-coin cart.
		String uid = TestSupport.logIn(app, "13900001002", "pw1002");
		final PayActivity a = pay(uid);
		waitUntil(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
		// The failed payment leaves the screen open and the pay flag unset.
		assertTrue(!a.isFinishing() && !app.isPay());
	}
}
