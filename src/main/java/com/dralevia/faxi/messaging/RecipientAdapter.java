/*
 * Shows the chosen message recipients as rows, each with a name and a remove button, working
 * directly on the list passed to the constructor. getView fills each row's name from the item's
 * user name. It also wires the row's button to deleteRecipient for that position, which shortens
 * the list and calls notifyDataSetChanged so the list view redraws.
 */
package com.dralevia.faxi.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import java.util.ArrayList;

class RecipientAdapter extends BaseAdapter {

    // private array of recipients displayed on the screen
    private ArrayList<MessageSearchItem> items;

    private Context context; // context in adapter

    public RecipientAdapter(Context context, ArrayList<MessageSearchItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports ID 0, so row IDs cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // initialize view
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.msg_recipient_item, null);
        }

        // Recycled rows still carry their old click listener, so the listener is set again on
        // every call with the current position; otherwise a reused row would remove the item it
        // showed earlier.
        TextView recipientName = convertView.findViewById(R.id.recipient_name);

        // remove the recipient from the list on click
        ((ImageButton) convertView
                .findViewById(R.id.remove_recipient))
                .setOnClickListener(new TrackedViewOnClickListener(view -> deleteRecipient(position)));

        recipientName.setText(items.get(position).getUserName());

        return convertView;
    }

    // method for recipient removal
    private void deleteRecipient(int id) {
        // Removing by index shifts later items down by one: removing index 1 from three items
        // moves the old index 2 to index 1. notifyDataSetChanged rebinds the rows so each button
        // gets its new position.
        items.remove(id);
        notifyDataSetChanged();
    }
}
