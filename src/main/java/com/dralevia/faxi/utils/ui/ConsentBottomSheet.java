/*
 * Shows a bottom-sheet dialog that lets the user turn one named consent on or off and confirm the
 * choice. A caller sets the ConsentBottomSheetInterface, calls expand with the consent key, the
 * string resource names and the parent switch, and then shows the dialog. On confirm, the sheet
 * reports back at once if the stored value already matches; otherwise it first sends the new value
 * to the server and updates the local copy. Closing the sheet by back press, drag-down or hide
 * reports onStateCollapsed with the same parent switch, so the caller can restore it.
 */
package com.dralevia.faxi.utils.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Constants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentBottomSheet extends BottomSheetDialog {

    private static final String TAG = "ConsentBottomSheet";

    private TextView title;
    private TextView info;
    private TextView switchText;
    private KintoSwitch consentSwitch;
    /**
     * Receives the confirm and collapse results. It must be set before the dialog is shown or
     * confirmed, because every callback path uses it without a check.
     */
    private ConsentBottomSheetInterface consentBottomSheetInterface;
    /**
     * This is the switch on the calling screen that opened this sheet. It is only handed back
     * through the interface and is never read or changed here.
     */
    private KintoSwitch parentSwitch;
    private String analyticKey;
    /**
     * Set by expand. It is used both to read the stored consent value and as the "key" field sent
     * to the server.
     */
    private String consentKey;

    /**
     * Inflates the layout and binds the views at construction, so fillUIData can be called from
     * expand before the dialog is ever shown.
     */
    public ConsentBottomSheet(@NonNull Context context) {
        super(context, R.style.MyBottomSheetDialogTheme);
        View view = View.inflate(getContext(), R.layout.bottom_sheet_consent, null);
        setContentView(view);
        init(view);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Notifies after the base handling, so the caller can revert parentSwitch when the user
        // leaves without confirming.
        consentBottomSheetInterface.onStateCollapsed(parentSwitch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull final View bottomSheet, final int newState) {
                // Peek height is set to 0 below, so a collapsed sheet is not visible. Collapse is
                // therefore treated like hide and closes the dialog.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED
                        || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    consentBottomSheetInterface.onStateCollapsed(parentSwitch);
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull final View bottomSheet, final float slideOffset) {
            }
        };

        // The sheet view exists only once the dialog is showing, so the behavior is configured
        // here: open fully at once, collapse to nothing, and watch for being dragged shut.
        setOnShowListener(dialog -> {
            final FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                final BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
                behavior.addBottomSheetCallback(callback);
            }
        });
        // Detaches the callback on dismiss, so the behavior stops reporting state changes into
        // this dialog once it is gone.
        setOnDismissListener(dialog -> {
            final FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                final BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                behavior.removeBottomSheetCallback(callback);
            }
        });
    }

    private void init(View view) {
        consentSwitch = view.findViewById(R.id.consents_switch);
        title = view.findViewById(R.id.consent_title);
        info = view.findViewById(R.id.consents_text);
        switchText = view.findViewById(R.id.consents_switch_text);
        KintoButtonPrimary confirmBtn = view.findViewById(R.id.consent_confirm);
        // The wrapper drops a second tap within 500 ms, which keeps a double tap from sending the
        // update twice.
        confirmBtn.setOnClickListener(new TrackedViewOnClickListener(v -> updateConsent()));

        RelativeLayout layout = view.findViewById(R.id.bottom_sheet_holder);
        // Kinto builds use a different sheet background, push the title down 16 dp (converted to
        // pixels for the current density) and clear the title's own background.
        if (Constants.IS_KINTO_BUILD) {
            layout.setBackgroundResource(R.drawable.bottom_sheet_bg);
            Utils.setMargins(title, 0, (int) Utils.ConvertDpToPixels(16, getContext()), 0, 0);
            title.setBackgroundResource(0);
        }
    }

    /**
     * Stores the keys and parent switch that updateConsent and the callbacks use later, logs the
     * screen view and fills the views. It does not show the dialog, so show must follow.
     */
    public void expand(boolean isChecked, String consentKey, String titleRes, String infoRes, String switchStringRes,
                       String analyticKey, KintoSwitch parentSwitch) {
        this.parentSwitch = parentSwitch;
        this.consentKey = consentKey;
        this.analyticKey = analyticKey;
        FirebaseEvents.trackOffersConsentScreen();
        fillUIData(isChecked, titleRes, infoRes, switchStringRes);
    }

    public void setConsentBottomSheetInterface(ConsentBottomSheetInterface consentBottomSheetInterface) {
        this.consentBottomSheetInterface = consentBottomSheetInterface;
    }

    /**
     * Takes string resource names rather than ids and resolves each one through Utils. The info
     * text is set only when its id is non-zero, while the title and switch text are set every
     * time. Backslashes in the info string become spaces before it is rendered as HTML.
     */
    public void fillUIData(boolean isChecked, String titleRes, String infoRes, String switchStringRes){
        consentSwitch.setChecked(isChecked);

        int title_res = Utils.getStringResourceOrError(getContext(), titleRes);
        int info_res = Utils.getStringResourceOrError(getContext(), infoRes);
        int description_res = Utils.getStringResourceOrError(getContext(), switchStringRes);

        title.setText(getContext().getText(title_res));
        if(info_res !=0){
            Utils.setTextViewHTML(getContext(), info, getContext().getString(info_res).replace('\\',' '));
        }
        switchText.setText(getContext().getText(description_res));
    }

    /**
     * Maps the switch to "Y" or "N" and compares the result with the locally stored value. For
     * example, a switch that is on with a stored "Y" confirms at once, with no request.
     */
    private void updateConsent() {
        String value = consentSwitch.isChecked()? "Y" : "N";
        if(UserHelper.getConsentValue(consentKey).equals(value)) {
            consentBottomSheetInterface.onConfirmClicked(consentSwitch.isChecked(), parentSwitch);
        } else {
            // The server receives a JSON array of key/val objects in a single form parameter, e.g.
            // consent=[{"key":"<consentKey>","val":"N"}].
            JSONArray consentArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("key", consentKey);
                jsonObject.put("val", value);
                consentArray.put(jsonObject);

                Map<String, String> params = new HashMap<String, String>();
                params.put("consent", consentArray.toString());
                NetworkController.getInstance().updateUserInfo(params, new NetworkController.StringServerCallback() {
                    @Override
                    public void onSuccessResponse(String message) {
                        // Local storage is updated only after the server accepts the change, so
                        // the comparison in updateConsent stays in step with the server.
                        FirebaseEvents.trackConsentUpdated(analyticKey, value);
                        UserHelper.updateConsentLocal(consentKey, value);
                        consentBottomSheetInterface.onConfirmClicked(consentSwitch.isChecked(), parentSwitch);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure nothing is written locally and onConfirmClicked is not
                        // called; the user only sees an error dialog.
                        error.printStackTrace();

                        // An API error carries a code that maps to a message string. Any other
                        // Volley error is shown as a connection error.
                        if (error instanceof FaxiAPIError) {
                            FaxiAPIError faxiAPIError = (FaxiAPIError) error;
                            Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());

                            // show error dialog
                            showError(getContext(), getContext().getString(R.string.Error), Utils.getStringResourceByErrorNumber(getContext(), faxiAPIError.getErrc()));
                        } else {
                            Logger.error(TAG, "updateUserInfo Connection error");
                            showError(getContext(), getContext().getString(R.string.Error), getContext().getString(R.string.connection_error));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void showError(Context context, String title, String message) {
        KintoDialog alertDialog = new KintoDialog.KintoDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), "consent_error_dialog_ok", null)
                .create();
        alertDialog.show();
    }

    /**
     * Both methods hand back the parentSwitch given to expand. onConfirmClicked also carries the
     * switch state as it was confirmed.
     */
    public interface ConsentBottomSheetInterface {
        void onConfirmClicked(boolean isChecked, SwitchCompat parentSwitch);
        void onStateCollapsed(SwitchCompat parentSwitch);
    }
}
