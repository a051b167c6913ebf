/*
 * Stand-in for the SMS verification SDK (the SMS service is not rebuilt). It sends no SMS:
 * getVerificationCode makes a random code for the phone and writes it to the log (tag SMSSDK);
 * submitVerificationCode completes only for the code last made for that phone. Events reach
 * every registered handler from a background thread, as the real service does.
 */
package cn.smssdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import android.content.Context;
import android.util.Log;

public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final Random random = new Random();

	/**
	 * Ignores the key and secret here; SMSSDK uses them to reach its service.
	 */
	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static synchronized void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static synchronized void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	public static void getVerificationCode(String zone, String phone) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		synchronized (SMSSDK.class) {
			codes.put(zone + phone, code);
		}
		Log.i("SMSSDK", "verification code for " + phone + ": " + code);
		fire(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
	}

	public static void submitVerificationCode(String zone, String phone, String code) {
		String made;
		synchronized (SMSSDK.class) {
			made = codes.get(zone + phone);
		}
		if (made != null && made.equals(code)) {
			fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, phone);
		} else {
			fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable("verification code is wrong"));
		}
	}

	private static void fire(final int event, final int result, final Object data) {
		final List<EventHandler> now;
		synchronized (SMSSDK.class) {
			now = new ArrayList<EventHandler>(handlers);
		}
		new Thread() {
			@Override
			public void run() {
				for (EventHandler h : now)
					h.afterEvent(event, result, data);
			}
		}.start();
	}
}
