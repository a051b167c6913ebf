/*
 * Exercises recharge records, recharging, notices and multi-period records by tapping through the
 * 我的 tab of one MainActivity held in a field. Each screen is built from the intent that the
 * previous one started. Every test logs in with a random 137 number, and the tests then expect
 * empty lists and a zero balance. Shared helpers count and render rows of a PullToRefreshListView
 * without its footer, and scroll to load the next page. Other helpers take the network down during
 * a load-more or pull-down and then restore it, checking that the list still recovers.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.call;
import static com.example.didikuaigou.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.TestSupport;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshListView;

/** Recharge records, recharge, notices and multi-period records, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	/**
	 * The user id from this test's login, used for recharges and for the shop requests built by
	 * hand.
	 */
	private String uid;
	/**
	 * Created by the first fromWoDe and reused afterwards, so pause/resume and the balance view
	 * read in recharge() belong to the same screen the taps went through.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		// %08d zero-pads the random value, so 42 becomes 13700000042; every login number is 11
		// digits and all use the password "pw".
		uid = TestSupport.logIn(RuntimeEnvironment.getApplication(),
				"137" + String.format("%08d", new Random().nextInt(100000000)), "pw");
	}

	/** 我的 (the main screen's last tab) → tap the view → the screen it opens. */
	private <T extends Activity> T fromWoDe(int id, Class<T> cls) {
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup();
		// The tab is selected on every call before the target view is tapped.
		main.get().findViewById(R.id.tab_wode_img).performClick();
		main.get().findViewById(id).performClick();
		return started(main.get(), cls);
	}

	/**
	 * Checks that the last intent from the screen names cls, then builds the activity from that
	 * same intent so its extras reach it.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** The rows of the screen's list, without the load-more footer. */
	private static int rows(Activity a, int id) {
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		// The footer is part of the adapter count: 11 records plus one footer give 12, and this
		// returns 11.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	private static View row(Activity a, int id, int position) {
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Scrolls the list to its end, which loads the next page. */
	static void loadMore(PullToRefreshListView p) {
		ListView lv = p.getRefreshableView();
		// Scrolls half a list height at a time until the last item is visible. The IDLE state is
		// then reported to the list's scroll handler, which starts the next page.
		while (lv.getLastVisiblePosition() < lv.getCount() - 1)
			lv.scrollListBy(lv.getHeight() / 2);
		p.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A load-more that fails on the network stops its spinner and keeps the page: the next one loads it. */
	static void failedLoadMoreThenMore(PullToRefreshListView p, int rows) throws Exception {
		ListView lv = p.getRefreshableView();
		// With the network down, the first load-more fails. The wait ends when the footer's
		// progress bar at the last position is no longer visible. After the server is restored, a
		// second load-more must bring the row count to rows.
		TestSupport.networkDown();
		loadMore(p);
		waitUntil(() -> lv.getAdapter().getView(lv.getCount() - 1, null, lv)
				.findViewById(R.id.pull_to_load_footer_progressbar).getVisibility() != View.VISIBLE);
		TestSupport.server();
		loadMore(p);
		waitUntil(() -> lv.getCount() - lv.getFooterViewsCount() == rows);
	}

	/** A pull-down that fails on the network still completes: the update time shows. */
	static void failedPullDown(PullToRefreshListView p) throws Exception {
		TestSupport.networkDown();
		p.doPullRefreshing(false, 0);
		// The header time text appears once the refresh has finished, even though it failed.
		waitUntil(() -> text(p, R.id.pull_to_refresh_header_time).length() > 0);
		TestSupport.server();
	}

	private static String toastAfter(Activity a, int id) throws Exception {
		// Clearing earlier toasts makes the wait see only the toast from this click; a leftover
		// toast would end the wait at once.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rechargeRecords() throws Exception {
		ChongZhiJiLuActivity a = fromWoDe(R.id.tv_chongzhijilu, ChongZhiJiLuActivity.class);
		// A new user has no records, so the empty view shows.
		waitUntil(() -> a.findViewById(R.id.goods_null).getVisibility() == View.VISIBLE);
		// Recharges of 1 to 11 yuan fill more than a page. The first page holds 10 rows with the
		// newest, 11元, at row 0. The 11th record, 1元, arrives on page 2 at position 10.
		for (int i = 1; i <= 11; i++)
			TestSupport.recharge(uid, i);
		ChongZhiJiLuActivity b = fromWoDe(R.id.tv_chongzhijilu, ChongZhiJiLuActivity.class);
		waitUntil(() -> rows(b, R.id.listview) == 10);
		assertEquals("11元", text(row(b, R.id.listview, 0), R.id.chongzhi_monet));
		assertFalse(text(row(b, R.id.listview, 0), R.id.chongzhi_shijian).isEmpty());
		// 滚动到底部加载第2页，先断网一次
		failedLoadMoreThenMore((PullToRefreshListView) b.findViewById(R.id.listview), 11);
		assertEquals("1元", text(row(b, R.id.listview, 10), R.id.chongzhi_monet));
		b.findViewById(R.id.duihuan_textview).performClick();
		started(b, ChongZhiActivity.class);
		// Opening recharge from the records screen also finishes the records screen.
		assertTrue(b.isFinishing());
	}

	@Test
	public void recharge() throws Exception {
		BaseAplication app = (BaseAplication) RuntimeEnvironment.getApplication();
		ChongZhiJiLuActivity j = fromWoDe(R.id.tv_chongzhijilu, ChongZhiJiLuActivity.class);
		TextView balance = (TextView) main.get().findViewById(R.id.btn_show_balance);
		assertEquals("余额：0夺宝币", balance.getText().toString());
		j.findViewById(R.id.duihuan_textview).performClick();
		ChongZhiActivity a = started(j, ChongZhiActivity.class);
		((TextView) a.findViewById(R.id.pay_other)).setText("0");
		assertEquals("请选择或输入充值金额", toastAfter(a, R.id.to_chongzhi));
		a.findViewById(R.id.pay_50).performClick();
		assertTrue(a.findViewById(R.id.pay_50).isSelected());
		// While the server does not report the payment as paid, the screen stays open and the
		// balance stays 0.
		assertEquals("支付未完成", toastAfter(a, R.id.to_chongzhi));
		assertFalse(a.isFinishing());
		assertEquals("0", app.getUser_balance());
		// The try/finally resets the paid state even when an assertion inside fails.
		TestSupport.server().setPaymentPaid(true);
		try {
			((TextView) a.findViewById(R.id.pay_other)).setText("30");
			assertFalse(a.findViewById(R.id.pay_50).isSelected());
			assertEquals("充值成功", toastAfter(a, R.id.to_chongzhi));
		} finally {
			TestSupport.server().setPaymentPaid(false);
		}
		assertTrue(a.isFinishing());
		assertEquals("30", app.getUser_balance());
		// Resuming the main screen refreshes the balance view held since before the recharge.
		main.pause().resume();// back on 我的
		assertEquals("余额：30夺宝币", balance.getText().toString());
		ChongZhiJiLuActivity b = fromWoDe(R.id.tv_chongzhijilu, ChongZhiJiLuActivity.class);
		waitUntil(() -> rows(b, R.id.listview) == 1);
		assertEquals("30元", text(row(b, R.id.listview, 0), R.id.chongzhi_monet));
	}

	@Test
	public void notices() throws Exception {
		NoticeListActivity a = fromWoDe(R.id.alert_img, NoticeListActivity.class);
		waitUntil(() -> rows(a, R.id.notice_list) == 3);
		for (int i = 0; i < 3; i++)
			assertEquals(View.VISIBLE, row(a, R.id.notice_list, i).findViewById(R.id.isClick).getVisibility());
		String title = text(row(a, R.id.notice_list, 1), R.id.notice_content);
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.notice_list)).getRefreshableView();
		// Tapping row 1 opens WebActivity with a title and a URL ending in this user's id, and
		// hides that row's marker at once.
		lv.performItemClick(row(a, R.id.notice_list, 1), 1, 1);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("消息提醒", it.getStringExtra("title"));
		String web = it.getStringExtra("web");
		assertTrue(web, web.endsWith("/uid/" + uid));
		assertEquals(View.INVISIBLE, row(a, R.id.notice_list, 1).findViewById(R.id.isClick).getVisibility());
		// the WebView fetches the page (Robolectric's loads nothing): it is the notice and marks it read
		assertTrue(call(web.substring(web.indexOf("s=") + 2), null).contains(title));
		PullToRefreshListView p = (PullToRefreshListView) a.findViewById(R.id.notice_list);
		// A failed pull-down first, then a real one whose finished header time shows the refresh
		// completed.
		failedPullDown(p);
		p.doPullRefreshing(false, 0);
		waitUntil(() -> text(p, R.id.pull_to_refresh_header_time).length() > 0);// 刷新完成
		NoticeListActivity b = fromWoDe(R.id.alert_img, NoticeListActivity.class);
		// Both the refreshed first screen and a newly opened one show only row 1 as read, so the
		// read state comes back from the server.
		for (NoticeListActivity n : new NoticeListActivity[] { a, b }) {
			waitUntil(() -> rows(n, R.id.notice_list) == 3);
			for (int i = 0; i < 3; i++)
				assertEquals(i == 1 ? View.INVISIBLE : View.VISIBLE,
						row(n, R.id.notice_list, i).findViewById(R.id.isClick).getVisibility());
		}
	}

	@Test
	public void multiPeriodRecords() throws Exception {
		DuoQiCanYuActivity a = fromWoDe(R.id.tv_duoqi, DuoQiCanYuActivity.class);
		// No participation yet, so the empty view shows.
		waitUntil(() -> a.findViewById(R.id.goods_null).getVisibility() == View.VISIBLE);
		failedPullDown((PullToRefreshListView) a.findViewById(R.id.duoqi_listview));
		TestSupport.recharge(uid, 20);
		// 3 periods of the mouse (aid 13) and a one-period purchase of the U disk (aid 15)
		call("/home/shop/add_cart", "aid=13&uid=" + uid + "&numberID=1&joinNum=2&numberSum=3");
		call("/home/shop/add_cart", "aid=15&uid=" + uid + "&numberID=1&joinNum=1&numberSum=1");
		assertTrue(call("/home/orderpay/pay", "userid=" + uid).contains("\"status\":1"));
		DuoQiCanYuActivity b = fromWoDe(R.id.tv_duoqi, DuoQiCanYuActivity.class);
		// Only the multi-period purchase is listed, as one row; the single-period one does not
		// appear.
		waitUntil(() -> rows(b, R.id.duoqi_listview) == 1);
		assertEquals(View.GONE, b.findViewById(R.id.goods_null).getVisibility());
		View row = row(b, R.id.duoqi_listview, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.jinxing_layout).getVisibility());
		// The row shows the per-period joinNum of 2, an in-progress layout and the add button.
		assertEquals("2", text(row, R.id.num));
		assertEquals(View.VISIBLE, row.findViewById(R.id.add).getVisibility());
		ListView lv = ((PullToRefreshListView) b.findViewById(R.id.duoqi_listview)).getRefreshableView();
		// The row opens GoodsContentActivity for aid 13; the period id in the intent is the one
		// the row title shows.
		lv.performItemClick(row, 0, 0);
		Intent it = shadowOf(b).getNextStartedActivity();
		assertEquals(GoodsContentActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("13", it.getStringExtra("aid"));
		assertEquals("罗技 无线鼠标 (第" + it.getStringExtra("id") + "期)", text(row, R.id.title));
	}
}
