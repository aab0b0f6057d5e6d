/*
 * Shows the image and short-video messages of one conversation in a grid. The conversation comes
 * from a Message extra, or else from the target_id and conversation_type extras. History is
 * fetched in pages of PAGE_COUNT, starting from now. Each page is appended to the shared messages
 * list that the adapter reads, and another page is requested for as long as full pages arrive.
 * Tapping a cell opens ConversationPicturesPagerActivity with that message and this class's simple
 * name as START_FROM.
 */
package cn.rongcloud.rce.kit.ui.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话中的全部图片和小视频，按时间倒序排成网格；点击进入大图预览
 */
public class ConversationPicturesPreviewActivity extends BaseActivity {
    /**
     * Page size, and also the test for whether more may exist: a page with fewer results ends the
     * loading.
     */
    private static final int PAGE_COUNT = 100;

    /**
     * Shared by the loader callbacks and the adapter; pages are appended in the order the SDK
     * returns them.
     */
    private final List<Message> messages = new ArrayList<>();
    private PictureAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_conversation_pictures_preview);
        GridView gridView = (GridView) findViewById(R.id.rce_pictures_grid);
        emptyView = findViewById(R.id.rce_pictures_empty);
        adapter = new PictureAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ConversationPicturesPreviewActivity.this, ConversationPicturesPagerActivity.class);
                // The grid position indexes the same list the adapter reads, so the tapped cell's
                // message is sent.
                intent.putExtra(Const.MESSAGE, messages.get(position));
                intent.putExtra(ConversationPicturesPagerActivity.START_FROM, ConversationPicturesPreviewActivity.class.getSimpleName());
                startActivity(intent);
            }
        });

        Intent intent = getIntent();
        Message message = intent.getParcelableExtra(Const.MESSAGE);
        String targetId;
        Conversation.ConversationType type;
        // A Message extra takes priority; the string and int extras are only read when it is
        // absent.
        if (message != null) {
            targetId = message.getTargetId();
            type = message.getConversationType();
        } else {
            targetId = intent.getStringExtra("target_id");
            // With no conversation_type extra, the conversation type defaults to PRIVATE.
            type = Conversation.ConversationType.setValue(intent.getIntExtra("conversation_type",
                    Conversation.ConversationType.PRIVATE.getValue()));
        }
        loadMessages(type, targetId);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_conversation_pictures_title);
    }

    private void loadMessages(Conversation.ConversationType type, String targetId) {
        // Cleared before the first page so a reload does not duplicate entries.
        messages.clear();
        loadPage(type, targetId, System.currentTimeMillis());
    }

    private void loadPage(final Conversation.ConversationType type, final String targetId, final long timestamp) {
        // The filter limits the history to image and sight messages, the two types the adapter can
        // draw.
        ArrayList<String> objectNames = new ArrayList<>();
        objectNames.add("RC:ImgMsg");
        objectNames.add("RC:SightMsg");
        RongIMClient.getInstance().getHistoryMessages(type, targetId, objectNames, timestamp, PAGE_COUNT,
                RongCommonDefine.GetMessageDirection.FRONT, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> result) {
                        if (result != null) {
                            messages.addAll(result);
                        }
                        // Re-evaluated after every page, so the empty view only stays visible
                        // while nothing has been loaded at all.
                        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        // A full page may have more behind it. The next page starts at the oldest
                        // sent time in this one, e.g. a cursor of T and a page whose oldest
                        // message is T-5000 ms asks for the next page from T-5000. If no message
                        // is older than the cursor, the loop stops instead of asking for the same
                        // page again.
                        if (result != null && result.size() >= PAGE_COUNT) {
                            long oldest = timestamp;
                            for (Message m : result) {
                                oldest = Math.min(oldest, m.getSentTime());
                            }
                            if (oldest < timestamp) {
                                loadPage(type, targetId, oldest);
                            }
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        // An error keeps what has already loaded and does not retry.
                        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Reads the outer messages list directly; notifyDataSetChanged must follow each change.
     */
    private class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Message getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when the GridView provides one.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_picture_grid, parent, false);
            }
            ImageView thumb = (ImageView) convertView.findViewById(R.id.rce_picture_thumb);
            View videoFlag = convertView.findViewById(R.id.rce_picture_video_flag);
            Message message = getItem(position);
            Uri uri = null;
            if (message.getContent() instanceof ImageMessage) {
                uri = ((ImageMessage) message.getContent()).getThumUri();
                videoFlag.setVisibility(View.GONE);
            } else if (message.getContent() instanceof SightMessage) {
                uri = ((SightMessage) message.getContent()).getThumbUri();
                videoFlag.setVisibility(View.VISIBLE);
            }
            // The placeholder is set first so a recycled cell does not keep showing the previous
            // thumbnail while loading or when there is no URI.
            thumb.setImageResource(R.drawable.rce_ic_picture_placeholder);
            if (uri != null) {
                ImageLoader.getInstance().displayImage(uri.toString(), thumb);
            }
            return convertView;
        }
    }
}
