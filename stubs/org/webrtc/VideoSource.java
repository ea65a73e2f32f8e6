// Stands in for WebRTC's Java API (org.webrtc.VideoSource): a type only, named by obsolete MediaStream methods.
package org.webrtc;

public class VideoSource {
}
