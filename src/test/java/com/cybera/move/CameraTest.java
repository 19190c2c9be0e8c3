/*
 * Checks the camera and account operations of a registered MoveClient against the test server.
 * Each request goes out over the client's socket, and the answer comes back through the listener
 * whose name the Recorder captures, or through a per-request callback. Events made by createEvent
 * are read back through the history calls, which ties event creation, history and SD card uploads
 * together.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CameraTest extends StandInCase {
    private static final String DEVICE = "cam-alice-1";

    @SuppressWarnings("unchecked")
    private static List<Models.Event> events(Recorder heard, int calls) {
        // Waits for the calls-th history report and returns its list. Counting reports keeps a
        // later check from reading an earlier list.
        until(() -> heard.count("retrieveEventHistory") == calls);
        return (List<Models.Event>) heard.await("retrieveEventHistory")[1];
    }

    @Test
    public void getConfigGivesTheDevice() throws Exception {
        Recorder heard = new Recorder();
        registered("alice", heard).getConfig(DEVICE);
        Object[] config = heard.await("onConfigReceived");
        assertEquals(DEVICE, ((MoveDevice) config[1]).device_id);
        assertEquals("alice", ((MoveDevice) config[1]).account);
        assertEquals(DEVICE, config[2]);
    }

    @Test
    public void updateConfigReachesEveryClientOfTheAccount() throws Exception {
        Recorder phone = new Recorder();
        Recorder tablet = new Recorder();
        Recorder other = new Recorder();
        MoveClient client = registered("alice", phone);
        registered("alice", tablet);
        registered("bob", other);
        client.updateConfig(DEVICE, Map.of("night_vision", "on"));
        for (Recorder heard : new Recorder[]{phone, tablet}) {
            Object[] change = heard.await("onConfigChange");
            assertEquals("on", ((Map<?, ?>) change[1]).get("night_vision"));
            assertEquals(DEVICE, change[2]);
        }
        // This further round trip is awaited before bob's recorder is checked, so the zero count
        // is read after the server has answered a later request.
        client.getConfig(DEVICE);
        phone.await("onConfigReceived");
        assertEquals(0, other.count("onConfigChange"));
    }

    @Test
    public void thumbnailUrlsGoToTheirListeners() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.getCameraURL(DEVICE);
        Object[] camera = heard.await("cameraThumbnailURLReceived");
        assertTrue(((String) camera[1]).endsWith("/snapshot/" + DEVICE + ".jpg"));
        assertEquals(DEVICE, camera[2]);
        assertEquals(camera[1], heard.await("deviceThumbnailURLReceived")[1]);
        client.getDeviceThumbnailURL(DEVICE);
        until(() -> heard.count("deviceThumbnailURLReceived") == 2);
        client.getDeviceThumbnailURL(DEVICE, 2);
        Object[] channel = heard.await("deviceThumbnailURLReceived3");
        assertTrue(((String) channel[1]).endsWith("/snapshot/" + DEVICE + "/2.jpg"));
        assertEquals(2, channel[3]);
        assertEquals(2, heard.count("deviceThumbnailURLReceived"));
        assertEquals(2, heard.count("cameraThumbnailURLReceived"));
    }

    @Test
    public void createEventCallsTheListenerOfItsType() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        String[][] types = {{"StopRecordVideo", "StopRecordVideoEvent"}, {"PlaySiren", "PlaySirenEvent"},
                {"StopSiren", "StopPlaySirenEvent"}, {"GarageDoor1", "Garage1DoorEvent"}, {"GarageDoor2", "Garage2DoorEvent"},
                {"SpotLightOn", "SpotLightOn"}, {"SpotLightOff", "SpotLightOff"}};
        // Each pair is the event type passed to createEvent and the listener that must report it.
        // For example, "StopSiren" is reported by StopPlaySirenEvent.
        for (String[] type : types) {
            client.createEvent(type[0], DEVICE);
            assertEquals(DEVICE, heard.await(type[1])[1]);
        }
        client.createEvent("SnapShot", DEVICE);
        Object[] snapshot = heard.await("SnapShotEvent");
        assertTrue(((String) snapshot[1]).endsWith(".jpg"));
        assertEquals(DEVICE, snapshot[2]);
        client.createEvent("RecordVideo", DEVICE);
        Object[] record = heard.await("RecordVideoEvent");
        assertTrue(((String) record[1]).endsWith(".jpg"));
        assertTrue(((String) record[2]).endsWith(".mp4"));
        assertEquals(DEVICE, record[3]);
        // 7 table entries plus SnapShot and RecordVideo give 9 recorded calls, so each createEvent
        // causes exactly one listener call.
        assertEquals(9, heard.heard.size());
    }

    @Test
    public void retrieveEventHistoryGivesTheRightEvents() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.createEvent("SnapShot", DEVICE);
        client.createEvent("PlaySiren", "cam-bob-1");
        client.retrieveEventHistory();
        List<Models.Event> all = events(heard, 1);
        assertEquals(2, all.size());
        assertEquals("PlaySiren", all.get(0).type);
        client.retrieveEventHistoryByDevice(DEVICE);
        List<Models.Event> byDevice = events(heard, 2);
        assertEquals(1, byDevice.size());
        assertEquals(DEVICE, byDevice.get(0).parent);
    }

    @Test
    public void retrieveEventByIdSucceedsOrFails() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.createEvent("SnapShot", DEVICE);
        client.retrieveEventHistory();
        String id = events(heard, 1).get(0).id;
        client.retrieveEventById(id);
        assertEquals(id, events(heard, 2).get(0).id);
        CompletableFuture<Object> found = new CompletableFuture<>();
        CompletableFuture<Object> missing = new CompletableFuture<>();
        client.retrieveEventById(id, callback(found));
        assertEquals(id, ((Models.Event) found.get(10, TimeUnit.SECONDS)).id);
        client.retrieveEventById("event-none", callback(missing));
        assertEquals("Event not found", missing.get(10, TimeUnit.SECONDS));
        assertTrue(events(heard, 4).isEmpty());
    }

    private static MoveClient.EventCallback callback(CompletableFuture<Object> outcome) {
        // Completes the future with the Event on success or the error text on failure, so one
        // future can hold either outcome.
        return new MoveClient.EventCallback() {
            @Override
            public void onSuccess(Models.Event event) {
                outcome.complete(event);
            }

            @Override
            public void onFailure(String error) {
                outcome.complete(error);
            }
        };
    }

    @Test
    public void setTokenAndDeleteToken() throws Exception {
        MoveClient client = registered("alice", new Recorder());
        client.setToken("token-1");
        until(() -> server.tokens.getOrDefault("alice", java.util.Set.of()).contains("token-1"));
        client.deleteToken("token-1");
        until(() -> server.tokens.get("alice").isEmpty());
    }

    @Test
    public void cameraNotificationsAnswerFromTheDevice() throws Exception {
        Recorder heard = new Recorder();
        MoveClient client = registered("alice", heard);
        client.signalInfo(DEVICE);
        Object[] signal = heard.await("onSignalInfo");
        assertEquals("good", ((Map<?, ?>) signal[1]).get("quality"));
        assertEquals(DEVICE, signal[2]);
        client.sdCardDeleteFile(DEVICE, "clip-0001.mp4");
        assertEquals("true", heard.await("onSdCardDeleteFile")[1]);
        client.sdCardInfo(DEVICE);
        Map<?, ?> info = (Map<?, ?>) heard.await("onSdCardInfo")[1];
        assertEquals(List.of("clip-0002.mp4", "snap-0001.jpg"), info.get("files"));
        client.sdCardFormat(DEVICE);
        Object[] format = heard.await("onSdCardFormat");
        assertEquals("true", format[1]);
        assertEquals(DEVICE, format[2]);

        client.sdCardUploadFile(DEVICE, "clip-0002.mp4");
        client.retrieveEventHistoryByDevice(DEVICE);
        Models.Event upload = events(heard, 1).get(0);
        assertEquals("UploadSDCardFile", upload.type);
        assertTrue(upload.media_record_url.endsWith("/record/" + DEVICE + "/clip-0002.mp4"));
        assertNull(upload.media_thumbnail_url);
    }
}
