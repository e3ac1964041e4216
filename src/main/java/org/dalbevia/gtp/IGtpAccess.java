package org.dalbevia.gtp;

/**
 * GtpUtils waits on isConnected before sending any request from its background tasks.
 */
public interface IGtpAccess {
    public String sendGTP(final String command, final int id);

    public String sendGTP(final String command);

    public boolean canEstimateTerritory();

    /**
     * Whether this client is currently connected to the AIDL server.
     */
    public abstract boolean isConnected();
}
