// Stand-in for Fabric (not served): nothing to start, the kits are plain objects.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
