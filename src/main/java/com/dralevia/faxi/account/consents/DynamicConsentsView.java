/*
 * Builds one switch row per consent definition parsed from a server string and tracks each row's
 * current "Y" or "N" value. The caller runs generateFieldList, then setDynamicContainer, then
 * initDynamicFields. That last call fills the container with the rows allowed on the current
 * screen, or hides it when there are no definitions. During onboarding, toggles are only tracked
 * and later gathered by getListOfConsents into one request. Outside onboarding, consents with
 * revoke data are saved per toggle, through updateConsent, a confirm dialog or the bottom-sheet
 * callback set by the host.
 */
package com.dralevia.faxi.account.consents;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DynamicConsentsView {

    private static final String TAG = "DynamicConsentsView";
    /**
     * Replaced wholesale by generateFieldList; it starts empty, so initDynamicFields called first
     * only hides the container.
     */
    private ArrayList<ConsentField> fieldsList = new ArrayList<>();
    /**
     * Holds one entry per definition, including rows the current screen does not show, so
     * getListOfConsents sends all of them.
     */
    private ArrayList<CustomConsentStructure> customUIStructures = new ArrayList<>();
    private LinearLayout dynamicContainer;
    private Context context;

    /**
     * Host callback that opens the bottom sheet; when it is unset, a grant that needs the sheet
     * only updates the row value.
     */
    private DynamicConsentsViewInterface dynamicConsentsView;
    /**
     * True on the settings screen, where toggles are saved immediately; false during onboarding,
     * where values are sent later in bulk.
     */
    private boolean notOnboarding;

    DynamicConsentsView(Context context, boolean notOnboarding) {

        this.context = context;
        this.notOnboarding = notOnboarding;
    }

    void generateFieldList(String response) {
        // Replaces the current definitions; rows already built are left as they are.
        fieldsList = ResponseParser.parseConsents(response);
    }

    void setDynamicContainer(LinearLayout dynamicContainer) {
        this.dynamicContainer = dynamicContainer;
    }

    void initDynamicFields() {

        // With no definitions the container is hidden, so setDynamicContainer must have been
        // called first.
        if (fieldsList.size() > 0) {

            for (int i = 0; i < fieldsList.size(); i++) {

                final ConsentField currentField = fieldsList.get(i);

                final CustomConsentStructure dynamicUIStructure = new CustomConsentStructure(context);
                dynamicUIStructure.setKey(currentField.getId());

                // Calling initDynamicFields again appends a second set of rows and entries rather
                // than replacing them.
                customUIStructures.add(dynamicUIStructure);

                TextView title = dynamicUIStructure.getTitle();

                int titleResourceId = Utils.getStringResourceOrError(context, currentField.getTitleKey());
                // A resource id of 0 means the key has no string resource, and the title keeps its
                // layout text.
                if (titleResourceId != 0) {
                    // Backslashes become spaces before HTML parsing, and the movement method makes
                    // links in the title clickable.
                    title.setText(Utils.fromHtml(context.getString(titleResourceId).replace('\\', ' ')));
                    title.setMovementMethod(LinkMovementMethod.getInstance());
                }

                TextView text = dynamicUIStructure.getText();

                int textResourceId = Utils.getStringResourceOrError(context, currentField.getTextKey());
                if (textResourceId != 0) {

                    Utils.setTextViewHTML(context, text, context.getString(textResourceId).replace('\\', ' '));
                }

                KintoSwitch consentsSwitch = dynamicUIStructure.getConsentsSwitch();

                // The switch is set before its listener is attached, so applying the server state
                // here saves and tracks nothing.
                consentsSwitch.setChecked(currentField.getValue());
                dynamicUIStructure.setValue(currentField.getValue() ? "Y" : "N");

                // Only consents with revoke data send toggles or open a dialog; the others only
                // record the switch's value for getListOfConsents.
                if (currentField.getRevokeConsentData() != null) {
                    consentsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        // On settings, unchecking asks for confirmation when the type is 0, or
                        // sends "N" straight away for other types; during onboarding it is only
                        // tracked.
                        if (!isChecked) {

                            dynamicUIStructure.setValue("N");

                            if (notOnboarding) {
                                if (currentField.getRevokeConsentData().getType() == 0) {

                                    buildDialog(currentField.getRevokeConsentData().getTitle(), currentField.getRevokeConsentData().getText(),
                                            currentField.getId(), currentField.getAnalyticEventName(), consentsSwitch);

                                } else {
                                    updateConsent(currentField.getId(), "N", currentField.getAnalyticEventName());
                                }
                            }else{
                                FirebaseEvents.trackConsentUpdated(currentField.getAnalyticEventName(), "N");
                            }


                        } else {
                            dynamicUIStructure.setValue("Y");

                            // On settings, checking sends "Y" straight away when the type is 0,
                            // while other types open the bottom sheet and wait for its confirm.
                            if (notOnboarding) {
                                if (currentField.getRevokeConsentData().getType() == 0) {
                                    updateConsent(currentField.getId(), "Y", currentField.getAnalyticEventName());
                                } else {

                                    if (dynamicConsentsView != null) {
                                        // The value passed is the one parsed from the server,
                                        // which this listener never changes.
                                        dynamicConsentsView.expandBottomSheet(currentField.getValue(), currentField.getId(), currentField.getRevokeConsentData().getTitle(),
                                                currentField.getRevokeConsentData().getText(), currentField.getRevokeConsentData().getSwitchTitleKey(),
                                                currentField.getAnalyticEventName(), consentsSwitch);
                                    }

                                }
                            }else{
                                FirebaseEvents.trackConsentUpdated(currentField.getAnalyticEventName(), "Y");
                            }

                        }

                    });
                } else {
                    consentsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> dynamicUIStructure.setValue(isChecked ? "Y" : "N"));
                }

                // "profile" in dontShowOn hides the row on settings and "onboarding" hides it
                // during onboarding, though its value is still collected.
                if(notOnboarding){

                    if (!currentField.getDontShowOn().contains("profile")) {
                        dynamicContainer.addView(dynamicUIStructure.getMainView());
                    }

                }else{

                    if (!currentField.getDontShowOn().contains("onboarding")) {
                        dynamicContainer.addView(dynamicUIStructure.getMainView());
                    }

                }
            }

        } else {
            dynamicContainer.setVisibility(View.GONE);
        }
    }

    public void setDynamicConsentsViewInterface(DynamicConsentsViewInterface dynamicConsentsView) {
        this.dynamicConsentsView = dynamicConsentsView;
    }

    /**
     * Builds the bulk request parameters; for two rows, the single entry is consent =
     * [{"key":"a","val":"Y"},{"key":"b","val":"N"}].
     */
    Map<String, String> getListOfConsents() {

        Map<String, String> params = new HashMap<>();

        JSONArray array = new JSONArray();

        for (CustomConsentStructure customUIStructure : customUIStructures) {

            JSONObject srcObj = new JSONObject();
            try {
                srcObj.put("key", customUIStructure.getKey());
                srcObj.put("val", customUIStructure.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            array.put(srcObj);
        }

        params.put("consent", array.toString());

        return params;
    }

    /**
     * Confirm sends "N" for the consent. Cancel re-checks the switch, which fires the row listener
     * with true; for type 0 that calls updateConsent with "Y", which is skipped when the stored
     * value is already "Y".
     */
    private void buildDialog(String title, String text, String consentId, String analyticEventName, SwitchCompat consentsSwitch) {

        int titleResourceId = Utils.getStringResourceOrError(context, title);
        int textResourceId = Utils.getStringResourceOrError(context, text);

        KintoDialog.KintoDialogBuilder builder = new KintoDialog.KintoDialogBuilder(context)
                .setPositiveButton(context.getString(R.string.confirm), "ok", () -> {
                    updateConsent(consentId, "N", analyticEventName);

                }).setNegativeButton(context.getString(R.string.Cancel), "dialog_consent_cancel", () -> consentsSwitch.setChecked(true))
                .setCancelable(true);

        // Backslashes become double quotes here, unlike the spaces used in the row text; a key
        // without a resource leaves the dialog untitled.
        if (titleResourceId != 0)
            builder.setTitle(Utils.fromHtml(context.getString(titleResourceId).replace('\\','"')));

        if (textResourceId != 0)
            builder.setMessage(Utils.fromHtml(context.getString(textResourceId).replace('\\','"')));

        builder.create().show();

    }

    private void updateConsent(final String consentId, final String value, final String analyticEventName) {
        // Nothing is sent when the locally stored value already equals the new one, so the cancel
        // path and repeated toggles make no request.
        if (!UserHelper.getConsentValue(consentId).equals(value)) {
            JSONArray array = new JSONArray();
            JSONObject srcObj = new JSONObject();
            try {
                srcObj.put("key", consentId);
                srcObj.put("val", value);
                array.put(srcObj);

                // Uses the same consent parameter format as getListOfConsents, holding just this
                // one entry.
                Map<String, String> params = new HashMap<>();
                params.put("consent", array.toString());

                NetworkController.getInstance().updateUserInfo(params, new NetworkController.StringServerCallback() {

                    @Override
                    public void onSuccessResponse(String response) {
                        FirebaseEvents.trackConsentUpdated(analyticEventName, value);
                        // The local copy changes only after the server accepts, so a failed
                        // request leaves the stored value unchanged.
                        UserHelper.updateConsentLocal(consentId, value);

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(error instanceof FaxiAPIError) {
                            FaxiAPIError faxiError = (FaxiAPIError) error;
                            Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiError.getErrc() + ", msg: " + faxiError.getMessage());
                            MessageDialog.buildDialog(context, context.getString(R.string.Error), Utils.getStringResourceByErrorNumber(context , faxiError.getErrc()));
                        } else {
                            Logger.error(TAG, "updateUserInfo Connection error");
                            MessageDialog.buildDialog(context, context.getString(R.string.Error), context.getString(R.string.connection_error));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface DynamicConsentsViewInterface {
        /**
         * Receives the row's parsed value, its id, the revoke title and text keys, the switch
         * title key, the event name and the switch. These let the sheet set the switch on collapse
         * or confirm.
         */
        void expandBottomSheet(boolean value, String id, String title, String text, String switchTitleKey,
                               String analyticEventName, KintoSwitch consentsSwitch);
    }

    /**
     * One inflated consent row. value starts as "N", is set from the server state when the row is
     * built, and is then changed only by the switch listener.
     */
    public static class CustomConsentStructure {
        private View mainView;
        private KintoSwitch consentsSwitch;
        private TextView title;
        private TextView text;
        private String key = "";
        private String value = "N";

        CustomConsentStructure(Context context) {
            // Inflated without a parent, so the row stays detached until initDynamicFields adds it
            // to the container.
            this.mainView = LayoutInflater.from(context).inflate(R.layout.dynamic_consent_view, null);

            consentsSwitch = mainView.findViewById(R.id.consents_switch);

            title = mainView.findViewById(R.id.consents_title);

            text = mainView.findViewById(R.id.consents_text);
        }

        View getMainView() {
            return mainView;
        }

        KintoSwitch getConsentsSwitch() {
            return consentsSwitch;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getText() {
            return text;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
