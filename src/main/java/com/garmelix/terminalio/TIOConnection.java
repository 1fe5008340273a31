package com.garmelix.terminalio;

import java.io.IOException;

/**
 * A link to one remote peripheral; results of connect, transmit and RSSI requests arrive through
 * the listener given to setListener.
 */
public interface TIOConnection {

    /**
     * Values returned by getConnectionState, numbered 0 to 3 in the order a connection goes from
     * disconnected through connected to disconnecting.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Get the remote peripheral of this connection
     * 
     * @return the remote peripheral
     */
    public TIOPeripheral getPeripheral();


    /** 
     * Set the call back listener of the connection.
     */
    public void setListener(TIOConnectionCallback listener);

    /** Transmit the specified data to the peripheral through the connection
     * @param data the binary data to be sent to the peripheral
     * @throws IOException if the transmission of data fails
     */
    public void transmit(byte[] data) throws IOException;
    
    /** Get the state of the connection
     * @return the connection state, 0-disconnected, 1-connecting; 2-connected; 3-disconnecting
     */
    public int getConnectionState();
    
    /** Send request to read the RSSI of the remote peripheral through this connection
     * @throws IOException if the request cannot be sent
     */
    public void readRemoteRssi(int periodicUpdate) throws IOException;
    
    /** 
     * Cancel the connection attempt
     */
    public void cancel() throws IOException;
    
    /**
     * Disconnect a connection already established.
     */
    public void disconnect() throws IOException;
}
