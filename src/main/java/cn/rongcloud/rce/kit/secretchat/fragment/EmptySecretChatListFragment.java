/*
 * Static placeholder with no state or logic, which only inflates the empty-list layout.
 */
package cn.rongcloud.rce.kit.secretchat.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;

/**
 * Shown by SecretChatListActivity while there is no encrypted conversation.
 */
public class EmptySecretChatListFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.rce_secret_chat_fragment_empty_list, container, false);
    }
}
