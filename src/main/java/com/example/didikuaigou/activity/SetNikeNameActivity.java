/*
 * Edits the user's nickname. The field is prefilled from the "nike" extra, and on save the trimmed
 * text is checked: empty or unchanged input only shows a toast. A new name is stored in the
 * application object with an update flag, and the screen closes without making any network
 * request.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;

public class SetNikeNameActivity extends BaseActivity {

	private ImageView back_img;
	private EditText my_nikename;
	private TextView save_textview;
	private Intent it;
	private BaseAplication app;
	/**
	 * Becomes null when the "nike" extra is absent; equals then returns false, so any non-empty
	 * name counts as a change.
	 */
	private String oldname = "";
	private String newname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_nike_name);
		app = (BaseAplication) getApplication();
		it = getIntent();
		oldname = it.getStringExtra("nike");
		save_textview = (TextView) findViewById(R.id.save_textview);
		back_img = (ImageView) findViewById(R.id.back_img);
		my_nikename = (EditText) findViewById(R.id.my_nikename);
		if (!TextUtils.isEmpty(oldname)) {
			my_nikename.setText(oldname);
		}
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SetNikeNameActivity.this.finish();
			}
		});
		save_textview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Trimming makes spaces-only input empty, and "  ab  " is compared and saved as
				// "ab".
				String txtString = my_nikename.getText().toString().trim();
				if (!TextUtils.isEmpty(txtString)) {
					newname = txtString;
					if (newname.equals(oldname)) {
						Toast.makeText(SetNikeNameActivity.this, "昵称未发生变化",
								Toast.LENGTH_SHORT).show();
					} else {
						// The update flag is set along with the name so whoever reads it knows a
						// new nickname is waiting.
						app.setIsupdateNike(true);
						app.setNikeString(newname);
						SetNikeNameActivity.this.finish();
					}
				} else {
					Toast.makeText(SetNikeNameActivity.this, "昵称不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
