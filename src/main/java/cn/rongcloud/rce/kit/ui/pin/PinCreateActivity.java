/*
 * Runs the screen for composing and sending a pin message. The user types content, picks
 * receivers, can attach one photo from the camera or the gallery, and can turn on SMS and
 * scheduled sending. Every choice builds up in one PinMessageInfo, and the send button hands it to
 * PinTask.createPin. The send button's enabled state is worked out again whenever content,
 * receivers or schedule time change. onCreate must call initData before initView, because initView
 * writes into pinMessageInfo, and initView before setListener, because the listeners attach to
 * views found there. A photo is compressed, copied to the attachment download folder on a
 * background thread and uploaded through ThemeTask, and the upload result fills in the attachment
 * URL.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.FileUtils;
import cn.rongcloud.rce.kit.ui.utils.PhotoUtils;
import cn.rongcloud.rce.kit.ui.widget.BottomMenuDialog;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.kit.ui.widget.PinListItemSwitchButton;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DateUtils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.AsyncImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinCreateActivity extends BaseActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult also switches on PhotoUtils.INTENT_SELECT
     * and the literal code 100.
     */
    private static final int PIN_SELECT_IMAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_SELECT_RECEIPT = 101;

    /**
     * Always this activity, set in initData. It is used as the Context for the loading dialog.
     */
    private Context context;

    private EditText contentEditText;
    /**
     * Copy of the edit text, refreshed by afterTextChanged and setReceiverLayoutView. It stays
     * null until one of them runs.
     */
    private String content;
    /**
     * User ids rebuilt from receiverArrayList on every receiver pick. They are passed as the
     * preselected ids when the picker is reopened from the add button.
     */
    private ArrayList<String> receiverIds;
    /**
     * Picked contacts minus the current user. When it is empty, tapping the receipt row opens the
     * picker; otherwise it opens the receiver list.
     */
    private ArrayList<StaffInfo> receiverArrayList;

    private PinMessageInfo pinMessageInfo;
    private LoadingDialog loadingDialog;

    private PinListItemSwitchButton extraNotification;

    private RelativeLayout receiptView;
    private TextView receiptTextView;
    private LinearLayout layoutReceiptList;
    private ImageView setAttachImageView;
    /**
     * True while an attachment preview is shown. The attach button then removes the attachment
     * instead of adding one.
     */
    private boolean canBeDeleted = false;

    /**
     * Limit on receiver avatars in the row. The add button is appended after them, so the row
     * holds at most seven views.
     */
    private final int MAX_RECEIVER_SHOW = 6;
    private TextView oneReceiptView;
    private ListItemTextView scheduleSendTime;

    private PinListItemSwitchButton scheduleSendButton;
    /**
     * Mirrors the schedule switch. The time row opens the picker dialog only while this is true.
     */
    private boolean isSchedule;

    private PhotoUtils photoUtils;
    private AsyncImageView iv_attach;
    private TextView attachUploadStateTextView;
    /**
     * Compressed image currently being uploaded. Its absolute path is the key passed to
     * cancelRequest when the attachment is removed.
     */
    private File uploadFile;

    private BottomMenuDialog dialog;
    /**
     * afterTextChanged trims text that reaches this length, so accepted content tops out at 5000
     * characters.
     */
    private static final int PIN_CONTENT_MAX_CHARACTER_COUNT = 5001;

    private TextView optionTextView;

    /**
     * File URI the camera writes its photo to. It is written to the saved state so the
     * REQUEST_CAMERA result can still find the photo after the activity is recreated.
     */
    private static Uri mTakePictureUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        setListener();

        // Only the path was saved. Uri.parse of a bare path such as "/dir/x.jpg" gives a Uri whose
        // getPath is that same path, which is what setAttachment reads for camera results.
        if (savedInstanceState != null) {
            String picPath = savedInstanceState.getString("imageUri");
            if (picPath != null) {
                mTakePictureUri = Uri.parse(picPath);
            }
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Uses a custom action bar, hides its image option and reuses its text option as the send
        // button.
        View actionbarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        TextView actionbarTitle = (TextView) actionbarView.findViewById(R.id.tv_custom_nav_title);
        View actionbarOption = actionbarView.findViewById(R.id.imgbtn_custom_nav_option);
        actionbarOption.setVisibility(View.GONE);

        View backButton = actionbarView.findViewById(R.id.imgbtn_custom_nav_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before finishing, but only when some view has focus and
                // a window token.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                finish();
            }
        });

        optionTextView = actionbarView.findViewById(R.id.tv_custom_nav_option);
        optionTextView.setText(getString(R.string.rce_send));
        optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
        // The send button starts disabled. Only setIsAllowedSendPinState, setReceiverLayoutView or
        // the schedule dialog change it afterwards.
        optionTextView.setEnabled(false);

        String prompt = getResources().getString(R.string.rce_pin_title);
        // The title is the rce_pin_create format string filled with the rce_pin_title text.
        actionbarTitle.setText(String.format(getResources().getString(R.string.rce_pin_create), prompt));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTakePictureUri != null) {
            outState.putString("imageUri", mTakePictureUri.getPath());
        }
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Shows the first URI from the returned list in the preview.
            case PIN_SELECT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        intent.getBooleanExtra("sendOrigin", false);
                        ArrayList<Uri> selectedMediaUris = intent
                                .getParcelableArrayListExtra(Intent.EXTRA_RETURN_RESULT);
                        Uri uri = selectedMediaUris.get(0);

                        iv_attach.setAvatar(uri.toString(), R.drawable.rc_default_portrait);
                    }
                }
                break;
            case REQUEST_CAMERA:
                // A cancelled capture leaves the preview unchanged. Otherwise the URI stored by
                // requestCamera is read as a plain file path (fromInt 2).
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                if (mTakePictureUri != null) {
                    setAttachment(mTakePictureUri, PinConstant.IS_FROM_TAKING_PHOTO);
                }
                break;
            case PhotoUtils.INTENT_SELECT:
                // Handed to photoUtils. Its listener from initView passes a picked photo on to
                // setAttachment with fromInt 1.
                photoUtils.onActivityResult(PinCreateActivity.this, requestCode, resultCode, intent);
                break;
            case 100:
                // 100 is the code onAttachClick passes to requestPermissions. Here the screen
                // closes unless it runs on API 23 or later with READ_EXTERNAL_STORAGE granted.
                if (!(Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.rc_permission_grant_needed),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_SELECT_RECEIPT:
                // Both the member picker and the receiver list return under this code, and either
                // result rebuilds the receiver row.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    setReceiverLayoutView(intent);
                }
                break;
        }
    }


    /**
     * Creates the lists and the message object that initView and the listeners write into, so it
     * must run first.
     */
    private void initData() {
        receiverArrayList = new ArrayList<>();
        receiverIds = new ArrayList<>();
        pinMessageInfo = new PinMessageInfo();
        context = PinCreateActivity.this;
    }

    private void initView() {
        setContentView(R.layout.rce_activity_create_pin);

        iv_attach = findViewById(R.id.rce_pin_iv_attach);
        attachUploadStateTextView = findViewById(R.id.rce_pin_tv_attach_state);
        receiptView = findViewById(R.id.rce_rl_pin_receipt);
        receiptTextView = findViewById(R.id.rce_pin_tv_receipt);
        layoutReceiptList = findViewById(R.id.rce_ll_create_pin_receipt);
        extraNotification = findViewById(R.id.rc_pin_tv_need_msg_send);
        scheduleSendButton = findViewById(R.id.rc_pin_tv_schedule_send);
        contentEditText = findViewById(R.id.rce_et_pin_create);
        contentEditText.setFocusable(true);
        contentEditText.setFocusableInTouchMode(true);
        scheduleSendTime = findViewById(R.id.rc_pin_tv_schedule_send_time);
        oneReceiptView = findViewById(R.id.rce_pin_tv_receipt_number_one);
        // The schedule row starts with a default time for display only. pinMessageInfo gets a
        // delay time only from the schedule dialog.
        String scheduleDefaultTime = DateUtils.getDefaultScheduleTime();
        scheduleSendTime.setDetail(scheduleDefaultTime);
        setAttachImageView = findViewById(R.id.iv_set_pin_attach);
        receiptTextView.setText(getString(R.string.rce_pin_receipt));

        // Prefills from the launching intent. For "image", the uiMessageImage path is stored as an
        // attachment that is already uploaded (URL set, count 1). For "text", the edit text is
        // filled in.
        String type = this.getIntent().getStringExtra("messageType");
        if (type != null && type.equals("image")) {
            String path = this.getIntent().getStringExtra("uiMessageImage");
            if (path != null) {
                iv_attach.setVisibility(View.VISIBLE);
            }

            attachUploadStateTextView.setText(getString(R.string.rce_pin_attach_uploaded));
            pinMessageInfo.setAttachmentUrl(path);
            pinMessageInfo.setAttachmentCount(1);
            iv_attach.setResource(Uri.parse(path));
        } else if (type != null && type.equals("text")) {
            String content = this.getIntent().getStringExtra("uiMessage");
            // The TextWatcher is added only later in setListener, so this setText updates neither
            // content nor the send button state.
            contentEditText.setText(content);
        }

        // A photo picked through PhotoUtils goes to setAttachment with fromInt 1, where its
        // content URI is resolved to a file path. Cancelling hides the upload status text.
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(Uri uri, Uri sourceUri) {
                setAttachment(uri, PinConstant.IS_FROM_PICTURE_ALBUM);
            }

            @Override
            public void onPhotoCancel() {
                attachUploadStateTextView.setVisibility(View.GONE);
            }
        });
        photoUtils.setPinSelect(true);
    }

    private void setListener() {
        // Registration is needed for onEventMainThread and is undone in onDestroy.
        EventBus.getDefault().register(this);

        receiptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no receivers yet, opens the member picker with nothing preselected.
                // Otherwise it opens the list of current receivers.
                if (receiverArrayList.size() <= 0) {
                    BasePickActivity.startPickActivityForResult(PinCreateActivity.this, PinAddMemberSelectActivity.class, REQUEST_SELECT_RECEIPT, null, null, PinConstant.getMaxSelectCount(), 0);
                } else {
                    Intent intent = new Intent(PinCreateActivity.this, PinReceiverListActivity.class);
                    intent.putStringArrayListExtra("receiver_id_list", receiverIds);
                    intent.putExtra("pinIsFromDetail", false);
                    startActivityForResult(intent, REQUEST_SELECT_RECEIPT);
                }
            }
        });

        // When the SMS feature is off, the switch is hidden, so its listener never sets
        // needSendSms.
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_SMS_ENABLE)) {
            extraNotification.setVisibility(View.GONE);
        }

        extraNotification.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                pinMessageInfo.setNeedSendSms(isChecked);
            }
        });

        scheduleSendButton.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The switch sets only the delayed flag. The send time itself comes from
                // showScheduleDialog.
                isSchedule = isChecked;
                pinMessageInfo.setDelayed(isChecked);
            }
        });

        scheduleSendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the time dialog requires the schedule switch to be on; otherwise a toast
                // asks the user to turn it on.
                if (isSchedule) {
                    showScheduleDialog();
                } else {
                    Toast.makeText(PinCreateActivity.this, PinCreateActivity.this.getString(R.string.rce_pin_open_schedule_button), Toast.LENGTH_SHORT).show();
                }
            }
        });

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing the 5001st character makes the length 5001, and delete(5000, 5001)
                // removes it, leaving 5000. That delete calls this watcher again with length 5000
                // before content is read below.
                if (editable.length() >= PIN_CONTENT_MAX_CHARACTER_COUNT) {
                    editable.delete(PIN_CONTENT_MAX_CHARACTER_COUNT - 1, editable.length());
                    Toast.makeText(PinCreateActivity.this, PinCreateActivity.this.getString(R.string.rce_pin_content_more_than_character_limit), Toast.LENGTH_SHORT).show();
                }

                // Every edit stores the text and re-checks whether sending is allowed.
                content = editable.toString();
                setIsAllowedSendPinState();
            }
        });

        optionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the send checks at click time. A schedule time that has already passed
                // shows a toast; content over the limit or no receivers returns silently.
                if (pinMessageInfo.getDelayed()) {
                    if (pinMessageInfo.getDelaySendTime() < System.currentTimeMillis()) {
                        Toast.makeText(PinCreateActivity.this, PinCreateActivity.this.getString(R.string.rce_pin_delayed_time_prompt), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (content.length() > PIN_CONTENT_MAX_CHARACTER_COUNT) {
                    return;
                }

                if (pinMessageInfo.getReceiptIdList() == null || pinMessageInfo.getReceiptIdList().size() <= 0) {
                    return;
                }

                // The loading dialog stays up until createPin reports success or failure.
                loadingDialog = LoadingDialog.create(context).setDetailLabel(getString(R.string.rce_pin_sending));
                loadingDialog.show();
                PinTask.getInstance().createPin(pinMessageInfo, new SimpleResultCallback<PinMessageInfo>() {
                    @Override
                    public void onSuccessOnUiThread(PinMessageInfo pinBackInfo) {
                        // On success, other screens are told through PinSentEvent. The returned
                        // pin is saved under both the outbox and the all box values, and the
                        // screen closes.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        Toast.makeText(PinCreateActivity.this, getString(R.string.rce_pin_send_success), Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new PinEvent.PinSentEvent(pinBackInfo));
                        PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.OUTBOX.getValue(), pinBackInfo);
                        PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.ALL.getValue(), pinBackInfo);
                        PinCreateActivity.this.finish();
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        // On failure the screen stays open with its content, so the user can send
                        // again after the toast.
                        super.onFailOnUiThread(errorCode);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        optionTextView.setClickable(true);
                        Toast.makeText(PinCreateActivity.this, R.string.rce_pin_send_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


    public void onAttachClick(View v) {
        // When an attachment is shown, a tap removes it. The count goes to 0, the preview and
        // status hide, the add icon returns, and any running upload for uploadFile is cancelled.
        if (canBeDeleted) {
            pinMessageInfo.setAttachmentCount(0);
            iv_attach.setVisibility(View.GONE);
            attachUploadStateTextView.setVisibility(View.GONE);
            setAttachImageView.setImageResource(R.drawable.rce_pin_add_attach);
            canBeDeleted = false;
            ThemeTask.getInstance().cancelRequest(uploadFile.getAbsolutePath());
        } else {
            // Adding needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is missing they are
            // requested with code 100; otherwise the photo menu opens.
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!PermissionCheckUtil.checkPermissions(this, permissions)) {
                PermissionCheckUtil.requestPermissions(this, permissions, 100);
            } else {
                showPhotoDialog();
            }
        }
    }

    /**
     * Rebuilds receivers from the selectedContacts result. The order is reversed unless the
     * result's flags are exactly 1. The method then drops the current user, recomputes the send
     * button, refills receiverIds and redraws the avatar row.
     */
    private void setReceiverLayoutView(Intent intent) {
        receiverArrayList = intent.getParcelableArrayListExtra("selectedContacts");

        if (intent.getFlags() != PinConstant.INTENT_FLAG_FOR_PIN_RECEIVER_LIST) {
            Collections.reverse(receiverArrayList);
        }

        // Only the first entry with the current user's id is removed, because the loop stops at
        // the first match.
        String currentUserId = IMTask.IMKitApi.getCurrentUserId();
        StaffInfo deleteStaff = null;
        for(StaffInfo info : receiverArrayList) {
            if (info.getUserId().equals(currentUserId)) {
                deleteStaff = info;
                break;
            }
        }

        if (deleteStaff != null) {
            receiverArrayList.remove(deleteStaff);
        }

        content = contentEditText.getText().toString();
        // sending needs non-empty content within the limit and at least one receiver
        if (TextUtils.isEmpty(content) || content.length() > PIN_CONTENT_MAX_CHARACTER_COUNT
                || receiverArrayList.size() <= 0) {
            optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_disable));
            optionTextView.setEnabled(false);
        } else {
            // Even with valid content and receivers, a scheduled pin whose time has already passed
            // keeps the send button disabled. The content is stored on the message only in this
            // branch.
            if (pinMessageInfo.getDelayed() && pinMessageInfo.getDelaySendTime() < System.currentTimeMillis()) {
                optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_disable));
                optionTextView.setEnabled(false);
            } else {
                optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_enable));
                optionTextView.setEnabled(true);
            }

            pinMessageInfo.setContent(content);
        }

        receiverIds.clear();
        // The message gets receiverIds here, and the list is refilled from receiverArrayList
        // below.
        pinMessageInfo.setReceiptIdList(receiverIds);

        if (receiverArrayList.size() != 0) {
            oneReceiptView.setVisibility(View.GONE);
            layoutReceiptList.setVisibility(View.VISIBLE);

            int size = (int) getResources().getDimension(R.dimen.rce_dimen_size_36);
            int padding = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
            // Splits the width inside the padding into seven slots: up to six avatars plus the add
            // button. Each left margin is the slot width minus the avatar size. For example, with
            // a width of 1080, padding 42 and size 108: (1080 - 84) / 7 - 108 = 142 - 108 = 34.
            int margin = (RongUtils.getScreenWidth() - padding * 2) / 7 - size;
            receiptTextView.setText(getString(R.string.rce_pin_receipt_count, receiverArrayList.size()));
            layoutReceiptList.removeAllViews();

            // Ids are collected for every receiver, including those past the six avatars shown,
            // and the title count uses the full list size.
            for (final StaffInfo staffInfo : receiverArrayList) {
                receiverIds.add(staffInfo.getUserId());
            }

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMargins(margin, 0, 0, 0);

            for (final StaffInfo staffInfo : receiverArrayList) {
                AsyncImageView asyncImageView = new AsyncImageView(this);
                asyncImageView.setCornerRadius(4);
                asyncImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                asyncImageView.setLayoutParams(layoutParams);
                String portraitUrl = staffInfo.getPortraitUrl();
                // Without a portrait URL, the avatar is drawn from the user id and name.
                if (TextUtils.isEmpty(portraitUrl)) {
                    asyncImageView.setAvatar(staffInfo.getUserId(), staffInfo.getName(), R.drawable.rc_default_portrait);
                } else {
                    asyncImageView.setAvatar(portraitUrl, R.drawable.rc_default_portrait);
                }

                asyncImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PinCreateActivity.this, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, staffInfo.getUserId());
                        startActivity(intent);
                    }
                });

                // The check runs before adding, so the loop stops once six avatars are present.
                // Later receivers count but get no avatar.
                if (layoutReceiptList.getChildCount() >= MAX_RECEIVER_SHOW) {
                    break;
                }

                layoutReceiptList.addView(asyncImageView);
            }

            // The add button is always the last view. It reopens the picker with the current ids
            // preselected.
            AsyncImageView addReceiver = new AsyncImageView(this);
            addReceiver.setLayoutParams(layoutParams);
            addReceiver.setImageResource(R.drawable.rce_ic_add_group_member);
            layoutReceiptList.addView(addReceiver);
            addReceiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasePickActivity.startPickActivityForResult(PinCreateActivity.this, PinAddMemberSelectActivity.class, REQUEST_SELECT_RECEIPT, receiverIds, receiverIds, PinConstant.getMaxSelectCount(), 0);
                }
            });
        } else {
            // With no receivers left, the row is hidden and the plain receipt title returns.
            oneReceiptView.setVisibility(View.GONE);
            layoutReceiptList.setVisibility(View.GONE);
            receiptTextView.setText(getString(R.string.rce_pin_receipt));
        }
    }

    /**
     * Opens the time picker. Confirming a past time shows a toast and keeps the dialog open.
     * Otherwise the display text and the millisecond time go to the row and the message, and the
     * send button colour is updated.
     */
    private void showScheduleDialog() {
        final PinScheduleTimeDialog pinScheduleTimeDialog = new PinScheduleTimeDialog(PinCreateActivity.this);
        pinScheduleTimeDialog.setDialogButtonClickListener(new PinScheduleTimeDialog.DialogButtonClickListener() {
            @Override
            public void onOKClick() {
                // reject a schedule time that is already in the past
                if (pinScheduleTimeDialog.getScheduleDelayedTime() < System.currentTimeMillis()) {
                    Toast.makeText(PinCreateActivity.this, PinCreateActivity.this.getString(R.string.rce_pin_delayed_time_prompt), Toast.LENGTH_SHORT).show();
                    return;
                }

                scheduleSendTime.setDetail(pinScheduleTimeDialog.getScheduleTime());
                pinMessageInfo.setDelaySendTime(pinScheduleTimeDialog.getScheduleDelayedTime());

                // The text colour is set here; setIsAllowedSendPinState then recomputes colour and enabled flag.
                if (pinMessageInfo.getDelaySendTime() < System.currentTimeMillis()) {
                    optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_disable));
                } else {
                    optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_enable));
                }
                setIsAllowedSendPinState();

                pinScheduleTimeDialog.dismiss();
            }

            @Override
            public void onCancelClick() {

            }
        });
        pinScheduleTimeDialog.show();
    }

    /**
     * Sending is allowed only when content is non-empty and at most the limit, there is at least
     * one receiver, and the pin is not scheduled for a time already past. For example, "hi" with
     * two receivers but a schedule an hour ago stays disabled. Content is stored on the message
     * even when it is empty.
     */
    private void setIsAllowedSendPinState() {
        if (TextUtils.isEmpty(content)) {
            optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_disable));
            optionTextView.setEnabled(false);
        } else if (content.length() <= PIN_CONTENT_MAX_CHARACTER_COUNT
                && pinMessageInfo.getReceiptIdList() != null && pinMessageInfo.getReceiptIdList().size() > 0
                && !(pinMessageInfo.getDelayed() && pinMessageInfo.getDelaySendTime() < System.currentTimeMillis())) {
            optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_enable));
            optionTextView.setEnabled(true);
        } else {
            optionTextView.setTextColor(PinCreateActivity.this.getResources().getColor(R.color.rce_pin_create_text_send_disable));
            optionTextView.setEnabled(false);
        }

        pinMessageInfo.setContent(content);
    }

    /**
     * fromInt 1 means a gallery content URI resolved through FileUtils, and 2 means a camera file
     * URI whose path is used as is. The preview and the uploading state show before any file work,
     * and the attach button switches to delete.
     */
    private void setAttachment(Uri uri, int fromInt) {
        iv_attach.setVisibility(View.VISIBLE);
        Bitmap icon = PhotoUtils.getRotateBitmap(uri, this);
        if (icon != null) {
            iv_attach.setImageBitmap(icon);
        } else {
            iv_attach.setImageResource(R.drawable.rc_default_portrait);
        }

        attachUploadStateTextView.setVisibility(View.VISIBLE);
        attachUploadStateTextView.setText(getString(R.string.rce_pin_uploading));
        setAttachImageView.setImageResource(R.drawable.rce_pin_delete_attach);
        canBeDeleted = true;

        // With an empty path, the preview stays shown and canBeDeleted stays true, but nothing is
        // compressed or uploaded.
        if (TextUtils.isEmpty(uri.getPath())) {
            return;
        }

        uploadFile = null;
        String filePath = null;
        switch (fromInt) {
            case PinConstant.IS_FROM_PICTURE_ALBUM:
                filePath = FileUtils.getFilePathFromContentUri(uri, getContentResolver());
                break;
            case PinConstant.IS_FROM_TAKING_PHOTO:
                filePath = uri.getPath();
                break;
        }

        uploadFile = new File(photoUtils.compressImageFromUri(this, Uri.parse("file://" + filePath)));
        if (uploadFile == null || !uploadFile.exists()) {
            return;
        }

        pinMessageInfo.setAttachmentName(uploadFile.getName());
        pinMessageInfo.setAttachmentSize(uploadFile.length());
        final String mimeType = FileUtils.getMimeTypeByFileType(uploadFile.getName());

        pinMessageInfo.setAttachmentType(mimeType);
        // One PinFileCopyEvent is posted before the copy starts. copyImageFile posts the same
        // value for each chunk and a different one when it finishes.
        EventBus.getDefault().post(new PinEvent.PinFileCopyEvent(PinConstant.ATTACH_COPYING));
        // Copies the compressed file into the attachment download folder on its own thread, unless
        // a file with that name is already there. This runs at the same time as the upload below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = pinMessageInfo.getAttachmentName();
                try {
                    File destFile = new File(FileUtils.getAttachDownloadDir(PinCreateActivity.this), fileName);
                    if (!destFile.exists()) {
                        copyImageFile(fileName, uploadFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        ThemeTask.getInstance().uploadFile(uploadFile, mimeType, new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(String url) {
                // A finished upload supplies the URL and sets the count to 1, which is how the
                // attachment becomes part of the sent pin. The compressed file is then deleted.
                attachUploadStateTextView.setText(PinCreateActivity.this.getString(R.string.rce_pin_attach_uploaded));
                pinMessageInfo.setAttachmentUrl(url);
                pinMessageInfo.setAttachmentCount(1);
                if (uploadFile.isFile() && uploadFile.exists()) {
                    uploadFile.delete();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // On failure the count goes back to 0, so the pin would be sent without the
                // attachment. canBeDeleted stays true so the user can remove the failed preview.
                canBeDeleted = true;
                pinMessageInfo.setAttachmentCount(0);
                attachUploadStateTextView.setText(PinCreateActivity.this.getString(R.string.rce_pin_attach_upload_fail));
                if (uploadFile.isFile() && uploadFile.exists()) {
                    uploadFile.delete();
                }
            }
        });
    }

    /**
     * Copies in 1 KB chunks and posts an event after each write. On an exception the partial copy
     * is deleted; the streams are closed either way.
     */
    private void copyImageFile(String fileName, File file) {
        String path = FileUtils.getAttachDownloadDir(this);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        File destFile = new File(path, fileName);
        try {
            fileInputStream = new FileInputStream(file);
            fileOutputStream = new FileOutputStream(destFile);
            int byteCount = 0;
            byte[] buffer = new byte[1024];

            while ((byteCount = fileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, byteCount);
                EventBus.getDefault().post(new PinEvent.PinFileCopyEvent(PinConstant.ATTACH_COPYING));
            }

            fileInputStream.close();
            fileOutputStream.close();
            EventBus.getDefault().post(new PinEvent.PinFileCopyEvent(PinConstant.ATTACH_COPIED));
        } catch (Exception e) {
            e.printStackTrace();
            destFile.delete();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces any open menu. Confirm starts the camera and the middle option opens the gallery
     * through photoUtils; both dismiss the menu first.
     */
    public void showPhotoDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new BottomMenuDialog(this);
        dialog.setConfirmListener(new View.OnClickListener() {
            @TargetApi(23)
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                requestCamera();

            }
        });
        dialog.setMiddleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                photoUtils.selectPicture(PinCreateActivity.this);
            }
        });
        dialog.show();
    }

    protected void requestCamera() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // If the public Pictures folder can be neither found nor created, nothing happens and no
        // camera starts.
        if (dir.exists() || dir.mkdirs()) {
            String captureName = System.currentTimeMillis() + ".jpg";
            final File file = new File(dir, captureName);
            // The photo is named after the current time in milliseconds plus ".jpg".
            // mTakePictureUri keeps the plain file URI for the result, while the camera gets a
            // FileProvider content URI for the same file.
            mTakePictureUri = Uri.fromFile(file);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            Uri contentUri = null;
            try {
                // The authority is the package name plus ".FileProvider". A lookup failure is
                // rethrown as a RuntimeException about the FileProvider configuration.
                contentUri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", file);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Please check IMKit Manifest FileProvider config.");
            }

            // Every activity that can handle the capture intent gets read and write access to the
            // content URI, since the chooser may pick any of them.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * Closes this screen when a BackToConversationListEvent is posted, delivered on the main
     * thread.
     */
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in setListener, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
