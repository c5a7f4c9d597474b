// Stand-in for the Xylink video SDK (device and cloud, not available here): the caption handed to
// NemoSDKListener.onAiCaption. The app reads nothing from it.
package com.ainemo.sdk.model;

public class AICaptionInfo {
}
