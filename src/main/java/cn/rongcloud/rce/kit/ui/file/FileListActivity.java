/*
 * Lists the file messages of one conversation. onCreate reads the target id and conversation type
 * from the intent and asks the IM library for up to 100 history messages with object name
 * RC:FileMsg. When some arrive, the distinct sender ids are resolved to staff records in one
 * batch, and setListAdapterData turns each message not marked cancelled into an ItemData row. The
 * adapter draws each row's icon, title and a detail line of sender, time and size, and a tap opens
 * RceFilePreviewActivity with the message and its file content. The empty layout appears when no
 * messages come back or all of them were cancelled.
 */
package cn.rongcloud.rce.kit.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imkit.utils.TimeUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends BaseActivity {
    private String targetId;
    private Conversation.ConversationType conversationType;
    /**
     * Upper bound on messages fetched; cancelled ones are dropped afterwards, so the list can show
     * fewer.
     */
    private static final int DEFAULT_FILE_COUNT = 100;
    private LinearLayout linearFileEmptyLayout;

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_file));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_file_list);
        Intent intent = getIntent();
        targetId = intent.getStringExtra(Const.TARGET_ID);
        // The type arrives as an int code and defaults to 0 when the extra is absent.
        conversationType = Conversation.ConversationType.setValue(intent.getIntExtra(Const.CONVERSATION_TYPE, 0));
        ListView listView = (ListView) findViewById(R.id.fileList);
        linearFileEmptyLayout = (LinearLayout) findViewById(R.id.rce_conversation_file_empty_layout);
        // Final so the asynchronous callbacks below can fill it once data arrives.
        final FileListAdapter adapter = new FileListAdapter();
        listView.setAdapter(adapter);

        IMTask.IMLibApi.getHistoryMessages(conversationType, targetId, "RC:FileMsg", -1, DEFAULT_FILE_COUNT, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(final List<Message> messages) {
                // A null or empty result shows the empty layout without touching the adapter.
                if (messages != null && messages.size() > 0) {
                    //批量获取StaffInfo
                    ArrayList<String> userIds = new ArrayList<>();
                    // Collects each sender id once in first-seen order, so the batch lookup asks
                    // for each user a single time; senders a, b, a give [a, b].
                    for (Message message : messages) {
                        if (!userIds.contains(message.getSenderUserId())) {
                            userIds.add(message.getSenderUserId());
                        }
                    }
                    // Both outcomes fill the list; on failure the null staff list makes
                    // getStaffInfo return null, so rows fall back to raw sender ids.
                    UserTask.getInstance().getStaffInfoList(userIds, new SimpleResultCallback<List<StaffInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                            setListAdapterData(messages, staffInfos, adapter);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            setListAdapterData(messages, null, adapter);
                        }
                    });
                } else {
                    linearFileEmptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // On failure only a log entry is written; the list and the empty layout are left
                // as they are.
                RceLog.e(TAG, "getFileMessage Error : " + errorCode);
            }
        });
    }

    /**
     * Runs on the UI thread from the staff callbacks; messages with sent status CANCELED are
     * skipped, and each other message keeps its order and takes the matching staff name, else the
     * sender id itself.
     */
    private void setListAdapterData(List<Message> messages, List<StaffInfo> staffInfoList, FileListAdapter adapter) {
        List<ItemData> fileData = new ArrayList<>();
        for (Message message : messages) {
            if(message.getSentStatus() != Message.SentStatus.CANCELED) {
                ItemData itemData = new ItemData();
                itemData.message = message;
                StaffInfo staffInfo = getStaffInfo(staffInfoList, message.getSenderUserId());
                itemData.senderName = ((staffInfo != null) ? staffInfo.getName() : message.getSenderUserId());
                itemData.senderId = message.getSenderUserId();
                fileData.add(itemData);
            }
        }
        // Covers the case where messages arrived but every one was cancelled; nothing here hides
        // the layout again.
        if (fileData.size() == 0) {
            linearFileEmptyLayout.setVisibility(View.VISIBLE);
        }
        // setFileData appends, so each call adds rows to the adapter's list rather than replacing
        // them.
        adapter.setFileData(fileData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by user id; returns null when the list is null or no staff entry matches.
     */
    private StaffInfo getStaffInfo(List<StaffInfo> staffInfoList, String userId) {
        if (staffInfoList == null) {
            return null;
        }
        for (StaffInfo staffInfo : staffInfoList) {
            if (userId.equals(staffInfo.getUserId())) {
                return staffInfo;
            }
        }
        return null;
    }

    /**
     * Picks the unit by comparing against powers of 1024 and divides in float with two decimals:
     * 500 gives 500 B, 1536 gives 1.50 KB, 3145728 gives 3.00 MB.
     */
    private String convertFileSize(long size) {
        if (size < 1024) {
            return String.format("%d B", (int) size);
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", (float) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", (float) size / (1024 * 1024));
        } else {
            return String.format("%.2f G", (float) size / (1024 * 1024 * 1024));
        }
    }


    /**
     * getView compares file types against the format strings of WORD, MP3, EXCEL and PDF.
     */
    private enum FileFormat {
        WORD(0, "doc"),
        TXT(1, "txt"),
        MP3(2, "mp3"),
        EXCEL(3, "xlsx"),
        PDF(4, "pdf"),
        OTHER(5, "");

        FileFormat(int value, String format) {
            this.value = value;
            this.format = format;
        }

        private int value;
        private String format;
    }

    /**
     * Holds the rows built by setListAdapterData; getItemId returns 0 for every row, so rows have
     * no stable ids.
     */
    private class FileListAdapter extends BaseAdapter {
        List<ItemData> fileData = new ArrayList<>();

        public void setFileData(List<ItemData> data) {
            this.fileData.addAll(data);
        }

        @Override
        public int getCount() {
            return fileData.size();
        }

        @Override
        public Object getItem(int position) {
            return fileData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is given and caches its three child views
            // in a ViewHolder tag, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_file_list_item, null);
                holder = new ViewHolder();
                holder.itemIcon = (ImageView) convertView.findViewById(R.id.rce_portrait);
                holder.itemTitle = (TextView) convertView.findViewById(R.id.rce_title);
                holder.itemDetail = (TextView) convertView.findViewById(R.id.rce_detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ItemData item = fileData.get(position);
            final Message message = item.message;
            // The cast relies on every listed message carrying FileMessage content, which the
            // RC:FileMsg filter in onCreate provides.
            final FileMessage fileMessage = (FileMessage) message.getContent();
            String timeDesc = TimeUtils.formatData(message.getSentTime());
            String sizeDesc = convertFileSize(fileMessage.getSize());
            String senderName = item.senderName;
            // In group conversations the cached in-group display name replaces the staff name,
            // with the staff name passed as the fallback.
            if (conversationType == Conversation.ConversationType.GROUP) {
                senderName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(targetId, item.senderId, senderName);
            }
            // Joins sender name, formatted sent time and size with single spaces, e.g. a name, a
            // time string and 1.50 KB.
            String detail = String.format("%s %s %s", senderName, timeDesc, sizeDesc);
            String title = fileMessage.getName();
            String format = fileMessage.getType();
            holder.itemTitle.setText(title);
            holder.itemDetail.setText(detail);

            // An empty type gives the generic icon; a type starting with doc, so doc or docx,
            // gives the Word icon; exact mp3, xlsx or pdf give their icons, all compared in lower
            // case; any other type uses an icon looked up from the file name, and with an empty
            // name no icon is set in this call.
            if (TextUtils.isEmpty(format)) {
                holder.itemIcon.setImageResource(R.drawable.rce_ic_file);
            } else {
                if (format.toLowerCase().startsWith(FileFormat.WORD.format)) {
                    holder.itemIcon.setImageResource(R.drawable.rce_ic_word);
                } else if (format.toLowerCase().equals(FileFormat.MP3.format)) {
                    holder.itemIcon.setImageResource(R.drawable.rce_ic_music);
                } else if (format.toLowerCase().equals(FileFormat.EXCEL.format)) {
                    holder.itemIcon.setImageResource(R.drawable.rce_ic_excel);
                } else if (format.toLowerCase().equals(FileFormat.PDF.format)) {
                    holder.itemIcon.setImageResource(R.drawable.rce_ic_pdf);
                } else if (!TextUtils.isEmpty(title)){
                    holder.itemIcon.setImageResource(FileTypeUtils.fileTypeImageId(fileMessage.getName()));
                }
            }

            // A new listener is bound on each call so it captures this position's message, not the
            // one a recycled row showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FileListActivity.this, RceFilePreviewActivity.class);
                    intent.putExtra(Const.MESSAGE, message);
                    intent.putExtra(Const.FILE_MESSAGE, fileMessage);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView itemIcon;
        TextView itemTitle;
        TextView itemDetail;
    }

    /**
     * Keeps the raw sender id beside the resolved name because getView needs the id for the group
     * display-name lookup.
     */
    private static class ItemData {
        Message message;
        String senderName;
        String senderId;
    }
}
