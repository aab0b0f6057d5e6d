// Stand-in for the IM kit's conversation list screen: the conversations of the types its URI names
// (rong://<package>/conversationlist?private=false&group=false..., "true" gathers a type into one
// row), top ones first then newest first, kept current from the kit's events. A click opens the
// conversation unless the app's ConversationListBehaviorListener takes it.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class ConversationListFragment extends Fragment {
    private static final Conversation.ConversationType[] DEFAULT_TYPES = {
            Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP,
            Conversation.ConversationType.DISCUSSION, Conversation.ConversationType.SYSTEM,
            Conversation.ConversationType.PUBLIC_SERVICE, Conversation.ConversationType.APP_PUBLIC_SERVICE};

    private Uri mUri;
    private final List<Conversation.ConversationType> types = new ArrayList<>();
    private final Set<Conversation.ConversationType> gathered = new HashSet<>();
    private ListView mListView;
    private View mEmptyView;
    private ConversationListAdapter mAdapter;

    public void setUri(Uri uri) {
        mUri = uri;
        readTypes();
        if (mAdapter != null) {
            getConversationList();
        }
    }

    public Uri getUri() {
        return mUri;
    }

    private void readTypes() {
        types.clear();
        gathered.clear();
        if (mUri != null) {
            for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
                String value = mUri.getQueryParameter(type.getName());
                if (value != null) {
                    types.add(type);
                    if ("true".equals(value)) {
                        gathered.add(type);
                    }
                }
            }
        }
        if (types.isEmpty()) {
            Collections.addAll(types, DEFAULT_TYPES);
        }
    }

    /** The conversation types this list shows. */
    public Conversation.ConversationType[] getConversationTypes() {
        if (types.isEmpty()) {
            readTypes();
        }
        return types.toArray(new Conversation.ConversationType[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!RongContext.getInstance().getEventBus().isRegistered(this)) {
            RongContext.getInstance().getEventBus().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rc_fr_conversationlist, container, false);
        mListView = (ListView) view.findViewById(R.id.rc_list);
        mEmptyView = view.findViewById(R.id.rc_conversation_list_empty_layout);
        mListView.setEmptyView(mEmptyView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (types.isEmpty()) {
            readTypes();
        }
        mAdapter = onResolveAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onConversationClick(v, mAdapter.getItem(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                onConversationLongClick(v, mAdapter.getItem(position));
                return true;
            }
        });
        getConversationList();
    }

    public ConversationListAdapter onResolveAdapter(Context context) {
        return new ConversationListAdapter(context);
    }

    public ListView getListView() {
        return mListView;
    }

    public ConversationListAdapter getAdapter() {
        return mAdapter;
    }

    /** Loads the list again from the IM client. */
    public void getConversationList() {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (mAdapter == null || getActivity() == null) {
                    return;
                }
                mAdapter.setConversations(build(conversations));
                mAdapter.notifyDataSetChanged();
                onConversationListLoaded(mAdapter.getConversations());
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
            }
        }, getConversationTypes());
    }

    /** Called after each load, with the rows now shown. */
    protected void onConversationListLoaded(List<UIConversation> conversations) {
    }

    private List<UIConversation> build(List<Conversation> conversations) {
        Map<String, UIConversation> rows = new LinkedHashMap<>();
        if (conversations != null) {
            for (Conversation c : conversations) {
                boolean gather = gathered.contains(c.getConversationType());
                String key = gather ? c.getConversationType().getName() : c.getConversationType().getName() + "#" + c.getTargetId();
                UIConversation row = rows.get(key);
                if (row == null) {
                    rows.put(key, UIConversation.obtain(getActivity(), c, gather));
                } else {
                    row.merge(getActivity(), c);
                }
            }
        }
        List<UIConversation> list = new ArrayList<>(rows.values());
        Collections.sort(list, new Comparator<UIConversation>() {
            @Override
            public int compare(UIConversation a, UIConversation b) {
                if (a.isTop() != b.isTop()) {
                    return a.isTop() ? -1 : 1;
                }
                return Long.compare(b.getUIConversationTime(), a.getUIConversationTime());
            }
        });
        return list;
    }

    protected void onConversationClick(View view, UIConversation conversation) {
        RongIM.ConversationListBehaviorListener listener = RongContext.getInstance().getConversationListBehaviorListener();
        if (listener != null && listener.onConversationClick(getActivity(), view, conversation)) {
            return;
        }
        // Clicking a gathered row does nothing in this stub. In the kit, it opens the
        // sub-conversation list for that type.
        if (conversation.getConversationGatherState()) {
            return;
        }
        RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                conversation.getConversationTargetId(), conversation.getUIConversationTitle());
    }

    protected void onConversationLongClick(View view, final UIConversation conversation) {
        RongIM.ConversationListBehaviorListener listener = RongContext.getInstance().getConversationListBehaviorListener();
        if (listener != null && listener.onConversationLongClick(getActivity(), view, conversation)) {
            return;
        }
        // This stub offers only a remove option. The kit's long-click dialog also offers putting
        // the conversation on or off the top of the list.
        String[] items = {getString(R.string.rc_conversation_list_dialog_remove)};
        OptionsPopupDialog.newInstance(getActivity(), items).setOptionsPopupDialogListener(
                new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        RongIM.getInstance().removeConversation(conversation.getConversationType(),
                                conversation.getConversationTargetId(), null);
                    }
                }).show();
    }

    public void onEventMainThread(Message message) {
        refresh();
    }

    public void onEventMainThread(Event.MessageSentStatusUpdateEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.MessageInsertEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.MessageDeleteEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.MessagesClearEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.MessageRecallEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.ConversationUnreadEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.ConversationRemoveEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.ConversationTopEvent event) {
        refresh();
    }

    public void onEventMainThread(UserInfo userInfo) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(GroupUserInfo groupUserInfo) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** A group's info arrived: its row is made again, with the group's name as its title. */
    public void onEventMainThread(Group group) {
        refresh();
    }

    /**
     * Each event here reloads the whole list from the client. The kit instead finds the
     * conversation's row and updates just that row.
     */
    private void refresh() {
        if (mAdapter != null) {
            getConversationList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        RongContext.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }
}
