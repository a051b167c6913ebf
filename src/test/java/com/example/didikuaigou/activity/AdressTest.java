/*
 * Walks one address through its life for a logged-in user: reached from the personal settings
 * screen, added, edited and deleted, with the final state checked on the server. Robolectric does
 * not launch the activities an app starts, so each next screen is built from the intent the
 * previous one started. List rows are read by asking the adapter for a fresh view, which works
 * whether or not the row has been laid out.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.didikuaigou.R;

@RunWith(RobolectricTestRunner.class)
public class AdressTest {

	@Before
	public void setUp() {
		server();
	}

	private static String row(ListView lv, int pos, int id) {
		// A null convertView makes the adapter build the row anew from its data at pos.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void addEditAndDeleteAnAddress() throws Exception {
		logIn(RuntimeEnvironment.getApplication(), "13600000071", "pw71");
		Activity set = Robolectric.buildActivity(PersonalSettingActivity.class,
				PersonalSettingTest.tap(PersonalSettingTest.woDe().get(), R.id.btn_show_zhanghao)).setup().get();
		ActivityController<SetAdressActivity> ctl = Robolectric.buildActivity(SetAdressActivity.class,
				PersonalSettingTest.tap(set, R.id.set_adress_layout)).setup();
		final ListView lv = (ListView) ctl.get().findViewById(R.id.adress_listview);
		// settle(300) gives the first list load time before the add is tapped.
		settle(300);

		// 添加
		ctl.get().findViewById(R.id.add_textview).performClick();
		final Activity add = Robolectric.buildActivity(AddAdressActivity.class,
				shadowOf(ctl.get()).getNextStartedActivity()).setup().get();
		type(add, R.id.add_user, "张三");
		type(add, R.id.add_tel, "13600000072");
		type(add, R.id.add_adress, "广东省 深圳市 南山区");
		type(add, R.id.add_detail, "科技路1号");
		add.findViewById(R.id.yes_textview).performClick();
		waitUntil(() -> add.isFinishing());
		// The list is checked only after the list screen goes through pause and resume, where it
		// shows the new row.
		ctl.pause().resume();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("张三", row(lv, 0, R.id.user_name));
		// Region and detail are joined without the spaces: "广东省 深圳市 南山区" and "科技路1号" read as one
		// run.
		assertEquals("广东省深圳市南山区科技路1号", row(lv, 0, R.id.user_adress));

		// 地址详情：显示并修改
		lv.performItemClick(null, 0, 0);
		Intent it = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals("地址详情", it.getStringExtra("title"));
		final Activity edit = Robolectric.buildActivity(AddAdressActivity.class, it).setup().get();
		assertEquals("地址详情", ((TextView) edit.findViewById(R.id.title_textview)).getText().toString());
		final EditText region = (EditText) edit.findViewById(R.id.add_adress);
		// The edit form fills the region after it opens, so the wait is on that text before the
		// detail is changed.
		waitUntil(() -> region.getText().toString().equals("广东省 深圳市 南山区"));
		type(edit, R.id.add_detail, "科技路2号");
		edit.findViewById(R.id.yes_textview).performClick();
		waitUntil(() -> edit.isFinishing());
		// A new list screen with "get" false is built rather than resuming the old one, and its
		// list is awaited because it loads after setup.
		ctl = Robolectric.buildActivity(SetAdressActivity.class, new Intent().putExtra("get", false)).setup();
		final ListView lv2 = (ListView) ctl.get().findViewById(R.id.adress_listview);
		waitUntil(() -> lv2.getAdapter().getCount() == 1);
		assertEquals("广东省深圳市南山区科技路2号", row(lv2, 0, R.id.user_adress));

		// 长按删除
		lv2.getOnItemLongClickListener().onItemLongClick(lv2, null, 0, 0);
		// The long press must show the delete confirmation; its positive button does the delete.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确认删除吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> lv2.getAdapter().getCount() == 0);
		// Besides the empty list, the server's address list for this uid must be an empty array.
		assertTrue(call("/home/user/getAddressList/uid/" + ((com.example.didikuaigou.BaseAplication) RuntimeEnvironment
				.getApplication()).getUid(), null).contains("\"addresslist\":[]"));
	}
}
