/*
 * Fills a user's participation records through server calls, then opens DuoBaoJiLuActivity and
 * checks its three pager pages. The first test makes one announced and one in-progress record and
 * waits for the pages to show 2, 1 and 1 rows, then follows the announced row to its product. The
 * second makes eleven records so the first two pages hold a first load of 10, and hands each
 * page's list to the RechargeTest helpers for the failed-load cases.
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

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.TestSupport;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshListView;

/** My participation records, all / in progress / announced. */
@RunWith(RobolectricTestRunner.class)
public class DuoBaoJiLuActivityTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void recordsListTheRightRows() throws Exception {
		BaseAplication app = (BaseAplication) RuntimeEnvironment.getApplication();
		String uid = TestSupport.logIn(app, "13900001201", "pw1201");
		// 20 coins cover the ten shares of aid 2 and the one share of aid 13.
		TestSupport.recharge(uid, 20);
		// 充电宝 (10 shares) sold out with no countdown → announced; 罗技鼠标 one share → in progress
		call("/home/shop/add_cart", "aid=2&uid=" + uid + "&joinNum=10&numberSum=1");
		call("/home/shop/add_cart", "aid=13&uid=" + uid + "&joinNum=1&numberSum=1");
		// The zero countdown is set only for this payment, so the sold-out period is announced at
		// once, and 180 is put back right after.
		TestSupport.server().setCountdownSeconds(0);
		call("/home/orderpay/pay", "userid=" + uid);
		TestSupport.server().setCountdownSeconds(180);
		// Waits just over a second after the zero-second countdown before the screen is opened.
		Thread.sleep(1100);

		DuoBaoJiLuActivity a = Robolectric.buildActivity(DuoBaoJiLuActivity.class).setup().get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		final ListView[] lists = new ListView[3];// 全部, 进行中, 已揭晓
		// Pager children may not exist on the first passes, so the lists are looked up again
		// inside the wait.
		waitUntil(() -> {
			for (int i = 0; i < 3; i++)
				lists[i] = ((PullToRefreshListView) ((ViewGroup) pager.getChildAt(i))
						.findViewById(R.id.duobao_listview)).getRefreshableView();
			return rows(lists[0]) == 2 && rows(lists[1]) == 1 && rows(lists[2]) == 1;
		});
		assertEquals("罗技 无线鼠标", text(lists[1], R.id.title));
		assertEquals("充电宝10000毫安", text(lists[2], R.id.title_s));
		// The announced row must show a winner and an eight-digit lucky code.
		assertTrue(text(lists[2], R.id.win).length() > 0 && text(lists[2], R.id.luck_num).matches("\\d{8}"));

		((RadioButton) a.findViewById(R.id.going_Rb)).setChecked(true);
		// Checking going_Rb selects page 2, the announced page; tapping its row opens the product
		// with aid "2".
		assertEquals(2, pager.getCurrentItem());
		lists[2].performItemClick(null, 0, 0);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsContentActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("aid"));
	}

	@Test
	public void failedLoadsStopTheirSpinnersAndKeepThePage() throws Exception {
		String uid = TestSupport.logIn(RuntimeEnvironment.getApplication(), "13900001212", "pw1212");
		TestSupport.recharge(uid, 11);
		// aids 4 to 14 are eleven products at one share each, matching the 11 coins.
		for (int aid = 4; aid <= 14; aid++)
			call("/home/shop/add_cart", "aid=" + aid + "&uid=" + uid + "&joinNum=1&numberSum=1");
		call("/home/orderpay/pay", "userid=" + uid);
		ViewPager pager = (ViewPager) Robolectric.buildActivity(DuoBaoJiLuActivity.class).setup().get().findViewById(R.id.vPager);
		PullToRefreshListView[] p = new PullToRefreshListView[3];// 全部, 进行中, 已揭晓
		waitUntil(() -> {
			for (int i = 0; i < 3; i++)
				p[i] = (PullToRefreshListView) ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.duobao_listview);
			// Ten rows show on each of the first two pages; the eleventh is left for load-more,
			// which is why 11 is passed below.
			return rows(p[0].getRefreshableView()) == 10 && rows(p[1].getRefreshableView()) == 10;
		});
		RechargeTest.failedLoadMoreThenMore(p[0], 11);
		RechargeTest.failedLoadMoreThenMore(p[1], 11);
		// Nothing is announced here, so the third page gets only the failed pull-down check.
		RechargeTest.failedPullDown(p[2]);
	}

	/**
	 * Header and footer views of the pull-to-refresh list are not records: 10 records with one
	 * footer give getCount 11 and rows 10.
	 */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String text(ListView list, int id) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}
}
