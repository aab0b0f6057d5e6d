/*
 * Lets the user switch notification quiet hours on or off and pick the start and end times. The
 * switch state comes from SettingTask when the screen opens. The time labels are filled from
 * stored values, or from string-resource defaults when none are stored. Every change of switch or
 * time goes to RongIM first. The local SettingTask copy is updated only when RongIM reports
 * success, so the stored setting follows the server state. The start and end times are kept as
 * "HH:mm:ss" strings in two fields shared by the picker callback, the labels and the span
 * calculation.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.lib.SettingTask;
import cn.rongcloud.rce.lib.utils.DateUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class SetNotificationQuiteHoursActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private LinearLayout llQuiteHoursTime;
    private ListItemSwitchButton lisBtnNotificationQuiteHours;
    private ListItemTextView livQuiteHoursStartTime;
    private ListItemTextView livQuiteHoursEndTime;
    /**
     * Both times are held as "HH:mm:ss" text. The picker reads the hour and minute back out of
     * them, and setNotificationQuiteHours parses them with TIME_FORMAT, so any value written here
     * must keep that layout.
     */
    private String quiteHoursStartTime, quiteHoursEndTime;
    private final static String TIME_FORMAT = "HH:mm:ss";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_notification_quite_hours);
        llQuiteHoursTime = (LinearLayout) findViewById(R.id.ll_notification_quite_hours_time);
        lisBtnNotificationQuiteHours = (ListItemSwitchButton) findViewById(R.id.lisBtn_notification_quite_hours);
        livQuiteHoursStartTime = (ListItemTextView) findViewById(R.id.liv_notification_quite_hours_start);
        livQuiteHoursEndTime = (ListItemTextView) findViewById(R.id.liv_notification_quite_hours_end);
        livQuiteHoursStartTime.setOnClickListener(this);
        livQuiteHoursEndTime.setOnClickListener(this);
        lisBtnNotificationQuiteHours.setSwitchButtonChangedListener(this);
        // The switch and the visibility of the time rows both start from the stored setting, so
        // the screen shows the last state that was saved successfully.
        boolean isQuiteHours = SettingTask.getInstance().openNotificationQuietHours();
        lisBtnNotificationQuiteHours.setCheckedImmediately(isQuiteHours);
        setQuiteHourTimeVisibility(isQuiteHours);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setQuiteHourTimeVisibility(true);
            // Turning the switch on sends the currently shown times straight away, so
            // setQuiteHourTimeVisibility must run first to load them into the fields.
            setNotificationQuiteHours();
        } else {
            setQuiteHourTimeVisibility(false);
            removeNotificationQuiteHours();
        }
    }

    private void setQuiteHourTimeVisibility(boolean visibility) {
        if (visibility) {
            llQuiteHoursTime.setVisibility(View.VISIBLE);
            // The time text is reloaded every time the rows are shown, so after the switch is
            // turned off and on again the labels match the stored setting.
            setQuiteHoursTimeContent();
        } else {
            llQuiteHoursTime.setVisibility(View.GONE);
        }
    }

    private void setQuiteHoursTimeContent() {
        quiteHoursStartTime = SettingTask.getInstance().getNotificationQuiteHoursStartTime();
        quiteHoursEndTime = SettingTask.getInstance().getNotificationQuiteHoursEndTime();
        // When nothing is stored, the default strings from resources are used. They must also be
        // "HH:mm:ss" text, because the picker and the span calculation parse them.
        if (TextUtils.isEmpty(quiteHoursStartTime)) {
            quiteHoursStartTime = getString(R.string.rce_notification_quite_hours_start_time);
        }
        if (TextUtils.isEmpty(quiteHoursEndTime)) {
            quiteHoursEndTime = getString(R.string.rce_notification_quite_hours_end_time);
        }
        livQuiteHoursStartTime.setDetail(quiteHoursStartTime);
        livQuiteHoursEndTime.setDetail(quiteHoursEndTime);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.liv_notification_quite_hours_start) {
            showTimerPickerDialog(true);
        } else if (v.getId() == R.id.liv_notification_quite_hours_end) {
            showTimerPickerDialog(false);
        }
    }


    private void showTimerPickerDialog(final boolean isQuiteHoursStartTime) {
        int hour, minute;
        String quiteHoursTime;
        if (isQuiteHoursStartTime) {
            quiteHoursTime = quiteHoursStartTime;
        } else {
            quiteHoursTime = quiteHoursEndTime;
        }
        if (!TextUtils.isEmpty(quiteHoursTime)) {
            // The string is read by position: "22:30:00" gives hour 22 from characters 0–1 and
            // minute 30 from characters 3–4.
            hour = Integer.parseInt(quiteHoursTime.substring(0, 2));
            minute = Integer.parseInt(quiteHoursTime.substring(3, 5));
        } else {
            hour = 0;
            minute = 0;
        }
        // The last argument selects a 24-hour picker, which matches the two-digit hours that
        // getDaysTime produces.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String daysTime = getDaysTime(hourOfDay, minute);
                if (isQuiteHoursStartTime) {
                    quiteHoursStartTime = daysTime;
                    livQuiteHoursStartTime.setDetail(quiteHoursStartTime);
                } else {
                    quiteHoursEndTime = daysTime;
                    livQuiteHoursEndTime.setDetail(quiteHoursEndTime);
                }
                // The label is updated before the new time is checked, so a rejected span still
                // shows the picked time while only the prompt appears.
                setNotificationQuiteHours();
            }

        }, hour, minute, true).show();
    }

    private void setNotificationQuiteHours() {
        final long spansTime = DateUtils.compareMin(DateUtils.stringToDate(quiteHoursStartTime, TIME_FORMAT),
                DateUtils.stringToDate(quiteHoursEndTime, TIME_FORMAT));
        // The span must be more than zero and less than a full day (1440 minutes). A zero or
        // negative result, or one of a day or more, is rejected with a prompt and nothing is sent.
        if (spansTime > 0 && spansTime < 24 * 60) {
            RongIM.getInstance().setNotificationQuietHours(quiteHoursStartTime, (int)spansTime, new RongIMClient.OperationCallback() {

                @Override
                public void onSuccess() {
                    // The stored setting changes only after RongIM accepts the change. This keeps
                    // the local copy and the server in step.
                    SettingTask.getInstance().updateNotificationQuiteHours(quiteHoursStartTime, (int) spansTime);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    restoreQuiteHoursState();
                }

            });
        } else {
            Toast.makeText(this, R.string.rce_notification_quite_hours_set_prompt, Toast.LENGTH_SHORT).show();
        }
    }

    private void removeNotificationQuiteHours() {
        RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {

            @Override
            public void onSuccess() {
                // A null start time and a zero span mark quiet hours as removed in the local
                // setting.
                SettingTask.getInstance().updateNotificationQuiteHours(null, 0);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                restoreQuiteHoursState();
            }

        });
    }

    private void restoreQuiteHoursState() {
        boolean isQuiteHours = SettingTask.getInstance().openNotificationQuietHours();
        lisBtnNotificationQuiteHours.setSwitchButtonChangedListener(null);
        lisBtnNotificationQuiteHours.setCheckedImmediately(isQuiteHours);
        lisBtnNotificationQuiteHours.setSwitchButtonChangedListener(this);
        setQuiteHourTimeVisibility(isQuiteHours);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton imgBack = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.tv_custom_nav_title);
        textView.setText(R.string.rce_notification_quite_hours);
    }

    /**
     * Zero-pads each part to two digits and adds ":00" for seconds. For example, (9, 5) gives
     * "09:05:00", (9, 30) gives "09:30:00" and (14, 7) gives "14:07:00".
     */
    private String getDaysTime(int hours, int minutes) {
        String strHours = "0" + hours;
        String strMinutes = "0" + minutes;
        if (hours < 10 && minutes >= 10) {
            return strHours + ":" + minutes + ":00";
        } else if (minutes < 10 && hours >= 10) {
            return hours + ":" + strMinutes + ":00";
        } else if (hours < 10 && minutes < 10) {
            return strHours + ":" + strMinutes + ":00";
        } else {
            return hours + ":" + minutes + ":00";
        }
    }
}
