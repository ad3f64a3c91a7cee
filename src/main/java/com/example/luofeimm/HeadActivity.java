package com.example.luofeimm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**修改头像
 *
 */
public class HeadActivity extends Activity  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);  
		innerIntent.setType("image/*");  
	    Intent wrapperIntent = Intent.createChooser(innerIntent, null);  
	    // The picked image comes back in onActivityResult under REQUEST_IMAGE_ACTIVITY; this
	    // activity sets no layout of its own.
	    startActivityForResult(wrapperIntent, Constants.REQUEST_IMAGE_ACTIVITY);  
	}

	/** Hands the picked picture (or the cancel) on as this screen's own result. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
}
