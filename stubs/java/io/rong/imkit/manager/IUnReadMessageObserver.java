// Stand-in for the IM kit's unread-count observer, written from this app's calls.
package io.rong.imkit.manager;

public interface IUnReadMessageObserver {
    void onCountChanged(int count);
}
