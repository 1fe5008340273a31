package com.dralevia.faxi.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.digitalWallet.AccountTab;
import com.dralevia.faxi.digitalWallet.Screen;
import com.dralevia.faxi.model.entities.Ticket;
import com.dralevia.faxi.tickets.carparkSelector.cpsDialog;
import com.dralevia.faxi.tickets.dynamicTickets.BuyTicketActivity;
import com.dralevia.faxi.testsupport.Backend;
import com.dralevia.faxi.utils.InternationalisationHelper;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSwitch;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    /**
     * Taps the permit entry, builds TicketsActivity from the intent that tap started, and waits
     * until the buy layout shows, taken as the sign that the list is ready.
     */
    private static TicketsActivity openTickets(AccountTab tab) {
        Intent started = tab.tap(R.id.account_parking_permits);
        assertEquals(TicketsActivity.class.getName(), started.getComponent().getClassName());
        TicketsActivity tickets = AccountTab.follow(TicketsActivity.class, started).get();
        Backend.await(() -> tickets.findViewById(R.id.ts_buy_layout).getVisibility() == View.VISIBLE);
        return tickets;
    }

    /**
     * Reads the QR code from the bitmap the view shows, which must be a BitmapDrawable, and
     * returns the text it encodes.
     */
    private static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row after row, which is the layout
        // RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The app draws a clean code: read it as one, so the finder-pattern search can't miss.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** Bob's permit list holds the car park space of his validated carpool; it shows as a QR code. */
    @Test
    public void thePermitListOpensACarparkTicketWithItsQrCode() throws Exception {
        AccountTab tab = AccountTab.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        TicketsActivity tickets = openTickets(tab);
        ListView list = tickets.findViewById(R.id.ts_ticket_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter().getCount() >= 1);

        // Opens the last row; getView builds a fresh row view to pass along with its position.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, 0);
        Intent started = shadowOf(tickets).getNextStartedActivity();
        assertEquals(carparkTicketDetails.class.getName(), started.getComponent().getClassName());

        carparkTicketDetails details = AccountTab.follow(carparkTicketDetails.class, started).get();
        // The space name passed in the intent must start with "S" and match the spot the details
        // screen shows.
        String space = started.getStringExtra("ocps_name");
        assertTrue(space, space.startsWith("S"));
        assertEquals(space, ((TextView) details.findViewById(R.id.cptd_spot)).getText().toString());
        // The QR code on screen must encode exactly the passphrase extra.
        assertEquals(started.getStringExtra("passphrase"), decodeQr(details.findViewById(R.id.cptd_qrcode)));
        assertTrue(((TextView) details.findViewById(R.id.cptd_title)).getText().toString().contains("Staff car park"));
    }

    /**
     * Alice's one car park goes straight to its tickets; a P&R day ticket is paid from
     * the wallet, the new ticket opens with its QR code, and it joins her permit list.
     */
    @Test
    public void buyingAParkAndRideTicketOpensTheNewTicket() throws Exception {
        AccountTab tab = AccountTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        TicketsActivity tickets = openTickets(tab);
        // The row count before buying, so the new ticket can be seen as one extra row.
        int before = ((ListView) tickets.findViewById(R.id.ts_ticket_list)).getCount();

        tickets.findViewById(R.id.ts_buy_tickets).performClick();
        // The buy screen is started for a result, so the shadow returns its intent together with
        // the request code.
        ShadowActivity.IntentForResult buy = shadowOf(tickets).getNextStartedActivityForResult();
        assertEquals(BuyTicketActivity.class.getName(), buy.intent.getComponent().getClassName());
        BuyTicketActivity buyScreen = AccountTab.follow(BuyTicketActivity.class, buy.intent).get();
        ListView offers = buyScreen.findViewById(R.id.buy_tickets_listview);
        // This car park offers two tickets, and row 0 is the Day ticket.
        assertEquals(2, offers.getAdapter().getCount());

        View pnr = offers.getAdapter().getView(0, null, offers);
        assertEquals("Day", ((TextView) pnr.findViewById(R.id.buy_parkride_name)).getText().toString());
        pnr.findViewById(R.id.buy_parkride_button).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(buyScreen).getNextStartedActivityForResult();
        assertEquals(TicketConfirmActivity.class.getName(), confirm.intent.getComponent().getClassName());
        // The amount travels as a string with two decimals, while the confirm screen formats the
        // same value through formatCurrency, so the expected text follows the locale.
        assertEquals("2.50", confirm.intent.getStringExtra("amount"));

        TicketConfirmActivity confirmScreen = AccountTab.follow(TicketConfirmActivity.class, confirm.intent).get();
        assertEquals(InternationalisationHelper.formatCurrency(2.5),
                ((TextView) confirmScreen.findViewById(R.id.ticketConfirm_price)).getText().toString());
        View pay = confirmScreen.findViewById(R.id.ticketConfirm_pay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        pay.performClick();
        // Paying goes over the network, and the confirm screen finishes once the payment is done.
        Backend.await(confirmScreen::isFinishing);

        Intent opened = shadowOf(confirmScreen).getNextStartedActivity();
        assertEquals(ParkAndRideTicketDetails.class.getName(), opened.getComponent().getClassName());
        ParkAndRideTicketDetails ticket = AccountTab.follow(ParkAndRideTicketDetails.class, opened).get();
        assertEquals(opened.getStringExtra("passphrase"), decodeQr(ticket.findViewById(R.id.ticket_qrcode)));

        // The results go back as the system hands them: confirm -> buy screen -> permit list.
        shadowOf(buyScreen).receiveResult(confirm.intent, shadowOf(confirmScreen).getResultCode(),
                shadowOf(confirmScreen).getResultIntent());
        // The buy screen finishes as soon as it receives the confirm screen's result.
        assertTrue(buyScreen.isFinishing());
        shadowOf(tickets).receiveResult(buy.intent, shadowOf(buyScreen).getResultCode(),
                shadowOf(buyScreen).getResultIntent());
        ListView list = tickets.findViewById(R.id.ts_ticket_list);
        // The permit list loads again after the result, so the test waits for exactly one extra
        // row.
        Backend.await(() -> list.getCount() == before + 1);

        // Opened from the list in a zone whose day differs from UTC's, it shows the local date.
        int row = 0;
        // Picks the row whose ticket has the largest id; on equal ids the earlier row is kept.
        for (int i = 1; i < list.getCount(); i++) {
            row = ((Ticket) list.getItemAtPosition(i)).getId() > ((Ticket) list.getItemAtPosition(row)).getId() ? i : row;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The ticket's ts is parsed as a UTC timestamp in the yyyy-MM-dd HH:mm:ss form.
        Date bought = utc.parse(((Ticket) list.getItemAtPosition(row)).getTs());
        TimeZone zone = TimeZone.getDefault();
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(bought);
            // Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC−12, so the local date always differs from
            // the UTC date: a ticket bought at 15:00 UTC shows 05:00 the next day at UTC+14, and
            // one bought at 03:00 UTC shows 15:00 the day before at UTC−12.
            TimeZone.setDefault(TimeZone.getTimeZone(calendar.get(Calendar.HOUR_OF_DAY) >= 12 ? "Etc/GMT-14" : "Etc/GMT+12"));
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
            Intent shown = shadowOf(tickets).getNextStartedActivity();
            assertEquals(ParkAndRideTicketDetails.class.getName(), shown.getComponent().getClassName());
            // The date extra must be the purchase time in the full date and medium time format of
            // the shifted zone.
            assertEquals(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM).format(bought), shown.getStringExtra("date"));
        } finally {
            // Restores the JVM-wide default zone so later tests run in their usual one.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Rules: a ticket dearer than the balance offers the top-up instead of paying, and the
     * top-up request goes back through the buy screen to the permit list's caller; the stock count
     * comes from the stand-in.
     */
    @Test
    public void tooSmallABalanceOffersTheTopUp() throws Exception {
        AccountTab tab = AccountTab.open(BackendServer.BOB_EMAIL, BackendServer.BOB_PASSWORD);
        TicketsActivity tickets = openTickets(tab);
        tickets.findViewById(R.id.ts_buy_tickets).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(tickets).getNextStartedActivityForResult();
        BuyTicketActivity buyScreen = AccountTab.follow(BuyTicketActivity.class, buy.intent).get();
        ListView offers = buyScreen.findViewById(R.id.buy_tickets_listview);

        Backend.await(() -> {
            View premium = offers.getAdapter().getView(1, null, offers);
            return ((TextView) premium.findViewById(R.id.buy_parkride_desc)).getText().toString().startsWith("5 ");
        });
        View premium = offers.getAdapter().getView(1, null, offers);
        premium.findViewById(R.id.buy_parkride_button).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(buyScreen).getNextStartedActivityForResult();
        // The second offer costs 30.00, which the test expects to be more than this user's
        // balance.
        assertEquals("30.00", confirm.intent.getStringExtra("amount"));

        TicketConfirmActivity confirmScreen = AccountTab.follow(TicketConfirmActivity.class, confirm.intent).get();
        Backend.await(() -> confirmScreen.findViewById(R.id.ticketConfirm_topup).getVisibility() == View.VISIBLE);
        Screen.settle();
        // With too small a balance, the pay button is made INVISIBLE rather than GONE, and the
        // top-up button shows.
        assertEquals(View.INVISIBLE, confirmScreen.findViewById(R.id.ticketConfirm_pay).getVisibility());
        assertEquals(View.VISIBLE, confirmScreen.findViewById(R.id.ticketConfirm_topup).getVisibility());

        // Tapping top-up finishes the confirm screen at once, with no network wait.
        confirmScreen.findViewById(R.id.ticketConfirm_topup).performClick();
        assertTrue(confirmScreen.isFinishing());
        shadowOf(buyScreen).receiveResult(confirm.intent, shadowOf(confirmScreen).getResultCode(),
                shadowOf(confirmScreen).getResultIntent());
        shadowOf(tickets).receiveResult(buy.intent, shadowOf(buyScreen).getResultCode(),
                shadowOf(buyScreen).getResultIntent());
        assertTrue(tickets.isFinishing());
        // The permit list finishes with RESULT_OK and a topUp extra set to true, handing the
        // top-up request on to its own caller.
        assertEquals(Activity.RESULT_OK, shadowOf(tickets).getResultCode());
        assertTrue(shadowOf(tickets).getResultIntent().getBooleanExtra("topUp", false));
    }

    /** Grace's two communities sell tickets, so the car park selector comes first. */
    @Test
    public void withTwoCarparksTheSelectorPicksOne() throws Exception {
        AccountTab tab = AccountTab.open(BackendServer.ADMIN_EMAIL, BackendServer.ADMIN_PASSWORD);
        TicketsActivity tickets = openTickets(tab);
        tickets.findViewById(R.id.ts_buy_tickets).performClick();
        // With more than one community that sells tickets, the buy button opens cpsDialog before
        // the buy screen.
        ShadowActivity.IntentForResult select = shadowOf(tickets).getNextStartedActivityForResult();
        assertEquals(cpsDialog.class.getName(), select.intent.getComponent().getClassName());

        cpsDialog selector = AccountTab.follow(cpsDialog.class, select.intent).get();
        ListView rows = selector.findViewById(R.id.cps_carparkList);
        assertEquals(2, rows.getAdapter().getCount());
        // The order of the two rows is not fixed, so the index of "Thames Tech Park" is worked out
        // from the title of row 0.
        int thames = ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.cps_item_title))
                .getText().toString().equals("Thames Tech Park") ? 0 : 1;
        rows.performItemClick(null, thames, 0);
        // Tapping a community replaces the rows with its car parks, here the single "Visitor car
        // park".
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Visitor car park", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.cps_item_title)).getText().toString());
        rows.performItemClick(null, 0, 0);
        // Choosing a car park finishes the selector, and its result, handed to the permit list,
        // starts the buy screen for that car park.
        assertTrue(selector.isFinishing());

        shadowOf(tickets).receiveResult(select.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        ShadowActivity.IntentForResult buy = shadowOf(tickets).getNextStartedActivityForResult();
        assertEquals(BuyTicketActivity.class.getName(), buy.intent.getComponent().getClassName());
        BuyTicketActivity buyScreen = AccountTab.follow(BuyTicketActivity.class, buy.intent).get();
        ListView offers = buyScreen.findViewById(R.id.buy_tickets_listview);
        // The visitor car park sells one ticket, priced 3.0 in the locale's currency format.
        assertEquals(1, offers.getAdapter().getCount());
        assertEquals(InternationalisationHelper.formatCurrency(3.0), ((TextView) offers.getAdapter()
                .getView(0, null, offers).findViewById(R.id.buy_parkride_cost)).getText().toString());
    }

    /** The P&R reminder switch arms the daily 07:00 alarm and cancels it again. */
    @Test
    public void theReminderSwitchArmsAndCancelsTheDailyAlarm() throws Exception {
        AccountTab tab = AccountTab.open(BackendServer.ALICE_EMAIL, BackendServer.ALICE_PASSWORD);
        TicketsActivity tickets = openTickets(tab);
        assertEquals(View.VISIBLE, tickets.findViewById(R.id.ts_reminder_layout).getVisibility());
        KintoSwitch reminder = tickets.findViewById(R.id.ts_reminder_switch);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));

        // Checking the switch arms the pnrLN alarm right away; the loop keeps the last scheduled
        // alarm with that action.
        reminder.setChecked(true);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            if ("pnrLN".equals(fired.getAction())) {
                alarm = a;
            }
        }
        assertNotNull(alarm);
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm goes off at the next 07:00, which must lie ahead of now.
        assertEquals(7, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        reminder.setChecked(false);
        // Unchecking must leave no alarm with that action.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            assertFalse("pnrLN".equals(shadowOf(a.operation).getSavedIntent().getAction()));
        }
        assertNull(null);
    }
}
