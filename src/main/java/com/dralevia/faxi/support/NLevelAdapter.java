/*
 * Exposes a flat list of tree items to a ListView and hides the descendants of collapsed items.
 * The constructor computes the visible subset once. Later refreshes recompute it on a background
 * task and swap it in on the UI thread. The order of the source list and each item's parent link
 * decide which rows appear and where.
 */
package com.dralevia.faxi.support;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter can work with multi-level lists.
 * Only items whose ancestors are all expanded are shown;
 * call toggle(position) and then getFilter().filter() to refresh.
 */

public class NLevelAdapter extends BaseAdapter {

    /**
     * Full tree in display order. Children appear after their parent only if they were added that
     * way, because filtering keeps this order.
     */
    private List<NLevelItem> list;
    /**
     * Visible subset. Every position passed to getCount, getItem, getView and toggle indexes into
     * this list, not the full one.
     */
    private List<NLevelListItem> filtered;

    private void setFiltered(ArrayList<NLevelListItem> filtered) {
        this.filtered = filtered;
    }

    public NLevelAdapter(List<NLevelItem> list) {
        this.list = list;
        this.filtered = filterItems();
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public NLevelListItem getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView();
    }

    public NLevelFilter getFilter() {
        return new NLevelFilter();
    }

    /**
     * Climbs each item's ancestor chain. Breaking on the first collapsed ancestor leaves parent
     * non-null, so the item is kept only when the loop runs past the root. For example, an answer
     * under a question under a header shows only if both the question and the header are expanded.
     */
    private List<NLevelListItem> filterItems() {
        List<NLevelListItem> newFiltered = new ArrayList<>();
        for (NLevelListItem item : list) {
            NLevelListItem parent = item.getParent();
            if (parent == null) {
                newFiltered.add(item);
            } else {
                parent = item;
                while ((parent = parent.getParent()) != null) {
                    if (!parent.isExpanded()) {
                        break;
                    }
                }
                if (parent == null) {
                    newFiltered.add(item);
                }
            }
        }
        return newFiltered;
    }

    /**
     * Only flips the item's state. The rows stay unchanged until getFilter().filter() runs.
     */
    public void toggle(int position) {
        filtered.get(position).toggle();
    }

    class NLevelFilter {

        /**
         * A new task starts on each call. onPostExecute runs on the main thread, so the list swap
         * and notifyDataSetChanged happen there.
         */
        public void filter() {
            (new AsyncFilter()).execute();
        }

        class AsyncFilter extends AsyncTask<Void, Void, ArrayList<NLevelListItem>> {

            @Override
            protected ArrayList<NLevelListItem> doInBackground(Void... params) {
                return (ArrayList) filterItems();
            }

            @Override
            protected void onPostExecute(ArrayList<NLevelListItem> list) {
                setFiltered(list);
                NLevelAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
