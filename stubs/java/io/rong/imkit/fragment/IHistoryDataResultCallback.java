// Stand-in for the IM kit's callback of a history page request.
package io.rong.imkit.fragment;

public interface IHistoryDataResultCallback<T> {

    /** The page, or null when the request failed. */
    void onResult(T data);
}
