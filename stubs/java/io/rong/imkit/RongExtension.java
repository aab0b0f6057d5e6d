// Stand-in for the IM kit's input bar, written from this app's calls: a text box with send, voice,
// emoticon and "+" toggles, a board with the plug-ins of the registered extension modules, and the
// multi-select action bar. The voice button hands over to the platform's sound recorder (the
// microphone) and sends the recording it gives back.
package io.rong.imkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.plugin.DevicePlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.IPluginRequestPermissionResultCallback;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

public class RongExtension extends LinearLayout {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private Fragment fragment;
    private IExtensionClickListener clickListener;
    private final List<IPluginModule> plugins = new ArrayList<>();
    private final List<IEmoticonTab> emoticonTabs = new ArrayList<>();
    private final List<IExtensionModule> attachedModules = new ArrayList<>();

    private final ViewGroup containerLayout;
    private final EditText editText;
    private final ImageView voiceToggle;
    private final View voiceInputToggle;
    private final ImageView pluginToggle;
    private final View sendToggle;
    private final View board;
    private final GridView pluginLayout;
    private final FrameLayout emoticonLayout;
    private final LinearLayout moreActionLayout;
    private boolean voiceMode;
    /** The voice button's own request (no plug-in index in its upper bits). */
    private static final int REQUEST_VOICE = 0xff;

    public RongExtension(Context context) {
        this(context, null);
    }

    public RongExtension(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.rc_extension_board, this, true);
        containerLayout = (ViewGroup) findViewById(R.id.rc_container_layout);
        editText = (EditText) findViewById(R.id.rc_edit_text);
        voiceToggle = (ImageView) findViewById(R.id.rc_voice_toggle);
        voiceInputToggle = findViewById(R.id.rc_audio_input_toggle);
        pluginToggle = (ImageView) findViewById(R.id.rc_plugin_toggle);
        sendToggle = findViewById(R.id.rc_send_toggle);
        board = findViewById(R.id.rc_extension_board);
        pluginLayout = (GridView) findViewById(R.id.rc_plugin_layout);
        emoticonLayout = (FrameLayout) findViewById(R.id.rc_emoticon_layout);
        moreActionLayout = (LinearLayout) findViewById(R.id.rc_more_action_layout);

        voiceToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoiceMode(!voiceMode);
                if (voiceMode) {
                    collapseExtension();
                }
            }
        });
        voiceInputToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the microphone: the platform's sound recorder records, its file is the voice message
                try {
                    // In this stub a tap opens an outside recorder app and sends the file it
                    // returns, whereas the kit's own input bar records in place while its voice
                    // button is held down.
                    fragment.startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), REQUEST_VOICE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.rc_voice_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
        pluginToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoiceMode(false);
                toggleBoard(pluginLayout);
            }
        });
        findViewById(R.id.rc_emoticon_toggle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoiceMode(false);
                toggleBoard(emoticonLayout);
            }
        });
        findViewById(R.id.rc_switch_to_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onSwitchToggleClick(v, containerLayout);
                }
            }
        });
        sendToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                if (clickListener != null) {
                    clickListener.onSendToggleClick(v, text);
                }
                editText.setText("");
            }
        });
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseExtension();
                showSoftInput();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1 && s.charAt(start) == '@') {
                    RongMentionManager.getInstance().onAtTyped(start);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s.toString().trim().length() > 0;
                sendToggle.setVisibility(hasText ? VISIBLE : GONE);
                pluginToggle.setVisibility(hasText ? GONE : VISIBLE);
            }
        });
        pluginLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IPluginModule plugin = plugins.get(position);
                if (clickListener != null) {
                    clickListener.onPluginClicked(plugin, position);
                }
                plugin.onClick(fragment, RongExtension.this);
            }
        });
    }

    /** Fills the bar for a conversation from the registered extension modules. */
    public void setConversation(Conversation.ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        for (IExtensionModule module : attachedModules) {
            module.onDetachedFromExtension();
        }
        attachedModules.clear();
        plugins.clear();
        emoticonTabs.clear();
        IExtensionProxy proxy = RongExtensionManager.getExtensionProxy();
        for (IExtensionModule module : new ArrayList<>(RongExtensionManager.getInstance().getExtensionModules())) {
            module.onAttachedToExtension(this);
            attachedModules.add(module);
            List<IPluginModule> modulePlugins = module.getPluginModules(conversationType);
            if (modulePlugins != null) {
                plugins.addAll(modulePlugins);
            }
            IExtensionModule emoticonModule = proxy == null ? module : proxy.onPreLoadEmoticons(conversationType, targetId, module);
            if (emoticonModule != null && emoticonModule.getEmoticonTabs() != null) {
                emoticonTabs.addAll(emoticonModule.getEmoticonTabs());
            }
        }
        if (proxy != null) {
            proxy.onPreLoadPlugins(conversationType, targetId, plugins);
        }
        pluginLayout.setAdapter(new PluginAdapter());
        emoticonLayout.removeAllViews();
        if (!emoticonTabs.isEmpty()) {
            emoticonLayout.addView(emoticonTabs.get(0).obtainTabPager(getContext()));
        }
        RongMentionManager.getInstance().attach(editText, conversationType, targetId);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setExtensionClickListener(IExtensionClickListener listener) {
        clickListener = listener;
    }

    public EditText getInputEditText() {
        return editText;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public List<IPluginModule> getPluginModules() {
        return plugins;
    }

    public void collapseExtension() {
        board.setVisibility(GONE);
        hideSoftInput();
    }

    public boolean isExtensionExpanded() {
        return board.getVisibility() == VISIBLE;
    }

    public void showSoftInput() {
        setVoiceMode(false);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    public boolean isMoreActionShown() {
        return moreActionLayout.getVisibility() == VISIBLE;
    }

    /** Replaces the input with the multi-select actions. */
    public void showMoreActionLayout(List<IClickActions> actions) {
        collapseExtension();
        moreActionLayout.removeAllViews();
        for (final IClickActions action : actions) {
            ImageView button = new ImageView(getContext());
            button.setImageDrawable(action.obtainDrawable(getContext()));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.onClick(fragment);
                }
            });
            moreActionLayout.addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        containerLayout.setVisibility(GONE);
        moreActionLayout.setVisibility(VISIBLE);
    }

    public void hideMoreActionLayout() {
        moreActionLayout.setVisibility(GONE);
        containerLayout.setVisibility(VISIBLE);
    }

    /** Starts an activity for a plug-in; the result comes back to that plug-in's onActivityResult. */
    public void startActivityForPluginResult(Intent intent, int requestCode, IPluginModule pluginModule) {
        if ((requestCode & 0xffffff00) != 0) {
            throw new IllegalArgumentException("requestCode must be less than 256");
        }
        int index = plugins.indexOf(pluginModule);
        if (index < 0) {
            plugins.add(pluginModule);
            index = plugins.size() - 1;
        }
        fragment.startActivityForResult(intent, ((index + 1) << 8) + requestCode);
    }

    /** Hands an activity result started by startActivityForPluginResult to its plug-in. */
    public boolean onActivityPluginResult(int requestCode, int resultCode, Intent data) {
        // The 0xff code is this stub's own voice request, which the kit's own bar does not have
        // because it hands results only to plug-ins; its plug-in index would be (0xff >> 8) - 1 =
        // -1, so it cannot clash with a plug-in's code, which is always 256 or more.
        if (requestCode == REQUEST_VOICE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                sendVoice(data.getData());
            }
            return true;
        }
        int index = (requestCode >> 8) - 1;
        if (index < 0 || index >= plugins.size()) {
            return false;
        }
        plugins.get(index).onActivityResult(requestCode & 0xff, resultCode, data);
        return true;
    }

    private void sendVoice(Uri recorded) {
        Uri local = RongUtils.copyToCache(getContext(), recorded);
        if (local == null) {
            return;
        }
        VoiceMessage voice = VoiceMessage.obtain(local, DevicePlugin.durationSeconds(getContext(), local));
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, voice), null, null,
                (IRongCallback.ISendMessageCallback) null);
    }

    public boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IPluginModule plugin : plugins) {
            if (plugin instanceof IPluginRequestPermissionResultCallback
                    && ((IPluginRequestPermissionResultCallback) plugin).onRequestPermissionResult(fragment, this,
                    requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }

    public void onDestroy() {
        for (IExtensionModule module : attachedModules) {
            module.onDetachedFromExtension();
        }
        attachedModules.clear();
        RongMentionManager.getInstance().detach(editText);
    }

    private void setVoiceMode(boolean voice) {
        voiceMode = voice;
        voiceToggle.setImageResource(voice ? R.drawable.rc_keyboard_toggle : R.drawable.rc_voice_toggle_selector);
        voiceInputToggle.setVisibility(voice ? VISIBLE : GONE);
        editText.setVisibility(voice ? GONE : VISIBLE);
    }

    private void toggleBoard(View content) {
        boolean showing = board.getVisibility() == VISIBLE && content.getVisibility() == VISIBLE;
        if (showing) {
            board.setVisibility(GONE);
            return;
        }
        hideSoftInput();
        pluginLayout.setVisibility(content == pluginLayout ? VISIBLE : GONE);
        emoticonLayout.setVisibility(content == emoticonLayout ? VISIBLE : GONE);
        board.setVisibility(VISIBLE);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private class PluginAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return plugins.size();
        }

        @Override
        public Object getItem(int position) {
            return plugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.rc_ext_plugin_item, parent, false);
            IPluginModule plugin = plugins.get(position);
            ((ImageView) view.findViewById(R.id.rc_ext_plugin_icon)).setImageDrawable(plugin.obtainDrawable(getContext()));
            ((TextView) view.findViewById(R.id.rc_ext_plugin_title)).setText(plugin.obtainTitle(getContext()));
            return view;
        }
    }
}
