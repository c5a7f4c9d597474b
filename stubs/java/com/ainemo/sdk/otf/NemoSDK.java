// Stand-in for the Xylink video SDK (device and cloud, not available here): a plain fake that lets
// the app's code run. Login and call succeed through the same callbacks the real one uses, hang-up
// ends the call with a disconnect, and the video-source list holds the caller.
package com.ainemo.sdk.otf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Every answer is posted to the main looper, so it arrives after the calling method has returned.
 * Tests can steer it: {@link #failLogin}, {@link #disconnect}, {@link #callFailed},
 * {@link #kickOut}, {@link #networkLevel} and {@link #pushMicData}.
 */
public class NemoSDK {

    /** Reason given with DISCONNECTED when the app hangs up itself. */
    public static final String HANGUP_REASON = "HANGUP";

    /** When not 0, every login answers onFailed(failLogin) instead of onSuccess. For tests. */
    public static volatile int failLogin = 0;

    private static final NemoSDK instance = new NemoSDK();

    private volatile NemoSDKListener listener;
    private volatile AudioDataListener audioDataListener;
    private String displayName;
    private boolean inCall;
    private boolean micMuted;
    private boolean videoMuted;
    private boolean micDataEnabled;

    private NemoSDK() {
    }

    public static NemoSDK getInstance() {
        return instance;
    }

    /** Nothing to set up without a device or cloud. */
    public void init(Context context, Settings settings) {
    }

    public void setNemoSDKListener(NemoSDKListener l) {
        listener = l;
    }

    public void setAudioDataListener(AudioDataListener l) {
        audioDataListener = l;
    }

    /** Logs in under the display name; answers the callback on the main thread. */
    public void loginExternalAccount(final String displayName, String externalUserId, final ConnectNemoCallback callback) {
        final int fail = failLogin;
        post(new Runnable() {
            @Override
            public void run() {
                if (fail != 0) {
                    callback.onFailed(fail);
                } else {
                    synchronized (NemoSDK.this) {
                        NemoSDK.this.displayName = displayName;
                    }
                    callback.onSuccess(new LoginResponseData(), false);
                }
            }
        });
    }

    public synchronized void logout() {
        displayName = null;
    }

    /** Joins the conference: CONNECTING, then CONNECTED and the list of video sources. */
    public void makeCall(String number, String password) {
        post(new Runnable() {
            @Override
            public void run() {
                NemoSDKListener l = listener;
                if (l != null) {
                    l.onCallStateChange(NemoSDKListener.CallState.CONNECTING, "");
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                String name;
                boolean audio;
                boolean video;
                synchronized (NemoSDK.this) {
                    inCall = true;
                    name = displayName;
                    audio = micMuted;
                    video = videoMuted;
                }
                NemoSDKListener l = listener;
                if (l != null) {
                    l.onCallStateChange(NemoSDKListener.CallState.CONNECTED, "");
                    l.onVideoDataSourceChange(Collections.singletonList(
                            new VideoInfo(1, name, getLocalVideoStreamID(), audio, video, false)));
                }
            }
        });
    }

    /** Ends the call; always answers DISCONNECTED with the reason "HANGUP". */
    public void hangup() {
        disconnect(HANGUP_REASON);
    }

    /** Ends the call from the far side with the given reason, e.g. "MEDIA_TIMEOUT" or "CONFMGMT_KICKOUT". */
    public void disconnect(final String reason) {
        synchronized (this) {
            inCall = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                NemoSDKListener l = listener;
                if (l != null) {
                    l.onCallStateChange(NemoSDKListener.CallState.DISCONNECTED, reason);
                }
            }
        });
    }

    /** Makes the call fail (onCallFailed). For tests. */
    public void callFailed(final int reason) {
        synchronized (this) {
            inCall = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                NemoSDKListener l = listener;
                if (l != null) {
                    l.onCallFailed(reason);
                }
            }
        });
    }

    /** Signs this device out because the account joined elsewhere (onKickOut). For tests. */
    public void kickOut(final int code, final int reason) {
        synchronized (this) {
            inCall = false;
            displayName = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                NemoSDKListener l = listener;
                if (l != null) {
                    l.onKickOut(code, reason);
                }
            }
        });
    }

    /** Reports the network quality, 1 being the worst (onNetworkIndicatorLevel). For tests. */
    public void networkLevel(final int level) {
        post(new Runnable() {
            @Override
            public void run() {
                NemoSDKListener l = listener;
                if (l != null) {
                    l.onNetworkIndicatorLevel(level);
                }
            }
        });
    }

    /**
     * Hands PCM to the audio listener as the microphone would, when the tap is on, a call is up and
     * the mic is not muted. Returns whether it was delivered. For tests.
     */
    public boolean pushMicData(byte[] pcm) {
        AudioDataListener l = audioDataListener;
        synchronized (this) {
            if (l == null || !micDataEnabled || !inCall || micMuted) {
                return false;
            }
        }
        l.onMicDataByAEReady(pcm, 0, pcm.length, 16000, 1, 16);
        return true;
    }

    /** Stops everything without callbacks. */
    public synchronized void shutdown() {
        inCall = false;
        displayName = null;
        listener = null;
        audioDataListener = null;
    }

    /** Mutes (true) or unmutes (false) the microphone. */
    public synchronized void enableMic(boolean mute, boolean force) {
        micMuted = mute;
    }

    public synchronized boolean isMicMuted() {
        return micMuted;
    }

    /** Stops (true) or restarts (false) sending the camera picture. */
    public synchronized void setVideoMute(boolean mute) {
        videoMuted = mute;
    }

    /** No camera here: nothing to switch. */
    public void switchCamera(int cameraId) {
    }

    /** No camera here: nothing to rotate. */
    public void setPortraitLandscape(boolean portraitLandscape) {
    }

    /** Turns the tap that feeds the AudioDataListener on or off. */
    public synchronized void setMicDataByAEReadyEnabled(boolean enabled) {
        micDataEnabled = enabled;
    }

    /** The app draws its own tiles; the stand-in has no layout to build. */
    public void setLayoutBuilder(LayoutBuilder builder) {
    }

    /** The source id of this device's own camera picture. */
    public String getLocalVideoStreamID() {
        return "local";
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
