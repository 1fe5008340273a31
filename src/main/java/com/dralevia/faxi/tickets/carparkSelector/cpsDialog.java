/*
 * Lets the user pick a carpark in two steps and returns its id to the calling activity.
 * fillOrganisations lists the organisations that have tickets to buy; tapping one calls
 * fillCarparks, which lists that organisation's carparks with tickets to buy and, on a tap, puts
 * the carpark id as "ocpid" in the result and finishes. The isCarpark flag records which level is
 * shown, so the back key and the Back button return to the organisation level instead of closing.
 */
package com.dralevia.faxi.tickets.carparkSelector;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;

import java.util.ArrayList;
import java.util.List;

public class cpsDialog extends LokaliseActivity {

    private ListView mListView;
    private TextView mTitle;
    private cpsAdapter adapter;
    private KintoButtonSecondary cancel;

    private List<CpsItem> organisationList = new ArrayList<>();
    private List<CpsItem> carparkList = new ArrayList<>();
    /**
     * True while the carpark level is shown; onBackPressed reads it to decide between going up a
     * level and closing.
     */
    private boolean isCarpark = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cps);

        mListView = findViewById(R.id.cps_carparkList);
        mTitle = findViewById(R.id.cps_title);
        cancel = findViewById(R.id.cps_cancel);

        fillOrganisations();
    }

    private void fillOrganisations(){
        mTitle.setText(R.string.groupsWithTickets);
        cancel.setText(R.string.Cancel);

        // At the organisation level the button closes the dialog without a result; fillCarparks
        // replaces this with a Back action.
        cancel.setOnClickListener(new TrackedViewOnClickListener(v -> finish()));

        isCarpark = false;
        organisationList.clear();

        List<Organisation> organisations = UserHelper.getOrganisations();

        // When no organisation qualifies, no adapter is set and the list stays empty.
        if (organisations.size() > 0) {
            for (Organisation organisation : organisations)
            {
                if(Utils.organisationHasTicketsToBuy(organisation.getId())){
                    organisationList.add(new CpsItem(organisation.getId(), organisation.getName(), false));
                }
            }

            if (organisationList.size() > 0) {
                adapter = new cpsAdapter(this, organisationList);
                mListView.setAdapter(adapter);

                // The listener reads organisationList at click time; that list is cleared and
                // refilled on each return to this level.
                mListView.setOnItemClickListener((parent, view, position, id) -> {
                    fillCarparks(organisationList.get(position).getId());
                    // The title becomes the carpark heading with the chosen organisation's name
                    // wrapped in bold tags for Utils.fromHtml.
                    String text = getString(R.string.parkNRide_pnr_groups_carpark) + " <b>" + organisationList.get(position).getTitle() + "</b>";
                    mTitle.setText(Utils.fromHtml(text));
                });

                adapter.notifyDataSetChanged();
            }
        }
    }

    private void fillCarparks(int idOrganisation){
        cancel.setText(R.string.Back);
        cancel.setOnClickListener(new TrackedViewOnClickListener(v -> fillOrganisations()));

        isCarpark = true;
        carparkList.clear();

        List<Carpark> carparks = UserHelper.getOrganisationCarparks(idOrganisation);

        // Only carparks with at least one ticket to buy are offered.
        for(Carpark carpark : carparks){
            if(UserHelper.getCarparkTicketsToBuy(carpark.getId()).size() > 0)
                carparkList.add(new CpsItem(carpark.getId(), carpark.getName(), true));
        }

        if(carparkList.size() > 0) {
            adapter = new cpsAdapter(this, carparkList);
            mListView.setAdapter(adapter);

            mListView.setOnItemClickListener((parent, view, position, id) -> {
                Intent returningIntent = getIntent();
                // setResult keeps this same Intent, so the ocpid extra added after it still
                // reaches the caller when finish runs.
                setResult(RESULT_OK, returningIntent);
                returningIntent.putExtra("ocpid", carparkList.get(position).getId());

                finish();
            });
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        if(isCarpark)
            fillOrganisations();
        else
            super.onBackPressed();
    }
}
