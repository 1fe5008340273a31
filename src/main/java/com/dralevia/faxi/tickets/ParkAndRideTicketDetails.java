/*
 * Shows a Park and Ride ticket built from intent extras: a title, the holder's login, date, time,
 * a payment sentence and a QR code of the passphrase. onCreate binds the TextView fields before
 * calling fillData, because fillData writes into them. Failed user or carpark lookups fall back to
 * an empty login or "N/A" names instead of stopping the screen.
 */
package com.dralevia.faxi.tickets;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

import java.util.EnumMap;
import java.util.Map;

public class ParkAndRideTicketDetails extends LokaliseActivity {

	/**
	 * Holds the ticket name with any "/" suffix removed, for use in the payment sentence.
	 */
	private String ticketName = "";

	private TextView date;
	private TextView 
	time,
	username,
	ticketDesc;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.activity_ticket_details);

		String name = getIntent().getStringExtra("name");
		// Keeps only the text before the first slash. For example, "Central/North" becomes
		// "Central".
		if (name.contains("/")) {
			name = name.substring(0, name.indexOf("/"));
		}
		ticketName = name;

		String name_ = name + " " + getString(R.string.parkNRide_ticket);
		((KintoToolbar) findViewById(R.id.ticket_toolbar)).setTitle(name_);

		username = (TextView) findViewById(R.id.ticket_username);
		date = (TextView) findViewById(R.id.ticket_date);
		time = (TextView) findViewById(R.id.ticket_time);
		ticketDesc = (TextView) findViewById(R.id.ticket_desc);

		KintoButtonSecondary gotIt = (KintoButtonSecondary) findViewById(R.id.ticket_gotit);
		gotIt.setOnClickListener(new TrackedViewOnClickListener(v -> {
            finish();
        }));

		fillData();
	}

    @Override
    public void onResume() {
        super.onResume();
        FirebaseScreenHit.trackParkAndRideTicketDetails(this);
    }

	/**
	 * Encodes the string as a 500×500 QR code using UTF-8, low error correction and a one-module
	 * margin. It returns null when the writer rejects the input with IllegalArgumentException.
	 * Other writer failures propagate as WriterException.
	 */
	private Bitmap encodeAsBitmap(String str) throws WriterException {
		BitMatrix result;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
			hints.put(EncodeHintType.MARGIN, 1);
			result = new MultiFormatWriter().encode(str,
					BarcodeFormat.QR_CODE, 500, 500, hints);
		} catch (IllegalArgumentException iae) {
			return null;
		}
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		// The pixel array is filled row by row, with offset y*w marking the start of row y. Set
		// modules become black and all others white.
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK
						: Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, 500, 0, 0, w, h);
		return bitmap;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ParkAndRideTicketDetails.this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void fillData() {
		String unameText = "";
		String tnameText = "N/A";
		String pnameText = "N/A";
		String htagText = "";

		// -1 is the default when the extra is absent, and it is still passed to the carpark
		// lookups.
		int orgId = getIntent().getIntExtra("ocpid", -1);

		// A missing user leaves the login empty.
		try {
			unameText = UserHelper.getUser().getLogin();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// If the carpark lookup throws, both names stay "N/A". If only the organisation lookup
		// throws, the carpark name is kept, but tnameText stays "N/A", so the sentence without a
		// group is used.
		try {
			pnameText = UserHelper.getCarpark(orgId).getName();
			tnameText = UserHelper.getOrganisationForCarpark(orgId).getName();
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.error("Can't find organisation name for carpark: " + orgId);
		}

		// The plain login is shown first. After this, the variable is wrapped in bold tags only
		// for the HTML sentence.
		username.setText(unameText);
		unameText = "<b>" + unameText + "</b>";
		// "N/A" marks a failed lookup. An organisation literally named "N/A" also takes this
		// branch.
		if (tnameText.equals("N/A")){
			htagText = getString(R.string.ticket_hasPaidTo_placeholder_without_group);
			htagText = htagText.replace("{UNAME}", unameText);
			htagText = htagText.replace("{TNAME}", "<b>" + ticketName + "</b>");
		}else {
			// Each placeholder is replaced with its value wrapped in bold tags. The result is
			// rendered as HTML by Utils.fromHtml below.
			htagText = getString(R.string.ticket_hasPaidTo_placeholder_with_group);
			htagText = htagText.replace("{UNAME}", unameText);
			htagText = htagText.replace("{TNAME}", "<b>" + ticketName + "</b>");
			htagText = htagText.replace("{PARK}", "<b>" + pnameText + "</b>");
			htagText = htagText.replace("{ONAME}", "<b>" + tnameText + "</b>");
		}

		ticketDesc.setText(Utils.fromHtml(htagText));

		String dateText = getIntent().getStringExtra("date");
		date.setText(dateText);

		String timeText = getIntent().getStringExtra("time");
		time.setText(timeText);

		String nfcText = getIntent().getStringExtra("passphrase");
		ImageView qr_code = (ImageView) findViewById(R.id.ticket_qrcode);
		try {
			// If encoding returns null, the ImageView gets a null bitmap and shows no code.
			qr_code.setImageBitmap(encodeAsBitmap(nfcText));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}
