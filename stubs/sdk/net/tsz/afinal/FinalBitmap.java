/*
 * Replacement for FinalBitmap of the afinal library (net.tsz.afinal, an image loader that no registry
 * serves); only the members the app calls. display() downloads the image on a background thread
 * (HttpURLConnection, so the proxy setting applies), caches it in memory and as a file in the disk
 * cache folder, shows the loading image meanwhile and the fail image on failure, and sets the result
 * on the main thread only if the view still wants that URL (list rows are recycled).
 */
package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

public class FinalBitmap {
	private static FinalBitmap instance;
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final Map<View, String> wanted = new WeakHashMap<View, String>();
	private int loadingImage, loadfailImage;
	private File diskCache;

	private FinalBitmap(Context context) {
		this.context = context;
		diskCache = new File(context.getCacheDir(), "afinal");
	}

	/** One loader per application, as in afinal. */
	public static synchronized FinalBitmap create(Context ctx) {
		Context app = ctx.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new FinalBitmap(app);
		}
		return instance;
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	public FinalBitmap configDiskCachePath(String path) {
		diskCache = new File(path);
		return this;
	}

	public void display(final View view, final String url) {
		if (view == null || TextUtils.isEmpty(url)) {
			return;
		}
		wanted.put(view, url);
		Bitmap cached = memory.get(url);
		if (cached != null) {
			show(view, cached);
			return;
		}
		if (loadingImage != 0) {
			showResource(view, loadingImage);
		}
		final File dir = diskCache;
		final int failImage = loadfailImage;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(dir, url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							memory.put(url, bitmap);
						}
						if (!url.equals(wanted.get(view))) {
							return;
						}
						if (bitmap != null) {
							show(view, bitmap);
						} else if (failImage != 0) {
							showResource(view, failImage);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(File dir, String url) {
		try {
			File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					return bitmap;
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				dir.mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private void show(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
		}
	}

	private void showResource(View view, int resId) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(resId);
		} else {
			view.setBackgroundResource(resId);
		}
	}
}
