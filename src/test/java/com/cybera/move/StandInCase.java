package com.cybera.move;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoTrack;

import signalling.SignallingServer;

/**
 * Starts the signalling server stand-in on a free loopback port for each test, and gives clients
 * used as an app uses them. Replies arrive on the sockets' threads, so every wait has a timeout.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInCase {
    /**
     * Shared bound, in milliseconds, for every latch wait and every until poll.
     */
    static final long TIMEOUT_MS = 10000;
    SignallingServer server;
    String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash on a fixed one. The device
        // list path is relative, so tests must run from the directory that holds stubs.
        server = new SignallingServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), Paths.get("stubs/devices.json"));
        server.start();
        // A server that does not signal started within the timeout fails the test here, before url
        // is built from its port.
        assertTrue(server.started.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        url = "ws://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    /**
     * Each latch opens only once, so a repeated callback shows up only through successes, which
     * counts every onSuccess.
     */
    static class Result implements MoveClient.Callback {
        final CountDownLatch success = new CountDownLatch(1);
        final CountDownLatch failure = new CountDownLatch(1);
        int successes;

        @Override
        public void onSuccess() {
            successes++;
            success.countDown();
        }

        @Override
        public void onFailure() {
            failure.countDown();
        }

        /**
         * Returns true at once if onSuccess has already come, and false once the timeout passes
         * without it. failed works the same way on onFailure.
         */
        boolean succeeded() throws InterruptedException {
            return success.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }

        boolean failed() throws InterruptedException {
            return failure.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Records each listener call as {name, args...}.
     */
    static class Recorder extends MoveListener implements MoveClient.VideoTrackCallback {
        /**
         * Copy-on-write, because listener calls append from socket threads while the test thread
         * iterates in await and count.
         */
        final List<Object[]> heard = new CopyOnWriteArrayList<>();

        /**
         * The varargs array is stored as given, and its first element is the callback name that
         * await and count match.
         */
        void heard(Object... call) {
            heard.add(call);
        }

        /**
         * The latest call of that name, once there is one.
         */
        Object[] await(String name) {
            until(() -> count(name) > 0);
            // Later matches overwrite earlier ones, so the last matching entry wins: after
            // onHangup("a") then onHangup("b") the result is {"onHangup", "b"}.
            Object[] latest = null;
            for (Object[] call : heard) {
                latest = call[0].equals(name) ? call : latest;
            }
            return latest;
        }

        int count(String name) {
            int count = 0;
            for (Object[] call : heard) {
                count += call[0].equals(name) ? 1 : 0;
            }
            return count;
        }

        @Override public void onCallId(String id, String peer) { heard("onCallId", id, peer); }
        @Override public void onPromptForAnswerCall(String id, String CID) { heard("onPromptForAnswerCall", id, CID); }
        @Override public void onHangup(String id) { heard("onHangup", id); }
        @Override public void onHangupPeer(String id, int peer) { heard("onHangupPeer", id, peer); }
        @Override public void onVideo() { heard("onVideo"); }
        @Override public void onReady() { heard("onReady"); }
        @Override public void onAddRemoteTrack(String id, String CID, VideoTrack track) { heard("onAddRemoteTrack", id, CID, track); }
        @Override public void onMoveMessage(String id, String CID, String message) { heard("onMoveMessage", id, CID, message); }
        @Override public void audioMuted(Boolean isMuted, String moveId, String source) { heard("audioMuted", isMuted, moveId, source); }
        @Override public void videoFrozen(Boolean isFrozen, String moveId, String source) { heard("videoFrozen", isFrozen, moveId, source); }
        @Override public void onSetupResponse(String id) { heard("onSetupResponse", id); }
        @Override public void onForwardResponse(String id, String moveId) { heard("onForwardResponse", id, moveId); }
        @Override public void addDevice(MoveDevice device, String moveId) { heard("addDevice", device, moveId); }
        @Override public void addDeviceFail(String moveId, String error) { heard("addDeviceFail", moveId, error); }
        @Override public void onConfigReceived(MoveDevice moveDevice, String id) { heard("onConfigReceived", moveDevice, id); }
        @Override public void onConfigChange(java.util.Map<String, Object> config, String id) { heard("onConfigChange", config, id); }
        @Override public void cameraThumbnailURLReceived(String url, String moveId) { heard("cameraThumbnailURLReceived", url, moveId); }
        @Override public void deviceThumbnailURLReceived(String url, String moveId) { heard("deviceThumbnailURLReceived", url, moveId); }
        /**
         * Recorded under its own name so that this overload can be awaited and counted apart from
         * the two-argument one.
         */
        @Override public void deviceThumbnailURLReceived(String url, String moveId, int channel) { heard("deviceThumbnailURLReceived3", url, moveId, channel); }
        @Override public void retrieveEventHistory(List<Models.Event> lastEvents, int page) { heard("retrieveEventHistory", lastEvents, page); }
        @Override public void RecordVideoEvent(String snapshotUrl, String videoUrl, String id) { heard("RecordVideoEvent", snapshotUrl, videoUrl, id); }
        @Override public void StopRecordVideoEvent(String id) { heard("StopRecordVideoEvent", id); }
        @Override public void SnapShotEvent(String url, String id) { heard("SnapShotEvent", url, id); }
        @Override public void PlaySirenEvent(String id) { heard("PlaySirenEvent", id); }
        @Override public void StopPlaySirenEvent(String id) { heard("StopPlaySirenEvent", id); }
        @Override public void Garage1DoorEvent(String id) { heard("Garage1DoorEvent", id); }
        @Override public void Garage2DoorEvent(String id) { heard("Garage2DoorEvent", id); }
        @Override public void SpotLightOn(String id) { heard("SpotLightOn", id); }
        @Override public void SpotLightOff(String id) { heard("SpotLightOff", id); }
        @Override public void onSignalInfo(java.util.Map<String, Object> info, String id) { heard("onSignalInfo", info, id); }
        @Override public void onSdCardInfo(java.util.Map<String, Object> info, String id) { heard("onSdCardInfo", info, id); }
        @Override public void onSdCardFormat(String success, String id) { heard("onSdCardFormat", success, id); }
        @Override public void onSdCardDeleteFile(String success, String id) { heard("onSdCardDeleteFile", success, id); }
        @Override public void onLocalTrack(VideoTrack videoTrack) { heard("onLocalTrack", videoTrack); }
        @Override public void onRemoteTrack(String callId, String cid, VideoTrack track) { heard("onRemoteTrack", callId, cid, track); }
    }

    /**
     * The condition is tested before any sleep, so one that is already true returns at once.
     * Otherwise it is polled every 20 ms until the deadline, and an interrupt fails the test as an
     * AssertionError instead of being swallowed.
     */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    MoveClient connected(MoveListener listener) throws InterruptedException {
        // RuntimeEnvironment.getApplication supplies the Robolectric Application as the client's
        // Context. The listener is added before connect, so it is already in place for whatever
        // the connection reports.
        MoveClient client = new MoveClient();
        client.setContext(RuntimeEnvironment.getApplication());
        client.addListener(listener);
        Result connected = new Result();
        client.connect(url, connected);
        assertTrue(connected.succeeded());
        return client;
    }

    /**
     * Connected and registered, with its account created after the server's "index".
     */
    MoveClient registered(String username, MoveListener listener) throws InterruptedException {
        MoveClient client = connected(listener);
        Result registered = new Result();
        client.register(username, registered);
        assertTrue(registered.succeeded());
        // Register's success does not by itself mean the server holds the account, so this polls
        // the server's accounts until the name appears.
        until(() -> server.accounts.contains(username));
        return client;
    }

    /**
     * The server's messages received of a model and operation.
     */
    List<com.google.gson.JsonObject> received(String model, String operation) {
        List<com.google.gson.JsonObject> found = new ArrayList<>();
        // Locked because the server appends on its own thread. Matches are copied out so that
        // callers can iterate without holding the lock.
        synchronized (server.received) {
            for (com.google.gson.JsonObject msg : server.received) {
                if (msg.get("model").getAsString().equals(model) && msg.get("operation").getAsString().equals(operation)) {
                    found.add(msg);
                }
            }
        }
        return found;
    }

    /**
     * Reads a private field: the client's calls and peers, and what the stand-in's channel sent.
     */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found, and the lookup fails as an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
