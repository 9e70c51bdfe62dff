// Stand-in for Fabric's set-up (io.fabric.sdk.android.Fabric): writes a log line.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Only logs; the real Fabric.with initializes the builder's kits.
     */
    public static Fabric with(Fabric fabric) {
        Log.d("Fabric", "with");
        return fabric;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
