/*
 * Inflates its layout into itself and reads the title, desc_on and desc_off attributes through the
 * TextView styleable. setRb sets the box and the matching description together, and checkRb reads
 * the box back.
 */
package com.example.luofeimm.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.luofeimm.R;

/**
 * A settings row: a title, a description for the on and the off state, and a check box. The row
 * itself takes the click.
 */
public class SettingItemView extends RelativeLayout {
	private final CheckBox cbStatus;
	private final TextView tvDesc;
	private final String descOn;
	private final String descOff;

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.setting_item_view, this);
		// The TypedArray is recycled once the three strings have been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);
		((TextView) findViewById(R.id.tv_title)).setText(a.getString(R.styleable.TextView_title));
		descOn = a.getString(R.styleable.TextView_desc_on);
		descOff = a.getString(R.styleable.TextView_desc_off);
		a.recycle();
		tvDesc = (TextView) findViewById(R.id.tv_desc);
		cbStatus = (CheckBox) findViewById(R.id.cb_status);
		// The box ignores touches and focus, so taps go to the row instead, and the box changes
		// only through setRb.
		cbStatus.setClickable(false);
		cbStatus.setFocusable(false);
	}

	public void setRb(boolean checked) {
		cbStatus.setChecked(checked);
		tvDesc.setText(checked ? descOn : descOff);
	}

	public boolean checkRb() {
		return cbStatus.isChecked();
	}
}
