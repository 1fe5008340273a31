/*
 * Runs the wallet top-up and cash-out flows in one full-screen mDialog whose layout holds five
 * panels: a card-or-PayPal chooser shared by both flows, card and PayPal top-up, and card and
 * PayPal cash-out. show(type) hides every panel, fills the requested one and slides it in. Moves
 * between panels and closes go through dismiss(type), which slides the current panel out and then
 * shows the next panel or closes and reports onCanceled. Because mDialog hands its first dismiss
 * to onDismiss, a back press on a top-up panel or on card cash-out returns to the matching
 * chooser.
 */
package com.dralevia.faxi.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.digitalWallet.DigitalWalletActivity;
import com.dralevia.faxi.digitalWallet.GenericWebView;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.WalletConfig;
import com.dralevia.faxi.utils.FaxiAnimationUtils;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import java.util.Objects;

/**
 * Dialog for different transactions in Digital wallet
 */
public class WalletDialog implements mDialog.OnDismissListener {
    /** Dialog for choosing between card or paypal top up */
    public static final int DIALOG_TOP_UP_CHOOSE = 0;
    /** Dialog for card top up */
    private static final int DIALOG_TOP_UP_CARD = 1;
    /** Dialog for PayPal top up */
    private static final int DIALOG_TOP_UP_PAYPAL = 2;
    /** Dialog for choosing between card or paypal */
    private static final int DIALOG_CASH_OUT_CHOOSE = 3;
    /** Dialog for card cash out */
    private static final int DIALOG_CASH_OUT_CARD = 4;
    /** Dialog for PayPal cash out */
    public static final int DIALOG_CASH_OUT_PAYPAL = 5;

    /**
     * Passed to dismiss to close the dialog instead of switching panels; dismiss also stores it in
     * currentDialogType.
     */
    private static final int CLOSE = -1;

    private Context context;
    private mDialog dialog;
    /**
     * Panel currently shown. show assigns it for every panel type, and dismiss hides and animates
     * whichever panel it holds.
     */
    private LinearLayout layout;
    private OnActionListener action;
    /**
     * Lower bound for cash-out amounts. It is set to 0 in the constructor and not changed
     * elsewhere here, so only negative amounts fail the minimum check.
     */
    private double minCashOut;
    /**
     * Upper bound for cash-out amounts, copied from the wallet config once when the dialog is
     * built.
     */
    private double balance;
    private WalletConfig walletConfig;
    /**
     * Blocks re-entry into dismiss while a transition is pending; it is cleared inside the posted
     * callback before the next step runs.
     */
    private boolean dismissing;
    /**
     * Lets onDismiss decide whether a back press steps back to a chooser; dismiss overwrites it
     * with CLOSE.
     */
    private int currentDialogType;
    /**
     * Set just before a watcher rewrites its own field, so the nested onTextChanged that setText
     * triggers returns without trimming again; both cash-out watchers share it.
     */
    private boolean textWatcherFlag = false;
    /**
     * Cleared only by a tap on the background, so that onDismiss closes the dialog instead of
     * stepping back to a chooser.
     */
    private boolean isBackPress = true;
    /** The watcher currently attached to the card cash-out amount field. */
    private TextWatcher cardAmountWatcher;


    /**
     * Implemented by the activity. The top-up methods receive the chosen preset amount, the
     * cash-out methods receive the validated amount and the entered destination, and onCanceled
     * runs when a CLOSE transition finishes.
     */
    public interface OnActionListener {
        void onTopUpPayPal(int payValue);
        void onTopUpCard(int payValue);
        void onCashOutPayPal(double amount, String to);
        void onCashOutCard(double amount, String to);
        void onCanceled();
    }

    /**
     * The activity supplies both the listener and the wallet config. The balance is copied here,
     * so a later change to the config does not reach a dialog that is already open.
     */
    public WalletDialog(Context context, DigitalWalletActivity activity, int type) {
        dismissing = false;
        this.context = context;
        this.action = activity;
        this.walletConfig = activity.getWalletConfig();
        this.balance = walletConfig.getBalance();
        this.minCashOut = 0;

        // Base dialog
        dialog = new mDialog(this, context, R.style.Theme_Design);
        dialog.setContentView(R.layout.dw_main_dialog);
        // Style for the transparent status bar
        try {
            Window window = dialog.getWindow();
            // A missing window becomes a NullPointerException, so all window styling is skipped
            // together and the dialog is still shown.
            Objects.requireNonNull(window);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DigitalWalletDialog);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        dialog.show();

        FrameLayout background =  dialog.findViewById(R.id.dwd_background);
        // A tap outside the panels clears isBackPress, so onDismiss closes the dialog instead of
        // stepping back to a chooser.
        background.setOnClickListener(new TrackedViewOnClickListener(screenView -> {
            isBackPress = false;
            dismiss(CLOSE);
        }));

        show(type);
    }

    /**
     * Reset visibility of all dialog content
     */
    private void reset() {
        // Reset all visibilities to GONE and only the one clicked will be checked below
        dialog.findViewById(R.id.dwd_choose).setVisibility(View.GONE);
        dialog.findViewById(R.id.dwd_tu_card).setVisibility(View.GONE);
        dialog.findViewById(R.id.dwd_tu_paypal).setVisibility(View.GONE);
        dialog.findViewById(R.id.dwd_co_card).setVisibility(View.GONE);
        dialog.findViewById(R.id.dwd_co_paypal).setVisibility(View.GONE);
    }

    private void show(int type) {
        reset();
        // The type doubles as an index into the titles array, so the constants must follow the
        // array's order. The lookup runs before the switch, so a type outside the array throws
        // instead of reaching the default branch.
        String title = context.getResources().getStringArray(R.array.dwd_titles)[type];
        currentDialogType = type;

        switch (type) {
            case DIALOG_TOP_UP_CHOOSE: {
                TextView textView =  dialog.findViewById(R.id.dwd_choose_title);
                textView.setText(title);
                View choose;
                // Card option
                choose = dialog.findViewById(R.id.dwd_choose_card);
                // Choices go through dismiss rather than calling show directly, so the chooser
                // slides out before the card or PayPal panel slides in.
                choose.setOnClickListener(new TrackedViewOnClickListener(screenView -> dismiss(DIALOG_TOP_UP_CARD)));
                // PayPal option
                choose = dialog.findViewById(R.id.dwd_choose_paypal);
                choose.setOnClickListener(new TrackedViewOnClickListener(screenView -> dismiss(DIALOG_TOP_UP_PAYPAL)));
                // Show modified content
                layout = dialog.findViewById(R.id.dwd_choose);
                layout.setVisibility(View.VISIBLE);
                layout.startAnimation(FaxiAnimationUtils.slideUp(context));
                break;
            }
            case DIALOG_TOP_UP_CARD: {
                TextView textView = dialog.findViewById(R.id.dwd_tu_card_title);
                textView.setText(title);
                // Each preset amount becomes one spinner row by filling the amount placeholder of
                // a shared string resource, so spinner positions match array indices.
                int[] amounts = walletConfig.getBarclayCardAmounts();
                String[] amountStrings = new String[amounts.length];
                for (int i = 0; i < amounts.length; i++) {
                    amountStrings[i] = context.getResources().getString(R.string.dw_tu_card_spinner);
                    amountStrings[i] = amountStrings[i].replace("%%amount%%", InternationalisationHelper.formatCurrency(amounts[i]));
                }
                final Spinner spinner = dialog.findViewById(R.id.dwd_tu_card_spinner);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.dwd_spinner_item, amountStrings);
                arrayAdapter.setDropDownViewResource(R.layout.dwd_spinner_dropdown_item);
                spinner.setAdapter(arrayAdapter);

                View topUp = dialog.findViewById(R.id.dwd_tu_card_button);
                final int[] finalAmounts = amounts;
                topUp.setOnClickListener(new TrackedViewOnClickListener(screenView -> {
                    if (action != null) {
                        // The selected row position indexes the same amounts array, so the
                        // callback gets the raw amount and not the formatted text.
                        action.onTopUpCard(finalAmounts[spinner.getSelectedItemPosition()]);
                    }
                    dismiss(CLOSE);
                }));
                // Show modified content
                layout = dialog.findViewById(R.id.dwd_tu_card);
                layout.setVisibility(View.VISIBLE);
                layout.startAnimation(FaxiAnimationUtils.slideUp(context));
                break;
            }
            case DIALOG_TOP_UP_PAYPAL: {
                TextView textView = dialog.findViewById(R.id.dwd_tu_paypal_title);
                textView.setText(title);
                int[] amounts = walletConfig.getPaypalAmounts();
                String[] amountStrings = new String[amounts.length];
                // Fees are looked up by the amount's position, so the fees array must be at least
                // as long as the amounts array.
                double[] fees = walletConfig.getPaypalFees();
                for (int i = 0; i < amounts.length; i++) {
                    amountStrings[i] = context.getResources().getString(R.string.dw_tu_paypal_spinner);
                    amountStrings[i] = amountStrings[i].replace("%%amount%%", InternationalisationHelper.formatCurrency(amounts[i]));
                    amountStrings[i] = amountStrings[i].replace("%%payment_fee%%", InternationalisationHelper.formatCurrency(fees[i]));

                }
                final Spinner spinner =  dialog.findViewById(R.id.dwd_tu_paypal_spinner);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.dwd_spinner_item, amountStrings);
                arrayAdapter.setDropDownViewResource(R.layout.dwd_spinner_dropdown_item);
                spinner.setAdapter(arrayAdapter);

                TextView currency = dialog.findViewById(R.id.dwd_co_paypal_currency);
                currency.setText(InternationalisationHelper.getCurrentGroupCurrency());

                final View topUp = dialog.findViewById(R.id.dwd_tu_paypal_button);
                final int[] finalAmounts = amounts;
                topUp.setOnClickListener(new TrackedViewOnClickListener(screenView -> {
                    if (action != null) {
                        action.onTopUpPayPal(finalAmounts[spinner.getSelectedItemPosition()]);
                    }
                    dismiss(CLOSE);
                }));
                // Set extra text containing fee values
                String strTextFee = context.getResources().getString(R.string.dw_tu_fee_text);
                strTextFee = strTextFee.replace("%%amount%%", InternationalisationHelper.formatCurrency(0.2));
                TextView feeText = dialog.findViewById(R.id.dwd_tu_paypal_fee_text);
                feeText.setText(Html.fromHtml(strTextFee));
                // Paypal fees clickable button
                View paypalFeesButton = dialog.findViewById(R.id.dwd_tu_paypal_fees);
                paypalFeesButton.setOnClickListener( new TrackedViewOnClickListener(screenView -> {
                    // ACTION_VIEW hands the fee page to an external app. If no app can handle it,
                    // the page opens in the in-app GenericWebView, which takes the address through
                    // the EXTRA_URL extra.
                    try {
                        String paypalFees = "https://www.paypal.com/rs/webapps/mpp/ua/useragreement-full#exhibit_A";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paypalFees));
                        context.startActivity(intent);
                        //browse
                    } catch (ActivityNotFoundException e) {
                        String paypalFees = "https://www.paypal.com/rs/webapps/mpp/ua/useragreement-full#exhibit_A";
                        Intent intent = new Intent(context, GenericWebView.class);
                        intent.putExtra("com.dralevia.faxi.digitalWallet.EXTRA_URL", paypalFees);
                        context.startActivity(intent);
                    }
                }));
                // Braintree fees
                View braintreeFees = dialog.findViewById(R.id.dwd_tu_braintree_fees);
                // Same external-then-in-app fallback as the fee link above, for the second pricing
                // page.
                braintreeFees.setOnClickListener( new TrackedViewOnClickListener(screenView -> {
                    try {
                        String paypalFees = "https://www.braintreepayments.com/en-gb/braintree-pricing?locale=en-gb";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paypalFees));
                        context.startActivity(intent);
                        //browse
                    } catch (ActivityNotFoundException e) {
                        String paypalFees = "https://www.braintreepayments.com/en-gb/braintree-pricing?locale=en-gb";
                        Intent intent = new Intent(context, GenericWebView.class);
                        intent.putExtra("com.dralevia.faxi.digitalWallet.EXTRA_URL", paypalFees);
                        context.startActivity(intent);
                    }
                }));
                // Show modified content
                layout = dialog.findViewById(R.id.dwd_tu_paypal);
                layout.setVisibility(View.VISIBLE);
                layout.startAnimation(FaxiAnimationUtils.slideUp(context));
                break;
            }
            case DIALOG_CASH_OUT_CHOOSE: {
                TextView textView =  dialog.findViewById(R.id.dwd_choose_title);
                textView.setText(title);
                View choose;
                // Card option
                choose =  dialog.findViewById(R.id.dwd_choose_card);
                // Cash-out reuses the chooser panel and its views from top-up; setting the click
                // listeners here replaces the top-up targets.
                choose.setOnClickListener(new TrackedViewOnClickListener(screenView -> dismiss(DIALOG_CASH_OUT_CARD)));
                // PayPal option
                choose =  dialog.findViewById(R.id.dwd_choose_paypal);
                choose.setOnClickListener(new TrackedViewOnClickListener(screenView -> dismiss(DIALOG_CASH_OUT_PAYPAL)));
                // Show modified content
                layout =  dialog.findViewById(R.id.dwd_choose);
                layout.setVisibility(View.VISIBLE);
                layout.startAnimation(FaxiAnimationUtils.slideUp(context));
                break;
            }
            case DIALOG_CASH_OUT_CARD: {
                TextView textView =  dialog.findViewById(R.id.dwd_co_card_title);
                textView.setText(title);
                final TextView textViewCurrency = dialog.findViewById(R.id.dwd_co_card_currency);
                textViewCurrency.setText(InternationalisationHelper.getCurrentGroupCurrency());

                final EditText email =  dialog.findViewById(R.id.dwd_co_card_email);
                final EditText amount =  dialog.findViewById(R.id.dwd_co_card_amount);
                // This panel can be shown more than once, for example when a back press returns to
                // the chooser and card is picked again. Removing the earlier watcher keeps a
                // single watcher on the field.
                if (cardAmountWatcher != null) {
                    amount.removeTextChangedListener(cardAmountWatcher);
                }
                cardAmountWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence stringSequence, int start, int before, int count) {
                        if(textWatcherFlag) {
                            textWatcherFlag = false;
                            return;
                        }
                        boolean changed = false;
                        // Only the text after the first separator is checked, and '.' takes
                        // precedence over ','. Text with no separator is left unchanged.
                        String str = "" + stringSequence;
                        String[] split;
                        if(str.contains(".")) split = str.split("\\.");//escape character is needed for ".'
                        else if(str.contains(",")) split = str.split(",");
                        else return;
                        // Extra fraction digits are cut from the end. For "12.345", the split
                        // gives "12" and "345"; three digits is one too many, so one character is
                        // removed, giving "12.34". Likewise "5,6789" becomes "5,67".
                        if(split.length>1 && split[1].length()>2) {
                            str = str.substring(0, str.length() - (split[1].length() - 2));
                            changed = true;
                        }
                        if(changed) {
                            // setText calls onTextChanged again synchronously; the flag makes that
                            // nested call return, so the trimmed text is not processed twice. The
                            // cursor is then moved to the end.
                            textWatcherFlag = true;
                            amount.setText(str);
                            amount.setSelection(str.length());
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {}
                };
                amount.addTextChangedListener(cardAmountWatcher);
                final View button =  dialog.findViewById(R.id.dwd_co_card_button);
                button.setOnClickListener(new TrackedViewOnClickListener(screenView -> {
                    String amountStr = amount.getText().toString();
                    String destination = email.getText().toString();
                    // Checks run in order: non-empty destination, non-empty amount, parsable
                    // amount, then minimum and balance. Each failure shows a message and leaves
                    // the panel open; only an amount that passes every check reaches onCashOutCard
                    // and closes the dialog.
                    if (!destination.isEmpty()) {
                        if (!amountStr.isEmpty()) {
                            double value;
                            try {
                                // Double.parseDouble accepts only '.' as the decimal separator, so
                                // an amount typed with ',' ends in the same message as an empty
                                // amount.
                                value = Double.parseDouble(amountStr);
                            } catch (NumberFormatException e) {
                                MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), context.getResources().getString(R.string.dw_msg_cash_out));
                                return;
                            }
                            // Amounts equal to the minimum or to the balance pass. With a balance
                            // of 20.00, entering 20 cashes out, while 20.01 shows the too-much
                            // message with the formatted balance.
                            if (value < minCashOut) {
                                String text = context.getResources().getString(R.string.dw_msg_error_cant_cash_less);
                                text = text.replace("%%amount%%", InternationalisationHelper.formatCurrency(minCashOut));
                                MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), text);
                            } else if (value > balance) {
                                String text = context.getResources().getString(R.string.dw_msg_error_cant_cash_more);
                                text = text.replace("%%amount%%", InternationalisationHelper.formatCurrency(balance));
                                MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), text);
                            } else {
                                action.onCashOutCard(value, destination);
                                dismiss(CLOSE);
                            }
                        } else {
                            MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), context.getResources().getString(R.string.dw_msg_cash_out));
                        }
                    } else {
                        MessageDialog.buildDialog(context,
                                context.getResources().getString(R.string.Error),
                                context.getResources().getString(R.string.dw_msg_error_paypal_enter_info));
                    }
                }));
                // Show modified content
                layout =  dialog.findViewById(R.id.dwd_co_card);
                layout.setVisibility(View.VISIBLE);
                layout.startAnimation(FaxiAnimationUtils.slideUp(context));
                break;
            }
            case DIALOG_CASH_OUT_PAYPAL: {
                TextView textView =  dialog.findViewById(R.id.dwd_co_paypal_title);
                textView.setText(title);
                final TextView textViewCurrency =  dialog.findViewById(R.id.dwd_co_paypal_currency);
                textViewCurrency.setText(InternationalisationHelper.getCurrentGroupCurrency());
                final EditText email =  dialog.findViewById(R.id.dwd_co_paypal_email);
                final EditText amount =  dialog.findViewById(R.id.dwd_co_paypal_amount);
                // Trims fraction digits beyond two the same way as the card cash-out watcher and
                // shares the same textWatcherFlag.
                amount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence stringSequence, int start, int before, int count) {

                        if(textWatcherFlag) {
                            textWatcherFlag = false;
                            return;
                        }


                        boolean changed = false;
                        String str = "" + stringSequence;

                        Logger.error(str);
                        String[] split;
                        if(str.contains(".")) split = str.split("\\.");//escape character is needed for ".'
                        else if(str.contains(",")) split = str.split(",");
                        else return;
                        if(split.length>1 && split[1].length()>2) {
                            str = str.substring(0, str.length() - (split[1].length() - 2));
                            changed = true;
                        }
                        if(changed) {
                            textWatcherFlag = true;
                            amount.setText(str);
                            amount.setSelection(str.length());
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
                final View button =  dialog.findViewById(R.id.dwd_co_paypal_button);
                button.setOnClickListener(new TrackedViewOnClickListener(screenView -> {
                    String amountStr = amount.getText().toString();
                    String destination = email.getText().toString();
                    if (!destination.isEmpty()) {
                        // Unlike card cash-out, the destination must also pass email validation
                        // before the amount is checked.
                        if (Utils.validateEmail(context, destination)) {
                            if (!amountStr.isEmpty()) {
                                double value;
                                try {
                                    value = Double.parseDouble(amountStr);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    // -1 marks an unparsable amount, so an entered -1 is also
                                    // reported as an invalid amount and not as below the minimum.
                                    value = -1;
                                }

                                if (value != -1) {
                                    if (value < minCashOut) {
                                        String text = context.getResources().getString(R.string.dw_msg_error_cant_cash_less);
                                        text = text.replace("%%amount%%", InternationalisationHelper.formatCurrency(minCashOut));
                                        MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), text);
                                    } else if (value > balance) {
                                        String text = context.getResources().getString(R.string.dw_msg_error_cant_cash_more);
                                        text = text.replace("%%amount%%", InternationalisationHelper.formatCurrency(balance));
                                        MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), text);
                                    } else {
                                        action.onCashOutPayPal(value, destination);
                                        dismiss(CLOSE);
                                    }
                                } else {
                                    MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), context.getResources().getString(R.string.dw_msg_cash_out));
                                }
                            } else {
                                MessageDialog.buildDialog(context, context.getResources().getString(R.string.dw_cash_out), context.getResources().getString(R.string.dw_msg_cash_out));
                            }
                        } else {
                            MessageDialog.buildDialog(context,
                                    context.getResources().getString(R.string.Error),
                                    context.getResources().getString(R.string.register_error_valid_email));
                        }

                    } else {
                        MessageDialog.buildDialog(context,
                                context.getResources().getString(R.string.Error),
                                context.getResources().getString(R.string.dw_msg_error_paypal_enter_info));
                    }
                }));
                // Show modified content
                layout =  dialog.findViewById(R.id.dwd_co_paypal);
                layout.setVisibility(View.VISIBLE);
                layout.startAnimation(FaxiAnimationUtils.slideUp(context));
                break;
            }
            default:
                // A type that passes the title lookup but matches no panel closes the dialog.
                dismiss(CLOSE);
                break;
        }
    }

    @Override
    public void onDismiss() {
        // Runs when mDialog intercepts its first dismiss. On a back press, card or PayPal top-up
        // and card cash-out step back to their chooser. The choosers, PayPal cash-out and CLOSE
        // fall through and close.
        if(isBackPress) {
            switch (currentDialogType) {
                case DIALOG_TOP_UP_CHOOSE:
                // currentDialogType holds CLOSE after any dismiss call. So when a programmatic
                // close's final dialog.dismiss() is intercepted, it lands here and finishes the
                // close on a second pass.
                case CLOSE:
                    break;
                case DIALOG_TOP_UP_CARD:
                case DIALOG_TOP_UP_PAYPAL:
                    // Sets firstDismiss again so the next back press on the chooser is also routed
                    // here instead of closing the window.
                    dialog.firstDismiss = true;
                    dismiss(DIALOG_TOP_UP_CHOOSE);
                    return;
                case DIALOG_CASH_OUT_PAYPAL:
                case DIALOG_CASH_OUT_CHOOSE:
                    break;
                case DIALOG_CASH_OUT_CARD:
                    dialog.firstDismiss = true;
                    dismiss(DIALOG_CASH_OUT_CHOOSE);
                    return;
                // Any other type returns without closing, and firstDismiss stays cleared, so the
                // next dismiss closes the window directly.
                default:
                    return;
            }
        }
        dismiss(CLOSE);
    }

    public void dismiss(int type) {
        // Set before the re-entry check, so onDismiss treats the dialog as closing even when this
        // call is ignored.
        currentDialogType = CLOSE;
        if (dismissing) {
            return;
        }
        int delay = 0;
        dismissing = true;
        // Only a visible panel is animated out; the 300 ms delay lets the slide-down play before
        // the next step. A panel that is already hidden moves on with no delay.
        if (layout.getVisibility() != View.GONE) {
            layout.setVisibility(View.GONE);
            layout.startAnimation(FaxiAnimationUtils.slideDown(context));
            delay = 300;
        }
        final int finalType = type;
        // The next step always runs from a posted callback, even with zero delay, so it happens
        // after the current click or dismiss call returns. dismissing is cleared first so the step
        // can start another dismiss.
        new Handler().postDelayed(() -> {
            dismissing = false;
            if (finalType == CLOSE) {
                // While firstDismiss is still set, this call goes to onDismiss instead of closing;
                // the CLOSE case there completes the close.
                dialog.dismiss();
                action.onCanceled();
            } else {
                show(finalType);
            }
        }, delay);
    }
}
