package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import cn.rongcloud.rce.kit.gongzuoquan.FragmentBackHandler;

import java.util.List;

/**
 * Offers a back press to the activity's fragments before the activity handles it: the visible
 * FragmentBackHandler fragments are asked from the top down, then one back-stack entry is popped.
 */
public class BackHandlerHelper {

    private BackHandlerHelper() {
    }

    /**
     * @return true when a fragment consumed the press or a back-stack entry was popped
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    public static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (int i = fragments.size() - 1; i >= 0; i--) {
                if (isFragmentBackHandled(fragments.get(i))) {
                    return true;
                }
            }
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * A visible FragmentBackHandler is asked first; if it declines, its visible children are
     * asked in turn.
     */
    public static boolean isFragmentBackHandled(Fragment fragment) {
        if (fragment == null || !fragment.isVisible() || !fragment.getUserVisibleHint()) {
            return false;
        }
        if (fragment instanceof FragmentBackHandler && ((FragmentBackHandler) fragment).onBackPressed()) {
            return true;
        }
        return fragment.isAdded() && handleChildren(fragment);
    }

    private static boolean handleChildren(Fragment fragment) {
        List<Fragment> children = fragment.getChildFragmentManager().getFragments();
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                if (isFragmentBackHandled(children.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
