// Stand-in for the Xylink video SDK (device and cloud, not available here): the type NemoSDK.setLayoutBuilder
// takes; the app's SpeakerLayoutBuilder implements it. The app draws its own tiles
// (SimpleVideoView), so this stand-in asks nothing of the builder.
package com.ainemo.sdk.otf;

public interface LayoutBuilder {
}
