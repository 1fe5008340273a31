/*
 * Shows one group's profile and lets its owner edit it, change its logo, switch its restriction,
 * share its link, message members, pre-approve emails and authorise pending members. The
 * organisation comes from UserHelper by the "OID" extra, or the selected one when that is absent.
 * Loading runs as a callback chain: getOrganisationUniqueId, then getGroupDescription, then
 * fillUI. Saving geocodes the address, posts the main fields, then the unique id and description
 * only if they changed, and ends in getUserInfo, which restarts the load chain. One shared
 * progressDialog is opened before each chain and closed by whichever callback ends it.
 */
package com.dralevia.faxi.account.community.groupAccount;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAccountActivity extends LokaliseActivity {

    /**
     * Request code that routes the camera result in onActivityResult. It must differ from
     * REQUEST_IMAGE_GALLERY, from the crop library's own request code and from the permission
     * request code 101.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 998;
    private static final int REQUEST_IMAGE_GALLERY = 997;
    private TextView tvGroupLink, tvGroupRestriction;
    private TextView tvPreApproveTitle, tvPreApproveNote;
    private TextView tvGdAddress1, tvGdAddress2, tvGdCity;
    EditText etGroupMessage;
    private EditText etGdName, etGdAddress1, etGdAddress2, etGdPostcode, etGdCity, etGdPhone, etGdEmail, etGdStatus, etGdDomain, etGdUniqueId, etGdDescription;
    private Spinner spGdCountry;
    private Spinner spCurrency;
    private ListView lvMembers;
    private LinearLayout llFocus;

    private KintoButtonSecondary btnSwitch, btnShare, btnSend, btnPreApprove, btnManage;
    private KintoButtonPrimary btnGdEdit, btnGdSave;
    private KintoButtonSecondary btnGdCancel;
    /**
     * Skips the first country-spinner callback, which follows the selection fillUI sets. Once it
     * is cleared, every later selection shows or hides the address fields.
     */
    private boolean firstSelect = true;
    private ImageView tvSpinnerIcon;
    private ImageView tvCurrencySpinnerIcon;
    private KintoDialog alert;

    /**
     * ISO-style country codes that line up index by index with the display array
     * register_country_array in the spinner. Spinner position i is therefore sent as countries[i].
     */
    private String[] countries;
    /**
     * Currency codes used both as the spinner's entries and as the values sent, so a spinner
     * position maps straight to currencies[position].
     */
    private String[] currencies;
    /**
     * Set by loadCoords from the geocoder reply, and read by updateOrganisationData, which only
     * runs after they are set.
     */
    private String lat, lng;
    gaListOfMembersAdapter membersAdapter;
    /**
     * Replaced by the server list on each getListOfAuthMembers success, or by an empty array when
     * the reply has no "authlist".
     */
    private JSONArray authMembers = new JSONArray();
    private JSONArray preApprovedMembers = new JSONArray();
    private User user = UserHelper.getUser();
    Organisation organisation;
    /**
     * Last values fetched from the server, with "{ }" already turned into "".
     * updateOrganisationData compares the edited text with them to decide whether the extra
     * unique-id and description requests are needed.
     */
    private String uIdentifier, groupDescription;
    /**
     * Zero means no "OID" extra was given, so the selected organisation is used instead.
     */
    private int oid;
    /**
     * Created in onCreate on the main thread, so the runnables posted to it show and dismiss the
     * progress dialog on the UI thread.
     */
    private Handler guiThread;
    /**
     * One dialog shared by all chains. Each startProgressDialog replaces it, and
     * stopProgressDialog closes whichever one is current.
     */
    private ProgressDialog progressDialog;

    private CircleImageView logo;
    /**
     * Holds the camera output target or the picked gallery image. It is saved in
     * onSaveInstanceState, so a recreated activity can still find the photo when the capture
     * result arrives.
     */
    private Uri pictureUri;
    /**
     * Position of "GB" in countries. It stays 0 if "GB" is missing, and then the first entry gets
     * the UK address rules.
     */
    private int indexOfUKCountry = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_account);

        // Restores the camera target. Without it, a capture result delivered to a recreated
        // activity would call cropImage with null.
        if (savedInstanceState != null) {
            pictureUri = savedInstanceState.getParcelable("pictureUri");
        }
        // Resize mode lets the layout shrink above the keyboard. onDestroy switches the window
        // back to pan mode.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        guiThread = new Handler();

        oid = 0;
        if (getIntent().hasExtra("OID")) {
            oid = getIntent().getIntExtra("OID", 0);
        }
        // Picks the organisation once here; fillUI repeats the same choice each time it runs, so
        // later refreshes use the current stored copy.
        if (oid != 0) {
            organisation = UserHelper.getOrganisation(oid);
        } else {
            organisation = UserHelper.getSelectedOrganisation();
        }

        // Views must exist before loadOrganisationProfile writes into logo and before any callback
        // calls fillUI.
        initUI();

        // Loaded before the network chain starts because fillUI and the save path index into these
        // arrays.
        countries = getResources().getStringArray(R.array.register_country_code_array);
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals("GB")) {
                indexOfUKCountry = i;
                break;
            }
        }
        currencies = getResources().getStringArray(R.array.currency_codes);
        // Shows the logo at once from the organisation's current tspic, while the text fields wait
        // for the server chain below.
        loadOrganisationProfile();
        // The dialog opened here is closed by getGroupDescription or by an error callback earlier
        // in the chain.
        startProgressDialog(getString(R.string.loading), getString(R.string.ga_loading_getting_group));
        getOrganisationUniqueId();
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseScreenHit.trackGroupAccountActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void initUI() {
        btnSwitch = (KintoButtonSecondary) findViewById(R.id.ga_btn_switch_group);
        // Toggles the restriction. A value ending in "C" is sent as "O" and anything else as "C".
        // For example "C" becomes "O", and "O" becomes "C".
        btnSwitch.setOnClickListener(new TrackedViewOnClickListener(v -> {
            startProgressDialog(getString(R.string.loading), getString(R.string.ga_loading_updating_group));
            switchGroupRestriction(organisation.getRestriction().endsWith("C") ? "O" : "C");
        }));
        btnShare = (KintoButtonSecondary) findViewById(R.id.ga_btn_share_group);
        btnShare.setOnClickListener(new TrackedViewOnClickListener(v -> shareGroupLink()));

        btnSend = (KintoButtonSecondary) findViewById(R.id.ga_btn_send_msg);
        btnSend.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // An empty message sends no request and shows an error instead.
            if (!etGroupMessage.getText().toString().isEmpty()) {
                startProgressDialog(getString(R.string.loading), getString(R.string.ga_loading_sending_group_msg));
                NetworkController.getInstance().sendGroupMessage(String.valueOf(user.getId()), String.valueOf(organisation.getId()), etGroupMessage.getText().toString(), new NetworkController.StringServerCallback() {
                    @Override
                    public void onSuccessResponse(String response) {
                        stopProgressDialog();
                        // The text is cleared only on success, so a failed send keeps the message
                        // for another try. An error just closes the progress dialog with no
                        // message.
                        etGroupMessage.setText("");
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.success), getString(R.string.ga_msg_message_sent));
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopProgressDialog();
                    }
                });
            } else {
                MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.ga_error_empty_msg));
            }
        }));

        btnPreApprove = (KintoButtonSecondary) findViewById(R.id.ga_btn_pre_approval);
        btnPreApprove.setOnClickListener(new TrackedViewOnClickListener(v -> buildPreApproveDialog()));

        btnManage = (KintoButtonSecondary) findViewById(R.id.ga_btn_manage);
        btnManage.setOnClickListener(new TrackedViewOnClickListener(v -> {
            startProgressDialog(getString(R.string.loading), getString(R.string.ga_loading_getting_members));
            // true makes the success callback build the manage dialog once the member list has
            // arrived.
            getListOfAuthMembers(true);
        }));

        btnGdEdit = (KintoButtonPrimary) findViewById(R.id.ga_gd_button_edit);
        btnGdEdit.setOnClickListener(new TrackedViewOnClickListener(v -> editGroupDetails(true, false)));

        btnGdSave = (KintoButtonPrimary) findViewById(R.id.ga_gd_button_save);
        btnGdSave.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Fields are validated before the confirmation dialog. Confirming calls
            // editGroupDetails(false, true), which leaves edit mode and starts the save chain.
            if (checkFields()) {
                new KintoDialog.KintoDialogBuilder(this).setTitle(getString(R.string.ga_msg_sure_title)).setMessage(getString(R.string.ga_msg_save_sure_msg)).setPositiveButton(getString(R.string.yes), "group_account_save_changes_dialog_ok", () -> {
                    editGroupDetails(false, true);
                }).setNegativeButton(getString(R.string.no), "group_account_save_changes_dialog_ok", null).setCancelable(true).create().show();
            }
        }));

        btnGdCancel = (KintoButtonSecondary) findViewById(R.id.ga_gd_button_cancel);
        btnGdCancel.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Leaving edit mode without saving runs fillUI, which overwrites any edits with the
            // stored organisation values.
            editGroupDetails(false, false);
            llFocus.requestFocus();
        }));

        ((TextView) findViewById(R.id.ga_group_name)).setText(organisation.getName());

        tvGroupRestriction = (TextView) findViewById(R.id.ga_group_restriction);
        tvPreApproveTitle = (TextView) findViewById(R.id.ga_pre_approval_title);
        tvPreApproveNote = (TextView) findViewById(R.id.ga_pre_approval_note);
        tvGroupLink = (TextView) findViewById(R.id.ga_group_link);

        tvGdAddress1 = (TextView) findViewById(R.id.ga_gd_address1_title);
        tvGdAddress2 = (TextView) findViewById(R.id.ga_gd_address2_title);
        tvGdCity = (TextView) findViewById(R.id.ga_gd_city_title);
        tvSpinnerIcon = (ImageView) findViewById(R.id.ga_gd_spinner_icon);
        tvCurrencySpinnerIcon = (ImageView) findViewById(R.id.ga_gd_spinner_icon_currency);
        etGroupMessage = (EditText) findViewById(R.id.ga_group_msg_text);

        etGdName = (EditText) findViewById(R.id.ga_gd_group_name);
        etGdAddress1 = (EditText) findViewById(R.id.ga_gd_address1);
        etGdAddress2 = (EditText) findViewById(R.id.ga_gd_address2);
        etGdPostcode = (EditText) findViewById(R.id.ga_gd_postcode);
        etGdCity = (EditText) findViewById(R.id.ga_gd_city);
        etGdPhone = (EditText) findViewById(R.id.ga_gd_phone);
        etGdEmail = (EditText) findViewById(R.id.ga_gd_email);
        etGdStatus = (EditText) findViewById(R.id.ga_gd_status);
        etGdDomain = (EditText) findViewById(R.id.ga_gd_domain);
        etGdUniqueId = (EditText) findViewById(R.id.ga_gd_unique_id);
        etGdDescription = (EditText) findViewById(R.id.ga_gd_description);

        spGdCountry = (Spinner) findViewById(R.id.ga_gd_country);
        // Both spinners stay disabled until editGroupDetails(true, ...) enables them with the text
        // fields.
        spGdCountry.setEnabled(false);
        spGdCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The first callback comes from the initial selection, not from the user
                if (!firstSelect) {
                    // The UK position hides both address lines and the city, because for that
                    // country only the postcode is used for geocoding. Any other country shows
                    // them again.
                    if (position == indexOfUKCountry) {
                        etGdAddress1.setVisibility(View.GONE);
                        etGdAddress2.setVisibility(View.GONE);
                        etGdCity.setVisibility(View.GONE);
                        tvGdAddress1.setVisibility(View.GONE);
                        tvGdAddress2.setVisibility(View.GONE);
                        tvGdCity.setVisibility(View.GONE);
                    } else {
                        etGdAddress1.setVisibility(View.VISIBLE);
                        etGdAddress2.setVisibility(View.VISIBLE);
                        etGdCity.setVisibility(View.VISIBLE);
                        tvGdAddress1.setVisibility(View.VISIBLE);
                        tvGdAddress2.setVisibility(View.VISIBLE);
                        tvGdCity.setVisibility(View.VISIBLE);
                    }
                } else {
                    firstSelect = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spCurrency = (Spinner) findViewById(R.id.ga_gd_currency);
        spCurrency.setEnabled(false);

        llFocus = (LinearLayout) findViewById(R.id.ga_focus_layout);
        logo = findViewById(R.id.ga_logo);

        TextView changeLogo = findViewById(R.id.ga_change_logo);
        // A single tracked listener is shared by the logo image and the "change logo" text, so
        // both open the same options dialog.
        TrackedViewOnClickListener changeLogoClick = new TrackedViewOnClickListener(v -> {
            selectImageOption();
        });
        logo.setOnClickListener(changeLogoClick);
        changeLogo.setOnClickListener(changeLogoClick);
    }

    private void fillUI() {
        // Rereads the organisation and user from UserHelper on every call, so the form shows
        // whatever copy is stored there after a refresh.
        if (oid != 0) {
            organisation = UserHelper.getOrganisation(oid);
        } else {
            organisation = UserHelper.getSelectedOrganisation();
        }
        user = UserHelper.getUser();
        // Only an exact "C" shows the closed-group text and the pre-approval title, note and
        // button. Any other value hides them and shows the open-group text.
        if (organisation.getRestriction().equals("C")) {
            tvGroupRestriction.setText(R.string.joinGroup_org_restriction_closed);
            btnSwitch.setText(R.string.ga_switch_restriction_open);
            tvPreApproveTitle.setVisibility(View.VISIBLE);
            tvPreApproveNote.setVisibility(View.VISIBLE);
            btnPreApprove.setVisibility(View.VISIBLE);
        } else {
            tvGroupRestriction.setText(R.string.joinGroup_org_restriction_open);
            btnSwitch.setText(R.string.ga_switch_restriction_closed);
            tvPreApproveTitle.setVisibility(View.GONE);
            tvPreApproveNote.setVisibility(View.GONE);
            btnPreApprove.setVisibility(View.GONE);
        }
        etGdName.setText(organisation.getName());
        etGdPostcode.setText(organisation.getPostcode());
        etGdPhone.setText(organisation.getPhone());
        etGdEmail.setText(organisation.getEmail());
        etGdStatus.setText(organisation.getNote());
        etGdDomain.setText(organisation.getDomain());
        // These two come from the server chain, not from the organisation object, so fillUI must
        // run after both have been fetched.
        etGdUniqueId.setText(uIdentifier);
        etGdDescription.setText(groupDescription);

        ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(this, R.array.register_country_array, R.layout.up_spinner_item);
        countryAdapter.setDropDownViewResource(R.layout.up_spinner_item_dropdown);
        spGdCountry.setAdapter(countryAdapter);
        // Linear search over the codes. If the organisation's country is not in the array, the
        // spinner keeps its default first position.
        for (int i = 0; i < countries.length; i++) {
            if (organisation.getCountry().equals(countries[i])) {
                spGdCountry.setSelection(i);
                break;
            }
        }
        ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(this, R.array.currency_codes, R.layout.up_spinner_item);
        currencyAdapter.setDropDownViewResource(R.layout.up_spinner_item_dropdown);
        spCurrency.setAdapter(currencyAdapter);
        for (int i = 0; i < currencies.length; i++) {
            if (organisation.getCurrency().equals(currencies[i])) {
                spCurrency.setSelection(i);
                break;
            }
        }
        // Both "UK" and "GB" hide the address fields. In that case the address texts are not set
        // here and keep whatever they held before.
        if (organisation.getCountry().equals("UK") || organisation.getCountry().equals("GB")) {
            tvGdAddress1.setVisibility(View.GONE);
            etGdAddress1.setVisibility(View.GONE);
            tvGdAddress2.setVisibility(View.GONE);
            etGdAddress2.setVisibility(View.GONE);
            tvGdCity.setVisibility(View.GONE);
            etGdCity.setVisibility(View.GONE);
        } else {
            tvGdAddress1.setVisibility(View.VISIBLE);
            etGdAddress1.setVisibility(View.VISIBLE);
            tvGdAddress2.setVisibility(View.VISIBLE);
            etGdAddress2.setVisibility(View.VISIBLE);
            tvGdCity.setVisibility(View.VISIBLE);
            etGdCity.setVisibility(View.VISIBLE);
            etGdAddress1.setText(organisation.getAddress1());
            etGdAddress2.setText(organisation.getAddress2());
            etGdCity.setText(organisation.getCity());
        }
        // Builds the public group link from the server base and the fastcode. For example,
        // fastcode "abc" gives "<server>/@abc". shareGroupLink later reads the link back from this
        // view.
        String shortcode = StaticConstants.getServer(GroupAccountActivity.this) + "/@" + organisation.getFastcode();
        tvGroupLink.setText(shortcode);
    }

    final void loadOrganisationProfile() {
        // A tspic of 0 shows the bundled placeholder. Any other value loads the LOGO file from the
        // organisation endpoint through GlideHelper, which is also given the tspic.
        if (organisation.getTspic() != 0) {
            String path = StaticConstants.getServer(this) + "/api/organisation/" + organisation.getId() + "?file=LOGO";
            GlideHelper.cacheOrLoadOrganisationPicture(this, logo, path, organisation.getTspic());
        } else {
            logo.setImageResource(R.drawable.ic_organisation_placeholder);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 101 is the camera permission asked for in selectImageOption. If permission
        // is denied or the result is empty, nothing happens.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            }
        }
    }

    public void selectImageOption() {
        final View view = View.inflate(this, R.layout.profile_picture_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        TextView takePhoto = view.findViewById(R.id.pp_dialog_take_photo);
        TextView library = view.findViewById(R.id.pp_dialog_library);
        TextView picDelete = view.findViewById(R.id.pp_dialog_delete);
        TextView cancel = view.findViewById(R.id.pp_dialog_cancel);

        takePhoto.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // With permission already granted the capture starts now. Otherwise it starts from
            // onRequestPermissionsResult. The options dialog closes either way.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
            }
            alertDialog.dismiss();
        }));

        library.setOnClickListener(new TrackedViewOnClickListener(view1 -> {
            chooseFromGallery();
            alertDialog.dismiss();
        }));

        picDelete.setOnClickListener(new TrackedViewOnClickListener(view1 -> {
            // The delete runs only if the confirmation's "yes" is tapped. Answering "no" leaves
            // the options dialog open.
            Runnable runnable = () -> {
                NetworkController.getInstance().deleteOrganisationPicture("LOGO", organisation.getId(), new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        // Setting tspic to 0 locally makes loadOrganisationProfile show the
                        // placeholder before the refresh chain in getUserInfo completes.
                        organisation.setTspic(0);
                        loadOrganisationProfile();
                        getUserInfo();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopProgressDialog();
                    }
                });
                alertDialog.dismiss();
            };
            showConfirmationDialog(getString(R.string.community_picture_confirm_delete), runnable);
        }));

        cancel.setOnClickListener(new TrackedViewOnClickListener((v) -> {
            alertDialog.dismiss();
        }));

        // Delete is offered only when a logo exists, meaning tspic is non-zero.
        if (organisation.getTspic() != 0) {
            picDelete.setVisibility(View.VISIBLE);
        } else {
            picDelete.setVisibility(View.GONE);
        }

        alertDialog.setView(view);
        alertDialog.show();
    }

    private void chooseFromGallery() {
        Intent pickImage = new Intent(Intent.ACTION_PICK);
        pickImage.setType("image/*");
        startActivityForResult(pickImage, REQUEST_IMAGE_GALLERY);
    }

    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle image capture, the tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File fileImage = null;
            try {
                // If the file cannot be created, the stack trace is printed and no capture intent
                // is sent.
                fileImage = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (fileImage != null) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws. The content URI lets the camera app write into the app's
                // private pictures folder.
                pictureUri = FileProvider.getUriForFile(this, "com.dralevia.faxi.fileprovider", fileImage);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                // These extras ask camera apps to open the front camera. Apps that do not know
                // them ignore them.
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Locale.ROOT keeps the timestamp digits ASCII in any device locale. createTempFile adds a
        // unique number between the "JPEG_<timestamp>_" prefix and ".jpg", so two photos taken in
        // the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void cropImage(Uri uri) {
        // Crops to a 1:1 square with a requested size of 512 by 512 and JPEG output. The on-screen
        // crop outline is a rectangle from Android P on and an oval below it. The library returns
        // its result under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setCropShape(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? CropImageView.CropShape.RECTANGLE : CropImageView.CropShape.OVAL).setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setRequestedSize(512, 512).setAspectRatio(1, 1).start(this);
    }

    private void showConfirmationDialog(String message, Runnable callback) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // Not cancelable, so the user must choose. The callback runs only for "yes".
        dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            callback.run();
        }).setNegativeButton(getString(R.string.no), (dialog, which) -> {
            // close dialog
            dialog.dismiss();
        });
        androidx.appcompat.app.AlertDialog dialogConfirm = dialogBuilder.create();
        dialogConfirm.show();
    }

    private void uploadImage(Bitmap bitmap) {
        // The logo already shows the local bitmap. Success runs getUserInfo to refresh the data.
        // Failure calls loadOrganisationProfile, which replaces the preview with the server logo
        // or the placeholder, and then shows a connection error.
        NetworkController.getInstance().uploadOrganisationImage(String.valueOf(organisation.getId()), "LOGO", bitmap, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                getUserInfo();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                loadOrganisationProfile();
                MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), getString(R.string.connection_error));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so the camera target survives recreation.
        outState.putParcelable("pictureUri", pictureUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // The capture intent writes to EXTRA_OUTPUT, so the photo is read from pictureUri rather
        // than from the returned intent.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            cropImage(pictureUri);
        } else if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery returns the chosen image as the intent's data URI, which is kept and
            // then cropped.
            pictureUri = imageReturnedIntent.getData();
            cropImage(pictureUri);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is matched by request code alone. The result code then decides
            // between upload and logging.
            CropImage.ActivityResult result = CropImage.getActivityResult(imageReturnedIntent);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Decodes the cropped file, shows it at once and uploads it.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    logo.setImageBitmap(bitmap);
                    uploadImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop errors are only logged, and the current logo stays.
                Logger.error(result.getError().getLocalizedMessage());
            }
        }
    }

    /**
     * Checks run in a fixed order: name, then address and city, then postcode, then email. The
     * first failure shows its message, puts focus on that field and returns false, so only one
     * error is reported per tap.
     */
    private boolean checkFields() {
        if (etGdName.getText().toString().isEmpty()) {
            MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.ga_gd_error_gname));
            if (etGdName.isFocused()) {
                etGdName.clearFocus();
            }

            etGdName.requestFocus();
            return false;
        }
        if (spGdCountry.getSelectedItemPosition() != indexOfUKCountry) {
            if (etGdAddress1.getVisibility() == View.VISIBLE && etGdAddress1.getText().toString().isEmpty()) {
                MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.ga_gd_error_address));
                if (etGdAddress1.isFocused()) {
                    etGdAddress1.clearFocus();
                }
                etGdAddress1.requestFocus();
                return false;
            }
            if (etGdCity.getVisibility() == View.VISIBLE && etGdCity.getText().toString().isEmpty()) {
                MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.ga_gd_error_city));
                if (etGdCity.isFocused()) {
                    etGdCity.clearFocus();
                }
                etGdCity.requestFocus();
                return false;
            }
        }

        if (etGdPostcode.getText().toString().isEmpty()) {
            MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.ga_gd_error_postcode));
            if (etGdPostcode.isFocused()) {
                etGdPostcode.clearFocus();
            }

            etGdPostcode.requestFocus();
            return false;
        }

        // Postcodes longer than 10 characters fail. For example, an 11-character entry is rejected
        // and a 10-character one passes.
        if (etGdPostcode.getText().toString().length() > 10) {
            MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.register_js_err_postcodetoolong));
            if (etGdPostcode.isFocused()) {
                etGdPostcode.clearFocus();
            }

            etGdPostcode.requestFocus();
            return false;
        }

        if (etGdEmail.getText().toString().isEmpty()) {
            MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.ga_gd_error_email));
            if (etGdEmail.isFocused()) {
                etGdEmail.clearFocus();
            }

            etGdEmail.requestFocus();
            return false;
        }
        if (!Utils.validateEmail(this, etGdEmail.getText().toString())) {
            MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.ga_gd_error_invalid_email));
            if (etGdEmail.isFocused()) {
                etGdEmail.clearFocus();
            }

            etGdEmail.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * isActive true enters edit mode. isActive false leaves it, and doSave then picks between
     * saving (true, from the save confirmation) and refilling the form from stored data (false,
     * from cancel). doSave is ignored while isActive is true.
     */
    private void editGroupDetails(boolean isActive, boolean doSave) {
        etGdName.setEnabled(isActive);
        etGdAddress1.setEnabled(isActive);
        etGdAddress2.setEnabled(isActive);
        etGdPostcode.setEnabled(isActive);
        etGdCity.setEnabled(isActive);
        spGdCountry.setEnabled(isActive);
        spCurrency.setEnabled(isActive);
        etGdPhone.setEnabled(isActive);
        etGdEmail.setEnabled(isActive);
        etGdStatus.setEnabled(isActive);
        etGdDomain.setEnabled(isActive);
        etGdUniqueId.setEnabled(isActive);
        etGdDescription.setEnabled(isActive);

        // The group action buttons are disabled during editing, so no other request can start
        // while the form is open.
        btnManage.setEnabled(!isActive);
        btnPreApprove.setEnabled(!isActive);
        btnSend.setEnabled(!isActive);
        btnShare.setEnabled(!isActive);
        btnSwitch.setEnabled(!isActive);

        if (isActive) {
            btnGdEdit.setVisibility(View.GONE);
            btnGdSave.setVisibility(View.VISIBLE);
            btnGdCancel.setVisibility(View.VISIBLE);
            tvSpinnerIcon.setVisibility(View.VISIBLE);
            tvCurrencySpinnerIcon.setVisibility(View.VISIBLE);

            tvGroupLink.clearFocus();
            etGroupMessage.clearFocus();
            etGdName.clearFocus();
            etGdAddress1.clearFocus();
            etGdAddress2.clearFocus();
            etGdPostcode.clearFocus();
            etGdCity.clearFocus();
            spGdCountry.clearFocus();
            etGdPhone.clearFocus();
            etGdEmail.clearFocus();
            etGdStatus.clearFocus();
            etGdDomain.clearFocus();
            etGdUniqueId.clearFocus();
            etGdDescription.clearFocus();
            // Focus goes to the save button so that no text field keeps focus after all fields are
            // cleared.
            btnGdSave.requestFocus();

        } else {
            btnGdEdit.setVisibility(View.VISIBLE);
            btnGdSave.setVisibility(View.GONE);
            btnGdCancel.setVisibility(View.GONE);
            tvSpinnerIcon.setVisibility(View.GONE);
            tvCurrencySpinnerIcon.setVisibility(View.GONE);

            tvGroupLink.clearFocus();
            etGroupMessage.clearFocus();
            etGdName.clearFocus();
            etGdAddress1.clearFocus();
            etGdAddress2.clearFocus();
            etGdPostcode.clearFocus();
            etGdCity.clearFocus();
            spGdCountry.clearFocus();
            etGdPhone.clearFocus();
            etGdEmail.clearFocus();
            etGdStatus.clearFocus();
            etGdDomain.clearFocus();
            etGdUniqueId.clearFocus();
            etGdDescription.clearFocus();

            btnGdEdit.requestFocus();
            if (doSave) {
                startProgressDialog(getString(R.string.loading), getString(R.string.ga_loading_save_group));
                // The UK geocodes "postcode, country code", for example "AB1 2CD, GB". Other
                // countries send "address1, address2, city, code", and an empty address2 leaves ",
                // , " in the query.
                if (spGdCountry.getSelectedItemPosition() == indexOfUKCountry) {
                    loadCoords(Utils.getGeocoderUrl(etGdPostcode.getText().toString() + ", " + countries[spGdCountry.getSelectedItemPosition()]));
                } else {
                    loadCoords(Utils.getGeocoderUrl(etGdAddress1.getText().toString() + ", " + etGdAddress2.getText().toString() + ", " + etGdCity.getText().toString() + ", " + countries[spGdCountry.getSelectedItemPosition()]));
                }
            } else {
                // Cancel discards edits by rewriting every field from the organisation and the
                // last fetched id and description.
                fillUI();
            }
        }
    }

    private void loadCoords(String url) {
        NetworkController.getInstance().loadCoords(url, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    // Takes the first geocoder result's geometry.location. An empty results array
                    // makes getJSONObject(0) throw, which shows the "address not found" error and
                    // stops the save.
                    String results = response.getString("results");
                    JSONArray jsonArray = new JSONArray(results);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    JSONObject geometry = new JSONObject(jsonObject.getString("geometry"));
                    JSONObject location = new JSONObject(geometry.getString("location"));
                    // Doubles become strings via concatenation, for example 51.5 becomes "51.5",
                    // because the update params map holds strings.
                    lat = location.getDouble("lat") + "";
                    lng = location.getDouble("lng") + "";
                    // The organisation update is sent only after coordinates are known.
                    updateOrganisationData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), getString(R.string.ga_error_address_not_found));
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                stopProgressDialog();
            }
        });
    }

    private void updateOrganisationData() {
        // Sends every editable field plus the unchanged restriction. Country and currency are
        // taken by spinner position from the parallel code arrays.
        Map<String, String> params = new HashMap<>();
        params.put("address1", etGdAddress1.getText().toString());
        params.put("address2", etGdAddress2.getText().toString());
        params.put("city", etGdCity.getText().toString());
        params.put("country", countries[spGdCountry.getSelectedItemPosition()]);
        params.put("currency", currencies[spCurrency.getSelectedItemPosition()]);
        params.put("domain", etGdDomain.getText().toString());
        params.put("email", etGdEmail.getText().toString());
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("name", etGdName.getText().toString());
        params.put("note", etGdStatus.getText().toString());
        params.put("phone", etGdPhone.getText().toString());
        params.put("postcode", etGdPostcode.getText().toString());
        params.put("restriction", organisation.getRestriction());
        NetworkController.getInstance().updateOrganisationData(String.valueOf(organisation.getId()), params, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject.getString("rc").equals("ok")) {
                        SharedPreferences discoveryPrefs = getSharedPreferences("DiscoveryMap_Prefs", Context.MODE_PRIVATE);
                        // After a successful update, every entry in the DiscoveryMap_Prefs
                        // preferences file is cleared.
                        discoveryPrefs.edit().clear().apply();

                        // At most one branch runs. A changed unique id goes to
                        // updateOrganisationUniqueId, which checks the description itself.
                        // Otherwise a changed description goes straight to updateGroupDescription.
                        // Each path finishes in getUserInfo, which reloads the form and closes the
                        // progress dialog.
                        if (!etGdUniqueId.getText().toString().equals(uIdentifier)) {
                            updateOrganisationUniqueId();
                        } else if (!etGdDescription.getText().toString().equals(groupDescription)) {
                            updateGroupDescription();
                        } else {
                            getUserInfo();
                        }

                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), jsonObject.getString("error"));
                        stopProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                // API errors carry a number that Utils maps to a localised message. Any other
                // failure shows the generic connection error.
                if (error instanceof FaxiAPIError) {
                    int errc = ((FaxiAPIError) error).getErrc();
                    MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), Utils.getStringResourceByErrorNumber(GroupAccountActivity.this, errc));
                } else {
                    MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), getString(R.string.connection_error));
                }
            }
        });
    }

    private void updateOrganisationUniqueId() {
        Map<String, String> params = new HashMap<>();
        // Reuses the organisation update endpoint with a key/oid/value form, where the key names
        // the setting to change.
        params.put("key", "uIdentifier");
        params.put("oid", String.valueOf(organisation.getId()));
        params.put("value", etGdUniqueId.getText().toString());

        NetworkController.getInstance().updateOrganisationData(String.valueOf(organisation.getId()), params, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject.getString("rc").equals("ok")) {
                        // The description is compared with its last fetched value so that an
                        // unchanged one is not sent again.
                        if (!etGdDescription.getText().toString().equals(groupDescription)) {
                            updateGroupDescription();
                        } else {
                            getUserInfo();
                        }
                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), jsonObject.getString("error"));
                        stopProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure only prints the trace and closes the progress dialog, with no message to
                // the user.
                error.printStackTrace();
                stopProgressDialog();
            }
        });
    }

    private void updateGroupDescription() {
        Map<String, String> params = new HashMap<>();
        // Same key/oid/value form as the unique-id update, with the description key.
        params.put("key", "gDesc");
        params.put("oid", organisation.getId() + "");
        params.put("value", etGdDescription.getText().toString());

        NetworkController.getInstance().updateOrganisationData(String.valueOf(organisation.getId()), params, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject.getString("rc").equals("ok")) {
                        getUserInfo();
                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), jsonObject.getString("error"));
                        stopProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopProgressDialog();
            }
        });
    }

    private void getOrganisationUniqueId() {
        NetworkController.getInstance().getGroupUniqueId(organisation.getId(), new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    if (response.getString("rc").equals("ok")) {
                        uIdentifier = response.getString("value");
                        // The server can answer "{ }" for an unset value, and that is shown as an
                        // empty field.
                        if (uIdentifier.equals("{ }")) {
                            uIdentifier = "";
                        }
                        // The progress dialog stays open here; getGroupDescription closes it after
                        // filling the form.
                        getGroupDescription();
                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), response.getString("error"));
                        stopProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
            }
        });
    }

    private void getGroupDescription() {
        NetworkController.getInstance().getGroupDescription(organisation.getId(), new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    if (response.getString("rc").equals("ok")) {
                        groupDescription = response.getString("value");
                        // An unset description, "{ }", becomes "" so the edit field starts empty.
                        if (groupDescription.equals("{ }")) {
                            groupDescription = "";
                        }
                        fillUI();
                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), response.getString("error"));
                    }
                    // Runs for both an "ok" and an error "rc", so the chain always ends with the
                    // dialog closed unless JSON parsing fails, which closes it in the catch
                    // instead.
                    stopProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
            }
        });
    }

    final void getListOfAuthMembers(final boolean needRebuildManageDialog) {
        NetworkController.getInstance().getListOfAuthMembers(organisation.getId(), new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    if (response.getString("rc").equals("ok")) {
                        // A reply with no "authlist" is treated as a group with no members.
                        if (response.has("authlist")) {
                            authMembers = response.getJSONArray("authlist");
                        } else {
                            authMembers = new JSONArray();
                        }
                        // true opens a new manage dialog. false refreshes the list already shown;
                        // this relies on lvMembers having been set by buildManageDialog.
                        if (needRebuildManageDialog) {
                            buildManageDialog();
                        } else {
                            membersAdapter = new gaListOfMembersAdapter(GroupAccountActivity.this, authMembers, preApprovedMembers);
                            lvMembers.setAdapter(membersAdapter);
                        }
                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), getString(R.string.ga_error_getting_data));
                    }
                    stopProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
            }
        });
    }

    private void switchGroupRestriction(String restriction) {
        // This URL is only logged. The request itself goes through updateOrganisationData with the
        // organisation id.
        String url = StaticConstants.getServer(this) + "/api/organisation/" + organisation.getId() + "?_method=PUT&app=A";
        Map<String, String> params = new HashMap<>();
        params.put("restriction", restriction);
        Logger.debug(url + "\n" + params);
        NetworkController.getInstance().updateOrganisationData(String.valueOf(organisation.getId()), params, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                try {

                    if (jsonObject.getString("rc").equals("ok")) {
                        // On success, getUserInfo reloads everything, and fillUI then relabels the
                        // switch button and shows or hides the pre-approval controls for the new
                        // value.
                        getUserInfo();
                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), jsonObject.getString("error"));
                        stopProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
            }
        });
    }

    private void shareGroupLink() {
        String emailSubject = getString(R.string.ga_share_subject) + organisation.getName();
        // The body template's "{LINK}" placeholder is replaced with the link text set in fillUI.
        String emailBody = getString(R.string.ga_share_body_placeholder).replace("{LINK}", tvGroupLink.getText().toString());
        String emailTo = "";
        // A mailto URI with an empty recipient, carrying the subject and body as query parameters.
        // ACTION_SENDTO with mailto offers only email apps in the chooser.
        Uri uri = Uri.parse("mailto:" + emailTo).buildUpon().appendQueryParameter("subject", emailSubject).appendQueryParameter("body", emailBody).build();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.ga_share_dialog_title)));
    }

    private void buildPreApproveDialog() {
        View view = View.inflate(this, R.layout.ga_pre_approval_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final EditText email = (EditText) view.findViewById(R.id.ga_email_list);
        KintoButtonPrimary btnPreApprove = view.findViewById(R.id.ga_dialog_button);
        btnPreApprove.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // Empty input shows an error without a request. The dialog is dismissed in both cases.
            if (email.getText().toString().isEmpty()) {
                MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.ga_error_empty_submit));
            } else {
                startProgressDialog(getString(R.string.loading), getString(R.string.ga_pre_approval_loading));
                preApproveEmail(email.getText().toString());
            }
            alertDialog.dismiss();
        }));

        alertDialog.setView(view);
        alertDialog.show();
    }

    private void preApproveEmail(String email) {
        NetworkController.getInstance().preApproveEmail(user.getId(), String.valueOf(organisation.getId()), email, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // The progress dialog is closed first, so the result dialog is not covered by it.
                stopProgressDialog();
                try {
                    if (response.getString("rc").equals("ok")) {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.ga_dialog_confirmation_title), getString(R.string.ga_dialog_confirmation_text));
                    } else {
                        MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), response.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
            }
        });
    }

    private void buildManageDialog() {
        View view = View.inflate(this, R.layout.ga_manage_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // lvMembers and membersAdapter are kept in fields so that getListOfAuthMembers(false) can
        // refresh this list after an authorisation.
        lvMembers = (ListView) view.findViewById(R.id.ga_list_of_members);
        membersAdapter = new gaListOfMembersAdapter(this, authMembers, preApprovedMembers);
        lvMembers.setAdapter(membersAdapter);
        lvMembers.setOnItemClickListener((parent, clickedView, position, id) -> {

            TextView tvAuthButton = (TextView) clickedView.findViewById(R.id.ga_member_item_auth);
            // Only rows whose action text equals the "authorise" label respond to taps. Rows
            // already authorised show other text and are ignored.
            if (tvAuthButton.getText().toString().equals(getString(R.string.ga_member_list_button_authorise))) {

                new KintoDialog.KintoDialogBuilder(this).setTitle(getString(R.string.CommuteDetails_saving_message)).setMessage(getString(R.string.ga_msg_auth_sure_msg)).setCancelable(true).setPositiveButton(getString(R.string.yes), "group_account_save_changes_dialog_ok", () -> {
                    TextView tvUserEmail = (TextView) clickedView.findViewById(R.id.ga_member_item_email);
                    startProgressDialog(getString(R.string.loading), getString(R.string.ga_loading_auth) + tvUserEmail.getText().toString() + "...");
                    Logger.debug(membersAdapter.getItem(position).toString());

                    // Sends the row's JSON object from the adapter as the user to authorise.
                    NetworkController.getInstance().authoriseUser(String.valueOf(organisation.getId()), (JSONObject) membersAdapter.getItem(position), new NetworkController.JsonServerCallback() {
                        @Override
                        public void onSuccessResponse(JSONObject response) {
                            try {
                                if (response.getString("rc").equals("ok")) {
                                    MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.success), getString(R.string.ga_msg_auth_pt1) + ((JSONObject) membersAdapter.getItem(position)).getString("email") + " " + getString(R.string.ga_msg_auth_pt2));
                                    // Reloads the list without rebuilding the dialog. That call's
                                    // callback closes the progress dialog.
                                    getListOfAuthMembers(false);
                                } else {
                                    MessageDialog.buildDialog(GroupAccountActivity.this, getString(R.string.Error), response.getString("error"));
                                    stopProgressDialog();
                                }
                            } catch (JSONException e) {
                                stopProgressDialog();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            stopProgressDialog();
                        }
                    });
                }).setNegativeButton(getString(R.string.no), "group_account_save_changes_dialog_no", null).create().show();
            }
        });

        KintoButtonPrimary btnClose = view.findViewById(R.id.ga_dialog_button);
        btnClose.setOnClickListener(new TrackedViewOnClickListener(v -> alertDialog.dismiss()));

        alertDialog.setView(view);
        alertDialog.show();
    }

    final void getUserInfo() {
        // The returned entity is not read here. Success restarts the load chain, which ends in
        // fillUI and closes the progress dialog; failure only closes it.
        NetworkController.getInstance().getUserData(organisation.getId(), new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity entity) {
                getOrganisationUniqueId();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
            }
        });
    }

    private void startProgressDialog(String title, String body) {
        // ProgressDialog.show already creates and shows the dialog. The posted show runs only if
        // it somehow is not showing yet.
        progressDialog = ProgressDialog.show(GroupAccountActivity.this, title, body);
        if (progressDialog != null && !progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.show());
        }
    }

    final void stopProgressDialog() {
        // Dismissal is posted to the UI thread. Calling this when no dialog is showing does
        // nothing, so callbacks can call it freely.
        if (progressDialog != null && progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.dismiss());
        }
    }
}
