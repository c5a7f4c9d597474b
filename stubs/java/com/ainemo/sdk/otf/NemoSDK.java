// Stand-in for the Xylink video SDK (device and cloud, not available here): a plain fake that lets
// the app's code run. Login and call succeed through the same callbacks the real one uses, hang-up
// ends the call with a disconnect, and the video-source list holds the others in the conference.
package com.ainemo.sdk.otf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Every answer is posted to the main looper, so it arrives after the calling method has returned.
 * Tests can steer it: {@link #failLogin}, {@link #failCall}, {@link #disconnect},
 * {@link #kickOut}, {@link #networkLevel} and {@link #pushMicData}.
 */
public class NemoSDK {

    /** Reason given with DISCONNECTED when the app hangs up itself. */
    public static final String HANGUP_REASON = "HANGUP";

    /** When not 0, every login answers onFailed(failLogin) instead of onSuccess. For tests. */
    public static volatile int failLogin = 0;

    /** When not 0, every call answers onCallFailed(failCall) instead of connecting. For tests. */
    public static volatile int failCall = 0;

    private static final NemoSDK instance = new NemoSDK();

    private volatile NemoSDKListener listener;
    private volatile AudioDataListener audioDataListener;
    private String displayName;
    private boolean inCall;
    private boolean micMuted;
    private boolean videoMuted;
    private boolean micDataEnabled;
    private int cameraId = 1;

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

    /**
     * Logs in under the display name; answers the callback on the main thread half a second later,
     * as a login over the network would.
     */
    public void loginExternalAccount(final String displayName, String externalUserId, final ConnectNemoCallback callback) {
        final int fail = failLogin;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
        }, 500);
    }

    public synchronized void logout() {
        displayName = null;
    }

    /**
     * Joins the conference: CONNECTING, then CONNECTED; the list of video sources follows half a
     * second later, as the streams arrive: the others in the conference, by the court stand-in's
     * roster of this number (at the app's setting app.server), without this device's own name.
     */
    public void makeCall(final String number, String password) {
        final int fail = failCall;
        if (fail != 0) {
            callFailed(fail);
            return;
        }
        toListener(l -> l.onCallStateChange(NemoSDKListener.CallState.CONNECTING, ""));
        post(new Runnable() {
            @Override
            public void run() {
                String name;
                synchronized (NemoSDK.this) {
                    inCall = true;
                    name = displayName;
                }
                NemoSDKListener l = listener;
                if (l != null) {
                    l.onCallStateChange(NemoSDKListener.CallState.CONNECTED, "");
                }
                sendVideoSources(number, name);
            }
        });
    }

    private void sendVideoSources(final String number, final String ownName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<VideoInfo> sources = new ArrayList<>();
                try {
                    URL url = new URL(ZennotecPropertiesUtils.getProperty("app.server")
                            + "/standin/xylink/roster?number=" + URLEncoder.encode(number, "UTF-8"));
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    try (InputStream in = c.getInputStream()) {
                        JSONArray names = JSON.parseObject(new String(readAll(in), "UTF-8")).getJSONArray("data");
                        for (int i = 0; names != null && i < names.size(); i++) {
                            if (!names.getString(i).equals(ownName)) {
                                sources.add(new VideoInfo(i + 1, names.getString(i), "remote-" + (i + 1), false, false, false));
                            }
                        }
                    }
                } catch (Exception e) {
                    // No roster: nobody else is seen in the conference.
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NemoSDKListener l = listener;
                        synchronized (NemoSDK.this) {
                            if (!inCall) {
                                return;
                            }
                        }
                        if (l != null) {
                            l.onVideoDataSourceChange(sources);
                        }
                    }
                }, 500);
            }
        }).start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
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
        toListener(l -> l.onCallStateChange(NemoSDKListener.CallState.DISCONNECTED, reason));
    }

    /** Makes the call fail (onCallFailed), as failCall asks. */
    private void callFailed(final int reason) {
        synchronized (this) {
            inCall = false;
        }
        toListener(l -> l.onCallFailed(reason));
    }

    /** Signs this device out because the account joined elsewhere (onKickOut). For tests. */
    public void kickOut(final int code, final int reason) {
        synchronized (this) {
            inCall = false;
            displayName = null;
        }
        toListener(l -> l.onKickOut(code, reason));
    }

    /** Reports the network quality, 1 being the worst (onNetworkIndicatorLevel). For tests. */
    public void networkLevel(final int level) {
        toListener(l -> l.onNetworkIndicatorLevel(level));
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

    /** No camera here: only remembers which one is in use. */
    public synchronized void switchCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    /** The camera in use: 1 the front one (the default), 0 the back one. */
    public synchronized int getCameraId() {
        return cameraId;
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

    /** Calls the listener on the main thread, when one is set by then. */
    private void toListener(final Consumer<NemoSDKListener> call) {
        post(new Runnable() {
            @Override
            public void run() {
                NemoSDKListener l = listener;
                if (l != null) {
                    call.accept(l);
                }
            }
        });
    }
}
