/*
 * Lists the staff who hold one position, as the sub-search opened from a position result. search
 * ignores the typed keyword when querying and fetches everyone in the stored position. The keyword
 * is still passed on to searchManager along with the results.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;

import cn.rongcloud.rce.kit.ui.searchx.SubSearchableModule;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;

import java.util.List;

public class PositionStaffSearchModule extends StaffSearchModule implements
        SubSearchableModule<SearchStaffInfo> {

    private String position;

    /**
     * The context argument is not used; only the position is kept.
     */
    public PositionStaffSearchModule(Context context, String position){
        this.position = position;
    }

    @Override
    public void search(final String searchKeyWord) {
        UserTask.getInstance().searchStaffInDuty(position,
                new SimpleResultCallback<List<SearchStaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfos) {
                        searchManager.onModuleSearchComplete(PositionStaffSearchModule.this,
                                searchKeyWord, searchStaffInfos);
                    }
                });
    }

    @Override
    public String getTitle() {
        // The position name doubles as the sub-search title.
        return position;
    }

    @Override public int getTotalSearchResultCount(List data) {
        // The total is the size of the list passed in, so data must not be null.
        return data.size();
    }
}
