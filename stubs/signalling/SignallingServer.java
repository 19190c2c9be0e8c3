// Stand-in for the signalling server and the camera devices it commands, which cannot be had here:
// see README. State is in memory; every message in and out is printed.
package signalling;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Run as: SignallingServer PORT DEVICES_FILE. Binds to loopback.
 */
public class SignallingServer extends WebSocketServer {
    private static final int PAGE_SIZE = 20;

    public static class Registration {
        public String cid;
        public String username;
        public int screenId;
        WebSocket conn;
    }

    public final Map<String, Registration> registrations = new HashMap<>();
    public final Set<String> accounts = new HashSet<>();
    public final Map<String, Set<String>> tokens = new HashMap<>();
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> sent = Collections.synchronizedList(new ArrayList<>());
    public final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, Integer> screenIds = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> calls = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, String> latestStream = new HashMap<>();
    private int counter;
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "flusher");
        thread.setDaemon(true);
        return thread;
    });

    public SignallingServer(InetSocketAddress address, Path devicesFile) throws IOException {
        super(address);
        setReuseAddr(true);
        for (JsonElement device : new Gson().fromJson(Files.readString(devicesFile), JsonArray.class)) {
            devices.put(device.getAsJsonObject().get("device_id").getAsString(), device.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        new SignallingServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), Paths.get(args[1])).run();
    }

    @Override
    public void onStart() {
        System.out.println("listening on " + getAddress().getHostString() + ":" + getPort());
        // Java-WebSocket's selector can set a connection back to read-only just as a worker queues
        // a message on it, which leaves that message unsent: ask again for what is left waiting.
        flusher.scheduleWithFixedDelay(() -> {
            for (WebSocket conn : getConnections()) {
                if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                    onWriteDemand(conn);
                }
            }
        }, 10, 10, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        flusher.shutdownNow();
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        System.out.println("in  " + text);
        JsonObject msg = new Gson().fromJson(text, JsonObject.class);
        received.add(msg);
        JsonObject fields = msg.has("fields") ? msg.getAsJsonObject("fields") : new JsonObject();
        String cid = str(msg, "id");
        switch (str(msg, "model") + "/" + str(msg, "operation")) {
            case "registration/register":
                register(conn, msg, fields);
                break;
            case "registration/subscribe":
                reply(conn, msg, new JsonObject());
                break;
            case "registration/delete":
                registrations.remove(cid);
                break;
            case "account/create":
                accounts.add(str(fields, "account"));
                break;
            case "account/delete":
                deleteAccount(str(fields, "username"));
                break;
            case "call/call":
                call(conn, msg, fields, cid);
                break;
            case "call/accept":
                accept(conn, msg, fields, cid);
                break;
            case "call/decline":
                endCall(fields, cid, "decline", true);
                break;
            case "call/cancel":
                endCall(fields, cid, "hangup", false);
                break;
            case "call/hangup":
                endCall(fields, cid, "hangup", false);
                reply(conn, msg, new JsonObject());
                break;
            case "call/hangup-peer":
                hangupPeer(fields, cid);
                break;
            case "call/notify":
                notify(fields, cid);
                break;
            case "call/accept-update":
                break;
            case "call/monitor":
                monitor(conn, msg, fields, cid);
                break;
            case "message/send":
                relay(conn, fields);
                break;
            case "camera/getConfig":
                getConfig(conn, msg, fields);
                break;
            case "camera/updateConfig":
                updateConfig(conn, msg, fields);
                break;
            case "camera/getThumbnailURL":
                getThumbnailURL(conn, msg, fields);
                break;
            case "camera/createEvent":
                createEvent(conn, msg, fields, cid);
                break;
            case "camera/retrieveEventHistory":
            case "camera/retrieveEventsByDevice":
                retrieveEventHistory(conn, msg, fields);
                break;
            case "camera/retrieveEventById":
                retrieveEventById(conn, msg, fields);
                break;
            case "camera/registerForNotifications":
                tokens.computeIfAbsent(str(fields, "account"), a -> new HashSet<>()).add(str(fields, "token"));
                reply(conn, msg, new JsonObject());
                break;
            case "camera/unregisterForNotifications":
                tokens.getOrDefault(str(fields, "account"), new HashSet<>()).remove(str(fields, "token"));
                reply(conn, msg, new JsonObject());
                break;
            case "camera/cameraNotif":
                cameraNotif(conn, msg, fields);
                break;
            case "stream/setup":
                streamSetup(conn, msg, fields, cid);
                break;
            case "stream/forward":
                streamForward(conn, msg, cid);
                break;
            default:
                error(conn, msg, "Unknown operation");
        }
    }

    // Registration and accounts

    private void register(WebSocket conn, JsonObject msg, JsonObject fields) {
        String requested = str(msg, "id");
        String cid = requested != null && registrations.containsKey(requested) ? requested : "cid-" + (++counter);
        String username = str(fields, "username");
        Registration registration = registrations.computeIfAbsent(cid, c -> new Registration());
        registration.cid = cid;
        registration.username = username;
        registration.screenId = screenIds.computeIfAbsent(username, u -> 1001 + screenIds.size());
        registration.conn = conn;
        if (str(fields, "token") != null) {
            tokens.computeIfAbsent(username, a -> new HashSet<>()).add(str(fields, "token"));
        }

        JsonArray subscriptions = new JsonArray();
        for (String type : new String[]{"incoming_call", "data_video", "data_text"}) {
            JsonObject subscription = new JsonObject();
            subscription.addProperty("type", type);
            subscription.addProperty("status", "available");
            subscriptions.add(subscription);
        }
        JsonObject service = new JsonObject();
        service.addProperty("type", "voice");
        service.addProperty("id", String.valueOf(registration.screenId));
        service.add("subscriptions", subscriptions);
        JsonArray services = new JsonArray();
        services.add(service);

        JsonObject result = new JsonObject();
        result.addProperty("id", cid);
        result.addProperty("username", username);
        result.addProperty("account_id", username);
        result.addProperty("screen_id", String.valueOf(registration.screenId));
        result.add("services", services);
        reply(conn, msg, result);
        if (!accounts.contains(username)) {
            JsonObject index = new JsonObject();
            index.addProperty("version", "1.0");
            index.addProperty("model", "account");
            index.addProperty("operation", "index");
            index.add("result", new JsonObject());
            send(conn, index);
        }
    }

    private void deleteAccount(String account) {
        accounts.remove(account);
        JsonObject delete = new JsonObject();
        delete.addProperty("version", "1.0");
        delete.addProperty("model", "registration");
        delete.addProperty("operation", "delete");
        delete.add("result", new JsonObject());
        toAccount(account, delete);
    }

    // Calls and rooms

    private void call(WebSocket conn, JsonObject msg, JsonObject fields, String cid) {
        String room = str(fields, "room");
        if (room != null) {
            if (calls.containsKey(room)) {
                error(conn, msg, "Room already exists");
                return;
            }
            calls.put(room, new LinkedHashSet<>(List.of(cid)));
            reply(conn, msg, callResult(room));
            return;
        }
        String callId = "call-" + (++counter);
        Set<String> members = new LinkedHashSet<>(List.of(cid));
        for (JsonElement endpoint : fields.getAsJsonArray("endpoints")) {
            String member = find(str(endpoint.getAsJsonObject(), "to_id"));
            if (member != null) {
                members.add(member);
            }
        }
        calls.put(callId, members);
        fields.addProperty("call_id", callId);
        reply(conn, msg, callResult(callId));
        for (String member : members) {
            if (devices.containsKey(member)) {
                deliver(cid, callNotification("accept", callId, deviceSender(member)));
            } else if (!member.equals(cid)) {
                deliver(member, callNotification("call", callId, fields.get("from")));
            }
        }
    }

    private void accept(WebSocket conn, JsonObject msg, JsonObject fields, String cid) {
        String callId = str(fields, "call_id");
        if (!calls.containsKey(callId)) {
            error(conn, msg, "Already hung up");
            return;
        }
        calls.get(callId).add(cid);
        reply(conn, msg, callResult(callId));
        toOthers(callId, cid, callNotification("accept", callId, fields.get("from")));
    }

    /**
     * A decline goes to the caller alone; a cancel or hangup to every other member.
     */
    private void endCall(JsonObject fields, String cid, String operation, boolean callerOnly) {
        String callId = str(fields, "call_id");
        Set<String> members = calls.remove(callId);
        if (members == null) {
            return;
        }
        JsonObject notification = callNotification(operation, callId, fields.get("from"));
        for (String member : callerOnly ? List.of(members.iterator().next()) : members) {
            if (!member.equals(cid)) {
                deliver(member, notification);
            }
        }
    }

    private void hangupPeer(JsonObject fields, String cid) {
        String callId = str(fields, "call_id");
        if (calls.containsKey(callId)) {
            calls.get(callId).remove(cid);
            toOthers(callId, cid, callNotification("hangup-peer", callId, fields.get("from")));
        }
    }

    private void notify(JsonObject fields, String cid) {
        String callId = str(fields, "call_id");
        JsonObject notification = callNotification("notify", callId, fields.get("from"));
        message(notification).add("name", fields.get("name"));
        message(notification).add("value", fields.get("value"));
        toOthers(callId, cid, notification);
    }

    /**
     * A device id names that device's room, made on first monitor.
     */
    private void monitor(WebSocket conn, JsonObject msg, JsonObject fields, String cid) {
        String callId = str(fields, "call_id");
        if (!calls.containsKey(callId) && devices.containsKey(callId)) {
            calls.put(callId, new LinkedHashSet<>(List.of(callId)));
        }
        Set<String> members = calls.get(callId);
        if (members == null) {
            error(conn, msg, "Room not found");
            return;
        }
        JsonArray others = new JsonArray();
        for (String member : members) {
            if (!member.equals(cid)) {
                others.add(member);
            }
        }
        members.add(cid);
        JsonObject result = callResult(callId);
        result.add("CID", others);
        reply(conn, msg, result);
    }

    private JsonObject callResult(String callId) {
        JsonObject iceServer = new JsonObject();
        iceServer.addProperty("address", "stun:" + getAddress().getHostString() + ":" + (getPort() + 1));
        JsonArray iceServers = new JsonArray();
        iceServers.add(iceServer);
        JsonObject result = new JsonObject();
        result.addProperty("call_id", callId);
        result.add("ICE_Candidate", iceServers);
        return result;
    }

    private static JsonObject callNotification(String operation, String callId, JsonElement from) {
        JsonObject notification = notification(operation, "data_video");
        message(notification).addProperty("operation", operation);
        message(notification).addProperty("call_id", callId);
        message(notification).add("from", from);
        return notification;
    }

    /**
     * A member is found by username, screen id, CID or device id.
     */
    private String find(String toId) {
        if (devices.containsKey(toId) || registrations.containsKey(toId)) {
            return toId;
        }
        for (Registration registration : registrations.values()) {
            if (toId.equals(registration.username) || toId.equals(String.valueOf(registration.screenId))) {
                return registration.cid;
            }
        }
        return null;
    }

    // Messages, and the device's side of a media session

    private void relay(WebSocket conn, JsonObject fields) {
        String to = str(fields.getAsJsonObject("to"), "CID");
        if (devices.containsKey(to)) {
            device(conn, to, fields);
            return;
        }
        JsonObject notification = notification("send", str(fields, "class"));
        for (String key : new String[]{"from", "to", "call_id", "data"}) {
            message(notification).add(key, fields.get(key));
        }
        deliver(to, notification);
    }

    /**
     * Answers an offer with the device's video and audio, in the sections the offer receives,
     * then gives one host candidate of its own.
     */
    private void device(WebSocket conn, String deviceId, JsonObject fields) {
        JsonObject data = fields.getAsJsonObject("data");
        if (!"offer".equals(str(data, "video"))) {
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : str(data, "payload").split("(?=m=)")) {
            if (!section.startsWith("m=")) {
                continue;
            }
            String[] lines = section.split("\r?\n");
            boolean offerSends = section.contains("a=sendrecv") || section.contains("a=sendonly");
            boolean offerReceives = section.contains("a=sendrecv") || section.contains("a=recvonly");
            sdp.append(lines[0]).append("\r\n").append(lines[1]).append("\r\n")
                    .append(offerReceives ? (offerSends ? "a=sendrecv" : "a=sendonly") : (offerSends ? "a=recvonly" : "a=inactive")).append("\r\n");
            if (offerReceives) {
                sdp.append("a=msid:").append(deviceId).append(' ').append(deviceId).append(lines[0].startsWith("m=video") ? "-v" : "-a").append("\r\n");
            }
        }
        int port = 40000 + new ArrayList<>(devices.keySet()).indexOf(deviceId);
        sendMedia(conn, deviceId, fields, "answer", sdp.toString(), null);
        sendMedia(conn, deviceId, fields, "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host", "0");
    }

    private void sendMedia(WebSocket conn, String deviceId, JsonObject fields, String video, String payload, String mid) {
        JsonObject data = new JsonObject();
        data.addProperty("video", video);
        data.addProperty("payload", payload);
        if (mid != null) {
            data.addProperty("id", mid);
            data.addProperty("label", 0);
        }
        JsonObject notification = notification("send", "data_video");
        message(notification).add("from", deviceSender(deviceId));
        message(notification).add("to", fields.get("from"));
        message(notification).add("call_id", fields.get("call_id"));
        message(notification).add("data", data);
        send(conn, notification);
    }

    private static JsonObject deviceSender(String deviceId) {
        JsonObject sender = new JsonObject();
        sender.addProperty("CID", deviceId);
        sender.addProperty("device_id", deviceId);
        sender.addProperty("contact_id", deviceId);
        return sender;
    }

    // Camera operations

    private void getConfig(WebSocket conn, JsonObject msg, JsonObject fields) {
        JsonObject device = devices.get(str(fields.getAsJsonObject("from"), "device_id"));
        if (device == null) {
            error(conn, msg, "Device not found");
            return;
        }
        JsonArray configs = new JsonArray();
        configs.add(config(device));
        JsonObject result = new JsonObject();
        result.add("device", configs);
        reply(conn, msg, result);
    }

    private void updateConfig(WebSocket conn, JsonObject msg, JsonObject fields) {
        String deviceId = str(fields.getAsJsonObject("from"), "device_id");
        JsonObject device = devices.get(deviceId);
        if (device == null) {
            error(conn, msg, "Device not found");
            return;
        }
        JsonObject data = fields.getAsJsonObject("data");
        for (String key : data.keySet()) {
            device.getAsJsonObject("parms").add(key, data.get(key));
        }
        reply(conn, msg, new JsonObject());
        JsonObject from = new JsonObject();
        from.addProperty("device_id", deviceId);
        JsonObject result = new JsonObject();
        result.add("from", from);
        result.add("data", data);
        JsonObject notification = notification("updateConfig", "Camera_updateConfig");
        notification.add("result", result);
        toAccount(str(device, "account"), notification);
    }

    private void getThumbnailURL(WebSocket conn, JsonObject msg, JsonObject fields) {
        String deviceId = str(fields, "device_id");
        if (!devices.containsKey(deviceId)) {
            error(conn, msg, "Device not found");
            return;
        }
        String channel = fields.has("channel") ? "/" + fields.get("channel").getAsString() : "";
        JsonObject result = new JsonObject();
        result.addProperty("snapshot_download_url", url("snapshot", deviceId + channel, "jpg"));
        reply(conn, msg, result);
    }

    private void createEvent(WebSocket conn, JsonObject msg, JsonObject fields, String cid) {
        String deviceId = str(fields, "device_id");
        String type = str(fields, "type");
        String now = Instant.now().toString();
        JsonObject event = new JsonObject();
        event.addProperty("id", "event-" + (++counter));
        event.addProperty("parent", deviceId);
        event.addProperty("type", type);
        event.addProperty("created", now);
        event.addProperty("updated", now);
        event.addProperty("account", str(fields, "account"));
        event.addProperty("username", registrations.containsKey(cid) ? registrations.get(cid).username : null);
        event.addProperty("description", type + " on " + deviceId);
        JsonObject notification = notification("event", "Camera_event");
        JsonObject body = notification.getAsJsonObject("notification");
        String eventId = str(event, "id");
        if (type.equalsIgnoreCase("SnapShot") || type.equalsIgnoreCase("RecordVideo")) {
            body.addProperty("snapshot_download_url", url("snapshot", eventId, "jpg"));
            event.addProperty("media_thumbnail_url", url("snapshot", eventId, "jpg"));
        }
        if (type.equalsIgnoreCase("RecordVideo")) {
            body.addProperty("record_download_url", url("record", eventId, "mp4"));
            event.addProperty("media_record_url", url("record", eventId, "mp4"));
        }
        if (type.equals("UploadSDCardFile")) {
            String filename = str(fields.getAsJsonObject("data"), "filename");
            body.addProperty("record_download_url", url("record", deviceId + "/" + filename, ""));
            event.addProperty("media_record_url", url("record", deviceId + "/" + filename, ""));
        }
        events.add(0, event);
        body.add("event", event);
        JsonObject result = new JsonObject();
        result.add("event", event);
        reply(conn, msg, result);
        toAccount(str(event, "account"), notification);
    }

    /**
     * Newest first, a page of PAGE_SIZE, only events at least dateOffset days old; by device for
     * retrieveEventsByDevice.
     */
    private void retrieveEventHistory(WebSocket conn, JsonObject msg, JsonObject fields) {
        String deviceId = str(fields, "device_id");
        Instant before = Instant.now().minus(Duration.ofDays(fields.has("dateOffset") ? fields.get("dateOffset").getAsInt() : 0));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject event : events) {
            if (Objects.equals(str(event, "account"), str(fields, "account"))
                    && (deviceId == null || deviceId.equals(str(event, "parent")))
                    && !Instant.parse(str(event, "created")).isAfter(before)) {
                matching.add(event);
            }
        }
        int page = fields.has("page") ? fields.get("page").getAsInt() : 0;
        JsonArray result = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(matching.size(), (page + 1) * PAGE_SIZE); i++) {
            result.add(matching.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.add("events", result);
        reply(conn, msg, reply);
    }

    private void retrieveEventById(WebSocket conn, JsonObject msg, JsonObject fields) {
        for (JsonObject event : events) {
            if (str(event, "id").equals(str(fields, "event_id")) && Objects.equals(str(event, "account"), str(fields, "account"))) {
                JsonObject result = new JsonObject();
                result.add("event", event);
                JsonArray found = new JsonArray();
                found.add(event);
                result.add("events", found);
                reply(conn, msg, result);
                return;
            }
        }
        error(conn, msg, "Event not found");
    }

    /**
     * The device answers from its own state: its signal, and the files on its SD card.
     */
    private void cameraNotif(WebSocket conn, JsonObject msg, JsonObject fields) {
        String deviceId = str(fields, "device_id");
        JsonObject device = devices.get(deviceId);
        if (device == null) {
            error(conn, msg, "Device not found");
            return;
        }
        JsonArray files = device.getAsJsonArray("files");
        JsonObject info = new JsonObject();
        String type;
        switch (str(fields, "class")) {
            case "signalInfo":
                type = "signalInfo";
                info = device.getAsJsonObject("signal");
                break;
            case "sdCardInfo":
                type = "SdCardInfo";
                info.add("files", files);
                info.addProperty("count", files.size());
                break;
            case "sdCardFormat":
                type = "SdCardFormat";
                device.add("files", new JsonArray());
                info.addProperty("success", "true");
                break;
            case "sdCardDeleteFile":
                type = "SdCardDeleteFile";
                boolean removed = files.remove(fields.getAsJsonObject("data").get("filename"));
                info.addProperty("success", String.valueOf(removed));
                break;
            default:
                error(conn, msg, "Unknown class");
                return;
        }
        JsonObject data = new JsonObject();
        data.add("info", info);
        JsonObject notification = notification(str(fields, "class"), type);
        message(notification).add("from", deviceSender(deviceId));
        message(notification).add("data", data);
        send(conn, notification);
    }

    // Streams

    private void streamSetup(WebSocket conn, JsonObject msg, JsonObject fields, String cid) {
        String rtsp = str(fields, "rtsp");
        String account = registrations.containsKey(cid) ? registrations.get(cid).username : null;
        JsonObject notification = notification("addService", "Camera_addService");
        JsonObject result = new JsonObject();
        notification.add("result", result);
        if (rtsp == null || !rtsp.startsWith("rtsp://")) {
            String error = "Not an rtsp:// URL: " + rtsp;
            error(conn, msg, error);
            JsonObject from = new JsonObject();
            from.addProperty("camera_id", rtsp);
            result.add("from", from);
            notification.addProperty("error_message", error);
            toAccount(account, notification);
            return;
        }
        String deviceId = "stream-" + (++counter);
        JsonObject device = new JsonObject();
        device.addProperty("device_id", deviceId);
        device.addProperty("id", deviceId);
        device.addProperty("camera_id", rtsp);
        device.addProperty("account", account);
        device.addProperty("type", "rtsp");
        device.addProperty("version", "1.0");
        device.add("features", new JsonArray());
        device.add("parms", new JsonObject());
        devices.put(deviceId, device);
        latestStream.put(cid, deviceId);
        JsonObject reply = new JsonObject();
        reply.addProperty("move_id", deviceId);
        reply(conn, msg, reply);
        result.add("config", config(device));
        toAccount(account, notification);
    }

    private void streamForward(WebSocket conn, JsonObject msg, String cid) {
        String deviceId = latestStream.get(cid);
        if (deviceId == null) {
            error(conn, msg, "No stream set up");
            return;
        }
        String room = "room-" + (++counter);
        calls.put(room, new LinkedHashSet<>(List.of(deviceId)));
        JsonObject result = new JsonObject();
        result.addProperty("call_id", room);
        result.addProperty("moveId", deviceId);
        reply(conn, msg, result);
    }

    /**
     * A device's MoveDevice keys, without what the stand-in keeps for the device itself.
     */
    private static JsonObject config(JsonObject device) {
        JsonObject config = device.deepCopy();
        config.remove("signal");
        config.remove("files");
        return config;
    }

    private String url(String kind, String name, String extension) {
        return "http://" + getAddress().getHostString() + ":" + getPort() + "/" + kind + "/" + name + (extension.isEmpty() ? "" : "." + extension);
    }

    // Sending

    private static JsonObject notification(String operation, String type) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.add("message", new JsonObject());
        JsonObject notification = new JsonObject();
        notification.addProperty("version", "1.0");
        notification.addProperty("model", "notification");
        notification.addProperty("operation", operation);
        notification.add("notification", body);
        return notification;
    }

    private static JsonObject message(JsonObject notification) {
        return notification.getAsJsonObject("notification").getAsJsonObject("message");
    }

    private void reply(WebSocket conn, JsonObject msg, JsonObject result) {
        send(conn, echo(msg, result));
    }

    private void error(WebSocket conn, JsonObject msg, String error) {
        JsonObject reply = echo(msg, new JsonObject());
        reply.addProperty("error_message", error);
        send(conn, reply);
    }

    private static JsonObject echo(JsonObject msg, JsonObject result) {
        JsonObject reply = new JsonObject();
        for (String key : new String[]{"version", "model", "operation", "id", "fields"}) {
            if (msg.has(key)) {
                reply.add(key, msg.get(key));
            }
        }
        reply.add("result", result);
        return reply;
    }

    private void toOthers(String callId, String cid, JsonObject message) {
        for (String member : calls.getOrDefault(callId, Set.of())) {
            if (!member.equals(cid)) {
                deliver(member, message);
            }
        }
    }

    private void toAccount(String account, JsonObject message) {
        for (Registration registration : registrations.values()) {
            if (Objects.equals(registration.username, account)) {
                send(registration.conn, message);
            }
        }
    }

    /**
     * A device takes no call notifications; what it answers comes from relay.
     */
    private void deliver(String member, JsonObject message) {
        if (registrations.containsKey(member)) {
            send(registrations.get(member).conn, message);
        }
    }

    private void send(WebSocket conn, JsonObject message) {
        if (conn != null && conn.isOpen()) {
            System.out.println("out " + message);
            sent.add(message);
            conn.send(message.toString());
        }
    }

    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
