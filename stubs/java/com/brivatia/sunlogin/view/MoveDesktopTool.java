// Stand-in for the remote-desktop SDK's desktop-moving overlay, written from this app's calls: the
// desktop view only redraws a bound tool, so a plain view is enough.
package com.brivatia.sunlogin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoveDesktopTool extends View {

    public MoveDesktopTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
