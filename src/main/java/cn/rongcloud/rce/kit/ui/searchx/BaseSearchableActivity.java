/*
 * Shows a content fragment in the container and can lay a search fragment over it, switching the
 * action bar between title mode (title, finish, back, search icon, add button) and search-bar
 * mode. Tapping the search icon adds the search fragment to the back stack. Text from the search
 * bar is then routed to that fragment as resetSearch() followed by search(). The toolbar back
 * button lets the search fragment act first, then pops the activity's own stack, and finishes only
 * when nothing is left. As a SearchSupportActivity it also receives updateActionBar() calls from
 * the search fragment.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.login.LoginActivity;
import cn.rongcloud.rce.kit.ui.search.SearchBarListener;
import cn.rongcloud.rce.kit.ui.search.SearchBarView;
import cn.rongcloud.rce.kit.ui.searchx.common.OnBackPressedListener;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imkit.RongConfigurationManager;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSearchableActivity
        extends FragmentActivity
        implements View.OnClickListener, FragmentManager.OnBackStackChangedListener,
                   SearchSupportActivity {
    private FragmentManager fragmentManager;
    protected int containerViewId = R.id.container;
    /**
     * Null until the search icon is tapped, or until a restored fragment is found by tag. It is
     * kept after being popped, so onBackClick() also checks isVisible().
     */
    private Fragment searchFragment;
    protected SearchBarView searchBarView;
    protected TextView titleTextView;
    protected TextView finishTextView;
    protected TextView gobackTextView;

    protected ImageView searchImageView;
    /**
     * Rebuilt each time the search fragment is wired. updateActionBar() detaches it while it
     * writes text and then puts it back.
     */
    private SearchBarListener searchBarListener;

    protected RelativeLayout actionbar;

    public RelativeLayout getActionbar() {
        return actionbar;
    }

    protected Button addtoTongXunGroupView;

    private View container;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context the activity uses comes from RongConfigurationManager's configuration
        // context for the base.
        super.attachBaseContext(RongConfigurationManager.getInstance().getConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(onResolveContentLayout());

        // On recreation the IM connection may be down. With no cached user id, the user is sent to
        // LoginActivity and this activity finishes before any view is wired. Otherwise a login
        // from cache is started and setup continues.
        if (savedInstanceState != null) {

            if (!IMTask.IMKitApi.getCurrentConnectionStatus()
                    .equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
                String userId = CacheTask.getInstance().getUserId();
                if (TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(BaseSearchableActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    AuthTask.getInstance().loginWithCache();
                }
            }
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        titleTextView = (TextView)findViewById(R.id.search_title);
        finishTextView = (TextView)findViewById(R.id.search_finish);
        gobackTextView = (TextView)findViewById(R.id.search_goback);
        searchBarView = ((SearchBarView)findViewById(R.id.search_bar));
        actionbar = (RelativeLayout) findViewById(R.id.actionbar);

        searchImageView = (ImageView) findViewById(R.id.searchImageView);
        searchImageView.setOnClickListener(this);

        addtoTongXunGroupView = (Button) findViewById(R.id.addtoTongXunGroup);
        addtoTongXunGroupView.setOnClickListener(this);


        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        // A fresh start adds the content fragment; recreation uses replace instead.
        // commitAllowingStateLoss() lets the commit go through even after the state has been
        // saved.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(containerViewId, onResolveContentFragment())
                    .commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction()
                    .replace(containerViewId, onResolveContentFragment())
                    .commitAllowingStateLoss();
        }
        container = findViewById(R.id.container);

        // After recreation, a search fragment restored under its tag is wired to the search bar
        // again.
        searchFragment = fragmentManager.findFragmentByTag("searchFragment");
        if (searchFragment != null) {
            initSearchFragmentListener();
        }

        // Starts in title mode with the select-contact title.
        updateActionBar(false, null, null, getString(R.string.rce_select_contact));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @LayoutRes
    protected int onResolveContentLayout() {
        return R.layout.rce_searchx_searchable_activity;
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.searchImageView) {

            addSearchFragment();
        } else if (v.getId() == R.id.iv_back) {
            onBackClick();
        } else if(v.getId() == R.id.addtoTongXunGroup){
            RceLog.e("addtoTongXunGroup", "click");
            // An absent extra becomes an empty list, so the receiver_ids extra is never null. The
            // page address is built from RceApp.appHostHttps.
            ArrayList<String> receivers = getIntent().getStringArrayListExtra("receiver_members");

            Intent intent = new Intent(this, DistributionGroupH5Activity.class);
            intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/contactsGroup/create?from=1");
            intent.putStringArrayListExtra("receiver_ids", receivers == null ? new ArrayList<String>() : receivers);
            startActivity(intent);
        }
    }

    /**
     * Finishes when no search fragment is showing. Otherwise a BaseSearchCenterFragment gets the
     * first chance. If it declines, or the fragment is some other SearchSupportFragment, one
     * back-stack entry is popped while more than one fragment is attached; otherwise the activity
     * finishes.
     */
    public void onBackClick() {
        if (searchFragment == null) {
            this.finish();
        } else if (!searchFragment.isVisible()) {
            this.finish();
        } else {
            if (!(searchFragment instanceof BaseSearchCenterFragment)) {
                if (fragmentManager.getFragments().size() > 1) {
                    fragmentManager.popBackStackImmediate();
                } else {
                    this.finish();
                }
            } else {
                if (!((BaseSearchCenterFragment)searchFragment).onBackClick()) {
                    if (fragmentManager.getFragments().size() > 1) {
                        fragmentManager.popBackStackImmediate();
                    } else {
                        this.finish();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean intercepted = false;
        // Hardware back asks only the fragment the manager reports for the container, and falls
        // back to the default behaviour if it does not consume the press.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof OnBackPressedListener) {
            intercepted = ((OnBackPressedListener)fragment).onBackPressed();
        }
        if (!intercepted) {
            super.onBackPressed();
        }
    }

    protected abstract Fragment onResolveContentFragment();

    /**
     * The returned fragment must also implement SearchSupportFragment, because the bar listener
     * and onBackStackChanged() cast it to that type.
     */
    protected abstract <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment();



    @Override
    public void onBackStackChanged() {
        // Search-bar mode while any SearchSupportFragment is attached, using that fragment's hint;
        // title mode otherwise.
        if (isSearching()) {
            updateActionBar(true, null, ((SearchSupportFragment)searchFragment).searchHint(), null);
        } else {
            updateActionBar(false, null, null, getString(R.string.rce_select_contact));
        }
    }

    @Override
    public void updateActionBar(boolean searching, String keyword, String searchHint, String title) {
        if (!searching) {
            titleTextView.setVisibility(View.VISIBLE);
            finishTextView.setVisibility(View.VISIBLE);
            gobackTextView.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            }
            searchBarView.setVisibility(View.GONE);
            searchImageView.setVisibility(View.VISIBLE);
            addtoTongXunGroupView.setVisibility(View.VISIBLE);


            // Overrides the visibility just set, keeping the icon and button hidden while a search
            // fragment is still attached, for example when it shows a titled page.
            if (!isSearching()) {
                searchImageView.setVisibility(View.VISIBLE);
                addtoTongXunGroupView.setVisibility(View.VISIBLE);
            } else {
                searchImageView.setVisibility(View.GONE);
                addtoTongXunGroupView.setVisibility(View.GONE);
            }

            // Listeners are set again on every switch to title mode. Finish always closes the
            // activity, while go-back goes through onBackPressed().
            this.finishTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseSearchableActivity.this.finish();
                }
            });
            this.gobackTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseSearchableActivity.this.onBackPressed();
                }
            });
        } else {
            searchBarView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            finishTextView.setVisibility(View.GONE);
            gobackTextView.setVisibility(View.GONE);
            searchImageView.setVisibility(View.GONE);

            addtoTongXunGroupView.setVisibility(View.GONE);

            // Null keyword and hint become empty strings, so setSelection() gets a valid length of
            // 0.
            if (keyword == null) {
                keyword = "";
            }
            // Detached while the text is written, so setting the text does not reach the search
            // listener.
            searchBarView.setSearchBarListener(null);
            searchBarView.getEditText().setText(keyword);
            searchBarView.getEditText().setSelection(keyword.length());
            if (searchHint == null) {
                searchHint = "";
            }
            searchBarView.getEditText().setHint(searchHint);

            // Focus is restored here because dispatchTouchEvent() turns it off.
            searchBarView.getEditText().setFocusable(true);
            searchBarView.getEditText().requestFocus();
            searchBarView.getEditText().setFocusableInTouchMode(true);
            showKeyBoard();
            searchBarView.setSearchBarListener(searchBarListener);
        }
    }

    /**
     * The bar is wired before the transaction commits. Adding to the back stack lets
     * popBackStackImmediate() remove the fragment, and the change fires onBackStackChanged(),
     * which switches to search-bar mode.
     */
    private void addSearchFragment() {
        searchFragment = onResolveSearchFragment();
        initSearchFragmentListener();
        fragmentManager.beginTransaction()
                .add(R.id.container, searchFragment, "searchFragment")
                .addToBackStack("searchFragment")
                .commitAllowingStateLoss();
    }

    private void initSearchFragmentListener() {
        // A new keyword always resets the fragment before searching it, and clearing only resets.
        // The soft search key does nothing.
        searchBarListener = new SearchBarListener() {
            @Override
            public void onSearchStart(String keyword) {
                ((SearchSupportFragment)searchFragment).resetSearch();
                ((SearchSupportFragment)searchFragment).search(keyword);
            }
            @Override
            public void onClearButtonClick() {
                ((SearchSupportFragment)searchFragment).resetSearch();
            }
            @Override
            public void onSoftSearchKeyClick() {
            }
        };
        searchBarView.setSearchBarListener(searchBarListener);
    }


    /**
     * Null entries fail instanceof and are skipped. A null list counts as not searching.
     */
    private boolean isSearching() {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof SearchSupportFragment) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the activity leaves the foreground.
        Utils.closeKeyBoard(this, getWindow().getDecorView());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The container's visible rect in window coordinates is compared with the event's window
        // coordinates. The event is always passed on, whether or not it hits.
        Rect rect = new Rect();
        container.getGlobalVisibleRect(rect);
        int x = (int)ev.getX();
        int y = (int)ev.getY();
        if (rect.contains(x, y)) {
            // Turning focusable off clears the field's focus. Turning focusable-in-touch-mode back
            // on also makes it focusable, so the next tap can focus it again.
            searchBarView.getEditText().setFocusable(false);
            searchBarView.getEditText().setFocusableInTouchMode(true);
            Utils.closeKeyBoard(this, getWindow().getDecorView());
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showKeyBoard() {
        // Focus is requested before the keyboard is shown, so the keyboard opens for the search
        // field.
        searchBarView.getEditText().requestFocus();
        Utils.showKeyBoard(this, searchBarView.getEditText());
    }
}
