/*
 * Binds a list of journey items to rows that each inflate the same layout holding three sections:
 * a list header, a paid journey and an unpaid journey. onBindViewHolder chooses one section per
 * item and shows only that one. Paid rows show the date, time, direction, a signed cost, an
 * overlapping stack of passenger avatars and, when the user was not the driver, the driver's
 * photo. Unpaid rows list who still owes money, each with a pay or request-payment button. Clicks
 * on paid rows go to the listener set through setCustomOnItemClickListener, if one is set.
 */
package com.dralevia.faxi.journeys.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.KintoNotificationBottomSheetDialog;
import com.dralevia.faxi.discoveryMap.helpers.PassengerItem;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSeparator;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoTravelTimesCell;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class JourneysRecyclerAdapterCurrent extends RecyclerView.Adapter<JourneysRecyclerAdapterCurrent.MyViewHolder> {

    /**
     * Every prepare method reads the item at the adapter position from this list, and getItemCount
     * reports its size, so its order is the order on screen.
     */
    private ArrayList<JourneysItem> items;
    private Context context;
    /**
     * Stays null until a listener is set; the paid-row click handler checks for null before
     * calling it.
     */
    private CustomOnItemClickListener customOnItemClickListener;

    /**
     * Holds the views of all three sections. Holders are recycled, so each prepare method sets the
     * visibility of all three sections, leaving exactly one of regularJourney, unpaidJourney and
     * listHeader visible.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView roleType;
        TextView time;
        TextView cost;
        KintoSeparator separator;
        LinearLayout passengerRecycler;
        ConstraintLayout driverHolder;
        ConstraintLayout parentHolder;

        LinearLayout regularJourney;
        LinearLayout unpaidJourney;
        TextView listHeader;
        KintoTravelTimesCell unpaidHeader;
        LinearLayout unpaidPassengers;

        /**
         * Looks every child up once so that binding does not search the view tree again.
         */
        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            this.date = itemView.findViewById(R.id.csc_date);
            this.roleType = itemView.findViewById(R.id.csc_roleType);
            this.time = itemView.findViewById(R.id.csc_time);
            this.cost = itemView.findViewById(R.id.csc_cost);
            this.separator = itemView.findViewById(R.id.csc_separator);
            this.passengerRecycler = itemView.findViewById(R.id.csc_passengers);
            this.driverHolder = itemView.findViewById(R.id.csc_driver);
            this.parentHolder = itemView.findViewById(R.id.csc_commute);

            this.regularJourney = itemView.findViewById(R.id.csc_regular_journey);
            this.unpaidJourney = itemView.findViewById(R.id.csc_unpaid_journey);
            this.listHeader = itemView.findViewById(R.id.csc_listHeader);
            this.unpaidHeader = itemView.findViewById(R.id.csc_unpaid_header);
            this.unpaidPassengers = itemView.findViewById(R.id.csc_unpaid_passengers);
        }
    }

    JourneysRecyclerAdapterCurrent(Context context, ArrayList<JourneysItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passes the parent so layout params resolve, but with attachToRoot false, because
        // RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.cs_current_item, parent, false);

        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // Uses the bound position argument; everything below indexes items with it.
        int pos = position;

        // The header flag is checked first, so a header item is never drawn as a journey even if
        // its unpaid flag is set.
        if (items.get(pos).isShowHeader()) {
            prepareUIForHeader(holder, pos);
        } else {
            if (!items.get(pos).isUnpaidJourney()) {
                prepareUIForPaidJourney(holder, pos);
            } else {
                prepareUIForUnpaidJourney(holder, pos);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void prepareUIForHeader(@NonNull final MyViewHolder holder, int position) {

        holder.regularJourney.setVisibility(View.GONE);
        holder.unpaidJourney.setVisibility(View.GONE);
        holder.listHeader.setVisibility(View.VISIBLE);
        holder.listHeader.setText(items.get(position).getHeaderText());
    }

    private void prepareUIForPaidJourney(@NonNull final MyViewHolder holder, final int position) {

        holder.regularJourney.setVisibility(View.VISIBLE);
        holder.listHeader.setVisibility(View.GONE);
        holder.unpaidJourney.setVisibility(View.GONE);

        // The date line appears only on items flagged isShowDate; otherwise it is hidden so a
        // recycled holder doesn't keep an old date.
        if (!items.get(position).isShowDate()) {
            holder.date.setVisibility(View.GONE);
        } else {
            holder.date.setVisibility(View.VISIBLE);
            String t = items.get(position).getDate();
            holder.date.setText(formatDateTime(t));
        }

        // The time is followed by the to_work or to_home string, separated by one space.
        String time = InternationalisationHelper.formatTimeHHMM(items.get(position).getTime(), 3);

        if (items.get(position).isToWork()) {
            time = time + " " + context.getString(R.string.to_work);
        } else {
            time = time + " " + context.getString(R.string.to_home);
        }

        holder.time.setText(time);

        holder.roleType.setText(items.get(position).getRoleType());

        if (items.get(position).isShowSeparator()) {
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        // Cost is hidden when it is null, empty or exactly "0". Only that exact string counts as
        // zero, so "0.00" would still be parsed and shown.
        if (items.get(position).getCost() == null || items.get(position).getCost().equals("")) {
            holder.cost.setVisibility(View.GONE);
        } else {
            if (!items.get(position).getCost().equals("0")) {
                holder.cost.setVisibility(View.VISIBLE);
                // Double.parseDouble throws NumberFormatException if the cost string is not
                // numeric.
                String correctCurrencyAmount = InternationalisationHelper.formatCurrencyForOrganisation(Double.parseDouble(items.get(position).getCost()), items.get(position).getOid());

                // A driver receives money, so the amount gets "+ " and colour A2; a passenger
                // pays, so it gets "- " and colour A1.
                if (items.get(position).isDriver()) {
                    correctCurrencyAmount = "+ " + correctCurrencyAmount;
                    holder.cost.setTextColor(ContextCompat.getColor(context, R.color.A2));
                } else {
                    correctCurrencyAmount = "- " + correctCurrencyAmount;
                    holder.cost.setTextColor(ContextCompat.getColor(context, R.color.A1));
                }

                holder.cost.setText(correctCurrencyAmount);
            } else {
                holder.cost.setVisibility(View.GONE);
            }
        }

        ArrayList<PassengerItem> passengers = items.get(position).getPassengers();

        //store driver and passenger picture refs in different lists cause they will be presented separately
        ArrayList<JourneyHistoryPassengerItem> passengersList = new ArrayList<>();
        ArrayList<JourneyHistoryPassengerItem> driverList = new ArrayList<>();

        //used as elevation, decreasing for each following passenger
        int passengerSize = passengers.size();
        // Elevations count down from the passenger count. With 3 passengers the driver gets 3 and
        // the passengers get 2, 1 and 0.
        float zOrder = passengerSize;
        if (!items.get(position).isDriver()) {
            //add driver to list
            driverList.add(new JourneyHistoryPassengerItem(items.get(position).getDriverid(), items.get(position).getDriverTsPic(), true, zOrder));
        }

        for (int i = 0; i < passengerSize; i++) {
            zOrder--;
            passengersList.add(new JourneyHistoryPassengerItem(passengers.get(i).getPassengerID(), passengers.get(i).getSignatureVersion(), false, zOrder));
        }

        int passengersLeft = 0;
        //With more than three passengers keep only the first two and add a counter item
        if (passengersList.size() > 3) {
            // With 5 passengers, passengersLeft is 3, only the first two passengers (elevations 4
            // and 3) remain, and the counter below shows 3. With exactly 3 passengers all three
            // stay and no counter is added.
            passengersLeft = passengersList.size() - 2;
            passengersList.subList(2, passengersList.size()).clear();

            //add extra item drawn as a bitmap with the number of remaining passengers
            passengersList.add(0, new JourneyHistoryPassengerItem(-1, passengersList.size(), false, passengerSize + 1));
        }

        if (passengersList.size() > 0) {
            holder.passengerRecycler.setVisibility(View.VISIBLE);
            // Old avatar views are removed first, because the holder may have been bound to
            // another item.
            holder.passengerRecycler.removeAllViews();
            // The list is walked backwards, so [counter, p0, p1] is added as p1, p0, counter from
            // left to right. Each later view has a higher elevation and draws over the one before
            // it.
            for (int i = passengersList.size() - 1; i >= 0; i--) {
                View passengerHolder = View.inflate(context, R.layout.passenger_item_history, null);
                setupPassenger(passengerHolder, passengersLeft, passengersList.get(i));

                if (i != 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, (int) Utils.ConvertDpToPixels(50, context)
                    );
                    // A 50dp-high view with a negative 30dp right margin lets the next avatar
                    // overlap it. Index 0, the last view added, keeps default params because
                    // nothing follows it.
                    params.setMargins(0, 0, -(int) Utils.ConvertDpToPixels(30, context), 0);
                    holder.passengerRecycler.addView(passengerHolder, params);
                } else {
                    holder.passengerRecycler.addView(passengerHolder);
                }
            }
        } else {
            holder.passengerRecycler.setVisibility(View.GONE);
        }

        //If there is a driver, add it in the driver holder
        if (driverList.size() > 0) {
            // Reached only when the viewer was a passenger, since the driver entry is added only
            // in that case.
            holder.driverHolder.setVisibility(View.VISIBLE);

            CircleImageView p = holder.driverHolder.findViewById(R.id.passenger_photo);
            String ImageURL = StaticConstants.getServer(context) + "/api/user/" + driverList.get(0).getPassengerID() + "?file=PROFILEPIC_THUMB128";
            GlideHelper.cacheOrLoadProfilePicture(context, p, ImageURL, driverList.get(0).getSignatureVersion());

            ImageView driverBadge = holder.driverHolder.findViewById(R.id.driver_indicator);
            driverBadge.setVisibility(View.VISIBLE);
        } else {
            holder.driverHolder.setVisibility(View.GONE);
        }

        // The listener is set again on every bind and uses the position from this bind. The guard
        // skips the call when the list is empty, the item is null or no listener is set.
        holder.parentHolder.setOnClickListener(v -> {
            if (items.size() > 0 && items.get(position) != null && customOnItemClickListener != null) {
                customOnItemClickListener.onItemClick(items.get(position));
            }
        });
    }

    /**
     * Hides the other two sections and rebuilds the unpaid rows from the item's passengers.
     */
    private void prepareUIForUnpaidJourney(@NonNull final MyViewHolder holder, int position) {

        holder.regularJourney.setVisibility(View.GONE);
        holder.listHeader.setVisibility(View.GONE);
        holder.unpaidJourney.setVisibility(View.VISIBLE);

        if (items.get(position).isDriver()) {
            // The header pairs the viewer's role label with the date and time from
            // formatDateTimeUnpaid, in upper case.
            holder.unpaidHeader.setSingleTexts(context.getString(R.string.A_driver), formatDateTimeUnpaid(items.get(position).getDate(), items.get(position).getTime()).toUpperCase());
        } else {
            holder.unpaidHeader.setSingleTexts(context.getString(R.string.A_passenger), formatDateTimeUnpaid(items.get(position).getDate(), items.get(position).getTime()).toUpperCase());
        }

        ArrayList<PassengerItem> passengers = items.get(position).getPassengers();
        ArrayList<JourneyHistoryUnpaidPassengerItem> unpaidPassengers = new ArrayList<>();

        if (items.get(position).isDriver()) {
            //Here we are the driver, list the passengers who haven't paid
            for (int i = 0; i < passengers.size(); i++) {
                // As driver, the viewer gets one row for each passenger whose isPassengerPay is
                // false, with that passenger's name and contribution.
                if (!passengers.get(i).isPassengerPay()) {
                    unpaidPassengers.add(new JourneyHistoryUnpaidPassengerItem(passengers.get(i).getPassengerID(),
                            passengers.get(i).getSignatureVersion(), false, passengers.get(i).getPassengerName(),
                            passengers.get(i).getPassengerContribution()));
                }
            }
        } else {
            //Here we are the passenger
            for (int i = 0; i < passengers.size(); i++) {
                if (!passengers.get(i).isPassengerPay()) {
                    // Integer.parseInt throws if the current user's id is not numeric. As
                    // passenger, a row is added only for the viewer's own unpaid entry. It shows
                    // the driver's id, picture and name with the viewer's contribution, and its
                    // flag is true, so setupUnpaidPassenger labels the button "pay".
                    if (passengers.get(i).getPassengerID() == Integer.parseInt(UserHelper.getUser().getId())) { //get me
                        unpaidPassengers.add(new JourneyHistoryUnpaidPassengerItem(items.get(position).getDriverid(),
                                items.get(position).getDriverTsPic(), true, items.get(position).getDriverName(),
                                passengers.get(i).getPassengerContribution()));
                    }
                }
            }
        }

        // Old rows are always removed; nothing is added when no one is unpaid.
        holder.unpaidPassengers.removeAllViews();
        if (unpaidPassengers.size() > 0) {
            for (int i = 0; i < unpaidPassengers.size(); i++) {
                // A new row is inflated for each entry and not reused, which is why the container
                // was cleared above.
                View passengerHolder = View.inflate(context, R.layout.passenger_item_unpaid, null);
                setupUnpaidPassenger(passengerHolder, unpaidPassengers.get(i), items.get(position).getOid());
                holder.unpaidPassengers.addView(passengerHolder);
            }
        }
    }

    /**
     * Fills one avatar view. Its elevation comes from the item, so overlapping avatars stack in
     * the order set up in prepareUIForPaidJourney.
     */
    private void setupPassenger(View p, int leftPassengers, JourneyHistoryPassengerItem pi) {
        final CircleImageView passengerImage = p.findViewById(R.id.passenger_photo);
        final ImageView driverIndicator = p.findViewById(R.id.driver_indicator);

        ConstraintLayout holder = p.findViewById(R.id.passenger_holder);
        holder.setElevation(pi.getElevation());

        //Counter item, used when there are more than three passengers
        if (pi.getPassengerID() == -1) {

            Bitmap bitmapToLoad = Utils.generateJourneyHistoryBitmap(context, leftPassengers);
            passengerImage.setImageBitmap(bitmapToLoad);
        } else {
            loadPicture(String.valueOf(pi.getPassengerID()), pi.getSignatureVersion(), passengerImage);
        }

        if (pi.isDriver()) {
            driverIndicator.setVisibility(View.VISIBLE);
        } else {
            driverIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Here isDriver means the row stands for a driver the viewer owes, so the button reads pay.
     * Other rows read request_payment. The tag strings record which of the two the button is.
     */
    private void setupUnpaidPassenger(View p, JourneyHistoryUnpaidPassengerItem pi, int oid) {
        final CircleImageView passengerImage = p.findViewById(R.id.unpaid_passenger_photo);

        loadPicture(String.valueOf(pi.getPassengerID()), pi.getSignatureVersion(), passengerImage);

        KintoButtonTertiary paymentButton = p.findViewById(R.id.unpaid_passenger_button);
        if (pi.isDriver()) {
            paymentButton.setText(context.getString(R.string.pay));
            paymentButton.setTag("pay");
        } else {
            paymentButton.setText(context.getString(R.string.request_payment));
            paymentButton.setTag("request_payment");

            //show the payment request confirmation dialog on click
            paymentButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
                // The first {USERNAME} placeholder in the notice text, and any others, is replaced
                // with the passenger's name before the confirmation sheet is built.
                String subtitleText = context.getString(R.string.user_will_receive_notif).replace("{USERNAME}", pi.getName());
                KintoNotificationBottomSheetDialog dialog = new KintoNotificationBottomSheetDialog.KintoNotificationBottomSheetDialogBuilder(context)
                        .setTitle(context.getString(R.string.payment_request_sent))
                        .setSubtitle(subtitleText)
                        .setActionFirstButton(context.getString(R.string.ok), "vodacom_payment-request-sent-OK", true, () -> {
                        }).create();
                dialog.show();
            }));
        }

        TextView passengerName = p.findViewById(R.id.unpaid_passenger_name);
        passengerName.setText(pi.getName());

        TextView passengerCost = p.findViewById(R.id.unpaid_passenger_cost);
        // parseDouble throws on a contribution that is not numeric; the amount is formatted for
        // the journey's organisation id.
        String correctCurrencyAmount = InternationalisationHelper.formatCurrencyForOrganisation(Double.parseDouble(pi.getContribution()), oid);
        passengerCost.setText(correctCurrencyAmount);
    }

    /**
     * Builds the thumbnail URL from the server base and the user id, and passes the long value
     * along to GlideHelper together with the image view.
     */
    private void loadPicture(String id, long timestamp, final CircleImageView passengerImage) {
        String ImageURL = StaticConstants.getServer(context) + "/api/user/" + id + "?file=PROFILEPIC_THUMB128";
        GlideHelper.cacheOrLoadProfilePicture(context, passengerImage, ImageURL, timestamp);
    }

    /**
     * Today gives today's label, a space and the date. Yesterday gives yesterday's label, " - "
     * and the date formatted with the last flag set to true. Any other day gives the date alone.
     */
    private String formatDateTime(String srcDate) {
        if (InternationalisationHelper.isToday(srcDate)) {
            return context.getString(R.string.cs_today) + " "
                    + InternationalisationHelper.formatDateWithYear(context, srcDate, true, false, false);
        } else if (InternationalisationHelper.wasYesterday(srcDate)) {
            return context.getString(R.string.message_yesterday) + " - "
                    + InternationalisationHelper.formatDateWithYear(context, srcDate, true, false, true);
        } else {
            return InternationalisationHelper.formatDateWithYear(context, srcDate, true, false, false);
        }
    }

    /**
     * Produces the date, a comma and a space, then the time from formatTimeHHMM; the caller turns
     * it to upper case.
     */
    private String formatDateTimeUnpaid(String date, String time) {
        String formattedDate = InternationalisationHelper.formatDateWithYear(context, date, true, true, false);
        formattedDate += ", " + InternationalisationHelper.formatTimeHHMM(time, 3);
        return formattedDate;
    }

    /**
     * Until this is called, taps on paid rows do nothing.
     */
    public void setCustomOnItemClickListener(CustomOnItemClickListener customOnItemClickListener) {
        this.customOnItemClickListener = customOnItemClickListener;
    }

    /**
     * Receives the whole JourneysItem of the tapped paid row.
     */
    public interface CustomOnItemClickListener {
        void onItemClick(JourneysItem item);
    }
}
