/*
 * Exercises CuratorZkClient against the in-JVM server. It covers the node lifecycle, removal of
 * ephemeral nodes on close, passport ACLs, and forever data and children listeners across delete
 * and recreate. It also covers the 25-listener limit per path, connection loss and reconnect, and
 * the periodic refresh thread. dataInto and childrenInto turn listener calls into text in a queue,
 * and assertions poll that queue for up to WAIT_SECONDS. Most tests use the shared holder client;
 * tests that need their own session or settings build a CuratorZkClient directly and close it.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.zookeeper.client.ZkServerTestBase;
import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.KeeperException;
import org.junit.Before;
import org.junit.Test;

public class CuratorZkClientTest extends ZkServerTestBase {
    private CuratorZkClient client;

    @Before
    public void getClient() {
        client = ZkClientHolder.getInstance(server.getConnectString());
    }

    private static byte[] bytes(String text) {
        return CommonUtils.getBytesFromStr(text);
    }

    private static String text(byte[] data) {
        return CommonUtils.constructStrFromByte(data);
    }

    /**
     * A deleted node arrives as null data and is queued as the text "null", so a delete can be
     * asserted like any other value.
     */
    private static DataChangeListener dataInto(final BlockingQueue<String> queue) {
        return new DataChangeListener() {
            @Override
            public void nodeChanged(String nodePath, DataCache.NodeData newData) throws Exception {
                queue.add(newData == null ? "null" : text(newData.getData()));
            }
        };
    }

    /**
     * sorted turns a null list into "null" and any list into sorted set text; for example, [b, a]
     * becomes "[a, b]".
     */
    private static ChildrenChangeListener childrenInto(final BlockingQueue<String> queue) {
        return new ChildrenChangeListener() {
            @Override
            public void childrenChanged(String parentPath, List<String> newChildrenList) throws Exception {
                queue.add(sorted(newChildrenList));
            }
        };
    }

    @Test
    public void createsReadsWritesAndDeletesNodes() throws Exception {
        // Returns the full path; parents /nodes and /nodes/a do not exist beforehand and are
        // created along the way.
        assertEquals("/nodes/a/b", client.createPersistent("/nodes/a/b", false, bytes("v1")));
        String sequential = client.createPersistent("/nodes/a/s-", true);
        // The sequential name ends in a ten-digit counter; the actual name is the failure message.
        assertTrue(sequential, sequential.matches("/nodes/a/s-\\d{10}"));

        assertEquals("v1", text(client.getData("/nodes/a/b")));
        client.setData("/nodes/a/b", bytes("v2"));
        assertEquals("v2", text(client.getData("/nodes/a/b")));
        // Children come back as bare names in no fixed order, so they are compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList("b", sequential.substring("/nodes/a/".length()))),
                new HashSet<String>(client.getChildren("/nodes/a")));

        client.delete("/nodes/a/b");
        assertFalse(client.isPathExist("/nodes/a/b"));
        // A missing node gives null data and null children rather than an exception.
        assertNull(client.getData("/nodes/a/b"));
        assertNull(client.getChildren("/nodes/a/b"));

        client.deleteEvenHasChildren("/nodes");
        assertFalse(client.isPathExist("/nodes/a"));
    }

    @Test
    public void ephemeralNodesGoWhenTheirClientCloses() throws Exception {
        // A separate client has its own session, so its ephemeral nodes can be watched
        // disappearing from the shared client.
        CuratorZkClient other = new CuratorZkClient(server.getConnectString());
        String plain = other.createEphemeral("/ephemeral/plain", false, bytes("x"));
        String sequential = other.createEphemeral("/ephemeral/seq-", true);
        assertTrue(client.isPathExist(plain));
        assertTrue(client.isPathExist(sequential));

        other.close();
        // Checked with no wait, so the nodes must be gone by the time close returns.
        assertFalse(client.isPathExist(plain));
        assertFalse(client.isPathExist(sequential));
    }

    @Test
    public void passportNodeIsReadByAllAndWrittenOnlyByItsOwner() throws Exception {
        // Same settings as the refresh test below, except -1 in place of 100, plus a passport. The
        // node it creates is readable by the holder client but writable only with these
        // credentials.
        CuratorZkClient owner = new CuratorZkClient(server.getConnectString(), 4000, 40000, 5, 1000, -1,
                new Passport("owner", "pw"));
        owner.createPersistent("/acl/node", false, bytes("v1"));

        assertEquals("v1", text(client.getData("/acl/node")));
        try {
            // NoAuthException is ZooKeeper's refusal for a missing permission; any other exception
            // fails the test.
            client.setData("/acl/node", bytes("v2"));
            fail("written without the passport");
        } catch (KeeperException.NoAuthException e) {
            // refused
        }
        owner.setData("/acl/node", bytes("v3"));
        assertEquals("v3", text(client.getData("/acl/node")));
        owner.close();
    }

    @Test
    public void foreverDataListenerSeesChangesDeleteAndRecreateUntilRemoved() throws Exception {
        String path = "/watch/data";
        client.createPersistent(path, false, bytes("v1"));
        BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        DataChangeListener listener = dataInto(seen);

        // Registration returns the current data at once; later changes come only through the
        // listener.
        assertEquals("v1", text(client.getDataAndRegisterForeverListener(path, listener)));
        client.setData(path, bytes("v2"));
        assertEquals("v2", seen.poll(WAIT_SECONDS, TimeUnit.SECONDS));
        // the same bytes again are no change, so the next call is the delete
        client.setData(path, bytes("v2"));
        client.delete(path);
        // A delete reaches the listener as null data.
        assertEquals("null", seen.poll(WAIT_SECONDS, TimeUnit.SECONDS));
        client.createPersistent(path, false, bytes("v3"));
        // The listener stays registered across a delete and a recreate of the node.
        assertEquals("v3", seen.poll(WAIT_SECONDS, TimeUnit.SECONDS));

        client.removeDataListener(path, listener);
        client.setData(path, bytes("v4"));
        // After removal, one second of silence is expected despite a real change.
        assertNull(seen.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void foreverChildrenListenerSeesChangesDeleteAndRecreateUntilRemoved() throws Exception {
        String path = "/watch/children";
        client.createPersistent(path + "/a", false);
        BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        ChildrenChangeListener listener = childrenInto(seen);

        // Returns the current children at once; later changes come only through the listener.
        assertEquals("[a]", sorted(client.getChildrenAndRegisterForeverListener(path, listener)));
        client.createPersistent(path + "/b", false);
        awaitItem(seen, "[a, b]");
        // For a watched path, the cached read already shows the change the listener reported.
        assertEquals("[a, b]", sorted(client.getCachedChildren(path)));
        // Removes /watch/children together with a and b; the listener then gets null.
        client.deleteEvenHasChildren(path);
        awaitItem(seen, "null");
        client.createPersistent(path + "/c", false);
        awaitItem(seen, "[c]");

        client.removeChildrenListener(path, listener);
        // Clears repeated notifications left from before removal, so only one caused by creating d
        // could fail the check.
        seen.clear();
        client.createPersistent(path + "/d", false);
        assertNull(seen.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void twentySixthListenerOnOnePathIsRefused() {
        BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        // 25 listeners per path are accepted for each kind, although neither path exists; the 26th
        // of each kind throws.
        for (int i = 0; i < 25; i++) {
            client.getDataAndRegisterForeverListener("/limit/data", dataInto(seen));
            client.getChildrenAndRegisterForeverListener("/limit/children", childrenInto(seen));
        }
        try {
            client.getDataAndRegisterForeverListener("/limit/data", dataInto(seen));
            fail("26th data listener accepted");
        } catch (RuntimeException e) {
            // refused
        }
        try {
            client.getChildrenAndRegisterForeverListener("/limit/children", childrenInto(seen));
            fail("26th children listener accepted");
        } catch (RuntimeException e) {
            // refused
        }
    }

    @Test
    public void stateListenerSeesLossAndReconnectAndWatchesGoOn() throws Exception {
        String path = "/watch/reconnect";
        client.createPersistent(path, false, bytes("v1"));
        BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        // Registered first, so the reconnect checks below also prove the data watch survives the
        // outage.
        client.getDataAndRegisterForeverListener(path, dataInto(seen));
        final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
        ConnectionStateListener stateListener = new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework curator, ConnectionState newState) {
                states.add(newState.name());
            }
        };
        client.addStateListener(stateListener);
        assertTrue(client.isConnected());
        // a change seen first, so the watch is set before the server goes
        client.setData(path, bytes("v2"));
        assertEquals("v2", seen.poll(WAIT_SECONDS, TimeUnit.SECONDS));

        // Stopping the server suspends the connection; isConnected reports false until it returns.
        server.stop();
        awaitItem(states, "SUSPENDED");
        assertFalse(client.isConnected());
        // the cache still answers while the server is away
        assertEquals("v2", text(client.getCachedData(path)));

        // restart brings the same server back, and the client reports RECONNECTED on its own.
        server.restart();
        awaitItem(states, "RECONNECTED");
        assertTrue(client.blockUntilConnected(10, TimeUnit.SECONDS));
        // two changes: the first may still come through a read retried across the loss
        client.setData(path, bytes("v3"));
        assertEquals("v3", seen.poll(WAIT_SECONDS, TimeUnit.SECONDS));
        client.setData(path, bytes("v4"));
        assertEquals("v4", seen.poll(WAIT_SECONDS, TimeUnit.SECONDS));
        client.revomveStateListener(stateListener);
    }

    @Test
    public void refreshThreadCallsChildrenListenersAgainUntilClosed() throws Exception {
        // Its own client with 100 in place of -1 and no passport; with this setting the listener
        // is called again and again although the children do not change.
        CuratorZkClient refreshing = new CuratorZkClient(server.getConnectString(), 4000, 40000, 5, 1000, 100, null);
        refreshing.createPersistent("/refresh/a", false);
        BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        refreshing.getChildrenAndRegisterForeverListener("/refresh", childrenInto(seen));
        // Three identical [a] reports show the listener is called repeatedly for an unchanged
        // list.
        for (int i = 0; i < 3; i++) {
            assertEquals("[a]", seen.poll(WAIT_SECONDS, TimeUnit.SECONDS));
        }

        Thread refreshThread = null;
        // The thread is found by its exact name, as it runs in this JVM.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Zookeeper Watcher Refresh Trhead")) {
                refreshThread = thread;
            }
        }
        // Closing the client must end the refresh thread within WAIT_SECONDS.
        refreshing.close();
        refreshThread.join(TimeUnit.SECONDS.toMillis(WAIT_SECONDS));
        assertFalse(refreshThread.isAlive());
    }
}
