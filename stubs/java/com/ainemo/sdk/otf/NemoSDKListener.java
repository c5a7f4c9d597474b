// Stand-in for the Xylink video SDK (device and cloud, not available here): the call events, delivered on
// the main thread. Conference implements every one of them.
package com.ainemo.sdk.otf;

import android.graphics.Bitmap;

import com.ainemo.sdk.model.AICaptionInfo;
import com.ainemo.sdk.model.AIParam;

import java.util.List;

public interface NemoSDKListener {

    enum CallState {
        CONNECTING,
        CONNECTED,
        /** Comes with a reason, e.g. "MEDIA_TIMEOUT", "CONFMGMT_KICKOUT" or "HANGUP". */
        DISCONNECTED
    }

    /** State of a shared screen; this stand-in never sends one. */
    enum ContentState {
    }

    /** State of a dual stream; this stand-in never sends one. */
    enum NemoDualState {
    }

    void onContentStateChanged(ContentState state);

    void onCallFailed(int reason);

    void onNewContentReceive(Bitmap bitmap);

    void onCallStateChange(CallState state, String reason);

    void onVideoDataSourceChange(List<VideoInfo> videoInfos);

    void onRosterChange(RosterWrapper roster);

    void onConfMgmtStateChanged(int operation, String state, boolean chairmanMode);

    void onRecordStatusNotification(int status, boolean isSelf, String operator);

    void onKickOut(int code, int reason);

    void onNetworkIndicatorLevel(int level);

    void onVideoStatusChange(int status);

    void onIMNotification(int code, String type, String values);

    void onCallReceive(String name, String number, int callIndex);

    void onDualStreamStateChange(int code, NemoDualState state, int reason, String message);

    void onAiFace(AIParam param, boolean isLocal);

    void onAiCaption(AICaptionInfo info);

    void onWhiteboardStateChanged(String state);
}
