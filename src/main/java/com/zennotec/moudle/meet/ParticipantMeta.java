/*
 * Records one participant device's connection state: device and participant ids and numbers,
 * device type, display name, mute and screen status, a virtual number and an external user id. It
 * has plain accessors and no checks.
 */
package com.zennotec.moudle.meet;

import java.io.Serializable;

/**
 * @Description: 参与人终端与参会码的绑定关系
 */
public class ParticipantMeta implements Serializable {

    /**
     * The connection status is an int that defaults to 0, while the mute and screen statuses are
     * strings that default to null.
     */
    public int connectStatus;
    public String deviceParticipantId;
    public String deviceId;
    public String deviceType;
    public String displayName;
    public String muteStatus;
    public String screenStatus;
    /**
     * The participant number is a separate field from deviceParticipantId, and setting one never
     * changes the other.
     */
    public String deviceParticipantNumber;
    /**
     * The field name is capitalised, and setVirtualNumber assigns it without "this.", which works
     * because the parameter name differs in case.
     */
    public String VirtualNumber;
    public String deviceExternalUserId;

    public int getConnectStatus() {
        return connectStatus;
    }

    public String getDeviceExternalUserId() {
        return deviceExternalUserId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceParticipantId() {
        return deviceParticipantId;
    }

    public String getDeviceParticipantNumber() {
        return deviceParticipantNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMuteStatus() {
        return muteStatus;
    }

    public String getScreenStatus() {
        return screenStatus;
    }

    public String getVirtualNumber() {
        return VirtualNumber;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    public void setDeviceExternalUserId(String deviceExternalUserId) {
        this.deviceExternalUserId = deviceExternalUserId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceParticipantId(String deviceParticipantId) {
        this.deviceParticipantId = deviceParticipantId;
    }

    public void setDeviceParticipantNumber(String deviceParticipantNumber) {
        this.deviceParticipantNumber = deviceParticipantNumber;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMuteStatus(String muteStatus) {
        this.muteStatus = muteStatus;
    }

    public void setScreenStatus(String screenStatus) {
        this.screenStatus = screenStatus;
    }

    public void setVirtualNumber(String virtualNumber) {
        VirtualNumber = virtualNumber;
    }
}
