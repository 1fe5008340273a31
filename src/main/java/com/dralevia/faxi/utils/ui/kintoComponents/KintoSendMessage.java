/*
 * A message composer pairing an edit text with a send button that is visible only while there is
 * text. A press is forwarded once to the listener, and further presses are blocked by the sending
 * flag until the host calls notifySendingProcessed, which can also clear the text. Enable state
 * and the hint attribute are passed on to the inner views.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

/**
 * KintoSendMessage custom view
 */
public class KintoSendMessage extends ConstraintLayout {

    private AppCompatEditText messageText;
    private ImageButton sendButton;
    private SendMessageInterface listener;
    /**
     * True from a forwarded press until notifySendingProcessed. While it is true, presses are
     * ignored, so a host that never calls it leaves the button inert.
     */
    private boolean sending = false;

    public KintoSendMessage(Context context) {
        super(context);
        init(context, null);
    }

    public KintoSendMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KintoSendMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Passes the enable state to both children; the null checks skip any child not yet assigned.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (messageText != null) {
            messageText.setEnabled(enabled);
        }
        if (sendButton != null) {
            sendButton.setEnabled(enabled);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.kinto_send_message_layout, this);
        messageText = findViewById(R.id.new_message_text);
        sendButton = findViewById(R.id.new_message_send);
        if (messageText != null) {
            messageText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Visibility follows the length on every change, so setText("") from
                    // clearCurrentText or notifySendingProcessed also hides the button and reports
                    // an empty string to the listener.
                    if (s.length() > 0) {
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        sendButton.setVisibility(View.GONE);
                    }
                    if (listener != null) {
                        listener.onTextChanged(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (sendButton != null) {
            sendButton.setOnClickListener(new TrackedViewOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A press needs no send in progress, non-empty text and a listener. The text
                    // is passed as a String snapshot, so later edits do not change what was sent.
                    if (!sending && messageText.getText().length() > 0 && listener != null) {
                        sending = true;
                        listener.sendButtonPressed(messageText.getText().toString());
                    }
                }
            }));
        }
        if (attrs != null) {
            readAttrs(attrs);
        }
    }

    /**
     * The first attribute of the KintoSendMessage styleable becomes the hint, and recycle runs in
     * finally.
     */
    private void readAttrs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.KintoSendMessage, 0, 0);
        try {
            String hint = ta.getString(0);
            if (hint != null && messageText != null) {
                messageText.setHint(hint);
            }
        } finally {
            ta.recycle();
        }
    }

    /**
     * Returns an empty string rather than null when the view or its text is missing.
     */
    public String getCurrentText() {
        if (messageText != null && messageText.getText() != null) {
            return messageText.getText().toString();
        }
        return "";
    }

    public void setCurrentText(String text) {
        if (messageText != null) {
            messageText.setText(text);
        }
    }

    public void clearCurrentText() {
        if (messageText != null) {
            messageText.setText("");
        }
    }

    public void setSendMessageInterface(SendMessageInterface listener) {
        this.listener = listener;
    }

    /**
     * Call this once the send started by sendButtonPressed has finished. With clearText true the
     * field empties, which also hides the button through the watcher.
     */
    public void notifySendingProcessed(boolean clearText) {
        sending = false;
        if (clearText) {
            messageText.setText("");
        }

    }

    public interface SendMessageInterface {
        void sendButtonPressed(String text);

        void onTextChanged(String text);
    }
}
