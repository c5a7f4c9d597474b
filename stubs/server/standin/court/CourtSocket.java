/*
 * Stand-in for the court platform (the app's server side, which can't be had): its socket.io
 * message server, on netty-socketio. Clients connect with ?user=<plain account>; each "message"
 * they emit (a JSON string {"toAccounts":[...],"content":{"type","data"}}) is acknowledged with
 * {"status":"OK"}, remembered, and relayed as event "message" to every connected client. The court
 * side's own messages go out through send().
 */
package standin.court;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

final class CourtSocket {

    static final String EVENT = "message";

    private final SocketIOServer server;
    private final int port;
    /** Session id to the account named in the connection's "user" parameter. */
    private final Map<java.util.UUID, String> users = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /** The status put in each acknowledgement; null sends none (the client then keeps resending). */
    private volatile String ackStatus = "OK";

    CourtSocket(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            String user = client.getHandshakeData().getSingleUrlParam("user");
            users.put(client.getSessionId(), user == null ? "" : user);
            CourtServer.say("socket.io connected: " + user);
        });
        server.addDisconnectListener(client -> {
            String user = users.remove(client.getSessionId());
            CourtServer.say("socket.io disconnected: " + user);
        });
        server.addEventListener(EVENT, Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                String text = data instanceof String ? (String) data : JSON.toJSONString(data);
                received.add(text);
                CourtServer.say("socket.io message from " + users.get(client.getSessionId()) + ": " + text);
                String status = ackStatus;
                if (status != null && ack.isAckRequested()) {
                    JSONObject reply = new JSONObject();
                    reply.put("status", status);
                    ack.sendAckData(reply.toJSONString());
                }
                broadcast(text);
            }
        });
    }

    int port() {
        return port;
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop();
    }

    void setAckStatus(String status) {
        ackStatus = status;
    }

    /** Sends the envelope {"toAccounts","msgRandom","msgId","content":{"type","data"}}; returns it. */
    String send(Collection<String> toAccounts, String type, Map<String, Object> data) {
        JSONObject content = new JSONObject(true);
        content.put("type", type);
        content.put("data", data == null ? new JSONObject() : data);
        JSONObject envelope = new JSONObject(true);
        envelope.put("toAccounts", new ArrayList<>(toAccounts));
        envelope.put("msgRandom", ThreadLocalRandom.current().nextInt(100000000, 1000000000));
        envelope.put("msgId", UUID.randomUUID().toString());
        envelope.put("content", content);
        String text = envelope.toJSONString();
        CourtServer.say("socket.io court message: " + text);
        broadcast(text);
        return text;
    }

    private void broadcast(String text) {
        sent.add(text);
        server.getBroadcastOperations().sendEvent(EVENT, text);
    }

    List<String> received() {
        return new ArrayList<>(received);
    }

    List<String> sent() {
        return new ArrayList<>(sent);
    }

    List<String> connectedUsers() {
        return new ArrayList<>(users.values());
    }

    void clear() {
        received.clear();
        sent.clear();
    }
}
