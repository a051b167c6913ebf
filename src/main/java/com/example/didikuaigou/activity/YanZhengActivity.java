/*
 * Checks an SMS verification code for the phone number held by the application object, using
 * SMSSDK. The SDK callback packs each event, result and data into a Message for a Handler, and the
 * Handler's handleMessage reacts to it. A completed code submission opens ZhuceActivity and closes
 * this screen. That call passes a title extra only when this screen was itself started with a
 * non-empty "title". The event handler is registered in onCreate and unregistered in onDestroy.
 */
package com.example.didikuaigou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;

public class YanZhengActivity extends BaseActivity{
	private EditText et_phone_yanzhengma;
	private TextView your_phone;
	private TextView tijiao_yanzheng;
	private BaseAplication app;
	private TextView title_textview;
	/**
	 * The same instance goes to registerEventHandler and unregisterEventHandler, so it is kept in
	 * a field.
	 */
	private EventHandler eh;
	private ImageView back_img;
	/**
	 * Set only when the launching Intent carried a non-empty "title". It makes the success path
	 * pass a fixed title on to ZhuceActivity.
	 */
	private boolean isFor=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yan_zheng);
		
         eh=new EventHandler(){
 
            @Override
            public void afterEvent(int event, int result, Object data) {
 
                // Handing results to handler means handleMessage, not the SDK callback, touches
                // the UI.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                handler.sendMessage(msg);
            }
 
        };
 
        // Registered before any submit can happen, so the result of submitVerificationCode always
        // has a listener.
        SMSSDK.registerEventHandler(eh); 
        
        your_phone=(TextView) findViewById(R.id.your_phone);
        tijiao_yanzheng=(TextView) findViewById(R.id.tijiao_yanzheng);
        title_textview=(TextView) findViewById(R.id.title_textview);
        et_phone_yanzhengma=(EditText) findViewById(R.id.et_phone_yanzhengma);
        back_img=(ImageView) findViewById(R.id.back_img);
        back_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        app=(BaseAplication) getApplication();
        // The number shown here is the same one submitted below, both read from the application
        // object.
        your_phone.setText(app.getMyPhone());
        
        tijiao_yanzheng.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String s= et_phone_yanzhengma.getText().toString().trim();
				// Empty or whitespace-only input stops here with a toast, and the SDK is not
				// called.
				if(TextUtils.isEmpty(s)){
					Toast.makeText(YanZhengActivity.this, "验证码不能为空", 1).show();
					return;
				}
				 // Submits the trimmed code with country code "86" for the stored phone number.
				 // The outcome arrives later through eh.
				 SMSSDK.submitVerificationCode("86", app.getMyPhone(), s);
			}
		});
        
        
		String title=getIntent().getStringExtra("title");
		if(!TextUtils.isEmpty(title)){
			isFor=true;
			title_textview.setText(title);
		}
        
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops late SDK results from reaching a finished activity.
		SMSSDK.unregisterEventHandler(eh);
	}
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int event=msg.arg1;
			int result = msg.arg2;
            Object data = msg.obj;
           
			// Any result that is not complete shows the error toast, whatever the event. A
			// complete result for any other event does nothing.
			if (result == SMSSDK.RESULT_COMPLETE) {
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                	Toast.makeText(YanZhengActivity.this, "验证成功。", Toast.LENGTH_SHORT).show();
                	Intent it=new Intent(YanZhengActivity.this,ZhuceActivity.class);
                	if(isFor){
                		it.putExtra("title", "忘记密码");
                		// Cleared after it is forwarded, so the flag only applies to one success.
                		isFor=false;
                	}
                	startActivity(it);
                	// Finishing removes this screen from the back stack after a successful check.
                	finish();
                }
           
			}else
            {
				Toast.makeText(YanZhengActivity.this, "验证码 错误，请重新输入。", Toast.LENGTH_SHORT).show();

            }
			
		}
	};
}
