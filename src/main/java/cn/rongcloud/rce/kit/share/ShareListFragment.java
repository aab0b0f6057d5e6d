/*
 * Lets the user send content shared into the app to one of their private or group conversations.
 * When the view is created, it copies the incoming intent's data into the public Downloads
 * directory. It also starts a link preview whose title, description, image and address fill the
 * confirm dialog. The conversation list loads once the IM connection is up, either at once or
 * through the connection-state callback after a cached login. Tapping a conversation opens a
 * dialog where an optional note is sent as a text message before the copied file goes out as a
 * media message, and a successful send closes the activity.
 */
package cn.rongcloud.rce.kit.share;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.share.linktask.Callback;
import cn.rongcloud.rce.kit.share.linktask.LinkPreviewTask;
import cn.rongcloud.rce.kit.share.model.Link;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a connection-state observer in onCreateView and removed in onDestroy, so the list
 * also loads when a connection comes up while the screen is alive.
 */
public class ShareListFragment extends Fragment implements IMTask.ConnectStateObserver {
    private static final String TAG = "ShareListFragment";
    /**
     * Replaced wholesale by each list load; item clicks index into it by adapter position, so it
     * must stay the same list the adapter shows.
     */
    private List<Conversation> conversationList = new ArrayList<>();
    private LinearLayout noResultLayout;
    /**
     * Loading indicator shown at the end of onCreateView; the link preview callbacks and the list
     * load both dismiss it, so it closes on whichever finishes first.
     */
    private LoadingDialog dialog;
    private URL url;
    /**
     * These four link fields are filled only by a successful preview; until then, or if it fails,
     * the share dialog shows null text and hides the title.
     */
    private String linkUrl;
    private String linkTitle;
    private String linkImage;
    private String description;
    /**
     * Reassigned each time a share dialog opens, so send callbacks grey out the button of the most
     * recently opened dialog.
     */
    private Button ok;
    private ShareAdapter adapter;
    private Uri returnUri;
    private Uri data;
    private File file;
    /**
     * Set only after readFile copies the whole file; a rejected name, a private file or a failed
     * copy leaves it unset.
     */
    private Uri copiedFileUri;
    private String link;
    private Intent intent;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rce_fragment_conversation_list_extension, container, false);
        noResultLayout = (LinearLayout) v.findViewById(R.id.rc_conversation_list_empty_layout);
        dialog = LoadingDialog.create(getActivity());
        // Registering before the status check below means a connection that completes later still
        // triggers initListView.
        IMTask.getInstance().addConnectStateObserver(this);

        // Runs synchronously before the list is set up, so copiedFileUri is settled before any
        // dialog can send.
        readFile();

        // Preview results only land in fields, so a dialog opened before onSuccess shows the
        // earlier values; a malformed URL leaves the loading dialog for the list load to dismiss.
        LinkPreviewTask linkPreviewTask = new LinkPreviewTask(getActivity(), link, new Callback() {
            @Override
            public void onSuccess(final Link sourceContent) {
                dialog.dismiss();
                linkImage = sourceContent.getImage();
                description = sourceContent.getDescription();
                linkTitle = sourceContent.getTitle();
                linkUrl = sourceContent.getUrl();
            }

            @Override
            public void onFailed() {
                dialog.dismiss();
            }

            @Override
            public void onMalformedUrl() {

            }
        });
        linkPreviewTask.start();

        RecyclerView rv = (RecyclerView) v.findViewById(R.id.rce_share_rv);
        // Starts with the empty list; initListView refreshes it once conversations arrive.
        adapter = new ShareAdapter(conversationList, getActivity());
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);
        rv.setItemAnimator(new DefaultItemAnimator());

        adapter.setOnItemClickListener(new ShareAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // A bare AlertDialog whose window content is replaced by the custom share layout
                // after show().
                final AlertDialog mDialog = new AlertDialog.Builder(getActivity()).create();
                mDialog.show();
                // Clearing these flags lets the note EditText take focus and receive keyboard
                // input, and the soft-input mode opens the keyboard with the dialog.
                mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                final Window window = mDialog.getWindow();
                window.setContentView(R.layout.rce_share_dialog);

                ok = (Button) window.findViewById(R.id.share_ok);
                Button cancel = (Button) window.findViewById(R.id.share_cancel);
                TextView share_cotent = (TextView) window.findViewById(R.id.share_cotent);
                TextView share_from = (TextView) window.findViewById(R.id.share_from);
                ImageView share_image = (ImageView) window.findViewById(R.id.share_image);
                TextView share_title = (TextView) window.findViewById(R.id.share_title);
                share_cotent.setText(description);
                share_from.setText(linkUrl);
                ImageLoader.getInstance().displayImage(linkImage, share_image);
                // An empty or missing title hides the title view instead of leaving a blank line.
                if (TextUtils.isEmpty(linkTitle)) {
                    share_title.setVisibility(View.GONE);
                } else {
                    share_title.setText(linkTitle);
                }
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looked up at click time from the current list, using the position
                        // captured when the dialog opened.
                        Conversation conversation = conversationList.get(position);
                        EditText say = (EditText) window.findViewById(R.id.share_say);
                        String sayMessage = say.getText().toString();
                        // With a note, the text message is fired without a callback, and the file
                        // follows without waiting for it.
                        if(!TextUtils.isEmpty(sayMessage)){
                            sendRemindMessage(conversation.getConversationType(), conversation.getTargetId(), sayMessage);

                            FileMessage fileMessage = FileMessage.obtain(copiedFileUri);
                            Log.d("44", "onClick: "+fileMessage);

                            if (fileMessage != null) {

                                Message messageToSend = Message.obtain(conversation.getTargetId(), conversation.getConversationType(), fileMessage);
                                Log.d("33", "onClick: "+messageToSend);
                               // The dialog is dismissed right after the send starts; the result
                               // arrives later through this callback, and only success finishes
                               // the activity.
                               RongIM.getInstance().sendMediaMessage(messageToSend, null, null, new IRongCallback.ISendMediaMessageCallback() {
                                    @Override
                                    public void onProgress(Message message, int progress) {

                                    }

                                    @Override
                                    public void onCanceled(Message message) {

                                    }

                                    @Override
                                    public void onAttached(Message message) {

                                    }

                                    @Override
                                    public void onSuccess(Message message) {
                                        Toast.makeText(getActivity(),R.string.rce_share_success,Toast.LENGTH_SHORT).show();
                                        // ok points at the latest dialog's button, which is greyed
                                        // and disabled before the activity finishes.
                                        ok.setTextColor(getActivity().getResources().getColor(R.color.rce_lock_grey_a5a5a5));
                                        ok.setEnabled(false);
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                        Toast.makeText(getActivity(),R.string.rce_share_error,Toast.LENGTH_SHORT).show();

                                    }
                                });
                                mDialog.dismiss();
                            }
                            // When no file message can be built, the activity closes right after
                            // the note; in the branch without a note the dialog simply stays open.
                            if (fileMessage == null) {
                                getActivity().finish();
                            }

                        }else{
                            // Without a note only the file is sent, with the same success and
                            // error handling as above.
                            FileMessage fileMessage = FileMessage.obtain(copiedFileUri);

                            if (fileMessage != null) {

                                Message messageToSend = Message.obtain(conversation.getTargetId(), conversation.getConversationType(), fileMessage);
                                RongIM.getInstance().sendMediaMessage(messageToSend, null, null, new IRongCallback.ISendMediaMessageCallback() {
                                    @Override
                                    public void onProgress(Message message, int i) {

                                    }

                                    @Override
                                    public void onCanceled(Message message) {

                                    }

                                    @Override
                                    public void onAttached(Message message) {

                                    }

                                    @Override
                                    public void onSuccess(Message message) {
                                        Toast.makeText(getActivity(),R.string.rce_share_success,Toast.LENGTH_SHORT).show();
                                        ok.setTextColor(getActivity().getResources().getColor(R.color.rce_lock_grey_a5a5a5));
                                        ok.setEnabled(false);
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                        Toast.makeText(getActivity(),R.string.rce_share_error,Toast.LENGTH_SHORT).show();

                                    }
                                });
                                mDialog.dismiss();
                            }
                        }
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // Shown after setup; the preview or list callbacks dismiss it.
        dialog.show();

        // Already connected means the list loads now; otherwise a cached login is attempted and
        // onChanged loads the list once CONNECTED arrives.
        if (IMTask.IMKitApi.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            initListView();
        } else {
            AuthTask.getInstance().loginWithCache();
        }
        return v;
    }

    // Copies the shared content into the public Downloads directory so it can be sent as a file message.
    private void readFile() {
        returnUri = getActivity().getIntent().getData();
        Log.e("11", "readFile: data"+returnUri.getPath());
        // Only the last path segment is used, so a path like /a/b/report.pdf yields report.pdf and
        // no directory parts reach the Downloads path; empty, "." and ".." names are rejected.
        String fileName = new File(returnUri.getPath()).getName();
        if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
            return;
        }
        // file URIs inside this app's own data directory are not copied out.
        if (isPrivateFile(returnUri)) {
            return;
        }
        InputStream input = null;
        try {
            input = getActivity().getContentResolver().openInputStream(returnUri);
            String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String targetPath = downloadDir + File.separator + fileName;
            // Picks the first free name by prefixing a counter: if report.pdf exists it tries
            // (1)report.pdf, then (2)report.pdf, and so on.
            for (int n = 1; new File(targetPath).exists(); n++) {
                targetPath = downloadDir + File.separator + "(" + n + ")" + fileName;
            }
            FileOutputStream fos = new FileOutputStream(targetPath);
            // Copies in 10 KiB chunks until read returns -1 at end of stream.
            byte[] bytes = new byte[1024 * 10];
            int i;
            while((i = input.read(bytes))!=-1){
                fos.write(bytes, 0, i);
            }
            // An exception skips these steps, so copiedFileUri keeps its previous value and the
            // user sees the share error toast.
            input.close();
            fos.close();
            // A file URI to the copy, which both send branches turn into a FileMessage.
            copiedFileUri = Uri.parse("file://"+targetPath);
            Log.e("22", "------>str1"+copiedFileUri );


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.rce_share_error, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.rce_share_error, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPrivateFile(Uri uri) {
        // Only file URIs are checked; content and other schemes return false and are copied.
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        try {
            // Canonical paths resolve symlinks and ".." segments, so a path like
            // dataDir/files/../x still counts as inside the data directory.
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/data/app2 from matching a data
            // directory of /data/data/app.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved the file is treated as private, so readFile skips
            // it.
            return true;
        }
    }

    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        // Reloads on every CONNECTED notification, not only the first.
        if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            initListView();

        }
    }

    private void initListView() {
        // Requests only private and group conversations.
        IMTask.IMKitApi.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // A non-empty result replaces the list and redraws it at once with the titles the
                // conversations already carry; each item is then redrawn as its name and portrait
                // resolve.
                if (conversations != null && conversations.size() != 0) {
                    noResultLayout.setVisibility(View.GONE);
                    conversationList = conversations;
                    adapter.refresh(conversationList);

                    for (final Conversation conversation : conversations) {
                        getConversationInfoByKit(conversation, new OnRefreshListener() {
                            @Override
                            public void done(Conversation newConversation) {
                                adapter.refreshItem(newConversation);
                            }
                        });
                    }
                } else {
                    // A null or empty result shows the empty-state layout.
                    noResultLayout.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
                // Reached on both branches, so the loading dialog closes once the list is known.
                dialog.dismiss();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                RceLog.e(TAG, "getConversationList was failed with error code:" + errorCode);
                // A failed load leaves the list empty without showing the empty-state layout.
                dialog.dismiss();
            }
        }, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP);

    }

    /**
     * Fetches names and portraits from the app's staff and group services; done is called only
     * from success callbacks, so an item whose lookup fails keeps its original title.
     */
    private void getConversationInfo(final Conversation conversation, final OnRefreshListener onRefreshListener) {
        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
            UserTask.getInstance().getStaffInfo(conversation.getTargetId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(final StaffInfo staffInfo) {
                    conversation.setConversationTitle(staffInfo.getName());
                    conversation.setPortraitUrl(staffInfo.getPortraitUrl());
                    onRefreshListener.done(conversation);
                }
            });
        } else {
            GroupTask.getInstance().getGroupInfo(conversation.getTargetId(), new SimpleResultCallback<GroupInfo>() {
                @Override
                public void onSuccessOnUiThread(final GroupInfo groupInfo) {
                    // A null group leaves the item untouched.
                    if (groupInfo == null) {
                        return;
                    }
                    // A group with no portrait gets one generated first, and title and portrait
                    // are set together once its URI arrives.
                    if (TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                        GroupTask.getInstance().generateAndRefreshGroupPortrait(groupInfo, new SimpleResultCallback<Uri>() {
                            @Override
                            public void onSuccessOnUiThread(Uri uri) {
                                conversation.setPortraitUrl(String.valueOf(uri));
                                conversation.setConversationTitle(groupInfo.getName());
                                onRefreshListener.done(conversation);
                            }
                        });
                    } else {
                        conversation.setConversationTitle(groupInfo.getName());
                        conversation.setPortraitUrl(groupInfo.getPortraitUrl());
                        onRefreshListener.done(conversation);
                    }
                }
            });
        }
    }

    private void getConversationInfoByKit(final Conversation conversation, final OnRefreshListener onRefreshListener) {
        // Tries the kit's user info cache first; a missing user, portrait or name falls back to
        // the service lookup in getConversationInfo.
        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(conversation.getTargetId());
            if (userInfo == null || userInfo.getPortraitUri() == null || TextUtils.isEmpty(userInfo.getPortraitUri().toString()) || TextUtils.isEmpty(userInfo.getName())) {
                getConversationInfo(conversation, onRefreshListener);
            } else {
                conversation.setConversationTitle(userInfo.getName());
                conversation.setPortraitUrl(userInfo.getPortraitUri().toString());
                onRefreshListener.done(conversation);
            }
        } else {
            // Non-private types here are groups, since initListView requests only private and
            // group conversations.
            Group groupInfo = RongUserInfoManager.getInstance().getGroupInfo(conversation.getTargetId());
            if (groupInfo == null || groupInfo.getPortraitUri() == null || TextUtils.isEmpty(groupInfo.getPortraitUri().toString()) || TextUtils.isEmpty(groupInfo.getName())) {
                getConversationInfo(conversation, onRefreshListener);
            } else {
                conversation.setConversationTitle(groupInfo.getName());
                conversation.setPortraitUrl(groupInfo.getPortraitUri().toString());
                onRefreshListener.done(conversation);
            }
        }
    }

    private void sendRemindMessage(Conversation.ConversationType type, String targetId, String message) {
        // Wraps the note as a plain text message and sends it without a result callback.
        MessageContent messageContent = TextMessage.obtain(message);
        RongIM.getInstance().sendMessage(type, targetId, messageContent, null, null, null);
    }

    /**
     * Sends arbitrary content and reports the result with a toast; success also finishes the
     * activity.
     */
    private void sendShareMessage(Conversation.ConversationType type, String targetId,MessageContent message) {

        RongIM.getInstance().sendMessage(type, targetId, message, null, null, new RongIMClient.SendMessageCallback() {
            @Override
            public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
                Toast.makeText(getActivity(),R.string.rce_share_error,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Integer integer) {
                Toast.makeText(getActivity(),R.string.rce_share_success,Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView so a destroyed fragment gets no further
        // initListView calls.
        IMTask.getInstance().removeConnectStateObserver(this);
    }

    /**
     * Receives the conversation after its title and portrait are filled in, for a single-item
     * refresh.
     */
    interface OnRefreshListener {
        void done(Conversation newConversation);
    }

}
