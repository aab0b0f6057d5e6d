package cn.rongcloud.rce.kit.ui.login;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.util.EnumSet;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import io.rong.eventbus.EventBus;

/**
 * 首次登录时的数据加载页。
 * Shown on an account's first login on this device while the staff, department and organization
 * data are synced. It closes when they are all done (a visitor only syncs staff data) or when one
 * fails, which a toast reports; back does not leave it.
 */
public class LoadingDataActivity extends BaseNoActionbarActivity {

    private final EnumSet<Event.SyncCompleteEvent.DataType> done = EnumSet.noneOf(Event.SyncCompleteEvent.DataType.class);
    private TextView progressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_loading_data);
        progressTextView = (TextView) findViewById(R.id.tv_loading_data_progress);
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(Event.SyncCompleteEvent event) {
        if (!event.isSuccess()) {
            Toast.makeText(this, R.string.rce_loading_data_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        done.add(event.getDataType());
        StaffInfo me = CacheTask.getInstance().getMyStaffInfo();
        boolean visitor = me != null && UserType.VISITOR.equals(me.getUserType());
        int total = visitor ? 1 : Event.SyncCompleteEvent.DataType.values().length;
        progressTextView.setText(getString(R.string.rce_loading_data_progress, done.size(), total));
        if (done.contains(Event.SyncCompleteEvent.DataType.DATA_STAFF) && (visitor || done.size() == total)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The data are needed by every screen after this one.
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
