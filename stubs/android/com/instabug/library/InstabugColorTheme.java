// Stand-in for the Instabug SDK's InstabugColorTheme (com.instabug.library:instabug, not served
// here): the two themes the app selects.
package com.instabug.library;

public enum InstabugColorTheme {
    InstabugColorThemeLight, InstabugColorThemeDark
}
