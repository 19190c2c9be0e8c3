/*
 * Base callback class whose methods all have empty bodies, so a subclass overrides only the events
 * it cares about, and every other call does nothing.
 */
package com.cybera.move;

import java.util.List;
import java.util.Map;

import org.webrtc.VideoTrack;

public class MoveListener {
    public void onConfigReceived(MoveDevice moveDevice, String id) {
    }

    public void onForwardResponse(String id, String moveId) {
    }

    public void onSetupResponse(String id) {
    }

    /**
     * Remote track callbacks carry both an id and a CID, while the local track callbacks take the
     * track alone.
     */
    public void onAddRemoteTrack(String id, String CID, VideoTrack track) {
    }

    public void onRemoveRemoteTrack(String id, String CID, VideoTrack track) {
    }

    public void onAddLocalTrack(VideoTrack track) {
    }

    public void onRemoveLocalTrack(VideoTrack track) {
    }

    /**
     * Receives Models.Event records with a page number; Models.Event and its fields are public, so
     * overrides outside the package can read them.
     */
    public void retrieveEventHistory(List<Models.Event> lastEvents, int page) {
    }

    public void onVideo() {
    }

    public void onReady() {
    }

    /**
     * Takes a raw Map, so an override must cast its keys and values itself.
     */
    public void notificationReceived(Map message) {
    }

    public void onMoveMessage(String id, String CID, String message) {
    }

    public void SpotLightOn(String id) {

    }

    public void SpotLightOff(String id) {
    }

    public void PlaySirenEvent(String id) {
    }

    public void StopPlaySirenEvent(String id) {
    }

    public void RecordVideoEvent(String snapshotUrl, String videoUrl, String id) {
    }

    public void StopRecordVideoEvent(String id) {
    }

    public void SnapShotEvent(String url, String id) {
    }

    public void Garage1DoorEvent(String id) {
    }

    public void Garage2DoorEvent(String id) {
    }

    public void onHangup(String id) {
    }

    public void onHangupPeer(String id, int peer) {
    }

    public void onMonitorPeer(String id, int peer) {
    }

    public void onCallId(String id, String peer) {
    }

    public void onConfigChange(Map<String, Object> config, String id) {
    }
    public void onPromptForAnswerCall(String id, String CID) {
    }

    public void deviceThumbnailURLReceived(String url, String moveId) {
    }

    /**
     * A separate overload, not a default for the two-argument form: overriding one does not
     * receive calls made to the other.
     */
    public void deviceThumbnailURLReceived(String url, String moveId, int channel) {
    }

    public void cameraThumbnailURLReceived(String url, String moveId) {
    }
    public void addDevice(MoveDevice device, String moveId) {
    }

    public void addDeviceFail(String moveId, String error) {
    }

    /**
     * isMuted, like isFrozen below, is a boxed Boolean, so unboxing it without a null check can
     * throw.
     */
    public void audioMuted(Boolean isMuted, String moveId, String source) {
    }

    public void videoFrozen(Boolean isFrozen, String moveId, String source) {
    }
    public void onSdCardInfo(Map<String, Object> info, String id) {

    }

    public void onSdCardFormat(String success, String id) {

    }

    public void onSdCardDeleteFile(String success, String id) {

    }

    public void onSignalInfo(Map<String, Object> info, String id) {

    }
}
