package com.garmelix.terminalio;

/**
 * Receives events for a TIOConnection; each method gets the connection, so one listener can serve
 * several. onDataTransmitted and onReadRemoteRssi carry a status along with the result of transmit
 * and readRemoteRssi.
 */
public interface TIOConnectionCallback {

    /**
     * This means the connection is established
     */
    public void onConnected(TIOConnection connection);
    
    /**
     * This method will be called if the connection attempt failed.
     */
    public void onConnectFailed(TIOConnection connection, String reason);

    /**
     * This means the connection is disconnected
     */
    public void onDisconnected(TIOConnection connection, String reason);

    /**
     * This method is called when data is received.
     */
    public void onDataReceived(TIOConnection connection, byte[] data);
    
    /**
     * This method is called when the data previously sent is transmitted out.
     * @param connection the connection through which the transmission was sent.
     */
    public void onDataTransmitted(TIOConnection connection, int numberOfByte, int status);

    /**
     * The RSSI is read over the link, as requested by connection.readRemoteRssi()
     * @param connection the connection which sent the request
     * @param rssi the rssi value
     */
    public void onReadRemoteRssi(TIOConnection connection, int rssi, int status);
}
