// Host stand-in (tests and the start command only, not the app): stands in for the Google Play
// services host app, which is not installed under Robolectric. This Robolectric shadow of
// com.google.android.gms.common.GoogleApiAvailability reports Google Play services as present
// (isGooglePlayServicesAvailable -> ConnectionResult.SUCCESS); getInstance() is the library's own
// and returns its usable singleton. Register it with robolectric.properties
// "shadows=hoststandin.ShadowGoogleApiAvailability" (or @Config(shadows = ...)).
package hoststandin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
