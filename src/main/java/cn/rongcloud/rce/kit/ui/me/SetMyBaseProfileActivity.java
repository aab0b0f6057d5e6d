/*
 * Shows the signed-in user's own profile (portrait, name, phones, email, duty, superior) and lets
 * them replace the portrait. onCreate reads the cached StaffInfo, then sets up UploadPortraitUtil.
 * Picking a photo needs camera and storage permissions, and the take, select and crop results are
 * handed back to its PhotoUtils. The upload listener then saves the new portrait through UserTask
 * and refreshes the IM user-info cache. The pending upload file URI survives activity recreation
 * through the instance state. portraitUrl and name are returned to the caller as the activity
 * result when leaving by the system back key or the action bar's back button.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.PhotoUtils;
import cn.rongcloud.rce.kit.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

public class SetMyBaseProfileActivity extends BaseActivity {
  /**
   * Own staff record, read once from CacheTask in onCreate; it may be null, which
   * displayViewByStaffInfo and initUploadPortrait check before use.
   */
  protected StaffInfo staffInfo;
  protected LinearLayout detailInfoLayout;
  /**
   * Key under which the pending upload file URI string is kept in the saved-instance Bundle.
   */
  public static final String UPLOAD_URI = "UPLOAD_URI";
  public static final int REQUEST_CODE_PERMISSION_CAMERA_STORAGE = 101;
  private UploadPortraitUtil uploadPortrait;
  private LoadingDialog updatePortraitLoading;
  private AsyncImageView personalPortrait;
  /**
   * Set only after the server accepts a new portrait: the thumbnail URL if it is non-empty,
   * otherwise the origin URL; handed back by setBackResult.
   */
  private String portraitUrl;
  /**
   * Set only by updateName; handed back by setBackResult.
   */
  private String name;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rce_activity_set_base_personal_profile);
    personalPortrait = (AsyncImageView) findViewById(R.id.img_personal_portrait);
    staffInfo = CacheTask.getInstance().getMyStaffInfo();
    initDetailInfo();
    initUploadPortrait();
    // Must run after initUploadPortrait, because uploadPortrait is created there and is used to
    // restore the URI.
    if (savedInstanceState != null) {
      String savedUploadUri = savedInstanceState.getString(UPLOAD_URI);
      if (!TextUtils.isEmpty(savedUploadUri)) {
        // Restores the file the photo flow was writing to, so a crop result that arrives after
        // recreation still finds its file.
        uploadPortrait.setUploadFileUri(Uri.parse(savedUploadUri));
      }
    }
  }

  /**
   * Only looks up the container; rows are filled by displayViewByStaffInfo, which takes the detail
   * view as a parameter.
   */
  protected void initDetailInfo() {
    detailInfoLayout = (LinearLayout) findViewById(R.id.ll_detail_info);
  }

  /**
   * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is needed;
   * any failure to start it, such as having no dialer, shows a toast instead.
   */
  private void dial(String number) {
    try {
      Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(Uri.parse("tel:" + number));
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(this, R.string.rce_unavailable_function, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Each contact row is shown together with its divider only when its field is non-empty; for
   * example, an empty mobile hides both liv_cellphone and view_divider_phone. A null record leaves
   * the view untouched.
   */
  protected void displayViewByStaffInfo(StaffInfo staffInfo, final View detailInfoView) {
    if (staffInfo == null) {
      return;
    }
    ListItemTextView nameView = (ListItemTextView) detailInfoView.findViewById(R.id.liv_name);
    ListItemTextView cellphoneView =
        (ListItemTextView) detailInfoView.findViewById(R.id.liv_cellphone);
    ListItemTextView phoneView = (ListItemTextView) detailInfoView.findViewById(R.id.liv_phone);
    ListItemTextView emailView = (ListItemTextView) detailInfoView.findViewById(R.id.liv_email);
    ListItemTextView postView = (ListItemTextView) detailInfoView.findViewById(R.id.liv_post);
    postView.setDetailMultiLine();
    final ListItemTextView livSuperior = (ListItemTextView) detailInfoView.findViewById(R.id.liv_superior);
    ListItemTextView enterpriseNameView = (ListItemTextView) detailInfoView.findViewById(R.id.liv_enterprise_name);
    updatePortraitImage(staffInfo);
    nameView.setVisibility(TextUtils.isEmpty(staffInfo.getName()) ? View.GONE : View.VISIBLE);
    nameView.setDetail(staffInfo.getName());
    cellphoneView.setVisibility(
        TextUtils.isEmpty(staffInfo.getMobile()) ? View.GONE : View.VISIBLE);
    detailInfoView.findViewById(R.id.view_divider_phone)
        .setVisibility(TextUtils.isEmpty(staffInfo.getMobile()) ? View.GONE : View.VISIBLE);
    cellphoneView.setDetail(staffInfo.getMobile());
    phoneView.setVisibility(TextUtils.isEmpty(staffInfo.getTel()) ? View.GONE : View.VISIBLE);
    detailInfoView.findViewById(R.id.view_divider_tel)
        .setVisibility(TextUtils.isEmpty(staffInfo.getTel()) ? View.GONE : View.VISIBLE);
    phoneView.setDetail(staffInfo.getTel());
    emailView.setVisibility(TextUtils.isEmpty(staffInfo.getEmail()) ? View.GONE : View.VISIBLE);
    detailInfoView.findViewById(R.id.view_divider_email)
        .setVisibility(TextUtils.isEmpty(staffInfo.getEmail()) ? View.GONE : View.VISIBLE);
    emailView.setDetail(staffInfo.getEmail());
    postView.setVisibility(TextUtils.isEmpty(staffInfo.getDuty()) ? View.GONE : View.VISIBLE);
    detailInfoView.findViewById(R.id.view_divider_post)
        .setVisibility(TextUtils.isEmpty(staffInfo.getDuty()) ? View.GONE : View.VISIBLE);
    postView.setDetail(staffInfo.getDuty());
    // The superior row is possible only for STAFF users with the org-structure feature on; every
    // other user also loses the department block and the enterprise name row.
    if (UserType.STAFF.equals(staffInfo.getUserType()) && FeatureConfigManager.getInstance()
        .getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE)) {
      if(TextUtils.isEmpty(staffInfo.getUserId())) {
        livSuperior.setVisibility(View.GONE);
        // With no user id the superior row stays hidden, while its divider still follows the
        // cached supervisor name.
        detailInfoView.findViewById(R.id.view_divider_superior)
                .setVisibility(TextUtils.isEmpty(staffInfo.getSupervisorName()) ? View.GONE : View.VISIBLE);
      } else {
        // Fetches the record again by user id; the callback parameter shadows the outer staffInfo,
        // so the superior row and its divider use the fetched supervisor name, not the cached one.
        UserTask.getInstance().getStaffInfo(staffInfo.getUserId(), new SimpleResultCallback<StaffInfo>() {
          @Override
          public void onSuccessOnUiThread(StaffInfo staffInfo) {
            livSuperior.setVisibility(TextUtils.isEmpty(staffInfo.getSupervisorName()) ? View.GONE : View.VISIBLE);
            detailInfoView.findViewById(R.id.view_divider_superior)
                    .setVisibility(TextUtils.isEmpty(staffInfo.getSupervisorName()) ? View.GONE : View.VISIBLE);
            livSuperior.setDetail(staffInfo.getSupervisorName());
          }
        });
      }
    } else {
      detailInfoView.findViewById(R.id.view_divider_depart).setVisibility(View.GONE);
      detailInfoView.findViewById(R.id.layout_department_Info).setVisibility(View.GONE);
      livSuperior.setVisibility(View.GONE);
      detailInfoView.findViewById(R.id.view_divider_superior)
              .setVisibility(TextUtils.isEmpty(staffInfo.getSupervisorName()) ? View.GONE : View.VISIBLE);
      enterpriseNameView.setVisibility(View.GONE);
    }
    // The click handlers read the field staffInfo at click time, not the parameter passed here.
    setViewOnClick(detailInfoView);
  }

  private void setViewOnClick(View detailInfoView) {
    detailInfoView.findViewById(R.id.liv_cellphone).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dial(staffInfo.getMobile());
      }
    });

    detailInfoView.findViewById(R.id.liv_phone).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dial(staffInfo.getTel());
      }
    });

    // 发邮件
    detailInfoView.findViewById(R.id.liv_email).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // An empty email makes the click do nothing. Otherwise the mail app starts only when
        // Utils.checkIntent returns true; if not, a not-found toast is shown.
        if (!TextUtils.isEmpty(staffInfo.getEmail())) {
          Intent intent = new Intent(Intent.ACTION_SENDTO);
          intent.setData(Uri.parse("mailto:" + staffInfo.getEmail()));
          if (Utils.checkIntent(SetMyBaseProfileActivity.this, intent)) {
            startActivity(intent);
          } else {
            Toast.makeText(SetMyBaseProfileActivity.this,
                getResources().getString(R.string.rce_not_found_email), Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    Uri uploadFileUri = uploadPortrait.getUploadFileUri();
    // Only a non-null URI with a non-empty string is saved, which matches the emptiness check on
    // restore in onCreate.
    if (uploadFileUri != null && !TextUtils.isEmpty(uploadFileUri.toString())) {
      outState.putString(UPLOAD_URI, uploadFileUri.toString());
    }
    super.onSaveInstanceState(outState);
  }

  private void initUploadPortrait() {
    uploadPortrait = new UploadPortraitUtil(this);
    if (staffInfo != null) {
      // Sets the target id only when the cached record exists.
      uploadPortrait.getPhotoUtils().setTargetId(staffInfo.getUserId());
    }
    findViewById(R.id.ll_set_user_info).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String[] permissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // The photo dialog opens only when both permissions are granted; otherwise they are
        // requested with REQUEST_CODE_PERMISSION_CAMERA_STORAGE.
        if (PermissionCheckUtil.checkPermissions(SetMyBaseProfileActivity.this, permissions)) {
          uploadPortrait.showPhotoDialog();
        } else {
          PermissionCheckUtil.requestPermissions(SetMyBaseProfileActivity.this, permissions,
              REQUEST_CODE_PERMISSION_CAMERA_STORAGE);
        }
      }
    });

    uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
      // The file upload is done at this point; the URLs are then stored on the server, and local
      // state changes only when that call reports true.
      @Override public void onUploadSuccess(final String thumbnail, final String origin) {
        UserTask.getInstance().updateStaffPortrait(staffInfo.getUserId(), thumbnail, origin,
            new BooleanResultCallback() {
              @Override public void onTrueOnUiThread() {
                // The thumbnail is preferred for display. For example, thumbnail "" and origin "u"
                // give portraitUrl "u", while staffInfo still stores both values exactly as
                // received.
                if (!TextUtils.isEmpty(thumbnail)) {
                  portraitUrl = thumbnail;
                  personalPortrait.setAvatar(Uri.parse(thumbnail));
                } else {
                  portraitUrl = origin;
                  personalPortrait.setAvatar(Uri.parse(origin));
                }
                // Pushes the new portrait, with the alias or name, into the IM kit's user-info
                // cache.
                refreshUserInfo(portraitUrl);
                staffInfo.setPortraitUrl(thumbnail);
                staffInfo.setPortraitBigUrl(origin);
                // The loading dialog exists only if an earlier crop result was RESULT_OK, so it
                // can be null here.
                if (updatePortraitLoading != null) {
                  updatePortraitLoading.dismiss();
                }
              }

              @Override public void onFalseOnUiThread(RceErrorCode errorCode) {
                if (updatePortraitLoading != null) {
                  updatePortraitLoading.dismiss();
                }
              }
            });
      }

      @Override public void onUploadFailed(RceErrorCode errorCode) {
        if (updatePortraitLoading != null) {
          updatePortraitLoading.dismiss();
        }
        // Compares the codes' numeric values: network errors get their own message, and every
        // other code gets the generic upload-failure toast.
        if (errorCode.getValue() == RceErrorCode.NETWORK_ERROR.getValue()) {
          Toast.makeText(SetMyBaseProfileActivity.this, getString(R.string.rce_network_error),
              Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(SetMyBaseProfileActivity.this, getString(R.string.rce_upload_avatar_failure),
              Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  private void refreshUserInfo(String portrait) {
    String name = staffInfo.getName();
    // A non-empty alias wins over the real name as the display name.
    String displayName = !TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getAlias() : name;
    UserInfo userInfo = new UserInfo(staffInfo.getUserId(), displayName, Uri.parse(portrait));
    IMTask.IMKitApi.refreshUserInfoCache(userInfo);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // A successful crop shows the loading dialog before the result is delegated; the upload
      // listener's callbacks dismiss it.
      case PhotoUtils.INTENT_CROP:
        if (resultCode == Activity.RESULT_OK) {
          updatePortraitLoading =
              LoadingDialog.create(this)
                  .setDetailLabel(getString(R.string.rce_upload_avatar_loading))
                  .show();
        }
        // falls through so the photo utils handle this result as well
      case PhotoUtils.INTENT_TAKE:
      case PhotoUtils.INTENT_SELECT:
        // Request codes other than crop, take and select are ignored.
        uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // The result must be set before super.onBackPressed finishes the activity, or the caller would
    // not receive it.
    setBackResult();
    super.onBackPressed();
  }

  @Override public void onCreateActionBar(ActionBar actionBar) {
    View wrapperView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);

    ImageButton view = (ImageButton) wrapperView.findViewById(R.id.imgbtn_custom_nav_back);
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setBackResult();
        finish();
      }
    });

    TextView tvTitle = (TextView) wrapperView.findViewById(R.id.tv_custom_nav_title);
    tvTitle.setText(R.string.rce_setting_personal_info);
  }

  private void setBackResult() {
    // A result is set only if portraitUrl or name is non-empty. For example, a new portrait alone
    // gives RESULT_OK with only PORTRAIT; if both are empty, no result is set.
    if (TextUtils.isEmpty(portraitUrl)) {
      if (TextUtils.isEmpty(name)) {
        return;
      }
    }
    Intent data = new Intent();
    if (!TextUtils.isEmpty(portraitUrl)) {
      data.putExtra(Const.PORTRAIT, portraitUrl);
    }
    if (!TextUtils.isEmpty(name)) {
      data.putExtra(Const.NAME, name);
    }
    setResult(Activity.RESULT_OK, data);
  }

  private void updatePortraitImage(StaffInfo staffInfo) {
    // A non-empty portrait URL is loaded directly. Otherwise the avatar is built from the user id
    // and name, with rc_default_portrait as the fallback in both cases.
    if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
      this.personalPortrait.setAvatar(staffInfo.getPortraitUrl(), R.drawable.rc_default_portrait);
    } else {
      this.personalPortrait.setAvatar(staffInfo.getUserId(), staffInfo.getName(),
          R.drawable.rc_default_portrait);
    }
  }

  /**
   * Shows the new name, hiding the row if it is empty, and reloads the portrait from a fresh
   * CacheTask read. It also keeps the name so setBackResult returns it.
   */
  public void updateName(String name, View detailInfoView) {
    ListItemTextView nameView = (ListItemTextView) detailInfoView.findViewById(R.id.liv_name);
    nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
    nameView.setDetail(name);
    updatePortraitImage(CacheTask.getInstance().getMyStaffInfo());
    this.name = name;
  }
}
