/*
 * Shows a staff list whose rows check and uncheck staff in the shared PickManager, not in the
 * adapter. A tap goes out through onCheckStaff, and the whole list is redrawn when PickManager
 * reports a status change. The fragment is subscribed only between onViewCreated and
 * onDestroyView.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.rongcloud.rce.kit.ui.contactx.portal.BaseStaffListAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseStaffListFragment;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;

/**
 * Staff list in a multi picker: a tap checks or unchecks the staff in PickManager, and the rows
 * are redrawn when PickManager reports a change.
 */
public abstract class BaseCheckableStaffListFragment extends BaseStaffListFragment
        implements OnCheckStaffItemListener, PickManager.OnCheckStatusUpdateListener {

    @Override
    protected BaseStaffListAdapter onResolveAdapter() {
        BaseCheckableStaffListAdapter adapter = new BaseCheckableStaffListAdapter(this, true);
        adapter.setOnCheckStaffItemListener(this);
        return adapter;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration is paired with unregistration in onDestroyView, so the listener is held
        // only while this fragment's views exist.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }

    @Override
    public void onCheckStaff(String staffId, boolean checked, int position) {
        // The row position is not used; the checked state lives in PickManager.
        PickManager.getInstance().checkStaff(staffId, checked);
    }

    @Override
    public void onCheckStatusUpdate(String id) {
        // The changed id is not used; the whole list is redrawn, and nothing happens before the
        // adapter exists.
        if (baseStaffListAdapter != null) {
            baseStaffListAdapter.notifyDataSetChanged();
        }
    }
}
