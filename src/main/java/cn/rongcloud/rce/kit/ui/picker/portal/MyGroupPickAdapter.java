/*
 * Extends MyGroupAdapter so each group row has a visible checkbox whose state mirrors
 * PickManager's set of checked group ids. Tapping a row flips the checkbox. The tap also sends a
 * SelectedContactInfo of type GROUP, built from the row's name, id and portrait, to the listener
 * with the new pick state. The adapter only reports picks; keeping PickManager up to date is left
 * to whoever listens.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.ItemModel;
import cn.rongcloud.rce.kit.ui.contact.MyGroupAdapter;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.PickMyGroupListener;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.model.Conversation;

import java.util.Set;

public class MyGroupPickAdapter extends MyGroupAdapter {


    private PickMyGroupListener pickMyGroupListener;
    public MyGroupPickAdapter(Activity ac) {
        super(ac);
    }


    public void setPickMyGroupListener(PickMyGroupListener pickMyGroupListener) {
        this.pickMyGroupListener = pickMyGroupListener;
    }


    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemHolder itemHolder = null;
        View v;
        switch (viewType) {
            case ItemModel.GroupItemModel.TYPE:
                v = inflater.inflate(R.layout.rce_image_list_item, parent, false);
                itemHolder = new GroupItemHolderEx(v);
                break;
        }

        // With a watermark, rows get a transparent hover selector so the watermark shows through.
        if (isShowWaterMark && null != itemHolder) {
            itemHolder.itemView.setBackground(activity.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return itemHolder;
    }





    private class GroupItemHolderEx extends MyGroupAdapter.GroupItemHolder {


        GroupItemHolderEx(View v) {
            super(v);
            checkBox.setVisibility(View.VISIBLE);
        }

        @Override
        protected void update(final int pos) {
            // The base binding fills the row; the detail line is then hidden, and the checkbox is
            // synced to PickManager.
            super.update(pos);
            detail.setVisibility(View.GONE);
            final ItemModel.GroupItemModel item = (ItemModel.GroupItemModel) itemModelList.get(pos);
            Set<String> checkedGroupIds = PickManager.getInstance().getCheckedMyGroupsIds();
            // If PickManager has no set yet, the checkbox keeps whatever state the recycled holder
            // last had.
            if (checkedGroupIds != null) {
                if (PickManager.getInstance().getCheckedMyGroupsIds().contains(item.getId())) {
                    checkBox.setChecked(true);
                }else{
                    checkBox.setChecked(false);
                }
            }

            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectedContactInfo info = new SelectedContactInfo();
                    info.setName(itemModelList.get(pos).getName());
                    info.setId(itemModelList.get(pos).getId());
                    Log.e("TAG--->","onClick: "+itemModelList.get(pos).getId());
                    info.setPortraitUrl(itemModelList.get(pos).getPortraitUrl());
                    info.setConversationType(Conversation.ConversationType.GROUP);
                    // The checkbox's current state decides the direction. A checked row becomes
                    // unchecked and reports false, an unchecked row becomes checked and reports
                    // true.
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        if(pickMyGroupListener != null){
                            RceLog.e("MyGroupPickAdapter-onPickMyGroups1","");
                            pickMyGroupListener.onPickMyGroups(info, false);
                        }
                    } else {
                        checkBox.setChecked(true);
                        if(pickMyGroupListener != null){
                            RceLog.e("MyGroupPickAdapter-onPickMyGroups2","");
                            pickMyGroupListener.onPickMyGroups(info, true);
                        }

                    }
                }
            });
            // Long-press actions from the base adapter are switched off in the picker.
            mainView.setOnLongClickListener(null);
        }


    }
}
