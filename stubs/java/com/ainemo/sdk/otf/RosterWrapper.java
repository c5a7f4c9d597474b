// Stand-in for the Xylink video SDK (device and cloud, not available here): the participant list
// handed to NemoSDKListener.onRosterChange. The app reads nothing from it.
package com.ainemo.sdk.otf;

public class RosterWrapper {
}
