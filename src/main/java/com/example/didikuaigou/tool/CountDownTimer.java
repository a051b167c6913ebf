/*
 * Counts down on the main looper: start() fixes an end time on the elapsed-realtime clock and
 * posts a tick. Each tick reports the time left and reposts itself until that time passes, then
 * calls onFinish. Ticks and cancel share the timer's lock, and cancel() inside onTick stops the
 * repost.
 */
package com.example.didikuaigou.tool;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * @ClassName CountDownTimer
 * @Description 倒计时：每隔countDownInterval回调onTick，结束回调onFinish；onTick中cancel()即停止
 */
public abstract class CountDownTimer {
	private final long millisInFuture;
	private final long countDownInterval;
	private long stopTimeInFuture;
	private boolean cancelled = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public synchronized final void cancel() {
		cancelled = true;
		handler.removeCallbacks(tick);
	}

	public synchronized final CountDownTimer start() {
		cancelled = false;
		// A length of zero or less finishes at once, on the calling thread, without posting
		// anything.
		if (millisInFuture <= 0) {
			onFinish();
			return this;
		}
		stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
		handler.post(tick);
		return this;
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			synchronized (CountDownTimer.this) {
				if (cancelled)
					return;
				long left = stopTimeInFuture - SystemClock.elapsedRealtime();
				if (left <= 0) {
					onFinish();
					return;
				}
				onTick(left);
				// The delay is capped by the time left. E.g. 10000 ms in 1000 ms steps ticks with
				// about 10000 ms left, then 9000, down to 1000, and then finishes.
				if (!cancelled)
					handler.postDelayed(this, Math.min(left, countDownInterval));
			}
		}
	};
}
