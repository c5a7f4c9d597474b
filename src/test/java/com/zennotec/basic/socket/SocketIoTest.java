/*
 * Checks SocketIo's send queue and its filtering of incoming messages against the CourtServer's
 * socket.io side. Before each test, the app's account is set to PHONE, a connection is made and
 * confirmed on both sides, and this class is subscribed on EventBus. @After disconnects, sets
 * acknowledgements back to OK and waits for the server to drop the user. The server's ack status
 * decides whether a sent message leaves socketMessageList or is sent again on a later queue run.
 */
package com.zennotec.basic.socket;

import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;

import io.socket.client.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocketIoTest {
    private static final String PHONE = "13800000001";
    /**
     * A blocking queue, so a test can wait for a delivery with a timeout instead of polling the
     * looper.
     */
    private final LinkedBlockingQueue<ContentSocket> received = new LinkedBlockingQueue<>();
    private CourtServer server;
    private SocketIo socketIo;

    /** First in line: screens left open by earlier tests may stop the delivery of what they handle. */
    @Subscribe(priority = 100)
    public void onContent(ContentSocket content) {
        received.add(content);
    }

    @Before
    public void connect() throws Exception {
        server = StandIn.server();
        YhyApplication.getSingleton().account = AESOperator.getInstance().encrypt(PHONE);
        socketIo = SocketIo_.getInstance_(RuntimeEnvironment.getApplication());
        // The socket URL in the server's settings has the literal word account where the phone
        // number goes.
        socketIo.connectImmediately(server.settings().get("app.android.socket").replace("account", PHONE));
        StandIn.waitFor("connection", () -> server.connectedUsers().contains(PHONE));
        // a socket closed before its own side of the handshake ends would stay open on the server
        StandIn.waitFor("the app's side of the connection", () -> ((Socket) ReflectionHelpers.getField(socketIo, "mSocket")).connected());
        EventBus.getDefault().register(this);
    }

    @After
    public void disconnect() throws Exception {
        EventBus.getDefault().unregister(this);
        socketIo.disConnect();
        server.setAckStatus("OK");
        StandIn.waitFor("the server to see the socket closed", () -> !server.connectedUsers().contains(PHONE));
        Thread.sleep(1200); // a queue run already scheduled (runs are 1 s apart) ends here, not in the next test
    }

    private int count(String msg) {
        // Counts exact copies the server received, so each resend of the same text adds one.
        return Collections.frequency(server.receivedMessages(), msg);
    }

    @Test
    public void aSentMessageIsResentUntilAcknowledged() throws Exception {
        String msg = "{\"toAccounts\":[\"13800000002\"],\"content\":{\"type\":\"FACE_VERIFICATION\"}}";
        String next = "{\"toAccounts\":[\"13800000002\"],\"content\":{\"type\":\"VOICEINFO\"}}";
        // FAIL acknowledgements keep both messages in the queue.
        server.setAckStatus("FAIL");
        socketIo.sendMsg(msg);
        socketIo.sendMsg(next); // queued behind it: the oldest goes first
        StandIn.waitFor("a resend", () -> count(msg) >= 2);
        // After the first message has gone out twice, the second has not been sent at all and both
        // are still queued: 0 sends of next, 2 entries.
        assertEquals(Arrays.asList(0, 2), Arrays.asList(count(next), socketIo.socketMessageList.size()));

        server.setAckStatus("OK");
        StandIn.waitFor("the acknowledged messages to leave the queue", () -> socketIo.socketMessageList.isEmpty());
        assertEquals(1, count(next));
        int sent = count(msg);
        // This is longer than two one-second queue runs, so an unchanged count shows the
        // acknowledged message is not sent again.
        Thread.sleep(2500);
        assertEquals(sent, count(msg));
    }

    @Test
    public void aMessageStillAwaitingItsAckIsSentAgainOnTheNextConnection() throws Exception {
        String msg = "{\"toAccounts\":[\"13800000002\"],\"content\":{\"type\":\"VOICEINFO\"}}";
        // Without an OK acknowledgement the message stays in socketMessageList through disConnect;
        // the new connection sends it again and the queue empties.
        server.setAckStatus(null);
        socketIo.sendMsg(msg);
        StandIn.waitFor("the first send", () -> count(msg) >= 1);
        int sent = count(msg);

        socketIo.disConnect();
        server.setAckStatus("OK");
        socketIo.connectImmediately(server.settings().get("app.android.socket").replace("account", PHONE));
        StandIn.waitFor("the send on the new connection", () -> count(msg) > sent && socketIo.socketMessageList.isEmpty());
    }

    @Test
    public void aConnectThatFailsIsTriedAgainUntilTheServerAnswers() throws Exception {
        socketIo.disConnect();
        int port;
        // Port 0 picks a free port, which is closed again so the first connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        socketIo.connectImmediately("http://127.0.0.1:" + port + "/?account=" + PHONE); // refused: nothing listens
        Thread.sleep(300);
        try (ServerSocket later = new ServerSocket(port)) {
            later.setSoTimeout(5000);
            // accept returning within five seconds shows a retry reached the port once something
            // listened there; a timeout fails the test.
            later.accept().close(); // the next try
        } finally {
            // Stops further retries whether or not the accept succeeded.
            socketIo.disConnect();
        }
    }

    @Test
    public void onlyMessagesForThisAccountReachEventBus() throws Exception {
        // The first message goes to another account and the second is a type that is not passed
        // on, so only the third reaches onContent.
        server.sendToAccounts(Collections.singletonList("13800000002"), "MUTE", Collections.emptyMap());
        server.sendToAccounts(Collections.singletonList(PHONE), "VOICEINFO", Collections.emptyMap());
        server.sendToAccounts(Collections.singletonList(PHONE), "ACCOUNT_REPEATED_LOGIN", Collections.emptyMap());

        // Waits at most ten seconds; a null result would fail at getType.
        ContentSocket content = received.poll(10, TimeUnit.SECONDS);
        assertEquals("ACCOUNT_REPEATED_LOGIN", content.getType());
        assertTrue(received.isEmpty());
    }
}
