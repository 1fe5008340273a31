// Stand-in for the Instabug SDK's BugReporting (com.instabug.library:instabug, not served here):
// there is no reporter service here; the settings are ignored and show() opens nothing.
package com.instabug.bug;

public final class BugReporting {

    private BugReporting() {
    }

    public static void setAttachmentTypesEnabled(boolean initialScreenshot, boolean extraScreenshot,
                                                 boolean galleryImage, boolean screenRecording) {
    }

    public static void setScreenshotByMediaProjectionEnabled(boolean enabled) {
    }

    public static void show(int reportType) {
    }
}
