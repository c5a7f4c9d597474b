// Stand-in for the Xylink video SDK (device and cloud, not available here): the answer to
// NemoSDK.loginExternalAccount.
package com.ainemo.sdk.otf;

public interface ConnectNemoCallback {
    void onFailed(int errorCode);

    void onSuccess(LoginResponseData data, boolean isDetectingNetworkTopology);

    void onNetworkTopologyDetectionFinished(LoginResponseData data);
}
