/*
 * Wraps the search screen of BaseSearchableActivity around one module named in the intent.
 * startSearchActivity stores the class name, onResolveSearchFragment hands it to
 * SimpleSearchFragment, and that fragment builds the module by reflection. The fragment uses the
 * module both as its only module and as its default module. The content page is blank, the search
 * page opens at once, and the screen closes when its back stack empties.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Search with one module, named by class in the intent; the module needs a public no-argument
 * constructor. Opens straight into the search page; leaving it closes the screen. Subclasses may
 * name the module or give a search page of their own.
 */
public class SimpleSearchActivity extends BaseSearchableActivity {

    /**
     * The same key serves as the intent extra and as the fragment argument.
     */
    private static final String EXTRA_MODULE_CLASS = "searchableModuleClass";

    public static void startSearchActivity(Context context, Class<? extends SearchableModule> moduleClass) {
        Intent intent = new Intent(context, SimpleSearchActivity.class);
        intent.putExtra(EXTRA_MODULE_CLASS, moduleClass.getName());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the search page the way a tap on the search icon would. This is skipped after
        // recreation, when saved state exists, and when the activity is already finishing.
        if (savedInstanceState == null && !isFinishing()) {
            searchImageView.performClick();
        }
    }

    @Override
    protected Fragment onResolveContentFragment() {
        // A blank page that sits under the search page, which is all the screen shows.
        return new Fragment();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        return (T) SimpleSearchFragment.newInstance(getSearchableModuleClassName());
    }

    /** The class name of the module to search with. */
    protected String getSearchableModuleClassName() {
        return getIntent().getStringExtra(EXTRA_MODULE_CLASS);
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        // Leaving the search page pops the last entry; with no page left to return to, the screen
        // closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    /**
     * Searches with the one module and opens its result page directly.
     */
    public static class SimpleSearchFragment extends BaseSearchCenterFragment {

        private SearchableModule module;

        public static SimpleSearchFragment newInstance(String moduleClassName) {
            SimpleSearchFragment fragment = new SimpleSearchFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_MODULE_CLASS, moduleClassName);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Built once per fragment instance and cached, so every caller shares one module. A null
         * or unknown class name, a class without a public no-argument constructor, or a class that
         * is not a SearchableModule all end in IllegalArgumentException.
         */
        private SearchableModule getModule() {
            if (module == null) {
                String className = getArguments() == null ? null : getArguments().getString(EXTRA_MODULE_CLASS);
                try {
                    module = (SearchableModule) Class.forName(className).newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("cannot create searchable module " + className, e);
                }
            }
            return module;
        }

        @Override
        protected List<SearchableModule> onResolveSearchableModules() {
            List<SearchableModule> modules = new ArrayList<>();
            modules.add(getModule());
            return modules;
        }

        @Override
        protected SearchableModule onResolveDefaultSearchModule() {
            return getModule();
        }

        @Override
        public String searchHint() {
            return getModule().getHint(getActivity());
        }
    }
}
