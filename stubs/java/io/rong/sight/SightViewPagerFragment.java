// Stand-in for the short-video viewer page, loaded by the app through reflection
// (newInstance(int, Message)): plays the video's local file, or its address, in a VideoView.
package io.rong.sight;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

public class SightViewPagerFragment extends Fragment {
    private static final String ARG_INIT_TYPE = "initType";
    private static final String ARG_MESSAGE = "message";

    public static SightViewPagerFragment newInstance(int initType, Message message) {
        SightViewPagerFragment fragment = new SightViewPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INIT_TYPE, initType);
        args.putParcelable(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        VideoView video = new VideoView(getActivity());
        root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Message message = getArguments() == null ? null : (Message) getArguments().getParcelable(ARG_MESSAGE);
        if (message != null && message.getContent() instanceof SightMessage) {
            SightMessage sight = (SightMessage) message.getContent();
            Uri uri = sight.getLocalPath() != null ? sight.getLocalPath() : sight.getMediaUrl();
            if (uri != null) {
                video.setVideoURI(uri);
                video.start();
            }
        }
        return root;
    }
}
