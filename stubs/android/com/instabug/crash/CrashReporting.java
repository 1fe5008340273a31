// Stand-in for the Instabug SDK's CrashReporting (com.instabug.library:instabug, not served here):
// there is no crash reporting service here, so setState records nothing.
package com.instabug.crash;

import com.instabug.library.Feature;

public final class CrashReporting {

    private CrashReporting() {
    }

    public static void setState(Feature.State state) {
    }
}
