// Stand-in for the IM kit's conversation list adapter: each row drawn by the conversation provider
// registered for its conversation type (RongIM.registerConversationTemplate).
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongContext;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.IContainerItemProvider;

public class ConversationListAdapter extends BaseAdapter {
    private final Context context;
    private final List<UIConversation> list = new ArrayList<>();
    private final List<IContainerItemProvider.ConversationProvider> providers;

    public ConversationListAdapter(Context context) {
        this.context = context;
        providers = new ArrayList<>(RongContext.getInstance().getConversationTemplates());
    }

    public void setConversations(List<UIConversation> conversations) {
        list.clear();
        list.addAll(conversations);
    }

    public List<UIConversation> getConversations() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, providers.size());
    }

    @Override
    public int getItemViewType(int position) {
        int index = providers.indexOf(providerOf(getItem(position)));
        return index < 0 ? 0 : index;
    }

    /** The provider of a row: the one registered for its type, else the one-to-one row. */
    public IContainerItemProvider.ConversationProvider providerOf(UIConversation conversation) {
        IContainerItemProvider.ConversationProvider provider =
                RongContext.getInstance().getConversationTemplate(conversation.getConversationType().getName());
        if (provider == null || !providers.contains(provider)) {
            provider = RongContext.getInstance().getConversationTemplate("private");
        }
        return provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UIConversation item = getItem(position);
        IContainerItemProvider.ConversationProvider provider = providerOf(item);
        View view = convertView != null ? convertView : provider.newView(context, parent);
        provider.bindView(view, position, item);
        return view;
    }
}
