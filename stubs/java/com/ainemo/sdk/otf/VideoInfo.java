// Stand-in for the Xylink video SDK (device and cloud, not available here): one video source of the call,
// listed through NemoSDKListener.onVideoDataSourceChange.
package com.ainemo.sdk.otf;

public class VideoInfo {

    private final int participantId;
    private final String remoteName;
    private final String dataSourceID;
    private final boolean audioMute;
    private final boolean videoMute;
    private final boolean content;

    public VideoInfo(int participantId, String remoteName, String dataSourceID,
                     boolean audioMute, boolean videoMute, boolean content) {
        this.participantId = participantId;
        this.remoteName = remoteName;
        this.dataSourceID = dataSourceID;
        this.audioMute = audioMute;
        this.videoMute = videoMute;
        this.content = content;
    }

    public int getParticipantId() {
        return participantId;
    }

    /** The participant's display name. */
    public String getRemoteName() {
        return remoteName;
    }

    public String getDataSourceID() {
        return dataSourceID;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    public boolean isVideoMute() {
        return videoMute;
    }

    /** True for a shared screen rather than a camera. */
    public boolean isContent() {
        return content;
    }
}
