/*
 * Shows a dialog with a date picker and a 24-hour time picker, both preset to the next whole hour
 * when the dialog is created. The two buttons only forward to the optional listener. Cancel also
 * dismisses the dialog, and OK does not. The public getters read the pickers again on each call
 * through getPicked, so they return whatever is on screen at that moment. They can only be used
 * after onCreate has run, because the picker fields are assigned there.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cn.rongcloud.rce.kit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the date and time a scheduled pin goes out; it opens on the next whole hour. "确定" hands
 * over to the listener, which checks the time and dismisses the dialog; "取消" closes it.
 */
public class PinScheduleTimeDialog extends Dialog {
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Optional; both click handlers check it for null, so the buttons still work without one.
     */
    private DialogButtonClickListener listener;

    public interface DialogButtonClickListener {
        void onOKClick();

        void onCancelClick();
    }

    public PinScheduleTimeDialog(Context context) {
        super(context);
    }

    public void setDialogButtonClickListener(DialogButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rce_dialog_pin_schedule_time);
        datePicker = (DatePicker) findViewById(R.id.rce_pin_schedule_date);
        timePicker = (TimePicker) findViewById(R.id.rce_pin_schedule_time);
        timePicker.setIs24HourView(true);

        // Next whole hour: now plus one hour, then minutes zeroed, e.g. 13:25 gives 14:00. add()
        // rolls the date over, so 23:40 gives 00:00 on the next day, and the date picker below
        // follows it.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.MINUTE, 0);
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        // Minute is forced to 0 directly, matching the zeroed minute of start.
        timePicker.setCurrentMinute(0);

        findViewById(R.id.rce_pin_schedule_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK does not dismiss here.
                if (listener != null) {
                    listener.onOKClick();
                }
            }
        });
        findViewById(R.id.rce_pin_schedule_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                // Dismisses after the listener is told, even when no listener is set.
                dismiss();
            }
        });
    }

    private Calendar getPicked() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The picked time as shown in the schedule row, e.g. "2024-05-06 14:00".
     */
    public String getScheduleTime() {
        // A new formatter is created on each call with the device's default locale and time zone,
        // e.g. a pick of 6 May, 14:00 gives "2024-05-06 14:00".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(getPicked().getTime());
    }

    /**
     * The picked time in milliseconds.
     */
    public long getScheduleDelayedTime() {
        // Epoch milliseconds of the picked minute in the default time zone (an absolute time, not
        // an interval from now).
        return getPicked().getTimeInMillis();
    }
}
