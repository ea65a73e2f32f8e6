package io.zenlevik.Peer;

/**
 * Options for a new Peer. The native side reads key when the Peer registers with the signaling
 * server; peers see each other only under the same key.
 */
public class PeerOption {
    /**
     * API key.
     */
    public String key;
    /**
     * Domain registered for the API key.
     */
    public String domain;
    /**
     * Uses OpenSL ES for audio when true.
     */
    public boolean opensles;
}
