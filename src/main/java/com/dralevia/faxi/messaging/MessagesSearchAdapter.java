/*
 * Supplies recipient suggestions for an AutoCompleteTextView, with each row showing a
 * MessageSearchItem's user name. The filter matches typed text against a copy of the full list
 * taken at construction, then replaces the displayed entries with the matches. Because of this,
 * each new query searches every item rather than only the previous matches.
 */
package com.dralevia.faxi.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MessagesSearchAdapter extends ArrayAdapter {

    private Context context;
    private int resource;
    /**
     * items backs the rows and getItem, and publishResults rewrites the entries through the
     * superclass. tempItems keeps the full original set that the filter searches.
     */
    private List<MessageSearchItem> items, tempItems;

    public MessagesSearchAdapter(Context context, int resource, List<MessageSearchItem> items) {
        super(context, resource, 0, items);
        this.context = context;
        this.resource = resource;
        this.items = items;
        tempItems = new ArrayList<>(items);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            view = inflater.inflate(resource, parent, false);
        }
        MessageSearchItem item = items.get(position);
        // The name is set only when the row view itself is a TextView; other layouts keep their
        // inflated content.
        if (item != null && view instanceof TextView) {
            TextView txtV = (TextView) view;
            txtV.setText(item.getUserName());
        }
        return view;
    }

    @Override
    public MessageSearchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The chosen suggestion's user name is the text put into the field.
            return ((MessageSearchItem) resultValue).getUserName();
        }

        // constraint is the data user has entered in the AutoComplete Text view
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test: typing "an" finds both "Anna" and
            // "Dan". A null constraint gives empty results.
            if (constraint != null) {
                List<MessageSearchItem> suggestions = new ArrayList<>();
                for (MessageSearchItem item : tempItems) {
                    // Compare item in original data set with constraint
                    if (item.getUserName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<MessageSearchItem> tempValues = (ArrayList<MessageSearchItem>) results.values;
            // Only non-empty results replace the entries, so a query with no match leaves the
            // previous suggestions in place.
            if (results != null && results.count > 0) {
                MessagesSearchAdapter.this.clear();
                MessagesSearchAdapter.this.addAll(tempValues);
                MessagesSearchAdapter.this.notifyDataSetChanged();
            }
        }
    };
}
