/*
 * Maps the JSON messages of a protocol, in which each message names a "model" and an "operation",
 * onto Gson-bound classes, and holds the Gson setup used to read and write them. Outgoing messages
 * are built through MoveMessage subclasses whose constructors fix model and operation, then turned
 * into text by toJson. Incoming text goes through jsonToObject, which reads "model" with org.json
 * first and then binds the whole string to the matching subclass with the shared gson field. Both
 * paths use the same adapters: empty lists are left out on write, and List<String> or List<Sender>
 * fields accept either a single value or an array on read.
 */
package com.cybera.move;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Models {

    /**
     * Body of an incoming message as carried inside a Notification; "to" is a List<Sender>, so
     * SenderClassTypeAdapter lets the JSON give one sender object or an array of them.
     */
    static class Message {
        String call_id;
        int count;
        Sender from;
        /**
         * "class" is a Java keyword, so the JSON key is bound to this field by annotation;
         * MoveFields does the same.
         */
        @SerializedName("class")
        String messageClass;
        String name;
        String operation;
        String priority;
        List<Sender> to;
        String value;
        MoveData data;
    }

    /**
     * Gson builds this with its implicit no-argument constructor, so the list fields start empty
     * and stay so when a reply lacks those keys, while an explicit JSON null still sets them to
     * null.
     */
    static class Result {
        String id;
        MoveDevice config;
        String screen_id;
        List<MoveService> services = new ArrayList<>();
        String status;
        String device_id;
        String move_id;
        String error;
        String moveId;
        List<MoveDevice> device = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        String snapshot_download_url;
        String record_download_url;
        Event event;
        String account;
        String username;
        int count;
        String account_id;
        int msgCounter;
        String video;
        String payload;
        /**
         * Untyped values read by Gson become maps, lists, strings, booleans or Doubles, so a
         * number such as 3 arrives here as 3.0.
         */
        Map<String, Object> data;
        String call_id;
        /**
         * Bound through StringClassTypeAdapter: "CID":"a1" and "CID":["a1"] both give a
         * one-element list.
         */
        List<String> CID;
        Sender from;
        IceCandidate [] ICE_Candidate;
    }

    /**
     * Connection statistics and payload carried in fields.data or in a message's own data member;
     * each statistic is kept as the string that was sent.
     */
    static class MoveData {
        int msgCounter;
        String video;
        String payload;
        int label;
        Map<String, Object> info;
        String connRtt;
        String id;
        String local_networkType;
        String local_transport;
        String local_candidateType;
        String local_portNumber;
        String local_ipaddress;
        String jitter;
        String audioBytesReceived;
        String videoBytesReceived;
        String videoRecvFps;
        String remote_transport;
        String remote_candidateType;
        String remote_portNumber;
        String remote_ipaddress;

        @Override
        public String toString() {
            // Null members print as the word "null", so the line shows which statistics the sender
            // left out.
            return "remote_ipaddress:" + remote_ipaddress + " remote_transport:" + remote_transport +
                    " local_portNumber:" + local_portNumber +
                    " audioBytesReceived:" + audioBytesReceived +
                    " remote_candidateType:" + remote_candidateType +
                    " remote_portNumber:" + remote_portNumber +
                    " local_candidateType:" + local_candidateType +
                    " videoRecvFps:" + videoRecvFps +
                    " local_ipaddress:" + local_ipaddress +
                    " local_networkType:" + local_networkType +
                    " jitter:" + jitter +
                    " connRtt:" + connRtt +
                    " local_transport:" + local_transport +
                    " videoBytesReceived" + videoBytesReceived;

        }


    }

    static class MoveMessage {
        String id;
        String model;
        String operation = null;
        String error_message;
        /**
         * version and fields get these defaults only when a constructor runs; the subclasses below
         * have no no-argument constructor, so Gson allocates them without running one, and then
         * model, version and fields come from the JSON alone and may be null.
         */
        String version = "1.0";
        MoveFields fields = new MoveFields();
        Result result;

        public MoveMessage() {

        }

        /**
         * A new Gson is built on each call with the same adapters as the gson field; toJson(this)
         * uses the runtime class, so subclass members such as notification, target or data are
         * written, and each field is written by its runtime type, so a CallFields or StreamFields
         * held in fields has its extra members included. Null members, such as an unset operation,
         * are omitted because null serialization is not enabled.
         */
        public String toJson() {
            Gson gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(List.class, new CollectionAdapter())
                    .registerTypeAdapter(StringClassListType, new StringClassTypeAdapter())
                    .registerTypeAdapter(SenderClassListType, new SenderClassTypeAdapter())
                    .create();
            return gson.toJson(this);
        }
    }

    static class MoveFields {
        @SerializedName("class")
        String messageClass;
        String priority;
        Sender from;
        Sender to;
        String username;
        String device_id;
        String device_type;
        List<MoveService> services = new ArrayList<>();
        /**
         * An int, so it is always written, as 0 when unset, while channel below is an Integer and
         * is dropped when null.
         */
        int page;
        MoveData data;
        String call_id;
        String room;
        String sender;
        String listener;
        String expected_results;
        String account;
        String owner;
        Integer channel;
    }

    static class Notification {
        String type;
        Message message;
        Event event;
        String snapshot_download_url;
        String record_download_url;
    }

    public static class Event {
        public String id;
        public String parent;
        public String created;
        public String updated;
        public String type;
        public String description;
        public String media_record_url;
        public String media_thumbnail_url;
        public String media_key_1;
        public String account;
        public String username;
    }


    static class Sender {
        String id;
        String phone_number;
        String CID;
        String call_id;
        String device_id;
        String contact_id;
        String location;
        String name;
        String camera_id;
    }

    static class CameraMessage extends MoveMessage {

        Notification notification;
        Target target;
        public CameraMessage(String operation) {
            super();
            this.model = "Camera";
            this.operation = operation;
            this.notification = new Notification();
        }
    }

    static class NotificationMessage extends MoveMessage {

        Notification notification;
        Target target;
        public NotificationMessage(String operation) {
            super();
            this.model = "notification";
            this.operation = operation;
            this.notification = new Notification();
        }
    }

    static class EventNotificationMessage extends MoveMessage {

        Notification notification;
        Target target;
        /**
         * Unlike CameraMessage and NotificationMessage, this constructor creates no Notification,
         * so notification stays null until a caller or the JSON sets it.
         */
        public EventNotificationMessage(String operation) {
            super();
            this.model = "notification";
            this.operation = operation;
        }
    }

    static class IceCandidates {
        IceCandidate [] iceServers;
    }

    static class IceCandidate {
        String address;
        String password;
        String server;
        String username;
    }


    static class Target {
        String client_id;
    }

    static class Endpoint {
        String to_id;
        String to_id_type;
    }

    static class CallFields extends MoveFields {
        List<Endpoint> endpoints = new ArrayList<>();
        String name;
        String call_type;
        String value;
    }

    static class CallMessage extends MoveMessage {
        CallMessage(String operation) {
            super();
            this.model = "call";
            this.operation = operation;
            // Swaps in CallFields so endpoints, call_type, name and value can be set through a
            // cast of fields and are written by toJson.
            this.fields = new CallFields();
        }
    }

    static class StreamMessage extends MoveMessage {
        public StreamMessage(String operation) {
            super();
            this.model = "stream";
            this.operation = operation;
            this.fields = new StreamFields();
        }

        /**
         * Declared on the message itself, so it is written at top level as "data", beside fields
         * rather than inside it.
         */
        MoveData data;

    }

    static class StreamFields extends MoveFields {
        String rtsp;
    }

    static class RegistrationMessage extends MoveMessage {
        public RegistrationMessage(String operation) {
            super();
            this.model = "registration";
            this.operation = operation;
        }
        MoveData data;

    }


    static class TextMessage extends MoveMessage {
        public TextMessage(String operation) {
            super();
            this.model = "message";
            this.operation = operation;
        }
        MoveData data;

    }

    static class AccountMessage extends MoveMessage {
        public AccountMessage(String operation) {
            super();
            this.model = "account";
            this.operation = operation;
        }
    }

    /**
     * Returns null when the text is not valid JSON or has no "model"; Gson errors in the
     * non-notification branches are not caught and reach the caller.
     */
    public MoveMessage jsonToObject(String json) {
        JSONObject jo;
        String model;
        try {
            jo = new JSONObject(json);
            model = jo.getString("model");
        } catch (Exception e) {
            Log.e("MOVECLIENT-MODEL", "Error parsing message: " + e.getMessage());
            return null;
        }
        MoveMessage msg;
        // Matched exactly, case included; any value not listed takes the default branch.
        switch (model) {
            case "registration":
                msg = gson.fromJson(json, RegistrationMessage.class);
                break;
            case "account":
                msg = gson.fromJson(json, AccountMessage.class);
                break;
            case "call":
                msg = gson.fromJson(json, CallMessage.class);
                break;
            case "notification":
                try {
                    String operation = jo.getString("operation");
                    // Only an operation equal to "event", ignoring case, selects
                    // EventNotificationMessage: "Event" does, "events" does not.
                    if ( operation.equalsIgnoreCase("event") ) {
                        msg = gson.fromJson(json, EventNotificationMessage.class);
                    } else {
                        msg = gson.fromJson(json, NotificationMessage.class);
                    }
                } catch (JSONException je) {
                    // A missing "operation" throws JSONException and falls back to the plain
                    // notification type.
                    msg = gson.fromJson(json, NotificationMessage.class);
                } catch (Exception e2) {
                    // Any other failure, such as Gson rejecting the text, yields null for this
                    // model only.
                    msg = null;
                    Log.d("MOVECLIENT-MODEL", "Exception when handling event", e2);
                }
                break;
            case "camera":
                msg = gson.fromJson(json, CameraMessage.class);
                break;
            case "stream":
                msg = gson.fromJson(json, StreamMessage.class);
                break;
            default:
                // An unrecognised model gives an empty MoveMessage rather than null, so a null
                // result still means unreadable input.
                msg = new MoveMessage();
                break;
        }
        return msg;
    }

    /**
     * Used by jsonToObject; the static type tokens it refers to are set when the class loads,
     * before this instance field is built.
     */
    final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(List.class, new CollectionAdapter())
            .registerTypeAdapter(StringClassListType, new Models.StringClassTypeAdapter())
            .registerTypeAdapter(SenderClassListType, new Models.SenderClassTypeAdapter())
            .create();

    /**
     * Lets a List<String> field take a bare value as well as an array.
     */
    private static class StringClassTypeAdapter implements JsonDeserializer<List<String>> {

        public List<String> deserialize(final JsonElement json, final Type typeOfT,
                                        final JsonDeserializationContext context) {
            List<String> finalList = new ArrayList<>();
            // Each array element goes back through the context, so it is read with Gson's normal
            // String handling.
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    finalList.add(context.deserialize(e, String.class));
                }
            } else if (json.isJsonPrimitive()) {
                // A single number or boolean is kept as its text; for example, 42 becomes "42".
                finalList.add(json.getAsString());
            } else {
                // A JSON object here makes reading the whole message fail with this exception.
                throw new RuntimeException("Unexpected JSON type: " + json.getClass());
            }
            return finalList;
        }
    }

    /**
     * Same scheme for List<Sender>: an array is read element by element, a lone object becomes a
     * one-element list, and a bare string or number fails.
     */
    private static class SenderClassTypeAdapter implements JsonDeserializer<List<Sender>> {

        public List<Sender> deserialize(final JsonElement json, final Type typeOfT,
                                        final JsonDeserializationContext context) {
            List<Sender> finalList = new ArrayList<>();
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    finalList.add(context.deserialize(e, Sender.class));
                }
            } else if (json.isJsonObject()) {
                finalList.add(context.deserialize(json, Sender.class));
            } else {
                throw new RuntimeException("Unexpected JSON type: " + json.getClass());
            }
            return finalList;
        }
    }

    /**
     * TypeToken keeps the element type, so these adapters are matched only for fields declared
     * exactly as List<Sender> or List<String>.
     */
    static Type SenderClassListType =
            new TypeToken<List<Sender>>() {}.getType();
    static Type StringClassListType =
            new TypeToken<List<String>>() {}.getType();

    /**
     * Registered for the whole List hierarchy, so it handles every list written by these Gson
     * instances.
     */
    static class CollectionAdapter implements JsonSerializer<List<?>> {
        public JsonElement serialize(final List<?> src, final Type typeOfSrc, final JsonSerializationContext context) {
            // Returning null makes Gson drop the key, since nulls are not written by default; for
            // example, services with no entries is absent from the output rather than written as
            // [].
            if ( src == null || src.isEmpty() ) {
                return null;
            }
            final JsonArray array = new JsonArray();
            for (final Object child : src) {
                // Each element goes through the context, so it uses its own registered adapters,
                // Sender objects included.
                final JsonElement element = context.serialize(child);
                array.add(element);
            }
            return array;
        }
    }
}
