/*
 * Shows the staff that PickManager currently has checked, reading their details from the local
 * database through OrganizationTask. The activity creates it with newFragment and setForbitDelete.
 * onCreateView builds the adapter and loads once, and loadCheckedStaff can be called again to
 * refresh. A remove tap unchecks the staff in PickManager and removes the row.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PickedStaffListFragment extends Fragment implements PickedStaffListAdapter.OnRemoveStaffButtonClickListener {

    private PickedStaffListAdapter adapter;
    private static final String INITIAL_CHECKED_IDS = "initialCheckedIds";

    /**
     * Copied into the adapter in onCreateView, so it takes effect only when set before the view is
     * created.
     */
    private Boolean forbitDelete = false;

    public void setForbitDelete(Boolean forbitDelete) {
        this.forbitDelete = forbitDelete;
    }


    public static PickedStaffListFragment newFragment(ArrayList<String> initialCheckdIds) {
        PickedStaffListFragment fragment = new PickedStaffListFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(INITIAL_CHECKED_IDS, initialCheckdIds);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Set<String> ids = PickManager.getInstance().getCheckedStaffIds();
        // The check is on PickManager's checked set, not on the argument bundle: opening this
        // screen with nothing picked throws IllegalArgumentException.
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("initialCheckedIds must not be null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contactx_check_list_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PickedStaffListAdapter();
        adapter.setForbitDelete(forbitDelete);
        adapter.setOnRemoveStaffButtonClickListener(this);
        recyclerView.setAdapter(adapter);
        loadCheckedStaff();
        return view;
    }

    @Override
    public void onRemoveStaffButtonClick(String staffId) {
        // PickManager is updated first, so a later loadCheckedStaff, such as the one in the
        // activity's onResume, doesn't bring the row back.
        PickManager.getInstance().checkStaff(staffId, false);
        adapter.removePickedStaff(staffId);
    }

    public void loadCheckedStaff() {
        Set<String> staffIds = PickManager.getInstance().getCheckedStaffIds();
        ArrayList<String> ids = new ArrayList<>(staffIds);
        // The database read runs on the calling thread; the adapter then gets the new list and a
        // full refresh.
        List<StaffInfo> staffInfoWithMainPathFromDb = OrganizationTask.getInstance().getStaffInfoWithMainPathFromDb(ids);
        adapter.setStaffInfos(staffInfoWithMainPathFromDb);
        adapter.notifyDataSetChanged();
    }
}
