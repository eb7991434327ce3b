/*
 * Stand-in for the SimpleSideDrawer side-drawer library, which no package registry serves: a small
 * working replacement written from this app's callers. The behind view is laid over the left side
 * of the activity's content, hidden until toggled.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {

    private final Activity mActivity;
    private View mBehindView;

    /** Call after setContentView, so that the content frame holds the activity's layout. */
    public SimpleSideDrawer(Activity activity) {
        mActivity = activity;
    }

    /** Inflates the layout into the activity's window, where Activity.findViewById finds its views. */
    public View setLeftBehindContentView(int layoutId) {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        mBehindView = mActivity.getLayoutInflater().inflate(layoutId, content, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (mActivity.getResources().getDisplayMetrics().widthPixels * 0.75f),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        mBehindView.setVisibility(View.GONE);
        mBehindView.setClickable(true);
        content.addView(mBehindView, params);
        return mBehindView;
    }

    public void toggleLeftDrawer() {
        mBehindView.setVisibility(isClosed() ? View.VISIBLE : View.GONE);
        if (!isClosed()) {
            mBehindView.bringToFront();
        }
    }

    public boolean isClosed() {
        return mBehindView == null || mBehindView.getVisibility() != View.VISIBLE;
    }
}
