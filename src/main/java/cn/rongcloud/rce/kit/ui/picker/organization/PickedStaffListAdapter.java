/*
 * Lists picked StaffInfo rows, each with a remove button that reports the staff id through
 * OnRemoveStaffButtonClickListener. removePickedStaff then drops the row and notifies RecyclerView
 * for that position alone.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.viewHolder.PickedStaffItemViewHolder;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.List;

public class PickedStaffListAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    private List<StaffInfo> staffInfos;



    private OnRemoveStaffButtonClickListener onRemoveStaffButtonClickListener;
    /**
     * Read only in onCreateViewHolder, so it must be set before the first rows are created for the
     * delete icons to be hidden.
     */
    private Boolean forbitDelete = false;

    public void setForbitDelete(Boolean forbitDelete) {
        this.forbitDelete = forbitDelete;
    }

    public void setStaffInfos(List<StaffInfo> staffInfos) {
        this.staffInfos = staffInfos;
    }

    public void setOnRemoveStaffButtonClickListener(OnRemoveStaffButtonClickListener onRemoveStaffButtonClickListener) {
        this.onRemoveStaffButtonClickListener = onRemoveStaffButtonClickListener;
    }

    /**
     * Scans for the first entry whose user id equals staffId, removes it and animates that row out
     * instead of rebinding the whole list.
     */
    public void removePickedStaff(String staffId) {
        // remove from adapter
        int i = 0;
        int size = staffInfos.size();
        for (; i < staffInfos.size(); i++) {
            StaffInfo info = staffInfos.get(i);
            if (info.getUserId().equals(staffId)) {
                staffInfos.remove(i);
                break;
            }
        }
        if (i >= size) {
            i = -1;
        }

        // remove from ui
        if(i!=-1) {
            notifyItemRemoved(i);
        }
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_contactx_check_list_item, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.rce_delete);
        if (forbitDelete){
            imageView.setVisibility(View.GONE);
        }
        // The listener is handed to each holder when it is created, so
        // setOnRemoveStaffButtonClickListener must be called before the adapter is attached.
        return new PickedStaffItemViewHolder(view, onRemoveStaffButtonClickListener);
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder viewHolder, int position) {
        StaffInfo staffInfo = staffInfos.get(position);
        viewHolder.update(staffInfo);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty until setStaffInfos runs.
        return staffInfos == null ? 0 : staffInfos.size();
    }

    public interface OnRemoveStaffButtonClickListener {
        void onRemoveStaffButtonClick(String staffId);
    }
}
