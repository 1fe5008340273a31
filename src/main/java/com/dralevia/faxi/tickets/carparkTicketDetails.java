/*
 * Shows one carpark ticket as a QR code built from the passphrase extra, with an optional
 * contribution amount, parking spot and title, and can switch to an NFC presentation instead.
 * onCreate reads the intent extras. processCarpark then reads the carpark's JSON to decide whether
 * a QR code is drawn and which message goes under it, and initUI binds the views and calls
 * showQRCodeUi. onNewIntent handles a raw ticket response that arrives later: success closes the
 * screen, a communication error shows the reception message and draws the ticket again, and any
 * other result opens an error dialog. Window flags let the ticket appear over the lock screen and
 * keep the display on.
 */
package com.dralevia.faxi.tickets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.itsmebox.TicketResponse;
import com.dralevia.faxi.itsmebox.adapter.ItsmeBoxAdapter;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Carpark;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoDialog;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is presented when user clicks on his ticket to show full ticket details : qrcode or nfc code
 */
public class carparkTicketDetails extends LokaliseActivity {

    private Carpark carpark;
    private String TAG = "carparkTicketDetails";
    private String qrcodeString = "";
    private String carparkSpaceString = "";
    private int ocpid = -1;
    private String ticketName = "";
    /**
     * Becomes false when the carpark JSON has a show_qrcode value other than "Y". The QR image is
     * then hidden and only the message is shown.
     */
    private boolean showQRCode = true;
    private boolean fromNotification = false;
    private String contribution = "";
    /**
     * Holds the text shown under the ticket image. processCarpark chooses its value.
     */
    private String messageQR = "";
    private TextView mReceptionErrMsgTv;
    private KintoButtonPrimary mOpenBarrierBtn;
    private ImageView mTicketIv;
    private TextView mTicketDescTv;
    private KintoDialog errorDialog;
    private boolean mNFCOption = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carpark_ticket_details);
        // Lets the ticket show over the lock screen, wakes the display and keeps it on while this
        // screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //get ocpid
        if (getIntent().hasExtra("ocpid")) {
            // TicketsActivity sends ocpid as a String. Text that is not numeric makes
            // Integer.parseInt throw NumberFormatException.
            ocpid = Integer.parseInt(getIntent().getStringExtra("ocpid"));
        } else {
            ocpid = -1;
        }

        if (getIntent().hasExtra("contribution"))
            contribution = getIntent().getStringExtra("contribution");

        if (getIntent().hasExtra("fromNotification"))
            fromNotification = getIntent().getBooleanExtra("fromNotification",false);

        // Must run after ocpid is set and before initUI, because initUI and showQRCodeUi read the
        // carpark, showQRCode and messageQR values it sets.
        processCarpark();

        // May be null. showQRCodeUi checks for null or empty before encoding.
        qrcodeString = getIntent().getStringExtra("passphrase");
        carparkSpaceString = getIntent().getStringExtra("ocps_name");
        if (getIntent().hasExtra("name")) {
            ticketName = getIntent().getStringExtra("name");
        } else {
            ticketName = getString(R.string.cpt_ticket);
        }

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackCarparkTicketDetails(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");

        final String ticketRawResponse = intent.getStringExtra("com.dralevia.faxi.itsmebox_ticket_raw_response");
        // TextUtils.isEmpty treats both a missing extra and an empty string as no response, so
        // such intents are ignored.
        if (!TextUtils.isEmpty(ticketRawResponse)) {
            Logger.d(TAG, "Ticket Raw Response:" + ticketRawResponse);

            final TicketResponse ticketResponse = TicketResponse.create(ticketRawResponse);

            if (ticketResponse.isSuccessful()) {
                finish();
            } else if (ticketResponse.isCommunicationError()) {
                mReceptionErrMsgTv.setVisibility(View.VISIBLE);
                if (mNFCOption) {
                    showNFCUi();
                } else {
                    showQRCodeUi();
                }
            } else {
                showErrorDialog(ticketResponse.getErrorMessage());
            }
        }
    }

    private void showErrorDialog(String errorMessage) {
        // Kept in a field so onDestroy can dismiss it if it is still showing.
        errorDialog = new KintoDialog.KintoDialogBuilder(this)
                .setTitle(getString(R.string.invalid_ticket))
                .setMessage(errorMessage).setPositiveButton( getString(R.string.ok), "error_dialog_ok", null)
                .create();
        errorDialog.show();
    }

    /**
     * The message is chosen in order. First comes the string resource named by message_key; a
     * lookup that returns the key itself counts as not found. Next comes the entry for
     * Utils.getLanguageCode() in the "message" JSON object. Last is the default show_qr_code_text.
     * For example, with no message_key and message {"en":"Scan at gate"} under language en, the
     * text is "Scan at gate".
     */
    private void processCarpark() {
        //get carpark info
        carpark = UserHelper.getCarpark(ocpid);
        messageQR = getString(R.string.show_qr_code_text);

        if (carpark != null) {
            try {
                JSONObject carparkTag = new JSONObject(carpark.getJson());
                // A missing show_qrcode counts as "Y", so the QR code is shown by default.
                showQRCode = carparkTag.optString("show_qrcode", "Y").equals("Y");

                String messageKey = carparkTag.optString("message_key","N/A");
                if(messageKey.equals("N/A") || Utils.getStringResourceByName(this,messageKey).equals(messageKey)){
                    // Message key doesn't exist for this carpark
                    if(carparkTag.has("message")){
                        JSONObject messages = new JSONObject(carparkTag.optString("message", ""));
                        if (!messages.optString(Utils.getLanguageCode(), "").equals(""))
                            messageQR = messages.getString(Utils.getLanguageCode());
                    }
                }else{
                    messageQR = Utils.getStringResourceByName(this,messageKey);
                }

            } catch (JSONException e) {
                // On a JSON error, any fields set before the failure keep their values, and the
                // others keep their defaults.
                e.printStackTrace();
                Logger.error(TAG, "JSONException: " + e.toString());
            }
        }
    }

    private void initUI() {

        TextView title = (TextView) findViewById(R.id.cptd_title);
        mTicketIv = (ImageView) findViewById(R.id.cptd_qrcode);
        mTicketDescTv = (TextView) findViewById(R.id.cptd_qrdesc);
        TextView spotTitle = (TextView) findViewById(R.id.cptd_spottitle);
        TextView spot = (TextView) findViewById(R.id.cptd_spot);
        mReceptionErrMsgTv = (TextView) findViewById(R.id.reception_err_msg_tv);
        mOpenBarrierBtn = (KintoButtonPrimary) findViewById(R.id.open_barrier_btn);

        TextView contributionTitle = (TextView) findViewById(R.id.cptd_contribution_title);
        TextView contributionValue = (TextView) findViewById(R.id.cptd_contribution_value);
        // The contribution is empty unless the extra was sent. When present it is shown after the
        // group currency, separated by a space.
        if (contribution.length() > 0) {
            contributionTitle.setVisibility(View.VISIBLE);
            contributionValue.setVisibility(View.VISIBLE);
            contributionValue.setText(InternationalisationHelper.getCurrentGroupCurrency() + " " + contribution);
        } else {
            contributionTitle.setVisibility(View.GONE);
            contributionValue.setVisibility(View.GONE);
        }

        showQRCodeUi();

        // Carpark spot number is shown only when present
        if (carparkSpaceString != null && !carparkSpaceString.equals("")) {
            spot.setText(carparkSpaceString);
        } else {
            spotTitle.setVisibility(View.GONE);
            spot.setVisibility(View.GONE);
        }

        //set title text
            title.setText(Utils.fromHtml(carpark != null
                    ? getString(R.string.parking_permit_for_carpark).replace("{CPNAME}", carpark.getName())
                    : ticketName + " " + getString(R.string.parkNRide_ticket)));

        KintoButtonSecondary returnBtn = (KintoButtonSecondary) findViewById(R.id.cptd_return);
        returnBtn.setOnClickListener(new TrackedViewOnClickListener(v -> finish()));

        // The return button appears only when the screen was opened from a notification.
        if(fromNotification){
            returnBtn.setVisibility(View.VISIBLE);
        }else {
            returnBtn.setVisibility(View.GONE);
        }
    }

    private void showNFCUi() {
        Logger.d(TAG, "Showing NFC option on ticket screen");
        // Hands the passphrase to ItsmeBoxAdapter for NFC sending, then replaces the QR image with
        // the static NFC image and message.
        ItsmeBoxAdapter.get(this).sendTicketViaNFC(qrcodeString);
        mOpenBarrierBtn.setVisibility(View.GONE);

        mTicketIv.setImageResource(R.drawable.nfc_entry);
        mTicketDescTv.setText(R.string.nfc_barrier_message);
    }

    private void showQRCodeUi() {
        Logger.d(TAG, "Showing QR code on ticket screen");
        mOpenBarrierBtn.setVisibility(View.GONE);

        try {
            //generate QR code Bitmap image
            if (showQRCode && qrcodeString != null && !qrcodeString.equals("")) {
                Bitmap bitmap = encodeAsBitmap(qrcodeString);
                mTicketIv.setImageBitmap(bitmap);
            } else {
                mTicketIv.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mTicketDescTv.getLayoutParams();
                lp.verticalBias = 0.45f;
                mTicketDescTv.setLayoutParams(lp);
            }
            mTicketDescTv.setText(messageQR);
            // This is logged as a QR-code presentation even when the image is hidden.
            FirebaseEvents.trackPresentedTicketAs(FirebaseEvents.PresentedTicketAs.QR_CODE);
        } catch (WriterException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Method generates bitmap image for given content
     *
     * @param contents : String to encode as QR code
     * @return {@link Bitmap} of the QR code
     * @throws WriterException
     */
    private Bitmap encodeAsBitmap(String contents) throws WriterException {
        // The QR code is encoded as UTF-8 with low error correction and a one-module margin,
        // requested at 500 by 500.
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, 500, 500, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        int yOffset = 0;
        // Fills the pixel array row by row at index y * width + x. For example, with width 500,
        // module (3, 2) goes to index 1003, black when set and white otherwise.
        for (int y = 0; y < height; y++) {
            yOffset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[yOffset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, 500, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ItsmeBoxAdapter resources. It also dismisses any open error dialog, so the
        // dialog is not left attached to a destroyed activity.
        ItsmeBoxAdapter.get(this).cleanup();
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }
}
