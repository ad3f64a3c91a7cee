package com.example.vhall2;

import android.os.Bundle;

import com.dortarix.vinnylive.NativeLive;
import com.example.luofeimm.R;

/**
 * The landscape twin of BroadcastActivity: its own layout, the camera in landscape and
 * "orientation":0 in the publish parameters.
 */
public class BroadcastLandActivity extends BroadcastActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mLayoutId = R.layout.broadcast_land_vhall;
		mOri = NativeLive.Screen_orientation_landscape;
		mExtraParam = "\"orientation\":0,";
		super.onCreate(savedInstanceState);
	}
}
