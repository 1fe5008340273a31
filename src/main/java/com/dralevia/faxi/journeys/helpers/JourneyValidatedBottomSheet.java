/*
 * Inflates its layout once and keeps the views; show(Intent) then fills them from the intent's
 * string extras and shows the sheet. Each of the space, passphrase and contribution lines is shown
 * only when its extra is present and non-empty. A ticket is assumed when either ocps_name or
 * passphrase is present. That choice picks the message and reveals the button that opens
 * carparkTicketDetails with all the intent's extras.
 */
package com.dralevia.faxi.journeys.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.KintoBottomSheetDialog;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.tickets.carparkTicketDetails;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;

/**
 * Tells the user that a journey was verified. When the verification came with a car park ticket
 * (extras ocps_name / passphrase, plus ocpid, ts, contribution) it offers to open that ticket.
 */
public class JourneyValidatedBottomSheet extends KintoBottomSheetDialog {

    private static final String TAG = "JourneyValidatedBottomSheet";

    private final TextView message;
    private final TextView space;
    private final TextView passphrase;
    private final TextView contribution;
    private final KintoButtonPrimary showTicket;

    public JourneyValidatedBottomSheet(@NonNull Context context) {
        super(context);
        View view = View.inflate(context, R.layout.bottom_sheet_journey_validated, null);
        setContentView(view);

        message = view.findViewById(R.id.jvb_message);
        space = view.findViewById(R.id.jvb_space);
        passphrase = view.findViewById(R.id.jvb_passphrase);
        contribution = view.findViewById(R.id.jvb_contribution);
        showTicket = view.findViewById(R.id.jvb_show_ticket);
        KintoButtonTertiary close = view.findViewById(R.id.jvb_close);
        close.setOnClickListener(new TrackedViewOnClickListener(v -> dismiss()));
    }

    public void show(Intent intent) {
        Logger.debug(TAG, "Journey validated, ticket: " + intent.hasExtra("passphrase"));
        Context context = getContext();
        // hasExtra counts a key even when its value is empty, so an empty passphrase still selects
        // the ticket message and button while its own line stays hidden.
        boolean hasTicket = intent.hasExtra("ocps_name") || intent.hasExtra("passphrase");

        message.setText(hasTicket ? R.string.journey_verified_notification : R.string.journey_verified_no_ticket_notification);

        String spaceName = intent.getStringExtra("ocps_name");
        if (spaceName != null && !spaceName.equals("")) {
            space.setVisibility(View.VISIBLE);
            space.setText(context.getString(R.string.jvb_space, spaceName));
        } else {
            space.setVisibility(View.GONE);
        }

        String passphraseValue = intent.getStringExtra("passphrase");
        if (passphraseValue != null && !passphraseValue.equals("")) {
            passphrase.setVisibility(View.VISIBLE);
            passphrase.setText(context.getString(R.string.jvb_passphrase, passphraseValue));
        } else {
            passphrase.setVisibility(View.GONE);
        }

        String contributionValue = intent.getStringExtra("contribution");
        if (contributionValue != null && !contributionValue.equals("")) {
            contribution.setVisibility(View.VISIBLE);
            // The raw extra string is shown after the current group's currency and a space,
            // without number formatting; for contribution 1.50 the text holds the currency then
            // 1.50.
            contribution.setText(context.getString(R.string.jvb_contribution,
                    InternationalisationHelper.getCurrentGroupCurrency() + " " + contributionValue));
        } else {
            contribution.setVisibility(View.GONE);
        }

        if (hasTicket) {
            showTicket.setVisibility(View.VISIBLE);
            // The listener is replaced on every show, so the button always forwards the intent of
            // the latest call.
            showTicket.setOnClickListener(new TrackedViewOnClickListener(v -> {
                // The ticket screen reads the same extras (ocpid, passphrase, ocps_name, contribution).
                Intent ticketIntent = new Intent(context, carparkTicketDetails.class);
                if (intent.getExtras() != null) {
                    // Copies every extra of the validation intent, not only the ticket ones.
                    ticketIntent.putExtras(intent.getExtras());
                }
                context.startActivity(ticketIntent);
                // Dismissed after startActivity so the sheet is not left open behind the ticket
                // screen.
                dismiss();
            }));
        } else {
            showTicket.setVisibility(View.GONE);
        }

        show();
    }
}
