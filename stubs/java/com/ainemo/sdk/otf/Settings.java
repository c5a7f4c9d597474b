// Stand-in for the Xylink video SDK (device and cloud, not available here): what NemoSDK.init
// takes. The stand-in connects nowhere, so it only keeps the values.
package com.ainemo.sdk.otf;

public class Settings {

    private final String extId;
    private final String privateCloudAddress;
    private int defaultCameraId;

    /** For the public cloud. */
    public Settings(String extId) {
        this(extId, null);
    }

    /** For a private cloud at the given host. */
    public Settings(String extId, String privateCloudAddress) {
        this.extId = extId;
        this.privateCloudAddress = privateCloudAddress;
    }

    public void setDefaultCameraId(int cameraId) {
        defaultCameraId = cameraId;
    }
}
