/*
 * Lets a user fill in and save a live room's title, start time, description, optional
 * six-character password and cover image, and from there enter the room. On creation it fetches
 * the stored room info on a worker thread. Each network call runs off the main thread and reports
 * back through mHandler, whose handleMessage passes results to the on... callbacks that update
 * views. A picked image goes through a crop screen, is previewed locally and is uploaded under a
 * generated name kept in the static LIVE_PIC, which the save request then sends. The bSFlag field
 * links toLive to onLiveInfoSaved.
 */
package com.example.vhall2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.luofeimm.R;
import com.example.httpbase.HttpBase;
import com.example.httpbase.HttpImage;
import com.example.luofeimm.WebPageActivity;
import com.example.luofeimm.imgcrop.ClipImageActivity;
import com.example.luofeimm.util.DateTimePickDialogUtil;
import com.dortarix.vinnylive.CameraView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CompleteLiveInfoActivity extends Activity
{
    /**
     * Field names for the room info: DOWNLOAD holds the keys read from the map the retrieve call
     * returns, and UPLOAD holds the parameter names the save call sends; each DOWNLOAD entry pairs
     * with the UPLOAD entry of the same name.
     */
    private static final class KEY
    {
        static final class DOWNLOAD
        {
            static final String TITLE = "zbBFBiaoTi";            //标题
            static final String START = "dateTimeKaiShiShiJian";    //开始时间
            static final String DESP = "zbBFWeiXinFenXiangMiaoShu"; //描述
            static final String PIC = "zbBFTouXiang";               //图片
            static final String PSW = "zbBFpwd";                    //房间密码
        }

        static final class UPLOAD
        {
            static final String TITLE = "tit";
            static final String START = "btim";
            static final String DESP = "det";
            static final String PIC = "img";
            static final String PSW = "pwd";
        }
    }

    public static final String SERVER = HttpBase.SERVER;

    private static final String API_RETRIEVE_LIVE_INFO = "/app/getLiveInfoData";
    private static final String API_SAVE_LIVE_INFO = "/app/saveLiveInfo";
    private static final String API_UPLOAD_IMAGE = "/view/clientUploadImage?type=6&imgNameTime=";
    private static final String EXTENSION = ".jpg";
    private static final String URI_PIC = "/resource/zbImage/";
    /**
     * Image name shared by upload and save. It is set from the fetched info or, after a crop, to
     * the current time in milliseconds plus EXTENSION, e.g. 123456 gives "123456.jpg". Being
     * static, it outlives this activity; until something sets it, it is null and the save sends
     * null for the image.
     */
    private static String LIVE_PIC = null;

    /**
     * These are the what codes for messages posted to mHandler; the image download reply is told
     * apart by arg1 instead, using MSG_ARG1_IMG_DOWNLOADED.
     */
    private static final int MSG_WHAT_INFO_LOADED = 10000;
    private static final int MSG_WHAT_INFO_SAVED = 10001;
    private static final int MSG_WHAT_IMG_UPLOADED = 10002;

    private static final int MSG_ARG1_IMG_DOWNLOADED = 30000;

    private static final int REQ_CODE_IMG_SELECT = 20000;
    private static final int REQ_CODE_IMG_CROP = 20001;

    private EditText etLiveTitle;
    private TextView etLiveStartTime;
    private EditText etLiveDesp;
    private EditText etLivePsw;
    private CheckBox cbLivePsw;
    private ImageView imgLiveFront;
    private TextView text_regulations_mid;
    public TextView tvIMF;

    public SurfaceView sfv=null;
    public boolean bSFlag=false;

    private CameraView mCameraView;
    private Boolean mIsAutoFocus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_complete_live_info);

        sfv= (SurfaceView) findViewById(R.id.commain_surfaceview);
        etLiveTitle = (EditText) this.findViewById(R.id.edit_live_title);
        etLiveStartTime = (TextView) this.findViewById(R.id.edit_live_time);
        etLiveDesp = (EditText) this.findViewById(R.id.edit_live_descript);
        etLivePsw = (EditText) this.findViewById(R.id.edit_live_password);
        cbLivePsw = (CheckBox) this.findViewById(R.id.checkbox_password_state);
        imgLiveFront = (ImageView) this.findViewById(R.id.imgView_live_front);
        text_regulations_mid = (TextView) this.findViewById(R.id.text_regulations_mid);
        tvIMF=(TextView)this.findViewById(R.id.imgbtn_more_front);

        // Acts on ACTION_UP only and returns true for every event, so the view consumes the whole
        // gesture and opens the image picker once per tap.
        tvIMF.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnImageOnClick(v);
                }
                return true;
            }
        });

        // Opens the page on ACTION_DOWN and returns true for every event, so one touch starts the
        // page once, before the finger lifts.
        text_regulations_mid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下时
                    WebPageActivity.showLoadingImg = R.drawable.mmzbguanlitl;
                    WebPageActivity.loadUrl = "/AppRegLog/mmzbGltl.jsp";

                    Intent intent = new Intent(CompleteLiveInfoActivity.this, WebPageActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });

        // Returns at once; the fields are filled later when MSG_WHAT_INFO_LOADED reaches mHandler,
        // which already exists because field initializers run before onCreate.
        obtainLiveInfo();//获取房间信息

        mIsAutoFocus = true;
        mCameraView = new CameraView(this, sfv);
        mCameraView.init(0, new RelativeLayout.LayoutParams(0, 0), 0, mIsAutoFocus);

    }

    public void onBackThisFinish(View v)
    {
        this.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored here for both request codes.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQ_CODE_IMG_SELECT:
                {
                    // The picked Uri is turned into a file path and handed to the crop screen with
                    // the sizes 300 and 200; the crop result comes back as REQ_CODE_IMG_CROP.
                    Uri uri = data.getData();
                    ClipImageActivity.startActivity(CompleteLiveInfoActivity.this, ClipImageActivity.getFilePath(CompleteLiveInfoActivity.this, uri), REQ_CODE_IMG_CROP, 300, 200);
                    break;
                }
                case REQ_CODE_IMG_CROP:
                {
                    onImageSelectReturn(resultCode, data);
                    break;
                }
            }
        }
    }

    /**
     * Reads the cropped file path from the "crop_image" extra and uploads the file on a worker
     * thread. Without waiting for the upload, it decodes the same file on the main thread to
     * preview it. A null data does nothing.
     */
    private void onImageSelectReturn(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                final String path = data.getStringExtra("crop_image");
                new Thread()
                {
                    public void run()
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // Assigned before the upload is posted, so a save started afterwards
                            // sends this name whatever the upload's outcome; a missing file leaves
                            // the previous name in place.
                            LIVE_PIC = System.currentTimeMillis() + EXTENSION;
                            String url = SERVER + API_UPLOAD_IMAGE + LIVE_PIC;
                            //因为http超文本传输协议之间直接进行二进制数据传输，所以必须使用字节流，避免字符流进行编码时将二进制数据破坏，导致传输到服务器端的二进制数据出错
                            InputStream fis = null;
                            try
                            {
                                fis = new FileInputStream(file);
                                // mHandler and MSG_WHAT_IMG_UPLOADED are passed along, and that
                                // branch of handleMessage takes no action.
                                HttpBase.post(url, fis, mHandler,  MSG_WHAT_IMG_UPLOADED, 0);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                }.start();

                final Bitmap photo = BitmapFactory.decodeFile(path);
                imgLiveFront.setImageBitmap(photo);
            }
        }
        else
        {
            msg("用户取消");
        }
    }

    /**
     * Checking the box enables the field, focuses it and shows the keyboard; unchecking disables
     * it. Either way the text is cleared. An unchecked box therefore saves an empty password,
     * since btnSaveClick checks the length only while the box is checked.
     */
    public void onInputPwd(View v)
    {
        CheckBox cb = (CheckBox) v;
        if (cb.isChecked())
        {
            etLivePsw.setEnabled(true);
            etLivePsw.setFocusable(true);
            etLivePsw.requestFocus();
            InputMethodManager inputMgn = (InputMethodManager) etLivePsw.getContext().getSystemService(CompleteLiveInfoActivity.this.INPUT_METHOD_SERVICE);
            inputMgn.showSoftInput(etLivePsw, 0);
        }
        else
        {
            etLivePsw.setEnabled(false);
        }
        etLivePsw.setText("");
    }

    /**
     * Posts with no parameters and expects a Map. Whatever comes back, null included, is forwarded
     * as MSG_WHAT_INFO_LOADED; onLiveInfoDownload ignores null and empty maps.
     */
    private void obtainLiveInfo()
    {
        new Thread()
        {
            public void run()
            {
                Map res = HttpBase.post(null, SERVER + API_RETRIEVE_LIVE_INFO, Map.class);
                Message msg = mHandler.obtainMessage(MSG_WHAT_INFO_LOADED);
                msg.obj = res;
                mHandler.sendMessage(msg);
            }
        }.start();
    }


    /**
     * Created on the main thread with the no-argument constructor, so it runs on the main looper
     * and its callbacks may touch views. arg1 is checked in its own switch before what, so an
     * HttpImage reply is routed by arg1 whatever its what value.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                case MSG_ARG1_IMG_DOWNLOADED:
                {
                    onImageDownloaded(msg.obj);
                    break;
                }
            }

            switch (msg.what)
            {
                case MSG_WHAT_INFO_LOADED:
                {
                    onLiveInfoDownload(msg.obj);
                    break;
                }
                case MSG_WHAT_INFO_SAVED:
                {
                    onLiveInfoSaved(msg.obj);
                    break;
                }
                case MSG_WHAT_IMG_UPLOADED:
                {
                    //暂时不处理返回数据
                    break;
                }
            }
        }
    };

    /**
     * Each key fills its field only when present. A title with no description also fills the
     * description, and a present description overrides it. A non-blank password enables the field
     * and ticks the box. An image name is kept in LIVE_PIC and then fetched, so a save without a
     * new crop resends that name.
     */
    private void onLiveInfoDownload(Object obj)
    {
        if (obj != null)
        {
            Map<String, Object> liveInfo = (Map<String, Object>) obj;
            if (liveInfo.size() > 0)
            {
                Object oTitle = liveInfo.get(KEY.DOWNLOAD.TITLE);
                Object oStart = liveInfo.get(KEY.DOWNLOAD.START);
                Object oDesp = liveInfo.get(KEY.DOWNLOAD.DESP);
                Object oPic = liveInfo.get(KEY.DOWNLOAD.PIC);
                Object oPsw = liveInfo.get(KEY.DOWNLOAD.PSW);

                if (oTitle != null)
                {
                    etLiveTitle.setText(oTitle.toString());
                    if (oDesp == null)
                    {
                        etLiveDesp.setText(oTitle.toString());
                    }
                }
                if (oStart != null)
                {
                    etLiveStartTime.setText(oStart.toString());
                }
                if (oDesp != null)
                {
                    etLiveDesp.setText(oDesp.toString());
                }
                if (oPsw != null && !oPsw.toString().trim().isEmpty())
                {
                    etLivePsw.setText(oPsw.toString());
                    etLivePsw.setEnabled(true);
                    cbLivePsw.setChecked(true);
                }
                if (oPic != null)
                {
                    LIVE_PIC = oPic.toString();
                    startLoadPic(LIVE_PIC);
                }
            }
        }
    }

    /**
     * Fetches SERVER + URI_PIC + imageName on a new thread, e.g. "a.jpg" becomes SERVER +
     * "/resource/zbImage/a.jpg". HttpImage is given mHandler and MSG_ARG1_IMG_DOWNLOADED, which
     * handleMessage matches against arg1.
     */
    private void startLoadPic(String imageName)
    {
        new Thread(new HttpImage(mHandler, SERVER + URI_PIC + imageName, MSG_ARG1_IMG_DOWNLOADED)).start();
    }

    /**
     * A null result leaves the current image unchanged.
     */
    private void onImageDownloaded(Object bmp)
    {
        if (bmp != null)
        {
            Bitmap img = (Bitmap) bmp;
            imgLiveFront.setImageBitmap(img);
        }
    }

    private void onLiveInfoSaved(Object res)
    {
        // The request answers "" when it fails or the server answers with an error status.
        if ("".equals(res))
        {
            bSFlag=false;
            msg("保存失败！");
            return;
        }
        msg("保存成功！");
        // Set only by toLive. It is cleared after one navigation, a refused form or a failed
        // save, so a plain save never opens the room.
        if(bSFlag)
        {
            Intent intent =new Intent(this,MyLiveRoomActivity.class);
            startActivity(intent);
            bSFlag=false;
        }
    }

    public void timeOnClick(View v)
    {
        // etLiveStartTime is handed to the dialog helper; btnSaveClick later reads the start time
        // only from that view's text.
        DateTimePickDialogUtil timePicker = new DateTimePickDialogUtil(this, "");
        timePicker.dateTimePicKDialog(etLiveStartTime);
    }


    /**
     * Asks any app handling ACTION_GET_CONTENT for an image; the result returns to
     * onActivityResult as REQ_CODE_IMG_SELECT and leads to the crop step.
     */
    public void btnImageOnClick(View v)
    {
        Intent intentSelectImage = new Intent(Intent.ACTION_GET_CONTENT);
        intentSelectImage.setType("image/*");
        startActivityForResult(intentSelectImage, REQ_CODE_IMG_SELECT);
    }

    /**
     * The flag must be set before btnSaveClick runs, because that method clears it when the form
     * is refused.
     */
    public void toLive(View v)
    {
        bSFlag=true;
        btnSaveClick(v);

    }
    public void btnSaveClick(View v)
    {
        // Values are trimmed and captured as finals for the worker thread, so edits made after the
        // tap don't change what is sent.
        final String title = etLiveTitle.getText().toString().trim();
        final String start = etLiveStartTime.getText().toString().trim();
        final String desp = etLiveDesp.getText().toString().trim();
        final String psw = etLivePsw.getText().toString().trim();

        // Checks run in order and only the first failure is shown.
        if (title.isEmpty())
        {
            bSFlag=false;
            msg("填写标题");
        }
        else if (start.isEmpty())
        {
            bSFlag=false;
            msg("选择开始时间");
        }
        else if (cbLivePsw.isChecked() && psw.length() != 6)
        {
            // Length is counted after trimming, e.g. " 12345 " becomes five characters and is
            // refused.
            bSFlag=false;
            msg("密码是6位数字");
        }
        else
        {
            new Thread()
            {
                public void run()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(KEY.UPLOAD.TITLE, title);
                    params.put(KEY.UPLOAD.START, start);
                    params.put(KEY.UPLOAD.DESP, desp);
                    // May be null if no image was fetched or cropped in any instance so far.
                    params.put(KEY.UPLOAD.PIC, LIVE_PIC);
                    params.put(KEY.UPLOAD.PSW, psw);

                    // No result type is passed; the raw reply goes to onLiveInfoSaved through
                    // MSG_WHAT_INFO_SAVED.
                    Object res = HttpBase.post(params, SERVER + API_SAVE_LIVE_INFO, null);

                    Message msg = mHandler.obtainMessage(MSG_WHAT_INFO_SAVED);
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    private void msg(String m)
    {
        // Every caller in this activity runs on the main thread: click handlers, onActivityResult
        // and mHandler callbacks.
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }
}
