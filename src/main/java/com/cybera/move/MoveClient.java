package com.cybera.move;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class MoveClient {
    /**
     * Returns the URL given to the last connect, which reconnect reuses; it is null until connect
     * has run.
     */
    public String getServerURL() {
        return serverURL;
    }

    /**
     * One call: its peers keyed by CID, the ICE servers the server sent for it, and an optional
     * forward CID. The getPeer overloads create a peer on first lookup, so they never return null
     * and always return the same object for the same CID.
     */
    private class Call {
        public Call(String id) {
            this.id = id;
        }
        public String id;
        /**
         * Set only by monitorCallForward. While any call has a non-null value here, isForwardCID
         * is true, and getStream then adds an audio track even with sendAudio off.
         */
        public String forwardCID;
        /**
         * Filled from the ICE_Candidate list of call-model replies, with one entry appended per
         * reply. startCall builds each connection's configuration from this list, and
         * gotRemoteOffer and gotRemoteAccept flush queued candidates only while it is non-empty.
         */
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        HashMap<String, Peer> peers = new HashMap<>();
        /**
         * Creates a Peer bound to this call on first lookup, so later lookups with the same CID
         * return the object that holds the connection, the observers and the flags.
         */
        public Peer getPeer(String CID ) {
            if (!peers.containsKey(CID)) {
                peers.put(CID, new Peer(CID, this));
            }
            return peers.get(CID);
        }
        /**
         * Like the CID overload, but a new peer copies the non-null identity fields of the sender
         * first. An existing peer is returned unchanged, so details in a later sender are not
         * merged into it.
         */
        public Peer getPeer( Models.Sender from ) {
            if (!peers.containsKey(from.CID)) {
                Peer newPeer = new Peer(from.CID, this);
                newPeer.copy(from);
                peers.put(from.CID, newPeer);
            }
            return peers.get(from.CID);
        }

        /**
         * Removes only the map entry, keyed by the peer's CID. The connection is not touched here;
         * closePeer closes it before calling this.
         */
        public void removePeer(Peer peer) {
            peers.remove(peer.CID);
        }

        public int peerCount() {
            return peers.size();
        }
    }
    /**
     * Map from call id to Call. getCall creates entries on demand, so any lookup with a non-null
     * id leaves a call in the map until hangup removes it or the whole Calls object is replaced.
     */
    private class Calls {
        HashMap<String, Call> calls = new HashMap<>();
        /**
         * Returns null only for a null id. For example, getCall("abc") on an empty map inserts and
         * returns a new Call "abc", so callers that test the result for null take the null branch
         * only when the id itself is null.
         */
        public Call getCall(String call_id ) {
            if (call_id != null && !calls.containsKey(call_id)) {
                calls.put(call_id, new Call(call_id));
            }
            return calls.get(call_id);
        }
        /**
         * Drops the map entry without closing any peers; hangup closes them afterwards through the
         * Call object it still holds.
         */
        public void removeCall(String callID) {
            calls.remove(callID);
            Log.d(TAG, "Removing call " + callID);
        }
    }

    /**
     * Creates the list on first use and skips a listener already present by equals, so registering
     * the same listener twice still delivers each event once.
     */
    public void addListener(MoveListener listener) {
        if (listeners == null) {
            listeners =  new ArrayList<>();
        }
        if (! listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Does nothing when no listener was ever added or the argument is null.
     */
    public void removeListener(MoveListener listener) {
        if (listeners != null && listener != null)
            listeners.remove(listener);
    }

    // Constuctor Variables
    private Context context;
    /**
     * EGL context handed to the MediaCodec encoder and decoder factories each time startCall
     * builds the PeerConnectionFactory, so setEglBase has to run before the first call starts.
     */
    private EglBase.Context eglBase;

    // General use variables
    private static final String TAG = "MoveClient-1.200610.001";
    /**
     * Connection id assigned in the register reply. Most outgoing messages carry it as their id,
     * and unRegister or a registration delete reply set it back to null.
     */
    protected String cid;
    protected String username;
    private Models models;
    /**
     * Replaced by a fresh, empty Calls on unRegister or a registration delete reply, which
     * discards every call entry at once without going through hangup.
     */
    protected Calls calls;
    /**
     * These four flags are read whenever a request or connection is built: sendAudio and sendVideo
     * set the sender flag and decide whether the local stream is added, while receiveAudio and
     * receiveVideo set the listener flag and the OfferToReceive constraints. monitorCallForward
     * overwrites all four.
     */
    public boolean receiveAudio = true;
    public boolean receiveVideo = true;
    public boolean sendAudio = true;
    public boolean sendVideo = true;
    /**
     * When true, startCall creates a data channel on every new connection and closePeer closes and
     * disposes peer.dataChannel, so while it is true closePeer expects a channel on each peer it
     * closes.
     */
    public boolean offerDataChannel = false;
    /**
     * Null before connect and after close. Among the senders, only placeCall and joinRoom check it
     * for null before sending; isConnected also checks it.
     */
    protected MoveWebsocket ws;
    /**
     * Created by the first addListener; the dispatch loops in processMessage and the teardown code
     * iterate it directly.
     */
    private List<MoveListener> listeners;
    /**
     * True after a register reply that carried an id; false again after unRegister or a
     * registration delete reply.
     */
    private boolean registered;
    /**
     * A random UUID per client instance, sent as device_id in every register request. unRegister
     * and a delete reply set it to null, so a later register on the same instance sends a null
     * device id.
     */
    protected String deviceId;
    protected String deviceType;
    /**
     * Remembered by connect so reconnect can open a new socket to the same server.
     */
    private String serverURL;

    /**
     * Returns the value stored by setQuality; it is QualityNone until setQuality is called.
     */
    public Quality getQuality() {
        return selectedQuality;
    }
    public void setQuality(Quality selectedQuality) {
        this.selectedQuality = selectedQuality;
    }

    // WebRTC Section
    private PeerConnectionFactory factory;
    /**
     * Shared camera capturer. hangup stops and disposes it and sets it to null, and switchCamera
     * disposes it, which requires it to be non-null at that point.
     */
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    /**
     * Screen id from the register reply. from() uses it as contact_id, processMessage subscribes
     * the first service under it, and deleteAccount uses it as the service id.
     */
    protected String tn;
    /**
     * The one local MediaStream shared by every peer connection. getStream builds it once and
     * returns it from then on; hangup and switchCamera drop it so the next getStream builds a new
     * one.
     */
    private MediaStream stream;
    MediaConstraints webrtcConstraints;
    /**
     * Created by getStream when audio is sent or a forward CID is set, and disposed and nulled by
     * hangup.
     */
    private AudioSource audioSource;
    /**
     * Default capture width, height and frame rate; setVideoResolution replaces the three
     * together.
     */
    int video_width = 1920;
    int video_height = 1080;
    int video_fps = 30;
    /**
     * Stored by setQuality; getConstraints maps a Quality to a width, height and fps triple.
     */
    private Quality selectedQuality = Quality.QualityNone;
    private boolean globalsInitialized = false;
    private boolean firstFrame = false;
    PeerConnection.RTCConfiguration webrtcConfiguration;
    private boolean frontFacing = true;
    /**
     * Incremented for each text, SDP and candidate message, so every such message gets a higher
     * msgCounter than the one before. It is never reset, not even between calls or registrations.
     */
    private int messageCounter = 0;
    /**
     * Account id from the register reply. Camera requests send it as account, and processMessage
     * subscribes the first service under it.
     */
    protected String accountId;
    /**
     * Snapshot of the register reply returned by getCurrentRegistration; null before registering
     * and after unRegister or a delete reply.
     */
    protected MoveRegistration currentRegistration;

    public void setEglBase(EglBase.Context eglBase) {
        this.eglBase = eglBase;
    }

    /**
     * Must be set before the first startCall, because factory initialization, the Java audio
     * device module and the camera enumerators all take this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Starts with no socket, so connect must run before any request. deviceType is read only by
     * deleteAccount; the register requests send "android" themselves.
     */
    public MoveClient() {
        models = new Models();
        calls = new Calls();
        deviceId = UUID.randomUUID().toString();
        deviceType = "web";
    }

    /**
     * The connect callback is attached to the new socket before ws.connect() is called, so it is
     * already in place when the socket reports the connection.
     */
    public void connect(String serverURL, Callback onConnectCallback) {
        this.serverURL = serverURL;
        ws = new MoveWebsocket(serverURL, this);
        ws.onConnectCallback = onConnectCallback;
        ws.connect();
    }

    /**
     * Needs an earlier connect, because it closes the current ws and reuses serverURL.
     * Registration state such as cid, username and the calls map is kept, so reregister can follow
     * on the new socket.
     */
    public void reconnect(Callback onConnectCallback) {
        ws.close();
        ws = new MoveWebsocket(serverURL, this);
        ws.onConnectCallback = onConnectCallback;
        ws.connect();
    }

    /**
     * Sets ws to null, so isConnected returns false afterwards, and any sender that uses ws
     * directly fails until connect runs again.
     */
    public void close() {
        ws.close();
        ws = null;
    }

    public boolean isConnected() {
        if (ws != null) {
            return this.ws.connected;
        } else {
            return false;
        }
    }

    /**
     * Sends a registration "join" that carries the current cid, so it only makes sense after a
     * register reply has set cid.
     */
    protected void join() {
        Models.RegistrationMessage msg = new Models.RegistrationMessage("join");
        msg.id = cid;
        this.ws.sendMessage(msg);
    }

    /**
     * Parses one JSON text and dispatches on msg.model, then on the operation. msg.model must be
     * non-null, since a switch on a null String throws. Most listener calls are wrapped in
     * try/catch, so one failing listener neither stops the others nor escapes this method.
     */
    protected void processMessage(String message) {
        Models.MoveMessage msg = models.jsonToObject(message);
        // A null operation becomes "", so the string switches below never see null; the
        // notification branch reads msg.operation directly and does not get this mapping.
        String operation = msg.operation != null ? msg.operation : "";

        Log.d(TAG, "Processing message with operation: " + operation + " and model: " + msg.model);

        switch (msg.model) {
            case "registration":
                Log.d(TAG, "Got registration");
                switch (operation) {
                    case "register":
                        // Only a reply that carries an id counts as a registration; without one
                        // nothing changes and no subscribe is sent.
                        if (msg.result.id != null) {
                            registered = true;
                            username = msg.result.username;
                            cid = msg.result.id;
                            tn = msg.result.screen_id;
                            accountId = msg.result.account_id;

                            currentRegistration = new MoveRegistration();
                            currentRegistration.registrationId = msg.result.id;
                            currentRegistration.accountId = msg.result.account_id;
                            currentRegistration.username = msg.result.username;
                            currentRegistration.tn = msg.result.screen_id;
                            currentRegistration.services = msg.result.services;

                            // The first service is subscribed once with its id set to tn, when tn
                            // is present, and once with its id set to the account id. The same
                            // service object is changed between the two sends.
                            if (msg.result.services.size() > 0) {
                                if (tn != null) {
                                    msg.result.services.get(0).id = tn;
                                    subscribe(msg.result);
                                }
                                msg.result.services.get(0).id = msg.result.account_id;
                                subscribe(msg.result);
                            }
                        }
                        break;
                    // A delete reply resets the same local state that unRegister clears, without
                    // sending anything back.
                    case "delete":
                        Log.d(TAG, "registration delete cleaning up MoveClient");
                        cid=null;
                        registered=false;
                        username=null;
                        deviceId=null;
                        deviceType="android";
                        accountId=null;
                        tn=null;
                        currentRegistration=null;
                        calls = new Calls();
                        break;

                    // registerCallback runs on each subscribe reply rather than on the register
                    // reply, and it stays set afterwards, so every later subscribe reply invokes
                    // it again.
                    case "subscribe":
                        if (registerCallback != null) {
                            try {
                                registerCallback.onSuccess();
                            } catch (Exception e) {
                                Log.d(TAG, "exception in registerCallback" + e.toString());
                            }
                        }
                        break;
                }

                break;


            case "notification":
                // For an "event" operation the notification comes from an EventNotificationMessage
                // and for any other operation from a NotificationMessage. msg.operation must be
                // non-null here, since it is read without the "" default used above.
                Models.Notification notification;
                if (msg.operation.equalsIgnoreCase("event")) {
                    notification = ((Models.EventNotificationMessage) msg).notification;
                } else {
                    notification = ((Models.NotificationMessage) msg).notification;
                }

                // A data_video notification carries call signalling: either a control operation in
                // message.operation, or an SDP offer, answer or candidate named in
                // message.data.video.
                if (notification.type.equals("data_video")) {
                    Call call;
                    Peer from;
                    // The call comes from message.call_id, else from from.call_id. When neither is
                    // set, the peer is searched by CID across all calls and its own call is used.
                    if (notification.message.call_id != null || notification.message.from.call_id != null) {
                        Log.d(TAG, "Getting Data-Video message with CallID and Operation of " + notification.message.operation);
                        call = calls.getCall(notification.message.call_id != null ? notification.message.call_id : notification.message.from.call_id);
                        // Lookup through the Sender both creates the peer with the sender's
                        // details and stores it under the sender's CID. Without a sender, a
                        // detached "stub" peer is used, and that peer has no call.
                        if (notification.message.from != null) {
                            from = call.getPeer(notification.message.from);
                            call.peers.put(notification.message.from.CID, from);
                        } else {
                            from = new Peer("stub");
                        }
                    } else {
                        Log.d(TAG, "Getting a peer without a callID " + notification.message.from.CID);
                        // The CID must already belong to a peer in some call here, since getPeer
                        // returns null when no call has it.
                        from = getPeer(notification.message.from.CID);
                        call = from.call;
                    }


                    if (notification.message.operation != null) {
                        Log.d(TAG, "Got notification with non null");
                        switch (notification.message.operation) {
                            // The remote side accepted our call, so this side makes the offer:
                            // offer is set before startCall, which creates an offer only when it
                            // is true.
                            case "accept":
                                Log.d(TAG, "Accept");
                                from.offer = true;
                                startCall(from);
                                break;
                            // Incoming call: listeners are first asked to prompt and then told the
                            // call id and caller CID. Nothing is answered until the app calls
                            // acceptCall.
                            case "call":
                                Log.d(TAG, "Calling onPromptForAnswerCall");
                                for (final MoveListener l : listeners) {
                                    try {
                                        l.onPromptForAnswerCall(call.id, from.CID);
                                    } catch (Exception e) {
                                        Log.d(TAG, "exception in onPromptForAnswerCall" + e.toString());
                                    }
                                }

                                for (final MoveListener l : listeners) {
                                    try {
                                        l.onCallId(call.id, from.CID);
                                    } catch (Exception e) {
                                        Log.d(TAG, "exception in onCallId" + e.toString());
                                    }
                                }

                                Log.d(TAG, "Called onPromptForAnswerCall");
                                break;
                            // unanswered, decline and hangup all end the whole call through
                            // hangup, which closes every peer and releases the shared media.
                            case "unanswered":
                                Log.d(TAG, "unanswered received");
                                hangup(call);
                                break;
                            case "decline":
                                Log.d(TAG, "decline received");
                                hangup(call);
                                break;
                            case "hangup":
                                Log.d(TAG, "Hang up received");
                                hangup(call);
                                break;
                            // hangupPeer sends its own hangup-peer back, then closes every peer of
                            // the call.
                            case "hangup-peer":
                                Log.d(TAG, "Hang up received");
                                hangupPeer(notification.message.call_id);

                                break;
                            // The server asks for connection stats; updateAccept answers with
                            // accept-update messages built from each peer's stats.
                            case "accept-update":
                                Log.d(TAG, "Update accept received");
                                if (notification.message.call_id != null) {
                                    updateAccept(notification.message.call_id);
                                }
                                break;
                            // A value of "NO" maps to false and any other value to true. freeze
                            // and mute send "YES" when turning media off, so true reaches
                            // audioMuted or videoFrozen when the remote side muted or froze.
                            // message.value and message.name must be non-null.
                            case "notify":
                                Boolean valueBool = true;
                                if (notification.message.value.equals("NO")) valueBool = false;
                                if (notification.message.name.equals("AudioEnabled")) {
                                    for (final MoveListener l : listeners) {
                                        try {
                                            l.audioMuted(valueBool, notification.message.from.CID, "Remote");
                                        } catch (Exception e) {
                                            Log.d(TAG, "exception in audioMuted " + e.toString());
                                        }
                                    }
                                } else if (notification.message.name.equals("VideoEnabled")) {
                                    for (final MoveListener l : listeners) {
                                        try {
                                            l.videoFrozen(valueBool, notification.message.from.CID, "Remote");
                                        } catch (Exception e) {
                                            Log.d(TAG, "exception in videoFrozen " + e.toString());
                                        }
                                    }
                                }
                                break;
                        }

                    } else if (notification.message.data.video.equals("offer")) {
                        Log.d(TAG, "received video offer notification");
                        acceptOffer(from, notification.message.data.payload, notification.message.data.video);

                    } else if (notification.message.data.video.equals("answer")) {
                        Log.d(TAG, "received video answer notification");
                        // An answer is applied only to a peer that made the offer; one that
                        // arrives for a peer in the answering role is dropped.
                        if (from != null && from.offer) {
                            gotRemoteAccept(from, notification.message.data.payload, notification.message.data.video);
                            from.accepted = true;

                        }
                    } else if (notification.message.data.video.equals("candidate")) {
                        Log.d(TAG, "Received Incoming Video Candidate Notification");
                        // The candidate fields map as data.id to sdpMid, data.label to
                        // sdpMLineIndex and data.payload to the candidate line, the same layout
                        // sendIceCandidate writes.
                        processCandidate(from, new IceCandidate(notification.message.data.id, notification.message.data.label, notification.message.data.payload));
                    } else if (notification.type != null && notification.type.equals("data_video")) {
                        if (notification.message.data.payload != null) {
                            switch (notification.message.data.payload) {
                                case "screen_ready":
                                    for (final MoveListener l : listeners) {
                                        try {
                                            l.onReady();
                                        } catch (Exception e) {
                                            Log.d(TAG, "exception in onReady " + e.toString());
                                        }
                                    }
                                    break;
                                case "exit":
                                    break;
                                default:
                                    for (final MoveListener l : listeners) {
                                        try {
                                            l.onMoveMessage(from.contact_id, from.CID, notification.message.data.payload);
                                        } catch (Exception e) {
                                            Log.d(TAG, "exception in onMoveMessage " + e.toString());
                                        }
                                    }
                            }
                        }

                    }
                } else if (notification.type.equals("Camera_updateConfig")) {
                    Log.d("MoveClient", "Camera_updateConfig");
                    String device_id = msg.result.from.device_id;
                    Map<String, Object> config = msg.result.data;

                    for (final MoveListener l : listeners) {
                        try {
                            l.onConfigChange(config, device_id);
                        } catch (Exception e) {
                            Log.d(TAG, "exception in onConfigChange" + e.toString());
                        }
                    }
                } else if (notification.type.equals("Camera_addService")) {
                    if (msg.error_message == null || msg.error_message.equals("")) {
                        MoveDevice config = msg.result.config;

                        for (final MoveListener l : listeners) {
                            try {
                                l.addDevice(config,  config.device_id);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in addDevice" + e.toString());
                            }
                        }
                    }
                    else {
                        String device_id = msg.result.from.camera_id;
                        for (final MoveListener l : listeners) {
                            l.addDeviceFail(device_id, msg.error_message);
                        }
                    }
                } else if (notification.type.equals("signalInfo")) {
                    if (msg.error_message != null && !msg.error_message.equals("")) {
                        return;
                    } else {
                        Models.Sender from = notification.message.from;
                        String device_id = from.device_id;

                        if (device_id == null) {
                            device_id = from.contact_id;
                        }

                        for (final MoveListener l : listeners) {
                            try {
                                l.onSignalInfo(notification.message.data.info, device_id);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in onSignalInfo" + e.toString());
                            }
                        }
                    }
                } else if (notification.type.equals("SdCardInfo")) {
                    if (msg.error_message != null && !msg.error_message.equals("")) {
                        return;
                    } else {
                        Models.Sender from = notification.message.from;
                        String device_id = from.device_id;

                        if (device_id == null) {
                            device_id = from.contact_id;
                        }

                        for (final MoveListener l : listeners) {
                            try {
                                l.onSdCardInfo(notification.message.data.info, device_id);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in onSdCardInfo" + e.toString());
                            }
                        }
                    }
                } else if (notification.type.equals("SdCardFormat")) {
                    if (msg.error_message != null && !msg.error_message.equals("")) {
                        return;
                    } else {
                        String success = (String) notification.message.data.info.get("success");
                        Models.Sender from = notification.message.from;
                        String device_id = from.device_id;

                        if (device_id == null) {
                            device_id = from.contact_id;
                        }

                        for (final MoveListener l : listeners) {
                            try {
                                l.onSdCardFormat(success, device_id);

                            } catch (Exception e) {
                                Log.d(TAG, "exception in onSdCardFormat" + e.toString());
                            }
                        }
                    }
                } else if (notification.type.equals("SdCardDeleteFile")) {
                    if (msg.error_message != null && !msg.error_message.equals("")) {
                        return;
                    } else {
                        String success = (String) notification.message.data.info.get("success");
                        Models.Sender from = notification.message.from;
                        String device_id = from.device_id;

                        if (device_id == null) {
                            device_id = from.contact_id;
                        }

                        for (final MoveListener l : listeners) {
                            try {
                                l.onSdCardDeleteFile(success, device_id);

                            } catch (Exception e) {
                                Log.d(TAG, "exception in onSdCardDeleteFile" + e.toString());
                            }
                        }
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("RecordVideo")) {
                    String snapShot = notification.snapshot_download_url;
                    String video = notification.record_download_url;
                    String deviceID = notification.event.parent;
                    Log.d(TAG, "about to call back for RecordVideo");
                    for (final MoveListener l : listeners) {
                        try {
                            l.RecordVideoEvent(snapShot, video, deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in RecordVideoEvent" + e.toString());
                        }
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("StopRecordVideo")) {
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.StopRecordVideoEvent(deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in StopRecordVideoEvent" + e.toString());
                        }
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("SnapShot")) {
                    String snapShot = notification.snapshot_download_url;
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.SnapShotEvent(snapShot, deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in SnapShotEvent" + e.toString());
                        }
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("PlaySiren")) {
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.PlaySirenEvent(deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in PlaySirenEvent" + e.toString());
                        }
                    }
                }
                else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("StopSiren")) {
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.StopPlaySirenEvent(deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in StopPlaySirenEvent" + e.toString());
                        }
                    }
                }
                else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("GarageDoor1")) {
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.Garage1DoorEvent(deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in Garage1DoorEvent" + e.toString());
                        }
                    }
                }
                else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("GarageDoor2")) {
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.Garage2DoorEvent(deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in Garage2DoorEvent" + e.toString());
                        }
                    }
                }
                else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("SpotLightOn")) {
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.SpotLightOn(deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in SpotLightOn" + e.toString());
                        }
                    }
                }
                else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("SpotLightOff")) {
                    String deviceID = notification.event.parent;
                    for (final MoveListener l : listeners) {
                        try {
                            l.SpotLightOff(deviceID);

                        } catch (Exception e) {
                            Log.d(TAG, "exception in SpotLightOff" + e.toString());
                        }
                    }
                }
                break;
            // The call id is the first non-null of fields.call_id, fields.room, result.call_id and
            // the message id. For example, a room reply with only fields.room = "lobby" and a
            // message id resolves to "lobby".
            case "call":
                Log.d(TAG, "Processing call message");
                String call_id = null;
                if (msg.fields.call_id != null) {
                    call_id = msg.fields.call_id;
                } else if (msg.fields.room != null) {
                    call_id = msg.fields.room;
                } else if (msg.result.call_id != null) {
                    call_id = msg.result.call_id;
                } else if (msg.id != null) {
                    call_id = msg.id;
                }
                Log.d(TAG, "Got call id: " + call_id);
                // getCall creates the call if it is new, so a reply for an unknown call still gets
                // a Call object; currentCall is null only when no id was found.
                Call currentCall = calls.getCall(call_id);
                Log.d(TAG, "Checking for Errors");
                // Joining a room that already exists turns into a monitor request for that room.
                if (msg.error_message != null && msg.error_message.equals("Room already exists")) {
                    Log.d(TAG, "Room already exists, monitoring");
                    monitorCall(msg.fields.room);
                }
                // ICE servers in the reply are appended to the call's list. Entries without an
                // address are skipped, and a missing username or password becomes an empty string.
                // Any error while reading them, such as an empty array failing the first-element
                // check, is logged and the rest of the message is still handled.
                try {
                    Log.d(TAG, "Checking for Ice Candidates");
                    if (msg.result != null && msg.result.ICE_Candidate != null && msg.result.ICE_Candidate[0] != null) {
                        for (Models.IceCandidate ic : msg.result.ICE_Candidate) {
                            if (ic.address != null)
                                currentCall.iceServers.add(new PeerConnection.IceServer(
                                        ic.address,
                                        (ic.username != null) ? ic.username : "",
                                        (ic.password != null) ? ic.password : ""));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Checking for Ice Candidates:Exception ", e );
                }
                switch (operation) {
                    // A reply to our call or accept request. "Already hung up" sends a hangup for
                    // the call and fails the callback matching the operation; any other reply
                    // makes that callback succeed.
                    case "call":
                    case "accept":
                        Log.d(TAG, "Got call response");
                        if (msg.error_message != null && msg.error_message.equals("Already hung up")) {
                            Log.d(TAG, "Call already hung up");
                            try {
                                hangupCall(currentCall);
                                if (operation.equals("call")) {
                                    if (placeCallCallback != null) {
                                        placeCallCallback.onFailure();
                                    }
                                } else {
                                    if (answerCallCallback != null) {
                                        answerCallCallback.onFailure();
                                    }
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "exception in hangupCall" + e.toString());
                            }
                            break;
                        }
                        // For a placed call, listeners learn the call id along with the CID in
                        // fields.from before placeCallCallback runs; that CID must be present.
                        if (operation.equals("call")) {
                            for (final MoveListener l : listeners)
                                try {
                                    l.onCallId(currentCall.id, msg.fields.from.CID);
                                } catch (Exception e) {
                                    Log.d(TAG, "exception in onCallId" + e.toString());
                                }
                            if (placeCallCallback != null) {
                                placeCallCallback.onSuccess();
                            }
                        } else {
                            if (answerCallCallback != null) {
                                answerCallCallback.onSuccess();
                            }
                        }
                        break;
                    // Each CID in the reply other than our own, compared without case, gets a peer
                    // and an offer through startMonitor, and listeners are told the call id once
                    // per CID.
                    case "monitor":
                        Log.d(TAG, "Got monitor response");
                        if (msg.result.CID != null) {
                            for (String CID : msg.result.CID) {
                                if (!CID.equalsIgnoreCase(this.cid)) {
                                    Peer remote = currentCall.getPeer(CID);
                                    startMonitor(remote);
                                    for (final MoveListener l : listeners) {
                                        try {
                                            l.onCallId(currentCall.id, CID);
                                        } catch (Exception e) {
                                            Log.d(TAG, "exception in onCallId" + e.toString());
                                        }
                                    }
                                }
                            }
                        } else {
                            if (msg.error_message != null) {
                                Log.d(TAG, "Got error message: " + msg.error_message);
                            } else {
                                Log.d(TAG, "Received monitor request with no CID");
                            }
                        }
                        break;
                    case "decline":
                    case "unanswered":
                    case "hangup":
                        Log.d(TAG, "Got  decline/unanswered/hangup for:" + msg.fields.call_id + "  current Call:" + currentCall.id);

                        // currentCall was looked up by call_id, so whenever it is non-null its id
                        // equals call_id and the call is ended locally through hangup, which also
                        // tells listeners through onHangup.
                        if (currentCall != null && currentCall.id.equals(call_id)) {
                            Log.d(TAG, "Call hangup for this call");
                            try {
                                hangup(currentCall);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in hangupCall" + e.toString());
                            }

                        } else {
                            for (MoveListener l : listeners) {
                                Log.d(TAG, "Hangup call. call the callback for hangup");
                                l.onHangup(call_id);
                            }
                            if (hangupCallback != null) {
                                hangupCallback.onSuccess();
                            }
                        }
                        break;
                }
                break;
            case "message":
                break;
            // forward and setup replies reach listeners only when the ids they carry are present.
            case "stream":
                switch (operation) {
                    case "forward":
                        if (msg.result.call_id != null && msg.result.moveId != null) {
                            for (final MoveListener l : listeners) {
                                try {
                                    l.onForwardResponse(msg.result.call_id, msg.result.moveId);
                                } catch (Exception e) {
                                    Log.d(TAG, "exception in onForwardResponse " + e.toString());
                                }
                            }
                        }
                        break;
                    case "setup":
                        if (msg.result.move_id != null) {
                            for (final MoveListener l : listeners) {
                                try {
                                    l.onSetupResponse(msg.result.move_id);
                                } catch (Exception e) {
                                    Log.d(TAG, "exception in onSetupResponse " + e.toString());
                                }
                            }
                        }
                        break;
                }
                break;
            case "account":
                // An index reply on the account model triggers createAccount with the current
                // account id.
                if (operation.equals("index")) {
                    createAccount();
                }
                break;

            case "camera":
                Log.d(TAG, "Received camera message");
                // Every listener receives every device in the reply, each paired with the device
                // id from the request's from block.
                if (operation.equalsIgnoreCase("getConfig")) {
                    Log.d(TAG, "Received camera message" + msg.fields.from.device_id);
                    for (final MoveListener l : listeners) {
                        for ( MoveDevice d : msg.result.device ) {
                            try {
                                l.onConfigReceived(d,  msg.fields.from.device_id);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in onConfigReceived" + e.toString());
                            }
                        }
                    }
                } else if (operation.equals("getThumbnailURL")) {
                    // A reply with a channel goes only to the three-argument callback. Without a
                    // channel both the camera and the device callbacks fire inside one try, so an
                    // exception in the first skips the second for that listener.
                    if (msg.fields.channel != null) {
                        for (final MoveListener l : listeners) {
                            try {
                                l.deviceThumbnailURLReceived(msg.result.snapshot_download_url, msg.fields.device_id, msg.fields.channel);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in cameraThumbnailURLReceived" + e.toString());
                            }
                        }
                    } else {
                        for (final MoveListener l : listeners) {
                            try {
                                l.cameraThumbnailURLReceived(msg.result.snapshot_download_url, msg.fields.device_id);
                                l.deviceThumbnailURLReceived(msg.result.snapshot_download_url, msg.fields.device_id);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in cameraThumbnailURLReceived" + e.toString());
                            }
                        }
                    }
                } else if (operation.equalsIgnoreCase("retrieveEventHistory") || operation.equalsIgnoreCase("retrieveEventsByDevice")) {
                    Log.d(TAG, "Received camera message for retrieveEventHistory");
                    for (final MoveListener l : listeners) {
                        try {
                            l.retrieveEventHistory(msg.result.events, msg.fields.page);
                        } catch (Exception e) {
                            Log.d(TAG, "exception in retrieveEventHistory" + e.toString());
                        }
                    }
                }
                else if (operation.equalsIgnoreCase("retrieveEventById")) {
                    Log.d(TAG, "Received camera message for retrieveEventById");
                    if (cameraGetEventCallback != null) {
                        if (msg.result.event != null) {
                            try {
                                cameraGetEventCallback.onSuccess(msg.result.event);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in cameraGetEventCallback " + e.toString());
                            }
                        } else {
                            try {
                                cameraGetEventCallback.onFailure(msg.error_message);
                            } catch (Exception e) {
                                Log.d(TAG, "exception in cameraGetEventCallback Fail" + e.toString());
                            }
                        }
                    }
                    Log.d(TAG, "Received camera message for retrieveEventHistory");
                    for (final MoveListener l : listeners) {
                        try {
                            l.retrieveEventHistory(msg.result.events, msg.fields.page);
                        } catch (Exception e) {
                            Log.d(TAG, "exception in retrieveEventHistory " + e.toString());
                        }
                    }
                }
        }

    }

    /**
     * Result of retrieveEventById; onFailure receives the server's error message, which may be
     * null.
     */
    public interface EventCallback {
        void onSuccess(Models.Event event);

        void onFailure(String error);
    }

    /**
     * Looks up or creates the call by id and sends the notify; on the receiving side
     * processMessage turns AudioEnabled and VideoEnabled into audioMuted and videoFrozen.
     */
    public void sendCallNotify(String callID, String name, String value) {
        sendCallNotify(calls.getCall(callID), name, value);
    }


    /**
     * The name and value live on CallFields, so a CallMessage's fields must be of that type for
     * the casts below.
     */
    private void sendCallNotify(Call call, String notifyName, String notifyValue) {
        Models.CallMessage msg = new Models.CallMessage("notify");
        msg.id = cid;
        msg.fields.from = from();
        msg.fields.call_id = call.id;
        ((Models.CallFields) msg.fields).name = notifyName;
        ((Models.CallFields) msg.fields).value = notifyValue;
        this.ws.sendMessage(msg);
    }

    /**
     * Sends a data_text message to a contact and CID with medium priority; each message takes the
     * next messageCounter value.
     */
    private void sendMessage(String toTn, String toCid, String payload) {
        Models.TextMessage msg = new Models.TextMessage("send");
        msg.id = cid;
        msg.fields.messageClass = "data_text";
        msg.fields.from = from();
        msg.fields.from.contact_id = tn;
        msg.fields.to = new Models.Sender();
        msg.fields.to.CID = toCid;
        msg.fields.to.contact_id = toTn;
        msg.fields.priority = "medium";
        msg.fields.data = new Models.MoveData();
        msg.fields.data.msgCounter = messageCounter++;
        msg.fields.data.payload = payload;
        this.ws.sendMessage(msg);
    }

    /**
     * Set by register and reregister and fired from processMessage on each subscribe reply, not on
     * the register reply.
     */
    public Callback registerCallback;
    public void register(String username, Callback callback) {
        registerCallback = callback;
        register(username);
    }

    /**
     * Sends a registration with no id, as for a first registration; the register reply then fills
     * cid, username, tn and accountId.
     */
    public void register(String username) {

        Models.RegistrationMessage msg = new Models.RegistrationMessage("register");
        msg.fields.username = username;
        msg.fields.device_type = "android";
        msg.fields.device_id = deviceId;
        this.ws.sendMessage(msg);
    }

    /**
     * Builds the same register request as raw JSON so that token and vendor can be added. It sends
     * the current cid as id, which is null before the first registration.
     */
    public void register(String username, String token, String vendor, Callback callback) {
        registerCallback = callback;
        JsonObject msg = new JsonObject();
        JsonObject fields = new JsonObject();
        fields.addProperty("username", username);
        fields.addProperty("device_type", "android");
        fields.addProperty("device_id", deviceId);
        fields.addProperty("token", token);
        fields.addProperty("vendor", vendor);


        msg.addProperty("version", "1.0");
        msg.addProperty("model", "registration");
        msg.addProperty("operation", "register");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }


    /**
     * Registers again with the username and cid already held, for example after reconnect has
     * opened a new socket.
     */
    public void reregister(Callback callback) {
        registerCallback = callback;
       Models.RegistrationMessage msg = new Models.RegistrationMessage("register");
        msg.fields.username = username;
        msg.fields.device_type = "android";
        msg.fields.device_id = deviceId;
        msg.id = cid;
        this.ws.sendMessage(msg);
    }

    /**
     * The reply arrives as camera/getConfig and is passed on through onConfigReceived for each
     * device.
     */
    public void getConfig(String deviceId) {
        JsonObject fields = new JsonObject();
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("device_id", deviceId);
        from.addProperty("account", accountId);
        from.addProperty("location", "Android Client");
        fields.add("from", from);

        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "getConfig");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    /**
     * rawConfig is turned into a JSON tree by Gson and sent as fields.data, next to a from block
     * that names this client and the device.
     */
    public void updateConfig(String deviceId, Map rawConfig) {
        JsonObject fields = new JsonObject();
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("device_id", deviceId);
        from.addProperty("account", accountId);
        from.addProperty("location", "Android Client");
        fields.add("from", from);
        Gson gson = new Gson();
        JsonElement data = gson.toJsonTree(rawConfig);
        fields.add("data", data);

        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "updateConfig");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    /**
     * Registers a push token of type "firebase" for the current account and user.
     */
    public void setToken(String token) {
        JsonObject fields = new JsonObject();

        fields.addProperty("account", accountId);
        fields.addProperty("user", username);
        fields.addProperty("type", "firebase");
        fields.addProperty("token", token);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "registerForNotifications");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);
    }

    /**
     * Removes a push token for the account; unlike setToken it sends no user.
     */
    public void deleteToken(String token) {
        JsonObject fields = new JsonObject();

        fields.addProperty("account", accountId);
        fields.addProperty("type", "firebase");
        fields.addProperty("token", token);


        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "unregisterForNotifications");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }


    /**
     * Sends the same getThumbnailURL request as the one-argument getDeviceThumbnailURL; the reply,
     * which has no channel, fires both the camera and the device thumbnail callbacks.
     */
    public void getCameraURL(String deviceId) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);

        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "getThumbnailURL");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    public void getDeviceThumbnailURL(String deviceId) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);

        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "getThumbnailURL");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    /**
     * With a channel, the reply goes only to the three-argument deviceThumbnailURLReceived; Gson's
     * addProperty stores a null channel as JSON null.
     */
    public void getDeviceThumbnailURL(String deviceId, Integer channel) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);
        fields.addProperty("channel", channel);


        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "getThumbnailURL");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    /**
     * Asks the server to create an event of the given type for a device, with a from block naming
     * this client.
     */
    public void createEvent(String type, String deviceId) {
        JsonObject fields = new JsonObject();
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("location", "Android Client");
        fields.add("from", from);
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);
        fields.addProperty("type", type);


        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "createEvent");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    /**
     * The reply comes back as camera/retrieveEventsByDevice and is handled like
     * retrieveEventHistory.
     */
    public void retrieveEventHistoryByDevice(String deviceId) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);

        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "retrieveEventsByDevice");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    /**
     * Same as retrieveEventHistory(0, 0): date offset 0 and the first page, 0.
     */
    public void retrieveEventHistory() {
        retrieveEventHistory(0, 0);
    }

    public void retrieveEventHistory(int dateOffset, int page) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("dateOffset", dateOffset);
        fields.addProperty("page", page);

        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "retrieveEventHistory");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);
    }

    /**
     * Sends without touching cameraGetEventCallback, so a callback left by an earlier two-argument
     * call still receives this reply.
     */
    public void retrieveEventById(String eventId) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("event_id", eventId);


        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "retrieveEventById");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    /**
     * Last callback passed to retrieveEventById; it stays set after its reply has been handled.
     */
    public EventCallback cameraGetEventCallback;

    public void retrieveEventById(String eventId, EventCallback cameraGetEventCallback) {
        this.cameraGetEventCallback = cameraGetEventCallback;
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("event_id", eventId);


        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "retrieveEventById");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);


    }

    /**
     * Shared builder for cameraNotif requests. from identifies this client by username, cid and
     * account id, expected_results is sent as the string "false", and data is included only when
     * given.
     */
    private void sendCameraNotif(String deviceId, String notifClass, JsonObject data) {

        JsonObject from = new JsonObject();
        from.addProperty("contact_id", username);
        from.addProperty("CID", cid);
        from.addProperty("account_id", accountId);


        JsonObject fields = new JsonObject();
        fields.addProperty("class", notifClass);
        fields.addProperty("device_id", deviceId);
        fields.addProperty("expected_results", "false");
        fields.add("from", from);
        if (data != null) {
            fields.add("data", data);
        }


        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "cameraNotif");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);

    }

    public void signalInfo(String deviceId) {
        sendCameraNotif(deviceId, "signalInfo", null);

    }

    public void sdCardInfo(String deviceId) {
        sendCameraNotif(deviceId, "sdCardInfo", null);

    }

    public void sdCardFormat(String deviceId) {
        sendCameraNotif(deviceId, "sdCardFormat", null);

    }

    /**
     * The file name travels in data.filename of the cameraNotif.
     */
    public void sdCardDeleteFile(String deviceId, String filename) {
        JsonObject data = new JsonObject();
        data.addProperty("filename", filename);

        sendCameraNotif(deviceId, "sdCardDeleteFile", data);

    }

    /**
     * Uploading is requested as a createEvent of type UploadSDCardFile rather than as a
     * cameraNotif, with the file name in data.
     */
    public void sdCardUploadFile(String deviceId, String filename) {
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("location", "Android Client");


        JsonObject data = new JsonObject();
        data.addProperty("filename", filename);

        JsonObject fields = new JsonObject();
        fields.add("from", from);
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);
        fields.add("data", data);
        fields.addProperty("type", "UploadSDCardFile");


        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "createEvent");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        this.ws.sendMessage(msg);


    }

    /**
     * Serialized by Gson into JSON with operation, pan and tilt; sendDataChannel sends that JSON.
     */
    public static class DataChannelMessage {
        public String operation;


        public int pan;
        public int tilt;
    }

    /**
     * getCall creates an unknown call with no peers, so for an unknown id nothing is sent. Every
     * other peer of the call that has a data channel gets the same JSON.
     */
    public void sendDataChannel(String callID, DataChannelMessage message) {
        Call callWithID = calls.getCall(callID);
        Log.d(TAG, "pre send message on DataChannel");

        for (Map.Entry<String , Peer> entry : callWithID.peers.entrySet()) {
            Log.d(TAG, "have a peer for connection " + entry.getKey());
            if (entry.getKey() != cid) {
                Peer peer = entry.getValue();
                if (peer.dataChannel != null) {
                    Gson g = new Gson();

                    String content = g.toJson(message);

                    Log.d(TAG, "sended message on DataChannel" + ": " + content);

                    // getBytes uses the platform default charset, which is UTF-8 on Android, and
                    // binary=false marks the buffer as a text message.
                    ByteBuffer buffer = ByteBuffer.wrap(content.getBytes());
                    peer.dataChannel.send(new DataChannel.Buffer(buffer, false));


                }
            }
        }
    }

    /**
     * The delete is sent before cid is cleared, because the message needs it as id. Local state is
     * then reset at once, without waiting for the reply.
     */
    public void unRegister() {
       Models.RegistrationMessage msg = new Models.RegistrationMessage("delete");
        msg.id = cid;
        this.ws.sendMessage(msg);
        cid=null;
        registered=false;
        username=null;
        deviceId=null;
        deviceType="android";
        accountId=null;
        tn=null;
        currentRegistration=null;
        calls = new Calls();

    }

    /**
     * Only the first service of the result is used. Its "available" subscriptions are switched to
     * "subscribed" and its features are set to null on the object from the reply itself, which is
     * the same object placed in the request.
     */
    private void subscribe(Models.Result result) {
        Log.d(TAG, "service id = " + result.services.get(0).id);
        for (MoveSubscription ms : result.services.get(0).subscriptions) {
            if (ms.status.equals("available")) {
                ms.status = "subscribed";
            }
        }
       Models.RegistrationMessage msg = new Models.RegistrationMessage("subscribe");
        msg.id = cid;
        msg.fields.services.add(result.services.get(0));
        msg.fields.services.get(0).features = null;
        this.ws.sendMessage(msg);
    }


    /**
     * Any non-null id leads to sendStats, because getCall creates an unknown call; such a new call
     * has no peers, so its stats loop sends nothing.
     */
    private void updateAccept(String callID) {
        Call callWithID = calls.getCall(callID);
        if (callWithID != null) {
            Log.d(TAG, "**** update-accept: In call  ******");
            sendStats(callID);
        } else {
            Log.d(TAG, "**** update-accept: Not in call  ******");
        }
    }


    /**
     * Sends one "accept-update" per peer that has a connection, carrying stats that are gathered
     * asynchronously in onComplete. The call keeps its peers.
     */
    private void sendStats(String callID) {
            Log.d(TAG, "send Stats...........................................................");
        if (calls.getCall(callID).peers != null) {
            Iterator<Map.Entry<String, Peer>> it = calls.getCall(callID).peers.entrySet().iterator();
            // Each peer gets its own observer, and each observer sends its own accept-update once
            // its report arrives; a peer without a connection never sends one.
            while (it.hasNext()) {
                Map.Entry<String, Peer> pair = it.next();

                Log.d(TAG, "Has Peer - get stats");

                Peer peer = pair.getValue();

                StatsObserver statsObserver = new StatsObserver() {
                    public void onStatsDelivered(RTCStatsReport report) {

                        Log.d(TAG, "Stats: " + report.toString());
                    }

                    @Override
                    public void onComplete(StatsReport[] statsReports) {
                        // Collects named values from the legacy stats reports. A later report
                        // overwrites an earlier one under the same key; for example, with two
                        // incoming video ssrc reports, the second one's bytesReceived is kept.
                        Map<String, String> dataMap = new HashMap<String, String>();
                        for (StatsReport report : statsReports) {

                            // Incoming ssrc reports only: mediaType decides whether bytesReceived
                            // counts as audio or video, and the frame rate and jitter come from
                            // whichever report carries them.
                            if (report.type.equalsIgnoreCase("ssrc")) {
                                if (report.id.contains("recv")) { // grab incoming data, based on type
                                    boolean isAudio = false;
                                    for (StatsReport.Value v : report.values) {
                                        if (v.name.equalsIgnoreCase("mediaType")) {
                                            if (v.value.equalsIgnoreCase("audio")) {
                                                isAudio = true;
                                            }
                                        }
                                    }

                                    for (StatsReport.Value v : report.values) {
                                        if (v.name.equalsIgnoreCase("googFrameRateOutput")) {
                                            dataMap.put("videoRecvFps", v.value);
                                        }
                                        if (v.name.equalsIgnoreCase("bytesReceived")) {
                                            if (isAudio) {
                                                dataMap.put("audioBytesReceived", v.value);
                                            } else {
                                                dataMap.put("videoBytesReceived", v.value);
                                            }
                                        }
                                        if (v.name.equalsIgnoreCase("googJitterBufferMs")) {
                                            dataMap.put("jitter", v.value);
                                        }
                                    }
                                }

                            } else if (report.type.equalsIgnoreCase("VideoBwe")) {
                                for (StatsReport.Value v : report.values) {
                                    if (v.name.equalsIgnoreCase("googAvailableReceiveBandwidth")) {
                                        dataMap.put("AvailableReceiveBandwidth", v.value);
                                    }
                                }
                            } else if (report.type.equalsIgnoreCase("googCandidatePair")) {
                                boolean isActive = false;
                                for (StatsReport.Value v : report.values) {
                                    if (v.name.equalsIgnoreCase("googActiveConnection") && v.value.equalsIgnoreCase("true")) {
                                        isActive = true;
                                    }

                                }

                                if (isActive) {
                                    for (StatsReport.Value v : report.values) {
                                        if (v.name.equalsIgnoreCase("googRtt")) {
                                            dataMap.put("connRtt", v.value);
                                        }
                                        if (v.name.equalsIgnoreCase("localCandidateId")) {
                                            for (StatsReport reportIp : statsReports) {
                                                if (reportIp.id.equalsIgnoreCase(v.value)) {
                                                    for (StatsReport.Value vIP : reportIp.values) {
                                                        if (vIP.name.equalsIgnoreCase("ipAddress")) {
                                                            dataMap.put("local_ipAddress", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("candidateType")) {
                                                            dataMap.put("local_candidateType", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("networkType")) {
                                                            dataMap.put("local_networkType", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("portNumber")) {
                                                            dataMap.put("local_portNumber", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("transport")) {
                                                            dataMap.put("local_transport", vIP.value);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (v.name.equalsIgnoreCase("remoteCandidateId")) {
                                            for (StatsReport reportIp : statsReports) {

                                                if (reportIp.id.equalsIgnoreCase(v.value)) {
                                                    for (StatsReport.Value vIP : reportIp.values) {
                                                        if (vIP.name.equalsIgnoreCase("ipAddress")) {
                                                            dataMap.put("remote_ipAddress", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("candidateType")) {
                                                            dataMap.put("remote_candidateType", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("networkType")) {
                                                            dataMap.put("remote_networkType", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("portNumber")) {
                                                            dataMap.put("remote_portNumber", vIP.value);
                                                        }
                                                        if (vIP.name.equalsIgnoreCase("transport")) {
                                                            dataMap.put("remote_transport", vIP.value);
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                        // The message is built inside the callback, so it goes out when the report
                        // is ready, which can be after sendStats, and a hangup sent right after
                        // it, have returned.
                        Models.CallMessage msg = new Models.CallMessage("accept-update");
                        msg.id = cid;
                        msg.fields.call_id = callID;
                        msg.fields.expected_results = "false";
                        if (msg.fields.data == null) {
                            msg.fields.data = new Models.MoveData();
                        }
                        // A key missing from dataMap leaves its field null; for example, with no
                        // active candidate pair, all address and port fields stay null.
                        msg.fields.data.remote_ipaddress = dataMap.get("remote_ipAddress");
                        msg.fields.data.remote_transport = dataMap.get("remote_transport");
                        msg.fields.data.local_portNumber = dataMap.get("local_portNumber");
                        msg.fields.data.audioBytesReceived = dataMap.get("audioBytesReceived");
                        msg.fields.data.remote_candidateType = dataMap.get("remote_candidateType");
                        msg.fields.data.remote_portNumber = dataMap.get("remote_portNumber");
                        msg.fields.data.local_candidateType = dataMap.get("local_candidateType");
                        msg.fields.data.videoRecvFps = dataMap.get("videoRecvFps");
                        msg.fields.data.local_ipaddress = dataMap.get("local_ipAddress");
                        msg.fields.data.local_networkType = dataMap.get("local_networkType");
                        msg.fields.data.jitter = dataMap.get("jitter");
                        msg.fields.data.connRtt = dataMap.get("connRtt");
                        msg.fields.data.local_transport = dataMap.get("local_transport");
                        msg.fields.data.videoBytesReceived = dataMap.get("videoBytesReceived");
                        Log.d(TAG, "StatsReport - data: " + msg.fields.data.toString());
                        MoveClient.this.ws.sendMessage(msg);
                    }
                };

                // Stats are requested only for a peer with a live connection, and the null track
                // selector asks for the stats of the whole connection.
                if (peer != null && peer.localPeerConnection != null) {
                    peer.localPeerConnection.getStats(statsObserver, null);
                }
            }
        }
        else {
            Models.CallMessage msg = new Models.CallMessage("accept-update");
            msg.id = cid;
            msg.fields.call_id = callID;
            msg.fields.expected_results = "false";
            this.ws.sendMessage(msg);
        }
        Log.d(TAG, "StatsReport - Done: ");

    }

    /**
     * Sent when an account index reply arrives; it carries the current accountId and cid.
     */
    public void createAccount() {
       Models.AccountMessage msg = new Models.AccountMessage("create");
        msg.id = cid;
        msg.fields.account = accountId;
        this.ws.sendMessage(msg);
    }

    /**
     * Describes this device and a voice service keyed by tn with three subscriptions; unlike most
     * requests it sets no message id.
     */
    public void deleteAccount() {
        Models.AccountMessage msg = new Models.AccountMessage("delete");
        msg.fields.device_id = deviceId;
        msg.fields.device_type = deviceType;
        msg.fields.username = username;

        MoveService service = new MoveService();
        service.type = "voice";
        service.id = tn;
        service.subscriptions.add(new MoveSubscription("incoming_call"));
        service.subscriptions.add(new MoveSubscription("data_video"));
        service.subscriptions.add(new MoveSubscription("data_text"));
        msg.fields.services.add(service);

        this.ws.sendMessage(msg);
    }

    /**
     * Marks the peer as the offerer and builds its connection only when it has none, so a repeated
     * monitor reply for the same CID does not start a second offer.
     */
    private void startMonitor(Peer peer) {
        peer.offer = true;
        if (peer.localPeerConnection == null) {
            startCall(peer);
        }
    }

    /**
     * The monitor reply, handled under the call model, lists the CIDs to connect to, and
     * startMonitor offers to each of them.
     */
    public void monitorCall(String room) {
       Models.CallMessage msg = new Models.CallMessage("monitor");
        msg.id = cid;
        msg.fields.call_id = room;
        msg.fields.sender = (sendAudio || sendVideo) ? "true" : "false";
        msg.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        this.ws.sendMessage(msg);
    }

    /**
     * Switches this client to receive-only for everything that follows, since the four flags stay
     * changed after this call, and records forwardCID on the call, which still makes getStream add
     * an audio track.
     */
    public void monitorCallForward(String callCID, String forwardCID ) {
        sendAudio = sendVideo = false;
        receiveAudio = receiveVideo = true;

       Models.CallMessage msg = new Models.CallMessage("monitor");
        msg.id = cid;
        msg.fields.call_id = callCID;
        msg.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        Call call = calls.getCall(callCID);
        call.forwardCID = forwardCID;
        this.ws.sendMessage(msg);
    }

    /**
     * The reply arrives as stream/forward and reaches onForwardResponse with the call id and move
     * id.
     */
    public void streamForward()
    {
       Models.StreamMessage msg = new Models.StreamMessage("forward");
        msg.id = cid;
        this.ws.sendMessage(msg);

    }

    /**
     * The RTSP URL is set on StreamFields; the reply's move_id goes to onSetupResponse.
     */
    public void streamSetup(String rtsp )
    {
       Models.StreamMessage msg = new Models.StreamMessage("setup");
        msg.id = cid;
        ((Models.StreamFields) msg.fields).rtsp = rtsp;
        this.ws.sendMessage(msg);

    }



    /**
     * placeCallCallback is shared with joinRoom and fired on the call reply; a later placeCall or
     * joinRoom replaces it.
     */
    public void placeCall(String to_id, String to_id_type, Callback callback) {
        placeCallCallback = callback;
        placeCall(to_id, to_id_type);
    }

    /**
     * Sends a WebRTC call to one endpoint. No connection is built here: startCall runs only when
     * the remote side's accept notification arrives. result and services are cleared before
     * sending.
     */
    public void placeCall(String to_id, String to_id_type) {
        Log.d(TAG, "placing call to " + to_id);
       Models.CallMessage msg = new Models.CallMessage("call");
        msg.id = cid;
        ((Models.CallFields) msg.fields).call_type = "WebRTC";
        Models.Endpoint ep = new Models.Endpoint();
        ep.to_id_type = to_id_type;
        ep.to_id = to_id;
        ((Models.CallFields) msg.fields).endpoints.add(ep);
        msg.fields.from = from();
        msg.fields.sender = (sendAudio || sendVideo) ? "true" : "false";
        msg.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        msg.result = null;
        msg.fields.services = null;
        // A send error is only logged, and the callback set by the caller is not told about it.
        try {
            if (ws != null) {
                ws.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.d(TAG, "not connected, or webSocket is null");
        }
    }

    public void joinRoom(String roomName, boolean joinasListener, Callback callback) {
        placeCallCallback = callback;
        joinRoom( roomName, joinasListener);

    }

    /**
     * Joins a named room through a call request, with owner "true" when joinasListener is true. A
     * "Room already exists" reply makes processMessage send monitorCall for the room.
     */
    public void joinRoom(String roomName, boolean joinasListener) {
       Models.CallMessage msg = new Models.CallMessage("call");
        msg.id = cid;
        ((Models.CallFields) msg.fields).call_type = "WebRTC";
        msg.fields.from = from();
        msg.fields.sender = (sendAudio || sendVideo) ? "true" : "false";
        msg.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        msg.fields.room = roomName;
        msg.fields.owner = joinasListener ? "true" : "false";
        msg.result = null;
        msg.fields.services = null;
        try {
            if (ws != null) {
                ws.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.d(TAG, "not connected, or webSocket is null - join room");
        }
    }

    /**
     * Wraps the payload as an OFFER description and hands it to gotRemoteOffer; a null peer is
     * ignored.
     */
    private void acceptOffer(Peer from, String payload, String videoType) {
        Log.d(TAG, "handling offer");
        if (from != null) {
            Log.d(TAG, "Accepting remote offer");
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, payload);
            gotRemoteOffer(from, sdp);
        }


    }

    /**
     * Candidates are applied at once only when the peer has a connection and is marked accepted;
     * earlier ones are queued on the peer, and gotRemoteOffer or gotRemoteAccept flush the queue.
     */
    private void processCandidate(Peer from, IceCandidate iceCandidate) {
        if (from.localPeerConnection != null && from.accepted) {
            from.localPeerConnection.addIceCandidate(iceCandidate);
        } else {
            from.iceCandidates.add(iceCandidate);
        }
    }

    /**
     * Always builds a new peer connection through startCall before applying the offer, so any
     * earlier connection object for this peer is closed and replaced. The answer is created later,
     * in SDPObserverRemote.onSetSuccess, once the remote description is set.
     */
    private void gotRemoteOffer(Peer remote, SessionDescription sdp) {
        // offer = false makes startCall skip createOffer and makes SDPObserverRemote create the
        // answer once the remote description is set.
        remote.offer = false;
        startCall(remote);

        if (remote.sdpObserverRemote == null) {
            Log.d(TAG, "Created sdp remote observer");
            remote.sdpObserverRemote = new SDPObserverRemote(remote);
        }

        remote.localPeerConnection.setRemoteDescription(remote.sdpObserverRemote, sdp);

        // Queued candidates are flushed only when the call has ICE servers; with an empty server
        // list the queue is left as it is.
        if (remote.call.iceServers.size() > 0) {
            Log.d(TAG, "applying cached candidates");
            for (IceCandidate iceCandidate : remote.iceCandidates) {
                remote.localPeerConnection.addIceCandidate(iceCandidate);
            }
            remote.iceCandidates.clear();
        }
    }

    /**
     * Only tells the server that the call is accepted. The caller's SDP offer is handled when it
     * arrives as a data_video notification.
     */
    public void acceptCall(String call_id) {
        acceptCall(calls.getCall( call_id));
    }


    private void acceptCall(Call acceptCall) {
        Log.d(TAG, "Answering call from " + acceptCall.id);
       Models.CallMessage msg = new Models.CallMessage("accept");
        msg.id = cid;
        msg.fields.call_id = acceptCall.id;
        msg.fields.sender = (sendAudio || sendVideo) ? "true" : "false";
        msg.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        msg.fields.from = from();

        this.ws.sendMessage(msg);
    }

    /**
     * getCall creates a missing call, so the not-found branch runs only for a null id.
     */
    public void hangupCall( String callID ) {

        if (calls.getCall(callID) != null) {
            hangupCall(calls.getCall(callID));
        } else {
            Log.d(TAG, "problem Hanging up call - Call ID not found " + callID);
        }
    }

    /**
     * Sends stats first and then the hangup request. Nothing is closed here: the local teardown
     * happens in hangup when the server's hangup reply or notification is processed.
     */
    private void hangupCall(Call hangupCall) {
        sendStats(hangupCall.id);
        Log.d(TAG, "Hanging up call");
       Models.CallMessage msg = new Models.CallMessage("hangup");
        msg.id = cid;
        msg.fields.call_id = hangupCall.id;
        msg.fields.from = from();
        this.ws.sendMessage(msg);
    }

    /**
     * Stats are sent before the hangup. The loop below then closes each peer of the call.
     */
    public void hangupPeer(String call_id) {
        if (calls.getCall(call_id) != null) {
            sendStats(call_id);
           Models.CallMessage msg = new Models.CallMessage("hangup-peer");
            msg.id = cid;
            msg.fields.call_id = call_id;
            msg.fields.from = from();
            this.ws.sendMessage(msg);

            Call call = calls.getCall(call_id);
            Iterator<String> iterator = call.peers.keySet().iterator();
            // i counts listener notifications across all peers, starting at 1; for example, two
            // peers with one listener give 1 and 2, and one peer with two listeners also gives 1
            // and 2.
            int i = 1;
            while( iterator.hasNext() ) {
                Peer peer = call.peers.get(iterator.next());
                // The entry is removed through the iterator before closePeer, so closePeer's own
                // removal finds nothing. When the last peer is closed, closePeer finds the call
                // empty and runs hangup for it.
                iterator.remove();
                closePeer(peer);
                for (final MoveListener l : listeners) {
                    l.onHangupPeer( peer.id, i );
                    i++;
                }
            }
        }
    }

    /**
     * Tears down one peer: tells listeners and onRemoveTrackCallback that its remote video track
     * is going, closes its connection, removes it from its call, and ends the call through hangup
     * once no peer is left. Any exception is logged, so callers carry on.
     */
    private void closePeer(Peer peer) {
        Log.d(TAG, "Closing peer connection: " + peer.CID);
        try {
            if (peer.localPeerConnection != null) {

                // peer.stream is the remote stream stored by PCObserver.onAddStream; it is null
                // when no remote media arrived, and then no track callbacks fire.
                if (peer.stream != null) {
                    for (final MoveListener l : listeners) {
                        if (peer.stream.videoTracks.size() > 0 )
                            l.onRemoveRemoteTrack(peer.call.id, peer.CID, peer.stream.videoTracks.get(0));
                    }
                    Log.d(TAG, "Local peer connection - removing stream: " + peer.stream);
                    peer.localPeerConnection.removeStream(peer.stream);

                    if (onRemoveTrackCallback != null && peer.stream.videoTracks.size() > 0) {
                        Log.d(TAG, "removing track from view: " + peer.stream.videoTracks.size() + " stream:" + peer.stream);
                        onRemoveTrackCallback.onRemoteTrack(peer.call.id, peer.CID, peer.stream.videoTracks.get(0));
                    }

                    peer.stream = null;

                }
                if (offerDataChannel) {
                    Log.d(TAG, "closing the Data Channel");
                    peer.dataChannel.close();
                    peer.dataChannel.dispose();
                }
                peer.localPeerConnection.close();
                peer.localPeerConnection = null;
                peer.stream = null;
                Log.d(TAG, "local peer set to null let the GC take care of it");
            }
            Call call = peer.call;
            call.removePeer(peer);
            Log.e(TAG, "Peer closed: for " + peer.CID  + " on call " + call.id + " still has " + call.peerCount() + " peers");
            // The containsKey test prevents recursion: hangup removes the call from the map before
            // closing its peers, so the closePeer calls made by hangup do not call hangup again.
            if (calls.calls.containsKey(call.id)) {
                if (call.peerCount() < 1) {
                    hangup(call);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception Closing peer connection: " + peer.CID, e );
        }
    }

    /**
     * The call is removed from the map before its peers are closed. The media objects released
     * below are shared by all calls, so hanging up any one call stops capture for every call. The
     * factory is disposed once no call has a peer left, and the next startCall rebuilds it.
     */
    private void hangup(Call hangupCall) {
        Log.d(TAG, "Hangup call.");
        calls.removeCall(hangupCall.id);
        // getPeers copies the peers into an array, so closePeer can remove map entries while this
        // loop runs.
        for (Peer peer : getPeers(hangupCall)) {
            Log.d(TAG, "closing peer:" + peer);
            closePeer(peer);
            Log.d(TAG, "done closing peer:" + peer);
        }
        // The shared audio source is released; getStream creates a new one only when it builds a
        // new stream.
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturer != null) {
            Log.d(TAG, "Hangup call. stop the videoCapturer");
            try {
                // stopCapture declares InterruptedException, which is rethrown unchecked here, so
                // the steps after it do not run in that case.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }

        if (videoSource != null) {
            Log.d(TAG, "Hangup call. stop the videoSource");
            videoSource.dispose();
            videoSource = null;
        }
        // Clearing stream makes the next getStream build a new local stream.
        if (stream != null) {
            Log.d(TAG, "Hangup call. null the stream");
            stream = null;
        }
        if (factory != null && getAllPeers().length == 0) {
            Log.d(TAG, "Hangup call. stop the factory");
            factory.stopAecDump();
            factory.dispose();
            factory = null;
        }
        // Listeners hear of the hangup last, after the call is gone from the map and its peers are
        // closed; this loop has no try/catch.
        for (final MoveListener l : listeners) {
            Log.d(TAG, "Hangup call. call the callback for hangup");
            l.onHangup(hangupCall.id);
        }

    }

    /**
     * Applies the remote ANSWER through sdpObserverRemote. For an offerer, whose offer flag is
     * true, its onSetSuccess creates no answer. Queued candidates follow only when the call has
     * ICE servers, and accepted then lets later candidates skip the queue.
     */
    private void gotRemoteAccept(Peer remote, String payload, String videoType) {
        remote.localPeerConnection.setRemoteDescription(remote.sdpObserverRemote, new SessionDescription(SessionDescription.Type.ANSWER, payload));

        Log.d(TAG, "Answer from Remote Connection: \n" + payload);
        if (remote.call.iceServers.size() > 0) {
            Log.d(TAG, "applying cached candidates");
            for (IceCandidate iceCandidate : remote.iceCandidates) {
                remote.localPeerConnection.addIceCandidate(iceCandidate);
            }
            remote.iceCandidates.clear();
        }
        remote.accepted = true;

    }

    /**
     * A single-callback alternative to the listeners for video tracks: onLocalTrack is used only
     * through the add callback, while onRemoteTrack is used for both adding and removing.
     */
    public interface VideoTrackCallback {
        void onLocalTrack(VideoTrack videoTrack);
        void onRemoteTrack(String callId, String CID, VideoTrack track);
    }

    private VideoTrackCallback onAddTrackCallback;
    private VideoTrackCallback onRemoveTrackCallback;

    /**
     * A null argument keeps the callback already set, so neither callback can be cleared through
     * this method.
     */
    public void setVideoTrackCallbacks(VideoTrackCallback onAddTrack, VideoTrackCallback onRemoveTrack) {
        if (onAddTrack != null) {
            onAddTrackCallback = onAddTrack;
        }
        if (onRemoveTrack != null) {
            onRemoveTrackCallback = onRemoveTrack;
        }
    }

    /**
     * Builds the shared factory on first use, then gives the peer a fresh PeerConnection with the
     * call's ICE servers. It adds the local stream when anything is sent, adds a data channel when
     * asked, and starts an offer only if the peer is the offerer. context and eglBase must be set
     * before the first call.
     */
    private void startCall(Peer peer) {

        Log.d(TAG, "Starting Call");

        // Factory errors, Throwables included, are only logged; factory then stays null, and the
        // createPeerConnection call below throws a NullPointerException.
        try {
            if (factory == null) {
                AudioDeviceModule audioDevice = createJavaAudioDevice();
                Log.d(TAG, "MediaCodecVideoEncoder create factory");
                MediaCodecVideoEncoder.setEglContext(eglBase);
                VideoEncoderFactory encoder = MediaCodecVideoEncoder.createFactory();

                Log.d(TAG, "MediaCodecVideoDecoder create factory");
                MediaCodecVideoDecoder.setEglContext(eglBase);
                VideoDecoderFactory decoder = MediaCodecVideoDecoder.createFactory();

                // Global WebRTC initialization runs every time the factory is rebuilt, with the
                // field trial that getStream later looks up by name.
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                        .setFieldTrials("WebRTC-MediaTekH264/Enabled/")
                        .createInitializationOptions());
                factory = PeerConnectionFactory.builder()
                        .setAudioDeviceModule(audioDevice)
                        .setVideoEncoderFactory(encoder)
                        .setVideoDecoderFactory(decoder)
                        .createPeerConnectionFactory();
                Log.d(TAG, "Peer connection factory created.");
            }

        } catch (Exception e) {
            Log.e(TAG, "pcf exception", e);
        } catch (Throwable t) {
            Log.e(TAG, "pcf  throwable", t);
        }

        // Both SDP observers are created once per peer and reused across renegotiations, while the
        // connection observer is made again for every new connection.
        if (peer.sdpObserver == null) {
            peer.sdpObserver = new SDPObserver(peer);
            peer.sdpObserverRemote = new SDPObserverRemote(peer);
        }
        peer.peerConnectionObserver = new PCObserver(peer);

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(peer.call.iceServers);
        // TCP candidates are allowed, and continual gathering keeps collecting candidates after
        // the first round, so onIceCandidate can fire for the whole life of the connection.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        Log.d(TAG, "Creating Peer Connection for: " + peer.CID + " for call" + peer.call.id);
        // An existing connection is closed first, so a repeated offer or a second remote offer
        // does not leave two live connections for one peer.
        if (peer.localPeerConnection != null)
            peer.localPeerConnection.close();
        peer.localPeerConnection = factory.createPeerConnection(rtcConfig, peer.peerConnectionObserver);


        // The constraints are rebuilt from the receive flags on each call and kept on the peer,
        // because SDPObserverRemote reuses them for createAnswer and switchCamera reads the first
        // peer's.
        peer.media_constraints = new MediaConstraints();

        peer.media_constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", receiveAudio ? "true" : "false"));
        peer.media_constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", receiveVideo ? "true" : "false"));

        // All peers get the one stream from getStream, so each connection sends the same local
        // media.
        if (sendVideo || sendAudio) {
            peer.localPeerConnection.addStream(getStream(peer.media_constraints));
        }
        if(offerDataChannel) {
            peer.dataChannel = peer.localPeerConnection.createDataChannel("sendDataChannel", new DataChannel.Init());
            peer.dataChannel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long l) {
                    Log.d(TAG, "Data Channel onBufferedAmountChange ");
                }

                @Override
                public void onStateChange() {
                    Log.d(TAG, "Data Channel State Changed ");
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    Log.d(TAG, "Data Channel received message ");
                }
            });
        }
        // Only offerers create an offer here; answerers wait until setRemoteDescription succeeds,
        // and then SDPObserverRemote creates the answer.
        if (peer.offer) {
            Log.d(TAG, "creating offer " + receiveVideo);
            peer.localPeerConnection.createOffer(peer.sdpObserver, peer.media_constraints);
        }
    }

    /**
     * Renegotiates each call in turn, from a snapshot of the calls.
     */
    public void renegotiate( ) {
        Call[] all = getAllCalls();
        for (Call call : all) {
            renegotiate(call.id);
        }
    }

    /**
     * Every peer of the call becomes an offerer and sends a new offer with constraints rebuilt
     * from the current flags. localSdp is reset so that onCreateSuccess applies and sends the new
     * description. Each peer must already have a connection and an sdpObserver.
     */
    public void renegotiate(String callID) {
        Iterator<Map.Entry<String , Peer>> it = calls.getCall(callID).peers.entrySet().iterator();
        while (it.hasNext()) {
           Map.Entry<String , Peer> entry = it.next();
            Log.d(TAG, "peer" + entry.getKey() + " = " + entry.getValue());
            Peer peer = entry.getValue();

            peer.media_constraints = new MediaConstraints();

            peer.media_constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", receiveAudio ? "true" : "false"));
            peer.media_constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", receiveVideo ? "true" : "false"));

            peer.sdpObserver.localSdp = null;

            if (sendVideo || sendAudio) {
                Log.d(TAG, "readding the stream? ");
                // The shared stream is added again when sending is on.
                peer.localPeerConnection.addStream(getStream(peer.media_constraints));
            }

            Log.d(TAG, "renegotiate offer " + receiveVideo);
            peer.offer = true;
            peer.localPeerConnection.createOffer(peer.sdpObserver, peer.media_constraints);
        }
    }

    /**
     * Default Java audio device module for the stored context; a new one is built each time the
     * factory is created.
     */
    AudioDeviceModule createJavaAudioDevice() {
        return JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
    }

    /**
     * Returns the local media stream, creating it with an audio track when audio is sent.
     *
     */
    private MediaStream getStream(MediaConstraints constraints) {
        Log.d(TAG, "Starting Streams");

        // The cached stream is returned whatever the constraints say, so flags changed later have
        // no effect on it until hangup or switchCamera drops it.
        if (stream != null) return stream;

        // Every client names its stream "stream1", so PCObserver.onAddStream tells the local
        // stream apart by the object kept in stream, not by this id.
        MediaStream localStream = factory.createLocalMediaStream("stream1");

        // With null constraints the new stream gets no tracks and is not cached, so each such call
        // makes another stream.
        if (constraints != null) {

            // Only logs whether the field trial set in startCall is active.
            if (PeerConnectionFactory.fieldTrialsFindFullName("WebRTC-MediaTekH264").equals("Enabled")) {
                Log.d(TAG, "WebRTC-MediaTekH264 enabled");
            } else {
                Log.d(TAG, "WebRTC-MediaTekH264 disabled?");
            }

            Log.d(TAG, "NOT SEND VIDEO - JSS");

            // A forward CID forces an audio track even with sendAudio off. No video track is added
            // here, so the stream built by this method carries audio only.
            if (sendAudio || isForwardCID()) {
                //create audio source and audio track
                audioSource = factory.createAudioSource(new MediaConstraints());
                AudioTrack audioTrack = factory.createAudioTrack("stream1a0", audioSource);
                audioTrack.setVolume(99);
                localStream.addTrack(audioTrack);
                Log.d(TAG, "Adding Local Audio Stream");
            }
            stream = localStream;
        }
        Log.d(TAG, "Returning Stream");

        return localStream;
    }

    /**
     * Single slots for the last request of each kind. processMessage reads them when the matching
     * reply arrives, and none of them is cleared afterwards.
     */
    public Callback placeCallCallback;
    public Callback answerCallCallback;
    public Callback hangupCallCallback;
    public Callback hangupCallback;

    public interface Callback {
        void onSuccess();
        void onFailure();
    }

    public MoveClient.Callback cancelCallCallback;

    /**
     * cancelCallCallback succeeds right after the cancel is sent, not on a server reply.
     */
    public void cancelCall(String callID, MoveClient.Callback callback) {
        cancelCallCallback = callback;
        cancelCall(calls.getCall(callID));
    }

    private void cancelCall(Call cancelCall) {
       Models.CallMessage msg = new Models.CallMessage("cancel");
        msg.id = cid;
        msg.fields.call_id = cancelCall.id;
        msg.fields.from = from();
        Log.d(TAG, "Canceling call");
        this.ws.sendMessage(msg);
        if (cancelCallCallback != null) {
            cancelCallCallback.onSuccess();

        }


    }

    public MoveClient.Callback declineCallCallback;

    /**
     * declineCallCallback succeeds as soon as the decline is sent, without waiting for the server.
     */
    public void declineCall(String callID, MoveClient.Callback callback) {
        declineCallCallback = callback;
        declineCall(calls.getCall(callID));

    }

    private void declineCall(Call declineCall) {
       Models.CallMessage msg = new Models.CallMessage("decline");
        msg.id = cid;
        msg.fields.call_id = declineCall.id;
        msg.fields.from = from();
        Log.d(TAG, "Hangingup call");
        this.ws.sendMessage(msg);
        if (declineCallCallback != null) {
            declineCallCallback.onSuccess();

        }
    }

    /**
     * Sends an SDP offer or answer. data.video holds the lowercased type name, such as "offer" or
     * "answer", which processMessage matches on the other side, and payload holds the SDP text.
     */
    private void sendVideoMessage(Peer whom, SessionDescription description) {
       Models.TextMessage msg = new Models.TextMessage("send");
        msg.id = cid;

        msg.fields.call_id = whom.call.id;
        msg.fields.messageClass = "data_video";
        msg.fields.to = whom.getSender();
        msg.fields.priority = "medium";
        msg.fields.from = from();
        msg.fields.expected_results = "false";

        Models.MoveData data = new Models.MoveData();
        data.video = description.type.toString().toLowerCase();
        data.msgCounter = messageCounter++;
        data.payload = description.description;
        msg.fields.data = data;
        this.ws.sendMessage(msg);
    }

    /**
     * Sends each locally gathered candidate at once through the signalling socket, tagged with the
     * call id and addressed to the peer's identity from getSender.
     */
    private void sendIceCandidate(Peer whom, IceCandidate iceCandidate) {
       Models.TextMessage msg = new Models.TextMessage("send");
        msg.id = cid;
        msg.fields.from = from();

        msg.fields.to = whom.getSender();
        msg.fields.call_id = whom.call.id;
        msg.fields.priority = "medium";
        msg.fields.messageClass = "data_video";
        msg.fields.expected_results = "false";

        Models.MoveData data = new Models.MoveData();
        data.video = "candidate";
        data.msgCounter = messageCounter++;
        data.id = iceCandidate.sdpMid;
        data.label = iceCandidate.sdpMLineIndex;
        data.payload = iceCandidate.sdp;
        msg.fields.data = data;
        this.ws.sendMessage(msg);
    }

    /**
     * Turns the local video tracks off or on and notifies every call with VideoEnabled set to
     * "YES" when frozen. The notify goes out once per call for each video track, and not at all
     * when the stream has no video track, as with streams built by getStream.
     */
    public void freeze(boolean freeze) {

        if (stream != null) {
            for (VideoTrack track : stream.videoTracks) {
                track.setEnabled(!freeze);
                Call[] all = getAllCalls();
                for (Call call : all) {
                    sendCallNotify(call, "VideoEnabled", freeze ? "YES" : "NO");
                }

            }
        }
    }

    /**
     * Unlike freeze, the notify goes out once per call after all audio tracks are switched, and
     * only when there was at least one audio track.
     */
    public void mute(boolean mute) {
        if (stream != null) {
            boolean sentNotification = false;
            for (AudioTrack track : stream.audioTracks) {
                track.setEnabled(!mute);
                sentNotification = true;
            }

            if (sentNotification) {
                Call[] all = getAllCalls();
                for (Call call : all) {
                    sendCallNotify(call, "AudioEnabled", mute ? "YES" : "NO");
                }
            }
        }
    }

    /**
     * Mutes or unmutes the incoming audio of the remote peer(s) on the given call.
     * Only the local playback of the remote audio track is affected.
     *
     * @param callID
     * @param muteRemote
     */
    public void muteRemote(String callID, boolean muteRemote) {
        // getCall creates an unknown call, which has no peers, so nothing is muted in that case.
        if (calls.getCall(callID) != null) {
            // get all peers
            Peer[] peers = getPeers(calls.getCall(callID));

            try {
                // mute audio incoming or unmute
                for (int i = 0; i < peers.length; i++) {
                    Peer peer = peers[i];
                    if (peer != null) { // check if there is a valid peer
                        MediaStream peerStream = peer.stream;
                        if (peerStream != null) { // check if there is a valid peer stream
                            if (!peerStream.audioTracks.isEmpty()) {

                                AudioTrack track = peerStream.audioTracks.get(0);
                                track.setEnabled(!muteRemote);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error trying to mute remote audio tracks", e);
            }
        }
    }

    /**
     * True while any call has a forward CID; getStream uses this to add audio when sendAudio is
     * off.
     */
    private boolean isForwardCID() {
        Call[] all = getAllCalls();

        for (Call call : all) {
            if (call.forwardCID != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * A snapshot array of the calls, so callers can loop over it while hangup removes entries from
     * the map.
     */
    private Call [] getAllCalls() {
        LinkedList<Call> callList = new LinkedList<Call>();
        for (HashMap.Entry<String,Call> entry : calls.calls.entrySet() ) {
            callList.add(entry.getValue());
        }
        return callList.toArray(new Call[callList.size()]);
    }

    /**
     * First peer with this CID across all calls, in map order, or null if there is none; a CID
     * present in two calls returns whichever is found first.
     */
    private Peer getPeer(String CID) {
        for (Peer p: getAllPeers()){
            if (p.CID.equals(CID) ) {
                return p;
            }
        }
        return null;
    }
    /**
     * A flattened snapshot of the peers across all calls; hangup uses its length to decide whether
     * the factory can be disposed.
     */
    private Peer [] getAllPeers() {
        LinkedList<Peer> peerList = new LinkedList<Peer>();
        Call[] all = getAllCalls();

        for (Call call : all) {
            for (HashMap.Entry<String,Peer> entry : call.peers.entrySet() ) {
                peerList.add(entry.getValue());
            }
        }

        return peerList.toArray(new Peer[peerList.size()]);
    }

    /**
     * An array copy of the call's peers, so closePeer can remove entries while a caller loops over
     * it.
     */
    private Peer [] getPeers( Call call ) {
        LinkedList<Peer> peerList = new LinkedList<Peer>();

        Iterator<HashMap.Entry<String, Peer>> it = call.peers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Peer> entry = it.next();
            Peer peer = entry.getValue();
            Log.d(TAG, "returning peer: " + peer.CID);

            peerList.add(peer);
        }

        Log.d(TAG, "Peers size =" + peerList.size());

        return peerList.toArray(new Peer[peerList.size()]);
    }

    /**
     * Needs at least one peer, because the first peer's constraints are reused, and a non-null
     * videoCapturer. The stream is detached from every connection before disposal, and a new one is
     * attached afterwards.
     */
    public void switchCamera(boolean frontFacing) {

        Peer[] all = getAllPeers();
        if (stream != null) {
            setFrontFacing(frontFacing);
            for (Peer peer : all) {
                if (peer.localPeerConnection != null)
                    peer.localPeerConnection.removeStream(stream);
            }
            videoCapturer.dispose();
            stream.dispose();
            stream = null;

            // The replacement comes from getStream with the first peer's constraints, so all[0]
            // must exist, and the new stream carries audio only when sendAudio or a forward CID is
            // set.
            stream = getStream(all[0].media_constraints);

            for (Peer peer : all) {
                if (peer.localPeerConnection != null)
                    peer.localPeerConnection.addStream(stream);
            }

        }
    }


    /**
     * Names this client in outgoing messages by tn, username and cid. A new object is built on
     * each call, so callers may change it freely.
     */
    private Models.Sender from() {
        Models.Sender sender = new Models.Sender();
        sender.contact_id = tn;
        sender.name = username;
        sender.CID = cid;
        return sender;
    }

    private Models.Sender to(String CID) {
        Models.Sender sender = new Models.Sender();
        sender.CID = CID;
        return sender;
    }

    /**
     * Observer for local SDP work: when an offer or answer has been created, it sets the local
     * description and sends the description to the remote peer.
     */
    private class SDPObserver implements SdpObserver {
        Peer peer;

        SDPObserver(Peer peer) {
            this.peer = peer;
        }

        SessionDescription localSdp;

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d(TAG, "SDP on create success");
            // With localSdp null, which is how renegotiate leaves it, each created description is
            // applied and sent.
            if (localSdp == null) {
                Log.d(TAG, "Setting local description");
                // Only the copy sent to the peer has this profile-level-id value replaced; the
                // local description is set from the description as created.
                String fixedDescription = sessionDescription.description.replace("profile-level-id=640c1f", "profile-level-id=42e01f");

                SessionDescription fixedSdp = new SessionDescription(sessionDescription.type, fixedDescription);
                peer.localPeerConnection.setLocalDescription(peer.sdpObserver, sessionDescription);
                sendVideoMessage(peer, fixedSdp);
                // Marking the peer accepted lets processCandidate apply later candidates at once
                // instead of queueing them.
                peer.accepted = true;
            }

        }

        @Override
        public void onSetSuccess() {
            if (localSdp != null) {
                Log.d(TAG, "SDP on set success with localsdp: " + localSdp.description);
            } else {
                Log.d(TAG, "SDP on set success but no local sdp set ");
            }
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, "SDP on create Failure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, "SDP on set failure: " + error);
        }
    }

    /**
     * Observer for setRemoteDescription: once a remote offer is set on a peer that is not the
     * offerer, it creates the answer through the peer's SDPObserver, which then sends it.
     */
    private class SDPObserverRemote implements SdpObserver {
        Peer peer;

        SDPObserverRemote(Peer peer) {
            this.peer = peer;
        }

        private SessionDescription localSdp;

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d(TAG, "SDP remote on create success");
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "SDP remote on set success");
            // For an offerer the description just set is the remote answer, so no answer is
            // created.
            if (!peer.offer) {
                Log.d(TAG, "SDP remote Creating answer");
                peer.localPeerConnection.createAnswer(peer.sdpObserver, peer.media_constraints);
            }
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, "SDP on create Failure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, "SDP on set failure: " + error);
        }
    }

    /**
     * Per-peer connection events: it sends gathered candidates, closes the peer on ICE failure,
     * and passes added and removed streams to the listeners and the track callbacks.
     */
    private class PCObserver implements PeerConnection.Observer {
        Peer peer;

        PCObserver(Peer peer) {
            this.peer = peer;
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Each candidate is sent as soon as it is gathered, with no batching.
            MoveClient.this.sendIceCandidate(peer, iceCandidate);

            Log.d(TAG, "Got ice candiate: " + iceCandidate );

        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "PC on signaling change: " + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(TAG, "PC on ICE conn. change: " + iceConnectionState);
            // Only FAILED closes the peer; other states are just logged. Closing the last peer of
            // a call ends the call through hangup.
            if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                closePeer(peer);
            }
            Log.d(TAG, "Done with PC on ICE conn. change: " + iceConnectionState);

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "PC on ICE Gather change: " + iceGatheringState);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d(TAG, "PC on add stream");
            // The local stream is the object that getStream keeps. A video track is handed on only
            // when the stream has one.
            if (mediaStream == stream) {
                for (final MoveListener l : listeners) {
                    if (mediaStream.videoTracks.size() > 0)
                        l.onAddLocalTrack(mediaStream.videoTracks.get(0));
                }
                Log.d(TAG, "adding Local Stream" + peer);
                if (onAddTrackCallback != null && mediaStream.videoTracks.size() > 0) {
                    onAddTrackCallback.onLocalTrack(mediaStream.videoTracks.get(0));
                }
            } else {
                // A remote stream: onVideo fires even when the stream has no video track, and the
                // stream is kept on the peer so that closePeer and muteRemote can find it.
                for (final MoveListener l : listeners) {
                    l.onVideo();
                }
                for (final MoveListener l : listeners) {
                    if (mediaStream.videoTracks.size() > 0)
                        l.onAddRemoteTrack(peer.call.id, peer.CID, mediaStream.videoTracks.get(0));
                }
                if (onAddTrackCallback != null && mediaStream.videoTracks.size() > 0) {
                    onAddTrackCallback.onRemoteTrack(peer.call.id, peer.CID, mediaStream.videoTracks.get(0));
                }
                peer.stream = mediaStream;
            }

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            // The removed stream must still hold a video track, since both notifications read it
            // at index 0.
            Log.d(TAG, "PC on remove stream");

            for (final MoveListener l : listeners) {
                l.onRemoveRemoteTrack(peer.call.id, peer.CID, mediaStream.videoTracks.get(0));
            }
            if (onRemoveTrackCallback != null) {
                onRemoveTrackCallback.onRemoteTrack(peer.call.id, peer.CID, mediaStream.videoTracks.get(0));
            }

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.d(TAG, "OnDataChannel got called");
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded got called");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            Log.d(TAG, "PC on Add Track");
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }
    }

    /**
     * True when any peer in any call is marked accepted, which happens once a local description is
     * created or a remote answer is applied; it does not look at ICE state.
     */
    public boolean inCall() {
        Peer[] peers = getAllPeers();
        for (Peer peer : peers) {
            if (peer.accepted) {
                return peer.accepted;
            }
        }
        return false;
    }

    /**
     * A remote party in one call. It extends Sender with its identity and adds its connection and
     * observers, the remote stream, the offerer and accepted flags, and the candidates queued
     * before the connection is ready.
     */
    private class Peer extends Models.Sender {
        /**
         * This constructor, without a call, is used only for the stub peer in processMessage.
         */
        Peer(String CID) {
            this.CID = CID;
            this.id = CID;
        }

        Peer(String CID, Call call) {
            this.CID = CID;
            this.id = CID;
            this.call = call;
        }

        PeerConnection localPeerConnection;
        SDPObserver sdpObserver;
        SDPObserverRemote sdpObserverRemote;
        PeerConnection.Observer peerConnectionObserver;
        Models.Sender to = new Models.Sender();
        MediaStream stream;
        MediaConstraints media_constraints;
        DataChannel dataChannel;
        /**
         * True when this side sends the offer, as after an accept notification, a monitor reply or
         * renegotiate; startCall and SDPObserverRemote use it to choose between offering and
         * answering.
         */
        public boolean offer = false;
        /**
         * Gate for applying candidates at once; processCandidate queues them while this is false.
         */
        public boolean accepted = false;
        public Call call; // calls are local container for remote peers on the signalling server.
        public List<IceCandidate> iceCandidates = new ArrayList<IceCandidate>();

        /**
         * A fresh copy of the identity fields, used as the recipient of outgoing SDP and candidate
         * messages.
         */
        Models.Sender getSender() {
            Models.Sender sender = new Models.Sender();
            sender.contact_id = contact_id;
            sender.name = name;
            sender.CID = CID;
            sender.phone_number = phone_number;
            return sender;
        }

        /**
         * Overwrites a field only when the sender has a non-null value; for example, a sender with
         * only CID and name leaves this peer's phone_number as it was.
         */
        void copy(Models.Sender sender) {
            this.contact_id = sender.contact_id != null ? sender.contact_id : this.contact_id;
            this.id = sender.id != null ? sender.id : this.id;
            this.name = sender.name != null ? sender.name : this.name;
            this.CID = sender.CID != null ? sender.CID : this.CID;
            this.phone_number = sender.phone_number != null ? sender.phone_number : this.phone_number;

        }
    }

    public PeerConnection.RTCConfiguration getWebrtcConfiguration() {
        return webrtcConfiguration;
    }

    public void setWebrtcConfiguration(PeerConnection.RTCConfiguration webrtcConfiguration) {
        this.webrtcConfiguration = webrtcConfiguration;
    }

    public MediaConstraints getWebrtcConstraints() {
        return webrtcConstraints;
    }

    public void setWebrtcConstraints(MediaConstraints webrtcConstraints) {
        this.webrtcConstraints = webrtcConstraints;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void setFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
    }

    public void setVideoResolution(int width, int height, int fps) {
        this.video_width = width;
        this.video_height = height;
        this.video_fps = fps;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getTn() {
        return tn;
    }

    public String getCid() {
        return cid;
    }

    public MoveRegistration getCurrentRegistration() {
        Log.d(TAG, "Get the CurrentReg");
        return currentRegistration;
    }

    /**
     * Returns a capturer for the first camera whose facing matches frontFacing, with no event
     * handler. Returns null when none matches, for example on a device with only a back camera
     * while frontFacing is true.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        Log.d(TAG, "Got camera devices: " + Arrays.toString(deviceNames) );

        // Use the first front facing camera when front facing is requested
        if (frontFacing) {
            Log.d(TAG, "Looking for front facing cameras.");
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Log.d(TAG, "Creating front facing camera capturer.");
                    return enumerator.createCapturer(deviceName, null);
                }
            }
        } else {
            // Otherwise use the first camera that is not front facing
            Log.d(TAG, "Looking for other cameras.");
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    Log.d(TAG, "Creating other camera capturer: " + deviceName);
                    return enumerator.createCapturer(deviceName, null);
                }
            }
        }

        return null;
    }

    /**
     * On Camera2 devices the first back-facing camera is taken whatever frontFacing says; on other
     * devices the Camera1 path follows frontFacing, with capture to texture on. Returns null when
     * no suitable camera exists.
     */
    private VideoCapturer getVideoCapturer() {
        VideoCapturer videoCapturer;
        if (Camera2Enumerator.isSupported(context)) {
            Log.d(TAG, "Creating capturer using camera2 API.");
            Camera2Enumerator enumerator = new Camera2Enumerator(context);
            final String[] deviceNames = enumerator.getDeviceNames();

            Log.d(TAG, "Looking for back facing cameras.");
            videoCapturer = null;
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    Log.d(TAG, "Creating back facing camera capturer.");
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    break;
                }
            }
            if (videoCapturer == null) {
                Log.e(TAG, "Failed to open camera.");
                return null;
            }
            return videoCapturer;
        } else {
            Log.d(TAG, "Using camera1 api");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        return videoCapturer;
    }

    /**
     * Maps a quality to {width, height, fps}, and QualityNone falls back to the medium values; for
     * example, QualityLow gives {480, 360, 20}.
     */
    private int[] getConstraints(Quality requestedQuality) {
        switch (requestedQuality) {
            case QualityHigh:
                return highQualityConstraints();
            case QualityMedium:
                return mediumQualityConstraints();
            case QualityLow:
                return lowQualityConstraints();
            default:
                return noQualityConstraints();
        }
    }

    private int[] lowQualityConstraints() {
        int[] rval = new int[3];
        rval[0] = 480;
        rval[1] = 360;
        rval[2] = 20;
        return rval;
    }
    private int[] mediumQualityConstraints() {
        int[] rval = new int[3];
        rval[0] = 640;
        rval[1] = 480;
        rval[2] = 25;
        return rval;
    }

    private int[] highQualityConstraints() {
        int[] rval = new int[3];
        rval[0] = 960;
        rval[1] = 540;
        rval[2] = 30;
        return rval;
    }

    /**
     * Same triple as medium: {640, 480, 25}.
     */
    private int[] noQualityConstraints() {
        return mediumQualityConstraints();
    }

    /**
     * Forwards frames to a target that can be replaced, dropping them while no target is set.
     * onFrame and setTarget share the instance lock, so no frame reaches the old target once
     * setTarget has returned.
     */
    public static class ProxyVideoSink implements VideoSink {
        private VideoSink target;
        private boolean bFirstFrame = false;


        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            // firstFame runs once, on the first frame that actually reaches a target; frames
            // dropped earlier do not count. It is an empty hook that subclasses can override.
            if ( !bFirstFrame) {
                bFirstFrame = true;
                firstFame();
            }

            target.onFrame(frame);


        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }

        public void firstFame() {

        }
    }

    public enum Quality {QualityNone, QualityLow, QualityMedium, QualityHigh;}

}
