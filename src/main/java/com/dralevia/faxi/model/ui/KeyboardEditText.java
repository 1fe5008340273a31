/*
 * EditText that reports a keyboard open or closed state to one listener. Gaining focus reports
 * true and losing focus reports false. Releasing the back key also reports false, because that key
 * reaches the field before the input method closes the keyboard.
 */
package com.dralevia.faxi.model.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class KeyboardEditText extends AppCompatEditText {

    private KeyboardListener listener;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (listener != null) {
            listener.onStateChanged(focused);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking ACTION_UP reports a back press once rather than for both down and up. The event
        // is still passed on, so the keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            if (listener != null) {
                listener.onStateChanged(false);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Only one listener is kept; passing null stops the reports.
     */
    public void setOnKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public interface KeyboardListener {

        void onStateChanged(boolean opened);
    }
}
