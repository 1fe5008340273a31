// Host stand-in (tests only, not the app): stands in for the map that Google Play services would
// hand a SupportMapFragment. No machine here has the services' map module, so the real fragment
// never calls back. This Robolectric shadow of SupportMapFragment.getMapAsync posts onMapReady on
// the main looper with a GoogleMap over a plain HostMap (which then reports the map loaded).
// Register it with @Config(shadows = ShadowSupportMapFragment.class).
package hoststandin;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {

    private HostMap hostMap;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (hostMap == null) {
            hostMap = new HostMap();
            HostMap.last = hostMap;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onMapReady(hostMap.googleMap());
            hostMap.loaded();
        });
    }
}
