// Stand-in for the native WebRTC library (org.webrtc), which cannot be had here: see README.
package org.webrtc;

public class MediaCodecVideoDecoder {
    public static void setEglContext(EglBase.Context eglContext) {
    }

    public static VideoDecoderFactory createFactory() {
        return new VideoDecoderFactory() {
        };
    }
}
