package cn.rongcloud.rce.kit.ui.searchx;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A back stack of pages in one container, kept over a (child) FragmentManager: the top page is
 * shown and the pages under it are hidden. The stack is kept here, so top() is right at once,
 * before the transactions run. Listeners are told after every change.
 */
public class BackStackManager {

    private static class Entry {
        final String tag;
        final Fragment fragment;

        Entry(String tag, Fragment fragment) {
            this.tag = tag;
            this.fragment = fragment;
        }
    }

    private final FragmentManager fragmentManager;
    private final List<Entry> stack = new ArrayList<>();
    private final List<FragmentManager.OnBackStackChangedListener> listeners = new ArrayList<>();

    public BackStackManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Shows fragment on top of the stack. A fragment already in the stack is moved to the top.
     */
    public void push(int containerId, Fragment fragment, String tag) {
        Fragment top = top();
        if (top == fragment) {
            notifyChanged();
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (top != null) {
            transaction.hide(top);
        }
        removeEntry(fragment);
        showOrAdd(transaction, containerId, fragment, tag);
        transaction.commitAllowingStateLoss();
        stack.add(new Entry(tag, fragment));
        notifyChanged();
    }

    /**
     * Puts fragment in the place of the page tagged beforeTag. With removeAbove the pages above
     * that place are removed, so fragment becomes the top; otherwise they stay above it. Without
     * such a page the fragment is pushed.
     */
    public void insertAt(String beforeTag, int containerId, String tag, Fragment fragment, boolean removeAbove) {
        int index = indexOf(beforeTag);
        if (index < 0) {
            push(containerId, fragment, tag);
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Entry old = stack.get(index);
        if (old.fragment != fragment) {
            transaction.remove(old.fragment);
            removeEntry(fragment);
            index = indexOf(beforeTag);
        }
        if (removeAbove) {
            for (Entry entry : stack.subList(index + 1, stack.size())) {
                if (entry.fragment != fragment) {
                    transaction.remove(entry.fragment);
                }
            }
            stack.subList(index + 1, stack.size()).clear();
        }
        stack.set(index, new Entry(tag, fragment));
        Fragment top = top();
        for (Entry entry : stack) {
            if (entry.fragment != top) {
                transaction.hide(entry.fragment);
            }
        }
        if (top == fragment) {
            showOrAdd(transaction, containerId, fragment, tag);
        } else if (!fragment.isAdded()) {
            transaction.add(containerId, fragment, tag);
            transaction.hide(fragment);
        }
        transaction.commitAllowingStateLoss();
        notifyChanged();
    }

    /**
     * Removes the top page and shows the one under it.
     *
     * @return false when only one page (or none) is left, which is kept
     */
    public boolean pop() {
        if (stack.size() <= 1) {
            return false;
        }
        Entry removed = stack.remove(stack.size() - 1);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(removed.fragment);
        transaction.show(stack.get(stack.size() - 1).fragment);
        transaction.commitAllowingStateLoss();
        notifyChanged();
        return true;
    }

    public Fragment top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).fragment;
    }

    public int size() {
        return stack.size();
    }

    private void showOrAdd(FragmentTransaction transaction, int containerId, Fragment fragment, String tag) {
        if (fragment.isAdded()) {
            // Its removal by pop or insertAt may still be pending: once that has run, it is added again.
            fragmentManager.executePendingTransactions();
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment, tag);
        }
    }

    private int indexOf(String tag) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).tag.equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    private void removeEntry(Fragment fragment) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).fragment == fragment) {
                stack.remove(i);
            }
        }
    }

    private void notifyChanged() {
        for (FragmentManager.OnBackStackChangedListener listener : new ArrayList<>(listeners)) {
            listener.onBackStackChanged();
        }
    }
}
