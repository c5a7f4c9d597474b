// Stand-in for the Xylink video SDK (device and cloud, not available here): the face-recognition
// result handed to NemoSDKListener.onAiFace. The app reads nothing from it.
package com.ainemo.sdk.model;

public class AIParam {
}
