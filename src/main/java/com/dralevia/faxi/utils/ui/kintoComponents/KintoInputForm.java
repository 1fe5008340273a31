package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dralevia.faxi.R;

/**
 * Wraps a Material TextInputLayout, its edit text and a separate helper TextView. Colours and the
 * background are kept in fields so setError can switch between error and normal styling and back.
 */
public class KintoInputForm extends ConstraintLayout {
    private TextInputLayout inputLayout;
    private TextInputEditText inputEditText;
    private TextView helperText;
    private int errorColor, textColor, helperColor, hintColor, hintColorMinimised;
    private Drawable background;

    public KintoInputForm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public KintoInputForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KintoInputForm(Context context) {
        super(context);
        init(null);
    }

    /**
     * Without attrs, readAttrs is skipped and the colour fields stay 0 until their setters are
     * called.
     */
    private void init(AttributeSet attrs) {
        // Inflate the layout and get references to the views
        inflate(getContext(), R.layout.kinto_input_form, this);
        inputLayout = findViewById(R.id.textInput);
        inputEditText = findViewById(R.id.editText);
        helperText = findViewById(R.id.helperText);
        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    private void readAttrs(AttributeSet attrs) {
        // Read the xml attributes and apply them to this view
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.KintoInputForm, 0, 0);
        // Indices are positions in R.styleable.KintoInputForm. A value of -1 marks an absent input
        // type, IME option, line count or size, so the view's own default stays. The finally block
        // recycles the TypedArray on any exit.
        try {
            // Get all input from xml
            textColor = a.getInt(13, ContextCompat.getColor(getContext(), R.color.N1));
            hintColor = a.getInt(9, ContextCompat.getColor(getContext(), R.color.N1));
            hintColorMinimised = a.getInt(10, ContextCompat.getColor(getContext(), R.color.N5));
            helperColor = a.getInt(5, ContextCompat.getColor(getContext(), R.color.N5));
            errorColor = a.getInt(4, ContextCompat.getColor(getContext(), R.color.A1));
            int inputType = a.getInt(1, -1);
            int imeOption = a.getInt(2, -1);
            int maxLine = a.getInt(11, -1);
            String editText = a.getString(12);
            String hint = a.getString(8);
            String helperMessage = a.getString(6);
            float textSize = a.getDimension(14, -1);
            float helperTextSize =
                    a.getDimension(7, -1);
            background = a.getDrawable(3);
            boolean showPWToggle =
                    a.getBoolean(15, false);
            boolean enabled =
                    a.getBoolean(0, true);
            // Apply input
            if (inputLayout != null) {
                // hintColor is the default hint colour, and hintColorMinimised is the colour
                // TextInputLayout uses while the field has focus.
                inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(hintColor));
                inputLayout.setHintTextColor(ColorStateList.valueOf(hintColorMinimised));
                inputLayout.setErrorTextColor(ColorStateList.valueOf(errorColor));
                if (hint != null) {
                    inputLayout.setHint(hint);
                }
                if (background != null) {
                    inputLayout.setBackground(background);
                }
                // Set either way, so the end icon mode always follows the attribute, false by
                // default.
                if (showPWToggle) {
                    inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                } else {
                    inputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                }
            }

            if (inputEditText != null) {
                inputEditText.setTextColor(textColor);
                if (inputType != -1) {
                    inputEditText.setInputType(inputType);
                }
                if (imeOption != -1) {
                    inputEditText.setImeOptions(imeOption);
                }
                if (maxLine != -1) {
                    inputEditText.setMaxLines(maxLine);
                }
                if (editText != null) {
                    inputEditText.setText(editText);
                }
                if (textSize != -1) {
                    inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                // Replaced if setOnFocusChangeListener is called on this form, since that override
                // targets the same edit text.
                inputEditText.setOnFocusChangeListener((v, hasFocus) -> {
                    // check for focus lose
                    if (!hasFocus) {
                        // if input is not empty use the minimised hint color
                        if (inputEditText.getText() != null && inputEditText.getText().length() > 0) {
                            // On losing focus, a non-empty field keeps the minimised colour as its
                            // default, so the floated hint does not change colour. An empty field
                            // returns to hintColor.
                            inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(hintColorMinimised));
                        } else {
                            // if empty - regular
                            inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(hintColor));
                        }
                    }
                    // Reapplied on every focus change, whether focus is gained or lost.
                    setHintTextColorMinimised(hintColorMinimised);
                });
            }

            if (helperText != null) {
                if (helperMessage != null) {
                    helperText.setText(helperMessage);
                } else {
                    // A missing helper message hides the helper line. A later setHelperText does
                    // not show it again; setHelperTextVisibility is needed for that.
                    helperText.setVisibility(GONE);
                }
                helperText.setTextColor(helperColor);
                if (helperTextSize != -1) {
                    helperText.setTextSize(TypedValue.COMPLEX_UNIT_PX, helperTextSize);
                }
            }
            // Called last, so the enabled state reaches all three children after they are styled.
            setEnabled(enabled);
        } finally {
            a.recycle();
        }
    }

    /**
     * Get Edit text value
     */
    public String getText() {
        // Returns "" rather than null when there is no Editable.
        if (inputEditText.getText() != null) {
            return inputEditText.getText().toString();
        }
        return "";
    }

    /**
     * Set Edit text value
     *
     * @param value String
     */
    public void setText(String value) {
        inputEditText.setText(value);
    }

    /**
     * Set Edit text value
     *
     * @param value String resource id
     */
    public void setText(int value) {
        inputEditText.setText(value);
    }

    /**
     * Set Edit text color
     *
     * @param color int
     */
    public void setTextColor(int color) {
        textColor = color;
        inputEditText.setTextColor(textColor);
    }

    /**
     * Set Edit text size
     *
     * @param size float
     */
    public void setTextSize(float size) {
        // Unlike the pixel size read from XML, this value is in sp, the TextView default unit.
        inputEditText.setTextSize(size);
    }

    /**
     * Set EditText IME option
     *
     * @param imeOption int
     */
    public void setImeOptions(int imeOption) {
        inputEditText.setImeOptions(imeOption);
    }

    /**
     * Set EditText input type
     *
     * @param inputType int
     */
    public void setInputType(int inputType) {
        inputEditText.setInputType(inputType);
    }

    /**
     * Set Text helper error color
     *
     * @param color int
     */
    public void setErrorColor(int color) {
        // Kept so that a later setError(true) uses this colour.
        errorColor = color;
        inputLayout.setErrorTextColor(ColorStateList.valueOf(errorColor));
    }

    /**
     * Set input hint value
     *
     * @param value String
     */
    public void setHint(String value) {
        inputLayout.setHint(value);
    }

    /**
     * Get input hint value
     */
    public String getHint() {
        if (inputLayout.getHint() != null) {
            return inputLayout.getHint().toString();
        }
        return "";
    }

    /**
     * Set input hint color
     *
     * @param color int
     */
    public void setHintTextColor(int color) {
        hintColor = color;
        inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(hintColor));
    }

    /**
     * Set minimised input hint color
     *
     * @param color int
     */
    public void setHintTextColorMinimised(int color) {
        hintColorMinimised = color;
        inputLayout.setHintTextColor(ColorStateList.valueOf(hintColorMinimised));
    }

    /**
     * Set Helper text value
     *
     * @param value String
     */
    public void setHelperText(String value) {
        helperText.setText(value);
    }

    /**
     * Set Helper text  value
     *
     * @param value String resource id
     */
    public void setHelperText(int value) {
        helperText.setText(value);
    }

    /**
     * Get helper text value
     */
    public String getHelperText() {
        if (helperText.getText() != null) {
            return helperText.getText().toString();
        }
        return "";
    }

    /**
     * Set Helper text color
     *
     * @param color int
     */
    public void setHelperColor(int color) {
        // Kept so that setError(false) restores this colour.
        helperColor = color;
        helperText.setTextColor(helperColor);
    }

    /**
     * setHelperTextSize
     *
     * @param size float
     */
    public void setHelperTextSize(float size) {
        // In sp, unlike the pixel size read from XML.
        helperText.setTextSize(size);
    }

    /**
     * set Helper text visibility
     *
     * @param visibility int
     */
    public void setHelperTextVisibility(int visibility) {
        helperText.setVisibility(visibility);
    }

    /**
     * Set Background resource
     *
     * @param resourceID int
     */
    @Override
    public void setBackgroundResource(int resourceID) {
        // Applies to the inner layout, not to this container, and is not remembered.
        // setError(false) restores the drawable from XML or setBackground, or else the default
        // one.
        inputLayout.setBackgroundResource(resourceID);
    }

    /**
     * Set Background drawable
     *
     * @param drawable drawable
     */
    @Override
    public void setBackground(Drawable drawable) {
        // Remembered so that setError(false) can put it back after the error drawable.
        background = drawable;
        inputLayout.setBackground(background);
    }

    /**
     * This function is used to apply error styling (red) to the EditText & Helper text
     * If needed the error styling can be removed by calling setError(false)
     *
     * @param error Boolean
     */
    public void setError(boolean error) {
        // Error styling swaps the layout background and recolours the input and helper text.
        // Clearing it restores the saved background, or kinto_input_form_bg when none was ever
        // given, along with the stored colours.
        if (error) {
            inputLayout.setBackgroundResource(R.drawable.kinto_input_form_error);
            inputEditText.setTextColor(errorColor);
            helperText.setTextColor(errorColor);
        } else {
            if (background == null) {
                inputLayout.setBackgroundResource(R.drawable.kinto_input_form_bg);
            } else {
                inputLayout.setBackground(background);
            }
            inputEditText.setTextColor(textColor);
            helperText.setTextColor(helperColor);
        }
    }

    /**
     * This function is added to add text watcher listener to the EditText
     *
     * @param textWatcher TextWatcher
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        inputEditText.addTextChangedListener(textWatcher);
    }

    /**
     * This function is added to set the OnFocusChangeListener
     *
     * @param listener OnFocusChangeListener
     */

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        // This replaces the hint-colour listener installed by readAttrs.
        inputEditText.setOnFocusChangeListener(listener);
    }

    /**
     * Show Password toggle function
     *
     * @param show Boolean
     */
    public void setShowPasswordToggle(boolean show) {
        if (show) {
            inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        } else {
            inputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        }
    }

    /**
     * The null checks let this run even when the children were not found.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (inputLayout != null) {
            inputLayout.setEnabled(enabled);
        }
        if (inputEditText != null) {
            inputEditText.setEnabled(enabled);
        }
        if (helperText != null) {
            helperText.setEnabled(enabled);
        }
    }
}
