/*
 * Loads a text from the server when the screen opens, shows it in an edit box, and posts the
 * edited text back when save is tapped. Both requests run on their own threads through
 * HttpHandlerRun, which gets the shared handler and a tag of 1 or 2 so each reply reaches the
 * matching branch on the UI thread.
 */
package com.example.vhall2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.luofeimm.R;
import com.example.httpbase.HttpBase;
import com.example.httpbase.HttpHandlerRun;

import java.util.HashMap;
import java.util.Map;

public class RoomAdvActivity extends Activity {
	public EditText ettxt;
	public Button saveADVBtn;
	/**
	 * arg1 tells the replies apart: 1 is the initial load, 2 is a save. Either counts as a success
	 * only when the reply map's "r" reads "200"; a failed request brings no map.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1==1){
				Map m=(Map)msg.obj;
				if(m!=null && m.get("r")!=null && m.get("r").toString().equals("200"))
					ettxt.setText(m.get("txt").toString());
				else{
					Toast.makeText(RoomAdvActivity.this, "加载失败,请退出重试.", Toast.LENGTH_SHORT).show();
				}
			}else if(msg.arg1==2){
				
				Map m=(Map)msg.obj;
				if(m!=null && m.get("r")!=null && m.get("r").toString().equals("200"))
					Toast.makeText(RoomAdvActivity.this, "~保存成功~", Toast.LENGTH_SHORT).show();
				else{
					Toast.makeText(RoomAdvActivity.this, "保存失败,请复制内容,后退返回重试.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv);
		ettxt=(EditText)this.findViewById(R.id.textAdvEt);
		saveADVBtn=(Button)this.findViewById(R.id.saveADVBtn);

		// The load starts only after ettxt is bound, because the reply branch for tag 1 writes
		// straight into it.
		Thread t=new Thread(new HttpHandlerRun(handler,HttpBase.SERVER+"/app/getRoomADV",null,1));
		t.start();
	}
	
	
	public void saveAdvBt(View v){
		Map<String,String> params=new HashMap<>();
		// Whatever the box holds is sent, empty text included; saving before the load returns
		// sends only what was typed so far.
		params.put("txt", ettxt.getText().toString());
		Thread t=new Thread(new HttpHandlerRun(handler,HttpBase.SERVER+"/app/setRoomADV",params,2));
		t.start();
	}
	public void backBtnOnClick(View v) {
		this.finish();
	}
	
	
	
}
