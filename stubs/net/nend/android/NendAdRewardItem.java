// Stand-in for the nend ad SDK's reward item, which no registry serves.
package net.nend.android;

/**
 * Handed to onRewarded, which this stand-in never calls, as no video is ever watched.
 */
public class NendAdRewardItem {
}
