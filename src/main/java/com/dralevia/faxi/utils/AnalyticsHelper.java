package com.dralevia.faxi.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics screen names for the screens whose class name is not the name reported.
 */
public class AnalyticsHelper {

    private static final Map<String, String> SCREEN_NAMES = new HashMap<>();

    static {
        SCREEN_NAMES.put("OnboardingV2", "Onboarding");
        SCREEN_NAMES.put("DiscoveryMapV2", "Discovery Map");
        SCREEN_NAMES.put("Journeys", "Journeys");
        SCREEN_NAMES.put("MessagesFragment", "Messages");
        SCREEN_NAMES.put("AccountFragment", "Account");
        SCREEN_NAMES.put("FaxiOffersFragment", "Offers");
        SCREEN_NAMES.put("FastestRouteActivity", "Commute Planner");
        SCREEN_NAMES.put("FastestRouteMapActivity", "Commute Map");
        SCREEN_NAMES.put("StartJourneyDialog", "Start Journey");
        SCREEN_NAMES.put("JourneyHistoryBottomSheet", "Journey History");
        SCREEN_NAMES.put("QrCodeBottomSheet", "QR Code");
        SCREEN_NAMES.put("QRCodeScannerBottomSheet", "QR Code Scanner");
        SCREEN_NAMES.put("carparkTicketDetails", "Carpark Ticket Details");
        SCREEN_NAMES.put("ParkAndRideTicketDetails", "Park and Ride Ticket Details");
        SCREEN_NAMES.put("DigitalWalletActivity", "Digital Wallet");
        SCREEN_NAMES.put("AddMerchantID", "Vodacom Account");
        SCREEN_NAMES.put("VodacomIntroductionTutorial", "Vodacom Tutorial");
        SCREEN_NAMES.put("DeepLinkingActivity", "Deep Link");
    }

    /**
     * @param simpleClassName the screen's class simple name
     * @return the analytics screen name, or null when the class name is reported as it is
     */
    public static String getAnalyticsValue(Context context, String simpleClassName) {
        return SCREEN_NAMES.get(simpleClassName);
    }
}
