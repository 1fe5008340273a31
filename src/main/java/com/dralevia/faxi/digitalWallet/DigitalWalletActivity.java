/*
 * Shows the user's wallet balance and a paged account history, and launches the top-up and
 * cash-out flows. getAccountHistory drives both data loads: it requests account entries (a fresh
 * first page or the next page) and the wallet config. The entries fill listItems through
 * fillListView, and the config sets balance and the toolbar text. The scroll listener and
 * swipe-to-refresh call it again, and the flags gettingAccountHistory, gettingMore and noMore keep
 * requests from overlapping or running past the end. WalletDialog reports the user's choice back
 * through the OnActionListener callbacks: top-ups open a web view for a result, while cash-outs
 * send a mail request.
 */
package com.dralevia.faxi.digitalWallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.dialogs.MessageDialog;
import com.dralevia.faxi.dialogs.WalletDialog;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.WalletConfig;
import com.dralevia.faxi.model.entities.Accountentry;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DigitalWalletActivity extends LokaliseActivity implements WalletDialog.OnActionListener{
	private final static String TAG = "DigitalWalletActivity";
	/**
	 * Request codes that let onActivityResult tell which web view returned.
	 */
	private final static int PAYPAL_REQUEST_CODE = 3425;
	private final static int BARCLAYCARD_REQUEST_CODE = 3468;
	private Handler guiThread;
	private ProgressDialog progressDialog;

	/**
	 * Intent extra keys read by the top-up web views; PayPalWebView reads the currency and PayPal
	 * key extras.
	 */
	static final String EXTRA_AMOUNT = "com.dralevia.faxi.digitalWallet.EXTRA_AMOUNT";
	static final String EXTRA_CURRENCY = "com.dralevia.faxi.digitalWallet.EXTRA_CURRENCY";
	static final String EXTRA_EPDQ = "com.dralevia.faxi.digitalWallet.EXTRA_EPDQ";
	static final String EXTRA_PAYPAL_KEY = "com.dralevia.faxi.digitalWallet.EXTRA_PAYPAL_KEY";
	private ArrayList<Accountentry> listItems = new ArrayList<Accountentry>();
	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Organisation selectedOrganisation;
	private WalletConfig walletConfig;
	/**
	 * Starts from the user's stored balance in onCreate and is replaced by the wallet config
	 * balance each time that request succeeds.
	 */
	private double balance = 0.00;
	/**
	 * Default kept when the user or the organisation currency cannot be read.
	 */
	private String currency = "GBP";
	/**
	 * Starts true so the scroll listener cannot request another page until the first load has
	 * finished and cleared it.
	 */
	private boolean gettingMore = true;
	/**
	 * Set once a page comes back empty; cleared by swipe-to-refresh so paging can resume.
	 */
	private boolean noMore = false;
	/**
	 * Guard held while an account entry request is in flight; getAccountHistory returns early
	 * while it is set.
	 */
	private boolean gettingAccountHistory = false;
	/**
	 * Keeps the top-up and cash-out buttons from opening a second WalletDialog; onCanceled clears
	 * it.
	 */
	private boolean isWalletDialogOpen = false;
	private AccountHistoryListAdapter listAdapter;
	private DigitalWalletActivity digitalWalletActivity = this;
	private KintoToolbar toolbar;

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_digital_wallet);
		toolbar = findViewById(R.id.wallet_toolbar);

		selectedOrganisation = UserHelper.getSelectedOrganisation();
		try{
			// If the user or the organisation currency is null, the NPE is caught and the defaults
			// above remain.
			balance = Objects.requireNonNull(UserHelper.getUser()).getBalance();
			currency = Objects.requireNonNull(selectedOrganisation.getCurrency());
		} catch(NullPointerException npe){
			npe.printStackTrace();
		}

		setupUI();
		// Shows whatever UserHelper already holds before the server replies, and creates
		// listAdapter, which fillListView(true) later needs.
		fillListView(false);
		getAccountHistory(false);
	}


	private void setupActionBar() {
		String strDouble = InternationalisationHelper.formatCurrency(balance);
		toolbar.setRightText(strDouble);
	}

	public void onResume(){
		setupActionBar();
		// Also runs right after onCreate; while onCreate's request is still pending, this call
		// hits the in-flight guard and sends nothing.
		getAccountHistory(false);
		super.onResume();
		FirebaseScreenHit.trackDigitalWalletActivity(this);
	}


	public void onTopUpCard (int selected) {
		// The intent is built 300 ms later on a handler for the current thread; walletConfig must
		// be loaded by then, because it supplies the hash for the chosen amount.
		new Handler().postDelayed(()->{
			Intent intent = new Intent(this, BarclaycardWebView.class);
			intent.putExtra(EXTRA_AMOUNT, selected);
			intent.putExtra(EXTRA_CURRENCY, currency);
			intent.putExtra(EXTRA_EPDQ, walletConfig.getBarclaysHashForAmount(selected));
			startActivityForResult(intent, BARCLAYCARD_REQUEST_CODE);
		}, 300);
	}


	public void onTopUpPayPal (int selected) {
		new Handler().postDelayed(()->{
			Intent intent = new Intent(this, PayPalWebView.class);
			intent.putExtra(EXTRA_AMOUNT, selected);
			intent.putExtra(EXTRA_CURRENCY, currency);
			// PayPalWebView posts the key for this amount to PayPal as the os0 form field.
			intent.putExtra(EXTRA_PAYPAL_KEY, walletConfig.getPaypalKeyForAmmount(selected));
			startActivityForResult(intent, PAYPAL_REQUEST_CODE);
		}, 300);
	}


	/**
	 * The app does not process the cash-out itself: it mails a request holding the user id, email,
	 * card id and formatted amount, then shows a thank-you or error dialog. When
	 * UserHelper.getUser() returns null, no mail is sent and the error dialog shows at once.
	 */
	public void onCashOutCard (double amount, String cardID) {
		String userEmail = "null";
		String uid = "null";
		boolean gotUser = false;
		try {
			uid = Objects.requireNonNull(UserHelper.getUser()).getId();
			userEmail = Objects.requireNonNull(UserHelper.getUser()).getEmail();
			gotUser = true;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		if (gotUser) {
			String body = "Cashout request from Ridely user ID: " + uid +
				"<br />User email: " + userEmail +
				"<br />Card ID: " + cardID +
				"<br />For " + InternationalisationHelper.formatCurrency(amount);
			NetworkController.getInstance().sendMail("Cashout request", body, new NetworkController.StringServerCallback() {
				@Override
				public void onSuccessResponse(String response) {
					Logger.debug("DIGITAL WALLET: API Response: " + response);
					MessageDialog.buildDialog(DigitalWalletActivity.this, getResources().getString(R.string.dw_msg_thank_you_title), getResources().getString(R.string.dw_msg_thank_you));
				}

				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Logger.error("DIGITAL WALLET: RidelyAPIError", volleyError);
					MessageDialog.buildDialog(DigitalWalletActivity.this, getResources().getString(R.string.Error), getResources().getString(R.string.dw_msg_error_general));
				}
			});
		} else {
			Logger.error("DIGITAL WALLET: uid = " + uid + ", userEmail = " + userEmail);
			MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.dw_msg_error_general));
		}
	}


	/**
	 * Same flow as onCashOutCard, with the PayPal id in the mail body in place of a card id.
	 */
	public void onCashOutPayPal (double amount, String payPalID) {
		String userEmail = "null";
		String uid = "null";
		boolean gotUser = false;
		try {
			uid = Objects.requireNonNull(UserHelper.getUser()).getId();
			userEmail = Objects.requireNonNull(UserHelper.getUser()).getEmail();
			gotUser = true;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		if (gotUser) {
			String body = "Cashout request from Ridely user ID: " + uid +
				"<br />User email: " + userEmail +
				"<br />PayPal ID: " + payPalID +
				"<br />For " + InternationalisationHelper.formatCurrency(amount);
			NetworkController.getInstance().sendMail("Cashout request", body, new NetworkController.StringServerCallback() {
				@Override
				public void onSuccessResponse(String response) {
					Logger.debug("DIGITAL WALLET: API Response: " + response);
					MessageDialog.buildDialog(DigitalWalletActivity.this, getResources().getString(R.string.dw_msg_thank_you_title), getResources().getString(R.string.dw_msg_thank_you));
				}

				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Logger.error("DIGITAL WALLET: RidelyAPIError", volleyError);
					MessageDialog.buildDialog(DigitalWalletActivity.this, getResources().getString(R.string.Error), getResources().getString(R.string.dw_msg_error_general));
				}
			});
		} else {
			Logger.error("DIGITAL WALLET: uid = " + uid + ", userEmail = " + userEmail);
			MessageDialog.buildDialog(this, getResources().getString(R.string.Error), getResources().getString(R.string.dw_msg_error_general));
		}
	}


	/**
	 * Called by WalletDialog when it closes without an action, so the buttons can open it again.
	 */
	public void onCanceled () {
		isWalletDialogOpen = false;
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == BARCLAYCARD_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				// A successful card top-up reloads the history and, through the wallet config
				// request, the balance.
				getAccountHistory(false);
				Logger.error("WALLET", "Barclaycard Result - OK");
			} else if(resultCode == RESULT_CANCELED){
				Logger.error("WALLET", "Barclaycard Result - " + data.getStringExtra("Message"));
			} else{
				Logger.error("WALLET", "Barclaycard Result - Error [ " + data.getStringExtra("Message") + " ]");
			}
		} else if(requestCode == PAYPAL_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				// PayPal OK also shows an info dialog before reloading. PayPalWebView returns OK
				// for any redirect to the site that lacks the cancel marker.
				MessageDialog.buildDialog(this, getString(R.string.dw_title), getString(R.string.paypal_topup_info));
				getAccountHistory(false);
				Logger.error("WALLET", "PayPal Result - OK");
			} else if(resultCode == RESULT_CANCELED){
				Logger.error("WALLET", "PayPal Result - CANCEL");
			} else{
				Logger.error("WALLET", "PayPal Result - IDK");
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public WalletConfig getWalletConfig() {
		return walletConfig;
	}

	/**
	 * Sets up the UI and event listeners
	 */
	private void setupUI(){
		swipeRefreshLayout = findViewById(R.id.dw_ah_swipe);
		listView = findViewById(R.id.dw_ah_list_view);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when the last visible row is within four rows of the end,
				// e.g. first 10 + visible 6 = 16 >= 20 - 4. The flags stop it from firing during a
				// request or after the history has run out.
				if ( (firstVisibleItem + visibleItemCount >= totalItemCount - 4) && !gettingMore && !noMore && !gettingAccountHistory) { //gets more to load before current page ends.
					gettingMore = true;
					getAccountHistory(true);
				}
			}
		});

		KintoButtonPrimary topUpButton = findViewById(R.id.dw_ah_button_top_up);
		KintoButtonPrimary cashOutButton = findViewById(R.id.dw_ah_button_cash_out);

		// Refresh reloads from the first page; noMore is cleared so paging works again on the new
		// list.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			getAccountHistory(false);
			noMore = false;
		});
		// The spinner shows for the initial load, and every outcome of getAccountHistory turns it
		// off.
		swipeRefreshLayout.setRefreshing(true);
		topUpButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
			if (!isWalletDialogOpen) {
				isWalletDialogOpen = true;
				// Both buttons open the same WalletDialog and differ only in the integer passed: 0
				// for top-up, 5 for cash-out.
				new WalletDialog(DigitalWalletActivity.this, digitalWalletActivity, 0);
			}
		}));
		cashOutButton.setOnClickListener(new TrackedViewOnClickListener(v -> {
			if (!isWalletDialogOpen) {
				isWalletDialogOpen = true;
				new WalletDialog(DigitalWalletActivity.this, digitalWalletActivity, 5);
			}
		}));
	}

	private void fillListView(boolean getMore){
		UserHelper.updateAccountentryList(listItems);

		if(!getMore){
			// A fresh load binds a new adapter over the same list; getting more only notifies the
			// existing adapter, so it needs an earlier fresh load.
			listAdapter = new AccountHistoryListAdapter(DigitalWalletActivity.this, listItems);
			listView.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Method gets the account history and the wallet config from the server.
	 *
	 * @param getMore is whether to get more account history entries.  If this is false then the list is cleared and fetched again.
	 *
	 */
	private void getAccountHistory(boolean getMore){
		// This early return also skips the wallet config request below, so an overlapping call
		// refreshes neither the list nor the balance.
		if(gettingAccountHistory){
			return;
		}
		gettingAccountHistory = true;

		// Only the wallet config callbacks dismiss this dialog; the account entry callbacks do
		// not.
		startProgressDialog(getString(R.string.loading));

		// This local shadows the currency field and stays GBP if the organisation currency cannot
		// be read.
		String currency = "GBP";
		String uid = "null";
		boolean gotUser = false;
		try{
			uid = Objects.requireNonNull(UserHelper.getUser()).getId();
			currency = Objects.requireNonNull(selectedOrganisation.getCurrency());
			gotUser = true;
		} catch(NullPointerException npe){
			npe.printStackTrace();
			Logger.error("DIGITAL WALLET: Failed to retrieve user or session id\nUserHelper.getUser().getId() returned " + uid, npe);
		}

		if (gotUser) {
			// The current item count goes with getMore, so a next-page request tells the server
			// how many entries are already held.
			NetworkController.getInstance().getAccountEntry(uid, currency, getMore, listItems.size(), new NetworkController.AccountEntryListServerCallback() {
				@Override
				public void onSuccessResponse (List<Accountentry> result) {
					// A fresh load replaces the list only when the response arrives, so the old
					// rows stay visible in the meantime.
					if(!getMore){
						listItems.clear();
					}

					if(result.size() > 0){
						listItems.addAll(result);
					}else{
						// An empty page ends paging, and the last held row is flagged as the final
						// entry of the history.
						noMore = true;
						if(listItems.size() > 0){  // no more results, so the current last entry is the last item of the history
							listItems.get(listItems.size() - 1).lastAccountentryItem = true;
						}
					}
					fillListView(getMore);
					if(swipeRefreshLayout.isRefreshing()){
						swipeRefreshLayout.setRefreshing(false);
					}
					// Clearing both flags, on success and on error alike, re-enables the scroll
					// listener.
					gettingMore = false;
					gettingAccountHistory = false;
				}

				@Override
				public void onErrorResponse (VolleyError volleyError) {
					if(swipeRefreshLayout.isRefreshing()){
						swipeRefreshLayout.setRefreshing(false);
					}
					gettingMore = false;
					gettingAccountHistory = false;
				}
			});
		} else {
			if(swipeRefreshLayout.isRefreshing()){
				swipeRefreshLayout.setRefreshing(false);
			}
			gettingAccountHistory = false;
		}

		// With no selected organisation, the config is requested for id 0.
		int organisationID = 0;
		try {
			organisationID = selectedOrganisation.getId();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			Logger.error(TAG, "NullPointerException: " + npe.toString());
		}
		NetworkController.getInstance().getWalletConfig(organisationID, new NetworkController.EntityServerCallback() {
			@Override
			public void onSuccessResponse(Entity result) {
				walletConfig = (WalletConfig)result;
				balance = walletConfig.getBalance();
				setupActionBar();
				stopProgressDialog();
			}

			@Override
			public void onErrorResponse (VolleyError volleyError) {
				stopProgressDialog();
			}
		});
	}

	private void startProgressDialog(String message){
		// Created lazily on the first start; stopProgressDialog relies on start having run first.
		if (guiThread == null) guiThread = new Handler();
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
		}

		progressDialog.setTitle(message);
		progressDialog.setCancelable(false);

		// Show and dismiss are posted to the handler rather than called directly.
		if(progressDialog != null && !progressDialog.isShowing()){
			guiThread.post(() -> progressDialog.show());
		}
	}

	private void stopProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			guiThread.post(() -> progressDialog.dismiss());
		}
	}
}
