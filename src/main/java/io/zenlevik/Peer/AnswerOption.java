package io.zenlevik.Peer;

/**
 * Options for MediaConnection.answer. The library's callers pass null, which selects the defaults.
 */
public class AnswerOption {
}
