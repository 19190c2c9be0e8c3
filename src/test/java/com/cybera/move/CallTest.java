/*
 * Drives MoveClient call features end to end over real sockets against the test server kept by the
 * base class. Clients register under account names, place, accept, decline, hang up, monitor and
 * renegotiate calls. Each test then checks the listener calls its Recorder captured and the JSON
 * the server received or sent. The helpers reach into each client's call table and peer
 * connections by field name. Because ICE, stats and signalling run on other threads, the tests
 * poll with until rather than asserting straight away.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class CallTest extends StandInCase {
    /**
     * The server answers this id as one of alice's cameras, and the camera's remote video track id
     * is this id followed by "-v".
     */
    private static final String DEVICE = "cam-alice-1";

    /**
     * The media messages of that kind (offer, answer, candidate) in a list of the server's.
     */
    private static List<JsonObject> media(List<JsonObject> messages, String video) {
        List<JsonObject> found = new ArrayList<>();
        // Iterates while holding the list's own monitor, so additions made under the same lock
        // cannot interleave with the loop.
        synchronized (messages) {
            for (JsonObject msg : messages) {
                // Notifications carry the media fields under notification.message and direct
                // messages under fields. Gson's getAsJsonObject yields null for an absent member,
                // which the null check below skips.
                JsonObject holder = msg.has("notification") ? msg.getAsJsonObject("notification").getAsJsonObject("message") : msg.getAsJsonObject("fields");
                if (holder != null && holder.has("data") && holder.get("data").isJsonObject()
                        && holder.getAsJsonObject("data").has("video")
                        && video.equals(holder.getAsJsonObject("data").get("video").getAsString())) {
                    // The holder is collected rather than the whole message, so callers read to,
                    // from and data straight off it.
                    found.add(holder);
                }
            }
        }
        return found;
    }

    private static Collection<?> peers(MoveClient client, String callId) {
        // The client's calls object holds a map, also named calls, keyed by call id. An unknown id
        // gives an empty list, so polling before the call exists returns false instead of
        // throwing.
        Object call = ((Map<?, ?>) field(field(client, "calls"), "calls")).get(callId);
        return call == null ? List.of() : ((Map<?, ?>) field(call, "peers")).values();
    }

    /**
     * Whether the client's connection on that call has both descriptions and a remote candidate.
     */
    private static boolean connected(MoveClient client, String callId) {
        for (Object peer : peers(client, callId)) {
            Object connection = field(peer, "localPeerConnection");
            // A peer whose localPeerConnection has been cleared by a hangup is skipped rather than
            // dereferenced.
            if (connection != null && (Boolean) field(connection, "connected")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A call to alice's camera, once its video has arrived and ICE is connected.
     */
    private String deviceCall(MoveClient client, Recorder heard) {
        client.placeCall(DEVICE, "device");
        // The remote track is awaited first and ICE is polled last, because connected can turn
        // true only after the offer and answer have been exchanged.
        heard.await("onAddRemoteTrack");
        String callId = (String) heard.await("onCallId")[1];
        until(() -> connected(client, callId));
        return callId;
    }

    /**
     * Bob calls alice, alice accepts, and bob's offer is answered and connected.
     */
    private String acceptedCall(MoveClient alice, Recorder aliceHeard, MoveClient bob) {
        bob.placeCall("alice", "username");
        // Element 1 of the prompt is the call id that alice then accepts; bob's side is polled
        // because bob's connection is the one being answered.
        String callId = (String) aliceHeard.await("onPromptForAnswerCall")[1];
        alice.acceptCall(callId);
        until(() -> connected(bob, callId));
        return callId;
    }

    @Test
    public void placeCallToADeviceBringsItsVideo() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.setVideoTrackCallbacks(heard, null);
        Result placed = new Result();
        client.placeCall(DEVICE, "device", placed);
        assertTrue(placed.succeeded());
        String callId = (String) heard.await("onCallId")[1];
        Object[] track = heard.await("onAddRemoteTrack");
        assertEquals(callId, track[1]);
        assertEquals(DEVICE, track[2]);
        assertEquals(DEVICE + "-v", ((VideoTrack) track[3]).id());
        assertSame(track[3], heard.await("onRemoteTrack")[3]);
        heard.await("onVideo");
        assertTrue(client.inCall());
        // The client's candidate is sent some time after its offer, so it is waited for before the
        // media counts below are taken.
        until(() -> media(server.received, "candidate").size() == 1);
        assertEquals(DEVICE, media(server.received, "offer").get(0).getAsJsonObject("to").get("CID").getAsString());
        assertEquals(1, media(server.sent, "answer").size());
        assertEquals(1, media(server.sent, "candidate").size());
    }

    @Test
    public void incomingCallIsPromptedAndAccepted() throws Exception {
        Recorder aliceHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", new Recorder());
        bob.placeCall("alice", "username");
        Object[] prompt = aliceHeard.await("onPromptForAnswerCall");
        assertEquals(bob.getCid(), prompt[2]);
        assertEquals(prompt[1], aliceHeard.await("onCallId")[1]);
        Result answered = new Result();
        alice.answerCallCallback = answered;
        alice.acceptCall((String) prompt[1]);
        assertTrue(answered.succeeded());
        until(() -> media(server.received, "offer").size() == 1);
        assertEquals(alice.getCid(), media(server.received, "offer").get(0).getAsJsonObject("to").get("CID").getAsString());
    }

    @Test
    public void acceptingACallThatIsHungUpOnlyFails() throws Exception {
        Recorder heard = new Recorder();
        MoveClient alice = registered("alice", heard);
        Result answered = new Result();
        alice.answerCallCallback = answered;
        alice.acceptCall("call-gone");
        assertTrue(answered.failed());
        heard.await("onHangup");
        assertEquals(0, answered.successes);
    }

    @Test
    public void declineAndCancelHangUpTheOtherSide() throws Exception {
        Recorder aliceHeard = new Recorder();
        Recorder bobHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", bobHeard);
        bob.placeCall("alice", "username");
        String declined = (String) aliceHeard.await("onPromptForAnswerCall")[1];
        Result declinedResult = new Result();
        alice.declineCall(declined, declinedResult);
        assertTrue(declinedResult.succeeded());
        assertEquals(declined, bobHeard.await("onHangup")[1]);

        bob.placeCall("alice", "username");
        // Waits for the second prompt, so that the id read next belongs to the new call and not
        // the declined one.
        until(() -> aliceHeard.count("onPromptForAnswerCall") == 2);
        String cancelled = (String) aliceHeard.await("onPromptForAnswerCall")[1];
        Result cancelledResult = new Result();
        bob.cancelCall(cancelled, cancelledResult);
        assertTrue(cancelledResult.succeeded());
        assertEquals(cancelled, aliceHeard.await("onHangup")[1]);
    }

    @Test
    public void hangupCallSendsStatsThenHangsUpBothSides() throws Exception {
        Recorder aliceHeard = new Recorder();
        Recorder bobHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", bobHeard);
        String callId = acceptedCall(alice, aliceHeard, bob);
        String deviceCallId = deviceCall(alice, aliceHeard);
        // Bob's peer, connection and factory are captured before the hangup, because the hangup
        // clears localPeerConnection and they could not be reached afterwards.
        Object bobsPeer = peers(bob, callId).iterator().next();
        Object bobsConnection = field(bobsPeer, "localPeerConnection");
        Object bobsFactory = field(bob, "factory");
        bob.hangupCall(callId);
        assertEquals(callId, aliceHeard.await("onHangup")[1]);
        assertEquals(callId, bobHeard.await("onHangup")[1]);
        // Each reply is handled after the hangup message that came before it.
        alice.getConfig(DEVICE);
        bob.getConfig("cam-bob-1");
        aliceHeard.await("onConfigReceived");
        bobHeard.await("onConfigReceived");
        // After the config round trips, each side still counts one onHangup, so the hangup is not
        // reported twice.
        assertEquals(1, aliceHeard.count("onHangup"));
        assertEquals(1, bobHeard.count("onHangup"));
        assertNull(field(bobsPeer, "localPeerConnection"));
        until(() -> (Boolean) field(bobsConnection, "closed"));
        assertTrue((Boolean) field(bobsFactory, "disposed"));
        // alice's call to her camera still has its connection, so her factory is kept.
        assertFalse((Boolean) field(field(alice, "factory"), "disposed"));
        assertTrue(connected(alice, deviceCallId));
        until(() -> received("call", "accept-update").size() == 1);
        JsonObject stats = received("call", "accept-update").get(0).getAsJsonObject("fields").getAsJsonObject("data");
        String aliceCandidate = media(server.received, "candidate").stream()
                .filter(m -> m.getAsJsonObject("from").get("CID").getAsString().equals(alice.getCid())).findFirst().get()
                .getAsJsonObject("data").get("payload").getAsString();
        assertEquals("127.0.0.1", stats.get("remote_ipaddress").getAsString());
        assertEquals(aliceCandidate.split(" ")[5], stats.get("remote_portNumber").getAsString());
        assertEquals("udp", stats.get("local_transport").getAsString());
        assertNotNull(stats.get("local_portNumber"));
    }

    @Test
    public void serverUnansweredNotificationHangsUp() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.processMessage("{\"model\":\"notification\",\"operation\":\"unanswered\",\"notification\":{\"type\":\"data_video\","
                + "\"message\":{\"operation\":\"unanswered\",\"call_id\":\"call-unanswered\",\"from\":{\"CID\":\"x\"}}}}");
        assertEquals("call-unanswered", heard.await("onHangup")[1]);
    }

    @Test
    public void hangupPeerSendsStatsAndHangsUpBothMembers() throws Exception {
        Recorder aliceHeard = new Recorder();
        Recorder bobHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", bobHeard);
        String callId = acceptedCall(alice, aliceHeard, bob);
        bob.hangupPeer(callId);
        assertEquals(callId, aliceHeard.await("onHangup")[1]);
        assertEquals(1, bobHeard.count("onHangupPeer"));
        assertEquals(1, bobHeard.count("onHangup"));
        // Both sides now send stats, so bob's are waited for among them.
        until(() -> received("call", "hangup-peer").size() == 2
                && received("call", "accept-update").stream().anyMatch(m -> m.get("id").getAsString().equals(bob.getCid())));
        assertEquals(bob.getCid(), received("call", "hangup-peer").get(0).get("id").getAsString());
        assertEquals(alice.getCid(), received("call", "hangup-peer").get(1).get("id").getAsString());
    }

    @Test
    public void joinRoomMakesTheRoomOnceAndASecondJoinMonitorsIt() throws Exception {
        Recorder aliceHeard = new Recorder();
        Recorder bobHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", bobHeard);
        Result joined = new Result();
        alice.joinRoom("lobby", false, joined);
        assertTrue(joined.succeeded());
        assertEquals("lobby", aliceHeard.await("onCallId")[1]);
        bob.joinRoom("lobby", true);
        until(() -> media(server.received, "offer").size() == 1);
        assertEquals(2, received("call", "call").size());
        assertEquals("lobby", received("call", "monitor").get(0).getAsJsonObject("fields").get("call_id").getAsString());
        assertEquals(alice.getCid(), media(server.received, "offer").get(0).getAsJsonObject("to").get("CID").getAsString());
        assertEquals(1, joined.successes);
    }

    @Test
    public void monitorCallOfADeviceBringsItsVideo() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.monitorCall(DEVICE);
        Object[] track = heard.await("onAddRemoteTrack");
        assertEquals(DEVICE, track[1]);
        assertEquals(DEVICE + "-v", ((VideoTrack) track[3]).id());
    }

    @Test
    public void monitorCallForwardReceivesTheStream() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.streamSetup("rtsp://127.0.0.1/live");
        client.streamForward();
        Object[] forward = heard.await("onForwardResponse");
        client.monitorCallForward((String) forward[1], (String) forward[2]);
        Object[] track = heard.await("onAddRemoteTrack");
        assertEquals(forward[1], track[1]);
        assertEquals(forward[2] + "-v", ((VideoTrack) track[3]).id());
        String offer = media(server.received, "offer").get(0).getAsJsonObject("data").get("payload").getAsString();
        assertFalse(offer.contains("a=msid"));
        assertTrue(offer.contains("a=recvonly"));
    }

    @Test
    public void streamSetupAddsTheDeviceOrFails() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.streamSetup("rtsp://127.0.0.1/live");
        String moveId = (String) heard.await("onSetupResponse")[1];
        Object[] added = heard.await("addDevice");
        assertEquals(moveId, added[2]);
        assertEquals("rtsp", ((MoveDevice) added[1]).type);
        client.streamSetup("http://127.0.0.1/live");
        assertEquals("http://127.0.0.1/live", heard.await("addDeviceFail")[1]);
    }

    @Test
    public void muteAndNotifyReachTheOtherMember() throws Exception {
        Recorder aliceHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", new Recorder());
        String callId = acceptedCall(alice, aliceHeard, bob);
        bob.mute(true);
        Object[] muted = aliceHeard.await("audioMuted");
        assertEquals(true, muted[1]);
        assertEquals(bob.getCid(), muted[2]);
        bob.sendCallNotify(callId, "VideoEnabled", "NO");
        assertEquals(false, aliceHeard.await("videoFrozen")[1]);
    }

    @Test
    public void muteRemoteTogglesThePeersAudioTrack() throws Exception {
        Recorder aliceHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", new Recorder());
        String callId = acceptedCall(alice, aliceHeard, bob);
        AudioTrack remoteAudio = ((MediaStream) field(peers(alice, callId).iterator().next(), "stream")).audioTracks.get(0);
        alice.muteRemote(callId, true);
        assertFalse(remoteAudio.enabled());
        alice.muteRemote(callId, false);
        assertTrue(remoteAudio.enabled());
    }

    @Test
    public void renegotiateFromEitherSideIsAnsweredAndApplied() throws Exception {
        Recorder aliceHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", new Recorder());
        String callId = acceptedCall(alice, aliceHeard, bob);
        Object bobsFirst = field(peers(bob, callId).iterator().next(), "localPeerConnection");
        alice.renegotiate(callId);
        until(() -> applied(alice, callId, 2));
        // bob answers on a new connection, and the one it replaces is closed.
        until(() -> (Boolean) field(bobsFirst, "closed"));
        bob.renegotiate();
        until(() -> applied(bob, callId, 3));
        assertEquals(3, media(server.received, "offer").size());
    }

    /**
     * Whether the client's connection on that call is connected with the latest of that many
     * answers as its remote description.
     */
    private boolean applied(MoveClient client, String callId, int answers) {
        // Answers travel from one client to the other through the server, so the answers-th one
        // received is the latest. With answers = 2, sent.get(1) must equal the connection's remote
        // description. Fewer answers, or no connected peer yet, return false so the caller keeps
        // polling.
        List<JsonObject> sent = media(server.received, "answer");
        if (sent.size() < answers || !connected(client, callId)) {
            return false;
        }
        Object connection = field(peers(client, callId).iterator().next(), "localPeerConnection");
        return ((SessionDescription) field(connection, "remoteDescription")).description
                .equals(sent.get(answers - 1).getAsJsonObject("data").get("payload").getAsString());
    }

    @Test
    public void sendDataChannelSendsTheJsonOnEachPeersChannel() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.offerDataChannel = true;
        String callId = deviceCall(client, heard);
        MoveClient.DataChannelMessage message = new MoveClient.DataChannelMessage();
        message.operation = "move";
        message.pan = 10;
        message.tilt = -5;
        client.sendDataChannel(callId, message);
        DataChannel channel = (DataChannel) field(peers(client, callId).iterator().next(), "dataChannel");
        List<?> sent = (List<?>) field(channel, "sent");
        DataChannel.Buffer buffer = (DataChannel.Buffer) sent.get(0);
        assertEquals("{\"operation\":\"move\",\"pan\":10,\"tilt\":-5}", new String(buffer.data.array(), StandardCharsets.UTF_8));
        assertFalse(buffer.binary);
    }

    @Test
    public void dataVideoPayloadsAndAcceptUpdateRequests() throws Exception {
        Recorder aliceHeard = new Recorder();
        MoveClient alice = registered("alice", aliceHeard);
        MoveClient bob = registered("bob", new Recorder());
        for (String payload : new String[]{"screen_ready", "zoom in"}) {
            Models.TextMessage msg = new Models.TextMessage("send");
            msg.id = bob.getCid();
            msg.fields.messageClass = "data_video";
            msg.fields.call_id = "chat";
            msg.fields.to = new Models.Sender();
            msg.fields.to.CID = alice.getCid();
            msg.fields.from = new Models.Sender();
            msg.fields.from.CID = bob.getCid();
            msg.fields.from.contact_id = bob.getTn();
            msg.fields.data = new Models.MoveData();
            msg.fields.data.video = "message";
            msg.fields.data.payload = payload;
            bob.ws.sendMessage(msg);
        }
        aliceHeard.await("onReady");
        Object[] message = aliceHeard.await("onMoveMessage");
        assertEquals(bob.getTn(), message[1]);
        assertEquals(bob.getCid(), message[2]);
        assertEquals("zoom in", message[3]);
        assertEquals(1, aliceHeard.count("onMoveMessage"));

        String callId = deviceCall(alice, aliceHeard);
        // An accept-update notification for the camera call makes alice send the server an
        // accept-update carrying that call id.
        alice.processMessage("{\"model\":\"notification\",\"operation\":\"accept-update\",\"notification\":{\"type\":\"data_video\","
                + "\"message\":{\"operation\":\"accept-update\",\"call_id\":\"" + callId + "\",\"from\":{\"CID\":\"" + DEVICE + "\"}}}}");
        until(() -> received("call", "accept-update").size() == 1);
        assertEquals(callId, received("call", "accept-update").get(0).getAsJsonObject("fields").get("call_id").getAsString());
        // The call keeps its peer, so a renegotiation still offers.
        alice.renegotiate(callId);
        until(() -> media(server.received, "offer").size() == 2);
    }
}
