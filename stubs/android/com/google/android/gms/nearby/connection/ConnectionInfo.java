// Stand-in for Nearby Connections' ConnectionInfo (play-services-nearby, not served here): used by
// the app only as a callback parameter type.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
}
