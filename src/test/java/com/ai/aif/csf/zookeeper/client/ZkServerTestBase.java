package com.ai.aif.csf.zookeeper.client;

import static org.junit.Assert.fail;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.apache.curator.utils.CloseableUtils;
import org.junit.BeforeClass;

/**
 * Starts a real ZooKeeper server in the test's JVM.
 */
public abstract class ZkServerTestBase {
    protected static final long WAIT_SECONDS = 10;

    protected static TestingServer server;

    /**
     * One server for all test classes, so that the clients that ZkClientHolder keeps for the
     * whole JVM always point at it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new TestingServer();
            // Closed at JVM exit rather than after each class, since later classes keep using it.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    CloseableUtils.closeQuietly(server);
                }
            });
        }
    }

    /**
     * Children as a sorted text, since the server gives them in no fixed order.
     */
    protected static String sorted(List<String> children) {
        // A deleted node gives "null" and an empty parent gives "[]", so the two stay apart.
        return children == null ? "null" : new TreeSet<String>(children).toString();
    }

    /**
     * Waits for the expected item, skipping others: the children cache notifies on every
     * refresh, so unchanged lists may come first.
     */
    protected static void awaitItem(BlockingQueue<String> queue, String expected) throws InterruptedException {
        // One deadline covers all polls, so skipped items never lengthen the total wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        while (true) {
            String item = queue.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            // poll returns null only on timeout. A zero or negative wait returns at once.
            if (item == null) {
                fail("no " + expected + " within " + WAIT_SECONDS + " s");
            }
            if (item.equals(expected)) {
                return;
            }
        }
    }
}
