// Stand-in for the native WebRTC library (org.webrtc.audio), which cannot be had here: see README.
package org.webrtc.audio;

public interface AudioDeviceModule {
}
