/*
 * Builds the detail area of the base profile screen from a user-detail block, filled by
 * displayViewByStaffInfo from staffInfo, with the staff-number row and its divider hidden. The
 * name row launches VisitorModifyNameActivity. onActivityResult catches that result by its request
 * code and passes the new name to updateName with the same inflated block. initDetailInfo must
 * therefore have set detailInfoView before a name result arrives.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.utils.Const;

/**
 * 访客的个人信息：the base profile page without company data; the name row opens
 * VisitorModifyNameActivity, and a changed name is shown and handed back like a new portrait.
 */
public class SetMyVisitorProfileActivity extends SetMyBaseProfileActivity {
    /**
     * Results with this code are consumed here and every other code goes to super, so a base-class
     * request using the same value would be swallowed.
     */
    private static final int REQUEST_MODIFY_NAME = 10;
    private View detailInfoView;

    @Override
    protected void initDetailInfo() {
        super.initDetailInfo();
        // attachToRoot is false so that the block is added once, by the explicit addView on the
        // next line.
        detailInfoView = LayoutInflater.from(this).inflate(R.layout.rce_view_user_detail_info, detailInfoLayout, false);
        detailInfoLayout.addView(detailInfoView);
        detailInfoLayout.setVisibility(View.VISIBLE);
        detailInfoView.findViewById(R.id.liv_staff_number).setVisibility(View.GONE);
        detailInfoView.findViewById(R.id.view_divider_staff_number).setVisibility(View.GONE);
        displayViewByStaffInfo(staffInfo, detailInfoView);
        detailInfoView.findViewById(R.id.liv_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SetMyVisitorProfileActivity.this, VisitorModifyNameActivity.class),
                        REQUEST_MODIFY_NAME);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A name result returns here whatever its outcome, so a cancelled edit or one with no data
        // changes nothing and never reaches super.
        if (requestCode == REQUEST_MODIFY_NAME) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                updateName(data.getStringExtra(Const.NAME), detailInfoView);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
