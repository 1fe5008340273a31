/*
 * Lets the signed-in user edit whether they can drive, their registration and a car photo, and
 * sends the changes to the server. onCreate reads the user id, initUI wires the views, and
 * fillData copies the stored user into the views and records the baselines currentCanDrive and
 * registraionEdit. Each edit runs checkIfTextChanged, which compares the views to those baselines
 * to show or hide the save/cancel bar. Save runs checkFields, which uploads any pending photo and
 * calls update; update sends only changed fields after a confirmation, then getUserInfo reloads
 * the user and fillData resets the baselines. A photo goes from selectCarImageOption through
 * camera or gallery, onActivityResult and cropImage into newCarPhotoUri, and is uploaded only on
 * save.
 */
package com.dralevia.faxi.account;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.GlideHelper;
import com.dralevia.faxi.utils.StaticConstants;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSeparator;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleInformationActivity extends LokaliseActivity {

    private static final String TAG = "VehicleInformationActivity";
    /**
     * Read once in onCreate and used as the key in carPicturePrefs and in the picture link. It
     * stays null when no user was available then, because the NullPointerException is caught and
     * only logged.
     */
    private String uid;

    /**
     * These codes route results in onActivityResult and onRequestPermissionsResult, so they must
     * stay distinct from each other and from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 998;
    private static final int REQUEST_IMAGE_GALLERY = 997;
    private static final int REQUEST_CAMERA = 101;
    /**
     * Target of the camera capture, or the picked gallery image. It is saved in
     * onSaveInstanceState because the capture branch of onActivityResult reads it, not the result
     * intent.
     */
    private Uri pictureUri;
    /**
     * Cropped image waiting for upload. Non-null means a photo change is pending; cancel and a
     * successful upload clear it.
     */
    private Uri newCarPhotoUri;
    /**
     * Maps a user id to the stamp returned by the last upload; fillData loads the picture with the
     * larger of this and the user's stamp.
     */
    SharedPreferences carPicturePrefs;

    //UI

    private EditText registration;
    /**
     * Kept so fillData can remove it before resetting the text; otherwise setText would fire
     * checkIfTextChanged and each fillData call would stack another watcher.
     */
    private TextWatcher registrationWatcher;
    /**
     * Baseline registration text from the last fillData, compared against the field in
     * checkIfTextChanged and update.
     */
    private String registraionEdit;
    private KintoSwitch canDriveSwitch;
    /**
     * Baseline "Y"/"N" from the stored user; an empty stored value is treated as "N".
     */
    private String currentCanDrive;
    private ImageView carPicture;
    private LinearLayout registrationHolder;
    private KintoSeparator registrationLine;

    private LinearLayout bottomButtons;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    private Handler guiThread = new Handler();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before anything else so a capture result delivered after recreation crops the
        // right file.
        if (savedInstanceState != null) {
            pictureUri = savedInstanceState.getParcelable("pictureUri");
        }

        setContentView(R.layout.activity_vehicle_informations);

        carPicturePrefs = getSharedPreferences("Car_picture_prefs", MODE_PRIVATE);

        try{
            uid = UserHelper.getUser().getId();
        }catch (NullPointerException e){
            e.printStackTrace();
            Logger.error(TAG, "NullPointerException: " + e.toString());
        }

        // initUI must run first because fillData uses the views it looks up.
        initUI();
        fillData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackVehicleInformation(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pictureUri", pictureUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The capture intent was given EXTRA_OUTPUT, so the image is already in the file behind
        // pictureUri.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            cropImage(pictureUri);

        } else if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK) {
            // For a gallery pick the Uri comes from the result intent; it is kept in pictureUri
            // too before cropping.
            pictureUri = data.getData();
            cropImage(pictureUri);

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A cancelled crop matches neither inner branch and is ignored.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Bitmap bitmap;
                try {
                    // The cropped bitmap is shown at once and its Uri kept, but the upload waits
                    // until the user taps save.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    setCarPicture(bitmap);
                    this.newCarPhotoUri = result.getUri();
                    bottomButtonsVisibility(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Logger.error(TAG, error.getLocalizedMessage());
            }
        }
    }

    private void initUI() {

        carPicture = findViewById(R.id.vehicle_information_photo);
        TextView carText = findViewById(R.id.vehicle_information_text);
        // The photo and its caption both open the same chooser.
        carPicture.setOnClickListener(new TrackedViewOnClickListener((v) -> selectCarImageOption()));
        carText.setOnClickListener(new TrackedViewOnClickListener((v) -> selectCarImageOption()));

        bottomButtons = findViewById(R.id.user_profile_bottom_layout);
        KintoButtonPrimary save = findViewById(R.id.user_profile_save);
        KintoButtonPrimary cancel = findViewById(R.id.user_profile_cancel);

        registration = findViewById(R.id.user_profile_registration);
        registration.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        registrationHolder = findViewById(R.id.user_profile_registration_holder);
        registrationLine = findViewById(R.id.user_profile_registration_holder_line);
        LinearLayout vehicleHolder = findViewById(R.id.user_profile_vehicle_holder);
        canDriveSwitch = findViewById(R.id.user_profile_can_drive);

        // Switch clicks re-run the comparison so the bar tracks the toggle.
        TrackedViewOnClickListener refreshButtons = new TrackedViewOnClickListener((v) -> checkIfTextChanged());

        canDriveSwitch.setOnClickListener(refreshButtons);

        // Hides the keyboard before validating so a following error dialog isn't covered.
        save.setOnClickListener(new TrackedViewOnClickListener((v) -> {
            View scrollerFocus = getCurrentFocus();
            if (scrollerFocus != null) {
                Utils.hideKeyboard(this, scrollerFocus);
            }
            checkFields();
        }));

        cancel.setOnClickListener(new TrackedViewOnClickListener((v)-> {
            // Dropping the pending photo and re-running fillData reloads the stored picture over
            // the cropped preview and restores both baselines.
            newCarPhotoUri = null;
            fillData();

            View scrollerFocus = getCurrentFocus();
            if (scrollerFocus != null) {
                Utils.hideKeyboard(this, scrollerFocus);
            }

            bottomButtonsVisibility(false);

        }));

        // Tapping anywhere in a row moves focus to its control.
        registrationHolder.setOnClickListener(new TrackedViewOnClickListener(v -> registration.requestFocus()));
        vehicleHolder.setOnClickListener(new TrackedViewOnClickListener(v -> canDriveSwitch.requestFocus()));

    }

    private void fillData() {

        currentCanDrive = UserHelper.getUser().getCandrive();
        currentCanDrive = currentCanDrive.equals("") ? "N" : currentCanDrive;

        updateCanDriveUI(currentCanDrive);

        // On the first fillData call no listener exists yet, so the setChecked inside
        // updateCanDriveUI above triggers nothing; later calls replace the listener.
        canDriveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                registrationHolder.setVisibility(View.VISIBLE);
                registrationLine.setVisibility(View.VISIBLE);
            }else{
                registrationHolder.setVisibility(View.GONE);
                registrationLine.setVisibility(View.GONE);
            }

            // Clearing first makes the following requestFocus take effect even when the field
            // already has focus.
            if(registration.isFocused()){
                registration.clearFocus();
            }

            registration.requestFocus();

            checkIfTextChanged();
        });

        // On every call after the first this detaches the watcher added by the previous call, so
        // the setText below does not fire checkIfTextChanged.
        registration.removeTextChangedListener(registrationWatcher);

        if(UserHelper.getUser().getVrm() == null || UserHelper.getUser().getVrm().equals("") ){
            registration.setText("");
        }else{
            registration.setText(UserHelper.getUser().getVrm());
        }

        // The baseline is taken after setText so it matches the field exactly, including an empty
        // value.
        registraionEdit = registration.getText().toString();

        registrationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkIfTextChanged();
            }
        };
        registration.addTextChangedListener(registrationWatcher);

        // The query string selects the car picture file for this user id.
        String link = StaticConstants.getServer(this)  + "/api/user/" + uid + "?file=CARPIC";

        if (UserHelper.getUser() != null) {

            if(UserHelper.getUser().getTscarpic() != null && UserHelper.getUser().getTscarpic()!= 0 ){

                // The larger stamp wins: user stamp 500 with 700 in prefs gives 700, with 300 in
                // prefs gives 500. A user id missing from prefs keeps the user's stamp.
                long carPictureStamp = UserHelper.getUser().getTscarpic();

                if (carPicturePrefs.contains(uid)) {

                    if (carPicturePrefs.getLong(uid, 0) < UserHelper.getUser().getTscarpic()) {
                        carPictureStamp = UserHelper.getUser().getTscarpic();
                    } else {
                        carPictureStamp = carPicturePrefs.getLong(uid, 0);
                    }
                }

                GlideHelper.cacheOrLoadProfileOrCarPicture(this, carPicture, link, carPictureStamp, false);

            }else{
                // A null or zero stamp means no stored car picture, so the default image is shown
                // instead of loading the link.
                carPicture.setImageResource(R.drawable.img_default_photo_car);
            }
        }


    }

    private void checkIfTextChanged(){

        // && binds tighter than ||, so the bar shows when (baseline is "Y" and the text differs)
        // or the switch differs from the baseline. With baseline "N" and the switch off, text
        // edits alone keep it hidden; with baseline "Y" and "AB12" edited to "AB12C" it shows.
        if(currentCanDrive.equals("Y") && !registration.getText().toString().equals(registraionEdit) ||
                !currentCanDrive.equals(getCanDriveFromUI())){

            bottomButtonsVisibility(true);

        }else{
            bottomButtonsVisibility(false);
        }

    }

    private void checkFields(){

        boolean upload = true;

        // A driver must give a registration: an empty field shows an error, refocuses it and
        // blocks update.
        if(getCanDriveFromUI().equals("Y") && registration.getText().toString().isEmpty()){

            MessageDialog.buildDialog(this,getResources().getString(R.string.Error),getResources().getString(R.string.enter_vehicle_reg));

            if(registration.isFocused()) {
                registration.clearFocus();
            }
            registration.requestFocus();

            upload = false;
        }

        // The photo upload runs whether or not the registration check passed, and does not wait
        // for the confirmation dialog in update.
        if (newCarPhotoUri != null) {
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), newCarPhotoUri);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                uploadImage(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(upload){
            update();
        }
    }

    private void update(){

        Map<String, String> values = new HashMap<>();

        // candrive and need are sent only when the switch differs from the stored baseline.
        if(!currentCanDrive.equals(getCanDriveFromUI())){
            values.put("candrive",getCanDriveFromUI());

            if(getCanDriveFromUI().equals("Y")){
                values.put("need", "DP");
            }else {
                values.put("need", "P");
            }
        }

        // The registration is sent only while the switch is on and the text differs from its
        // baseline.
        if(getCanDriveFromUI().equals("Y")){

            if( !registraionEdit.equals(registration.getText().toString())){

                if (Utils.validateVRM(this, registration.getText().toString())) {

                    values.put("vrm", registration.getText().toString());

                } else {
                    // An invalid registration aborts the whole update, so a candrive change made
                    // at the same time is not sent either.
                    MessageDialog.buildDialog(this, getString(R.string.Error), getString(R.string.VRM_invalid));
                    return;
                }

            }
        }

        // With nothing changed, for example only a new photo, no request or dialog follows.
        if(values.size() > 0){
            // The progress dialog starts only after the user confirms, inside the Yes action.
            Runnable action = () -> {
                startProgressDialog(getString(R.string.register_loading_user_title), getString(R.string.register_loading_user_message));
                updateUserInfo(values);
            };

            showConfirmationDialog(getString(R.string.CommuteDetails_saving_message), action);

        }
    }

    private void updateUserInfo(Map<String, String> values) {

        // These are added to the map passed in, so every update request carries them.
        values.put("lang", Utils.getLanguageCode());
        values.put("app", "A");

        NetworkController.getInstance().updateUserInfo(values, new NetworkController.StringServerCallback() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The server can answer with rc "error" inside a successful response; its own
                    // message is shown. Any other rc reloads the user while the progress dialog
                    // stays up.
                    if (json.getString("rc").equals("error")) {
                        String message = json.getString("error");
                        MessageDialog.buildDialog(VehicleInformationActivity.this, getResources().getString(R.string.Error), message);
                        stopProgressDialog();
                    } else {
                        getUserInfo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopProgressDialog();
                    MessageDialog.buildDialog(VehicleInformationActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();

                // FaxiAPIError carries an error number that is mapped to a localized message; any
                // other Volley error is shown as a connection error.
                if (error instanceof FaxiAPIError) {
                    FaxiAPIError faxiAPIError = (FaxiAPIError)error;

                    Logger.error(TAG, "updateUserInfo ERROR: rc: " + faxiAPIError.getErrc() + ", msg: " + faxiAPIError.getMessage());
                    MessageDialog.buildDialog(VehicleInformationActivity.this,
                            getString(R.string.Error),
                            Utils.getStringResourceByErrorNumber(VehicleInformationActivity.this, faxiAPIError.getErrc()));
                } else {
                    Logger.error(TAG, "updateUserInfo Connection error");
                    MessageDialog.buildDialog(VehicleInformationActivity.this,
                            getString(R.string.Error),
                            getString(R.string.connection_error));
                }

            }
        });
    }

    private void getUserInfo(){

        int organisationId;
        try {
            // With no selected organisation the id falls back to 0.
            organisationId = UserHelper.getSelectedOrganisation().getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
            organisationId = 0;
        }

        NetworkController.getInstance().getUserData(organisationId, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity entity) {
                // fillData re-reads the stored user, so the new values become the baselines and
                // the bar is hidden.
                stopProgressDialog();
                fillData();
                bottomButtonsVisibility(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the progress dialog closes; the fields keep the user's edits.
                stopProgressDialog();
            }
        });
    }

    private void updateCanDriveUI(String canDrive){

        // Any value other than "Y" is shown as not driving, with the registration row hidden.
        if(canDrive.equals("Y")){
            canDriveSwitch.setChecked(true);
            registrationHolder.setVisibility(View.VISIBLE);
            registrationLine.setVisibility(View.VISIBLE);
        }else{
            canDriveSwitch.setChecked(false);
            registrationHolder.setVisibility(View.GONE);
            registrationLine.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the switch to the same "Y"/"N" codes the stored user holds, so the two can be compared
     * with equals.
     */
    private  String getCanDriveFromUI(){
        if(canDriveSwitch.isChecked()){
            return "Y";
        }else{
            return "N";
        }
    }

    private void bottomButtonsVisibility(boolean value){

        if(value){
            bottomButtons.setVisibility(View.VISIBLE);
        }else{
            bottomButtons.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the bitmap decoded from newCarPhotoUri, separately from the user-info update.
     */
    private void uploadImage(Bitmap carPhotoBitmap) {

        NetworkController.getInstance().uploadUserImage(uid, "CARPIC", carPhotoBitmap, new NetworkController.StringServerCallback() {

            @Override
            public void onSuccessResponse(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    // On success the returned tspic is stored in prefs under the user id and on
                    // the user, so the next fillData loads the picture with this stamp.
                    newCarPhotoUri = null;

                    long tspic = json.getLong("tspic");
                    carPicturePrefs.edit().putLong(UserHelper.getUser().getId(), tspic).apply();

                    User user = UserHelper.getUser();
                    user.setTscarpic(tspic);
                    UserHelper.updateUser(user);

                    setCarPicture(carPhotoBitmap);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "ERROR: " + e.getMessage());
                }

                // The bar is hidden even if parsing failed, while the catch above only logs.
                bottomButtonsVisibility(false);

                FirebaseEvents.trackProfilePictureUploaded(UserHelper.getUser().getId());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MessageDialog.buildDialog(VehicleInformationActivity.this,
                        getString(R.string.Error),
                        getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // Only a granted camera permission continues to the capture; a denial does nothing
            // more.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            }
        }
    }

    public void selectCarImageOption() {
        View view = View.inflate(this, R.layout.profile_picture_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        TextView title = view.findViewById(R.id.pp_dialog_title);
        title.setText(getString(R.string.change_car_photo));
        TextView takePhoto = view.findViewById(R.id.pp_dialog_take_photo);
        TextView chooseFromLibrary = view.findViewById(R.id.pp_dialog_library);
        TextView deletePhoto = view.findViewById(R.id.pp_dialog_delete);
        TextView cancel = view.findViewById(R.id.pp_dialog_cancel);
        takePhoto.setOnClickListener(new TrackedViewOnClickListener(v -> {
            // With the permission already granted the camera opens directly; otherwise the capture
            // starts from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }

            alertDialog.dismiss();
        }));
        chooseFromLibrary.setOnClickListener(new TrackedViewOnClickListener(v -> {
            chooseFromGallery();
            alertDialog.dismiss();
        }));
        deletePhoto.setOnClickListener(new TrackedViewOnClickListener(v -> {
            deletePicture();
            alertDialog.dismiss();
        }));
        cancel.setOnClickListener(new TrackedViewOnClickListener(v -> alertDialog.dismiss()));

        // The delete option is offered only when the user has a non-zero picture stamp.
        if (UserHelper.getUser() == null || UserHelper.getUser().getTscarpic() == null || UserHelper.getUser().getTscarpic() == 0) {
            deletePhoto.setVisibility(View.GONE);
        } else {
            deletePhoto.setVisibility(View.VISIBLE);
        }

        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Resets only the image view; the server copy is removed in deletePicture.
     */
    final void deleteCarPicture() {
        carPicture.setImageResource(R.drawable.img_default_photo_car);
    }

    private void setCarPicture(Bitmap carBitmap) {
        carPicture.setImageBitmap(carBitmap);
    }

    private void chooseFromGallery() {
        // ACTION_PICK with an image type lets the user choose an existing image; the result
        // returns through REQUEST_IMAGE_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
    }

    private void takePicture() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Make sure we can handle this intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // If the file can't be created the camera is not started, since it would have nowhere
            // to write.
            File photoFile = null;

            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws.
                pictureUri = FileProvider.getUriForFile(this, "com.dralevia.faxi.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);

                // These extras ask for the front camera; camera apps that don't read them ignore
                // them.
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Runs only after the user confirms in the dialog.
     */
    private void deletePicture() {

        Runnable action = () -> {
            NetworkController.getInstance().deleteUserPicture("CARPIC", new NetworkController.JsonServerCallback() {
                @Override
                public void onSuccessResponse(JSONObject response) {
                    // On success the view shows the default image, the prefs stamp is removed and
                    // the user's stamp set to 0, which also hides the delete option next time.
                    deleteCarPicture();

                    carPicturePrefs.edit().remove(UserHelper.getUser().getId()).apply();

                    User user = UserHelper.getUser();
                    user.setTscarpic(0L);
                    UserHelper.updateUser(user);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    stopProgressDialog();
                }
            });
        };

        showConfirmationDialog(getString(R.string.profile_picture_confirm_delete), action);
    }

    private File createImageFile() throws IOException {
        // Locale.ROOT keeps the digits ASCII in every locale; createTempFile adds its own unique
        // part, so two captures in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());

        // The file goes in the app's own external pictures folder, which the FileProvider Uri in
        // takePicture then exposes to the camera app.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private void cropImage(Uri imageUri) {

        // The crop is locked to 16:9 and requested at 1024 by 576, also 16:9, as JPEG.
        CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;

        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(cropShape)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setRequestedSize(1024, 576)
                .setAspectRatio(16, 9)
                .start(this);

    }

    private void startProgressDialog(String title, String message) {
        // ProgressDialog.show already displays the dialog; the posted show is only a fallback when
        // it isn't showing, and each call replaces the field.
        progressDialog = ProgressDialog.show(this, title, message);
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                guiThread.post(() -> progressDialog.show());
            }
        }
    }

    /**
     * Dismissal is posted to the UI thread, and does nothing when no dialog is showing.
     */
    final void stopProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            guiThread.post(() -> progressDialog.dismiss());
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it; only Yes runs callBack, and No just
     * closes it.
     */
    private void showConfirmationDialog(String text, Runnable callBack) {

        KintoDialog dialog = new KintoDialog.KintoDialogBuilder(this)
                .setMessage(text)
                .setPositiveButton(getString(R.string.yes),"vehicle_information_update_dialog_yes", () ->{
                    callBack.run();
                })
                .setNegativeButton(getString(R.string.no), "vehicle_information_update_dialog_abort", null)
                .setCancelable(false)
                .create();

        dialog.show();
    }
}
