/*
 * Shows one row per company. Each row compares its company id with mainCompanyId, taken first from
 * the StaffInfo, and shows either the main flag or a "set as main" button. A tap on that button
 * only reports the company through Callback. After the caller changes the main company, it calls
 * updateMainCompany so every row is drawn again.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.List;

/**
 * The companies of the user; the main one is marked, every other one offers "set as main".
 */
public class MainCompanyAdapter extends RecyclerView.Adapter<MainCompanyAdapter.ViewHolder> {

    public interface Callback {
        void onSettingClick(CompanyInfo company);
    }

    private final List<CompanyInfo> companies;
    private final Callback callback;
    /**
     * Starts as the staff's company id and changes only through updateMainCompany.
     */
    private String mainCompanyId;

    public MainCompanyAdapter(StaffInfo me, List<CompanyInfo> companies, Callback callback) {
        this.companies = companies;
        this.callback = callback;
        this.mainCompanyId = me.getCompanyId();
    }

    public void updateMainCompany(String companyId) {
        mainCompanyId = companyId;
        // A full refresh is used because both the old and the new main rows change.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_main_company, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CompanyInfo company = companies.get(position);
        // A company with a null id is never treated as the main one.
        boolean isMain = company.getId() != null && company.getId().equals(mainCompanyId);
        holder.nameView.setText(company.getName());
        holder.mainFlagView.setVisibility(isMain ? View.VISIBLE : View.GONE);
        holder.settingView.setVisibility(isMain ? View.GONE : View.VISIBLE);
        // The listener is set again on every bind because holders are recycled, so a tap reports
        // the company now in that row.
        holder.settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSettingClick(company);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return companies == null ? 0 : companies.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView mainFlagView;
        final TextView settingView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_company_name);
            mainFlagView = (TextView) itemView.findViewById(R.id.tv_main_company_flag);
            settingView = (TextView) itemView.findViewById(R.id.tv_set_main_company);
        }
    }
}
