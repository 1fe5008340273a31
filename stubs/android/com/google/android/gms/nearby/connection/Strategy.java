// Stand-in for Nearby Connections' Strategy (play-services-nearby, not served here): only the
// P2P_CLUSTER value the app uses.
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy("P2P_CLUSTER");

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
