/*
 * Offers tab that loads a fixed page into a FaxiWebView and reports the screen to analytics.
 * onCreateView inflates the layout and onViewCreated sets up and loads the web view.
 * onHiddenChanged reports the screen again each time the tab is shown, because showing a hidden
 * fragment does not run onViewCreated again.
 */
package com.dralevia.faxi.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.model.ui.FaxiWebView;
import com.dralevia.faxi.utils.StaticConstants;

/**
 * Offers tab: the insurance quote page in a web view. Back navigation inside the page is driven by
 * NavigationActivity through canGoBack and goBack.
 */
public class FaxiOffersFragment extends Fragment {

    /**
     * Null until onViewCreated runs; canGoBack and goBack check for that, so either can be called
     * before the view exists.
     */
    private FaxiWebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faxi_offers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.faxi_offers_web_view);
        webView.init(requireContext());
        // Setting a client keeps clicked links loading inside this view, which builds the page
        // history that canGoBack reads.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(StaticConstants.OFFERS_URL);
        FirebaseScreenHit.trackOffers(requireActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // getActivity is null while the fragment is detached, and the hit is skipped in that case.
        if (!hidden && getActivity() != null) {
            FirebaseScreenHit.trackOffers(getActivity());
        }
    }

    public boolean canGoBack() {
        // Returns false both before the view exists and on the first page, so back handling then
        // falls through.
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }
}
