// Stand-in for the TerminalIO SDK's advertisement data (Telit TerminalIO library, not served here):
// the last advertisement of a peripheral as seen by the scan: its local name, address and RSSI.
package com.garmelix.terminalio;

public class TIOAdvertisement {
    private final String localName;
    private final String address;
    private final int rssi;

    TIOAdvertisement(String localName, String address, int rssi) {
        this.localName = localName;
        this.address = address;
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return (localName != null ? localName : "") + " (" + address + ") " + rssi + " dBm";
    }
}
