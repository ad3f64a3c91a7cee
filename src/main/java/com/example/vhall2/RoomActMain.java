/*
 * Lists the room activities and lets the user add, edit or delete them. Loading, deleting and
 * saving (in RoomActChange) each run their HTTP post on a plain thread and send the outcome to a
 * handler, with message codes kept in CONSTANTS.INT. onListLoaded rebuilds the adapter and keeps
 * the rows in listRoomActs, which toUpdateRoomAct later searches by id. Adding and editing start
 * RoomActChange for a result, and onActivityResult reloads the list when a save went through.
 * CONSTANTS also holds the parameter names sent to the server (SAVE) and the field names read from
 * its rows (DOWN), which differ for id, begin and end.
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
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.example.httpbase.HttpBase;
import com.example.luofeimm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RoomActMain extends Activity {

	private ListView listViewRoomAct;
	private List<Map<String, Object>> listRoomActs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_room_activity);
		listViewRoomAct = (ListView) this.findViewById(R.id.listViewRoomAct);
		// Created before initActList, which shows it at once; it is shown again on every reload
		// after a delete or save and dismissed in onListLoaded.
		mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		mProgressDialog.setMessage("往期活动加载中。。。");

		initActList();
		super.onCreate(savedInstanceState);
	}

	private ProgressDialog mProgressDialog;

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CONSTANTS.INT.MSG_WHAT_LIST_LOADED:
				onListLoaded(msg.obj);
				break;
			case CONSTANTS.INT.MSG_WHAT_ACT_DELETE:
				onActDel(msg.obj);
				break;
			}
		}
	};

	private void initActList() {
		this.mProgressDialog.show();
		new Thread() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// msg.obj stays null unless the reply has "r" equal to "200" and a "rows" entry,
				// so any failed or rejected load reaches onListLoaded as null.
				Message msg = mHandler
						.obtainMessage(CONSTANTS.INT.MSG_WHAT_LIST_LOADED);
				Map<String, Object> res;
				try {
					res = HttpBase.postMap(null, HttpBase.SERVER
							+ CONSTANTS.API.LIST);
					if (res != null) {
						Object ostatus = res.get("r");
						Object rows = res.get("rows");
						if (ostatus != null && rows != null
								&& "200".equals(ostatus.toString())) {
							msg.obj = rows;
						}
					}
				} catch (Exception e) {
				}

				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * A null result (a failed load) keeps the previous adapter and listRoomActs, and says so; an
	 * empty one shows the empty list.
	 */
	private void onListLoaded(Object obj) {
		mProgressDialog.dismiss();
		if (obj != null) {
			List<Map<String, Object>> resObj = (List<Map<String, Object>>) obj;
				// The rows are kept so that toUpdateRoomAct can find the full record of the tapped
				// item by its id.
				listRoomActs = resObj;
				// The id key appears twice so it is bound to both the delete and the edit button;
				// their listeners then read the view's tag as the activity id.
				BaseAdapter simpleAdapter = new LiveReviewActivity.MySimpleAdpater(this,
						resObj, R.layout.activity_room_activity_list,
						new String[] { CONSTANTS.KEY.DOWN.ID,
								CONSTANTS.KEY.DOWN.ID,
								CONSTANTS.KEY.DOWN.TITLE,
								CONSTANTS.KEY.DOWN.DESC,
								CONSTANTS.KEY.DOWN.BEGIN,
								CONSTANTS.KEY.DOWN.END }, new int[] {
								R.id.text_btn_delete, R.id.text_btn_edit,
								R.id.txt_act_title, R.id.txt_act_des,
								R.id.txt_act_time_begin_num,
								R.id.txt_act_time_end_num }, 
								new int[]{R.id.text_btn_delete, R.id.text_btn_edit},
								new View.OnClickListener[]{
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Object oid = v.getTag();
											if (oid != null) {
												confirm2Del(oid);
											} else {
												log("暂时无法删除，请稍后重试！");
											}
										}
									},
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Object oid = v.getTag();
											if (oid != null) {
												toUpdateRoomAct(oid);
											} else {
												log("暂时无法修改，请稍后重试！");
											}
										}
									}
								});
				listViewRoomAct.setAdapter(simpleAdapter);
		} else {
			log("加载失败,请退出重试.");
		}
	}

	public void onActDel(Object obj) {
		if (obj != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) obj;
			if (map != null && map.size() > 0) {
				Object ost = map.get("r");
				// A successful delete reloads the whole list from the server rather than removing
				// the row locally.
				if (ost != null && ost.toString().equals("200")) {
					log("删除成功");
					initActList();
					return;
				}
			}
		}

		log("删除失败！");
	}

	private void confirm2Del(Object oid) {
		final String actid = oid.toString();
		// Nothing is sent until the user confirms; the negative button just closes the dialog.
		new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT).setTitle("提示")
				.setMessage("确定删除？").setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								new Thread() {
									public void run() {
										Message msg = mHandler
												.obtainMessage(CONSTANTS.INT.MSG_WHAT_ACT_DELETE);
										// The delete request uses the SAVE id name, "aid", while
										// rows carry their id under "id".
										Map<String, String> param = new HashMap<String, String>();
										param.put(CONSTANTS.KEY.SAVE.ID, actid);
										try {
											Map<String, Object> res = HttpBase
													.postMap(
															param,
															HttpBase.SERVER
																	+ CONSTANTS.API.DELETE);
											// A JSONException leaves msg.obj null, which onActDel
											// reports as a failed delete.
											msg.obj = res;
										} catch (JSONException e) {
										}
										mHandler.sendMessage(msg);
									}
								}.start();

							}
						}).setNegativeButton("不", null).create().show();

	}

	private void log(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void toUpdateRoomAct(Object oid) {
		String actId = oid.toString();
		// Ids are compared as strings, so an Integer 7 in a row matches a tag of 7 or "7"; the
		// first match wins and the loop stops there.
		for (Map<String, Object> l : listRoomActs) {
			if (l == null)
				continue;
			Object listOId = l.get(CONSTANTS.KEY.DOWN.ID);
			if (listOId != null && listOId.toString().equals(actId)) {
				Object upId = l.get(CONSTANTS.KEY.DOWN.ID);
				Object upTitle = l.get(CONSTANTS.KEY.DOWN.TITLE);
				Object upDesc = l.get(CONSTANTS.KEY.DOWN.DESC);
				Object upBegin = l.get(CONSTANTS.KEY.DOWN.BEGIN);
				Object upEnd = l.get(CONSTANTS.KEY.DOWN.END);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// finished activities can no longer be edited
				try {
					// The end time is expected in the pattern above; an end time that cannot be
					// parsed is ignored and editing goes ahead.
					Date endtime = sdf.parse(upEnd.toString());
					if (endtime.getTime() < System.currentTimeMillis()) {
						log("活动已结束，无法修改");
						return;
					}
				} catch (ParseException e) {
				}

				Intent i = new Intent(this, RoomActChange.class);
				Bundle bundle = new Bundle();
				// The row values are cast directly, so the id must be an Integer and the text
				// fields Strings for the bundle that RoomActChange reads.
				bundle.putInt(CONSTANTS.KEY.DOWN.ID, (Integer) upId);
				bundle.putString(CONSTANTS.KEY.DOWN.TITLE, (String) upTitle);
				bundle.putString(CONSTANTS.KEY.DOWN.DESC, (String) upDesc);
				bundle.putString(CONSTANTS.KEY.DOWN.BEGIN,
						(String) upBegin);
				bundle.putString(CONSTANTS.KEY.DOWN.END, (String) upEnd);
				i.putExtras(bundle);
				this.startActivityForResult(i,
						CONSTANTS.INT.REQ_CODE_UPDATE);
				break;
			}
		}

	}

	/**
	 * Only the two save results trigger a reload; the back and not-added codes pass through both
	 * switches with no action.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CONSTANTS.INT.REQ_CODE_UPDATE:
		case CONSTANTS.INT.REQ_CODE_NEW:
			switch (resultCode) {
			case CONSTANTS.INT.RESULT_CODE_UPDATE:
			case CONSTANTS.INT.RESULT_CODE_ADD_NEW:
				log("活动保存成功！");
				initActList();
				break;
			case CONSTANTS.INT.RESULT_CODE_SAVE_NOT_MODIFY:
				log("活动已保存！");
				break;
			}
			break;
		}
	}

	public void btnAddRoomActOnClick(View v) {
		Intent i = new Intent(this, RoomActChange.class);
		this.startActivityForResult(i, CONSTANTS.INT.REQ_CODE_NEW);
	}

	public void onBackBtnClick(View v) {
		this.finish();
	}

	/**
	 * Request codes are in the 2000s, result codes in the 3000s and handler message codes in the
	 * 1000s; RoomActChange reads these same values through this class.
	 */
	final static class CONSTANTS {
		final static class KEY {
			final static class SAVE {
				final static String ID = "aid";
				final static String TITLE = "title";
				final static String DESC = "content";
				final static String BEGIN = "begin";
				final static String END = "end";
			}

			final static class DOWN {
				final static String ID = "id";
				final static String TITLE = "title";
				final static String DESC = "content";
				final static String BEGIN = "actBegin";
				final static String END = "actEnd";
			}
		}

		final static class API {
			final static String LIST = "/app/actList";
			final static String SAVE = "/app/addActList";
			final static String DELETE = "/app/delAct";
		}

		final static class INT {
			final static int REQ_CODE_NEW = 2000;
			final static int REQ_CODE_UPDATE = 2001;

			final static int RESULT_CODE_SAVE_NOT_MODIFY = 3000;
			final static int RESULT_CODE_BACK_NOT_MODIFY = 3001;
			final static int RESULT_CODE_ADD_NEW = 3002;
			final static int RESULT_CODE_UPDATE = 3003;
			final static int RESULT_CODE_NOT_ADD = 3004;

			final static int MSG_WHAT_LIST_LOADED = 1000;
			final static int MSG_WHAT_ACT_SAVE = 1001;
			final static int MSG_WHAT_ACT_UPDATE = 1002;
			final static int MSG_WHAT_ACT_DELETE = 1003;
		}
	}
}
