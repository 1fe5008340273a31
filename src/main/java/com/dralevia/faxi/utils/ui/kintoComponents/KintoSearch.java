/*
 * A search box built from an inflated layout around one edit text that passes typing and search
 * submits to one optional listener. Every text edit, including one made by setQuery, reaches
 * onQueryTextChange after the text changes. The keyboard's search action, or setQuery with submit
 * true, closes the keyboard and calls onQueryTextSubmit. An optional hint is read from the
 * KintoSearch styleable attributes at inflation.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;

/**
 * KintoSearch custom view
 */
public class KintoSearch extends ConstraintLayout {

    private AppCompatEditText kSearchView;
    private OnQueryTextListener onQueryTextListener;

    public interface OnQueryTextListener {
        void onQueryTextSubmit(String query);
        void onQueryTextChange(String newText);
    }

    public KintoSearch(Context context) {
        super(context);
        init(context, null);
    }

    public KintoSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KintoSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.kinto_search_layout, this);
        kSearchView = findViewById(R.id.kinto_search_view);
        if (kSearchView != null) {
            // Only the IME search action is consumed. Returning false for other actions lets
            // default handling such as moving focus go ahead.
            kSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        submit(getQuery());
                        return true;
                    }
                    return false;
                }
            });
            kSearchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Forwarded after the editable is updated, so the listener sees the whole new
                    // text.
                    textChanged(s);
                }
            });
        }
        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    /**
     * The first attribute of the KintoSearch styleable becomes the hint. The TypedArray is
     * recycled in finally even if reading fails.
     */
    private void readAttrs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.KintoSearch, 0, 0);
        try {
            String hint = ta.getString(0);
            if (hint != null && kSearchView != null) {
                kSearchView.setHint(hint);
            }
        } finally {
            ta.recycle();
        }
    }

    /**
     * The keyboard closes only when a listener exists; without a listener a submit does nothing.
     */
    private void submit(String query) {
        if (onQueryTextListener != null) {
            closeTheKeyboard();
            onQueryTextListener.onQueryTextSubmit(query);
        }
    }

    private void textChanged(Editable editable) {
        if (onQueryTextListener != null) {
            if (editable != null) {
                onQueryTextListener.onQueryTextChange(editable.toString());
            } else {
                onQueryTextListener.onQueryTextChange("");
            }
        }
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    /**
     * setText fires the TextWatcher, so the listener gets onQueryTextChange before the optional
     * submit.
     */
    public void setQuery(String query, boolean submit) {
        kSearchView.setText(query);
        if (submit) {
            submit(query);
        }
    }

    /**
     * Never returns null: a missing editable gives an empty string.
     */
    public String getQuery() {
        if (kSearchView.getText() != null) {
            return kSearchView.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Focus is requested first because showSoftInput acts on the view given, which should hold
     * focus.
     */
    public void onActionViewExpanded() {
        kSearchView.requestFocus();
        showKeyboard();
    }

    public void onActionViewCollapsed() {
        closeTheKeyboard();
    }

    private void closeTheKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(kSearchView.getApplicationWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.showSoftInput(kSearchView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Clears focus on both this layout and the inner edit text, the child that
     * onActionViewExpanded focuses.
     */
    @Override
    public void clearFocus() {
        super.clearFocus();
        kSearchView.clearFocus();
    }
}
