/*
 * Holds a list of discovered users, each built from a ProximityObject, and binds each one to a
 * circular photo, a name and a contribution label. addDiscoveredUser looks up the Recipient,
 * builds a profile-picture URL and appends an entry. Other methods find entries by ProximityObject
 * id to refresh, remove or tap them. Selection state lives on each DiscoveredUser and is restored
 * by the holder on every bind. A tap selects a driver only while haveDriver is false and no entry
 * is already selected, and the INearbyPeopleAdapter callback hears about additions and accepted
 * taps.
 */
package com.dralevia.faxi.utils.ui.circleRecycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.helpers.DiscoveredUser;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class NearbyPeopleAdapter extends RecyclerView.Adapter<NearbyPeopleAdapter.DiscoveredUserHolder> {

    private static final String TAG = "NearbyPeopleAdapter";
    private Context mContext;
    private INearbyPeopleAdapter iNearbyPeopleAdapter;
    /**
     * List order is adapter position order. addUser does not check ids; checkIfUserIsAlreadyAdded
     * is the id lookup available before adding.
     */
    private ArrayList<DiscoveredUser> discoveredUsers;

    /**
     * Read only by the tap handler to block selection; clearAll resets it to false.
     */
    private boolean haveDriver = false;

    public NearbyPeopleAdapter(Context c, INearbyPeopleAdapter iNearbyPeopleAdapter) {
        mContext = c;
        this.iNearbyPeopleAdapter = iNearbyPeopleAdapter;
        discoveredUsers = new ArrayList<>();
    }

    @Override
    public DiscoveredUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DiscoveredUserHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.discovered_person_layout, parent, false), mContext);
    }

    @Override
    public void onBindViewHolder(DiscoveredUserHolder holder, int position) {
        holder.bindPassenger(discoveredUsers.get(position));
    }

    @Override
    public int getItemCount() {
        return discoveredUsers.size();
    }

    /**
     * When no Recipient exists for the id, the method only logs, so no entry is added and no
     * callback fires. For id 42 the URL is the server base followed by
     * "/api/user/42?file=PROFILEPIC_THUMB128".
     */
    public void addDiscoveredUser(ProximityObject proximityObject, boolean isNearbyDriverObject) {

        Recipient passengerRecipient = UserHelper.getRecipient(proximityObject.getId());
        if (passengerRecipient != null) {
            String passengerUrlString = StaticConstants.getServer(mContext) + "/api/user/" + proximityObject.getId() +
                    "?file=PROFILEPIC_THUMB128";

            String opponentName = Utils.getName(passengerRecipient);
            // This timestamp travels with the URL to GlideHelper at bind time as the signature
            // version for the picture.
            long mSignatureVersion = passengerRecipient.getTspic();
            addUser(proximityObject, opponentName, passengerUrlString, mSignatureVersion, isNearbyDriverObject);
        } else {
            Logger.error("Recipient is null");
        }
    }

    private void addUser(ProximityObject proximityObject, String opponentName, String mUrlString, long mSignatureVersion, boolean isNearbyDriverObject) {
        discoveredUsers.add(new DiscoveredUser(proximityObject, opponentName, mUrlString, mSignatureVersion, isNearbyDriverObject));
        // The listener runs before the RecyclerView is notified, so during the callback
        // getItemCount already includes the new entry.
        if (iNearbyPeopleAdapter != null)
            iNearbyPeopleAdapter.onUserAdded();

        // New entries always go at the end. For example, the third user added is inserted at
        // position 2.
        notifyItemInserted(discoveredUsers.size() - 1);
    }

    /**
     * Clears the flag on every entry and then refreshes everything, so each bound holder runs
     * deselectPerson and stops its pulse animation. This also reopens tapping, since the tap
     * handler refuses while any entry is selected.
     */
    public void deselectUser() {
        for (DiscoveredUser user : discoveredUsers) {
            user.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void setUserHaveDriver(boolean haveDriver) {
        this.haveDriver = haveDriver;
    }

    /**
     * Also resets haveDriver, so after a clear a driver can be tapped again.
     */
    public void clearAll() {
        this.haveDriver = false;
        discoveredUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry with a matching id and returns 1, or returns -1 when none
     * matches. Both outcomes trigger a full refresh.
     */
    public int removeUser(int id) {
        int result = -1;
        Iterator<DiscoveredUser> iterator = discoveredUsers.iterator();
        while (iterator.hasNext()) {
            if (id == iterator.next().getProximityObject().getId()){
                result = 1;
                iterator.remove();
                break;
            }
        }
        notifyDataSetChanged();
        return result;
    }

    /**
     * Besides reporting a match, this swaps in the newer ProximityObject for that id. It does not
     * notify, so visible views show the new data only on their next bind.
     */
    public boolean checkIfUserIsAlreadyAdded(ProximityObject proximityObject) {
        boolean result = false;
        for (DiscoveredUser discoveredUser : discoveredUsers) {
            if (discoveredUser.getProximityObject().getId() == proximityObject.getId()) {
                discoveredUser.setProximityObject(proximityObject);
                result = true;
                Logger.error(TAG, "ProximityObject replaced, new values :  " + ProximityObject.generateAdvertisementData(discoveredUser.getProximityObject()));
                break;
            }
        }
        return result;
    }

    /**
     * No tap happens here. The entry is marked, and the full refresh makes bindPassenger consume
     * shouldInvokeTap and click the photo, with fromQrCode true reported to the listener. It
     * returns false with no refresh when the id is absent.
     */
    public boolean invokeTapOnUser(ProximityObject driverProximityObject) {
        boolean result = false;
        for (DiscoveredUser discoveredUser : discoveredUsers) {
            if (discoveredUser.getProximityObject().getId() == driverProximityObject.getId()) {
                discoveredUser.setFromQrCode(true);
                discoveredUser.setShouldInvokeTap(true);
                result = true;
                notifyDataSetChanged();
                break;
            }
        }
        return result;
    }

    class DiscoveredUserHolder extends RecyclerView.ViewHolder {
        private CircleImageView personPhoto;
        private CircleImageView personSelected;
        private TextView personName;
        private AppCompatTextView personContribution;

        /**
         * Controls the grow/shrink loop. Each animation checks it on finishing, so setting it
         * false ends the loop at the next boundary.
         */
        private boolean runAnimations = false;

        private DiscoveredUser discoveredUser;

        private DiscoveredUserHolder(View itemView, Context context) {
            super(itemView);
            // Writes the adapter's shared mContext field, because the holder is an inner class.
            mContext = context;
            personPhoto = (CircleImageView) itemView.findViewById(R.id.person_photo);
            personSelected = (CircleImageView) itemView.findViewById(R.id.person_selected);
            personName = (TextView) itemView.findViewById(R.id.person_name);
            personContribution = (AppCompatTextView) itemView.findViewById(R.id.person_contribution);

            // The handler reads the holder's discoveredUser at click time, so it acts on whichever
            // entry was bound most recently. Only drivers react, and only while a listener is set.
            // Once any entry is selected, every further tap is ignored until deselectUser or
            // clearAll.
            personPhoto.setOnClickListener(v -> {
                //only can tap driver
                if(discoveredUser.getProximityObject().isDriver() && iNearbyPeopleAdapter != null) {
                    boolean isAnyPassengerAlreadySelected = false;
                    for (DiscoveredUser discoveredUser : discoveredUsers) {
                        if (discoveredUser.isSelected()) {
                            isAnyPassengerAlreadySelected = true;
                            break;
                        }
                    }
                    if(!haveDriver && !isAnyPassengerAlreadySelected) {
                        selectPerson();
                        // Runs after selectPerson, so the isSelected value passed here is always
                        // true.
                        iNearbyPeopleAdapter.onUserTapped(discoveredUser.getProximityObject(), discoveredUser.isSelected(), discoveredUser.isFromQrCode());
                    }
                }
            });
        }

        /**
         * The order matters here. The contribution text is set first, then selectPerson overwrites
         * it with the joining text for selected entries. The driver branch restores it only for
         * unselected drivers, and non-drivers hide the label altogether.
         */
        private void bindPassenger(DiscoveredUser discoveredUser) {
            this.discoveredUser = discoveredUser;
            personName.setText(discoveredUser.getName());
            personContribution.setText(discoveredUser.getContributionFormatted());
            GlideHelper.cacheOrLoadProfilePictureForDiscoveredUser(mContext.getApplicationContext(), personPhoto, this.discoveredUser.getUrlString(), this.discoveredUser.getSignatureVersion());
            if(discoveredUser.isSelected()) {
                selectPerson();
            } else {
                deselectPerson();
            }

            if(discoveredUser.getProximityObject().isDriver()) {
                personContribution.setVisibility(View.VISIBLE);
                if (!discoveredUser.isSelected())
                    personContribution.setText(discoveredUser.getContributionFormatted());
            } else {
                personContribution.setVisibility(View.GONE);
            }

            // The flag is cleared before clicking so that a later rebind does not tap again. The
            // click still passes through the same driver, haveDriver and selection checks.
            if(discoveredUser.getShouldInvokeTap()) {
                discoveredUser.setShouldInvokeTap(false);
                personPhoto.callOnClick();
            }
        }

        /**
         * Updates both the model flag and the view, so the selection survives recycling and is
         * reapplied by bindPassenger.
         */
        public void selectPerson() {
            discoveredUser.setSelected(true);
            personSelected.setVisibility(View.VISIBLE);
            personPhoto.setBorderColor(ContextCompat.getColor(mContext, R.color.P2));
            personContribution.setText(R.string.joining);
            animateSelectedPerson();
        }

        public void deselectPerson() {
            // Set before clearAnimation so that any end callback fired by clearing does not start
            // the next half of the loop.
            runAnimations = false;
            personSelected.clearAnimation();
            personSelected.setVisibility(View.INVISIBLE);
            personContribution.setText(discoveredUser.getContributionFormatted());
        }

        /**
         * Builds two 500 ms scale animations between 0.8 and 1.0 around the view centre. Each one
         * starts the other when it ends, giving a one-second pulse that repeats while
         * runAnimations stays true.
         */
        private void animateSelectedPerson() {
            runAnimations = true;
            ScaleAnimation grow = new ScaleAnimation(
                    0.8f, 1.0f, 0.8f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            grow.setDuration(500);
            ScaleAnimation shrink = new ScaleAnimation(
                    1.0f, 0.8f, 1.0f, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            shrink.setDuration(500);
            grow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (runAnimations)
                        personSelected.startAnimation(shrink);
                    else
                        personSelected.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            shrink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (runAnimations)
                        personSelected.startAnimation(grow);
                    else
                        personSelected.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            personSelected.startAnimation(grow);
        }

    }

    /**
     * onUserAdded fires after each append and before the insert notification. onUserTapped fires
     * only for accepted driver taps, after selection.
     */
    public interface INearbyPeopleAdapter {
        void onUserAdded();
        void onUserTapped(ProximityObject proximityObject, boolean isSelected, boolean discoveredFromQRCode);
    }
}
