// Stand-in for the IM kit's base activity, written from this app's subclass: the content sits below
// a title bar that subclasses fill in onCreateActionbar.
package io.rong.imkit;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RongBaseActivity extends FragmentActivity {

    /** The title bar of the screen. */
    public class ActionBar {
        private final ViewGroup container;

        ActionBar(ViewGroup container) {
            this.container = container;
        }

        /** Puts the layout in the title bar and returns its root view. */
        public View setActionBar(int layoutId) {
            container.removeAllViews();
            View view = LayoutInflater.from(RongBaseActivity.this).inflate(layoutId, container, false);
            container.addView(view);
            return view;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.rc_base_activity_layout);
        ViewGroup content = (ViewGroup) findViewById(R.id.rc_base_container);
        LayoutInflater.from(this).inflate(layoutResID, content, true);
        onCreateActionbar(new ActionBar((ViewGroup) findViewById(R.id.rc_ac_ll_base_title)));
    }

    /** Fills the title bar; the kit's own bar shows the title and a back button. */
    protected void onCreateActionbar(ActionBar actionBar) {
        View bar = actionBar.setActionBar(R.layout.rc_base_actionbar);
        ((TextView) bar.findViewById(R.id.rc_action_bar_title)).setText(getTitle());
        bar.findViewById(R.id.rc_action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
