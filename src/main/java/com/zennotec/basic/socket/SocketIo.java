/*
 * Keeps one socket.io connection to a server and a queue of outgoing text messages that are sent
 * one at a time and confirmed by acknowledgement. connectImmediately stores the uri and opens the
 * socket. The client's own reconnection is off, so the connect-error and disconnect listeners call
 * connectDelay to retry one second later while connectState is set. Once connected,
 * handleSocketSequence runs as a chain: each run emits the head of socketMessageList, and that
 * message's ack starts the next run. Incoming "message" events addressed to the current account
 * are parsed into ContentSocket objects and posted on EventBus. disConnect clears uri and
 * connectState, which stops further retries.
 */
package com.zennotec.basic.socket;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.Constants;
import com.zennotec.basic.log.LogUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.UiThreadExecutor;
import org.greenrobot.eventbus.EventBus;

/**
 * 连接服务器上的消息处理
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class SocketIo {
    /**
     * Id given to every delayed handleSocketSequence run and passed to cancelAll in disConnect and
     * in the disconnect listener.
     */
    private static final String SOCKET_SEQUENCE_ID = "SocketSequence";
    private static final String TAG = SocketIo.class.getSimpleName();

    private static final String MESSAGE_TYPE = "message";

    /**
     * Static, so one socket is shared by every instance; each connect attempt replaces it, and it
     * is null after disConnect or after a failed creation.
     */
    private static Socket mSocket = null;

    /**
     * Guards socketMessageList between sendMsg on the caller's thread, the background queue run
     * and the ack callback.
     */
    private static Object sequenceLock = new Object();

    /**
     * New messages go in at the end, and index 0 is always the entry sent next.
     */
    public List<String> socketMessageList = new ArrayList<>();

    /**
     * Set by connectImmediately and cleared by disConnect; the connect-error and disconnect
     * listeners retry only while it is true.
     */
    public boolean connectState = false;

    /**
     * True while a queue run is scheduled or waiting on an ack; it stops sendMsg and
     * connectListener from starting a second, parallel chain.
     */
    private boolean isHandlingQueue = false;
    /**
     * True from socket creation until the connect or connect-error event; connectDelay does
     * nothing while it is set.
     */
    private boolean isConnecting = false;

    /**
     * Last uri passed to connectImmediately and reused by every retry; it is null after
     * disConnect.
     */
    private String uri = null;

    /**
     * Runs on a background thread one second after it is called; the argument is only logged, and
     * the connection always uses this.uri. A connected socket is left as is, and a creation
     * failure schedules another try one second later.
     */
    @Background(delay = 1000)
    protected void connectDelay(String uri) {
        if (!isConnecting) {
            LogUtils.getInstance().write("开始连接socket", uri);
            try {
                if (mSocket == null || !mSocket.connected()) {

                    isConnecting = true;

                    mSocket = IO.socket(this.uri, new IO.Options() {
                        {
                            // The client never retries by itself. Retries come only from
                            // connectDelay, called by the catch blocks, by connectErrorListener
                            // and by disConnectListener.
                            reconnection = false;
                        }
                    });

                    // Listeners are attached before connect() so that no event of this attempt is
                    // missed.
                    mSocket.on(Socket.EVENT_CONNECT, connectListener);
                    mSocket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
                    mSocket.on(Socket.EVENT_DISCONNECT, disConnectListener);
                    mSocket.on(MESSAGE_TYPE, messageListener);
                    mSocket.connect();
                }
            } catch (Exception e) {
                LogUtils.getInstance().write("连接socket异常");
                LogUtils.getInstance().recordErr(e);

                mSocket = null;
                isConnecting = false;

                if (this.uri != null)
                    connectDelay(this.uri);
            }

        }
    }

    /**
     * Same steps as connectDelay, but run at once on the caller's thread without checking
     * isConnecting. It also records uri and sets connectState, which is what enables the listener
     * retries. Example: if the server is down, connect error leads to connectDelay after 1 s, and
     * this repeats until a connect succeeds.
     */
    public void connectImmediately(String uri) {

        LogUtils.getInstance().write("开始连接socket", uri);

        this.uri = uri;
        this.connectState = true;

        try {
            if (mSocket == null || !mSocket.connected()) {

                isConnecting = true;

                mSocket = IO.socket(this.uri, new IO.Options() {
                    {
                        reconnection = false;
                    }
                });
                mSocket.on(Socket.EVENT_CONNECT, connectListener);
                mSocket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
                mSocket.on(Socket.EVENT_DISCONNECT, disConnectListener);
                mSocket.on(MESSAGE_TYPE, messageListener);
                mSocket.connect();
            }
        } catch (Exception e) {
            LogUtils.getInstance().write("连接socket异常");
            LogUtils.getInstance().recordErr(e);

            mSocket = null;
            isConnecting = false;

            if (this.uri != null)
                connectDelay(this.uri);
        }
    }

    /**
     * uri and connectState are cleared before teardown. off() removes all listeners before
     * disconnect(), so disConnectListener is not called for this manual disconnect. Queued
     * messages are kept.
     */
    public void disConnect() {
        UiThreadExecutor.cancelAll(SOCKET_SEQUENCE_ID);
        // An ack awaited on this connection never comes; the next connection sends the queue again.
        isHandlingQueue = false;

        connectState = false;
        uri = null;

        if (mSocket != null) {
            LogUtils.getInstance().write("socket手动断开");

            mSocket.off();
            mSocket.disconnect();
            mSocket = null;
        }
    }

    /**
     * Disconnects a live socket and drops the reference; its listeners are still attached, so
     * disConnectListener schedules connectDelay, which builds a new socket while connectState is
     * set.
     */
    private void reConnect() {
        if (mSocket != null && mSocket.connected()) {
            mSocket.disconnect();
            mSocket = null;
        }
    }

    /**
     * 发形外部消息
     *
     * @param msg
     */
    public void sendMsg(String msg) {
        // Locked because the ack callback removes entries from another thread.
        synchronized (sequenceLock) {
            socketMessageList.add(msg);
        }

        // A run starts only when the socket is connected and no chain is active; otherwise the
        // message waits for connectListener or the running chain to pick it up.
        if (!isHandlingQueue && mSocket != null && mSocket.connected()) {
            // Set now, not when the delayed run starts, so a second send before it starts no second run.
            isHandlingQueue = true;
            handleSocketSequence();
        }
    }

    /**
     * Each run sends at most one message, and the next run starts only from that message's ack, so
     * at most one message is awaiting confirmation. An empty queue or a null uri ends the chain. A
     * dropped socket schedules a reconnect and ends the chain; connectListener restarts it.
     */
    @Background(delay = 1000, id = SOCKET_SEQUENCE_ID)
    protected void handleSocketSequence() {
        synchronized (sequenceLock) {
            isHandlingQueue = true;
            if (socketMessageList.isEmpty() || socketMessageList.size() == 0) {
                isHandlingQueue = false;
                return;
            }

            if (uri == null) {
                isHandlingQueue = false;
                return;
            }
            if (mSocket == null || !mSocket.connected()) {
                connectDelay(uri);
                isHandlingQueue = false;
                return;
            }

            // The head entry stays queued unless the ack status ends with "OK"; otherwise it is
            // sent again on the next run. The ack removes the entry it was sent for, not whatever is
            // head by then.
            final String sent = socketMessageList.get(0);
            mSocket.emit(MESSAGE_TYPE, sent, new Ack() {
                @Override
                public void call(Object... args) {
                    synchronized (sequenceLock) {
                        // The ack's first argument is parsed as JSON. Example: a status of
                        // "SEND_OK" removes the message, while "FAIL" keeps it to be sent again on
                        // the next run. remove drops only the first equal string, so when the same
                        // text is queued twice, one ack removes one copy.
                        JSONObject currentMessageJson = JSONObject.parseObject(args[0].toString());
                        String status = currentMessageJson.getString("status");
                        if (status.endsWith("OK")) {
                            if (!socketMessageList.isEmpty())
                                socketMessageList.remove(sent);
                        }
                    }

                    // Called whatever the status, after the lock is released; the one-second delay
                    // paces both sends and resends.
                    handleSocketSequence();
                }
            });
        }
    }

    /**
     * A successful connect clears isConnecting and starts the queue chain, so messages queued
     * while offline are sent.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            isConnecting = false;
            LogUtils.getInstance().write("socket连接成功");

            if (!isHandlingQueue) {
                isHandlingQueue = true;
                handleSocketSequence();
            }
        }
    };

    /**
     * A connect that fails without an exception, such as to an unreachable server, ends here. It
     * is tried again as after a drop.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtils.getInstance().write("socket连接失败");
            isConnecting = false;

            if (connectState && uri != null)
                connectDelay(uri);
        }
    };

    /**
     * A drop caused by disConnect never reaches here, because off() has removed this listener
     * first.
     */
    private Emitter.Listener disConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtils.getInstance().write("socket失去连接");

            // Pending queue runs are cancelled, but queued messages are kept for the next
            // connection, which sends them again: the ack awaited on this one never comes.
            UiThreadExecutor.cancelAll(SOCKET_SEQUENCE_ID);
            isHandlingQueue = false;

            if (connectState && uri != null)
                connectDelay(uri);
        }
    };

    /**
     * Drops events with no arguments, events when no account is logged in, events whose toAccounts
     * does not contain the current account (for example, toAccounts ["a","b"] with account "c"),
     * and voice messages. The remaining "content" object is posted to EventBus as a ContentSocket.
     */
    private Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args.length == 0) {
                return;
            }

            if(TextUtils.isEmpty(YhyApplication.getSingleton().account)) {
                return;
            }

            JSONObject jsonObject = JSONObject.parseObject(args[0].toString());
            List<String> accountsList = JSON.parseArray(jsonObject.getJSONArray("toAccounts").toString(), String.class);

            if(!accountsList.contains(YhyApplication.getSingleton().getAccount())) {
                return;
            }

            // 语音识别消息不分发
            if(jsonObject.getJSONObject("content").getString("type").equals(Constants.SOCKET_VOICE_MESSAGE)) {
                return;
            }

            ContentSocket socketBean = JSONObject.parseObject(jsonObject.getJSONObject("content").toString(), ContentSocket.class);

            EventBus.getDefault().post(socketBean);
        }
    };

}
