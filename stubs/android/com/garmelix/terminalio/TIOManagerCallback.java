// Stand-in for the TerminalIO SDK's TIOManagerCallback (Telit TerminalIO library, not served here):
// scan results of TIOManager.startScan.
package com.garmelix.terminalio;

public interface TIOManagerCallback {

    /** A peripheral seen for the first time during this scan. */
    void onPeripheralFound(TIOPeripheral peripheral);

    /** A new advertisement from a peripheral already found. */
    void onPeripheralUpdate(TIOPeripheral peripheral);
}
