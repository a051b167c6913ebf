/*
 * Follows one period of product 1 on GoodsContentActivity from in progress through a short
 * countdown to announced, buying its shares through the page's popup and paying them with server
 * calls. A second test covers the share-count popup at a cleared count and a failed refresh. Each
 * screen is built from an intent holding the product as "aid" and the period as "id". Because
 * periods persist on the server between tests, the first test sells out any period already started
 * and works on the fresh one.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.call;
import static com.example.didikuaigou.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.TestSupport;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshListView;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshScrollView;

/** The detail page of a period in progress, in countdown and announced. */
@RunWith(RobolectricTestRunner.class)
public class GoodsContentActivityTest {
	private BaseAplication app;

	@Before
	public void setUp() {
		TestSupport.server();
		app = (BaseAplication) RuntimeEnvironment.getApplication();
	}

	private GoodsContentActivity open(String aid, String qs) {
		Intent it = new Intent(app, GoodsContentActivity.class).putExtra("aid", aid).putExtra("id", qs);
		return Robolectric.buildActivity(GoodsContentActivity.class, it).setup().get();
	}

	private static boolean shown(GoodsContentActivity a, int id) {
		// isShown is true only when the view and every parent are visible.
		return a.getWindow().getDecorView().findViewById(id).isShown();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Intent click(GoodsContentActivity a, int id) {
		// Returns the next intent the screen started, or null when the tap started none.
		a.getWindow().getDecorView().findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Adds n shares through the popup of 去夺宝 (buy) or 加入清单 (add). */
	private void buy(final GoodsContentActivity a, int button, String n) throws Exception {
		click(a, button);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) pop.getContentView().findViewById(R.id.nums)).setText(n);
		// The toast count is taken before the commit so the wait ends on a new toast even if its
		// text repeats an earlier one; that toast must be the success message.
		final int toasts = ShadowToast.shownToastCount();
		pop.getContentView().findViewById(R.id.commit).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("添加成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailInProgressCountdownAndAnnounced() throws Exception {
		JSONObject now = new JSONObject(call("/home/shop/index/", "aid=1"));
		if (now.getJSONObject("datamid").getInt("join") > 0) {// another test started this period: sell it out
			String f = TestSupport.logIn(app, "13900000800", "pw800");
			TestSupport.recharge(f, 5);
			call("/home/shop/add_cart", "aid=1&uid=" + f + "&joinNum=5&numberSum=1");
			call("/home/orderpay/pay", "userid=" + f);
			// Product 1 needs 5 shares in all, so a helper user buys five; reading the detail
			// again gives qs for the next, untouched period.
			now = new JSONObject(call("/home/shop/index/", "aid=1"));
		}
		String qs = now.getString("nowPeriods");
		String uid = TestSupport.logIn(app, "13900000801", "pw801");
		// Ten coins cover the 4 and 1 shares bought below.
		TestSupport.recharge(uid, 10);

		// in progress: totals, my (empty) participation, the screens the rows open, the QR dialog
		final GoodsContentActivity a = open("1", qs);
		waitUntil(() -> shown(a, R.id.jinxing));
		View d = a.getWindow().getDecorView();
		assertEquals("总需5人次", text(d, R.id.jinxing_zongxu));
		assertTrue(shown(a, R.id.no_canyu) && shown(a, R.id.layout_jinxing));
		Intent it = click(a, R.id.WangQiJieXiao);
		assertEquals(WangQiJieXiaoActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1", it.getStringExtra("aid"));
		it = click(a, R.id.shaodan_share);
		assertEquals(2, it.getIntExtra("type", 0));
		it = click(a, R.id.GoodsDetail);
		assertTrue(it.getStringExtra("web").endsWith("/home/shop/productContent/aid/1"));
		click(a, R.id.erweima);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.QRCodeUrl).isShown());
		ShadowDialog.getLatestDialog().dismiss();

		// 加入清单 stays and counts the badge; 去夺宝 adds and jumps to the cart tab
		buy(a, R.id.content_addlist, "4");
		// Adding stays on the page, and the badge counts cart rows, not shares: four shares give
		// "1".
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals("1", text(d, R.id.qingdan_num));
		// This share with the earlier 4 makes all 5 of the period, paid below.
		buy(a, R.id.content_toduobap, "1");
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Besides jumping to MainActivity, this buy sets the app's flag to open the cart tab.
		assertTrue(app.isIsToCar());

		// paying the last share starts the countdown
		TestSupport.server().setCountdownSeconds(4);
		call("/home/orderpay/pay", "userid=" + uid);
		TestSupport.server().setCountdownSeconds(180);
		final GoodsContentActivity b = open("1", qs);
		waitUntil(() -> shown(b, R.id.daojishi));
		d = b.getWindow().getDecorView();
		assertTrue(shown(b, R.id.layout_jiexiao) && shown(b, R.id.see_more));
		// The page now points to the next period as running: with qs "7" it reads 第8期.
		assertEquals("第" + (Integer.parseInt(qs) + 1) + "期正在火热进行中...", text(d, R.id.qishu));
		// 5 is this user's 4 + 1 shares.
		assertEquals("5", text(d, R.id.canyu_num));
		// 往期揭晓 lists the counting-down period; tapping it opens that period
		WangQiJieXiaoActivity w = Robolectric.buildActivity(WangQiJieXiaoActivity.class, click(b, R.id.WangQiJieXiao)).setup().get();
		final ListView rows = ((PullToRefreshListView) w.findViewById(R.id.jiexiao_list)).getRefreshableView();
		// The list is ready once it holds more than its footer views.
		waitUntil(() -> rows.getCount() > rows.getFooterViewsCount());
		assertEquals("第" + qs + "期", text(rows.getAdapter().getView(0, null, rows), R.id.new_jiexiao_qishu_tv));
		rows.performItemClick(null, 0, 0);
		it = shadowOf(w).getNextStartedActivity();
		assertEquals("1", it.getStringExtra("aid"));
		assertEquals(qs, it.getStringExtra("id"));
		// pulling down empties the list at once; a failed pull ends its spinner, so the next one reloads
		PullToRefreshListView pull = (PullToRefreshListView) w.findViewById(R.id.jiexiao_list);
		TestSupport.networkDown();
		pull.doPullRefreshing(false, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Right after the pull and one idle of the main looper the list holds only footers: its
		// rows are dropped before the request fails.
		assertEquals(rows.getFooterViewsCount(), rows.getCount());
		waitUntil(() -> "请检查您的网络连接。。".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.server();
		// With the server back, this second pull must refill the list.
		pull.doPullRefreshing(false, 0);
		waitUntil(() -> rows.getCount() > rows.getFooterViewsCount());

		// the countdown ends and the page reloads announced, with the winner (me) and the lucky code
		Thread.sleep(4100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil(() -> shown(b, R.id.jiaoxiao));
		assertEquals(app.getUser_name(), text(d, R.id.huojiangzhe));
		// The five shares got codes 10000001 to 10000005, so the winning code is one of them.
		assertTrue(text(d, R.id.luck_num).trim().matches("1000000[1-5]"));
		it = click(b, R.id.see_more);
		assertEquals(ZhongJiangHaoMaActivity.class.getName(), it.getComponent().getClassName());
		ZhongJiangHaoMaActivity z = Robolectric.buildActivity(ZhongJiangHaoMaActivity.class, it).setup().get();
		// see_more opens this user's codes for the period, with the count of 5.
		assertEquals("10000001 10000002 10000003 10000004 10000005", text(z.getWindow().getDecorView(), R.id.goodsNum));
		assertEquals("参与了5人次,以下是您的所有夺宝号码:", text(z.getWindow().getDecorView(), R.id.goodstitle));
		it = click(b, R.id.jisuanxiangqing1);
		assertTrue(it.getStringExtra("web").endsWith("/home/shop/winnernum/aid/1/qs/" + qs));
		it = click(b, R.id.content_qianwang);
		// content_qianwang goes to the next period, qs + 1.
		assertEquals(String.valueOf(Integer.parseInt(qs) + 1), it.getStringExtra("id"));
	}

	@Test
	public void clearedCountAndFailedRefresh() throws Exception {
		TestSupport.logIn(app, "13900000802", "pw802");
		String qs = new JSONObject(call("/home/shop/index/", "aid=3")).getString("nowPeriods");
		final GoodsContentActivity a = open("3", qs);// 起购10
		View d = a.getWindow().getDecorView();
		waitUntil(() -> text(d, R.id.tv_jieshao).length() > 0);
		// a cleared count: + gives the minimum; committing it is refused
		click(a, R.id.content_addlist);
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		EditText nums = (EditText) pop.findViewById(R.id.nums);
		nums.setText("");
		pop.findViewById(R.id.num_add).performClick();
		// On an empty field + gives the minimum of 10, not 1.
		assertEquals("10", nums.getText().toString());
		nums.setText("");
		final int toasts = ShadowToast.shownToastCount();
		pop.findViewById(R.id.commit).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		// An empty field is refused at commit with a toast instead of adding.
		assertEquals("添加失败，参与人次无效", ShadowToast.getTextOfLatestToast());
		// a pull refresh without network ends
		TestSupport.networkDown();
		final PullToRefreshScrollView p = (PullToRefreshScrollView) a.findViewById(R.id.MainGridViewScroll);
		p.doPullRefreshing(false, 0);
		// The header's time text is filled once the refresh ends, so a non-empty text shows the
		// offline pull finished.
		waitUntil(() -> text(p, R.id.pull_to_refresh_header_time).length() > 0);
	}
}
