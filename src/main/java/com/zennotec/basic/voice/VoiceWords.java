/*
 * Streams microphone audio to a speech recognition server over a WebSocket and passes the
 * recognised text to a static VoiceListener. transform creates or reuses the single static client.
 * On open, the client sends a begin header and a setup JSON, then registers itself as NemoSDK's
 * audio listener, after which each audio chunk is sent as a VOICE_DATA header followed by the raw
 * bytes. onMessage routes server replies by their code, and stopRecording sends an end header and
 * a stop JSON before closing. Every close also unregisters the audio listener and notifies the
 * VoiceListener.
 */
package com.zennotec.basic.voice;

import com.ainemo.sdk.otf.AudioDataListener;
import com.ainemo.sdk.otf.NemoSDK;
import com.alibaba.fastjson.JSONObject;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;
import com.zennotec.basic.log.LogUtils;

import java.net.URI;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class VoiceWords extends WebSocketClient implements AudioDataListener {
    /**
     * The single live client; callbacks always send through it rather than through this.
     */
    private static VoiceWords mVoiceWords;
    /**
     * Shared by every client and may be null; each use checks for that.
     */
    private static VoiceListener listener;

    private static String TAG = VoiceWords.class.getSimpleName();
    /**
     * Server URI, read from properties once when the class loads.
     */
    private static final String APP_VOICE = ZennotecPropertiesUtils.getProperty("app.voice");

    /**
     * Values sent as "headtype": begin precedes the setup JSON, voice data precedes each audio
     * chunk, and end precedes the stop JSON.
     */
    private static final int DISTINGUISH_BEGIN = 1100;
    private static final int DISTINGUISH_END = 1200;
    private static final int VOICE_DATA = 1300;
    private static final int ASRMODE = 10;

    /**
     * Static and replaced by each constructor, so every header and setup message carries the model
     * of the newest client as "author".
     */
    public static VoiceAiModel voiceModel;

    /**
     * Sample rate announced to the server in the setup JSON, together with mono, 16-bit audio.
     */
    int sampleRateInHz = 16000;

    public VoiceWords(URI serverURI) {
        super(serverURI);
        this.voiceModel = new VoiceAiModel();
    }

    // 转换语音
    public synchronized static void transform() {
        if (mVoiceWords == null) {
            try {
                LogUtils.getInstance().write("websocket被实例化");
                mVoiceWords = new VoiceWords(new URI(APP_VOICE));
                mVoiceWords.connect();
            } catch (Exception e) {
                if (listener != null)
                    listener.disConnect();

                LogUtils.getInstance().write(TAG, "语音识别websocket启动异常");
                LogUtils.getInstance().recordErr(e);
            }
        } else {
            WebSocket.READYSTATE readyState = mVoiceWords.getReadyState();

            LogUtils.getInstance().write("webSocket状态:" + readyState);

            if (readyState.equals(WebSocket.READYSTATE.NOT_YET_CONNECTED)) {
                try {
                    mVoiceWords.connect();
                } catch (Exception e) {
                    if (listener != null)
                        listener.disConnect();

                    LogUtils.getInstance().write(TAG, "语音识别websocket连接异常");
                }

            } else if (readyState.equals(WebSocket.READYSTATE.CLOSED) || readyState.equals(WebSocket.READYSTATE.CLOSING)) {
                try {
                    mVoiceWords.closeBlocking();
                    LogUtils.getInstance().write("websocket被实例化");
                    mVoiceWords = new VoiceWords(new URI(APP_VOICE));
                    mVoiceWords.connect();
                } catch (Exception e) {
                    if (listener != null)
                        listener.disConnect();

                    LogUtils.getInstance().write(TAG, "语音识别websocket启动异常");
                    LogUtils.getInstance().recordErr(e);
                }
            } else if (readyState.equals(WebSocket.READYSTATE.CONNECTING)) {
                LogUtils.getInstance().write(TAG, "语音识别已启动，不再重复开启");
            }
        }
    }

    // 结束语音转换
    public static void stopRecording() {
        if (mVoiceWords != null) {
            if (mVoiceWords.getReadyState() == WebSocket.READYSTATE.OPEN) {
                mVoiceWords.send(generateHeader(DISTINGUISH_END));

                JSONObject distinguishEndObject = new JSONObject();

                distinguishEndObject.put("stop", 0);
                distinguishEndObject.put("author", voiceModel);

                mVoiceWords.send(distinguishEndObject.toString());

                LogUtils.getInstance().write(TAG, "语音识别手动断开");
                NemoSDK.getInstance().setAudioDataListener(null);
            }

            mVoiceWords.close();
        }
    }

    /**
     * Example: generateHeader(1300) gives {"headtype":1300,"author":voiceModel serialised as
     * JSON}.
     */
    private static String generateHeader(int headtype) {
        JSONObject headerJson = new JSONObject();
        headerJson.put("headtype", headtype);
        headerJson.put("author", voiceModel);
        return headerJson.toString();
    }

    public static void setListener(VoiceListener voiceListener) {
        listener = voiceListener;
    }

    private String generateDistinguishBeginData() {
        JSONObject dataJson = new JSONObject();

        dataJson.put("author", voiceModel);
        dataJson.put("appkey", "YOUR_APP_KEY");
        dataJson.put("asrmode", ASRMODE);
        dataJson.put("samplerate", sampleRateInHz);
        dataJson.put("channels", 1);
        dataJson.put("bit", 16);

        return dataJson.toString();
    }

    /**
     * The begin header and setup are sent before the audio listener is registered, so no audio
     * reaches the server ahead of the setup.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LogUtils.getInstance().write(TAG, "语音服务打开成功");
        mVoiceWords.send(generateHeader(DISTINGUISH_BEGIN));
        mVoiceWords.send(generateDistinguishBeginData());
        NemoSDK.getInstance().setAudioDataListener(this);
    }

    /**
     * Code 2100 with msg "success" only logs. A reply with no code closes the socket. Code 2300
     * with status_code 0 passes text to the listener, or closes the socket if there is no text or
     * no listener; 2300 with any other status_code is ignored. Any other code closes the socket.
     */
    @Override
    public void onMessage(String message) {
        JSONObject messageJson = JSONObject.parseObject(message);
        if (messageJson.containsKey("code") && messageJson.getIntValue("code") == 2100) {
            if (messageJson.containsKey("msg") && messageJson.getString("msg").equals("success")) {
                LogUtils.getInstance().write(TAG, "服务正常，准备识别");
                LogUtils.getInstance().write(TAG, "语音识别中...");
            }
        } else if (!messageJson.containsKey("code")) {
            mVoiceWords.close();
            LogUtils.getInstance().write(TAG, "语音识别异常:" + message);
        } else if (messageJson.getIntValue("code") == 2300) {
            if (messageJson.containsKey("status_code") && messageJson.getIntValue("status_code") == 0) {
                if (messageJson.containsKey("text") && listener != null)
                    listener.words(messageJson.getString("text"));
                else
                    mVoiceWords.close();
            }
        } else {
            mVoiceWords.close();
            LogUtils.getInstance().write(TAG, "语音识别异常:" + message);
        }
    }

    /**
     * Runs for every close, including those from stopRecording and onMessage, so the listener's
     * disConnect follows each of them.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogUtils.getInstance().write(TAG, "语音识别关闭：" + reason);

        NemoSDK.getInstance().setAudioDataListener(null);

        if (listener != null)
            listener.disConnect();
    }

    /**
     * Only stops audio delivery; it does not notify the listener.
     */
    @Override
    public void onError(Exception ex) {
        LogUtils.getInstance().write(TAG, "语音识别异常");
        LogUtils.getInstance().recordErr(ex);

        NemoSDK.getInstance().setAudioDataListener(null);
    }

    /**
     * Each chunk goes out as two frames, a VOICE_DATA header followed by the whole data array;
     * chunks that arrive while the socket is not open are dropped.
     */
    @Override
    public void onMicDataByAEReady(byte[] data, int offset, int length, int sampleRate, int channels, int bits) {
        if (mVoiceWords != null) {
            if (mVoiceWords.getReadyState() == WebSocket.READYSTATE.OPEN) {
                mVoiceWords.send(generateHeader(VOICE_DATA));
                mVoiceWords.send(data);
            }
        }
    }
}
