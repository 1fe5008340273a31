/*
 * Creates the pin icons and marker layers for a GoogleMap, feeds user items to a ClusterManager
 * drawn by DMClusterRenderer, and lets a selected item be taken out of clustering as a standalone
 * marker so its icon state stays visible and can later be restored. init must run first, because
 * every other map method uses the managers, renderer and icons it builds. Clicks on clusters,
 * cluster items, home/work pins and standalone markers all end in DiscoveryMapHelperInterface,
 * which must be set before the first click. The standalone markers are tracked by user uid in
 * removedClusterItems and removedMarkers, and markerdmClusterItemHashMap maps each one back to its
 * item.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.DMClusterItem;
import com.dralevia.faxi.discoveryMap.DMClusterRenderer;
import com.dralevia.faxi.discoveryMap.DMMarker;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class DiscoveryMapHelper {

  private Context mContext;
  private BitmapDescriptor defaultDescriptor;
  private BitmapDescriptor homePinDescriptor;
  private BitmapDescriptor homePinSelectedDescriptor;
  private BitmapDescriptor workPinDescriptor;
  private BitmapDescriptor workPinSelectorDescriptor;
  private MarkerManager markerManager;
  private DMClusterRenderer clusterRenderer;
  private ClusterManager<DMClusterItem> clusterManager;
  private List<DMClusterItem> clusterItemsList = new ArrayList<>();
  private DMMarker homeMarker;
  private DMMarker workMarker;

  private List<BrowseCommunityItem> fullMembersList = new ArrayList<>();
  /**
   * Items currently taken out of the ClusterManager, keyed by uid; an entry here means the item is
   * drawn by a marker in removedMarkers instead of by the renderer.
   */
  private SparseArray<DMClusterItem> removedClusterItems = new SparseArray<>();
  /**
   * Only items whose uid is present here can be taken out of clustering by recreateMarker.
   */
  private SparseArray<DMClusterItem> userIdMarkers = new SparseArray<>();
  private SparseArray<Marker> removedMarkers = new SparseArray<>();
  /**
   * Resolves a tapped standalone marker back to its item, because those markers are not known to
   * the ClusterManager.
   */
  private HashMap<Marker, DMClusterItem> markerdmClusterItemHashMap = new HashMap<>();

  private DMClusterItem selectedClusterItem = null;
  /**
   * Icon state that resetSelectedClusterItem restores on the selected item; -1 means none has been
   * set.
   */
  private int selectedMarkerIcon = -1;
  private DiscoveryMapHelperInterface discoveryMapHelperInterface;
  private ArrayList<DMClusterItem> listOfAddedCluster = new ArrayList<>();
  private ArrayList<BrowseCommunityItem> previouslySelectedPeopleList = new ArrayList<>();

  public DiscoveryMapHelper(Context context) {
    mContext = context;
  }

  public DMMarker getHomeMarker() {
    return homeMarker;
  }

  public void setHomeMarker(DMMarker homeMarker) {
    this.homeMarker = homeMarker;
  }

  public DMMarker getWorkMarker() {
    return workMarker;
  }

  public void setWorkMarker(DMMarker workMarker) {
    this.workMarker = workMarker;
  }

  public MarkerManager getMarkerManager() {
    return markerManager;
  }

  public ClusterManager<DMClusterItem> getClusterManager() {
    return clusterManager;
  }

  public List<DMClusterItem> getClusterItemsList() {
    return clusterItemsList;
  }

  public void setDiscoveryMapHelperInterface(DiscoveryMapHelperInterface discoveryMapHelperInterface) {
    this.discoveryMapHelperInterface = discoveryMapHelperInterface;
  }

  public DMClusterItem getSelectedClusterItem() {
    return selectedClusterItem;
  }

  public void setSelectedClusterItem(DMClusterItem selectedClusterItem) {
    this.selectedClusterItem = selectedClusterItem;
  }

  public void setSelectedMarkerIcon(int selectedMarkerIcon) {
    this.selectedMarkerIcon = selectedMarkerIcon;
  }

  public SparseArray<DMClusterItem> getUserIdMarkers() {
    return userIdMarkers;
  }

  /**
   * Builds everything in a fixed order: icons first, then the "markers" collection for home/work
   * pins and the "unclusters" collection for standalone user markers, then a ClusterManager that
   * shares the same MarkerManager so all click dispatch goes through one place.
   */
  public void init(GoogleMap map, LayoutInflater inflater) {
    BitmapDescriptor selectedPinDescriptor = BitmapDescriptorFactory.fromBitmap(Utils.generateDefaultSelectedPin(inflater));
    defaultDescriptor = BitmapDescriptorFactory.fromBitmap(Utils.generateDefaultPin(inflater));
    Bitmap overlayPinBitmap = Utils.generateBitmapFromVector(Objects.requireNonNull(mContext), R.drawable.ic_custom_pin_overlay);

    homePinDescriptor = Utils.generateHomeWorkPin(inflater, R.drawable.ic_home_default);
    homePinSelectedDescriptor = Utils.generateHomeWorkPin(inflater, R.drawable.ic_home_selected);

    workPinDescriptor = Utils.generateHomeWorkPin(inflater, R.drawable.ic_work_default);
    workPinSelectorDescriptor = Utils.generateHomeWorkPin(inflater, R.drawable.ic_work_selected);

    markerManager = new MarkerManager(map);
    markerManager.newCollection("markers");
    Objects.requireNonNull(markerManager.getCollection("markers")).setOnMarkerClickListener(marker -> {
      discoveryMapHelperInterface.homeWorkMarkerClick(marker);
      // Returning false keeps the map's default marker-click handling (centring and info window)
      // after the callback.
      return false;
    });
    markerManager.newCollection("unclusters");
    Objects.requireNonNull(markerManager.getCollection("unclusters")).setOnMarkerClickListener(marker -> {
      // Markers added to this collection by other code have no entry and are ignored.
      if (markerdmClusterItemHashMap.containsKey(marker)){
        discoveryMapHelperInterface.userClick(markerdmClusterItemHashMap.get(marker));

      }

      return false;
    });
    clusterManager = new ClusterManager<>(Objects.requireNonNull(mContext), map, markerManager);
    clusterRenderer = new DMClusterRenderer(mContext, map, clusterManager, inflater, defaultDescriptor, selectedPinDescriptor, overlayPinBitmap);
    clusterManager.setRenderer(clusterRenderer);
    clusterManager.setOnClusterItemClickListener(item -> {
      if (UserHelper.isDriver()) {
        FirebaseEvents.trackViewPassenger(FirebaseEvents.ViewDriverOrPassengerAs.VIA_MAP_ICON);

      } else if (UserHelper.isPassenger()) {
        FirebaseEvents.trackViewDriver(FirebaseEvents.ViewDriverOrPassengerAs.VIA_MAP_ICON);
      }

      discoveryMapHelperInterface.userClick(item);
      // Returning true consumes the tap, so the map does not also run its default marker handling.
      return true;
    });
    clusterManager.setOnClusterClickListener(cluster -> {

      // Zooms to fit every item of the tapped cluster; for example, three items spread across a
      // city give bounds covering all three, with 200 px of padding.
      LatLngBounds.Builder bounds = LatLngBounds.builder();
      for (ClusterItem item : cluster.getItems()) {
        bounds.include(item.getPosition());
      }
      LatLngBounds latLngBounds = bounds.build();
      // newLatLngBounds throws if the map has not been laid out yet, so the zoom is simply skipped
      // in that case.
      try {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    });
  }

  /**
   * Empties only the clustered items and their marker collections; home/work pins and standalone
   * markers in "unclusters" are left on the map.
   */
  public void clearMap() {
    clusterItemsList.clear();
    clusterManager.clearItems();
    clusterManager.getClusterMarkerCollection().clear();
    clusterManager.getMarkerCollection().clear();
  }

  /**
   * Direction 0 highlights the work pin and resets the home pin, 1 does the reverse, and any other
   * value leaves both icons unchanged.
   */
  public void selectHomeWorkPinDirection(int direction) {
    try {
      if (direction == 0) {
        homeMarker.getMarker().setIcon(homePinDescriptor);
        workMarker.getMarker().setIcon(workPinSelectorDescriptor);
      } else if (direction == 1) {
        homeMarker.getMarker().setIcon(homePinSelectedDescriptor);
        workMarker.getMarker().setIcon(workPinDescriptor);
      }
    } catch (Exception e) {
      Logger.error("Error when trying to set home icon");
    }
  }

  /**
   * Restores the selected item to the icon state saved in selectedMarkerIcon, then clears the
   * selection.
   */
  public void resetSelectedClusterItem() {
    if (selectedClusterItem != null) {
      try {
        reloadMarker(selectedClusterItem, selectedMarkerIcon);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }

      selectedClusterItem = null;
      selectedMarkerIcon = -1;
    }
  }

  /**
   * Three cases, chosen by whether the renderer has a marker for the item: if it does, only its
   * icon is updated; if not and iconState is 1 while the item is standalone, the item goes back
   * into clustering; otherwise recreateMarker takes it out (or finds its existing standalone
   * marker) and that marker's icon is updated.
   */
  public void reloadMarker(DMClusterItem mapItem, int iconState) {
    mapItem.setIconState(iconState);

    Marker marker = clusterRenderer.getMarker(mapItem);
    if (marker == null) {
      // State 1 on a standalone item is the signal to undo recreateMarker.
      if (iconState == 1 && removedClusterItems.get(mapItem.getUid()) != null) {
        removedClusterItems.remove(mapItem.getUid());

        Marker tempMarker = removedMarkers.get(mapItem.getUid());
        // The tag and the map entry are cleared before removal so no stale reference to the marker
        // stays in the helper.
        tempMarker.setTag(null);
        markerManager.getCollection("unclusters").remove(tempMarker);
        markerdmClusterItemHashMap.remove(tempMarker);
        removedMarkers.remove(mapItem.getUid());

        if (!listOfAddedCluster.contains(mapItem)) {
          clusterManager.addItem(mapItem);
          listOfAddedCluster.remove(mapItem);
        }

        // Reclusters at once so the item reappears inside its cluster without waiting for a camera
        // change.
        clusterManager.cluster();

      } else {
        marker = recreateMarker(mapItem);
      }
    }

    if (marker != null) {
      clusterRenderer.updateMarker(mapItem, marker, iconState);
    }

  }

  /**
   * Returns null when the item's uid is not in userIdMarkers; returns the existing standalone
   * marker when the item is already taken out; otherwise creates one.
   */
  private Marker recreateMarker(DMClusterItem mapItem) {
    Marker marker = null;

    if (userIdMarkers.get(mapItem.getUid()) != null) {
      if (removedClusterItems.get(mapItem.getUid()) == null) {
        marker = Objects.requireNonNull(markerManager.getCollection("unclusters")).addMarker(new MarkerOptions()
          .position(mapItem.getPosition())
          .icon(defaultDescriptor)
          .anchor(0.5f, 0.5f)
          .zIndex(3f));
        // A non-null tag is set here and cleared again in reloadMarker before the marker is
        // removed.
        marker.setTag("anything");
        markerdmClusterItemHashMap.put(marker, mapItem);
        removedMarkers.put(mapItem.getUid(), marker);
        // Bookkeeping is written before removeItem, so a failure in removeItem still leaves the
        // marker tracked and reachable on the next reload.
        removedClusterItems.put(mapItem.getUid(), mapItem);

        try {
          clusterManager.removeItem(mapItem);
          clusterManager.cluster();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        marker = removedMarkers.get(mapItem.getUid());
      }

    }
    return marker;
  }

  public List<BrowseCommunityItem> getFullMembersList() {
    return fullMembersList;
  }

  public ArrayList<DMClusterItem> getListOfAddedCluster() {
    return listOfAddedCluster;
  }

  /**
   * Removes every item in listOfAddedCluster from the ClusterManager and notifies the interface;
   * nothing happens and no callback fires when the list is already empty.
   */
  public void clearAddedMarkers() {
    if (!getListOfAddedCluster().isEmpty()) {
      for (DMClusterItem tempItems : getListOfAddedCluster()) {
        try {
          clusterManager.removeItem(tempItems);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      getListOfAddedCluster().clear();
      discoveryMapHelperInterface.onClearAddedMarkers();
    }
  }

  public ArrayList<BrowseCommunityItem> getPreviouslySelectedPeopleList() {
    return previouslySelectedPeopleList;
  }

  public interface DiscoveryMapHelperInterface {

    void userClick(DMClusterItem clusterItem);

    void homeWorkMarkerClick(Marker marker);

    void onClearAddedMarkers();
  }

  /**
   * Needs init to have run and homeMarker to hold a place; the created Marker is stored back on
   * homeMarker, which selectHomeWorkPinDirection later uses.
   */
  public void generateHomeMarker() {
    LatLng latLng = new LatLng(homeMarker.getPlace().getLat(), homeMarker.getPlace().getLng());
    homeMarker.setMarker(Objects.requireNonNull(getMarkerManager().getCollection("markers")).addMarker(new MarkerOptions()
      .position(latLng)
      .icon(homePinDescriptor)
      .anchor(0.5f, 0.5f)
      .zIndex(2f)));
  }

  /**
   * Mirrors generateHomeMarker for the work place, using the same collection and zIndex 2.
   */
  public void generateWorkMarker() {
    LatLng latLng = new LatLng(workMarker.getPlace().getLat(), workMarker.getPlace().getLng());
    workMarker.setMarker(Objects.requireNonNull(getMarkerManager().getCollection("markers")).addMarker(new MarkerOptions()
      .position(latLng)
      .icon(workPinDescriptor)
      .anchor(0.5f, 0.5f)
      .zIndex(2f)));
  }

}
