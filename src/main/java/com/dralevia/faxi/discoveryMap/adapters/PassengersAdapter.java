/*
 * Lists ride passengers in a RecyclerView, each row showing name, optional contribution, thumbnail
 * and a remove or driver icon. passengerItems is the list given to the constructor, changed in
 * place by addNewPassenger, removeUser and clearAll, each followed by a full refresh.
 * PassengerHolder is an inner class, so its bind and click code read the adapter's list, listener
 * and removePassengerEnabled flag directly. The remove click only reports IDs to the listener; the
 * click handler itself does not change the list.
 */
package com.dralevia.faxi.discoveryMap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.helpers.PassengerItem;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.StaticConstants;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class PassengersAdapter extends RecyclerView.Adapter<PassengersAdapter.PassengerHolder> {

    private ArrayList<PassengerItem> passengerItems;
    private Context mContext;
    /**
     * Starts false, which hides the remove icon on non-driver rows until
     * enableRemovePassenger(true) is called.
     */
    private boolean removePassengerEnabled = false;

    private PassengerClickListener passengerClickListener;

    public PassengersAdapter(ArrayList<PassengerItem> passengerItems, Context context) {
        this.passengerItems = passengerItems;
        this.mContext = context;
    }

    @Override
    public PassengerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.passenger_item, parent, false);
        return new PassengerHolder(v, mContext);
    }

    @Override
    public void onBindViewHolder(PassengerHolder holder, int position) {
        holder.bindPassenger(passengerItems.get(position));
    }

    @Override
    public int getItemCount() {
        return passengerItems.size();
    }

    /**
     * Dedups by passenger ID: an item whose ID is already present is dropped without a refresh, so
     * the existing entry's name and contribution stay.
     */
    public void addNewPassenger(PassengerItem item) {
        boolean userAlreadyAdded = false;

        for (PassengerItem i : passengerItems) {
            if (i.getPassengerID() == item.getPassengerID()) {
                userAlreadyAdded = true;
                break;
            }
        }
        if (!userAlreadyAdded) {
            passengerItems.add(item);
            notifyDataSetChanged();
        }
    }

    public void enableRemovePassenger(boolean removePassengerEnabled) {
        this.removePassengerEnabled = removePassengerEnabled;
        // A full rebind is needed because the flag is read only inside bindPassenger.
        notifyDataSetChanged();
    }

    class PassengerHolder extends RecyclerView.ViewHolder {

        CircleImageView passengerPhoto;
        ImageView removePassenger;
        TextView passengerName;
        TextView passengerContribution;
        Context mContext;

        private PassengerHolder(View itemView, Context context) {
            super(itemView);

            mContext = context;
            passengerPhoto = itemView.findViewById(R.id.passenger_photo);
            removePassenger = itemView.findViewById(R.id.passenger_remove);
            passengerName = itemView.findViewById(R.id.passenger_name);
            passengerContribution = itemView.findViewById(R.id.passenger_contribution);

            // The position is read at click time and NO_POSITION is skipped, so a row that is
            // being removed or not yet laid out reports nothing. The same handler serves driver
            // rows, so tapping the driver indicator also calls onRemoveUserClick.
            removePassenger.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (passengerClickListener != null && position != RecyclerView.NO_POSITION) {
                    passengerClickListener.onRemoveUserClick(passengerItems.get(position).getPassengerID(),
                            passengerItems.get(position).getPassengerJid(),
                            passengerItems.get(position).getPassengerTid());
                }
            });
        }

        private void bindPassenger(PassengerItem p) {
            passengerName.setText(p.getPassengerName());

            // The contribution shows only when non-null, non-empty and not exactly "0"; "12.5" is
            // parsed as a double and formatted for the selected organisation, while "0.0" is not
            // equal to "0" and is shown. A non-numeric string throws NumberFormatException.
            if (p.getPassengerContribution() != null && !p.getPassengerContribution().equals("")) {
                if (!p.getPassengerContribution().equals("0")) {
                    passengerContribution.setVisibility(View.VISIBLE);

                    String currency = InternationalisationHelper.formatCurrencyForOrganisation
                            (Double.parseDouble(p.getPassengerContribution()), UserHelper.getSelectedOrganisation().getId());

                    passengerContribution.setText(currency);
                } else {
                    passengerContribution.setVisibility(View.GONE);
                }
            } else {
                passengerContribution.setVisibility(View.GONE);
            }

            loadPicture(String.valueOf(p.getPassengerID()), p.getSignatureVersion());
            if (p.isDriver()) {
                removePassenger.setImageResource(R.drawable.ic_driver_indicator);
            } else {
                removePassenger.setImageResource(R.drawable.ic_passenger_remove);
            }

            // Driver rows always show their indicator; passenger rows show the remove icon only
            // while removal is enabled.
            if (!removePassengerEnabled && !p.isDriver()) {
                removePassenger.setVisibility(View.GONE);
            } else {
                removePassenger.setVisibility(View.VISIBLE);
            }
        }

        private void loadPicture(String memberId, long signatureVersion) {
            String picUrl = StaticConstants.getServer(mContext) + "/api/user/" + memberId + "?file=PROFILEPIC_THUMB128";
            GlideHelper.cacheOrLoadProfilePicture(mContext, passengerPhoto, picUrl, signatureVersion);

        }
    }

    public interface PassengerClickListener {

        void onRemoveUserClick(int id, int jid, int tid);
    }

    public void setPassengerClickListener(PassengerClickListener passengerClickListener) {
        this.passengerClickListener = passengerClickListener;
    }

    /**
     * Uses the same ID test as addNewPassenger, so callers can check for a passenger before adding
     * one.
     */
    public boolean checkIfPassengerIsAlreadyAdded(int id) {
        for (PassengerItem passengerItem : passengerItems) {
            if (passengerItem.getPassengerID() == id) {
                return true;
            }
        }

        return false;
    }

    public void clearAll() {
        passengerItems.clear();
        notifyDataSetChanged();
    }

    public interface IPassengerAdapter {

        void onUserRemoved();
    }

    /**
     * Removes only the first entry with that uid through the iterator, and calls onUserRemoved
     * only when one was found and the callback is non-null; the refresh runs either way.
     */
    public void removeUser(int uid, IPassengerAdapter iPassengerAdapter){
        Iterator<PassengerItem> iterator = passengerItems.iterator();
        while (iterator.hasNext()) {
            PassengerItem passengerItem = iterator.next();

            if (uid == passengerItem.getPassengerID()) {
                iterator.remove();

                if (iPassengerAdapter != null) {
                    iPassengerAdapter.onUserRemoved();
                }

                break;
            }
        }

        notifyDataSetChanged();
    }
}
