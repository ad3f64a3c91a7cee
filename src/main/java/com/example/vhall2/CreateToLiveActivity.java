/*
 * Shows the broadcaster's account screen and acts as a hub that opens the related screens.
 * onCreate binds the views and starts a background HTTP request to the mainView endpoint. The
 * shared handler receives two kinds of message: arg1 1 carries a map of profile, time and
 * permission fields, and arg1 2 carries a decoded avatar bitmap. Values from the map fill the text
 * views, the static hotline number and the isAdv/advMsg/actMsg fields, which later decide what the
 * advertising and activity buttons do. The profile editor is started for a result, and
 * onActivityResult reuses the same handler to reload the avatar.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.httpbase.HttpHandlerRun;
import com.example.httpbase.HttpImage;
import com.example.luofeimm.R;
import com.example.luofeimm.WebPageActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

public class CreateToLiveActivity extends Activity
{
	static String resMesg="数据获取完毕!";
	static String creMesg="加载数据中...";
	static String wxLoginAppId="YOUR_WECHAT_APP_ID";
	static String wxLoginAppId2="YOUR_WECHAT_APP_ID_2";
	private  IWXAPI  api;
	private  IWXAPI  api2;
	/**
	 * Static, so a number loaded by one instance is kept for later ones; the default is used until
	 * the server sends "rx", and dialHotLine reads it.
	 */
	private static String hotLine="4000000000";
	/**
	 * Request/result codes and extra keys shared with the profile editor; onActivityResult accepts
	 * data only when both codes match.
	 */
	public static final class MY_INFO {
		public static final int REQ_CODE_MODIFY_MY_INFO = 100;
		public static final int RESULT_CODE_MODIFY_MY_INFO = 10;
		public static final String avatar = "avatar";
		public static final String name = "name";
		public static final String phone = "phone";
	}
	
	public Bitmap userPhoto= null;
	TextView username=null;
	TextView userphone=null;
	ImageView userpic=null;
	TextView surplusmin=null;
	TextView consumemin=null;
	/**
	 * Stays false until the server sends isadv "1" and is never reset to false by the handler; it
	 * gates both roomAdvManage and roomAct.
	 */
	private boolean isAdv=false;
	private String advMsg;
	private String actMsg;
	/**
	 * Created during field initialisation on the main thread, so messages posted from the worker
	 * threads run on the UI thread, where the views may be touched.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Code 1 matches the request started in onCreate; obj is the parsed response map.
			if(msg.arg1==1)
			{
				Map m=(Map)msg.obj;
				// A failed request brings no map and leaves the screen as it is.
				if(m==null)return;
				if(m.get("n")!=null)username.setText(m.get("n").toString());
				if(m.get("p")!=null)userphone.setText("电话:"+m.get("p").toString());
				int sjsj=0;
				int sjyj=0;
				// Times arrive in seconds and are shown as whole minutes by integer division, e.g.
				// sjs "3725" gives 3725/60 = 62 and drops the remaining 5 seconds.
				if(m.get("sjs")!=null)
				{
					sjsj=Integer.parseInt(m.get("sjs").toString());
					sjyj=Integer.parseInt(m.get("sjy").toString());
				}
				surplusmin.setText("剩余时间: "+(sjsj/60)+"分钟");
				consumemin.setText("已播时间: "+(sjyj/60)+"分钟");
				// Any exception here, such as a missing "rx" value, is swallowed, so the previous
				// hotline and label stay as they were.
				try{
					hotLine=m.get("rx").toString();
					TextView tv=(TextView)findViewById(R.id.callme_phone);
					tv.setText("全国热线电话："+hotLine);
				}
				catch(Exception ex){}
				
				String pho=null;
				if(m.get("pho")!=null)pho=m.get("pho").toString();
				// A value without "http" anywhere in it is treated as a file name under the
				// server's card image path, e.g. "a.jpg" becomes SERVER +
				// "/resource/zbImage/cardImage/a.jpg".
				if(pho!=null&&pho.indexOf("http")==-1)
					pho=MyInfoActivity.SERVER+"/resource/zbImage/cardImage/"+m.get("pho").toString();
				// The image is fetched on its own thread and comes back to this handler with arg1
				// 2.
				if(pho!=null) new Thread(new HttpImage(handler,pho,2)).start();
				Object oadv=m.get("isadv");
				Object oadvmsg=m.get("advmsg");
				Object oactmsg=m.get("actmsg");
				// Only the exact string "1", after trimming, enables the features.
				if(oadv!=null&&oadv.toString().trim().equals("1"))
					isAdv=true;
				if(oadvmsg!=null)
					advMsg=oadvmsg.toString();
				if(oactmsg!=null)
					actMsg=oactmsg.toString();
				Toast.makeText(CreateToLiveActivity.this, resMesg, Toast.LENGTH_LONG).show();
			}
			else if(msg.arg1==2)
			{
				Bitmap btm=(Bitmap)msg.obj;
				userpic.setImageBitmap(btm);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.lf_mylive);
		// Two separate SDK API objects, each bound to its own app id; testWXLogin uses the first
		// and testWXLogin2 the second.
		api = WXAPIFactory.createWXAPI(this, wxLoginAppId, false);
		api2 = WXAPIFactory.createWXAPI(this, wxLoginAppId2, false);
		username=(TextView)findViewById(R.id.username);
		userphone=(TextView)findViewById(R.id.userphone);
		userpic=(ImageView)findViewById(R.id.userpic);
		surplusmin=(TextView)findViewById(R.id.surplusmin);
		consumemin=(TextView)findViewById(R.id.consumemin);
		Toast.makeText(this, creMesg, Toast.LENGTH_LONG).show();
		// Runs off the main thread; the URL host comes from a string resource, and the result
		// arrives through the handler with code 1.
		new Thread(new HttpHandlerRun(handler,"http://"+this.getResources().getString(R.string.url)+"/app/mainView",null,1)).start();
	}
	
	public void onBuySTime(View v)
	{
		Intent intent=new Intent(this,LiveRechargeActivity.class);
		startActivity(intent);
	}
	public void onMyInfo(View v){
		Intent intent=new Intent(this, MyInfoActivity.class);
		startActivityForResult(intent, MY_INFO.REQ_CODE_MODIFY_MY_INFO);
	}
	
	
	
	//房间广告
	public void roomAdvManage(View v)
	{
		// When the feature is not enabled, the server-supplied message is shown instead, with an
		// offer to recharge.
		if(isAdv)
		{
			Intent intent=new Intent(this,RoomAdvActivity.class);
			startActivity(intent);
		}
		else
		{
			noActTips(advMsg);
		}
	}
	
	//房间活动
	public void roomAct(View v)
	{
		if(isAdv)
		{
			Intent intent=new Intent(this,RoomActMain.class);
			startActivity(intent);
		}
		else
		{
			noActTips(actMsg);
		}
	}
	
	/**
	 * The negative button only dismisses the dialog, and the positive one opens the recharge
	 * screen; msg is null if the server sent no text.
	 */
	private void noActTips(String msg){
		new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage(msg)
		.setNegativeButton("稍后", null).setPositiveButton("充值", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(CreateToLiveActivity.this,LiveRechargeActivity.class));
			}
		}).create().show();
	}
    
	public void testWXLogin(View v){	      
		// Registers the app id, then sends an authorization request asking for the user-info
		// scope.
		api.registerApp(wxLoginAppId);  
	    SendAuth.Req req = new SendAuth.Req();    
	    req.scope = "snsapi_userinfo";  
	    req.state = "wechat_sdk_demo_test";    
	    api.sendReq(req);
	    Toast.makeText(this, "~~~~~", Toast.LENGTH_SHORT).show();
	}
	
    public void testWXLogin2(View v){	      
		api2.registerApp(wxLoginAppId2);  
	    SendAuth.Req req = new SendAuth.Req();    
	    req.scope = "snsapi_userinfo";  
	    req.state = "wechat_sdk_demo_test";    
	    api2.sendReq(req);
	    Toast.makeText(this, "~~~~~", Toast.LENGTH_SHORT).show();
	}
    
	public void btnLiveReviewOnClick(View v){
		Intent intent=new Intent(this, LiveReviewActivity.class);
		startActivity(intent);
	}

	public void btnMyLiveReceivedGiftsOnClick(View v){
		Intent intent=new Intent(this, ReceivedGiftsActivity.class);
  		// NO_HISTORY removes the gifts screen from the back stack as soon as the user leaves it.
  		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	public void btnMyLiveSoldGoodsOnClick(View v){
		Intent intent=new Intent(this, SoldGoodsActivity.class);
		startActivity(intent);
	}
	public void dialHotLine(View v){
		// A direct call is tried first; if startActivity throws, for example because the call
		// permission is denied, the fallback opens the dialer with the number filled in, and a
		// toast is shown only if both attempts fail.
		try{
			Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+hotLine));
			startActivity(intent);
		}
		catch(Exception ex)
		{
			try{
				Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+hotLine));
				startActivity(intent);
			}catch(Exception exx)
			{
				Toast.makeText(CreateToLiveActivity.this, "拨号失败，请检查权限设置！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void toMyzbTdui(View v){
		// WebPageActivity reads these static fields, so they must be set before startActivity.
		WebPageActivity.showLoadingImg=R.drawable.myliveteam;
		WebPageActivity.loadUrl="/AppRegLog/MyTdui.jsp";
		Intent intent=new Intent(this, WebPageActivity.class);
		startActivity(intent);
	}
	public void onBackThisFinish(View v)
	{
		this.finish();
	}
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three conditions must hold; a cancelled editor or one that returns no intent leaves
		// the screen unchanged.
		if(requestCode == MY_INFO.REQ_CODE_MODIFY_MY_INFO && resultCode == MY_INFO.RESULT_CODE_MODIFY_MY_INFO && null != data) {
			Bundle bundle = data.getExtras();
			if(null != bundle) {
				String avatar = bundle.getString(MY_INFO.avatar);
				String name = bundle.getString(MY_INFO.name);
				String phone = bundle.getString(MY_INFO.phone);
				username.setText(name);
				userphone.setText("电话:"+phone);
				if(null != avatar){
					// The relative-name rule matches the handler's, but the prefix here comes from
					// HttpBase.SERVER.
					if(avatar.indexOf("http")==-1) avatar=HttpBase.SERVER+"/resource/zbImage/cardImage/"+avatar;
					
					new Thread(new HttpImage(handler,avatar, 2)).start();
					
				}
			}
		}
	}
}
