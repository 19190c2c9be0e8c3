// Stand-in for the native WebRTC library (org.webrtc), which cannot be had here: see README.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * No peer is reached: what is sent is kept in sent.
 */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    final List<Buffer> sent = new ArrayList<>();

    public void registerObserver(Observer observer) {
    }

    public boolean send(Buffer buffer) {
        return sent.add(buffer);
    }

    public void close() {
    }

    public void dispose() {
        sent.clear();
    }
}
