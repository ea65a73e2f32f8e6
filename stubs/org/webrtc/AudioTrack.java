// Stands in for WebRTC's Java API (org.webrtc.AudioTrack): a type only, named by obsolete MediaStream methods.
package org.webrtc;

public class AudioTrack {
}
