// Stand-in for the Instabug SDK's Feature (com.instabug.library:instabug, not served here): only
// the nested State enum that CrashReporting.setState takes.
package com.instabug.library;

public final class Feature {

    private Feature() {
    }

    public enum State {
        ENABLED, DISABLED
    }
}
