/*
 * Each public method picks a placeholder and request options and hands them to load. load wraps
 * the URL in a GlideUrl carrying the app's request headers and starts the Glide request into the
 * view. The same drawable serves as the placeholder while loading and as the error image if the
 * request fails.
 */
package com.dralevia.faxi.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.dralevia.faxi.FaxiApp;
import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;

/**
 * Loads server pictures with the session headers. The picture timestamp is the cache signature,
 * so a newer timestamp downloads the picture again and an unchanged one comes from the cache.
 */
public class GlideHelper {

    public static void cacheOrLoadProfilePicture(Context context, ImageView imageView, String url, long ts) {
        load(context, imageView, url, signedOptions(ts, R.drawable.ic_user_profile));
    }

    public static void cacheOrLoadProfileOrCarPicture(Context context, ImageView imageView, String url, long ts, boolean isProfile) {
        // Car pictures get their own default drawable, while profile pictures share the user
        // placeholder.
        int placeholder = isProfile ? R.drawable.ic_user_profile : R.drawable.img_default_photo_car;
        load(context, imageView, url, signedOptions(ts, placeholder));
    }

    public static void cacheOrLoadOrganisationPicture(Context context, ImageView imageView, String url, long ts) {
        load(context, imageView, url, signedOptions(ts, R.drawable.ic_organisation_placeholder));
    }

    /**
     * For CircleImageView, which cannot show Glide's cross-fade, so the animation is skipped.
     */
    public static void cacheOrLoadProfilePictureForDiscoveredUser(Context context, ImageView imageView, String url, long ts) {
        load(context, imageView, url, signedOptions(ts, R.drawable.ic_user_profile).dontAnimate());
    }

    /**
     * Without a timestamp Glide's own caching by URL applies.
     */
    public static void loadProfilePicture(Context context, ImageView imageView, String url) {
        // With no signature, repeated loads of one URL can be answered from the cache whatever the
        // server now holds.
        load(context, imageView, url, new RequestOptions()
                .placeholder(R.drawable.ic_user_profile)
                .error(R.drawable.ic_user_profile));
    }

    private static RequestOptions signedOptions(long ts, int placeholder) {
        // ObjectKey(ts) becomes part of the cache key. For example, the same URL loaded with ts
        // 100 and then 101 misses the cache and downloads again, while 100 twice hits it.
        return new RequestOptions()
                .signature(new ObjectKey(ts))
                .placeholder(placeholder)
                .error(placeholder);
    }

    private static void load(Context context, ImageView imageView, String url, RequestOptions options) {
        Glide.with(context)
                .load(getGlideUrl(context, url))
                .apply(options)
                .into(imageView);
    }

    /**
     * The same headers as the API requests.
     */
    private static GlideUrl getGlideUrl(Context context, String url) {
        // The foreground state and the sid are read when the request is built, not when the image
        // is fetched.
        String appState = FaxiApp.isIsAppInForeground() ? "F" : "B";
        return new GlideUrl(url,
                new LazyHeaders.Builder()
                        .addHeader("sid", UserHelper.getSid())
                        .addHeader("appState", appState)
                        .addHeader("appVersion", "5.1")
                        .addHeader("appBuildNumber", String.valueOf(116))
                        .addHeader("country", Utils.getUserCountry(context))
                        .addHeader("lang", Utils.getLanguageCode())
                        .build());
    }
}
