package io.zenlevik.Peer;

/**
 * Credential passed to Peer.updateCredential.
 */
public class PeerCredential {
    /**
     * The next auth token.
     */
    public String authToken;
}
