/*
 * Stand-in for the court platform (the app's server side, which can't be had): its speech
 * recognition WebSocket, following the protocol of basic/voice/VoiceWords.java. When the client's
 * start frame (the one with "appkey") arrives it answers {"code":2100,"msg":"success"}; each binary
 * audio chunk is "recognised" as a phrase made from the chunk itself (its number and byte count):
 * {"code":2300,"status_code":0,"text":"..."}. Nothing is really recognised.
 */
package standin.court;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class CourtVoice extends WebSocketServer {

    private final List<String> frames = new CopyOnWriteArrayList<>();
    private final List<String> phrases = new CopyOnWriteArrayList<>();

    CourtVoice(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** The phrase answered for a chunk: its number in this connection and its size. */
    static String phrase(int chunkNumber, int bytes) { return "第" + chunkNumber + "段语音，" + bytes + "字节"; }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new int[] {0, 0}); // {started, chunks}
        CourtServer.say("voice: connected " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        CourtServer.say("voice: closed " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        frames.add(message);
        int[] state = conn.getAttachment();
        JSONObject frame;
        try {
            frame = JSON.parseObject(message);
        } catch (RuntimeException e) {
            frame = null;
        }
        if (frame == null) {
            return;
        }
        if (frame.containsKey("appkey")) {
            state[0] = 1;
            JSONObject ready = new JSONObject(true);
            ready.put("code", 2100);
            ready.put("msg", "success");
            conn.send(ready.toJSONString());
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer audio) {
        int[] state = conn.getAttachment();
        int bytes = audio.remaining();
        state[1]++;
        String text = phrase(state[1], bytes);
        frames.add("<audio " + bytes + " bytes>");
        phrases.add(text);
        JSONObject result = new JSONObject(true);
        result.put("code", 2300);
        result.put("status_code", 0);
        result.put("text", text);
        conn.send(result.toJSONString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) { CourtServer.say("voice: error " + ex); }

    @Override
    public void onStart() {
    }

    List<String> frames() {
        return new ArrayList<>(frames);
    }

    List<String> phrases() {
        return new ArrayList<>(phrases);
    }
}
