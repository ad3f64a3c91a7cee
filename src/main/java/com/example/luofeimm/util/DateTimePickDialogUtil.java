/*
 * The starting time comes from initDateTime, or else from the target's current text, or else the
 * present moment. The chosen date and time are written into the target when OK is pressed, and
 * Cancel leaves it unchanged.
 */
package com.example.luofeimm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.luofeimm.R;

/**
 * A date and time picker dialog that writes "yyyy-MM-dd HH:mm" into a TextView.
 */
public class DateTimePickDialogUtil {
	private static final String FORMAT = "yyyy-MM-dd HH:mm";
	private final Activity activity;
	private final String initDateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/** Shows the dialog at once; the picked time replaces the target's text on OK. */
	public AlertDialog dateTimePicKDialog(final TextView target) {
		Calendar calendar = Calendar.getInstance();
		// A fixed locale keeps parsing and formatting the same whatever the device's locale.
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.CHINA);
		try {
			// A string that doesn't match the pattern falls back to the target's text, and after
			// that to the Calendar's current time.
			calendar.setTime(format.parse(initDateTime));
		} catch (ParseException e) {
			try {
				calendar.setTime(format.parse(target.getText().toString()));
			} catch (ParseException e2) {
				// now
			}
		}
		View view = activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);
		// Calendar months run 0-11, the same as DatePicker, so no offset is needed here. The
		// listener is null because the pickers are read only on OK.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		return new AlertDialog.Builder(activity).setTitle("选择时间").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// getMonth is 0-based, hence the +1: March comes back as 2 and is printed
						// as 03. The %02d fields zero-pad, so the text matches the pattern that is
						// parsed at open.
						target.setText(String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d",
								datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
					}
				}).setNegativeButton("取消", null).show();
	}
}
