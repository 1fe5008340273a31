package com.dralevia.faxi.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;

/**
 * Entry point for app links. Hands the link to NavigationActivity, which parses it, and closes.
 * It has no layout.
 */
public class DeepLinkingActivity extends Activity {

    private static final String TAG = "DeepLinkingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseScreenHit.trackDeepLinkingActivity(this);
        Logger.debug(TAG, "Deep link: " + getIntent().getData());

        Intent intent = new Intent(this, NavigationActivity.class);
        intent.setData(getIntent().getData());
        // A running NavigationActivity gets the link through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
