// Stands in for WebRTC's Java API (org.webrtc.AudioSource): a type only, named by obsolete MediaStream methods.
package org.webrtc;

public class AudioSource {
}
