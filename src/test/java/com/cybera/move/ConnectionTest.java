/*
 * Tests the client's connection and registration life cycle against the test server: connect,
 * reconnect, close, register, reregister, unRegister and deleteAccount. They check the client's
 * own state and the server's registration, token and account tables.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class ConnectionTest extends StandInCase {

    @Test
    public void connectSucceedsAtTheServer() throws Exception {
        MoveClient client = connected(new Recorder());
        assertTrue(client.isConnected());
    }

    @Test
    public void connectFailsWithNoServerAtTheUrl() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the handshake never completes and the NEVER_CONNECTED path reports failure.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MoveClient client = new MoveClient();
        Result result = new Result();
        client.connect("ws://127.0.0.1:" + port, result);
        assertTrue(result.failed());
        assertFalse(client.isConnected());
    }

    @Test
    public void reconnectOpensANewSocketAndCloseClosesIt() throws Exception {
        MoveClient client = connected(new Recorder());
        MoveWebsocket first = client.ws;
        Result reconnected = new Result();
        client.reconnect(reconnected);
        assertTrue(reconnected.succeeded());
        assertTrue(client.isConnected());
        assertEquals(first.getURI(), client.ws.getURI());
        until(() -> !first.connected);
        client.close();
        assertFalse(client.isConnected());
    }

    @Test
    public void registerHoldsWhatTheServerGave() throws Exception {
        MoveClient client = registered("alice", new Recorder());
        assertTrue(client.isRegistered());
        assertEquals("alice", server.registrations.get(client.getCid()).username);
        assertEquals(String.valueOf(server.registrations.get(client.getCid()).screenId), client.getTn());
        assertEquals(client.getCid(), client.getCurrentRegistration().registrationId);
        assertEquals("alice", client.getCurrentRegistration().accountId);
        MoveService service = client.getCurrentRegistration().services.get(0);
        assertEquals("alice", service.id);
        assertEquals("subscribed", service.subscriptions.get(0).status);
        assertEquals(2, received("registration", "subscribe").size());
    }

    @Test
    public void registerWithATokenKeepsTheToken() throws Exception {
        MoveClient client = connected(new Recorder());
        Result registered = new Result();
        client.register("bob", "push-token-1", "firebase", registered);
        assertTrue(registered.succeeded());
        assertEquals("bob", client.getCurrentRegistration().username);
        assertTrue(server.tokens.get("bob").contains("push-token-1"));
    }

    @Test
    public void reregisterAfterReconnectKeepsTheCid() throws Exception {
        MoveClient client = registered("alice", new Recorder());
        String cid = client.getCid();
        Result reconnected = new Result();
        client.reconnect(reconnected);
        assertTrue(reconnected.succeeded());
        Result registered = new Result();
        client.reregister(registered);
        assertTrue(registered.succeeded());
        assertEquals(cid, client.getCid());
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void unRegisterIsForgottenAndClearsTheClient() throws Exception {
        MoveClient client = registered("alice", new Recorder());
        String cid = client.getCid();
        client.unRegister();
        assertFalse(client.isRegistered());
        assertNull(client.getCid());
        assertNull(client.getCurrentRegistration());
        until(() -> !server.registrations.containsKey(cid));
    }

    @Test
    public void deleteAccountClearsEveryClientOfTheAccount() throws Exception {
        MoveClient phone = registered("alice", new Recorder());
        MoveClient tablet = registered("alice", new Recorder());
        MoveClient other = registered("bob", new Recorder());
        assertEquals(2, received("account", "create").size());
        phone.deleteAccount();
        until(() -> !phone.isRegistered() && !tablet.isRegistered());
        assertNull(tablet.getCurrentRegistration());
        assertFalse(server.accounts.contains("alice"));
        assertTrue(other.isRegistered());
        assertNotNull(other.getCid());
    }
}
