/*
 * Form for adding a new activity or editing an existing one. When started with extras, it fills in
 * title, content, begin and end from the row passed by RoomActMain and keeps that row's id;
 * otherwise it starts empty. Any text change in the four fields clears editSaved, which decides
 * whether saving posts to the server and whether leaving asks for confirmation. Saving runs the
 * post on a background thread and hands the response to onActSaved through mHandler, and the
 * result code set before finishing tells RoomActMain whether to reload its list.
 */
package com.example.vhall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.luofeimm.R;
import com.example.luofeimm.util.DateTimePickDialogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RoomActChange extends Activity implements TextWatcher {
	private EditText etTitle;
	private EditText etDesc;
	private TextView tvStart;
	private TextView tvEnd;

	private TextView tvAppTitle;

	private ProgressDialog mProgressDialog;

	/**
	 * Starts true and turns false on the first text change; the fields are filled in onCreate
	 * before the listeners are attached, so that filling does not count as an edit.
	 */
	private boolean editSaved = true;
	/**
	 * Non-null only in edit mode; it adds the id parameter to the save request and selects the
	 * update message code.
	 */
	private Integer updateId = null;

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case RoomActMain.CONSTANTS.INT.MSG_WHAT_ACT_SAVE:
			case RoomActMain.CONSTANTS.INT.MSG_WHAT_ACT_UPDATE:
				onActSaved(msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_room_activity_add);
		etTitle = (EditText) this.findViewById(R.id.edit_act_add_tit);
		etDesc = (EditText) this.findViewById(R.id.edit_act_add_con);
		tvStart = (TextView) this.findViewById(R.id.txt_act_add_begin_num);
		tvEnd = (TextView) this.findViewById(R.id.txt_act_add_end_num);
		tvAppTitle = (TextView) this.findViewById(R.id.text_title);

		mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		mProgressDialog.setMessage("保存中。。。");
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);

		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		if (data != null) {
			// getInt yields 0 when the key is absent, so any extras at all put the form into edit
			// mode with some id.
			Integer id = data.getInt(RoomActMain.CONSTANTS.KEY.DOWN.ID);
			this.updateId = id;
			String title = data.getString(RoomActMain.CONSTANTS.KEY.DOWN.TITLE);
			String desc = data.getString(RoomActMain.CONSTANTS.KEY.DOWN.DESC);
			String start = data.getString(RoomActMain.CONSTANTS.KEY.DOWN.BEGIN);
			String end = data.getString(RoomActMain.CONSTANTS.KEY.DOWN.END);
			if (title != null) {
				etTitle.setText(title);
			}
			if (desc != null) {
				etDesc.setText(desc);
			}
			if (start != null) {
				tvStart.setText(start);
			}
			if (end != null) {
				tvEnd.setText(end);
			}
			tvAppTitle.setText("修改活动");
		} else {
			tvAppTitle.setText("添加活动");
		}

		tvStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new picker that writes the chosen value into the tapped field,
				// which in turn fires the text watcher.
				DateTimePickDialogUtil timePicker = new DateTimePickDialogUtil(
						RoomActChange.this, "");
				timePicker.dateTimePicKDialog(tvStart);
			}
		});
		tvEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTimePickDialogUtil timePicker = new DateTimePickDialogUtil(
						RoomActChange.this, "");
				timePicker.dateTimePicKDialog(tvEnd);
			}
		});

		// Registered after the fields are filled, so only later changes, including picker results,
		// mark the form as modified.
		etTitle.addTextChangedListener(this);
		etDesc.addTextChangedListener(this);
		tvStart.addTextChangedListener(this);
		tvEnd.addTextChangedListener(this);

		super.onCreate(savedInstanceState);
	}

	public void btnSaveOnClick(View v) {
		final String title = etTitle.getText().toString();
		final String desc = etDesc.getText().toString();
		final String start = tvStart.getText().toString();
		final String end = tvEnd.getText().toString();
		boolean _title, _desc, _start, _end;
		// Blank and whitespace-only values count as missing; only the first missing field, checked
		// in the order title, content, begin, end, is reported.
		_title = title == null || title.trim().isEmpty();
		_desc = desc == null || desc.trim().isEmpty();
		_start = start == null || start.trim().isEmpty();
		_end = end == null || end.trim().isEmpty();
		if (_title) {
			prompt("请填写标题！");
		} else if (_desc) {
			prompt("请填写内容！");
		} else if (_start) {
			prompt("请填写开始时间！");
		} else if (_end) {
			prompt("请填写结束时间！");
		} else {
			// Nothing changed since the form opened, so the server is skipped and the caller is
			// told the activity is already saved.
			if (editSaved) {
				this
						.setResult(RoomActMain.CONSTANTS.INT.RESULT_CODE_SAVE_NOT_MODIFY);
				this.finish();
			} else {
				// The dialog cannot be cancelled, so it stays up until onActSaved dismisses it
				// when the reply arrives.
				mProgressDialog.show();
				new Thread() {
					public void run() {
						Message msg = null;
						try {
							Map<String, String> params = new HashMap();
							// The message code is chosen before the request so it is set even if
							// the post throws; both codes lead to onActSaved.
							if (updateId != null) {
								msg = mHandler
										.obtainMessage(RoomActMain.CONSTANTS.INT.MSG_WHAT_ACT_UPDATE);
								params.put(
										RoomActMain.CONSTANTS.KEY.SAVE.ID,
										updateId.toString());
							} else {
								msg = mHandler
										.obtainMessage(RoomActMain.CONSTANTS.INT.MSG_WHAT_ACT_SAVE);
							}
							params
									.put(RoomActMain.CONSTANTS.KEY.SAVE.TITLE,
											title);
							params
									.put(RoomActMain.CONSTANTS.KEY.SAVE.DESC,
											desc);
							// the picker gives no seconds, so append them; a time prefilled
							// from the server already has them
							params.put(RoomActMain.CONSTANTS.KEY.SAVE.BEGIN,
									start.split(":").length > 2 ? start : start + ":0");
							params.put(RoomActMain.CONSTANTS.KEY.SAVE.END,
									end.split(":").length > 2 ? end : end + ":0");
							Map<String, Object> res = HttpBase
									.postMap(
											params,
											HttpBase.SERVER
													+ RoomActMain.CONSTANTS.API.SAVE);
							// On a JSONException this line is skipped, msg.obj stays null, and
							// onActSaved reports the save as failed.
							msg.obj = res;
						} catch (JSONException e) {
						}
						mHandler.sendMessage(msg);
					}
				}.start();
			}
		}

	}

	public void onActSaved(Object obj) {
		mProgressDialog.dismiss();
		if (obj != null) {
			@SuppressWarnings("unchecked")
			Object r = ((Map<String, String>) obj).get("r");
			// Only a reply whose "r" entry prints as "200" counts as success; new and updated
			// activities alike then finish with RESULT_CODE_ADD_NEW, which makes RoomActMain
			// reload its list.
			if (r != null && r.toString().equals("200")) {
				this
						.setResult(RoomActMain.CONSTANTS.INT.RESULT_CODE_ADD_NEW);
				this.finish();
				return;
			}
		}
		prompt("保存失败！");
	}

	private void prompt(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void btnBackOnClick(View v) {
		if (this.editSaved == false) {
			exitUnsaved();
		} else {
			this
					.setResult(RoomActMain.CONSTANTS.INT.RESULT_CODE_NOT_ADD);
			this.finish();
		}
	}

	/**
	 * With unsaved edits the back key is consumed and a confirm dialog is shown; otherwise the
	 * not-modified result is set and the case falls through to default, so the superclass handles
	 * the key.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (editSaved == false) {
				exitUnsaved();
				return true;
			} else {
				this
						.setResult(RoomActMain.CONSTANTS.INT.RESULT_CODE_BACK_NOT_MODIFY);
			}
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	private void exitUnsaved() {
		new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT).setTitle(
				"提示").setMessage("修改还未保存，是否退出？").setPositiveButton("退出",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RoomActChange.this
								.setResult(RoomActMain.CONSTANTS.INT.RESULT_CODE_BACK_NOT_MODIFY);
						RoomActChange.this.finish();
					}
				}).setNegativeButton("继续编辑", null).show();
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Fires for the two edit boxes and the two time fields alike, so any change, even one that
	 * restores the old text, marks the form as unsaved.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		this.editSaved = false;
	}
}
