/*
 * Checks how ZkClientHolder shares clients. Connection strings that list the same servers in any
 * order, with or without spaces, map to one connected client. A client made with a passport is
 * returned only for the same user and password. A refusal names the user but not the password, and
 * an empty connection string is refused with a fixed message.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.zookeeper.client.ZkServerTestBase;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import org.junit.Test;

public class ZkClientHolderTest extends ZkServerTestBase {

    @Test
    public void sameServersInAnyOrderShareOneConnectedClient() {
        int port = server.getPort();
        CuratorZkClient client = ZkClientHolder.getInstance("localhost:" + port + ", 127.0.0.1:" + port);

        assertSame(client, ZkClientHolder.getInstance("127.0.0.1:" + port + ",localhost:" + port));
        assertTrue(client.isConnected());
    }

    @Test
    public void otherPassportIsRefusedWithoutShowingThePassword() {
        String connection = "localhost:" + server.getPort();
        CuratorZkClient client = ZkClientHolder.getInstance(connection, new Passport("owner", "secret-1"));
        // A new Passport object with equal user and password counts as the same, so the same
        // client is returned.
        assertSame(client, ZkClientHolder.getInstance(connection, new Passport("owner", "secret-1")));

        try {
            ZkClientHolder.getInstance(connection, new Passport("owner", "secret-2"));
            fail("another passport got the client");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("owner"));
            assertFalse(e.getMessage().contains("secret"));
        }
        try {
            // Asking without any passport is refused just like asking with a different one.
            ZkClientHolder.getInstance(connection);
            fail("a caller without passport got the client");
        } catch (RuntimeException e) {
            // refused
        }
    }

    @Test
    public void emptyConnectionStringIsRefused() {
        try {
            ZkClientHolder.getInstance("");
            fail("empty connection string accepted");
        } catch (RuntimeException e) {
            assertEquals("zookeeper连接字符串为空", e.getMessage());
        }
    }
}
