// Stand-in for the native WebRTC library (org.webrtc), which cannot be had here: see README.
package org.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * No media flows. Descriptions are small SDP texts built from the local streams and the
 * constraints, one host candidate on loopback is gathered per connection, and the remote streams
 * and the stats are read back from what the other side described.
 */
public class PeerConnection {
    public enum TcpCandidatePolicy {ENABLED, DISABLED}

    public enum BundlePolicy {BALANCED, MAXBUNDLE, MAXCOMPAT}

    public enum RtcpMuxPolicy {NEGOTIATE, REQUIRE}

    public enum ContinualGatheringPolicy {GATHER_ONCE, GATHER_CONTINUALLY}

    public enum KeyType {RSA, ECDSA}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public static class IceServer {
        /**
         * This stub ignores the URI and credentials, whereas WebRTC keeps them and uses them to
         * reach STUN/TURN servers.
         */
        public IceServer(String uri, String username, String password) {
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String TAG = "PeerConnection";
    private static final String[] KINDS = {"audio", "video"};
    private static final ExecutorService signallingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signalling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger nextPort = new AtomicInteger(50000);

    private final Observer observer;
    private final int port = nextPort.getAndIncrement();
    private final long session = System.nanoTime();
    private int version;
    private final CopyOnWriteArrayList<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate localCandidate;
    private IceCandidate remoteCandidate;
    private long gatheredAt;
    private long remoteCandidateAt;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Everything runs in order on the one signalling thread, never inside the caller's call.
     */
    private static void post(Runnable task) {
        signallingThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "exception in an observer", e);
            }
        });
    }

    /**
     * A stream that is already added is refused.
     */
    public boolean addStream(MediaStream stream) {
        // Nothing here calls onRenegotiationNeeded, which WebRTC fires when a stream is added to a
        // connection.
        return localStreams.addIfAbsent(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * The observer is told of the closed states, and a closed connection never connects.
     */
    public void close() {
        post(() -> {
            closed = true;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    /**
     * Label and init are ignored, and the channel is not negotiated with any peer, unlike WebRTC,
     * where the remote side receives it through onDataChannel.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            StringBuilder sdp = header();
            int mid = 0;
            for (String kind : KINDS) {
                boolean send = !localTracks(kind).isEmpty();
                boolean receive = wants(constraints, "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
                if (send || receive) {
                    section(sdp, kind, mid++, send, receive);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /**
     * Mirrors the remote offer's sections: this side sends where it has a track and the offer
     * receives, and receives what the offer sends.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remoteDescription == null) {
                sdpObserver.onCreateFailure("no remote offer");
                return;
            }
            StringBuilder sdp = header();
            int mid = 0;
            for (Section offered : sections(remoteDescription.description)) {
                boolean send = offered.receives() && !localTracks(offered.kind).isEmpty();
                section(sdp, offered.kind, mid++, send, offered.sends());
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            if (localCandidate == null) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                // Only this one loopback host candidate is gathered, with a port taken from a
                // counter rather than a bound socket, and IceGatheringState COMPLETE is never
                // reported.
                localCandidate = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
                gatheredAt = System.currentTimeMillis();
                observer.onIceCandidate(localCandidate);
            }
            checkConnected();
        });
    }

    /**
     * Each stream the remote side sends (msid lines in its sending sections) is announced once.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            remoteDescription = description;
            Map<String, MediaStream> added = new LinkedHashMap<>();
            for (Section section : sections(description.description)) {
                if (!section.sends()) {
                    continue;
                }
                for (String[] msid : section.msids) {
                    if (remoteStreams.containsKey(msid[0]) && !added.containsKey(msid[0])) {
                        continue;
                    }
                    MediaStream stream = added.computeIfAbsent(msid[0], MediaStream::new);
                    remoteStreams.put(msid[0], stream);
                    if (section.kind.equals("video")) {
                        stream.addTrack(new VideoTrack(msid[1]));
                    } else {
                        stream.addTrack(new AudioTrack(msid[1]));
                    }
                }
            }
            // Only onAddStream is called. onAddTrack, which WebRTC also fires for received tracks,
            // is never called by this stub.
            for (MediaStream stream : added.values()) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /**
     * The candidate is neither parsed nor checked, and true is returned at once, whereas WebRTC
     * returns false for a candidate it cannot add.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> {
            remoteCandidate = candidate;
            remoteCandidateAt = System.currentTimeMillis();
            checkConnected();
        });
        return true;
    }

    /**
     * Legacy stats: an ssrc report per remote track, and the candidate pair once both candidates
     * are known. The round trip is the time from gathering to the remote candidate's arrival.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored and the reports cover every remote track, while WebRTC
        // narrows legacy stats to the given track when one is passed.
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            for (MediaStream stream : remoteStreams.values()) {
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack remoteTrack : tracks) {
                    reports.add(new StatsReport("ssrc_" + remoteTrack.id() + "_recv", "ssrc", new StatsReport.Value[]{
                            new StatsReport.Value("mediaType", remoteTrack.kind()),
                            new StatsReport.Value("bytesReceived", "0")}));
                }
            }
            if (localCandidate != null && remoteCandidate != null) {
                reports.add(new StatsReport("Conn-0-1-0", "googCandidatePair", new StatsReport.Value[]{
                        new StatsReport.Value("googActiveConnection", "true"),
                        new StatsReport.Value("googRtt", Long.toString(Math.abs(remoteCandidateAt - gatheredAt))),
                        new StatsReport.Value("localCandidateId", "Cand-local"),
                        new StatsReport.Value("remoteCandidateId", "Cand-remote")}));
                reports.add(candidateReport("Cand-local", "localcandidate", localCandidate));
                reports.add(candidateReport("Cand-remote", "remotecandidate", remoteCandidate));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    private static StatsReport candidateReport(String id, String type, IceCandidate candidate) {
        // candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type>
        String[] parts = candidate.sdp.split(" ");
        return new StatsReport(id, type, new StatsReport.Value[]{
                new StatsReport.Value("ipAddress", parts[4]),
                new StatsReport.Value("portNumber", parts[5]),
                new StatsReport.Value("transport", parts[2]),
                new StatsReport.Value("candidateType", parts[7]),
                new StatsReport.Value("networkType", parts[4].startsWith("127.") ? "loopback" : "unknown")});
    }

    private void checkConnected() {
        // Any remote candidate is enough here: no connectivity check runs, and the state jumps
        // straight to CONNECTED without the CHECKING step that WebRTC reports first.
        if (!closed && !connected && localDescription != null && remoteDescription != null && remoteCandidate != null) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    private List<MediaStreamTrack> localTracks(String kind) {
        List<MediaStreamTrack> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            tracks.addAll(kind.equals("video") ? stream.videoTracks : stream.audioTracks);
        }
        return tracks;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue().equals("true");
            }
        }
        return false;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + session + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void section(StringBuilder sdp, String kind, int mid, boolean send, boolean receive) {
        String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind.equals("video") ? 96 : 111).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n");
        if (send) {
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : kind.equals("video") ? stream.videoTracks : stream.audioTracks) {
                    sdp.append("a=msid:").append(stream.getId()).append(" ").append(track.id()).append("\r\n");
                }
            }
        }
    }

    private static class Section {
        String kind;
        String direction = "sendrecv";
        List<String[]> msids = new ArrayList<>();

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static List<Section> sections(String sdp) {
        List<Section> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                Section section = new Section();
                section.kind = line.substring(2, line.indexOf(' '));
                sections.add(section);
            } else if (!sections.isEmpty()) {
                Section section = sections.get(sections.size() - 1);
                if (line.startsWith("a=msid:")) {
                    section.msids.add(line.substring(7).split(" "));
                } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    section.direction = line.substring(2);
                }
            }
        }
        return sections;
    }
}
