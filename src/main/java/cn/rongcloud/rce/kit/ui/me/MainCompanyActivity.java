/*
 * Lets the user choose which of their companies is the main one. onCreate reads the cached staff
 * info, remembers its current company id, and requests every company the staff member belongs to.
 * The result is reordered so the main company comes first, then shown in a RecyclerView. Tapping a
 * row's setting action asks for confirmation; once confirmed, the new id is sent to the server
 * and, if accepted, written into the staff info and the adapter. finish compares the id with the
 * remembered one to report a change to the caller.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.SystemUtil;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.List;

public class MainCompanyActivity extends BaseActivity {
    private MainCompanyAdapter adapter;
    private StaffInfo staffInfo;
    /**
     * Main company id captured at creation; finish compares against it to tell whether the user
     * changed the main company.
     */
    private String oldCompanyId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_main_company);
        staffInfo = CacheTask.getInstance().getMyStaffInfo();
        oldCompanyId = staffInfo.getCompanyId();

        CompanyTask.getInstance().getStaffCompanyInfos(staffInfo.getUserId(),
                new SimpleResultCallback<List<CompanyInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<CompanyInfo> companies) {
                        // Reordering happens before the adapter is built, so the adapter receives
                        // the list with the main company at index 0. The RecyclerView is only set
                        // up here, so nothing is listed until the request succeeds.
                        moveMainCompanyToFirst(companies);
                        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
                        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
                        recyclerView.addItemDecoration(new MyDecoration());
                        // callback is a field initialized when the activity object is constructed,
                        // so it is already set when this runs.
                        adapter = new MainCompanyAdapter(staffInfo, companies, callback);
                        recyclerView.setAdapter(adapter);
                    }
                });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View optionView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton left = (ImageButton) optionView.findViewById(R.id.imgbtn_custom_nav_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) optionView.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_major_company);
    }

    @Override
    public void finish() {
        // The action bar's back button also goes through finish, so leaving that way still reports
        // RESULT_OK when the main company changed. Otherwise the default result is left in place.
        if (!oldCompanyId.equals(staffInfo.getCompanyId())) {
            ///发生了主公司的变化
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    private void moveMainCompanyToFirst(List<CompanyInfo> companies) {
        // Stays 0 when the main company is already first or is not in the list; the list is then
        // left untouched.
        int index = 0;
        //将主公司放在第一个
        for (int i = 0; i < companies.size(); i++) {
            if (staffInfo.getCompanyId().equals(companies.get(i).getId())) {
                index = i;
                break;
            }
        }
        if (index != 0) {
            // Removing and then inserting keeps the other companies in order: for [A, B, C] with C
            // as the main company, index is 2 and the list becomes [C, A, B].
            companies.add(0, companies.remove(index));
        }
    }

    private MainCompanyAdapter.Callback callback = new MainCompanyAdapter.Callback() {
        @Override
        public void onSettingClick(final CompanyInfo company) {
            // The company name fills the placeholder in the confirmation prompt.
            String prompt = getString(R.string.rce_set_as_major_company, company.getName());
            PromptDialog.newInstance(MainCompanyActivity.this, prompt)
                    .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // Only the positive button acts; the negative one leaves everything
                            // unchanged.
                            updateStaffCompany(company);
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }).show();
        }
    };

    private void updateStaffCompany(final CompanyInfo company) {
        UserTask.getInstance().updateStaffCompanyId(staffInfo.getUserId(), company.getId(),
                new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        // The staff info and the adapter change only after the server confirms. A
                        // false result changes nothing, so the screen keeps showing the previous
                        // main company and finish sees no change.
                        staffInfo.setCompanyId(company.getId());
                        adapter.updateMainCompany(company.getId());
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                    }
                });
    }

    private static class MyDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds a 20 dp gap below every item, converted to pixels for the display density.
            outRect.set(0, 0, 0, SystemUtil.dp2px(view.getContext(), 20));
        }
    }
}
