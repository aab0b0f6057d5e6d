/*
 * Retry panel for a failed sync: a failure notice with a retry button, swapped for a progress bar
 * while a new attempt runs. Clicking retry switches to the syncing state first, then asks the host
 * activity to sync again if it implements OnFragmentInteractionListener. The host calls
 * onSyncFailed to bring the notice and button back.
 */
package cn.rongcloud.rce.kit.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * Shown over the splash when the feature configuration could not be fetched: a notice and a retry
 * button. Retrying asks the activity to sync again and shows progress until the next failure.
 */
public class SplashFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onReSyncAct();
    }

    private OnFragmentInteractionListener listener;
    private TextView failedText;
    private Button retryButton;
    private ProgressBar progressBar;

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener is accepted. Retry then only shows the
        // progress bar, and nothing here brings the button back.
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a retry click after detach does not call into the old activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_splash, container, false);
        failedText = (TextView) view.findViewById(R.id.tv_splash_sync_failed);
        retryButton = (Button) view.findViewById(R.id.btn_splash_retry);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_splash_sync);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncing(true);
                if (listener != null) {
                    listener.onReSyncAct();
                }
            }
        });
        // The panel starts in the failed state, with the notice and button showing.
        showSyncing(false);
        return view;
    }

    /**
     * The retried sync failed again: offer the retry once more.
     */
    public void onSyncFailed() {
        showSyncing(false);
    }

    private void showSyncing(boolean syncing) {
        // Guards against calls before onCreateView, such as onSyncFailed arriving before the view
        // exists. All three views are set together, so checking one is enough.
        if (failedText == null) {
            return;
        }
        failedText.setVisibility(syncing ? View.GONE : View.VISIBLE);
        retryButton.setVisibility(syncing ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(syncing ? View.VISIBLE : View.GONE);
    }
}
