/*
 * Shows one item's list of entry numbers. It reads the "numsString", "nums" and "title" extras
 * from the launching Intent and writes them into three text views, and the back image finishes the
 * screen.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.R;

public class ZhongJiangHaoMaActivity extends BaseActivity{
	private TextView goodsNum,goodstitle,goodsname;
	private ImageView back_img;
	private Intent it;
	private String numsString="";
	private String nums="";
	private String title="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhong_jiang_hao_ma);
		it=getIntent();
		numsString=it.getStringExtra("numsString");
		nums=it.getStringExtra("nums");
		title=it.getStringExtra("title");
		back_img=(ImageView) findViewById(R.id.back_img);
		goodsNum=(TextView) findViewById(R.id.goodsNum);
		goodstitle=(TextView) findViewById(R.id.goodstitle);
		goodsname=(TextView) findViewById(R.id.goodsname);
		back_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		goodsNum.setText(numsString);
		// nums is placed inside a fixed sentence before the number list. A missing extra would be
		// shown as "null".
		goodstitle.setText("参与了"+nums+"人次,以下是您的所有夺宝号码:");
		goodsname.setText(title);
	}
}
