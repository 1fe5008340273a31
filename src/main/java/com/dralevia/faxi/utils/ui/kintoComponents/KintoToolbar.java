/*
 * A custom app bar that inflates a layout with an androidx Toolbar, a title, an optional
 * right-hand text, two optional right-hand icons and a separator. These are configured first from
 * XML attributes and then through public setters, all of which except hideBackButton null-check
 * their target view. The navigation button defaults to calling onBackPressed on the hosting
 * activity, and callers can replace that handler or hide the button. On each size change the view
 * installs a rectangular outline of its own size, which the framework uses for clipping and
 * elevation shadows.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dralevia.faxi.R;

public class KintoToolbar extends FrameLayout {

    private Context mContext;

    private Toolbar toolbar;
    private KintoSeparator separator;
    private TextView title;
    private TextView rightText;
    private ImageView rightIcon;
    private ImageView rightIcon2;

    /**
     * There is no code-only constructor, so instances come from XML inflation or an explicit
     * AttributeSet.
     */
    public KintoToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI(attrs);
    }

    public KintoToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initUI(attrs);
    }

    private void initUI(AttributeSet attrs) {
        inflate(mContext, R.layout.kinto_toolbar, this);

        toolbar = findViewById(R.id.kinto_toolbar);
        title = findViewById(R.id.kinto_toolbar_title);
        rightIcon = findViewById(R.id.kinto_toolbar_right_icon);
        rightIcon2 = findViewById(R.id.kinto_toolbar_right_icon2);
        rightText = findViewById(R.id.kinto_toolbar_right_text);
        separator = findViewById(R.id.kinto_toolbar_separator);

        if (attrs != null) readAttrs(attrs);

        // Installed after the attributes are read; it only sets the click handler and leaves the
        // navigation icon chosen there untouched.
        setDefaultToolbarNavigationClickListener();
    }

    private void readAttrs(AttributeSet attrs) {
        // Transparent doubles as the no-tint marker: a tint equal to it, including an explicitly
        // transparent tint, is not applied.
        int defaultColor = ContextCompat.getColor(mContext, android.R.color.transparent);

        // Indices into R.styleable.KintoToolbar
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.KintoToolbar, 0, 0);
        try {
            String titleText = typedArray.getString(9);
            String rightTextString = typedArray.getString(5);

            // By default the back button is shown, the close icon is off and the separator is
            // shown.
            boolean backButtonEnabled = typedArray.getBoolean(6, true);
            boolean backButtonIsClose = typedArray.getBoolean(7, false);
            boolean separatorEnabled = typedArray.getBoolean(8, true);

            Drawable firstIconDrawable = typedArray.getDrawable(1);
            Drawable secondIconDrawable = typedArray.getDrawable(2);

            int firstIconTintColor = typedArray.getColor(4, defaultColor);
            int secondIconTintColor = typedArray.getColor(3, defaultColor);

            if (titleText != null) title.setText(titleText);
            if (!backButtonEnabled) toolbar.setNavigationIcon(null);
            // Checked after the back-button flag, so when both the back-button-off flag and the
            // close flag are set, the close icon is shown.
            if (backButtonIsClose) toolbar.setNavigationIcon(R.drawable.ic_toolbar_close);
            // A missing or empty right text does not make the view visible, so it keeps the
            // visibility set in the layout.
            if (rightTextString != null && !rightTextString.equals("")) {
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(rightTextString);
            }
            if (!separatorEnabled) separator.setVisibility(View.GONE);
            if (firstIconDrawable != null) {
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageDrawable(firstIconDrawable);
            }
            if (secondIconDrawable != null) {
                rightIcon2.setVisibility(View.VISIBLE);
                rightIcon2.setImageDrawable(secondIconDrawable);
            }

            // setColorFilter tints the whole icon with the given colour.
            if (firstIconTintColor != defaultColor) rightIcon.setColorFilter(firstIconTintColor);
            if (secondIconTintColor != defaultColor) rightIcon2.setColorFilter(secondIconTintColor);

        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Non-empty text shows the view, resets its colour to N1 and drops any click listener, so
     * callers must set a colour or listener after this call; null or empty text hides the view.
     */
    public void setRightText(String value) {
        if (rightText != null) {
            if (value != null && !value.equals("")) {
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(value);
                setRightTextColor(getResources().getColor(R.color.N1));
                removeRightTextClickListener();
            } else {
                rightText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike the String overload, this keeps the current colour and listener and shows the view
     * for any resource id.
     */
    public void setRightText(int id) {
        if (rightText != null) {
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(id);
        }
    }

    public void setRightTextColor(int color) {
        if (rightText != null) rightText.setTextColor(color);
    }

    public void setRightTextClickListener(OnClickListener onClickListener) {
        if (rightText != null) rightText.setOnClickListener(onClickListener);
    }

    public void removeRightTextClickListener() {
        if (rightText != null) rightText.setOnClickListener(null);
    }

    public void setTitle(String title) {
        if (this.title != null) this.title.setText(title);
    }

    public void setTitle(int titleID) {
        if (this.title != null) this.title.setText(titleID);
    }

    public void setTitleClickListener(OnClickListener onClickListener) {
        if (this.title != null) this.title.setOnClickListener(onClickListener);
    }

    /**
     * A resource id of 0 is ignored and the current image is kept; visibility is not changed here,
     * so setRightIconVisibility is needed to show the icon.
     */
    public void setRightIcon(int iconID) {
        if (rightIcon != null && iconID != 0) {
            rightIcon.setImageResource(iconID);
        }
    }

    public void setRightIconClickListener(OnClickListener onClickListener) {
        if (rightIcon != null) rightIcon.setOnClickListener(onClickListener);
    }

    public void setRightIconVisibility(int visibility) {
        if (rightIcon != null) rightIcon.setVisibility(visibility);
    }

    public void setRightIcon2(int iconID) {
        if (rightIcon2 != null && iconID != 0) {
            rightIcon2.setImageResource(iconID);
        }
    }

    public void setRightIcon2ClickListener(OnClickListener onClickListener) {
        if (rightIcon2 != null) rightIcon2.setOnClickListener(onClickListener);
    }

    public void setRightIcon2Visibility(int visibility) {
        if (rightIcon2 != null) rightIcon2.setVisibility(visibility);
    }

    private void setDefaultToolbarNavigationClickListener() {
        // The view's context must be an AppCompatActivity, because any other context makes this
        // cast throw during construction.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        if (toolbar != null && activity != null) {
            toolbar.setNavigationOnClickListener(view -> activity.onBackPressed());
        }
    }

    public void setToolbarNavigationClickListener(OnClickListener onClickListener) {
        if (toolbar != null) toolbar.setNavigationOnClickListener(onClickListener);
    }

    /**
     * Removes only the icon; the navigation click listener stays attached.
     */
    public void hideBackButton() {
        toolbar.setNavigationIcon(null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new provider holding the current size is created on each change, because the provider
        // keeps its own copy of the width and height.
        setOutlineProvider(new CustomOutline(w, h));
    }

    private class CustomOutline extends ViewOutlineProvider {

        int width, height;

        CustomOutline(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // The outline covers the whole view, starting at its top-left corner.
            outline.setRect(0, 0, width, height);
        }
    }
}
