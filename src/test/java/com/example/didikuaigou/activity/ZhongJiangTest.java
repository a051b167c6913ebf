/*
 * Checks the winnings record screen and the prize status screen against the test server. win logs
 * in a fresh user, shortens the server's countdown and buys product 1 until a prize row appears,
 * and it leaves uid set for later server calls. fromWoDe gets the launch intent from the personal
 * screen, and rows unwraps the pull-to-refresh list's adapter. openPrize taps the first row's
 * status to get the status screen's intent. The tests cover an empty list and a filled one,
 * confirming an address, and confirming receipt.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.didikuaigou.R;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class ZhongJiangTest {
	/**
	 * Set by win and read by the address and status calls later in the same test;
	 * prizeListShowsPrizesOrNone's first logIn does not set it.
	 */
	private String uid;

	@Before
	public void setUp() {
		server();
	}

	/** Logs in a new user who then buys a whole period of product 1 and wins it; returns the prize row. */
	private JSONObject win(String phone) throws Exception {
		uid = logIn(RuntimeEnvironment.getApplication(), phone, "pw");
		// A one-second countdown lets the draw end within the 2100 ms sleep below.
		server().setCountdownSeconds(1);
		recharge(uid, 20);
		for (int round = 0; round < 3; round++) {
			// Each round adds 5 shares of product 1 to the cart and pays for them, all from the
			// recharged balance.
			call("/home/shop/add_cart", "uid=" + uid + "&aid=1&joinNum=5");
			call("/home/orderpay/pay", "userid=" + uid);
			Thread.sleep(2100);
			JSONArray data = new JSONObject(call("/home/award/index/userid/" + uid + "/startPage/1", null)).getJSONArray("data");
			// The first round with a non-empty prize list returns that list's first row; after
			// three empty rounds the helper fails with "no prize".
			if (data.length() > 0)
				return data.getJSONObject(0);
		}
		throw new AssertionError("no prize");
	}

	/** 我的 → 中奖记录. */
	private static Intent fromWoDe() {
		// Reuses PersonalSettingTest's helpers to tap tv_zhongjiang on the personal screen and
		// checks that the tap targets the record screen.
		Intent it = PersonalSettingTest.tap(PersonalSettingTest.woDe().get(), R.id.tv_zhongjiang);
		assertEquals(ZhongJiangJiLuActivity.class.getName(), it.getComponent().getClassName());
		return it;
	}

	/** The prize list's rows (without the pull-up footer). */
	private static Adapter rows(Activity list) {
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.zhongjiang_List)).getRefreshableView();
		// The footer makes the ListView's adapter a HeaderViewListAdapter; getWrappedAdapter gives
		// the data rows alone, so counts leave the footer out.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** Opens 中奖记录 and taps the status of the first prize; returns the prize screen's intent. */
	private Intent openPrize(String label) throws Exception {
		final Activity list = Robolectric.buildActivity(ZhongJiangJiLuActivity.class, fromWoDe()).setup().get();
		final Adapter rows = rows(list);
		waitUntil(() -> rows.getCount() > 0);
		View row = rows.getView(0, null, null);
		// Checks the first row's status label before tapping it, so each test asserts which state
		// the prize is in.
		assertEquals(label, ((TextView) row.findViewById(R.id.state)).getText().toString());
		row.findViewById(R.id.state).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void prizeListShowsPrizesOrNone() throws Exception {
		logIn(RuntimeEnvironment.getApplication(), "13600000100", "pw");
		final Activity none = Robolectric.buildActivity(ZhongJiangJiLuActivity.class, fromWoDe()).setup().get();
		// A user with no prizes sees the zhongjiang_null view once loading ends.
		waitUntil(() -> none.findViewById(R.id.zhongjiang_null).getVisibility() == View.VISIBLE);
		// With the network down a pull refresh fails, yet the header's progress bar must still
		// hide; server() afterwards is called again before win, which needs working server calls.
		networkDown();// 断网时下拉刷新，刷新头仍收起
		((PullToRefreshListView) none.findViewById(R.id.zhongjiang_List)).doPullRefreshing(false, 0);
		waitUntil(() -> none.findViewById(R.id.pull_to_refresh_header_progressbar).getVisibility() != View.VISIBLE);
		server();

		JSONObject prize = win("13600000101");
		final Activity list = Robolectric.buildActivity(ZhongJiangJiLuActivity.class, fromWoDe()).setup().get();
		final Adapter rows = rows(list);
		// The user has won once, so exactly one row is expected.
		waitUntil(() -> rows.getCount() == 1);
		View row = rows.getView(0, null, null);
		assertEquals("小米手环2", ((TextView) row.findViewById(R.id.title_name_tv)).getText().toString());
		// The lucky number shown in the row must match the server's prize row.
		assertEquals(prize.getString("luck_num"), ((TextView) row.findViewById(R.id.zhongjiang_lucknum_tv)).getText().toString());
		assertEquals("添加收货地址", ((TextView) row.findViewById(R.id.state)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.zhongjiang_null).getVisibility());
		row.findViewById(R.id.state).performClick();
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(ZhongJiangStateActivity.class.getName(), it.getComponent().getClassName());
		// The status screen gets the prize's id and period (qs) as string extras.
		assertEquals(prize.getString("id"), it.getStringExtra("id"));
		assertEquals(prize.getString("qs"), it.getStringExtra("qs"));
	}

	@Test
	public void confirmAnAddressForThePrize() throws Exception {
		JSONObject prize = win("13600000102");
		ActivityController<ZhongJiangStateActivity> ctl = Robolectric.buildActivity(ZhongJiangStateActivity.class,
				openPrize("添加收货地址")).setup();
		final ZhongJiangStateActivity state = ctl.get();
		final TextView title = (TextView) state.findViewById(R.id.title_name_tv);
		// The status screen loads the prize asynchronously; a non-empty title shows it has
		// arrived.
		waitUntil(() -> title.getText().length() > 0);
		state.findViewById(R.id.yes).performClick();
		// Confirming without any address only shows a toast.
		assertEquals("请先填写收货地址", ShadowToast.getTextOfLatestToast());

		call("/home/user/addAddress", "uid=" + uid + "&Name=Li&Telephone=13600000103&UserProvince=GD&UserCity=SZ&UserCounty=NS&UserAddress=No.1");
		state.findViewById(R.id.other).performClick();
		Intent it = shadowOf(state).getNextStartedActivity();
		// The address chooser is opened with "get" set to true.
		assertTrue(it.getBooleanExtra("get", false));
		final Activity choose = Robolectric.buildActivity(SetAdressActivity.class, it).setup().get();
		final ListView lv = (ListView) choose.findViewById(R.id.adress_listview);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		// Tapping the only address finishes the chooser.
		assertTrue(choose.isFinishing());
		// A pause and resume cycle comes before the assertions below read the chosen address on
		// the status screen.
		ctl.pause().resume();
		assertEquals("Li", ((TextView) state.findViewById(R.id.adress_name)).getText().toString());
		// The detail line joins province, city, county and street with no separators: GD + SZ + NS
		// + No.1 gives GDSZNSNo.1.
		assertEquals("GDSZNSNo.1", ((TextView) state.findViewById(R.id.adress_detail)).getText().toString());
		state.findViewById(R.id.yes).performClick();
		waitUntil(() -> state.isFinishing());
		assertEquals("地址已确认，请等待配送。", ShadowToast.getTextOfLatestToast());
		// After the confirmation the server's PsStatus for the prize is "1".
		assertEquals("1", new JSONObject(call("/home/Award/getWinnerInfo", "winid=" + prize.getString("id")))
				.getJSONObject("data").getString("PsStatus"));
	}

	@Test
	public void confirmReceiptOpensTheSharePost() throws Exception {
		JSONObject prize = win("13600000104");
		String addid = new JSONObject(call("/home/user/addAddress", "uid=" + uid
				+ "&Name=Li&Telephone=13600000105&UserProvince=GD&UserCity=SZ&UserCounty=NS&UserAddress=No.1")).getString("ID");
		// Assigns the address to the prize with psstatus 0, so the screen can later show it.
		call("/home/award/updateWinnerPS", "winid=" + prize.getString("id") + "&psstatus=0&addid=" + addid);
		call("/home/award/index/userid/" + uid + "/startPage/1", null); // the warehouse ships it
		final Activity state = Robolectric.buildActivity(ZhongJiangStateActivity.class, openPrize("配送中")).setup().get();
		final TextView title = (TextView) state.findViewById(R.id.title_name_tv);
		waitUntil(() -> title.getText().length() > 0);
		// Once an address is set, the address layout is visible.
		assertEquals(View.VISIBLE, state.findViewById(R.id.layout_adress).getVisibility());
		// txt2 confirms receipt; the screen then finishes and starts the share screen for product
		// "1" with the prize's qs.
		state.findViewById(R.id.txt2).performClick();
		waitUntil(() -> state.isFinishing());
		Intent it = shadowOf(state).getNextStartedActivity();
		assertEquals(ToShaiDanActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1", it.getStringExtra("aid"));
		assertEquals(prize.getString("qs"), it.getStringExtra("qs"));
		// Confirming receipt sets the server's PsStatus to "3".
		assertEquals("3", new JSONObject(call("/home/Award/getWinnerInfo", "winid=" + prize.getString("id")))
				.getJSONObject("data").getString("PsStatus"));
	}
}
