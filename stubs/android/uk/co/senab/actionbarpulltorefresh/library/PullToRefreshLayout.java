// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout, built on androidx SwipeRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }
}
