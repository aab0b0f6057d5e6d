// Stand-in for the IM kit's context, written from this app's calls: the application context plus
// the kit's registries (message and conversation providers with their tags, the click listeners,
// the read-receipt types) and the kit's event bus.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.PublicServiceProfile;

public class RongContext extends ContextWrapper {
    private static final String TAG = "RongContext";
    private static RongContext sContext;

    /** Kept statically, so providers registered before RongIM.init are not lost. */
    private static final Map<Class<? extends MessageContent>, IContainerItemProvider.MessageProvider> messageTemplates = new HashMap<>();
    private static final Map<Class<? extends MessageContent>, ProviderTag> providerTags = new HashMap<>();
    private static final Map<String, IContainerItemProvider.ConversationProvider> conversationTemplates = new LinkedHashMap<>();

    private final Map<String, PublicServiceProfile> publicServiceProfiles = new HashMap<>();
    private final List<Conversation.ConversationType> readReceiptTypes = new ArrayList<>();
    private RongIM.ConversationBehaviorListener conversationBehaviorListener;
    private RongIM.ConversationClickListener conversationClickListener;
    private RongIM.ConversationListBehaviorListener conversationListBehaviorListener;

    private RongContext(Context base) {
        super(base);
    }

    static void init(Context context) {
        if (sContext == null) {
            sContext = new RongContext(context.getApplicationContext());
        }
    }

    /** The kit's context; null until RongIM.init. */
    public static RongContext getInstance() {
        return sContext;
    }

    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        // A provider class without @ProviderTag is only logged and skipped in this stub, whereas
        // the kit's own RongContext throws a RuntimeException for it.
        if (tag == null) {
            RLog.e(TAG, "no @ProviderTag on " + provider.getClass().getName());
            return;
        }
        synchronized (messageTemplates) {
            messageTemplates.put(tag.messageContent(), provider);
            providerTags.put(tag.messageContent(), tag);
        }
    }

    public IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type) {
        synchronized (messageTemplates) {
            return messageTemplates.get(type);
        }
    }

    public ProviderTag getMessageProviderTag(Class<? extends MessageContent> type) {
        synchronized (messageTemplates) {
            return providerTags.get(type);
        }
    }

    static void registerConversationTemplate(IContainerItemProvider.ConversationProvider provider) {
        ConversationProviderTag tag = provider.getClass().getAnnotation(ConversationProviderTag.class);
        // As with message providers, a missing @ConversationProviderTag is only logged and skipped
        // here, where the kit's own RongContext throws a RuntimeException.
        if (tag == null) {
            RLog.e(TAG, "no @ConversationProviderTag on " + provider.getClass().getName());
            return;
        }
        synchronized (conversationTemplates) {
            conversationTemplates.put(tag.conversationType(), provider);
        }
    }

    /** The row provider of a conversation type, by ConversationType.getName(). */
    public IContainerItemProvider.ConversationProvider getConversationTemplate(String type) {
        synchronized (conversationTemplates) {
            return conversationTemplates.get(type);
        }
    }

    public List<IContainerItemProvider.ConversationProvider> getConversationTemplates() {
        synchronized (conversationTemplates) {
            return new ArrayList<>(conversationTemplates.values());
        }
    }

    /** Customer-service evaluation rows; this stand-in has none. */
    public IContainerItemProvider.MessageProvider getEvaluateProvider() {
        return null;
    }

    public PublicServiceProfile getPublicServiceInfoFromCache(String key) {
        return publicServiceProfiles.get(key);
    }

    public void setPublicServiceInfo(String key, PublicServiceProfile profile) {
        publicServiceProfiles.put(key, profile);
    }

    void setReadReceiptConversationTypeList(Conversation.ConversationType... types) {
        readReceiptTypes.clear();
        if (types != null) {
            readReceiptTypes.addAll(Arrays.asList(types));
        }
    }

    public boolean isReadReceiptConversationType(Conversation.ConversationType type) {
        return readReceiptTypes.contains(type);
    }

    public RongIM.ConversationBehaviorListener getConversationBehaviorListener() {
        return conversationBehaviorListener;
    }

    void setConversationBehaviorListener(RongIM.ConversationBehaviorListener listener) {
        conversationBehaviorListener = listener;
    }

    public RongIM.ConversationClickListener getConversationClickListener() {
        return conversationClickListener;
    }

    void setConversationClickListener(RongIM.ConversationClickListener listener) {
        conversationClickListener = listener;
    }

    public RongIM.ConversationListBehaviorListener getConversationListBehaviorListener() {
        return conversationListBehaviorListener;
    }

    void setConversationListBehaviorListener(RongIM.ConversationListBehaviorListener listener) {
        conversationListBehaviorListener = listener;
    }
}
