/*
 * Checks that the shares screen, opened with type 1, lists a share posted straight to the server,
 * and that tapping the share opens its web page. The test logs a user in and uploads the share
 * through a server call. It then builds the activity and waits for the list to fill before
 * checking the first row and its click.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.call;
import static com.example.didikuaigou.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.didikuaigou.R;
import com.example.didikuaigou.TestSupport;

/** 发现 → 晒单分享 lists everyone's shares (type 1); a share opens its page. */
@RunWith(RobolectricTestRunner.class)
public class ShaiDanFenXiangActivityTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void sharesListAndOpen() throws Exception {
		String uid = TestSupport.logIn(RuntimeEnvironment.getApplication(), "13900001301", "pw1301");
		// The upload's JSON reply carries the new shareid, and the last assertion expects the
		// opened page URL to end with it.
		String shareid = new JSONObject(call("/home/share/upload",
				"uid=" + uid + "&aid=5&qs=1&suntitle=" + "%E5%BE%88%E5%A5%BD" + "&suncontent=ok")).getString("shareid");

		Intent start = new Intent(RuntimeEnvironment.getApplication(), ShaiDanFenXiangActivity.class).putExtra("type", 1);
		ShaiDanFenXiangActivity a = Robolectric.buildActivity(ShaiDanFenXiangActivity.class, start).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.showList);
		// The list fills from the server asynchronously, so the test polls until it has a row
		// instead of checking right after setup.
		waitUntil(() -> list.getCount() > 0);
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title_tv);
		assertEquals("很好", title.getText().toString());
		// A null view at position 0 with id 0 is enough to run the list's click listener for the
		// first row.
		list.performItemClick(null, 0, 0);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
		// endsWith lets the check ignore the server's host part of the URL.
		assertTrue(it.getStringExtra("web").endsWith("/home/share/sharecon/shareid/" + shareid));
	}
}
