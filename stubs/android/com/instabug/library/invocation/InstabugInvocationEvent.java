// Stand-in for the Instabug SDK's InstabugInvocationEvent (com.instabug.library:instabug, not served
// here): only NONE, the event the app sets (the reporter is opened from code only).
package com.instabug.library.invocation;

public enum InstabugInvocationEvent {
    NONE
}
