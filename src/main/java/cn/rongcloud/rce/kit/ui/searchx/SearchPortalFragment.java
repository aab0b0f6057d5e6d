/*
 * Shows the search portal: a row of category tabs, one per primary search module, above an
 * embedded search-history list. init must supply the module list and the center fragment before
 * onCreateView, because initView builds the tabs from that list and returns early without it. The
 * layout depends on the module count: more than three modules use the contact, chat, pin,
 * discussion-group, organization and app tabs, three or fewer use contact, position and
 * organization. A tab click clears every underline, underlines the clicked tab, picks the module
 * at that tab's fixed index, tells the select listener and passes the module to the center
 * fragment. Visitors see no category container, and the root view consumes all touches.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.common.OnSearchModuleSelectListener;
import cn.rongcloud.rce.kit.ui.widget.UnderlineTextView;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import java.util.List;

public class SearchPortalFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private View categoryContainer;

    /**
     * Currently selected module; initView underlines the tab whose module is this same instance.
     */
    private SearchableModule defaultSearchModule;
    private List<SearchableModule> primarySearchModules;

    private StaffInfo staffInfo;
    private OnSearchModuleSelectListener searchModuleSelectListener;
    /**
     * Receives each newly selected module in onClick.
     */
    private BaseSearchCenterFragment searchManagerFragment;

    private UnderlineTextView contactUnderlineTextView;
    private UnderlineTextView chatUnderlineTextView;
    private UnderlineTextView pinUnderlineTextView;
    private UnderlineTextView disGroupUnderlineTextView;
    private UnderlineTextView positionUnderlineTextView;
    private UnderlineTextView organizationUnderlineTextView;
    private UnderlineTextView appUnderlineTextView;
    /**
     * Handed to the history fragment in initView, so it must be set before the view is created.
     */
    private SearchHistoryFragment.OnSearchHistoryClickListener onSearchHistoryClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; onCreateView reads its user type to decide whether the category row is
        // shown.
        staffInfo = CacheTask.getInstance().getMyStaffInfo();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rce_searchx_fragment_portal, container, false);
        // Returning true from onTouch keeps touches from reaching views underneath the portal.
        rootView.setOnTouchListener(this);
        // Bound before initView so the contact tab is clickable even when initView returns early
        // on a null module list.
        rootView.findViewById(R.id.utv_contact).setOnClickListener(this);
        categoryContainer = rootView.findViewById(R.id.ll_search_category_container);
        // Only the category row is hidden for visitors; the tabs and history fragment are still
        // set up.
        if (staffInfo.getUserType() == UserType.VISITOR) {
            categoryContainer.setVisibility(View.GONE);
        } else {
            categoryContainer.setVisibility(View.VISIBLE);
        }
        initView(rootView);
        return rootView;
    }

    /**
     * 建议在onCreateView之前调用
     * @param primarySearchModules 一级目录栏模块列表
     * @param searchManagerFragment 搜索Fragment
     */
    public void init(List<SearchableModule> primarySearchModules, BaseSearchCenterFragment searchManagerFragment) {
        // Stored only; the tabs are built from this list when the view is created.
        this.searchManagerFragment = searchManagerFragment;
        this.primarySearchModules = primarySearchModules;
    }

    public void setDefaultSearchModule(SearchableModule defaultSearchModule) {
        this.defaultSearchModule = defaultSearchModule;
    }

    public void setSearchModuleSelectListener(OnSearchModuleSelectListener searchModuleSelectListener) {
        this.searchModuleSelectListener = searchModuleSelectListener;
    }

    @Override
    public void onClick(View view) {
        // Only the fields assigned by initView's chosen layout are non-null, so clearing goes
        // through the null-checked helper.
        setAllUnderlineVisibilityGone();

        if (view.getId() == R.id.utv_contact) {
            contactUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            // Module index follows the tab, not the layout: in the large layout chat is 1, pin 2,
            // discussion group 3, organization 4, app 5; in the small layout position is 1 and
            // organization 2. Example: with three modules, tapping position selects index 1.
            defaultSearchModule = primarySearchModules.get(0);
            onSelectModuleClick(view);
        } else if (view.getId() == R.id.utv_position) {
            // 职位
            positionUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            defaultSearchModule = primarySearchModules.get(1);
            onSelectModuleClick(view);
        } else if (view.getId() == R.id.utv_organization) {
            // 组织
            organizationUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            defaultSearchModule = primarySearchModules.get(4);
            onSelectModuleClick(view);
        } else if (view.getId() == R.id.utv_organization_one) {
            // 组织
            organizationUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            defaultSearchModule = primarySearchModules.get(2);
            onSelectModuleClick(view);
        } else if (view.getId() == R.id.utv_app) {
            // 应用
            appUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            defaultSearchModule = primarySearchModules.get(5);
            onSelectModuleClick(view);
        } else if (view.getId() == R.id.utv_chat) {
            // 聊天
            chatUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            defaultSearchModule = primarySearchModules.get(1);
            onSelectModuleClick(view);
        } else if (view.getId() == R.id.utv_pin) {
            pinUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            defaultSearchModule = primarySearchModules.get(2);
            onSelectModuleClick(view);
        } else if (view.getId() == R.id.utv_disgroup) {
            // 讨论组
            disGroupUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
            defaultSearchModule = primarySearchModules.get(3);
            onSelectModuleClick(view);
        }
        // Stays null only when no tab matched and no module was set before, in which case the
        // center fragment is left unchanged.
        if (defaultSearchModule != null) {
            searchManagerFragment.setDefaultSearchModule(defaultSearchModule);
        }
    }

    private void onSelectModuleClick(View view) {
        if (searchModuleSelectListener != null) {
            // Passes the clicked view with the module just chosen above.
            searchModuleSelectListener.onSearchModuleSelected(view, defaultSearchModule);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * A later call does not reach a history fragment already added by initView.
     */
    public void setOnSearchHistoryClickListener(SearchHistoryFragment.OnSearchHistoryClickListener onSearchHistoryClickListener) {
        this.onSearchHistoryClickListener = onSearchHistoryClickListener;
    }

    private void initView(View rootView) {
        // Without modules no tab listeners are set and no history fragment is added.
        if (primarySearchModules == null) {
            return;
        }
        // More than three modules switches to the two-row layout; the per-size checks below then
        // decide which of its tabs appear.
        if (primarySearchModules.size() > 3) {
            rootView.findViewById(R.id.second_layout).setVisibility(View.VISIBLE);
            if (primarySearchModules.size() > 0) {
                contactUnderlineTextView = rootView.findViewById(R.id.utv_contact);
                // Identity comparison, so only the exact module instance set as default gets the
                // initial underline.
                if (defaultSearchModule == primarySearchModules.get(0)) {
                    contactUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                contactUnderlineTextView.setVisibility(View.VISIBLE);
                contactUnderlineTextView.setOnClickListener(this);
            }
            if (primarySearchModules.size() > 1) {
                chatUnderlineTextView = rootView.findViewById(R.id.utv_chat);
                if (defaultSearchModule == primarySearchModules.get(1)) {
                    chatUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                chatUnderlineTextView.setVisibility(View.VISIBLE);
                chatUnderlineTextView.setOnClickListener(this);
            }
            if (primarySearchModules.size() > 2) {
                pinUnderlineTextView = rootView.findViewById(R.id.utv_pin);
                if (defaultSearchModule == primarySearchModules.get(2)) {
                    pinUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                pinUnderlineTextView.setVisibility(View.VISIBLE);
                pinUnderlineTextView.setOnClickListener(this);
            }
            if (primarySearchModules.size() > 3) {
                disGroupUnderlineTextView = rootView.findViewById(R.id.utv_disgroup);
                if (defaultSearchModule == primarySearchModules.get(3)) {
                    disGroupUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                disGroupUnderlineTextView.setVisibility(View.VISIBLE);
                disGroupUnderlineTextView.setOnClickListener(this);
            }
            if (primarySearchModules.size() > 4) {
                organizationUnderlineTextView = rootView.findViewById(R.id.utv_organization);
                if (defaultSearchModule == primarySearchModules.get(4)) {
                    organizationUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                organizationUnderlineTextView.setVisibility(View.VISIBLE);
                organizationUnderlineTextView.setOnClickListener(this);
            }
            // Looked up even with fewer than six modules so that the app tab and its divider can
            // be hidden, as with four or five modules.
            appUnderlineTextView = rootView.findViewById(R.id.utv_app);
            if (primarySearchModules.size() > 5) {
                if (defaultSearchModule == primarySearchModules.get(5)) {
                    appUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                appUnderlineTextView.setVisibility(View.VISIBLE);
                appUnderlineTextView.setOnClickListener(this);
            }else{
                appUnderlineTextView.setVisibility(View.GONE);
                rootView.findViewById(R.id.app_divider).setVisibility(View.GONE);
            }
        } else {
            // With zero modules no tab is shown or wired here.
            if (primarySearchModules.size() > 0) {
                contactUnderlineTextView = rootView.findViewById(R.id.utv_contact);
                if (defaultSearchModule == primarySearchModules.get(0)) {
                    contactUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                contactUnderlineTextView.setVisibility(View.VISIBLE);
                contactUnderlineTextView.setOnClickListener(this);
            }
            if (primarySearchModules.size() > 1) {
                positionUnderlineTextView = rootView.findViewById(R.id.utv_position);
                if (defaultSearchModule == primarySearchModules.get(1)) {
                    positionUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                positionUnderlineTextView.setVisibility(View.VISIBLE);
                positionUnderlineTextView.setOnClickListener(this);
            }
            if (primarySearchModules.size() > 2) {
                organizationUnderlineTextView = rootView.findViewById(R.id.utv_organization_one);
                if (defaultSearchModule == primarySearchModules.get(2)) {
                    organizationUnderlineTextView.setUnderlineVisibility(View.VISIBLE);
                }
                organizationUnderlineTextView.setVisibility(View.VISIBLE);
                organizationUnderlineTextView.setOnClickListener(this);
            }
        }
        // A history fragment is added only if the container does not already hold one. commitAllowingStateLoss
        // lets this commit even after state is saved, at the cost of the transaction being lost if
        // state is restored.
        Fragment existingHistoryFragment = getChildFragmentManager().findFragmentById(R.id.container);
        // After recreation the restored fragment is reused, and the listener is set on it again
        // instead of adding a second history fragment.
        if (existingHistoryFragment instanceof SearchHistoryFragment) {
            ((SearchHistoryFragment) existingHistoryFragment).setOnSearchHistoryClickListener(onSearchHistoryClickListener);
        } else {
            SearchHistoryFragment searchHistoryFragment = new SearchHistoryFragment();
            searchHistoryFragment.setOnSearchHistoryClickListener(onSearchHistoryClickListener);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.container, searchHistoryFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Each tab field is null-checked because only one layout's fields are ever assigned.
     */
    private void setAllUnderlineVisibilityGone() {
        if (contactUnderlineTextView != null) {
            contactUnderlineTextView.setUnderlineVisibility(View.GONE);
        }
        if (chatUnderlineTextView != null) {
            chatUnderlineTextView.setUnderlineVisibility(View.GONE);
        }
        if (pinUnderlineTextView != null) {
            pinUnderlineTextView.setUnderlineVisibility(View.GONE);
        }
        if (disGroupUnderlineTextView != null) {
            disGroupUnderlineTextView.setUnderlineVisibility(View.GONE);
        }
        if (positionUnderlineTextView != null) {
            positionUnderlineTextView.setUnderlineVisibility(View.GONE);
        }
        if (organizationUnderlineTextView != null) {
            organizationUnderlineTextView.setUnderlineVisibility(View.GONE);
        }
        if (appUnderlineTextView != null) {
            appUnderlineTextView.setUnderlineVisibility(View.GONE);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // 消费所有触摸事件
        return true;
    }

}
