/*
 * Builds one chat line for the live room: a text label followed by an animated gift image 40 times
 * the screen density wide and high, and a blank spacer, laid out left to right. Gift gifs are
 * looked up by name in the static mbit cache; a miss starts a background download whose stream
 * arrives in handl, which reads it into bytes, shows it and caches it. createMsg stacks lines
 * vertically by placing each new view below the one whose id it is given and returning the new
 * view's id for the next call.
 */
package com.example.vhall2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.example.httpbase.HttpImage;
import com.example.luofeimm.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MyLiveRoomMsgView extends RelativeLayout {
          
         /**
          * Kept as fields because handl uses them after the constructor returns, when the download
          * finishes.
          */
         GifView iv =null;
         TextView tv1=null;
         String imgNa=null;
         /**
          * Shared by all message views: a name already here is shown from this map instead of
          * being downloaded again. The gif's bytes are kept, since a stream can be read only once.
          */
         public static Map<String, byte[]> mbit = new HashMap<String, byte[]>() ;
         /**
          * Built on the constructing thread, so the download result is applied there rather than
          * on the download thread.
          */
         private Handler handl=new Handler(){
        	  public void handleMessage(Message msg) {    
        	    	// The value 1 matches the argument passed to HttpImage in the constructor.
        	    	if(msg.arg1==1){
        	    		InputStream gif2=(InputStream) msg.obj;
	       				if(iv!=null)
	       				{
		       				try {
								byte[] gif=null;
		        				if(gif2!=null){
		        					ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		        					byte[] buffer=new byte[1024];
		        					// Reads 1 KB chunks until the stream reports -1, then closes
		        					// it.
		        					for(int len;(len=gif2.read(buffer))!=-1;)
		        						bytes.write(buffer,0,len);
		        					gif2.close();
		        					gif=bytes.toByteArray();
		       				    iv.setGifImage(new ByteArrayInputStream(gif));
		        				}
								// If the stream was null a null is stored, and since the
								// constructor checks for a non-null entry, a later message with
								// this name downloads again.
								mbit.put(imgNa, gif);
							} catch (Exception e) {
							}
	       					// Once the gif has a measured height above 10 px the label is
	       					// stretched to match, so text and image line up.
	       					if(iv.getHeight()>10)
		        				tv1.setHeight(iv.getHeight());
	       				}
        	    	}
        	    }
        	 };
         /**
          * 一条消息：文字加礼物动图
          * 
          * @param context
          * @param rscolor
          * @param txt
          * @param imgName
          * @param rid 控件的标记
          */
         public MyLiveRoomMsgView(Context context,int rscolor,String txt,String imgName,int rid) {   
             super(context);  
             imgNa=imgName;
             RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(  
                     RelativeLayout.LayoutParams.WRAP_CONTENT,  
                     RelativeLayout.LayoutParams.WRAP_CONTENT);  
             layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);  
             
             tv1 = new TextView(context);  
             tv1.setLayoutParams(layoutParams2);  
             tv1.setText(txt);  
             tv1.setTextColor(rscolor); 
             // rid 0 gives label id 1200001 and image id 1200002; the image's RIGHT_OF rule
             // depends on the label id being set first.
             tv1.setId(rid*100+1200001);  
             tv1.setGravity(Gravity.CENTER);//居中  
             tv1.setBackgroundResource(R.drawable.blackbgtwooo);//背景色
             
             RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(  
                     RelativeLayout.LayoutParams.WRAP_CONTENT,  
                     RelativeLayout.LayoutParams.WRAP_CONTENT);
             layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);  
             layoutParams3.addRule(RelativeLayout.RIGHT_OF ,tv1.getId());
             // The cast drops fractions before multiplying: density 2.0 gives 80 px, and 1.5 gives
             // 40.
             layoutParams3.width=40*(int)MyLiveRoomActivity.density;
             layoutParams3.height=40*(int)MyLiveRoomActivity.density;
            
             iv = new GifView(context);
             iv.setShowDimension(40*(int)MyLiveRoomActivity.density, 40*(int)MyLiveRoomActivity.density);
             if(imgName!=null){
            	 if(mbit.get(imgName)!=null)
            	 {
            		 try {
            			 iv.setGifImage(new ByteArrayInputStream(mbit.get(imgName)));
     				} catch (Exception e) {
     				}
            	 }
            	 else
            	 {
	            	 // Passes handl and arg 1 so the result comes back to the arg1 == 1 branch
	            	 // above.
	            	 new Thread(new HttpImage(handl,"http://gifts.example/lfRes/userResource/zblwImage2/"+imgName+".gif",1,"sadfasdfs")).start();
            	 }
             }
             else{
            	 // With no gift name the bundled placeholder gif is shown and nothing is
            	 // downloaded.
            	 iv.setGifImage(R.drawable.tmgiftimg);
                 if(getHeight()>10)
 					tv1.setHeight(getHeight());
             }
             iv.setGifImageType(GifView.GifImageType.COVER);
             iv.setId(rid*100+1200002);
             RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(  
                     RelativeLayout.LayoutParams.WRAP_CONTENT,  
                     RelativeLayout.LayoutParams.WRAP_CONTENT);
             layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_TOP);  
             layoutParams4.addRule(RelativeLayout.RIGHT_OF ,iv.getId()); 
             TextView tv2 = new TextView(context); 
             tv2.setText("  ");
             // The label uses the params set on it earlier; the image and spacer get theirs here.
             this.addView(tv1);  
             this.addView(iv,layoutParams3);  
             System.out.println(iv.getHeight());
             this.addView(tv2,layoutParams4);  
         }  
         /**
          * 添加一条信息到信息布局
          * @param msgRelativeLayout
          * @param txt
          * @param imgName
          * @param rscolor
          * @param mlmvId
          * @return
          */
         public static int createMsg(Context context1,RelativeLayout msgRelativeLayout,String txt,String imgName,int rscolor,int mlmvId){
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(  
                              RelativeLayout.LayoutParams.WRAP_CONTENT,  
                              RelativeLayout.LayoutParams.WRAP_CONTENT);  
                     // A nonzero id places the new line below the previous line; zero marks the
                     // first line, which gets zero margins.
                     if(mlmvId!=0 )  
                     layoutParams.addRule(RelativeLayout.BELOW,mlmvId);  
                     else  
                    	                      layoutParams.setMargins(0, 0, 0, 0);
                    	                     // The previous line's id also becomes rid, so child
                    	                     // ids differ from line to line.
                    	                     MyLiveRoomMsgView mrv=new MyLiveRoomMsgView(context1,rscolor,txt,imgName,mlmvId).getMe();
                                             // mlmvId 0 gives view id 1100000; passing that back
                                             // puts the next line below it with id 2200000.
                                             mrv.setId(mlmvId+1100000);  
                                             int mlm= mrv.getId();  
                                             msgRelativeLayout.addView(mrv,layoutParams);//添加一条信息
                    return mlm;
         }
         public MyLiveRoomMsgView getMe(){
                   return this;
         }
         }
