/*
 * Provides the shared list setup for staff-list screens. Subclasses supply the layout through
 * onCreateView and the adapter through onResolveAdapter. Once the view exists, onViewCreated finds
 * the RecyclerView, attaches the adapter with a vertical linear layout, and keeps both in fields
 * for later data updates. A staff click listener set from outside is stored for subclasses to use.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.List;

public abstract class BaseStaffListFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected BaseStaffListAdapter baseStaffListAdapter;
    protected OnStaffItemClickListener onStaffItemClickListener;

    /**
     * Called from initBaseView each time the view is created; the result becomes
     * baseStaffListAdapter, which setStaffList later dereferences.
     */
    protected abstract BaseStaffListAdapter onResolveAdapter();

    @Nullable
    @Override
    public abstract View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initBaseView(view);
    }

    private void initBaseView(View view) {
        // The layout from onCreateView must contain a RecyclerView with id recyclerView, or this
        // yields null and setAdapter throws.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        baseStaffListAdapter = onResolveAdapter();
        recyclerView.setAdapter(baseStaffListAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Relies on initBaseView having run, so the adapter exists; it swaps the data and then redraws
     * every row.
     */
    private void setStaffList(List<StaffInfo> staffInfoList) {
        baseStaffListAdapter.setStaffList(staffInfoList);
        baseStaffListAdapter.notifyDataSetChanged();
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
