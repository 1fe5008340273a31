/*
 * Builds and shows a bottom panel of three radio options in its constructor. dialogType picks
 * whether they are labelled as filters or as search fields. A click reports the option index to
 * OnActionListener and then closes the dialog. mDialog gets this object as its OnDismissListener;
 * onDismiss hides the panel, starts the slide-down animation and posts the dialog's dismiss 300 ms
 * later. The panel field is assigned last in the constructor, so onDismiss relies on construction
 * having finished.
 */
package com.dralevia.faxi.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.FaxiAnimationUtils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

/**
 * Bottom panel for the community search: dialog type 0 picks the filter (0 all, 1 school, 2 work
 * and other), type 1 the search field (0 name, 1 postcode, 2 domain). The current choice is
 * checked. The dialog shows itself on construction and closes after a pick.
 */
public class FindCommunityFilterDialog implements mDialog.OnDismissListener {

    /**
     * Any dialogType other than 0 is treated as the search dialog, for both the labels and the
     * callbacks that fire.
     */
    private static final int TYPE_FILTER = 0;

    private final Context context;
    private final mDialog dialog;
    private final LinearLayout panel;
    private final OnActionListener listener;
    private final int dialogType;

    public interface OnActionListener {
        void onFilterAll();

        void onFilterSchool();

        void onFilterOther();

        void onSearchName();

        void onSearchPostcode();

        void onSearchDomain();
    }

    /**
     * The context must implement OnActionListener.
     */
    public FindCommunityFilterDialog(Context context, int dialogType, int selectedFilter, int selectedSearch) {
        // The cast throws ClassCastException at construction if the context does not implement
        // OnActionListener.
        this(context, dialogType, selectedFilter, selectedSearch, (OnActionListener) context);
    }

    public FindCommunityFilterDialog(Context context, int dialogType, int selectedFilter, int selectedSearch, OnActionListener listener) {
        this.context = context;
        this.dialogType = dialogType;
        this.listener = listener;

        dialog = new mDialog(this, context, R.style.Theme_Design);
        dialog.setContentView(R.layout.dialog_find_community_filter);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        // Tapping the background calls the same dismiss as a pick does, so it also goes through
        // onDismiss.
        dialog.findViewById(R.id.fcf_background).setOnClickListener(v -> dialog.dismiss());

        TextView title = dialog.findViewById(R.id.fcf_title);
        RadioButton[] options = {
                dialog.findViewById(R.id.fcf_option_first),
                dialog.findViewById(R.id.fcf_option_second),
                dialog.findViewById(R.id.fcf_option_third)
        };
        int selected;
        if (dialogType == TYPE_FILTER) {
            title.setText(R.string.filters);
            options[0].setText(R.string.joinGroup_search_filter_all);
            options[1].setText(R.string.fcf_filter_school);
            options[2].setText(R.string.fcf_filter_other);
            selected = selectedFilter;
        } else {
            title.setText(R.string.fcf_search_title);
            options[0].setText(R.string.fcf_search_name);
            options[1].setText(R.string.fcf_search_postcode);
            options[2].setText(R.string.fcf_search_domain);
            selected = selectedSearch;
        }
        for (int i = 0; i < options.length; i++) {
            // Only the option whose index equals the selected value is checked; a selected value
            // outside 0 to 2 leaves all three unchecked.
            options[i].setChecked(i == selected);
            final int option = i;
            // The tag names the option by dialog kind and index, for example
            // find_community_search_1 for the postcode option of the search dialog.
            options[i].setTag((dialogType == TYPE_FILTER ? "find_community_filter_" : "find_community_search_") + i);
            options[i].setOnClickListener(new TrackedViewOnClickListener(v -> onOptionSelected(option)));
        }

        panel = dialog.findViewById(R.id.fcf_panel);
        panel.startAnimation(FaxiAnimationUtils.slideUp(context));
    }

    private void onOptionSelected(int option) {
        if (listener != null) {
            if (dialogType == TYPE_FILTER) {
                // Indexes 0 and 1 map to fixed callbacks and every other index falls to the third,
                // so option 2 gives onFilterOther or onSearchDomain.
                if (option == 0) listener.onFilterAll();
                else if (option == 1) listener.onFilterSchool();
                else listener.onFilterOther();
            } else {
                if (option == 0) listener.onSearchName();
                else if (option == 1) listener.onSearchPostcode();
                else listener.onSearchDomain();
            }
        }
        // Dismisses even when no listener is set, so a pick always closes the panel.
        dialog.dismiss();
    }

    /**
     * Every close (pick, back, tap outside) arrives here first: the panel slides down and then the
     * dialog really closes.
     */
    @Override
    public void onDismiss() {
        panel.setVisibility(View.GONE);
        panel.startAnimation(FaxiAnimationUtils.slideDown(context));
        // The 300 ms delay gives the slide-down animation time to play before the window goes; new
        // Handler() posts to the looper of the calling thread.
        new Handler().postDelayed(dialog::dismiss, 300);
    }
}
