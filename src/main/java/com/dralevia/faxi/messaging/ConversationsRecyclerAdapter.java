/*
 * Binds ConversationItems to rows whose layout holds both a received and a sent bubble, showing
 * one and hiding the other by item type. It works directly on the list given to its constructor,
 * so callers change that list and then call a notify method. Each item's showTs flag stores
 * whether its timestamp is visible; binding reads the flag and tapping a bubble toggles both the
 * view and the flag, so recycled rows keep the right state.
 */
package com.dralevia.faxi.messaging;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import java.util.ArrayList;

class ConversationsRecyclerAdapter extends RecyclerView.Adapter<ConversationsRecyclerAdapter.ConversationViewHolder> {

    /**
     * The empty list is replaced by the constructor's argument.
     */
    private ArrayList<ConversationItem> items = new ArrayList<>();

    ConversationsRecyclerAdapter(ArrayList<ConversationItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ConversationViewHolder(LayoutInflater.from (parent.getContext()).inflate(R.layout.msg_conversation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        // Rows are picked by the position argument, not by the holder's adapter position.
        int pos = position;

        // Type 0 is drawn as received; any other type is drawn as sent.
        if (items.get (pos).getType() == ConversationItem.TYPE_RECEIVED) {
            holder.populateForReceivedMsg(items.get(pos),pos);
        } else {
            holder.populateForSentMsg(items.get(pos),pos);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Out-of-range positions are ignored, for example -1 when the list has one item; callers must
     * notify the adapter to redraw.
     */
    void showTs(int position, boolean show){
        if(position>=0 && position<items.size())
            items.get(position).setShowTs(show);
    }


    class ConversationViewHolder extends RecyclerView.ViewHolder {

        private TextView msgReceived;
        private TextView msgReceivedTs;
        private TextView msgSent;
        private TextView msgSentTs;

        ConversationViewHolder(View itemView) {
            super(itemView);

            msgReceived = itemView.findViewById(R.id.msg_received);
            msgReceivedTs = itemView.findViewById(R.id.msg_ts_received);
            msgSent = itemView.findViewById(R.id.msg_sent);
            msgSentTs = itemView.findViewById(R.id.msg_ts_sent);

            msgReceived.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // A row that is no longer bound reports NO_POSITION (-1), and the early return keeps
            // items.get from being called with it.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (msgReceivedTs.getVisibility() == View.VISIBLE) {
                msgReceivedTs.setVisibility(View.GONE);
                // The flag is stored on the item so that a rebind of this row keeps the same
                // timestamp state.
                items.get(getAdapterPosition()).setShowTs(false);
            } else {
                msgReceivedTs.setVisibility(View.VISIBLE);
                items.get(getAdapterPosition()).setShowTs(true);
            }
            }));

            msgSent.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (msgSentTs.getVisibility() == View.VISIBLE) {
                    msgSentTs.setVisibility(View.GONE);
                    items.get(getAdapterPosition()).setShowTs(false);
                } else {
                    msgSentTs.setVisibility(View.VISIBLE);
                    items.get(getAdapterPosition()).setShowTs(true);
                }
            }));
        }


        void populateForReceivedMsg(ConversationItem conversationItem,int position) {
            msgReceived.setVisibility(View.VISIBLE);
            msgSent.setVisibility(View.GONE);
            // The sent timestamp is hidden too, because a recycled holder may have shown it for a
            // sent message.
            msgSentTs.setVisibility(View.GONE);

            msgReceived.setText(conversationItem.getText());
            msgReceivedTs.setText(conversationItem.getTime());
            // Visibility is set in both branches, so a recycled view never keeps the previous
            // row's timestamp state.
            if(items.get(position).getShowTs())
                msgReceivedTs.setVisibility(View.VISIBLE);
            else
                msgReceivedTs.setVisibility(View.GONE);

        }

        void populateForSentMsg (ConversationItem conversationItem, int position) {
            msgSent.setVisibility(View.VISIBLE);
            msgReceived.setVisibility(View.GONE);
            msgReceivedTs.setVisibility(View.GONE);

            msgSent.setText(conversationItem.getText());
            msgSentTs.setText(conversationItem.getTime());

            // Same reset as for received messages, driven by the item's stored flag.
            if(items.get(position).getShowTs())
                msgSentTs.setVisibility(View.VISIBLE);
            else
                msgSentTs.setVisibility(View.GONE);
        }
    }
}
