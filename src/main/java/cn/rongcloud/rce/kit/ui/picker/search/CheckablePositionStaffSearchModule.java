/*
 * Lists the staff holding one position, as the sub-search opened from a position result. search
 * does not use the keyword to filter anything. It fetches every staff member in the stored
 * position and reports the list to searchManager under the keyword. The title shown for the
 * sub-search is the position name.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import cn.rongcloud.rce.kit.ui.searchx.SubSearchableModule;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;

import java.util.List;

public class CheckablePositionStaffSearchModule extends CheckableStaffSearchModule implements SubSearchableModule<SearchStaffInfo> {
    private String position;

    public CheckablePositionStaffSearchModule(String position) {
        this.position = position;
    }

    @Override
    public void search(final String keyword) {
        UserTask.getInstance().searchStaffInDuty(this.position, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfos) {
                CheckablePositionStaffSearchModule.this.searchManager.onModuleSearchComplete(CheckablePositionStaffSearchModule.this, keyword, searchStaffInfos);
            }
        });
    }

    @Override
    public String getTitle() {
        return this.position;
    }

    @Override
    public int getTotalSearchResultCount(List searchResults) {
        // The total is simply the size of the delivered list, so searchResults must be non-null
        // here.
        return searchResults.size();
    }
}
