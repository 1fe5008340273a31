/*
 * Renders DMClusterItem markers, and cluster pins labelled with their size, on a GoogleMap. Each
 * item is drawn as a pin built from a layout with a profile photo and a deviation text. When an
 * item marker is rendered, updateMarker first gets a photo: the stored one, one fetched through
 * Glide, or the default picture. drawPin then applies the icon for the state, and
 * generateIconAndDrawPin builds that icon and stores it on the item when none exists yet. A marker
 * tag marks a marker as rendered, and icon changes skip untagged markers.
 */
package com.dralevia.faxi.discoveryMap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DMClusterRenderer extends DefaultClusterRenderer<DMClusterItem> {
    private static final String TAG = "DMClusterRenderer";
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    /**
     * Fallback icons used before a marker exists, while the item has no stored icon of its own.
     */
    private final BitmapDescriptor defaultDescriptor;
    private final BitmapDescriptor selectedDescriptor;
    /**
     * Given to any item whose home has a zero photo timestamp, or whose Glide load fails or is
     * cleared.
     */
    private final Bitmap defaultProfilePicture;
    private final GoogleMap mMap;

    /**
     * @param context      The context
     * @param map          The map
     * @param clusterManager The cluster manager
     */
    public DMClusterRenderer(final Context context, final GoogleMap map,
                             final ClusterManager<DMClusterItem> clusterManager,
                             LayoutInflater layoutInflater, BitmapDescriptor defaultDescriptor,
                             BitmapDescriptor selectedDescriptor, Bitmap defaultProfilePicture) {
        super(context, map, clusterManager);
        mLayoutInflater = layoutInflater;
        mContext = context;
        this.defaultDescriptor = defaultDescriptor;
        this.selectedDescriptor = selectedDescriptor;
        this.defaultProfilePicture = defaultProfilePicture;
        mMap = map;
    }

    @Override
    protected void onClusterItemRendered(DMClusterItem clusterItem, Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);
        // The tag is only set once, so an existing tag is kept; drawPin and generateIconAndDrawPin
        // check for a non-null tag before they touch the marker.
        if (marker.getTag() == null) {
            marker.setTag("anything"); // set some tag to the marker to know that marker is rendered in the map
        }
        // The item's own state is passed, so updateMarker leaves the state unchanged and only
        // fills in the photo and the icon.
        updateMarker(clusterItem, marker, clusterItem.getIconState());
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<DMClusterItem>> clusters) {
        // Only clusters whose centre lies inside the current visible region are rendered. If none
        // is visible, super is called with an empty set and the markers on the map are removed.
        LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        Set<Cluster<DMClusterItem>> visibleClusters = new HashSet<>();
        // Example: with three clusters, one of them centred off screen, only the other two are
        // passed on.
        for (Cluster<DMClusterItem> cluster : clusters) {
            if (latLngBounds.contains(cluster.getPosition())) visibleClusters.add(cluster);
        }
        super.onClustersChanged(visibleClusters);
    }

    @Override
    protected void onBeforeClusterItemRendered(final DMClusterItem clusterItem,
                                               MarkerOptions markerOptions) {
        setupClusterItemPinTexts(mLayoutInflater.inflate(R.layout.custom_pin, null), clusterItem);

        // Before the marker exists, this uses the item's stored icon or the shared fallback. Any
        // state other than 1 or 2 leaves the options' default icon. Both states anchor at the
        // centre, and z-index 3 keeps a selected pin above default pins at 0.
        switch (clusterItem.getIconState()) {
            case 1:
                if (clusterItem.getDefaultIcon() != null) {
                    markerOptions.icon(clusterItem.getDefaultIcon());
                } else {
                    markerOptions.icon(defaultDescriptor);
                }
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.zIndex(0);
                break;
            case 2:
                if (clusterItem.getSelectedIcon() != null) {
                    markerOptions.icon(clusterItem.getSelectedIcon());
                } else {
                    markerOptions.icon(selectedDescriptor);
                }
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.zIndex(3);
                break;
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<DMClusterItem> cluster,
                                           MarkerOptions markerOptions) {
        // The cluster pin shows the item count, so a cluster of 12 items gets a pin labelled 12.
        // If building the pin throws, the exception is printed and the options keep their default
        // icon.
        try {
            markerOptions.icon(Utils.generateClusterPin(mContext,
                String.valueOf(cluster.getSize())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores iconState on the item, then draws at once if a photo is already stored. Otherwise it
     * resolves a photo first: straight away with the default picture when the home's photo
     * timestamp is zero, or later through Glide.
     */
    public void updateMarker(final DMClusterItem clusterItem, final Marker marker,
                                   final int iconState) {
        if (clusterItem.getIconState() != iconState) {
            clusterItem.setIconState(iconState);
        }
        if (clusterItem.getProfilePhoto() != null) {
            drawPin(clusterItem, marker, iconState);
        } else {
            Home home = clusterItem.getHome();
            // A zero timestamp is taken to mean there is no profile picture, so no request is
            // made.
            if (home.getTspic() != 0) {
                SharedPreferences profilePictureCache = mContext.getSharedPreferences(
                    "Profile_picture_prefs", Context.MODE_PRIVATE);
                long ts;
                // The cache signature is the newer of the timestamp stored locally for this uid
                // and the home's own, so 1200 stored and 1500 from the home gives 1500. Glide
                // therefore reloads the image when the signature changes and reuses its cached
                // copy while it stays the same.
                if (profilePictureCache.contains(home.getUid())) {
                    long timestampCache = profilePictureCache.getLong(home.getUid(), 0);
                    long timestampFirebase = home.getTspic();
                    ts = Math.max(timestampCache, timestampFirebase);
                } else {
                    ts = home.getTspic();
                }

                String url = StaticConstants.getServer(mContext) + "/api/user/" +
                    home.getUid() + "?file=PROFILEPIC_THUMB128";

                // The request headers carry the session id, whether the app is in the foreground
                // (F) or the background (B), and the user's country and language.
                String appState = FaxiApp.isIsAppInForeground() ? "F" : "B";
                GlideUrl glideUrl = new GlideUrl(url,
                    new LazyHeaders.Builder()
                        .addHeader("sid", UserHelper.getSid())
                        .addHeader("appState", appState)
                        .addHeader("appVersion", "5.1")
                        .addHeader("appBuildNumber", String.valueOf(116))
                        .addHeader("country", Utils.getUserCountry(mContext))
                        .addHeader("lang", Utils.getLanguageCode())
                        .build());

                // The callbacks run later, after this method has returned. They draw the item's
                // state at callback time, not the value captured now.
                Glide
                    .with(mContext)
                    .asBitmap()
                    .load(glideUrl)
                    .apply(new RequestOptions()
                        .signature(new ObjectKey(ts)))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    Transition<? super Bitmap> transition) {
                            // Storing the bitmap on the item lets later updateMarker calls skip
                            // the download and draw straight away.
                            clusterItem.setProfilePhoto(resource);
                            drawPin(clusterItem, marker, clusterItem.getIconState());
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Logger.error(TAG, "Glide on load failed");
                            // The default picture is stored as the photo, so updateMarker does not
                            // fetch this item again.
                            clusterItem.setProfilePhoto(defaultProfilePicture);
                            drawPin(clusterItem, marker, clusterItem.getIconState());
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            Logger.error(TAG, "Glide on load failed");
                            clusterItem.setProfilePhoto(defaultProfilePicture);
                            drawPin(clusterItem, marker, clusterItem.getIconState());
                        }
                    });
            }
            else {
                clusterItem.setProfilePhoto(defaultProfilePicture);
                drawPin(clusterItem, marker, iconState);
            }
        }
    }

    /**
     * Applies the icon stored on the item for the given state to the marker, or calls
     * generateIconAndDrawPin to build and store one when there is none. The marker is changed only
     * if it is non-null and tagged. An IllegalArgumentException from a marker that is off the map
     * is printed and ignored. States other than 1 and 2 do nothing.
     */
    public void drawPin(DMClusterItem clusterItem, Marker marker, int iconState) {
        switch (iconState) {
            case 1:
                if (clusterItem.getDefaultIcon() != null) {
                    if (marker != null && marker.getTag() != null) {
                        try {
                            marker.setAnchor(0.5f, 0.5f);
                            marker.setIcon(clusterItem.getDefaultIcon());
                            marker.setZIndex(0);
                        } catch (IllegalArgumentException e) {
                            // Cannot set icon on the Marker that is not in the map
                            e.printStackTrace();
                        }
                    }
                } else {
                    generateIconAndDrawPin(clusterItem, marker, iconState);
                }
                break;
            case 2:
                if (clusterItem.getSelectedIcon() != null) {
                    if (marker != null && marker.getTag() != null) {
                        try {
                            marker.setAnchor(0.5f, 0.5f);
                            marker.setIcon(clusterItem.getSelectedIcon());
                            marker.setZIndex(3);
                        } catch (IllegalArgumentException e) {
                            // Cannot set icon on the Marker that is not in the map
                            e.printStackTrace();
                        }
                    }
                } else {
                    generateIconAndDrawPin(clusterItem, marker, iconState);
                }
                break;
        }
    }

    /**
     * Inflates the pin layout for the state and puts the item's profile photo in the circular
     * image. It fills in the deviation text and renders the view to a bitmap. The resulting
     * descriptor is stored on the item before it is applied to a tagged marker. Both branches
     * store the icon, so later drawPin calls reuse it instead of inflating the layout again.
     */
    public void generateIconAndDrawPin(final DMClusterItem clusterItem, final Marker marker,
                                       final int iconState) {
        switch (iconState) {
            case 1:
                View view = mLayoutInflater.inflate(R.layout.custom_pin, null);
                CircleImageView pinIcon = view.findViewById(R.id.pin_icon);
                pinIcon.setImageBitmap(clusterItem.getProfilePhoto());
                // The default pin gets an S2 border only when the home has a non-empty committed
                // driver; otherwise the border is transparent.
                if (clusterItem.getHome().getCommitted_driver() == null ||
                    clusterItem.getHome().getCommitted_driver().equals("")) {
                    pinIcon.setBorderColor(mContext.getResources().getColor(
                        android.R.color.transparent));
                } else {
                    pinIcon.setBorderColor(mContext.getResources().getColor(
                        R.color.S2));
                }
                setupClusterItemPinTexts(view, clusterItem);
                BitmapDescriptor defaultIcon = BitmapDescriptorFactory.fromBitmap(
                    Utils.loadBitmapFromView(view));
                clusterItem.setDefaultIcon(defaultIcon);
                if (marker != null && marker.getTag() != null) {
                    try {
                        marker.setAnchor(0.5f, 0.5f);
                        marker.setIcon(defaultIcon);
                        marker.setZIndex(0);
                    } catch (IllegalArgumentException e) {
                        // Cannot set icon on the Marker that is not in the map
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                View viewSelected = mLayoutInflater.inflate(R.layout.custom_pin_selected, null);
                CircleImageView pinIconSelected = viewSelected.findViewById(R.id.pin_icon);
                pinIconSelected.setImageBitmap(clusterItem.getProfilePhoto());
                // Selected pins always use the P2 border, whatever the committed driver.
                pinIconSelected.setBorderColor(mContext.getResources().getColor(R.color.P2));
                setupClusterItemPinTexts(viewSelected, clusterItem);
                BitmapDescriptor selectedIcon =
                    BitmapDescriptorFactory.fromBitmap(Utils.loadBitmapFromView(viewSelected));
                clusterItem.setSelectedIcon(selectedIcon);
                if (marker != null && marker.getTag() != null) {
                    try {
                        marker.setAnchor(0.5f, 0.5f);
                        marker.setIcon(selectedIcon);
                        marker.setZIndex(3);
                    } catch (IllegalArgumentException e) {
                        // Cannot set icon on the Marker that is not in the map
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Sets the pin_deviation text from the dev value in the home's stats JSON, which defaults to 0
     * when the key is missing. Being static, it runs on any inflated pin view that contains that
     * id.
     */
    public static void setupClusterItemPinTexts(View view, DMClusterItem clusterItem) {
        TextView deviation = view.findViewById(R.id.pin_deviation);
        Home homeItem = clusterItem.getHome();
        try {
            JSONObject stats = new JSONObject(homeItem.getStats());
            double dev = stats.optDouble("dev", 0);
            // A zero deviation is shown without a sign, and any non-zero value gets a leading plus
            // before its formatted text.
            if (dev == 0) {
                deviation.setText(String.format("%s", Utils.getDeviation(dev)));
            } else {
                deviation.setText(String.format("+%s", Utils.getDeviation(dev)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "JSONException: " + e.toString());
            // If the stats string is not valid JSON, the deviation view is hidden.
            deviation.setVisibility(View.GONE);
        }
    }
}
