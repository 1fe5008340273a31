/*
 * Host card emulation service that hands a ticket to an NFC reader and reports the reader's reply.
 * A SELECT command (CLA 0x00, INS 0xA4 in ISO 7816-4) sets mAppSelected and is answered with the
 * ticket stored in BarrierAccessControl. A later command starting 00 D0 00 00 carries the reply
 * text, which becomes a TicketResponse on the NFC subject before the selection and ticket are
 * cleared. onDeactivated also clears the selection, so each tap starts with a fresh SELECT.
 */
package com.dralevia.faxi.itsmebox;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.text.TextUtils;

public class NFCAccessControl extends HostApduService {
    private String TAG = NFCAccessControl.class.getSimpleName();
    private BarrierAccessControl mBarrierAccessControl;
    private boolean mAppSelected;

    public NFCAccessControl() {
        mBarrierAccessControl = BarrierAccessControl.get(this);
    }

    @Override
    public byte[] processCommandApdu(byte[] bytes, Bundle bundle) {
        Logger.d(TAG, "processCommandApdu");
        if (bytes != null && bytes.length > 0) {
            String apdu = new String(bytes);
            String hexString = toHexString(bytes);
            Logger.d(TAG, "NFC Reader (hex) ->:" + hexString);
            Logger.d(TAG, "NFC Reader ->:" + apdu);

            // A second SELECT while already selected fails this test, does not match the reply
            // prefix below, and only gets the single 0x00 byte.
            if(selectAidApdu(bytes) && !mAppSelected) {
                mAppSelected = true;
                Logger.d(TAG, "NFC Reader send SELECT + AID ->:" + hexString);

                // With no ticket set, the selection is still marked and the reply is the single
                // 0x00 byte.
                if (!TextUtils.isEmpty(mBarrierAccessControl.getTicket())) {
                    Logger.d(TAG, "App ->:" +  mBarrierAccessControl.getTicket());
                    return mBarrierAccessControl.getTicket().getBytes();
                }
            } else if(mAppSelected && hexString.startsWith("00D00000")) {
                // The reply text follows the four header bytes; a command of exactly four bytes
                // gives "", which TicketResponse treats as success.
                String ticketResponse = new String(bytes, 4, bytes.length - 4);
                Logger.d(TAG, "NFC Ticket delivery response:" + ticketResponse);

                TicketResponse ticketResponseObj = TicketResponse.create(ticketResponse, mBarrierAccessControl.getTicket());
                mBarrierAccessControl.getNFCSubject().onNext(ticketResponseObj);
                mAppSelected = false;
                mBarrierAccessControl.clearNFCData();
            }
        }

        // Every command that does not return the ticket gets this one-byte reply.
        return new byte[] { (byte)0x00 };
    }

    @Override
    public void onDeactivated(int reason) {
        Logger.d(TAG, "onDeactivated:" + reason);
        mAppSelected = false;
    }

    private boolean selectAidApdu(byte[] apdu) {
        return apdu.length >= 2 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4;
    }

    private String toHexString(byte[] buffer) {
        // Two uppercase hex digits per byte, e.g. {0x00, (byte) 0xA4} gives "00A4"; the byte
        // formatter treats negative bytes as unsigned, so 0xA4 does not come out as a
        // sign-extended value.
        StringBuilder sb = new StringBuilder();
        for(byte b : buffer) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString().toUpperCase();
    }
}
