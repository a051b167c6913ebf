/*
 * Builds a post from a title, a content text and up to three images, then uploads it. The user
 * taps a slot, and a dialog opens the gallery or the camera for it. onActivityResult records the
 * chosen file path in `list` and shows a preview. Posting is enabled only once the content has at
 * least 15 characters. On submit, MyTask3 compresses each filled slot to a temporary JPEG in
 * `list2`, builds `params` and uploads in the background. mHandler then closes the progress dialog
 * and either finishes or shows an error.
 */
package com.example.didikuaigou.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.tool.BitmapTools;
import com.example.didikuaigou.tool.UploadService;
import com.example.didikuaigou.view.HeaderDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToShaiDanActivity extends BaseActivity{
	
	/**
	 * Three path slots for img1, img2 and img3, in that order. An empty string means the slot has
	 * no image.
	 */
	private List<String> list;
	private EditText title;
	private EditText content;
	private ImageView commit;
	private ImageView back_img;
	private ImageView img1,img2,img3;
	
	/**
	 * Each slot has its own camera and gallery codes, so onActivityResult knows the slot from the
	 * code alone; slot 1 (img2) uses 701 for the gallery and 700 for the camera.
	 */
	private static final int GALLARY_REQUEST_CODE = 801;
	private static final int CAMERA_REQUEST_CODE = 800;
	private static final int GALLARY_REQUEST_CODE1 = 701;
	private static final int CAMERA_REQUEST_CODE1 = 700;
	private static final int GALLARY_REQUEST_CODE2 = 601;
	private static final int CAMERA_REQUEST_CODE2 = 600;
	
	/**
	 * Temporary compressed files for the current submit, rebuilt by MyTask3 each time and deleted
	 * by mHandler after a successful upload.
	 */
	private ArrayList<File> list2;
	private File mimg1,mimg2,mimg3;
	
	private Bitmap bitmap;
	
	private BaseAplication app;
	
	/**
	 * Built on the UI thread in MyTask3.onPreExecute and read on the background thread by
	 * upload().
	 */
	private Map<String, String> params;
	
	private TextView zishu_num,zishu_tv,haixu;
	
	/**
	 * Both are copied from the launching intent and passed into params unchanged; a missing extra
	 * replaces the empty default with null.
	 */
	private String aidString="";
	private String qs="";
	private Intent itIntent;
	
	/**
	 * Set only by the content watcher and checked by the commit button.
	 */
	private boolean isCommit=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_to_shai_dan);
		
		itIntent = getIntent();
		aidString = itIntent.getStringExtra("aid");
		qs = itIntent.getStringExtra("qs");
		
		list = new ArrayList<String>();
		list2 = new ArrayList<File>();
		// Pre-fills the three slots so that list.set(index, ...) works for index 0 to 2; calling
		// set on an empty list throws IndexOutOfBoundsException.
		list.add("");
		list.add("");
		list.add("");
		// Each camera slot writes to a fixed file in external storage (see getCamera); set here too
		// so a camera result still finds it when the activity was recreated while the camera was open.
		mimg1 = new File(Environment.getExternalStorageDirectory(), "img1.jpg");
		mimg2 = new File(Environment.getExternalStorageDirectory(), "img2.jpg");
		mimg3 = new File(Environment.getExternalStorageDirectory(), "img3.jpg");
		
		app=(BaseAplication) getApplication();
		
		
		back_img = (ImageView) findViewById(R.id.back_img);
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
		commit = (ImageView) findViewById(R.id.commit);
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);
		zishu_num = (TextView) findViewById(R.id.zishu_num);
		zishu_tv = (TextView) findViewById(R.id.zishu_tv);
		haixu = (TextView) findViewById(R.id.haixu);
		
		back_img.setOnClickListener(mListener);
		
		commit.setOnClickListener(mListener);
		img1.setOnClickListener(mListener);
		img2.setOnClickListener(mListener);
		img3.setOnClickListener(mListener);
		
		
		content.addTextChangedListener(new android.text.TextWatcher() {
			
			private String txtString="";
			
			// Stores the full text so afterTextChanged can measure its length.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				txtString=s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// With 9 characters, zishu_num shows 6, the button shows fabuno and isCommit is
				// false; from 15 characters on, the counter hides and posting is enabled. Spaces
				// count here, although the content sent is trimmed.
				int num = txtString.length();
				// at least 15 characters are needed before posting is enabled
				if(num<15){
					zishu_tv.setVisibility(View.VISIBLE);
					haixu.setVisibility(View.VISIBLE);
					commit.setImageResource(R.drawable.fabuno);
					isCommit=false;
					zishu_num.setText(String.valueOf(15-num));
				}else{
					commit.setImageResource(R.drawable.fabu);
					zishu_tv.setVisibility(View.GONE);
					zishu_num.setText("");
					isCommit=true;
					haixu.setVisibility(View.GONE);
				}
				
			}
		});

	}
	
	/**
	 * Shared by the back arrow, the three image slots and the commit button, and dispatched by
	 * view id.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_img:
				finish();
				break;
				
			case R.id.img1:
				getImg(0);
				break;
				
			case R.id.img2:
				getImg(1);
				break;
			
			case R.id.img3:
				getImg(2);
				break;
				
			case R.id.commit:
				// Taps are ignored while isCommit is false; each tap while it is true starts a new
				// MyTask3.
				if(isCommit){
					new MyTask3().execute();
				}
				
				break;

			default:
				break;
			}
			
		}
	};
	
	//选择图片来源：相册或相机
	public void getImg(final int index){
		// The anonymous subclass maps the slot index (0 to 2) to that slot's gallery or camera
		// request code; any other index does nothing.
		new HeaderDialog(ToShaiDanActivity.this){

			@Override
			public void getGalary() {
				switch (index) {
				case 0:
					startGallary(GALLARY_REQUEST_CODE);
					break;
				case 1:
					startGallary(GALLARY_REQUEST_CODE1);
					break;
				case 2:
					
					startGallary(GALLARY_REQUEST_CODE2);
					break;

				default:
					break;
				}
			}

			@Override
			public void getCamera() {
				// Recreates the slot's fixed file before launching the camera; an IOException is
				// only printed, and the camera still starts.
				switch (index) {
				case 0:
					mimg1 = new File(Environment.getExternalStorageDirectory(), "img1.jpg");
					try {
						mimg1.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					startCamera(mimg1,CAMERA_REQUEST_CODE);
					break;
				case 1:
					mimg2 = new File(Environment.getExternalStorageDirectory(), "img2.jpg");
					try {
						mimg2.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					startCamera(mimg2,CAMERA_REQUEST_CODE1);
					break;
				case 2:
					mimg3 = new File(Environment.getExternalStorageDirectory(), "img3.jpg");
					try {
						mimg3.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					startCamera(mimg3,CAMERA_REQUEST_CODE2);
					break;

				default:
					break;
				}
				
			}
			
		}.show();
	}
	
	
	//打开相机
	public void startCamera(File photoFile,int code){
		// With EXTRA_OUTPUT the camera writes to photoFile, so the result branch reads the mimg
		// field rather than the returned intent.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));  
		startActivityForResult(cameraIntent,code);
    }
	
	
	//打开相册
	public void startGallary(int code){
		// Lets any app that returns an image answer; the chosen Uri comes back in data.getData()
		// and is handled by setimg.
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, code);
	}
	
	//回调获取数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed pick leaves both the slot path and its preview unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				// The mimg fields are set in onCreate and again in getCamera before the camera
				// starts, so they are set here even if the activity was recreated meanwhile.
				list.set(0, mimg1.getAbsolutePath());
				bitmap = BitmapTools.getBitmapFromFile(mimg1, 200, 200);
				img1.setImageBitmap(bitmap);
				break;
			case CAMERA_REQUEST_CODE1:
				list.set(1, mimg2.getAbsolutePath());
				bitmap = BitmapTools.getBitmapFromFile(mimg2, 200, 200);
				img2.setImageBitmap(bitmap);
				break;
			case CAMERA_REQUEST_CODE2:
				list.set(2, mimg3.getAbsolutePath());
				bitmap = BitmapTools.getBitmapFromFile(mimg3, 200, 200);
				img3.setImageBitmap(bitmap);
				break;
			case GALLARY_REQUEST_CODE:
				setimg(data, 0,img1);
				break;
			case GALLARY_REQUEST_CODE1:
				setimg(data, 1,img2);
				break;
			case GALLARY_REQUEST_CODE2:
				setimg(data, 2,img3);
				break;

			default:
				break;
			}
		}
		
	}
	
	/**
	 * Resolves the picked Uri to a file path, stores it in the slot and shows a preview.
	 */
	public void setimg(Intent data , int index,ImageView imageView){
		Uri selectedImage = data.getData();
		String[] filePathColumns={MediaStore.Images.Media.DATA};
		String imgPath=""; 
		
		File file1 = new File(selectedImage.getPath());
		if(file1.exists()){
			
			imgPath = data.getData().getPath();
	           
			
			list.set(index, imgPath);
			
			
		}else{
			// Reads the DATA column of the first row only.
			Cursor c = getContentResolver().query(selectedImage, filePathColumns, null,null, null);  
          c.moveToFirst();  
          int columnIndex = c.getColumnIndex(filePathColumns[0]);  
          imgPath = c.getString(columnIndex);
          
          list.set(index, imgPath);
          
         c.close();  
		}
		
        // The preview comes from the resolved path; 200 and 200 are passed to BitmapTools.
        bitmap = BitmapTools.getBitmapFromFile(new File(imgPath), 200, 200);
        imageView.setImageBitmap(bitmap);
        
	}
	
	//上传
	public void upload(){
		// Runs on MyTask3's background thread. The handler was created with the activity on the
		// main thread, so its messages are handled there.
		UploadService uploadService=new UploadService(mHandler);
		uploadService.uploadFileToServer(params,list2);
		
	}
	//获取后缀名
		private String getFileType(String fileName){
			// Returns the extension with its dot, so "a/b.jpg" gives ".jpg"; a name without a dot
			// makes lastIndexOf return -1 and substring throw.
			return fileName.substring(fileName.lastIndexOf("."),fileName.length());
		}
	//压缩图片并上传
		class MyTask3 extends AsyncTask<String, Void, String>{

			/**
			 * Runs on the UI thread before doInBackground: compresses each filled slot, builds
			 * params and shows the progress dialog.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Cleared so that files from an earlier submit are not sent again.
				list2.clear();
				for (int i = 0; i < list.size(); i++) {
					if(!TextUtils.isEmpty(list.get(i))){
						
						try {
							// Named by slot index, such as 0temp.jpg, so slots never overwrite
							// each other. Empty slots are skipped, so with only slot 2 filled,
							// list2 holds just 2temp.jpg at position 0.
							File file = new File(Environment.getExternalStorageDirectory(), i+"temp.jpg");
							OutputStream stream = new  FileOutputStream(file);
							Bitmap bitmap =BitmapFactory.decodeFile(list.get(i));
						    // JPEG quality 30 on the 0 to 100 scale. Any exception, including a
						    // null bitmap from decodeFile, is printed, and that slot is left out
						    // of list2.
						    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
						    stream.close();
						    list2.add(file);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				
				// uid comes from the application object; title and content are trimmed before
				// sending.
				params = new HashMap<String, String>();
				params.put("uid",app.getUid());
				params.put("aid",aidString);
				params.put("qs", qs);
				params.put("suntitle", title.getText().toString().trim());
				params.put("suncontent", content.getText().toString().trim());
				showDialog();
			}

			/**
			 * Always returns an empty string and onPostExecute does nothing; the outcome arrives
			 * only through mHandler.
			 */
			@Override
			protected String doInBackground(String... params) {
				String result = "";
				
				upload();
				
				return result;
			}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
				
			}

		}
		
	
	Handler mHandler = new Handler(){

		// Message 291 leads to success handling and 292 to an error toast; any other value is
		// ignored.
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// Closes the dialog, deletes the compressed temporary files and closes the screen.
			case 291:
				dismissDialog();
				Toast.makeText(ToShaiDanActivity.this, "分享成功", Toast.LENGTH_LONG).show();
				// 只删除压缩用的临时文件，原图（相册中的照片）保留
				for (int i = 0; i < list2.size(); i++) {
					list2.get(i).delete();
					
				}
				
				finish();
				
				break;
			// The screen stays open so the user can submit again; the next submit clears list2 and
			// rewrites the same temporary file names.
			case 292:
				dismissDialog();
				Toast.makeText(ToShaiDanActivity.this, "网络错误", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
}
