// Stand-in for ActionBar-PullToRefresh's Options (SwipeRefreshLayout keeps its own pull distance).
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {

        public Builder scrollDistance(float scrollDistance) {
            return this;
        }

        public Options build() {
            return new Options();
        }
    }
}
