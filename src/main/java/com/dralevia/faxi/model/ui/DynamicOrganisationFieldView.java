/*
 * Builds one form row per organisation field inside a caller-supplied LinearLayout and reads the
 * rows back for change checks, validation and saving. Fields of type 1 show a text input, and all
 * other types show a dropdown. The usual order is: supply the fields (generateFieldList or
 * setFieldList), the container, the custom-fields flag and oid, then call initDynamicFields to
 * inflate the rows and fillDynamicFields to load the user's saved values. After that,
 * checkIfDynamicChanged, validateDynamicFields and getJsonForUpdate read the rows. fieldsList,
 * customUIStructures and dynamicFields are parallel by index, and choosing a dropdown option shows
 * or hides text rows whose visibility rule matches that option's key.
 */
package com.dralevia.faxi.model.ui;

import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.utils.OrganisationDropdownOption;
import com.dralevia.faxi.utils.OrganisationField;
import com.dralevia.faxi.utils.TitleSpinnerAdapter;
import com.dralevia.faxi.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicOrganisationFieldView {
    private ArrayList<OrganisationField> fieldsList;
    private int oid;
    private Context context;
    /**
     * Baseline captured by fillDynamicFields, one entry per field: the loaded text for text rows,
     * and for dropdowns the matched option index as a string ("-1" when nothing matched).
     * checkIfDynamicChanged compares against it, and hidden text rows are reset to it.
     */
    private String[] dynamicFields;
    private boolean useCustomFields;
    private LinearLayout dynamicContainer;
    private ArrayList<CustomUIStructure> customUIStructures;
    private DynamicOrganisationFieldViewInterface viewInterface;
    private TextWatcher textWatcher;

    /**
     * Passed to every CustomUIStructure to choose its layout; only the two TYPE_ values below
     * inflate any views.
     */
    private int uiType;

    public static int TYPE_USER_PROFILE = 1;
    public static int TYPE_USER_ONBOARDING = 2;

    public DynamicOrganisationFieldView(Context context, int uiType){
        this.fieldsList = new ArrayList<>();
        this.customUIStructures = new ArrayList<>();
        this.context = context;
        this.uiType = uiType;
    }

    public void generateFieldList(String json){
        // Replaces the list reference, whereas setFieldList copies into the existing list; either
        // must happen before initDynamicFields, because every later method indexes rows by this
        // list.
        this.fieldsList = ResponseParser.parseOrganisationJson(json);
    }

    public void setFieldList(ArrayList<OrganisationField> fieldList){
        this.fieldsList.clear();
        this.fieldsList.addAll(fieldList);
    }

    public void setDynamicContainer(LinearLayout layout){
        this.dynamicContainer = layout;
    }

    public void setUseCustomFields(boolean useCustomFields){
        this.useCustomFields = useCustomFields;
    }

    public void setTextWatcher(TextWatcher watcher){
        this.textWatcher = watcher;
    }

    public void setViewInterface(DynamicOrganisationFieldViewInterface viewInterface){
        this.viewInterface = viewInterface;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    /**
     * Needed before calling initDynamicFields again, because init appends rows and structures
     * rather than replacing them. The container must already be set.
     */
    public void clearDynamicFields(){
        if(dynamicContainer.getChildCount() > 0) {
            dynamicContainer.removeAllViews();
        }
        customUIStructures.clear();
    }

    public void initDynamicFields(){
        // With no fields, or with custom fields off, the container is hidden and no structures are
        // built; fillDynamicFields then either skips everything or loops over nothing.
        if(fieldsList.size() > 0 && useCustomFields){
            dynamicFields = new String[fieldsList.size()];
            // Records the last text row so that only it gets the IME "done" action. For example,
            // with fields [text, dropdown, text] the position ends at 2.
            boolean isTextFieldPresent = false;
            int textFieldPosition = -1;
            for(int i = 0; i < fieldsList.size(); i++){
                OrganisationField field = fieldsList.get(i);
                CustomUIStructure structure = new CustomUIStructure(context,uiType);
                customUIStructures.add(structure);
                TextView titleView = structure.getTextView();
                titleView.setText(Utils.getLocalization(context, field));
                final AppCompatEditText editText = structure.getEditText();
                final FrameLayout spinnerLayout = structure.getSpinnerLayout();
                final Spinner spinner = structure.getSpinner();
                if(field.getType() == 1){
                    spinnerLayout.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    // A tap anywhere on the row focuses the input; for dropdown rows the same tap
                    // opens the spinner instead.
                    structure.getHolder().setOnClickListener(v -> editText.requestFocus());
                    isTextFieldPresent = true;
                    textFieldPosition = i;
                }
                else{
                    spinnerLayout.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                    structure.getHolder().setOnClickListener(v -> spinner.performClick());
                }
                dynamicContainer.addView(structure.getMainView());
            }
            if(isTextFieldPresent){
                customUIStructures.get(textFieldPosition).getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
        else{
            dynamicContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after initDynamicFields, since it indexes customUIStructures and writes into
     * dynamicFields. Each value comes from the user's stored custom fields under the field's load
     * parameter.
     */
    public void fillDynamicFields(final View.OnFocusChangeListener listener){
        if(useCustomFields) {
            for (int i = 0; i < fieldsList.size(); i++) {
                final int finalCounter = i;
                final String value = parseUserCustomFields(fieldsList.get(i).getLoadParameter());
                if (fieldsList.get(i).getType() == 1) {
                    AppCompatEditText editText = customUIStructures.get(i).getEditText();
                    editText.setText(value);
                    if (textWatcher != null) {
                        editText.addTextChangedListener(textWatcher);
                    }
                    if (listener != null) {
                        editText.setOnFocusChangeListener(listener);
                    }
                    dynamicFields[i] = value;
                } else {
                    List<String> dropdownOptions = new ArrayList<>();
                    // Position 0 is a placeholder, so option index n sits at spinner position n+1.
                    dropdownOptions.add(0, context.getString(R.string.please_choose));
                    if (fieldsList.get(i).getDropdownOptions() != null && !fieldsList.get(i).getDropdownOptions().isEmpty()) {

                        for (OrganisationDropdownOption option : fieldsList.get(i).getDropdownOptions()) {
                            dropdownOptions.add(Utils.getLocalization(context, option));
                        }
                    }
                    Spinner spinner = customUIStructures.get(i).getSpinner();
                    TitleSpinnerAdapter spinnerAdapter = new TitleSpinnerAdapter(context, dropdownOptions, R.layout.up_spinner_item, R.layout.up_spinner_item_dropdown);
                    spinner.setAdapter(spinnerAdapter);
                    // Worked example: if the saved key matches option 2, then 2 is stored as "2"
                    // and the spinner selects position 3. With no saved value or no match, "-1" is
                    // stored and position 0 (the placeholder) is selected.
                    int dropDownValue = -1;
                    if(!value.equals("")) {
                        dropDownValue = returnValueForSpinner(fieldsList.get(i), value);
                    }
                    dynamicFields[i] = String.valueOf(dropDownValue);
                    spinner.setSelection(++dropDownValue);
                    // dropDownValue is now a spinner position; a real option re-evaluates
                    // dependent text rows, and the placeholder hides every text row that has a
                    // visibility rule.
                    if(dropDownValue != 0) {
                        checkIfShouldShowNewField(i, dropDownValue);
                    } else {
                        hideFields();
                    }
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Choosing the placeholder changes nothing: row visibility stays as it
                            // is and the interface is not notified.
                            if (position != 0) {
                                checkIfShouldShowNewField(finalCounter, position);
                                if(viewInterface != null){
                                    viewInterface.isTextChanged();
                                }
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true at the first row that differs from the loaded baseline. Subtracting 1 from the
     * spinner position maps it back to an option index, so the placeholder compares as "-1".
     */
    public boolean checkIfDynamicChanged(){
        if(customUIStructures != null){
            for(int i = 0; i < customUIStructures.size(); i++){
                if(fieldsList.get(i) != null && fieldsList.get(i).getType() == 1) {
                    AppCompatEditText editText = customUIStructures.get(i).getEditText();
                    if (!dynamicFields[i].equals(editText.getText().toString())){
                        return true;
                    }
                }
                else{
                    Spinner spinner = customUIStructures.get(i).getSpinner();
                    if (!dynamicFields[i].equals(String.valueOf(spinner.getSelectedItemPosition()-1))){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only visible rows are checked, so text rows hidden by a dropdown are skipped. A dropdown is
     * validated only while on the placeholder, by running the field's rules on an empty string.
     * Types other than 1 and 2 are never checked. The first failure shows an error dialog, moves
     * focus to the row and returns false.
     */
    public boolean validateDynamicFields(){
        for(int i = 0; i < fieldsList.size(); i++){
            if(fieldsList.get(i).getType() == 1 && customUIStructures.get(i)
                    .getMainView().getVisibility() == View.VISIBLE) {
                AppCompatEditText editText = customUIStructures.get(i).getEditText();
                String validationResult = Utils.validateFieldAndGetError(context, editText, fieldsList.get(i).getValidation());
                if (!validationResult.equals("")) {
                    MessageDialog.buildDialog(context, context.getString(R.string.Error), validationResult);
                    // Clearing focus first means the request produces a fresh focus change even
                    // when the field already had focus.
                    if(editText.isFocused()){
                        editText.clearFocus();
                    }
                    editText.requestFocus();
                    return false;
                }
            }
            else if(fieldsList.get(i).getType() == 2 && customUIStructures.get(i)
                    .getMainView().getVisibility() == View.VISIBLE){
                Spinner spinner = customUIStructures.get(i).getSpinner();
                if(spinner.getSelectedItemPosition() == 0){
                    String validationResult = Utils.validateFieldAndGetError(context, "", fieldsList.get(i).getValidation());
                    if (!validationResult.equals("")) {
                        MessageDialog.buildDialog(context, context.getString(R.string.Error), validationResult);
                        if (spinner.isFocused()) {
                            spinner.clearFocus();
                        }
                        spinner.requestFocus();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Keys come from each field's update parameter. A text row that is hidden sends an empty
     * string, so its stored value is cleared. Dropdown rows are always sent, whatever their
     * visibility.
     */
    public JSONObject getJsonForUpdate(){
        JSONObject jsonObject = new JSONObject();
        for(int i = 0; i < fieldsList.size(); i++){
            if(fieldsList.get(i).getType() == 1) {
                AppCompatEditText editText = customUIStructures.get(i).getEditText();
                try {
                    if(customUIStructures.get(i).getMainView().getVisibility() == View.VISIBLE){
                        jsonObject.put(fieldsList.get(i).getUpdateParameter(), editText.getText());
                    }
                    else{
                        jsonObject.put(fieldsList.get(i).getUpdateParameter(), "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                Spinner spinner = customUIStructures.get(i).getSpinner();
                try {
                    // The spinner position minus 1 gives the option index; the placeholder gives
                    // -1, which returnKeyFromSpinner turns into "".
                    jsonObject.put(fieldsList.get(i).getUpdateParameter(), returnKeyFromSpinner(fieldsList.get(i), spinner.getSelectedItemPosition()-1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /**
     * Linear search by option key; returns -1 when there are no options or no key equals the
     * needle.
     */
    private int returnValueForSpinner(OrganisationField field, String needle){
        ArrayList<OrganisationDropdownOption> options = field.getDropdownOptions();
        if(options != null && options.size() > 0){
            for(int i = 0; i < options.size(); i++){
                if(options.get(i).getKey().equals(needle)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * One inflated row that holds a title, a text input and a spinner. Only the views suited to
     * the field type are made visible.
     */
    public class CustomUIStructure{
        private View mainView;
        private LinearLayout holder;
        private TextView textView;
        private AppCompatEditText editText;
        private Spinner spinner;
        private FrameLayout spinnerLayout;

        CustomUIStructure(Context context, int uiType){
            LayoutInflater inflater = LayoutInflater.from(context);
            // Both layouts expose the same set of views under different ids.
            if(uiType == TYPE_USER_ONBOARDING) {
                mainView = inflater.inflate(R.layout.community_dynamic_cell, null);
                holder = mainView.findViewById(R.id.cdc_holder);
                textView = (TextView) mainView.findViewById(R.id.cdc_title);
                editText = (AppCompatEditText) mainView.findViewById(R.id.cdc_text);
                spinner = mainView.findViewById(R.id.cdc_spinner);
                spinnerLayout = mainView.findViewById(R.id.cdc_spinner_layout);
            }
            else if(uiType == TYPE_USER_PROFILE){
                mainView = inflater.inflate(R.layout.user_profile_dynamic_field, null);
                holder = mainView.findViewById(R.id.updf_holder);
                textView = (TextView) mainView.findViewById(R.id.updf_title);
                editText = (AppCompatEditText) mainView.findViewById(R.id.updf_edit_text);
                spinner = mainView.findViewById(R.id.updf_spinner);
                spinnerLayout = mainView.findViewById(R.id.updf_spinner_layout);
            }
        }

        View getMainView(){
            return mainView;
        }

        public LinearLayout getHolder() {
            return holder;
        }

        public void setHolder(LinearLayout holder) {
            this.holder = holder;
        }

        TextView getTextView(){
            return textView;
        }

        AppCompatEditText getEditText(){
            return editText;
        }

        public Spinner getSpinner() {
            return spinner;
        }

        public void setSpinner(Spinner spinner) {
            this.spinner = spinner;
        }

        FrameLayout getSpinnerLayout(){
            return spinnerLayout;
        }
    }

    /**
     * custom_fields is a JSON object keyed by the oid as a string, and its entry is parsed again
     * as an object. For example, {"12":{"dept":"A"}} with oid 12 and key "dept" gives "A". A
     * missing entry, missing key or any JSON parse failure gives "".
     */
    private String parseUserCustomFields(String key){
        User user = UserHelper.getUser();
        String customFields = user.getCustom_fields();
        try {
            JSONObject jsonObject = new JSONObject(customFields);
            if(jsonObject.has(String.valueOf(oid))){
                String organisationJson = jsonObject.optString(String.valueOf(oid),"");
                if(!organisationJson.equals("")){
                    JSONObject objectForOrganisation = new JSONObject(organisationJson);
                    return objectForOrganisation.optString(key,"");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * position is an option index (spinner position minus 1). A negative index, empty options, or
     * a null or empty key all give "".
     */
    private String returnKeyFromSpinner(OrganisationField field, int position){
        ArrayList<OrganisationDropdownOption> options = field.getDropdownOptions();
        if(options != null && options.size() > 0 && position >= 0 && options.get(position).getKey() != null && !options.get(position).getKey().equals("")){
            return options.get(position).getKey();
        }
        else{
            return "";
        }
    }

    /**
     * value is a spinner position, so value-1 is the option index; for example, selecting position
     * 2 uses option 1's key. Every text field with a visibility rule is re-evaluated against this
     * one key, whichever dropdown set it.
     */
    private void checkIfShouldShowNewField(int position, int value){
        String keyToCheck = fieldsList.get(position).getDropdownOptions().get(value-1).getKey();
        for(int i = 0; i < fieldsList.size(); i++){
            if(fieldsList.get(i).getType() == 1 && fieldsList.get(i).getOrganisationVisibility() != null) {
                if (fieldsList.get(i).getOrganisationVisibility().getValue().equals(keyToCheck)) {
                    customUIStructures.get(i).getMainView().setVisibility(View.VISIBLE);
                } else {
                    // Resetting to the loaded value before hiding drops unsaved edits in the
                    // hidden row, so it cannot report a change later.
                    customUIStructures.get(i).getEditText().setText(dynamicFields[i]);
                    customUIStructures.get(i).getMainView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Used when a dropdown loads with no selection; dependent text rows are reset and hidden until
     * an option is chosen.
     */
    private void hideFields(){
        for(int i = 0; i < fieldsList.size(); i++){
            if(fieldsList.get(i).getType() == 1 && fieldsList.get(i).getOrganisationVisibility() != null) {
                customUIStructures.get(i).getEditText().setText(dynamicFields[i]);
                customUIStructures.get(i).getMainView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Raised only when the user picks a real dropdown option, not the placeholder.
     */
    public interface DynamicOrganisationFieldViewInterface{
        void isTextChanged();
    }
}
