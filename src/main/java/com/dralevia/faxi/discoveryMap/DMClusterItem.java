/*
 * Holds one map point for the clustering library: a fixed position plus a uid, a Home and an icon
 * state, with slots that the renderer fills later for the default icon, the selected icon and the
 * profile photo. The renderer reads iconState to choose which stored icon to show, and it stores
 * each icon once drawn. Title and snippet have no setter and are not set in the constructor, so
 * getTitle and getSnippet return null.
 */
package com.dralevia.faxi.discoveryMap;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.dralevia.faxi.model.entities.Home;

public class DMClusterItem implements ClusterItem {
    private final LatLng position;
    /**
     * The rendered pin for state 1 stays null until the renderer builds it, and a null here makes
     * the renderer draw a new one.
     */
    private BitmapDescriptor defaultIcon;
    private BitmapDescriptor selectedIcon;
    private int uid;
    private Home home;
    
    public Bitmap getProfilePhoto() {
        return profilePhoto;
    }
    
    public void setProfilePhoto(Bitmap profilePhoto) {
        this.profilePhoto = profilePhoto;
    }
    
    private Bitmap profilePhoto;
    /**
     * 1 selects the default pin and 2 the selected pin; the renderer draws nothing for any other
     * value.
     */
    private int iconState;
    private String title;
    private String snippet;
    
    public DMClusterItem(LatLng position, int uid, Home home, int iconState) {
        this.position = position;
        this.uid = uid;
        this.home = home;
        this.iconState = iconState;
    }
    
    @Override
    public LatLng getPosition() {
        return position;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    @Override
    public String getSnippet() {
        return snippet;
    }
    
    public BitmapDescriptor getDefaultIcon() {
        return defaultIcon;
    }
    
    public void setDefaultIcon(BitmapDescriptor defaultIcon) {
        this.defaultIcon = defaultIcon;
    }
    
    public BitmapDescriptor getSelectedIcon() {
        return selectedIcon;
    }
    
    public void setSelectedIcon(BitmapDescriptor selectedIcon) {
        this.selectedIcon = selectedIcon;
    }
    
    public int getIconState() {
        return iconState;
    }
    
    public void setIconState(int iconState) {
        this.iconState = iconState;
    }
    
    public int getUid() {
        return uid;
    }
    
    public Home getHome() {
        return home;
    }
}
