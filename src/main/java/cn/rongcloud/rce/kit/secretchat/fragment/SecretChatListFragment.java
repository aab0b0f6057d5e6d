package cn.rongcloud.rce.kit.secretchat.fragment;

import io.rong.imkit.fragment.ConversationListFragment;

/**
 * 密聊列表：the encrypted conversations, as SecretChatListActivity's URI selects them. A click
 * opens SecretChatActivity through the app's conversation click handling.
 */
public class SecretChatListFragment extends ConversationListFragment {
}
