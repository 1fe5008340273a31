package com.dralevia.faxi.messaging;

import com.dralevia.faxi.utils.StaticConstants;

import org.robolectric.RuntimeEnvironment;

import backendstub.BackendServer;

/**
 * A freshly seeded stand-in for each messaging test, so unread counts and threads start from the
 * seed whatever other tests sent; the app is pointed at it as SelectServerDialog stores a server.
 */
final class MessagingBackend {

    private MessagingBackend() {
    }

    static BackendServer start() throws Exception {
        BackendServer server = BackendServer.start();
        StaticConstants.updateSelectedServer(RuntimeEnvironment.getApplication(), server.httpsUrl());
        return server;
    }
}
