// Host stand-in (tests only, not the app): a plain map in place of the one Google Play services
// draws. It stands behind the library's own GoogleMap, Marker, Polyline, CameraUpdateFactory and
// BitmapDescriptorFactory (through their delegate interfaces of play-services-maps 17.0.0), keeps
// the markers, route lines, camera and padding the app sets, and lets a test do what a user does
// on a drawn map: tap a marker or the map. Nothing is drawn.
package hoststandin;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostMap {

    /** The map most recently handed out by {@link ShadowSupportMapFragment}. */
    public static HostMap last;

    /** A marker or route line on the map: its options and what was set on it since. */
    public static final class Shape {
        public final Map<String, Object> values = new HashMap<>();
        Object proxy;

        public LatLng position() {
            return (LatLng) values.get("Position");
        }

        @SuppressWarnings("unchecked")
        public List<LatLng> points() {
            return (List<LatLng>) values.get("Points");
        }

        public Object tag() {
            IObjectWrapper tag = (IObjectWrapper) values.get("tag");
            return tag == null ? null : ObjectWrapper.unwrap(tag);
        }
    }

    public final List<Shape> markers = new ArrayList<>();
    public final List<Shape> polylines = new ArrayList<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public int[] padding = new int[4];
    private final Map<String, Object> listeners = new HashMap<>();
    private final GoogleMap googleMap;
    private int ids;

    HostMap() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (p, m, a) -> ObjectWrapper.wrap(new Object[]{m.getName(), a})));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class,
                (p, m, a) -> ObjectWrapper.wrap(a == null ? m.getName() : a[0])));
        googleMap = new GoogleMap(proxy(IGoogleMapDelegate.class, this::onMap));
    }

    public GoogleMap googleMap() {
        return googleMap;
    }

    void loaded() {
        call("setOnMapLoadedCallback", "onMapLoaded");
    }

    /** A tap on a marker, as the drawn map reports it; false when nothing took the click. */
    public boolean tap(Shape marker) {
        Object listener = listeners.get("setOnMarkerClickListener");
        return listener != null && (Boolean) invoke(listener, "zza", marker.proxy);
    }

    public void tapMap(LatLng where) {
        call("setOnMapClickListener", "onMapClick", where);
    }

    public Shape markerAt(LatLng position) {
        for (Shape marker : markers) {
            if (marker.position().equals(position)) {
                return marker;
            }
        }
        return null;
    }

    private void call(String setter, String method, Object... args) {
        Object listener = listeners.get(setter);
        if (listener != null) {
            invoke(listener, method, args);
        }
    }

    private static Object invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no " + name);
    }

    private Object onMap(Object self, Method m, Object[] a) {
        String name = m.getName();
        switch (name) {
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            // A camera update takes effect at once here, and a callback passed with it gets
            // onFinish before the call returns, unlike Google Maps, which animates over time and
            // calls onFinish only when the animation ends.
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                if (a.length > 1 && a[a.length - 1] != null) {
                    invoke(a[a.length - 1], "onFinish");
                }
                new Handler(Looper.getMainLooper()).post(() -> call("setOnCameraIdleListener", "onCameraIdle"));
                return null;
            case "addMarker":
                return add(markers, com.google.android.gms.internal.maps.zzt.class, (MarkerOptions) a[0]);
            case "addPolyline":
                Shape line = new Shape();
                line.values.put("Points", new ArrayList<>(((PolylineOptions) a[0]).getPoints()));
                line.values.put("Width", ((PolylineOptions) a[0]).getWidth());
                line.values.put("Color", ((PolylineOptions) a[0]).getColor());
                return shape(polylines, line, com.google.android.gms.internal.maps.zzz.class);
            case "clear":
                markers.clear();
                polylines.clear();
                return null;
            case "setPadding":
                padding = new int[]{(Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]};
                return null;
            case "getUiSettings":
            case "getProjection":
                // UI settings and projection calls both go to onProjection, so a UI settings
                // getter such as isZoomGesturesEnabled gives false and every setter is dropped,
                // unlike Google Maps, where gestures are on by default.
                return proxy(m.getReturnType(), (p, m2, a2) -> onProjection(m2));
            case "setMapStyle":
                // Any style is accepted here, whereas Google Maps returns false when the style
                // cannot be parsed.
                return true;
            default:
                if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter")) {
                    listeners.put(name, a[0]);
                    return null;
                }
                return none(m);
        }
    }

    private Object onProjection(Method m) {
        switch (m.getName()) {
            case "getVisibleRegion":
                // The visible region is the whole world whatever the camera, unlike Google Maps,
                // where it follows the camera target, zoom and padding.
                LatLng sw = new LatLng(-85, -179.9);
                LatLng ne = new LatLng(85, 179.9);
                return new VisibleRegion(new LatLng(-85, -179.9), new LatLng(-85, 179.9), new LatLng(85, -179.9),
                        ne, new LatLngBounds(sw, ne));
            case "toScreenLocation":
                // Every location maps to the screen origin here, and fromScreenLocation gives the
                // camera target for any point, while Google Maps converts through the real
                // projection.
                return ObjectWrapper.wrap(new Point());
            case "fromScreenLocation":
                return camera.target;
            default:
                return none(m);
        }
    }

    private void move(Object[] update) {
        Object[] args = (Object[]) update[1];
        switch ((String) update[0]) {
            case "newLatLng":
                camera = new CameraPosition((LatLng) args[0], camera.zoom, 0, 0);
                break;
            case "newLatLngZoom":
                camera = new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0);
                break;
            case "newLatLngBounds":
            case "newLatLngBoundsWithSize":
                // Bounds only recentre the camera and keep the old zoom, whereas Google Maps picks
                // the zoom that fits the bounds.
                camera = new CameraPosition(((LatLngBounds) args[0]).getCenter(), camera.zoom, 0, 0);
                break;
            case "newCameraPosition":
                camera = (CameraPosition) args[0];
                break;
            // Other updates, such as zoomIn, zoomTo or scrollBy, leave the camera unchanged here,
            // unlike Google Maps.
            default:
                break;
        }
    }

    private Object add(List<Shape> into, Class<?> type, MarkerOptions options) {
        // Only position, z-index, visibility, alpha and icon are copied from the options, so
        // getters such as getTitle or getSnippet give null, unlike a Google Maps marker, which
        // returns what its options set.
        Shape marker = new Shape();
        marker.values.put("Position", options.getPosition());
        marker.values.put("ZIndex", options.getZIndex());
        marker.values.put("Visible", options.isVisible());
        marker.values.put("Alpha", options.getAlpha());
        marker.values.put("icon", options.getIcon());
        return shape(into, marker, type);
    }

    /** Setters store, getters read back; zzj(other)/zzj() are equals/hashCode, zze/zzk the tag, zzg the icon. */
    private Object shape(List<Shape> into, Shape shape, Class<?> type) {
        String id = "h" + (ids++);
        shape.proxy = proxy(type, (p, m, a) -> {
            String name = m.getName();
            int n = a == null ? 0 : a.length;
            if (name.equals("remove")) {
                into.remove(shape);
            } else if (name.equals("getId")) {
                return id;
            } else if (name.startsWith("zz") && n == 1 && m.getReturnType() == boolean.class) {
                return a[0] == p;
            } else if (name.startsWith("zz") && n == 0 && m.getReturnType() == int.class) {
                return System.identityHashCode(p);
            } else if (name.equals("zze")) {
                shape.values.put("tag", a[0]);
            } else if (name.equals("zzk")) {
                return shape.values.containsKey("tag") ? shape.values.get("tag") : ObjectWrapper.wrap(null);
            } else if (name.equals("zzg")) {
                shape.values.put("icon", a[0]);
            } else if (name.startsWith("set") && n == 1) {
                shape.values.put(name.substring(3), a[0]);
            } else if ((name.startsWith("get") || name.startsWith("is")) && n == 0) {
                Object v = shape.values.get(name.substring(name.startsWith("get") ? 3 : 2));
                return v != null ? v : none(m);
            } else {
                return none(m);
            }
            return null;
        });
        into.add(shape);
        return shape.proxy;
    }

    private static Object none(Method m) {
        Class<?> t = m.getReturnType();
        if (t == boolean.class) {
            return false;
        } else if (t == int.class) {
            return 0;
        } else if (t == float.class) {
            return 0f;
        } else if (t == double.class) {
            return 0d;
        } else if (t == long.class) {
            return 0L;
        }
        return null;
    }

    interface Handler3 {
        Object handle(Object proxy, Method method, Object[] args) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler3 handler) {
        InvocationHandler h = (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return p == a[0];
                    case "hashCode":
                        return System.identityHashCode(p);
                    default:
                        return type.getSimpleName() + "@host";
                }
            }
            if (m.getName().equals("asBinder")) {
                return null;
            }
            return handler.handle(p, m, a);
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h);
    }
}
