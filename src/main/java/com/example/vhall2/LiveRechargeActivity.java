/*
 * Shows six fixed recharge packages and remembers which one is selected. onCreate binds the six
 * tiles' views into parallel lists indexed 0–5 and starts a request to the recharge endpoint. The
 * handler fills each tile's price, minutes and bonus texts from the returned "charges" list and
 * stores the raw values as view tags, then preselects tile 0. Each onBuyTimesN highlights its tile
 * through checkView and parses those tags into the public static fields, which outlive this
 * activity and are visible to other classes. onBeginPay then opens the payment screen.
 */
package com.example.vhall2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.alipay.PayDemoActivity;
import com.example.httpbase.HttpHandlerRun;
import com.example.luofeimm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveRechargeActivity extends Activity {
	/**
	 * Price, base minutes and bonus minutes of the selected package; each holds 0 until a tile is
	 * selected.
	 */
	public static double buyPrice=0;
	public static double hdMin=0;
	public static double zhdMin=0;
	/**
	 * Set from the response's "accn" value; a non-numeric value makes parseInt throw.
	 */
	public static int roomid=0;
	ImageView iv1=null;	ImageView iv2=null;	ImageView iv3=null;
	ImageView iv4=null;	ImageView iv5=null;	ImageView iv6=null;
	
	TextView ivM1=null;	TextView ivM2=null;	TextView ivM3=null;
	TextView ivM4=null;	TextView ivM5=null;	TextView ivM6=null;
	
	TextView ivMMPri1=null;	TextView ivMMPri2=null;	TextView ivMMPri3=null;
	TextView ivMMPri4=null;	TextView ivMMPri5=null;	TextView ivMMPri6=null;
	
	TextView ivMMin1=null;	TextView ivMMin2=null;	TextView ivMMin3=null;
	TextView ivMMin4=null;	TextView ivMMin5=null;	TextView ivMMin6=null;
	GridLayout gl1=null; GridLayout gl2=null; GridLayout gl3=null; GridLayout gl4=null; GridLayout gl5=null; GridLayout gl6=null;
	TextView tv=null;
	/**
	 * The lists are parallel: index i in each one refers to the same tile, in the order the views
	 * are added in onCreate.
	 */
	List<ImageView> ivlist=new ArrayList<ImageView>();
	List<GridLayout> gllist=new ArrayList<GridLayout>();
	List<TextView> tvMList=new ArrayList<TextView>();
	List<TextView> tvMPriList=new ArrayList<TextView>();
	List<TextView> tvMMinList=new ArrayList<TextView>();
	Handler handler= new Handler()
	
	{
		public void handleMessage(Message msg)
		{
			if(msg.arg1==1)
			{
				Map m=(Map)msg.obj;
				if(m!=null)
				{
					Object oaccn=m.get("accn");
					// A missing or empty "accn" leaves both the label and roomid unchanged.
					if(oaccn!=null&&!"".equals(oaccn.toString()))
					{
						tv.setText(oaccn.toString());
						roomid=Integer.parseInt(oaccn.toString());
					}
					// Entry i fills tile i, and the lists hold six views each, so the index must
					// stay below 6.
					List<Map> listM = (List<Map>)m.get("charges");
					int i=0;
					for(Map sm:listM)
					{
						String pri="";
						// A missing field becomes placeholder text, which is both shown and stored
						// as the tag.
						if(sm.get("pri")==null){pri="读取失败";}else{pri=sm.get("pri").toString();}
						String mi="";
						if(sm.get("mi")==null){mi="读取失败";}else{mi=sm.get("mi").toString();}
						String zmi="";
						if(sm.get("zmi")==null){zmi="读取失败";}else{zmi=sm.get("zmi").toString();}
						// Only the exact string "0.0" hides the bonus text, e.g. zmi "0.0" shows
						// nothing while "30" shows "另赠送30分钟"; the tag is set in both cases so that
						// zhdMin can still be parsed.
						if("0.0".equals(zmi))
						{
							tvMList.get(i).setText("");
							tvMList.get(i).setTag(zmi);
						}
						else
						{
							tvMList.get(i).setText("另赠送"+zmi+"分钟");
							tvMList.get(i).setTag(zmi);
						}
						tvMPriList.get(i).setText("￥"+pri);
						// The tag keeps the raw number without the currency sign so onBuyTimes can
						// parse it directly, e.g. the text is "￥200" and the tag is "200".
						tvMPriList.get(i).setTag(pri);
						tvMMinList.get(i).setText(mi+"分钟");
						tvMMinList.get(i).setTag(mi);
						i++;
					}
					// Preselects the first package after every tag is set, so the static fields
					// hold parsed values before the user taps anything; without tags, getTag()
					// would return null.
					onBuyTimes1(null);
				}
			}
		}

		
	};
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.lf_charge);
		iv1=(ImageView)findViewById(R.id.img_btn_choose_erbai);
		iv2=(ImageView)findViewById(R.id.img_btn_choose_sibai);
		iv3=(ImageView)findViewById(R.id.img_btn_choose_babai);
		iv4=(ImageView)findViewById(R.id.img_btn_choose_yiqian);
		iv5=(ImageView)findViewById(R.id.img_btn_choose_yiqianwu);
		iv6=(ImageView)findViewById(R.id.img_btn_choose_erqian);
		
		
		ivM1=(TextView)findViewById(R.id.text_largess_erbai);
		ivM2=(TextView)findViewById(R.id.text_largess_sibai);
		ivM3=(TextView)findViewById(R.id.text_largess_babai);
		ivM4=(TextView)findViewById(R.id.text_largess_yiqian);
		ivM5=(TextView)findViewById(R.id.text_largess_yiqianwu);
		ivM6=(TextView)findViewById(R.id.text_largess_erqian);		
		// The order of the adds defines the indices 0–5 that checkView and onBuyTimes1–6 use.
		tvMList.add(ivM1);tvMList.add(ivM2);tvMList.add(ivM3);tvMList.add(ivM4);tvMList.add(ivM5);tvMList.add(ivM6);
		
		ivMMPri1=(TextView)findViewById(R.id.text_price_erbai);
		ivMMPri2=(TextView)findViewById(R.id.text_price_sibai);
		ivMMPri3=(TextView)findViewById(R.id.text_price_babai);
		ivMMPri4=(TextView)findViewById(R.id.text_price_yiqian);
		ivMMPri5=(TextView)findViewById(R.id.text_price_yiqianwu);
		ivMMPri6=(TextView)findViewById(R.id.text_price_erqian);
		tvMPriList.add(ivMMPri1);tvMPriList.add(ivMMPri2);tvMPriList.add(ivMMPri3);tvMPriList.add(ivMMPri4);
		tvMPriList.add(ivMMPri5);tvMPriList.add(ivMMPri6);
		
		ivMMin1=(TextView)findViewById(R.id.text_min_erbai);
		ivMMin2=(TextView)findViewById(R.id.text_min_sibai);
		ivMMin3=(TextView)findViewById(R.id.text_min_babai);
		ivMMin4=(TextView)findViewById(R.id.text_min_yiqian);
		ivMMin5=(TextView)findViewById(R.id.text_min_yiqianwu);
		ivMMin6=(TextView)findViewById(R.id.text_min_erqian);
		tvMMinList.add(ivMMin1);tvMMinList.add(ivMMin2);tvMMinList.add(ivMMin3);tvMMinList.add(ivMMin4);
		tvMMinList.add(ivMMin5);tvMMinList.add(ivMMin6);
		
		ivlist.add(iv1); ivlist.add(iv2); ivlist.add(iv3); ivlist.add(iv4); ivlist.add(iv5); ivlist.add(iv6);
		
		gl1 = (GridLayout)findViewById(R.id.buyprice_1);
		gl2 = (GridLayout)findViewById(R.id.buyprice_2);
		gl3 = (GridLayout)findViewById(R.id.buyprice_3);
		gl4 = (GridLayout)findViewById(R.id.buyprice_4);
		gl5 = (GridLayout)findViewById(R.id.buyprice_5);
		gl6 = (GridLayout)findViewById(R.id.buyprice_6);
		
		gllist.add(gl1); gllist.add(gl2); gllist.add(gl3); gllist.add(gl4); gllist.add(gl5); gllist.add(gl6);
		
		tv = (TextView) findViewById(R.id.text_charge_num);
		// Runs in the background; the response reaches the handler with arg1 1.
		new Thread(new HttpHandlerRun(handler,"http://"+this.getResources().getString(R.string.url)+"/app/recharge",null,1)).start();
	}
	
	/**
	 * Opens the payment demo screen directly, without reading the selected package.
	 */
	public void onChargeTwozoo(View v) {		
		Toast.makeText(this, "charge > 200RMB", Toast.LENGTH_SHORT).show();		
        Intent intent = new Intent(this, PayDemoActivity.class);  
        startActivity(intent);	
	}
	
	public void onBackThisFinish(View v){
		this.finish();
	}
	
	
	/**
	 * onBuyTimes1–6 differ only in the index. Each reads the handler's tags, e.g. tags "200",
	 * "400" and "0.0" give buyPrice 200.0, hdMin 400.0 and zhdMin 0.0.
	 */
	public void onBuyTimes1(View v)
	{
		checkView(0);
		
		buyPrice=Double.parseDouble(tvMPriList.get(0).getTag().toString());
		hdMin=Double.parseDouble(tvMMinList.get(0).getTag().toString());
		zhdMin=Double.parseDouble(tvMList.get(0).getTag().toString());
	}
	public void onBuyTimes2(View v)
	{
		checkView(1);
		buyPrice=Double.parseDouble(tvMPriList.get(1).getTag().toString());
		hdMin=Double.parseDouble(tvMMinList.get(1).getTag().toString());
		zhdMin=Double.parseDouble(tvMList.get(1).getTag().toString());
	}
	public void onBuyTimes3(View v)
	{
		checkView(2);
		buyPrice=Double.parseDouble(tvMPriList.get(2).getTag().toString());
		hdMin=Double.parseDouble(tvMMinList.get(2).getTag().toString());
		zhdMin=Double.parseDouble(tvMList.get(2).getTag().toString());
	}
	public void onBuyTimes4(View v)
	{
		checkView(3);
		buyPrice=Double.parseDouble(tvMPriList.get(3).getTag().toString());
		hdMin=Double.parseDouble(tvMMinList.get(3).getTag().toString());
		zhdMin=Double.parseDouble(tvMList.get(3).getTag().toString());
	}
	public void onBuyTimes5(View v)
	{
		checkView(4);
		buyPrice=Double.parseDouble(tvMPriList.get(4).getTag().toString());
		hdMin=Double.parseDouble(tvMMinList.get(4).getTag().toString());
		zhdMin=Double.parseDouble(tvMList.get(4).getTag().toString());
	
	}
	public void onBuyTimes6(View v)
	{
		checkView(5);
		buyPrice=Double.parseDouble(tvMPriList.get(5).getTag().toString());
		hdMin=Double.parseDouble(tvMMinList.get(5).getTag().toString());
		zhdMin=Double.parseDouble(tvMList.get(5).getTag().toString());
		
		
	
	}
	/**
	 * Resets all six icons and tiles to unchecked, then marks only the one at idx, which must be
	 * between 0 and 5.
	 */
	public void checkView(int idx)
	{
		for(ImageView iv:ivlist)
		{
			iv.setBackgroundResource(R.drawable.lf_no_checked);
		}
		for(GridLayout gl:gllist)
		{
			gl.setBackgroundResource(R.drawable.lf_charge_no_checked);
		}
		ivlist.get(idx).setBackgroundResource(R.drawable.lf_checked);
		gllist.get(idx).setBackgroundResource(R.drawable.lf_charge_checked);
	}
	
	/**
	 * Passes no extras to the payment screen; the selection is held only in the static fields.
	 */
	public void onBeginPay(View v)
	{
		System.out.println("--------------------------------------------");
		Intent intent = new Intent(this, OnlinePayActivity.class);  
        startActivity(intent);
	}
}
