/*
 * Drives the screen for posting a share through its photo chooser and submit flow. A content
 * provider registered under the MediaStore authority answers call() with a file Uri for the path
 * it is given, and jpeg writes real image files for the gallery and camera results to point at.
 * choose opens a slot's chooser dialog and returns the intent the screen started for a result, and
 * the tests answer that intent with receiveResult. The first test posts a share and reads it back
 * from the server. The second checks that a camera result still lands after the activity is
 * recreated.
 */
package com.example.didikuaigou.activity;

import static com.example.didikuaigou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.didikuaigou.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ToShaiDanTest {

	/** The system's media scanner, which turns the camera's file Uri into a media Uri (targetSdk < 30). */
	public static class MediaScanner extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Whatever the method name, the reply's EXTRA_STREAM is a file Uri built from arg, so
			// the media path given becomes a plain file Uri; the provider's other methods return
			// empty answers.
			android.os.Bundle b = new android.os.Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
	}

	@Before
	public void setUp() {
		server();
		// Registers the provider under MediaStore.AUTHORITY, so media-store calls the screen makes
		// while handling a camera result reach MediaScanner.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
	}

	private static void jpeg(File f) throws Exception {
		// Writes a 400x300 solid blue bitmap as a JPEG at quality 90; the file has to exist before
		// the result naming it is delivered.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Taps the photo slot and picks the given row of the chooser dialog. */
	private static Intent choose(Activity a, int slot, int row) {
		a.findViewById(slot).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(row).performClick();
		// Picking a row must close the chooser dialog.
		assertFalse(d.isShowing());
		// Returns the intent the screen started for a result, so the caller can feed a result back
		// for that same request.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void postShareWithGalleryAndCameraPhotos() throws Exception {
		logIn(RuntimeEnvironment.getApplication(), "13600000081", "pw81");
		final Activity a = Robolectric.buildActivity(ToShaiDanActivity.class,
				new Intent().putExtra("aid", "2").putExtra("qs", "1")).setup().get();
		EditText content = (EditText) a.findViewById(R.id.content);
		content.setText("还差几个字");
		// For this short text the counter reads 10.
		assertEquals("10", ((TextView) a.findViewById(R.id.zishu_num)).getText().toString());
		a.findViewById(R.id.commit).performClick();
		// Submitting while the content is too short and there are no photos must leave the screen
		// open.
		assertFalse(a.isFinishing());

		// 相册
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/mine.jpg");
		picked.getParentFile().mkdirs();
		jpeg(picked);
		Intent gallery = choose(a, R.id.img1, R.id.header_textView_gallary);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery answers with a file Uri of the picked JPEG, and the first slot must then
		// hold a drawable.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertNotNull(((ImageView) a.findViewById(R.id.img1)).getDrawable());
		// 相机
		Intent camera = choose(a, R.id.img2, R.id.header_textView_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent's EXTRA_OUTPUT names the file the screen expects. The test writes the
		// JPEG there and returns RESULT_OK with null data, as a camera does when it saves to the
		// given output.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);

		((EditText) a.findViewById(R.id.title)).setText("运气真好");
		content.setText("第一次中奖，手环很好用，推荐大家参与！");
		// With the longer text the counter hint is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.zishu_tv).getVisibility());
		a.findViewById(R.id.commit).performClick();
		// The post runs asynchronously, so the test waits for the screen to finish.
		waitUntil(() -> a.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(picked.exists());
		// The picked original must survive, while no 0temp.jpg may remain in external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "0temp.jpg").exists());

		JSONObject share = new JSONObject(call("/home/share/index/aid/2", null)).getJSONArray("data").getJSONObject(0);
		assertEquals("运气真好", share.getString("title"));
		String page = call("/home/share/sharecon/shareid/" + share.getString("shareid"), null);
		// split on "<img " gives one more part than there are tags: "a<img b<img c" gives 3 parts,
		// so 3 - 1 = 2 means exactly two images on the page.
		assertEquals(2, page.split("<img ").length - 1);
		java.io.InputStream img = new java.net.URL(share.getString("imageurl")).openStream();
		// The share's imageurl must be downloadable and return at least one byte.
		assertTrue(img.read(new byte[64]) > 0);
		img.close();
	}

	@Test
	public void cameraPhotoAfterTheScreenIsRecreated() throws Exception {
		// Built without extras or a login; only the photo slot is exercised.
		ActivityController<ToShaiDanActivity> c = Robolectric.buildActivity(ToShaiDanActivity.class).setup();
		Intent camera = choose(c.get(), R.id.img1, R.id.header_textView_camera);
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// Recreation happens between starting the camera and getting its result, so whatever the
		// screen needs to find the photo has to survive it.
		c.recreate();
		// The result goes to the new instance from c.get(), not the one that started the camera.
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) c.get().findViewById(R.id.img1)).getDrawable());
	}
}
