/*
 * Shows a single-choice list whose rows and click handler depend on the intent category, and then
 * ends with a result. onCreate fills the shared items list before it attaches the adapter. The
 * transport branch builds rows from fixed codes, marks the one matching the stored user's need,
 * and saves a pick through NetworkController. The other branch builds rows from the stored
 * organisations and saves a pick locally through UserHelper. Each saved pick finishes with
 * RESULT_OK and the chosen value, while picking the current mode closes the screen without a
 * result.
 */
package com.dralevia.faxi.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.adapters.SelectorAdapter;
import com.dralevia.faxi.navigation.adapters.SelectorItem;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One-choice list. Started with the category "showTransportationMode" it picks the user's mode of
 * transport (result extra "need"); otherwise it picks the default community (result extra "oid").
 */
public class SelectorActivity extends LokaliseActivity {

    private static final String TAG = "SelectorActivity";
    private static final String CATEGORY_TRANSPORTATION_MODE = "showTransportationMode";

    /**
     * Filled once, in onCreate, before the adapter is attached to the list.
     */
    private final ArrayList<SelectorItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector);

        KintoToolbar toolbar = findViewById(R.id.selector_toolbar);
        RecyclerView list = findViewById(R.id.selector_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        SelectorAdapter adapter = new SelectorAdapter(this, items);

        // hasCategory reads the intent's categories, not its extras, so a caller must use
        // addCategory with this string to get the transport list.
        if (getIntent().hasCategory(CATEGORY_TRANSPORTATION_MODE)) {
            toolbar.setTitle(R.string.sel_title_transport_mode);
            fillTransportationModes();
            adapter.setOnItemClickListener((item, pos) -> selectTransportationMode(item));
        } else {
            toolbar.setTitle(R.string.sel_title_default_community);
            fillOrganisations();
            adapter.setOnItemClickListener((item, pos) -> selectOrganisation(item));
        }
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported in onResume, so every return to the screen counts as a hit.
        FirebaseScreenHit.trackSelectorActivity(this);
    }

    private void fillTransportationModes() {
        User user = UserHelper.getUser();
        String need = user != null ? user.getNeed() : null;
        // codes and labels are parallel arrays, so both must keep the same length and order; for
        // example, index 2 pairs "DP" with A_driver_and_passenger.
        String[] codes = {"D", "P", "DP", "W", "C", "T", "X"};
        int[] labels = {R.string.A_driver, R.string.A_passenger, R.string.A_driver_and_passenger,
                R.string.A_walker, R.string.A_cyclist, R.string.Taking_public_transport, R.string.Sharing_a_taxi};
        for (int i = 0; i < codes.length; i++) {
            // A row is marked current only when its code equals need exactly; a null user or need
            // marks no row, because equals with null returns false. The icon -1 means no icon.
            items.add(new SelectorItem(getString(labels[i]), -1, codes[i].equals(need), codes[i]));
        }
    }

    private void fillOrganisations() {
        for (Organisation organisation : UserHelper.getOrganisations()) {
            // The row value is the organisation id as text, which selectOrganisation parses back
            // into an int.
            items.add(new SelectorItem(organisation.getName(), -1, organisation.isSelected(),
                    String.valueOf(organisation.getId())));
        }
    }

    /**
     * Saves the new need code on the server (which also updates the stored user) and returns it.
     * Picking the current mode just closes the screen.
     */
    private void selectTransportationMode(SelectorItem item) {
        if (item.isSelected()) {
            finish();
            return;
        }
        final String need = item.getValue();
        // The screen stays open until the server answers, and it closes only on success.
        NetworkController.getInstance().updateTransportationMode(need, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                Intent result = new Intent();
                result.putExtra("need", need);
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the screen stays open with a toast and no result is set, so the user
                // can pick again.
                Logger.error(TAG, "updateTransportationMode failed");
                Toast.makeText(SelectorActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void selectOrganisation(SelectorItem item) {
        // Parses the text that fillOrganisations wrote, e.g. "42" becomes 42.
        int oid = Integer.parseInt(item.getValue());
        // This branch updates the stored selection locally and makes no server call, so it closes
        // at once.
        UserHelper.updateSelectedOrganisation(oid);
        Intent result = new Intent();
        result.putExtra("oid", oid);
        setResult(RESULT_OK, result);
        finish();
    }
}
