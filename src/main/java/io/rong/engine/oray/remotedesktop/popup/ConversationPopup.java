/*
 * Lists UserItem entries with one radio button each and tracks the selected row. setData stores
 * the array and the chosen index, then creates or refreshes the adapter, which reads the outer
 * fields directly. Checking a radio updates mCurIndex and redraws, so only one row stays checked.
 * OK and cancel go to the XmlView click listener, and callers read the choice through
 * getCurCheckedIndex or getCurCheckedUserId.
 */
package io.rong.engine.oray.remotedesktop.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivatia.sunlogin.plugin.remotedesktop.UserItem;

import io.rong.remotecontrol.R;

public class ConversationPopup extends XmlPopup {
    private ListView mListView;
    private ListAdapter mListAdapter;
    private UserItem[] mDataItems;
    private int mCurIndex;

    public ConversationPopup(Context context) {
        super(context, R.layout.remote_conversation);
    }

    @Override
    protected void onInitView(View root, View.OnClickListener listener) {
        super.onInitView(root, listener);
        // Assigned during construction, because the Popup constructor calls onInitView, so update
        // can use mListView from the first setData call.
        mListView = (ListView) root.findViewById(R.id.remote_conversation_listview);
        root.findViewById(R.id.btn_ok).setOnClickListener(listener);
        root.findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }

    private void update(UserItem[] items, int indexChecked) {
        mDataItems = items;
        mCurIndex = indexChecked;
        // The adapter is created on the first update only; later calls just replace mDataItems and
        // notify, since the adapter reads the fields on each call.
        if (mListAdapter == null) {
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void setData(UserItem[] items, int indexChecked) {
        update(items, indexChecked);
    }

    /**
     * Selects the first item whose user id matches and defaults to index 0 when none does; for ids
     * {3, 7, 9}, userid 7 gives index 1 and userid 5 gives 0.
     */
    public void setData(int userid, UserItem[] items) {
        int indexChecked = 0, i = 0;
        for (; i < items.length; i++) {
            if (userid == items[i].getUserid()) {
                indexChecked = i;
                break;
            }
        }
        update(items, indexChecked);
    }

    public int getCurCheckedIndex() {
        return mCurIndex;
    }

    public int getCurCheckedUserId() {
        // Returns 0 before any data has been set; otherwise returns the id of the item at
        // mCurIndex.
        return mDataItems == null ? 0 : mDataItems[mCurIndex].getUserid();
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mDataItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mDataItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mCurIndex != position) {
                mCurIndex = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View root = convertView;
            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(
                        R.layout.remote_desktop_conversation_item, parent, false);
            }

            UserItem userItem = (UserItem) getItem(position);
            // Usertype 1 gets one fixed label prefix and every other type gets the other, followed
            // by the numeric user id.
            String tip = 1 == userItem.getUsertype() ? "控制台" : "终端";
            ((TextView) root.findViewById(R.id.title1)).setText(tip
                    + userItem.getUserid());
            RadioButton button = (RadioButton) root.findViewById(R.id.radio1);
            // The listener is replaced before setChecked below, so a recycled row's old listener,
            // bound to a stale position, never sees the new state; setChecked(true) on the current
            // row then matches mCurIndex and triggers no refresh.
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        if (mCurIndex != position) {
                            mCurIndex = position;
                            ListAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            });

            button.setChecked(position == mCurIndex ? true : false);

            return root;
        }
    }

}
