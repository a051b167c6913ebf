/*
 * Drives the start screens and MainActivity's five tab fragments as a user would, checking each
 * screen against the test server's own answers for the same routes. Native graphics mode gives
 * real layout sizes, which assertOnScreen needs to tell whether the side menu pushed a view aside.
 * Most tests begin with startMain, which waits for the home grid's first ten products. Helpers
 * read rows (texts, cell), fetch expected titles (titles) and set up server state such as sold-out
 * periods (sellOut) and cart rows (cart). Started screens are checked by their intent through
 * next(), and built by hand where a test goes on into them.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.call;
import static com.example.didikuaigou.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.TestSupport;
import com.example.didikuaigou.view.pulltorefresh.PullToRefreshScrollView;

import mining.app.zxing.MipcaActivityCapture;

/** Start and main screen: guide, tabs, home, side menu, search, cart button, scan, draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	/**
	 * JUnit makes a new instance for each test, so app is the application of that test's run.
	 */
	private final BaseAplication app = (BaseAplication) RuntimeEnvironment.getApplication();
	/**
	 * Set by startMain; tests that never call it leave ctl and main null, and tearDown then skips
	 * its step.
	 */
	private ActivityController<MainActivity> ctl;
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@After
	public void tearDown() {
		// 最新揭晓的倒计时线程一直空转，隐藏时才停
		if (main != null)
			main.getFragmentManager().findFragmentById(R.id.zuixin_fragment).onHiddenChanged(true);
	}

	private void startMain() throws Exception {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		main = ctl.get();
		// The home grid counts as loaded once it holds the first page of 10 products.
		waitUntil(() -> grid(R.id.duobao_gridview).getAdapter().getCount() == 10);
	}

	private AdapterView<?> grid(int id) {
		return (AdapterView<?>) main.findViewById(id);
	}

	private TextView text(int id) {
		return (TextView) main.findViewById(id);
	}

	private View cell(int listId, int pos, int id) {
		// getChildAt counts laid-out children only, so pos is a position among the rows on screen.
		return ((ViewGroup) main.findViewById(listId)).getChildAt(pos).findViewById(id);
	}

	/** The texts of a list's rows, in order. */
	private static List<String> texts(AdapterView<?> list, int id) {
		// Each row's view is made fresh from the adapter, so rows off screen count too.
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return l;
	}

	private static List<String> titles(String route, String body) throws Exception {
		// The server's "data" titles in order, which the screen's list must equal.
		JSONArray rows = new JSONObject(call(route, body)).getJSONArray("data");
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++)
			l.add(rows.getJSONObject(i).getString("title"));
		return l;
	}

	/** The view lies whole within the window, not pushed aside by the side menu. */
	private void assertOnScreen(int id) throws Exception {
		// Waits 500 ms for the menu to settle; the view must then be shown and lie between x 0 and
		// the decor's width, so a view slid aside by the menu fails.
		TestSupport.settle(500);
		View v = main.findViewById(id);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		assertTrue(v.isShown() && xy[0] >= 0 && xy[0] + v.getWidth() <= main.getWindow().getDecorView().getWidth());
	}

	private static String next(Activity a) {
		Intent it = shadowOf(a).getNextStartedActivity();
		// null when nothing was started, so a missing start fails the equality check.
		return it == null ? null : it.getComponent().getClassName();
	}

	/** Lifts the finger at the end of a pull-to-refresh scroll view, as a user flinging down. */
	private void scrollToEnd(int id) {
		ScrollView sv = ((PullToRefreshScrollView) main.findViewById(id)).getRefreshableView();
		// Scrolls to the child's full height, the bottom, then sends a lone ACTION_UP as the
		// finger lifting; 500 ms of main-looper time lets the load start.
		sv.scrollTo(0, sv.getChildAt(0).getHeight());
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Sells out the open period of product aid to the user (uid); returns that period. */
	private static String sellOut(String uid, int aid, int cat) throws Exception {
		// Finds the product in its category's listing, recharges the user exactly the shares left,
		// adds them to the cart for that period and pays, so the period is full: all 5 with join 2
		// leaves 3. A product missing from the category fails with an AssertionError.
		JSONArray rows = new JSONObject(call("/home/menu/listmenu", "colum_id=" + cat)).getJSONArray("data");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject p = rows.getJSONObject(i);
			if (p.getInt("aid") == aid) {
				int left = p.getInt("all") - p.getInt("join");
				TestSupport.recharge(uid, left);
				call("/home/shop/add_cart", "aid=" + aid + "&uid=" + uid + "&numberID=" + p.getString("id")
						+ "&numberSum=1&joinNum=" + left);
				call("/home/orderpay/pay", "userid=" + uid);
				return p.getString("id");
			}
		}
		throw new AssertionError("no product " + aid);
	}

	private static List<String> cart(String uid) throws Exception {
		// The route returns an array of arrays; all record ids are flattened into one list, so its
		// size counts cart rows.
		JSONArray all = new JSONArray(call("/home/list/index", "userid=" + uid));
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < all.length(); i++)
			for (int j = 0; j < all.getJSONArray(i).length(); j++)
				ids.add(all.getJSONArray(i).getJSONObject(j).getString("recordid"));
		return ids;
	}

	@Test
	public void firstStartShowsTheGuideLaterStartsOpenMain() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The first WelcomeActivity opens the guide and finishes.
		assertEquals(GuidedActivity.class.getName(), next(welcome));
		assertTrue(welcome.isFinishing());
		GuidedActivity guide = Robolectric.buildActivity(GuidedActivity.class).setup().get();
		// guide_goon moves the pager to page 1; guide_next then opens main.
		guide.findViewById(R.id.guide_goon).performClick();
		assertEquals(1, ((ViewPager) guide.findViewById(R.id.guide_pager)).getCurrentItem());
		guide.findViewById(R.id.guide_next).performClick();
		assertEquals(MainActivity.class.getName(), next(guide));
		// A second WelcomeActivity goes straight to main, so the guide shows only on the first
		// start.
		assertEquals(MainActivity.class.getName(), next(Robolectric.buildActivity(WelcomeActivity.class).setup().get()));
	}

	@Test
	public void tabsSwitchFragmentsCartNeedsLogin() throws Exception {
		startMain();
		// all lists the fragment ids in tab order; each pair in tabs is a tab image and the index
		// in all that must be the only fragment shown. The cart tab is left out and checked after
		// the loop.
		int[] all = { R.id.duobao_fragment, R.id.zuixin_fragment, R.id.faxian_fragment, R.id.qingdan_fragment, R.id.wode_fragment };
		int[][] tabs = { { R.id.tab_zuixin_img, 1 }, { R.id.tab_faxian_img, 2 }, { R.id.tab_wode_img, 4 }, { R.id.tab_duobao_img, 0 } };
		for (int[] tab : tabs) {
			main.findViewById(tab[0]).performClick();
			main.getFragmentManager().executePendingTransactions();
			for (int i = 0; i < all.length; i++)
				assertEquals(i != tab[1], main.getFragmentManager().findFragmentById(all[i]).isHidden());
			assertTrue(main.findViewById(tab[0]).isSelected());
			assertOnScreen(all[tab[1]]);
		}
		// Logged out, the cart tab opens LoginActivity and leaves the cart fragment hidden.
		main.findViewById(R.id.tab_qingdan_layout).performClick();
		assertEquals(LoginActivity.class.getName(), next(main));
		main.getFragmentManager().executePendingTransactions();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.qingdan_fragment).isHidden());
	}

	@Test
	public void homeShowsBannersTickerGoodsSortsAndPages() throws Exception {
		// With no countdown, selling out product 2 announces it at once, so the winner ticker has
		// a row.
		TestSupport.server().setCountdownSeconds(0);
		sellOut(TestSupport.logIn(app, "13900000003", "pw3"), 2, 1);
		// Logging back out means the home screen is checked as a guest.
		app.setLogin(false);
		startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.adv_pager);
		waitUntil(() -> pager.getAdapter().getCount() == 3);
		// A down and an up at the same point make a tap on the current banner; it must open
		// WebActivity with that ad's link.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(new JSONArray(call("/home/ad/", null)).getJSONObject(pager.getCurrentItem()).getString("link"),
				web.getStringExtra("web"));
		waitUntil(() -> grid(R.id.guanggao).getAdapter().getCount() > 0);
		assertTrue(texts(grid(R.id.guanggao), R.id.content).get(0).matches("恭喜.+在.+夺得.+"));
		// Pairs of sort button and orderBy code; orderby_zongxu appears twice, so its second tap
		// must switch from order 4 to order 5.
		int[][] sorts = { { R.id.orderby_shengyu, 2 }, { R.id.orderby_zuixin, 3 }, { R.id.orderby_zongxu, 4 },
				{ R.id.orderby_zongxu, 5 }, { R.id.orderby_renqi, 1 } };
		for (int[] sort : sorts) {
			List<String> want = titles("/home/menu/all/orderBy/" + sort[1], null);
			main.findViewById(sort[0]).performClick();
			waitUntil(() -> texts(grid(R.id.duobao_gridview), R.id.goods_title).equals(want));
		}
		// Each scroll to the end loads the next page, 10 to 20, then 20 to 25; the third scroll
		// finds no more and shows the bottom toast, so the listing has 25 products.
		for (int size : new int[] { 20, 25 }) {
			scrollToEnd(R.id.layout);
			waitUntil(() -> grid(R.id.duobao_gridview).getAdapter().getCount() == size);
		}
		scrollToEnd(R.id.layout);
		assertEquals("已经到底了哦~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sideMenuCategoriesShowTheirGoods() throws Exception {
		startMain();
		AdapterView<?> menu = grid(R.id.listview);
		waitUntil(() -> menu.getAdapter().getCount() == 4);
		assertEquals("全部商品", text(R.id.tv_All).getText().toString());
		main.findViewById(R.id.titlebar_img).performClick();
		// Menu row 1 is the category with colum_id 2; its title shows and the list below must
		// equal the server's listing for it.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		assertEquals("电脑办公", text(R.id.type_title).getText().toString());
		assertTrue(text(R.id.type_title).isShown());
		List<String> want = titles("/home/menu/listmenu", "colum_id=2");
		waitUntil(() -> texts(grid(R.id.zhuanqu_listView), R.id.jieshao_tv).equals(want));
		assertTrue(grid(R.id.zhuanqu_listView).isShown());
		// all_goods switches back to the home grid and its title.
		main.findViewById(R.id.all_goods).performClick();
		assertTrue(main.findViewById(R.id.type_title1).isShown() && !text(R.id.type_title).isShown());
		assertTrue(grid(R.id.duobao_gridview).isShown());
		// 断网时加载框也关掉
		TestSupport.networkDown();
		// With the network down, the category tap must show the network toast and close its
		// loading dialog.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		waitUntil(() -> "请检查您的网络连接。。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void searchShowsResultsOnHome() throws Exception {
		startMain();
		main.findViewById(R.id.titlebar_img).performClick();
		main.findViewById(R.id.pop_search).performClick();
		assertEquals(PopupSearchActivity.class.getName(), next(main));
		// Main is paused while the search screen is in front and resumed once it finishes, as the
		// system would do.
		ctl.pause();
		PopupSearchActivity search = Robolectric.buildActivity(PopupSearchActivity.class).setup().get();
		TextView ok = (TextView) search.findViewById(R.id.cancel_tv);
		((EditText) search.findViewById(R.id.title_textview)).setText("没有的东西");
		// With text typed, cancel_tv reads as the confirm button.
		assertEquals("确定", ok.getText().toString());
		ok.performClick();
		waitUntil(() -> "没有搜索到该类商品".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) search.findViewById(R.id.title_textview)).setText("小米");
		ok.performClick();
		waitUntil(() -> search.isFinishing());
		assertEquals(MainActivity.class.getName(), next(search));
		ctl.resume();
		assertEquals("小米", text(R.id.type_title).getText().toString());
		// The results must equal the server's keyword search for the same word, URL-encoded as
		// UTF-8.
		assertEquals(titles("/home/menu/keymenu", "key=" + URLEncoder.encode("小米", "UTF-8")), texts(grid(R.id.zhuanqu_listView), R.id.jieshao_tv));
		assertOnScreen(R.id.zhuanqu_listView);
	}

	@Test
	public void addToCartFromGridAndCategory() throws Exception {
		startMain();
		cell(R.id.duobao_gridview, 0, R.id.add_list).performClick();
		// Logged out, the add button toasts and opens LoginActivity.
		assertEquals("请先登录。", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), next(main));
		String uid = TestSupport.logIn(app, "13900000006", "pw6");
		// After logging in, pause and resume plus a second of settling let the home fragment pick
		// up the login before the button is tried again.
		ctl.pause().resume();
		TestSupport.settle(1000);
		cell(R.id.duobao_gridview, 0, R.id.add_list).performClick();
		assertEquals("添加成功!", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> cart(uid).size() == 1);
		String one = new JSONArray(call("/home/list/index", "userid=" + uid)).getJSONArray(0).getJSONObject(0).getString("joinsum");
		// 同一商品再加一次：仍是一行，人次相加
		cell(R.id.duobao_gridview, 0, R.id.add_list).performClick();
		// Adding the same product again keeps one cart row and doubles its shares: a row at "1"
		// must reach "2", and the badge stays "1".
		waitUntil(() -> call("/home/list/index", "userid=" + uid).contains("\"joinsum\":\"" + 2 * Integer.parseInt(one) + "\""));
		assertEquals(1, cart(uid).size());
		assertEquals("1", text(R.id.qingdan_num).getText().toString());
		assertTrue(text(R.id.qingdan_num).isShown());
		AdapterView<?> menu = grid(R.id.listview);
		waitUntil(() -> menu.getAdapter().getCount() == 4);
		// A product from the third category adds a second row, and the badge reads "2".
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		waitUntil(() -> ((ViewGroup) grid(R.id.zhuanqu_listView)).getChildCount() > 0);
		cell(R.id.zhuanqu_listView, 0, R.id.zhuanqu_car).performClick();
		waitUntil(() -> cart(uid).size() == 2);
		assertEquals("2", text(R.id.qingdan_num).getText().toString());
		// 清单清空后再加同一商品，角标重新计数
		call("/home/list/deleteRecord/", "recordid=" + String.join(",", cart(uid)));
		ctl.pause().resume();
		waitUntil(() -> !text(R.id.qingdan_num).isShown());
		main.findViewById(R.id.tab_duobao_img).performClick();
		waitUntil(() -> grid(R.id.duobao_gridview).getAdapter().getCount() == 10);
		cell(R.id.duobao_gridview, 0, R.id.add_list).performClick();
		// The badge is checked right after the tap, before the server is seen to hold the row.
		assertEquals("1", text(R.id.qingdan_num).getText().toString());
		waitUntil(() -> cart(uid).size() == 1);
	}

	@Test
	public void scanOpensThePeriodOfTheCode() throws Exception {
		startMain();
		JSONObject detail = new JSONObject(call("/home/shop/index/", "aid=5"));
		// The QR image of product 5 is saved into the cache so the scan can be fed a real image
		// file.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		try (InputStream in = new URL(detail.getString("QRCodeUrl")).openStream(); FileOutputStream out = new FileOutputStream(png)) {
			in.transferTo(out);
		}
		main.findViewById(R.id.saoyisao).performClick();
		// The scan button starts MipcaActivityCapture for a result.
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
		// The capture screen is answered as if the image picker returned this file, and it must
		// then set RESULT_OK.
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Its result intent is handed back to main, which must open GoodsContentActivity for
		// product 5 and its current period.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(GoodsContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("5", open.getStringExtra("aid"));
		assertEquals(detail.getString("nowPeriods"), open.getStringExtra("id"));
	}

	@Test
	public void lastShareStartsTheCountdownThenTheWinnerShows() throws Exception {
		String uid = TestSupport.logIn(app, "13900000011", "pw11");
		startMain();
		// Five seconds of countdown for the sell-out below.
		TestSupport.server().setCountdownSeconds(5);
		String qs = sellOut(uid, 1, 1);
		main.findViewById(R.id.tab_zuixin_img).performClick();
		// The first row is ready when its timer reads as two-digit hours, minutes and seconds.
		waitUntil(() -> grid(R.id.news_gridview).getAdapter().getCount() > 0
				&& ((TextView) cell(R.id.news_gridview, 0, R.id.timer)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("小米手环2", ((TextView) cell(R.id.news_gridview, 0, R.id.goods_title)).getText().toString());
		// 翻到底后倒计时仍在走
		scrollToEnd(R.id.MainGridViewScroll);
		assertEquals("已经到底了哦~", ShadowToast.getTextOfLatestToast());
		// A timer text that changes within 300 ms shows the countdown still runs after the scroll.
		String before = ((TextView) cell(R.id.news_gridview, 0, R.id.timer)).getText().toString();
		TestSupport.settle(300);
		assertTrue(!before.equals(((TextView) cell(R.id.news_gridview, 0, R.id.timer)).getText().toString()));
		// Once the countdown ends the row shows the announced layout with this user, named by
		// phone, as winner.
		waitUntil(() -> cell(R.id.news_gridview, 0, R.id.jiexiao_ed_layout).isShown()
				&& ((TextView) cell(R.id.news_gridview, 0, R.id.winner_name)).getText().toString().equals("13900000011"));
		TestSupport.server().setCountdownSeconds(180);
		main.findViewById(R.id.tab_duobao_img).performClick();
		// Back on home, the win dialog shows the period number in brackets.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog win = ShadowDialog.getLatestDialog();
		assertEquals("[第" + qs + "期]", ((TextView) win.findViewById(R.id.award_qs)).getText().toString());
		// Cancelling marks the win on the server as status "0", and a later visit to home must
		// show no new dialog: the latest dialog stays this one.
		win.findViewById(R.id.cancel).performClick();
		waitUntil(() -> new JSONObject(call("/home/jisuan/push_winner/userid/" + uid, null)).getString("status").equals("0"));
		main.findViewById(R.id.tab_duobao_img).performClick();
		TestSupport.settle(1500);
		assertEquals(win, ShadowDialog.getLatestDialog());

		// 最新揭晓: a failed pull-down ends its spinner, so the next one loads the new countdowns
		main.findViewById(R.id.tab_zuixin_img).performClick();
		AdapterView<?> news = grid(R.id.news_gridview);
		waitUntil(() -> news.getAdapter().getCount() > 0);
		// A failed pull first; then eleven sell-outs of product 13 at 3 seconds each, and the next
		// pull must load a first page of 10 whose tenth row ends up announced.
		offline(() -> ((PullToRefreshScrollView) main.findViewById(R.id.MainGridViewScroll)).doPullRefreshing(false, 0));
		TestSupport.server().setCountdownSeconds(3);
		for (int i = 0; i < 11; i++)
			sellOut(uid, 13, 2);
		((PullToRefreshScrollView) main.findViewById(R.id.MainGridViewScroll)).doPullRefreshing(false, 0);
		waitUntil(() -> news.getAdapter().getCount() == 10);
		waitUntil(() -> cell(R.id.news_gridview, 9, R.id.jiexiao_ed_layout).isShown());
		// page 2 after a failed try, and its countdown runs though page 1's have all ended
		TestSupport.server().setCountdownSeconds(20);
		for (int i = 0; i < 11; i++)
			sellOut(uid, 15, 2);
		offline(() -> scrollToEnd(R.id.MainGridViewScroll));
		scrollToEnd(R.id.MainGridViewScroll);
		waitUntil(() -> news.getChildCount() == 20);
		TextView timer = (TextView) cell(R.id.news_gridview, 10, R.id.timer);
		before = timer.getText().toString();
		TestSupport.settle(300);
		assertTrue(!before.equals(timer.getText().toString()));
		TestSupport.server().setCountdownSeconds(180);
	}

	/** Does the step with the network down and waits for the app's network error toast. */
	private void offline(Runnable step) throws Exception {
		// Counts toasts before going offline so the wait ends on the toast this step causes;
		// TestSupport.server() at the end is what the tests use to bring the network back.
		int toasts = ShadowToast.shownToastCount();
		TestSupport.networkDown();
		step.run();
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("请检查您的网络连接。。", ShadowToast.getTextOfLatestToast());
		TestSupport.server();
	}

	@Test
	public void cartStepsTypedCountsDeleteAndSubmit() throws Exception {
		String uid = TestSupport.logIn(app, "13900000009", "pw9");
		// Product 3 at 10 shares and product 5 at 1 share, 11 coins in all.
		call("/home/shop/add_cart", "aid=3&uid=" + uid + "&numberSum=1&joinNum=10");
		call("/home/shop/add_cart", "aid=5&uid=" + uid + "&numberSum=1&joinNum=1");
		startMain();
		main.findViewById(R.id.tab_qingdan_layout).performClick();
		waitUntil(() -> ((ViewGroup) main.findViewById(R.id.list)).getChildCount() == 2);
		assertEquals("共参与2件商品", text(R.id.car_num).getText().toString());
		// Each triple is row, button and expected total; row 0 steps by 10, so + takes 11 to 21
		// and − brings it back, while row 1 steps by 1.
		int[][] clicks = { { 0, R.id.item_add, 21 }, { 0, R.id.item_reduce, 11 }, { 1, R.id.item_add, 12 }, { 1, R.id.item_reduce, 11 } };
		for (int[] c : clicks) {
			cell(R.id.list, c[0], c[1]).performClick();
			assertEquals("共计：" + c[2] + "夺宝币", text(R.id.car_price).getText().toString());
		}
		EditText count = (EditText) cell(R.id.list, 1, R.id.item_nums);
		// Each triple is typed text, text after Done and total: 5 gives 15 and 3 gives 13, while 0
		// and empty are refused and keep 3, the 0 with a toast.
		for (String[] typed : new String[][] { { "5", "5", "15" }, { "3", "3", "13" }, { "0", "3", "13" }, { "", "3", "13" } }) {
			count.performClick();
			count.setText(typed[0]);
			count.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertEquals(typed[1], count.getText().toString());
			assertEquals("共计：" + typed[2] + "夺宝币", text(R.id.car_price).getText().toString());
		}
		assertEquals("数量不能为0", ShadowToast.getTextOfLatestToast());
		count.setText("");// 清空后加一
		cell(R.id.list, 1, R.id.item_add).performClick();
		// + on the cleared field counts from the last accepted 3, giving 4 and a total of 14; the
		// server row then reaches joinsum 4.
		assertEquals("共计：14夺宝币", text(R.id.car_price).getText().toString());
		waitUntil(() -> call("/home/list/index", "userid=" + uid).contains("\"joinsum\":\"4\""));
		// In edit mode a row tap selects it; deleting leaves one cart row, and commit opens
		// PayActivity.
		main.findViewById(R.id.car_bianji).performClick();
		AdapterView<?> list = grid(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		main.findViewById(R.id.final_delete).performClick();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && cart(uid).size() == 1);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		main.findViewById(R.id.final_commit).performClick();
		assertEquals(PayActivity.class.getName(), next(main));
	}

	@Test
	public void wodeAndFaxianRowsOpenTheirScreens() throws Exception {
		startMain();
		main.findViewById(R.id.tab_faxian_img).performClick();
		main.findViewById(R.id.shaidan).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(ShaiDanFenXiangActivity.class.getName(), share.getComponent().getClassName());
		// The share screen from this tab gets type 1, where the detail page's share row gives 2.
		assertEquals(1, share.getIntExtra("type", 0));
		main.findViewById(R.id.tab_wode_img).performClick();
		// Logged out, every one of these rows must open LoginActivity.
		int[] rows = { R.id.btn_denglu, R.id.alert_img, R.id.tv_duobao, R.id.tv_duoqi, R.id.tv_zhongjiang, R.id.tv_chongzhijilu, R.id.tv_qingdan };
		for (int row : rows) {
			main.findViewById(row).performClick();
			assertEquals(LoginActivity.class.getName(), next(main));
		}
		main.findViewById(R.id.setting_img).performClick();
		assertEquals(SettingActivity.class.getName(), next(main));
		TestSupport.logIn(app, "13900000012", "pw12");
		ctl.pause().resume();
		// After login and resume the login button is gone, and the account shows the phone and a
		// zero balance.
		assertTrue(!main.findViewById(R.id.btn_denglu).isShown());
		assertEquals("13900000012", text(R.id.btn_show_zhanghao).getText().toString());
		assertEquals("余额：0夺宝币", text(R.id.btn_show_balance).getText().toString());
		main.findViewById(R.id.tv_duobao).performClick();
		assertEquals(DuoBaoJiLuActivity.class.getName(), next(main));
		// Logged in, tv_qingdan switches to the cart fragment instead of opening login.
		main.findViewById(R.id.tv_qingdan).performClick();
		main.getFragmentManager().executePendingTransactions();
		assertTrue(!main.getFragmentManager().findFragmentById(R.id.qingdan_fragment).isHidden());
	}
}
