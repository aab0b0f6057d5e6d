/*
 * Builds and shows the confirm dialog from values set beforehand through the setters; show reads
 * them once, so later setter calls take effect only on the next show. A non-empty contact list
 * picks the multi layout with one portrait per contact; otherwise the single layout shows a
 * portrait, the name and an optional tag. Both buttons dismiss the dialog before calling the
 * listener.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.List;

/**
 * 转发前的确认框：单个目标时显示头像、名称和群类型标签，多个目标时显示头像列表。
 */
public class ForwardMessageDialog {
    private Context context;
    private Dialog dialog;
    /**
     * Any layout passed to setLayoutRes must contain every view id that show looks up, or show
     * fails on a null view.
     */
    private int layoutRes = R.layout.rce_dialog_forward_message_selected_contact;
    private String title;
    private String name;
    private String portraitUri;
    private int defaultPortraitIcon = R.drawable.rce_default_portrait;
    /**
     * A string resource id for the group tag; 0, the default, hides the tag.
     */
    private int departStringRes;
    /**
     * When set, it is drawn in the single layout in place of portraitUri.
     */
    private Bitmap bitmap;
    private List<SelectedContactInfo> selectedContactInfoList;
    private OnPromptButtonClickedListener listener;

    public ForwardMessageDialog(Context context) {
        this.context = context;
    }

    public void setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    public void setDefaultPortraitIcon(int defaultPortraitIcon) {
        // 0 is ignored, so the built-in default portrait stays in place.
        if (defaultPortraitIcon != 0) {
            this.defaultPortraitIcon = defaultPortraitIcon;
        }
    }

    public void setDepartStringRes(int departStringRes) {
        this.departStringRes = departStringRes;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSelectedContactInfoList(List<SelectedContactInfo> selectedContactInfoList) {
        this.selectedContactInfoList = selectedContactInfoList;
    }

    public void setButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.listener = listener;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        ((TextView) view.findViewById(R.id.rce_dialog_title)).setText(title);
        View singleLayout = view.findViewById(R.id.rce_dialog_single_layout);
        LinearLayout multiLayout = (LinearLayout) view.findViewById(R.id.rce_dialog_multi_layout);
        // A null or empty list means a single target.
        if (selectedContactInfoList != null && selectedContactInfoList.size() > 0) {
            singleLayout.setVisibility(View.GONE);
            multiLayout.setVisibility(View.VISIBLE);
            int size = context.getResources().getDimensionPixelSize(R.dimen.rce_forward_dialog_portrait_size);
            // The gap between portraits is a fifth of their size, e.g. 40 px portraits get an 8 px
            // right margin.
            int margin = size / 5;
            for (SelectedContactInfo info : selectedContactInfoList) {
                AsyncImageView portrait = new AsyncImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.rightMargin = margin;
                portrait.setLayoutParams(params);
                // Contacts without a default icon of their own (0) fall back to the personal
                // portrait.
                int icon = info.getDefaultIcon() != 0 ? info.getDefaultIcon() : R.drawable.rce_default_portrait;
                portrait.setAvatar(info.getPortraitUrl(), icon);
                multiLayout.addView(portrait);
            }
        } else {
            singleLayout.setVisibility(View.VISIBLE);
            multiLayout.setVisibility(View.GONE);
            AsyncImageView portrait = (AsyncImageView) view.findViewById(R.id.rce_dialog_portrait);
            if (bitmap != null) {
                portrait.setImageBitmap(bitmap);
            } else {
                portrait.setAvatar(portraitUri, defaultPortraitIcon);
            }
            ((TextView) view.findViewById(R.id.rce_dialog_name)).setText(name);
            TextView departTextView = (TextView) view.findViewById(R.id.rce_dialog_depart);
            if (departStringRes != 0) {
                departTextView.setVisibility(View.VISIBLE);
                departTextView.setText(departStringRes);
            } else {
                departTextView.setVisibility(View.GONE);
            }
        }
        view.findViewById(R.id.rce_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog is gone before the listener runs, even if it
                // starts another screen.
                dismiss();
                if (listener != null) {
                    listener.onPositiveButtonClicked();
                }
            }
        });
        view.findViewById(R.id.rce_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onNegativeButtonClicked();
                }
            }
        });
        // A new Dialog is made on every show, holding the view built above.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The width is four fifths of the screen width, e.g. 1080 px gives 864 px; the height
        // follows the content.
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    public void dismiss() {
        // Does nothing before show has run or after the dialog has already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
