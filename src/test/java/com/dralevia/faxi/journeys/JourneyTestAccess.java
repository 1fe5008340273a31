/*
 * Gives tests in other packages two static shortcuts into JourneyScreen: opening the journeys tab
 * for an account and starting a journey in a given transport mode, and reading the status string
 * JourneyScreen reports for a journey id.
 */
package com.dralevia.faxi.journeys;

import com.dralevia.faxi.model.entities.ActiveJourney;

/** Lets tests of other packages drive the journeys tab. */
public final class JourneyTestAccess {

    private JourneyTestAccess() {
    }

    public static ActiveJourney startFromTab(String email, String password, int transportMode) throws Exception {
        return JourneyScreen.open(email, password).startJourney(transportMode);
    }

    public static String serverStatus(int jid) throws Exception {
        return JourneyScreen.serverStatus(jid);
    }
}
