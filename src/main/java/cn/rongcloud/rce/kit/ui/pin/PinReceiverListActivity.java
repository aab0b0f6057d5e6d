/*
 * Loads StaffInfo for the ids given under RECEIVER_ID_LIST through UserTask and lists them, with
 * the count in the title. Tapping a row opens that user's detail page. The remove control, hidden
 * when PIN_IS_FROM_DETAIL is set, deletes a row and replaces the activity result each time.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The receivers of a pin. While the pin is being written (not opened from a pin's detail) each
 * receiver can be removed; the list left over goes back to the caller under "selectedContacts", in
 * the order shown (result flags 1).
 */
public class PinReceiverListActivity extends BaseActivity {
    /**
     * Holds the rows in the order getStaffInfoList returned them; the adapter and the result both
     * read this list.
     */
    private final ArrayList<StaffInfo> receivers = new ArrayList<>();
    private boolean isFromDetail;
    private ReceiverAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_pin_receiver_list);
        // When this is true, the remove controls are hidden and the list is read-only.
        isFromDetail = getIntent().getBooleanExtra(PinConstant.PIN_IS_FROM_DETAIL, false);
        List<String> ids = getIntent().getStringArrayListExtra(PinConstant.RECEIVER_ID_LIST);

        ListView listView = (ListView) findViewById(R.id.rce_pin_receiver_list);
        adapter = new ReceiverAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PinReceiverListActivity.this, UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, receivers.get(position).getUserId());
                startActivity(intent);
            }
        });

        // The title shows a count of 0 until the staff data arrives.
        updateTitle();
        // Without ids no request is made and the list stays empty.
        if (ids != null && !ids.isEmpty()) {
            UserTask.getInstance().getStaffInfoList(ids, new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                    // The list is cleared first so a late callback replaces the rows instead of
                    // adding duplicates.
                    receivers.clear();
                    if (staffInfos != null) {
                        receivers.addAll(staffInfos);
                    }
                    adapter.notifyDataSetChanged();
                    updateTitle();
                }
            });
        }
    }

    private void updateTitle() {
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.rce_pin_receipt_count, receivers.size()));
        }
    }

    /**
     * Runs after every removal, so leaving the screen returns the current list. For example, with
     * three receivers, removing position 1 leaves two, the title shows 2 and the result carries
     * those two. If nothing is removed, no result is set and the caller gets RESULT_CANCELED.
     */
    private void removeReceiver(int position) {
        receivers.remove(position);
        adapter.notifyDataSetChanged();
        updateTitle();
        Intent data = new Intent();
        data.putParcelableArrayListExtra("selectedContacts", new ArrayList<>(receivers));
        // flags 1: the caller keeps this order instead of reversing it as it does for a picker
        data.setFlags(PinConstant.INTENT_FLAG_FOR_PIN_RECEIVER_LIST);
        setResult(RESULT_OK, data);
    }

    private class ReceiverAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return receivers.size();
        }

        @Override
        public StaffInfo getItem(int position) {
            return receivers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id; rows have no id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so every field is set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_pin_receiver, parent, false);
            }
            StaffInfo staff = getItem(position);
            AsyncImageView portrait = (AsyncImageView) convertView.findViewById(R.id.rce_pin_receiver_portrait);
            TextView name = (TextView) convertView.findViewById(R.id.rce_pin_receiver_name);
            TextView remove = (TextView) convertView.findViewById(R.id.rce_pin_receiver_remove);
            // Without a portrait URL, the avatar is built from the user id and name.
            if (TextUtils.isEmpty(staff.getPortraitUrl())) {
                portrait.setAvatar(staff.getUserId(), staff.getName(), R.drawable.rc_default_portrait);
            } else {
                portrait.setAvatar(staff.getPortraitUrl(), R.drawable.rc_default_portrait);
            }
            name.setText(staff.getName());
            remove.setVisibility(isFromDetail ? View.GONE : View.VISIBLE);
            // The listener is set again on each bind, so a recycled row removes its current
            // position and not an older one.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeReceiver(position);
                }
            });
            return convertView;
        }
    }
}
