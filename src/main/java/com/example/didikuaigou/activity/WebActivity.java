package com.example.didikuaigou.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.didikuaigou.R;

/**
 * @ClassName WebActivity
 * @Description 网页页面：显示标题 title，加载网址 web（不是 http(s) 网址时为 assets 里的页面）
 */
public class WebActivity extends Activity {
	private ImageView back_img;
	private TextView title_textview;
	private ProgressBar web_progress;
	private WebView my_Web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		back_img = (ImageView) findViewById(R.id.back_img);
		title_textview = (TextView) findViewById(R.id.title_textview);
		web_progress = (ProgressBar) findViewById(R.id.web_progress);
		my_Web = (WebView) findViewById(R.id.my_Web);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title_textview.setText(getIntent().getStringExtra("title"));
		my_Web.setWebViewClient(new WebViewClient());// 链接在本页打开
		my_Web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				web_progress.setProgress(newProgress);
				// The bar is hidden once progress reaches 100 and shown again when a later load
				// reports less.
				web_progress.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		String web = getIntent().getStringExtra("web");
		if (web != null && !web.startsWith("http://") && !web.startsWith("https://")) {
			web = "file:///android_asset/" + web;// 本地页面
		}
		my_Web.loadUrl(web);
	}
}
