package io.zenlevik.Peer;

/**
 * Options for Peer.call. The library's callers pass null, which selects the defaults.
 */
public class CallOption {
}
