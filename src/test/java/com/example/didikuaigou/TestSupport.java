package com.example.didikuaigou;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import shopserver.ShopServer;

/**
 * Test support: stubs/server in-process, reached by the app through the HTTP proxy setting, and
 * waiting for the app's AsyncTasks by pumping the main looper.
 */
public class TestSupport {
	private static ShopServer server;

	public static synchronized ShopServer server() {
		if (server == null) {
			server = ShopServer.start();
			// Native graphics set themselves up on first use; when that is one of the app's
			// background threads it can abort the JVM ("Class not found: java/nio/..."): use them here first.
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		}
		// Each Robolectric sandbox has its own copy of this class: point the proxy at this one's.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Runs on every call, so each test begins without results posted by the previous test's
		// tasks.
		dropStaleTasks();
		return server;
	}

	/** Points the proxy setting at a closed port: the app's requests fail as with no network. server() mends it. */
	public static void networkDown() throws Exception {
		// Port 0 picks a free port; once it is closed nothing listens there, so connections are
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
	}

	/**
	 * The app's AsyncTasks run on real threads: one that a previous test left running finishes
	 * here, on the screens of that test. Wait for them and drop what they post.
	 */
	private static void dropStaleTasks() {
		// Waits at most three seconds, then pumps whatever was posted anyway.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end && appThreadsBusy()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// On interrupt, stop waiting without pumping.
				return;
			}
		}
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
			// a previous test's screen is gone
		}
	}

	private static boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			String name = e.getKey().getName();
			// Matched by name only, AsyncTask threads and executor pools; a blocked or waiting
			// thread counts as idle.
			if ((name.startsWith("AsyncTask") || name.startsWith("pool-"))
					&& e.getKey().getState() == Thread.State.RUNNABLE)
				return true;
		}
		return false;
	}

	/** Pumps the main looper until done answers true; fails after eight seconds. */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			// Pumped before each check, so results posted so far are delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			// Checked after done, so a condition true at the deadline still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Pumps the main looper for the given time. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last pump delivers what was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A request to the shop server's route, as the app sends it; body null means GET. */
	public static String call(String route, String body) throws Exception {
		server();
		// This host is never reached directly; the proxy properties route the request to the local
		// server.
		HttpURLConnection conn = (HttpURLConnection) new URL(
				"http://203.0.113.10/index.php?s=" + route).openConnection();
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at end of stream.
		for (int n; (n = is.read(buf)) > 0;)
			out.write(buf, 0, n);
		is.close();
		return out.toString("UTF-8");
	}

	/** Registers the phone (if new) and logs in as LoginActivity does; returns the uid. */
	public static String logIn(Context context, String phone, String password) throws Exception {
		// The register reply is ignored, so a phone already registered simply logs in.
		call("/home/user/register/userNumber/" + phone + "/userPassword/" + password, null);
		JSONObject user = new JSONObject(call("/home/user/login/userNumber/" + phone
				+ "/userPassword/" + password, null));
		BaseAplication app = (BaseAplication) context.getApplicationContext();
		// The same values go into the application and the duobao preferences, so memory and stored
		// login state agree.
		app.setLogin(true);
		app.setUid(user.getString("uid"));
		app.setUser_name(user.getString("user_nike_name"));
		app.setUser_image(user.getString("user_image"));
		app.setUser_balance(user.getString("user_balance"));
		// commit() writes synchronously, so the next screen reads the stored login.
		context.getSharedPreferences("duobao", Context.MODE_PRIVATE).edit()
				.putBoolean("isLogin", true).putString("uid", user.getString("uid"))
				.putString("user_nike_name", user.getString("user_nike_name"))
				.putString("user_balance", user.getString("user_balance")).commit();
		return user.getString("uid");
	}

	/** Gives the user coins through the recharge route with the payment gateway stand-in paid. */
	public static void recharge(String uid, int money) throws Exception {
		// Paid only for this one request, then reset so other tests see unpaid.
		server().setPaymentPaid(true);
		call("/home/user/recharge", "userid=" + uid + "&money=" + money);
		server().setPaymentPaid(false);
	}
}
