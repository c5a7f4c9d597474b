// Stand-in for the Xylink video SDK (device and cloud, not available here): the answer to a login,
// handed to ConnectNemoCallback. The app reads nothing from it.
package com.ainemo.sdk.otf;

public class LoginResponseData {
}
