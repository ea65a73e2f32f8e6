package io.zenlevik.Peer;

/**
 * Options for Peer.connect. The library's callers pass null, which selects the defaults.
 */
public class ConnectOption {
}
