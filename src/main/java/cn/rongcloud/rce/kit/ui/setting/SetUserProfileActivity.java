/*
 * Screen for one contact that lets the user edit the contact's alias, toggle the star mark and
 * delete the friend; the staff id and alias come from the launching intent. The alias is edited in
 * SetAliasActivity under request code 42, and onActivityResult stores the new value back into the
 * alias field. The star state is fetched once from UserTask on create, and each user toggle is
 * sent straight to UserTask. The broadcasting flag keeps switch changes made by the code from
 * being sent back as requests. On leaving, setBackIntent returns the current alias, and whether
 * the star state changed, to the caller.
 */
package cn.rongcloud.rce.kit.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contactx.portal.FriendActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：
 * 对用户进行标记,删除好友
 */

public class SetUserProfileActivity extends BaseActivity {
	/**
	 * Current alias; it starts from the intent extra, is replaced after SetAliasActivity returns,
	 * and is handed back in setBackIntent.
	 */
	private String alias;

	private ListItemTextView itemTextViewAddFriend;
	private String staffId;
	private ListItemSwitchButton markSwitchButton;
	private Button btnDeleteFriend;
	/**
	 * Star state as fetched at load time; setBackIntent compares it with the switch to report a
	 * change.
	 */
	private boolean isFavContact;
	/**
	 * True means the next switch change came from the user; code that flips the switch sets it
	 * false first, and the listener resets it to true after every callback, so exactly one change
	 * is skipped.
	 */
	private boolean broadcasting = true;
	/**
	 * Set from the optional "config" extra; it stays false when that extra is empty or cannot be
	 * parsed.
	 */
	private boolean hideStarContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rce_activity_set_user_profile);

		alias = getIntent().getStringExtra(Const.USER_ALIAS);
		staffId = this.getIntent().getStringExtra(Const.USER_ID);
		RceLog.e("testerUSER_ALIAS11111",alias);
		String configJsonStr = this.getIntent().getStringExtra("config");
		// Only "visible" equal to 2 hides the star switch; any other number shows it, and a
		// missing key or malformed JSON throws JSONException, which is caught and leaves the
		// switch visible.
		if (!TextUtils.isEmpty(configJsonStr)) {
			try {
				JSONObject jsonObject = new JSONObject(configJsonStr);
				int visible = jsonObject.getInt("visible");
				if (visible == 2) {
					hideStarContact = true;
				} else {
					hideStarContact = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		findViewById(R.id.liv_alias_name).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetUserProfileActivity.this, SetAliasActivity.class);
				intent.putExtra(Const.USER_ALIAS, alias);
				RceLog.e("testerUSER_ALIAS",alias);
				intent.putExtra(Const.USER_ID, staffId);

				intent.putExtra(Const.USER_NAME, getIntent().getStringExtra(Const.USER_NAME));

				// Request code 42 must match the check in onActivityResult, or the new alias is
				// ignored.
				startActivityForResult(intent, 42);
			}
		});

		markSwitchButton = (ListItemSwitchButton) findViewById(R.id.lisBtn_mark);

		//按配置隐藏星标联系人开关
		if (hideStarContact) {
			markSwitchButton.setVisibility(View.GONE);
		} else {
			markSwitchButton.setVisibility(View.VISIBLE);
		}
		markSwitchButton.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A change caused by updateMarkState or by a failed-request revert arrives with
				// broadcasting false and is not sent again.
				if (broadcasting) {
					markContact(isChecked);
				}
				broadcasting = true;
			}
		});
		initView();
		updateMarkState();
	}

	private void initView() {
		btnDeleteFriend = (Button) findViewById(R.id.btn_delete_friend);
		// Visibility is settled asynchronously; until the callback runs, the delete button keeps
		// its layout visibility.
		FriendTask.getInstance().isFriend(staffId, new SimpleResultCallback<Boolean>() {
			@Override
			public void onSuccessOnUiThread(Boolean result) {
				if (result) {
					btnDeleteFriend.setVisibility(View.VISIBLE);
				} else {
					btnDeleteFriend.setVisibility(View.GONE);
				}
			}
		});
		btnDeleteFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteFriend();
			}
		});
	}

	private void deleteFriend() {
		PromptDialog promptDialog = PromptDialog.newInstance(this, null, getString(R.string.rce_tip_delete_friend), getString(R.string.rce_button_delete));
		promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
			@Override
			public void onPositiveButtonClicked() {
				doDeleteFriend();
			}

			@Override
			public void onNegativeButtonClicked() {
			}
		});
		promptDialog.show();
	}

	private void doDeleteFriend() {
		// On success, CLEAR_TOP returns to an existing FriendActivity and removes the screens
		// above it, including this one.
		FriendTask.getInstance().deleteFriend(staffId, new BooleanResultCallback() {
			@Override
			public void onTrueOnUiThread() {
				Toast.makeText(SetUserProfileActivity.this, getString(R.string.rce_delete_friend_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(SetUserProfileActivity.this, FriendActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFalseOnUiThread(RceErrorCode errorCode) {
				RceLog.d(TAG, "delete friend failed " + errorCode);
				Toast.makeText(SetUserProfileActivity.this, getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreateActionBar(ActionBar actionBar) {
		View v = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
		ImageButton imgBtn = (ImageButton) v.findViewById(R.id.imgbtn_custom_nav_back);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result must be set before finish, otherwise the caller gets no alias or
				// change flag.
				setBackIntent();
				finish();
			}
		});

		TextView textview = (TextView) v.findViewById(R.id.tv_custom_nav_title);
		textview.setText(R.string.rce_more_setting);
	}

	private void updateMarkState() {
		// The switch stays unclickable until the stored star state arrives, so the user cannot
		// toggle before the initial value is known.
		markSwitchButton.setClickable(false);
		UserTask.getInstance().isStarContact(staffId, new BooleanResultCallback() {
			@Override
			public void onTrueOnUiThread() {
				isFavContact = true;
				// Cleared before the switch is set to checked so the resulting change is not sent
				// as an add-star request.
				broadcasting = false;
				markSwitchButton.setCheckedImmediately(true);
				markSwitchButton.setClickable(true);
			}

			@Override
			public void onFalseOnUiThread(RceErrorCode errorCode) {
				isFavContact = false;
				markSwitchButton.setCheckedImmediately(false);
				markSwitchButton.setClickable(true);
			}
		});
	}

	private void setBackIntent() {
		Intent intent = getIntent();
		intent.putExtra(Const.ALIAS, alias);
		RceLog.e("testersetuserprofile",alias);
		boolean isChecked = markSwitchButton.isChecked();
		// Example: the state was fetched as not starred and the user switched it on, so false
		// differs from true and the changed flag is added; toggling twice leaves the states equal
		// and adds no flag.
		if (isFavContact != isChecked) {
			intent.putExtra(Const.FAV_CONTACT_CHANGED, true);
		}
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 42) {
				// The extra is read under Const.ALIAS and compared with the current alias; an
				// equal value changes nothing.
				final String newAlias = data.getStringExtra(Const.ALIAS);
				if (!newAlias.equals(alias)) {
					alias = newAlias;
					RceLog.e("testersetuserprofile2",alias);

				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Runs before super, because super finishes the activity and the result must already be
		// set.
		setBackIntent();
		super.onBackPressed();
	}

	private void markContact(boolean isChecked) {
		if (isChecked) {
			UserTask.getInstance().addStarContact(staffId, new BooleanResultCallback() {
				@Override
				public void onTrueOnUiThread() {

				}

				@Override
				public void onFalseOnUiThread(RceErrorCode errorCode) {
					// The request failed, so the switch is put back to unchecked; clearing the
					// flag first keeps that revert from firing a delete request.
					broadcasting = false;
					markSwitchButton.setChecked(false);
				}
			});
		} else {
			UserTask.getInstance().deleteStarContact(staffId, new BooleanResultCallback() {
				@Override
				public void onTrueOnUiThread() {

				}

				@Override
				public void onFalseOnUiThread(RceErrorCode errorCode) {
					broadcasting = false;
					// Mirror of the add case: a failed removal restores the checked state without
					// sending another request.
					markSwitchButton.setChecked(true);
				}
			});
		}
	}
}
