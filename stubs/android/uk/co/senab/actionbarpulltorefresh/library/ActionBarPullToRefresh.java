// Stand-in for ActionBar-PullToRefresh's set-up chain: wires the listener to the SwipeRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {

        private OnRefreshListener listener;

        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The options are ignored in this stub, while the library applies them to the pull
         * gesture.
         */
        public SetupWizard options(Options options) {
            return this;
        }

        public void setup(final PullToRefreshLayout layout) {
            if (listener != null) {
                layout.setOnRefreshListener(() -> listener.onRefreshStarted(layout));
            }
        }
    }
}
