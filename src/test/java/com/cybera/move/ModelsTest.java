/*
 * Checks three pieces of client code without a server: Models.jsonToObject picks the message
 * subclass from the JSON "model" field (and, for notifications, from "operation"),
 * MoveService.getCameraAddress scans its address list, and MoveClient.ProxyVideoSink forwards
 * frames only after a target is set. Robolectric runs the tests so that Android classes are
 * available on the JVM.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private final Models models = new Models();

    @Test
    public void jsonToObjectGivesTheTypedMessageOfEachModel() {
        // Nested JSON arrays map to lists, so the status is read from the first subscription of
        // the first service.
        Models.MoveMessage registration = models.jsonToObject("{\"model\":\"registration\",\"operation\":\"register\","
                + "\"result\":{\"id\":\"c1\",\"services\":[{\"id\":\"7\",\"subscriptions\":[{\"type\":\"data_video\",\"status\":\"available\"}]}]}}");
        assertTrue(registration instanceof Models.RegistrationMessage);
        assertEquals("available", registration.result.services.get(0).subscriptions.get(0).status);
        assertTrue(models.jsonToObject("{\"model\":\"account\",\"operation\":\"index\"}") instanceof Models.AccountMessage);
        // CID is given here as a single string but read back as a list, so the parser has to turn
        // a lone value into a one-element list.
        Models.MoveMessage call = models.jsonToObject("{\"model\":\"call\",\"result\":{\"CID\":\"a1\"}}");
        assertTrue(call instanceof Models.CallMessage);
        assertEquals("a1", call.result.CID.get(0));
        // Both notification cases use model "notification". Operation "Event" selects
        // EventNotificationMessage, while the next case, which has no operation, gives
        // NotificationMessage, whose "to" object again becomes a one-element list.
        Models.MoveMessage event = models.jsonToObject("{\"model\":\"notification\",\"operation\":\"Event\","
                + "\"notification\":{\"type\":\"Camera_event\",\"event\":{\"type\":\"SnapShot\"}}}");
        assertEquals("SnapShot", ((Models.EventNotificationMessage) event).notification.event.type);
        Models.MoveMessage notification = models.jsonToObject("{\"model\":\"notification\","
                + "\"notification\":{\"type\":\"data_video\",\"message\":{\"to\":{\"CID\":\"b\"}}}}");
        assertEquals("b", ((Models.NotificationMessage) notification).notification.message.to.get(0).CID);
        assertTrue(models.jsonToObject("{\"model\":\"camera\",\"operation\":\"getConfig\"}") instanceof Models.CameraMessage);
        Models.MoveMessage stream = models.jsonToObject("{\"model\":\"stream\",\"operation\":\"setup\",\"result\":{\"move_id\":\"m1\"}}");
        assertTrue(stream instanceof Models.StreamMessage);
        assertEquals("m1", stream.result.move_id);

        // An unrecognised model falls back to the base class, and the test expects its id to stay
        // null even though the JSON carries one.
        Models.MoveMessage unknown = models.jsonToObject("{\"model\":\"other\",\"id\":\"x\"}");
        assertEquals(Models.MoveMessage.class, unknown.getClass());
        assertNull(unknown.id);
        // Text that is not JSON gives null rather than an exception.
        assertNull(models.jsonToObject("not json"));
    }

    @Test
    public void getCameraAddressGivesTheFirstCameraOrChannelAddress() {
        MoveService service = new MoveService();
        // With no addresses the result is null. After adding phone, Channel and camera in that
        // order, "ch" is expected, so the first entry of either matching type wins and the phone
        // entry is skipped.
        assertNull(service.getCameraAddress());
        service.addresses.add(address("phone", "p"));
        service.addresses.add(address("Channel", "ch"));
        service.addresses.add(address("camera", "cam"));
        assertEquals("ch", service.getCameraAddress());
    }

    private static MoveServiceAddress address(String type, String value) {
        MoveServiceAddress address = new MoveServiceAddress();
        address.addressType = type;
        address.address = value;
        return address;
    }

    @Test
    public void proxyVideoSinkForwardsFramesOnceTargetIsSet() {
        List<VideoFrame> received = new ArrayList<>();
        int[] firstFrames = {0};
        MoveClient.ProxyVideoSink sink = new MoveClient.ProxyVideoSink() {
            @Override
            public void firstFame() {
                firstFrames[0]++;
            }
        };
        // A frame that arrives before setTarget is dropped and does not count as the first frame.
        // The two later frames are both forwarded, yet firstFame runs only once.
        sink.onFrame(new VideoFrame());
        assertEquals(0, firstFrames[0]);
        sink.setTarget((VideoSink) received::add);
        VideoFrame frame = new VideoFrame();
        sink.onFrame(frame);
        sink.onFrame(frame);
        assertEquals(List.of(frame, frame), received);
        assertEquals(1, firstFrames[0]);
    }
}
