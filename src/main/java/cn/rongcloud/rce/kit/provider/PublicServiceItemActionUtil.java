/*
 * Click and long-click actions for a rich-content item in a public-service message. A click
 * fetches the service's info in the background, opens the item's URL in the app's web view titled
 * with the service name, then reports a visit. A long click offers forward, delete and
 * multi-select, chosen by their position in the option list.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.PublicServiceTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.PublicServiceInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;

public class PublicServiceItemActionUtil {

    public static void startPublicServiceMessageItemView(final View v, final Message message, final RichContentItem item) {
        // Messages from any other conversation type are ignored.
        if (message.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) ||
                message.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
            // The web page opens only after the service info arrives, because the service name is
            // needed as an extra. If the lookup fails, nothing opens.
            PublicServiceTask.getInstance().getPublicServiceInfo(message.getTargetId(), new SimpleResultCallback<PublicServiceInfo>() {
                @Override
                public void onSuccessOnUiThread(PublicServiceInfo result) {
                    String url = item.getUrl();
                    Intent intent = new Intent(v.getContext(), RceWebViewActivity.class);// 打开rce web
                    // Setting the package keeps the intent inside this app.
                    intent.setPackage(v.getContext().getPackageName());
                    intent.putExtra(Const.URL, url);
                    intent.putExtra(Const.PUBLIC_SERVICE_NAME, result.getName());
                    v.getContext().startActivity(intent);

                    RceLog.e("PublicServiceItem", url);
                    // Counts the visit after the page is started; the toast shows only when
                    // RceApp.isPRO is false.
                    PinTask.getInstance().updateAppvisitCount(message.getTargetId(), new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            if (!RceApp.isPRO) {
                                Toast.makeText(v.getContext(), "图文点击", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    public static void onPublicServiceMessageItemLongClick(View view, final UIMessage message, final RichContentItem richContentItem) {
        // The order here fixes the indexes checked below: 0 forward, 1 delete, 2 multi-select,
        // whose label is a literal string.
        String[] options = new String[]{view.getContext().getResources().getString(R.string.rce_forward_message),
                view.getContext().getResources().getString(R.string.rce_delete_message),
                "多选"};
        OptionsPopupDialog.newInstance(view.getContext(), options).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                if (which == 0) {
                    // Only the long-pressed item is forwarded, rebuilt as a single
                    // RichContentMessage from its title, digest, image and URL.
                    RichContentMessage richContentMessage = RichContentMessage.obtain(richContentItem.getTitle(),
                            richContentItem.getDigest(), richContentItem.getImageUrl(), richContentItem.getUrl());
                    Message forwardMessage = Message.obtain(message.getTargetId(), message.getConversationType(), richContentMessage);
                    Intent intent = new Intent(view.getContext(), ForwardActivity.class);
                    intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                    intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                    view.getContext().startActivity(intent);
                } else if (which == 1) {
                    // The delete uses the message id and passes no callback.
                    RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
                } else if (which == 2) {
                    // Multi-select is left to whatever subscribes to this event on the default
                    // EventBus.
                    EventBus.getDefault().post(new Event.OnCustomLongClickEvent(message));
                }
            }
        }).show();
    }
}
