/*
 * Carries the raw per-participant data of a meeting as reported for a device: device and
 * participant identifiers, display name, and mute, connection and screen states. Each field has a
 * plain getter and setter with no conversion or checks, so values stay exactly as set and unset
 * ones stay null or 0. Only the connection state is an int; the mute and screen states are kept as
 * strings.
 */
package com.zennotec.conference.model.meet;

import java.io.Serializable;

/**
 * 会议与会者原始数据
 */
public class ParticipantMeta implements Serializable{

		//设备类型
		private String deviceType;

		//手机号
		private String deviceParticipantNumber;

		//姓名
		private String displayName;

		//设备参会与会者编号
		private String deviceExternalUserId;

		//设备与会者id
		private String deviceParticipantId;

		//设备id
		private String deviceId;

		//禁言状态
		private String muteStatus;

		//连接状态
		private int connectStatus;

		/**
		 * The field name starts with a capital while its accessors imply the property
		 * virtualNumber, so tools that map fields see VirtualNumber and tools that map getters see
		 * virtualNumber.
		 */
		private String VirtualNumber;

		/**
		 * Screen state as a string, separate from the int connection state; stays null until set.
		 */
		private String screenStatus;


		public String getDeviceType() {
			return deviceType;
		}

		public void setDeviceType(String deviceType) {
			this.deviceType = deviceType;
		}

		public String getDeviceParticipantNumber() {
			return deviceParticipantNumber;
		}

		public void setDeviceParticipantNumber(String deviceParticipantNumber) {
			this.deviceParticipantNumber = deviceParticipantNumber;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDeviceExternalUserId() {
			return deviceExternalUserId;
		}

		public void setDeviceExternalUserId(String deviceExternalUserId) {
			this.deviceExternalUserId = deviceExternalUserId;
		}

		public String getDeviceParticipantId() {
			return deviceParticipantId;
		}

		public void setDeviceParticipantId(String deviceParticipantId) {
			this.deviceParticipantId = deviceParticipantId;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public String getMuteStatus() {
			return muteStatus;
		}

		public void setMuteStatus(String muteStatus) {
			this.muteStatus = muteStatus;
		}

		public int getConnectStatus() {
			return connectStatus;
		}

		public void setConnectStatus(int connectStatus) {
			this.connectStatus = connectStatus;
		}

		public String getScreenStatus() {
			return screenStatus;
		}

		public void setScreenStatus(String screenStatus) {
			this.screenStatus = screenStatus;
		}

		public String getVirtualNumber() {
			return VirtualNumber;
		}

		/**
		 * Writes the capitalised field directly, since no local or parameter shares its name.
		 */
		public void setVirtualNumber(String virtualNumber) {
			VirtualNumber = virtualNumber;
		}

}
