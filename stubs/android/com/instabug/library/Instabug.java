// Stand-in for the Instabug SDK (com.instabug.library:instabug, not served here; a bug/crash
// reporting service). There is no reporter service here: building, identifying the user, logging
// out and theming are accepted and do nothing; nothing is sent.
package com.instabug.library;

import android.app.Application;

import com.instabug.library.invocation.InstabugInvocationEvent;

public class Instabug {

    private Instabug() {
    }

    public static void identifyUser(String username, String email) {
    }

    public static void logoutUser() {
    }

    public static void setColorTheme(InstabugColorTheme theme) {
    }

    public static class Builder {

        public Builder(Application application, String token) {
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            return this;
        }

        public void build() {
        }
    }
}
