// Stand-in for the native WebRTC library (org.webrtc), which cannot be had here: see README.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
