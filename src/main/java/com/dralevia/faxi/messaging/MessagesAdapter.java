package com.dralevia.faxi.messaging;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ConversationsHolder;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Backs the conversation list. It keeps its own list and copies incoming conversations into it, so
 * callers can reuse the lists they pass in.
 */
class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {

    class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView time;
        TextView text;
        CircleImageView userpic;
        AppCompatTextView badge;
        TextView inactiveLabel;
        ConstraintLayout msgConversationHolder;
        ConstraintLayout msgCellParent;

        MessageViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.msg_user);
            time = v.findViewById(R.id.msg_time);
            text = v.findViewById(R.id.msg_text);
            inactiveLabel = v.findViewById(R.id.msg_inactive);
            badge = v.findViewById(R.id.msg_badge);
            userpic = v.findViewById(R.id.msg_userpic);
            msgCellParent = v.findViewById(R.id.msg_cell_parent);
            msgConversationHolder = v.findViewById(R.id.msg_conversation_holder);
            // The row is looked up by adapter position at click time, not when the holder was
            // built, so a reused holder opens the conversation it currently shows.
            msgConversationHolder.setOnClickListener(new TrackedViewOnClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                conversationAdapterInterface.onConversationClick(items.get(getAdapterPosition()));
            }));

        }
    }

    interface ConversationAdapterInterface{
        void onConversationClick(ConversationsHolder.Conversation conversation);
    }

    private ArrayList<ConversationsHolder.Conversation> items = new ArrayList<>();
    private Context context;
    private ConversationAdapterInterface conversationAdapterInterface;

    MessagesAdapter(Context context, ConversationAdapterInterface conversationAdapterInterface){
        this.context = context;
        this.conversationAdapterInterface = conversationAdapterInterface;
    }

    /**
     * Without loadMore the list is replaced, as on a refresh. With loadMore the page is appended
     * for pagination. Either way every row is redrawn.
     */
    public void setData(ArrayList<ConversationsHolder.Conversation> items, boolean loadMore) {
        if (!loadMore){
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.msg_message_item, parent, false);
        return new MessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        final int index = position;
        // Unread rows are bold. The else branch must reset to normal because recycled holders keep
        // the last typeface they were given.
        if (items.get(index).getMessage_unread_count() > 0) {
            holder.text.setTypeface(null, Typeface.BOLD);
            holder.name.setTypeface(null, Typeface.BOLD);
        } else {
            holder.text.setTypeface(null, Typeface.NORMAL);
            holder.name.setTypeface(null, Typeface.NORMAL);
        }
        holder.name.setText(getConversationDisplayName(items.get(index)));
        holder.time.setText(formatDateTime(items.get(index).getMessage_ts()));
        holder.text.setText(items.get(index).getMessage_text());
        // The deleted timestamp can arrive as the literal string "null". That value counts as not
        // deleted, just like an actual null.
        boolean isUserDeleted = (items.get(index).getUser_deleted_ts() != null && !items.get(index).getUser_deleted_ts().equals("null"));
        if (isUserDeleted) {
            holder.inactiveLabel.setVisibility(View.VISIBLE);
            holder.msgCellParent.setBackgroundResource(R.color.N9);
        } else {
            holder.inactiveLabel.setVisibility(View.GONE);
            holder.msgCellParent.setBackgroundResource(R.color.N10);
        }

        // The badge shows the exact unread count and is hidden at zero. Both branches set
        // visibility because holders are reused.
        if (items.get(index).getMessage_unread_count() > 0) {
            holder.badge.setText(String.valueOf(items.get(index).getMessage_unread_count()));
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        // For example, user id 42 gives server + "/api/user/42?file=PROFILEPIC".
        String url = StaticConstants.getServer(context) + "/api/user/" + items.get(index).getUser_id() + "?file=PROFILEPIC";
        GlideHelper.loadProfilePicture(context, holder.userpic, url);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The login is the default. The full name replaces it only if an organisation is selected, it
     * allows full names, and both first and last name are non-empty. Otherwise the login is kept
     * even when one of the two is present.
     */
    private String getConversationDisplayName(ConversationsHolder.Conversation conversation) {
        String name = conversation.getUser_login();
        Organisation org = UserHelper.getSelectedOrganisation();
        if (org != null && Utils.showFullName(org.getId())) {
            if (conversation.getUser_firstname() != null && !conversation.getUser_firstname().equals("")) {
                if (conversation.getUser_lastname() != null && !conversation.getUser_lastname().equals("")) {
                    name = conversation.getUser_firstname() + " " + conversation.getUser_lastname();
                }
            }
        }
        return name;
    }

    /**
     * The UTC timestamp is converted to local time first, so the today and yesterday checks use
     * the local calendar day. Today uses LONG/SHORT styles, yesterday puts the localized label
     * before the same text, and anything older shows a date without the year.
     */
    private String formatDateTime(String date) {
        String formattedDate = Utils.convertUTCToLocalTimeWithDaylightSaving(date);
        if (InternationalisationHelper.isToday(formattedDate)) {
            return InternationalisationHelper.formatDate(formattedDate, SimpleDateFormat.LONG, SimpleDateFormat.SHORT);
        }
        if (InternationalisationHelper.wasYesterday(formattedDate)) {
            String fmtMsgDate = context.getString(R.string.message_yesterday);
            String msgTime = InternationalisationHelper.formatDate(formattedDate, SimpleDateFormat.LONG, SimpleDateFormat.SHORT);
            formattedDate = fmtMsgDate + ", " + msgTime;
            return formattedDate;
        }
        formattedDate = InternationalisationHelper.formatDateNoYear(context, formattedDate, true, false);
        return formattedDate;
    }
}
