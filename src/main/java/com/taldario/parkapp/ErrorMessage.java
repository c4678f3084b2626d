/*
 * Lets the user tick any of four feedback rows for the place whose id came in the launching
 * intent, then sends the ticked types to the server as one GET request. A click on a row's layout
 * calls toggleRow with that row's index. toggleRow flips the row's flag in checkList, shows or
 * hides its tick image, and rebuilds buffer as repeated error_feedback_type=N& pairs. The submit
 * text view passes buffer, minus its trailing "&", to sendGet. The sendGet callback toasts the
 * server's reason and closes the screen when flag is "1".
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ErrorMessage extends BaseActivity {
	
	private LinearLayout  linea_1;	
	private LinearLayout  linea_2;
	private LinearLayout  linea_3;
	private LinearLayout  linea_4;
	private TextView	  text;
	private TextView	  text1;
	private TextView	  text2;
	private TextView	  text3;
	private TextView	  text4;
	private ImageView	  image;
	private ImageView     checkBox_1;
	private ImageView     checkBox_2;
	private ImageView     checkBox_3;
	private ImageView     checkBox_4;
	
	
	private String result;
	private String base_url;
	private String  path;
	
	/**
	 * Holds the query fragment built by toggleRow. It is empty while no row is ticked, and each
	 * toggle replaces it with a new instance rather than editing it.
	 */
	StringBuffer  buffer = new StringBuffer();
	
	/**
	 * checkList, textList and imageBoxList are parallel lists indexed 0..3, so the same index
	 * always refers to the same row's flag, label and tick image.
	 */
	private ArrayList<Boolean> checkList = new ArrayList<Boolean>();
	private ArrayList<TextView> textList = new ArrayList<TextView>();
	private  ArrayList<ImageView> imageBoxList = new  ArrayList<ImageView>();
	

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_error);
		
		
		try{
		String id = getIntent().getStringExtra("id");
		 base_url = getString(R.string.base_url);
		 // path already carries "?poi_id=", which is why sendGet joins the selected types to it
		 // with "&" rather than "?".
		 path = base_url + "/tcb/save_error_feedback.do?poi_id=" + id ;	
		
		}catch(Exception e ){
			e.printStackTrace();
		}
	
		
	 linea_1 = findViewById(R.id.linealayout_1);
	 linea_2 = findViewById(R.id.linealayout_2);
	 linea_3 = findViewById(R.id.linealayout_3);
	 linea_4 = findViewById(R.id.linealayout_4);
	
	 
     // All four rows use the same listener class, which maps the clicked view's id to a row index.
     linea_1.setOnClickListener(new  OnLineaClickListener());
     linea_2.setOnClickListener(new  OnLineaClickListener());
     linea_3.setOnClickListener(new  OnLineaClickListener());
     linea_4.setOnClickListener(new  OnLineaClickListener());
     
     
     text1            = findViewById(R.id.text1);
     text2            = findViewById(R.id.text2);
     text3            = findViewById(R.id.text3);   
     text4            = findViewById(R.id.text4);
    
     // The order of these adds fixes each label's index (text1 is 0), and it must match the order
     // of checkBox_1..4 below and the ids in OnLineaClickListener.
     textList.add(text1);
     textList.add(text2);
     textList.add(text3);
     textList.add(text4);
     
     checkBox_1       = findViewById(R.id.checkBox_1);
	 checkBox_2       = findViewById(R.id.checkBox_2);
	 checkBox_3       = findViewById(R.id.checkBox_3);
	 checkBox_4       = findViewById(R.id.checkBox_4);
	 
	 imageBoxList.add(checkBox_1);
	 imageBoxList.add(checkBox_2);
	 imageBoxList.add(checkBox_3);
	 imageBoxList.add(checkBox_4);

     image = findViewById(R.id.imageView);
     image.setOnClickListener(new ClickListener());
     	
     text = findViewById(R.id.TextView);
     text.setTextColor(Color.GRAY);
     text.setClickable(true);
  
     // Fills checkList before the user can click a row, because toggleRow reads checkList by
     // index.
     initStatus();
     
        text.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// An empty buffer means no row is ticked, so a toast is shown and no request is
				// made.
				if(buffer.toString().equals("")){
					Toast.makeText(mthis,"\u60a8\u8fd8\u6ca1\u6709\u9009\u4e2d", Toast.LENGTH_SHORT).show();
				}else{
					// 去掉末尾的"&"，不修改已选内容
					sendGet(path,new StringBuffer(buffer.substring(0, buffer.length()-1)));
					
				}
				
			}
  
        });
     
	
	}

	//初始化选中状态
private void initStatus() {
		// Exactly four entries, one per row; toggleRow reads and sets by index, so this must run
		// before any row can be clicked.
		checkList.clear();
		for (int i = 0; i < 4; i++) {
			checkList.add(false);
		}
	}
	
	private  void   toggleRow(int i){	
	
		Boolean status = checkList.get(i);
		TextView view = textList.get(i);
		ImageView image = imageBoxList.get(i);
		if (status) {
			checkList.set(i, false);
			image.setVisibility(View.GONE);
				
		} else {
			checkList.set(i, true);
			image.setVisibility(View.VISIBLE);}
		
		 // The query is rebuilt from all four flags on each toggle, so the parameters always come
		 // out in row order. With rows 1 and 3 ticked it becomes
		 // "error_feedback_type=1&error_feedback_type=3&".
		 buffer = new StringBuffer("");
		 for (int j = 0; j < 4; j++) {
			 Boolean checked = checkList.get(j);
			 if (checked) {
				 // Feedback types are numbered from 1, while list indexes start at 0.
				 int number = j + 1;
				 buffer.append("error_feedback_type="+number+"&");
				 }
			}	
		 Log.e("result","" + buffer.toString() );
		
		// The submit text turns grey when nothing is selected and green when something is.
		if ("".equals(buffer.toString())) {
			text.setTextColor(Color.GRAY);
			text.setClickable(false);
		} else {
	        aq.id(text).textColorId(R.color.green);
			text.setClickable(true);
		}
		text.setClickable(true);
		
	
	}
	
		
	/**
	 * url is path + "&" + params, so params must not end in "&". The request is asynchronous,
	 * and its outcome reaches the user only through the callback's toast.
	 */
	public String  sendGet(String path ,StringBuffer params){
		
		// For example, a path ending "?poi_id=7" and params "error_feedback_type=2" give a url
		// ending "?poi_id=7&error_feedback_type=2".
		String url = path + "&" + params;
		// 请求
		DdUtil.getJson(mthis, url, new OnCallBack() {

			@Override
			public void onGetFinish(String url, JSONObject j, AjaxStatus status) {
				HashMap<String, Object> response = DdUtil.getInfoMap(j);
				String result;
				// A flag of "1" counts as success and closes the screen. Any other value leaves
				// the screen open with its selections so the user can send again. In both cases
				// the server's reason is shown.
				if(DdUtil.getStr(response.get("flag")).equals("1")){
					result = DdUtil.getStr(response.get("reason"));				
					Toast.makeText(mthis, result,Toast.LENGTH_SHORT).show();						
					Log.i("\u6210\u529f\u63d0\u4ea4\u62a5\u9519\u4fe1\u606f===\u300b",result);
					finish();
				}else{
					result = DdUtil.getStr(response.get("reason"));
					Toast.makeText(mthis,result, Toast.LENGTH_SHORT).show();
					Log.i("\u62a5\u9519\u4fe1\u606f\u63d0\u4ea4\u5931\u8d25===\u300b",result);
				}
				
			}

			@Override
			public void onGet(int percent) {
				
			}

			@Override
			public void onGetBinError(String msg) {
			

			}

		});
		
		
		
		return  result;
		
	} 


	class  ClickListener implements  View.OnClickListener{

		public void onClick(View v) {
			// REORDER_TO_FRONT brings an existing ParkDetailActivity in the task forward instead
			// of stacking a new one. This screen then finishes.
			Intent  intent = new Intent(mthis,ParkDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);	
			finish();
		}	
	}
	
	/**
	 * Entry point for opening the screen. The id extra it sets is what onCreate reads to build
	 * path.
	 */
	static public void start(Context c, String id) {
		Intent it = new Intent(c, ErrorMessage.class);	
		it.putExtra("id", id);
		c.startActivity(it);

	}
	
	class  OnLineaClickListener implements  View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Clicks from any view other than the four row layouts are ignored.
			switch (v.getId()) {
			case R.id.linealayout_1:
				toggleRow(0); 			
				break;
			case R.id.linealayout_2:
				toggleRow(1);
				break;
			case R.id.linealayout_3:
				toggleRow(2);
				break;
			case R.id.linealayout_4:
				toggleRow(3);
				break;
			default:
				break;
			} 
			
		}	
	}

}
