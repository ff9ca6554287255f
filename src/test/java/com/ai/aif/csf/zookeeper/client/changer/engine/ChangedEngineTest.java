/*
 * Checks, against the shared in-JVM server, that DataChangedEngine and ChildrenChangedEngine call
 * their refresher once with firstTime true on start, then with false on each change, and not at
 * all after close. Each refresher pushes "firstTime:value" text into one queue, which the test
 * drains.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.csf.zookeeper.client.ZkServerTestBase;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ChangedEngineTest extends ZkServerTestBase {
    private CuratorZkClient client;
    /**
     * JUnit makes a new instance for each test, so this queue starts empty every time.
     */
    private final BlockingQueue<String> refreshes = new LinkedBlockingQueue<String>();

    @Before
    public void getClient() {
        client = ZkClientHolder.getInstance(server.getConnectString());
    }

    @Test
    public void dataEngineRefreshesFirstTimeThenOnEachChangeUntilClosed() throws Exception {
        String path = "/engine/data";
        client.createPersistent(path, false, CommonUtils.getBytesFromStr("v1"));
        DataChangedEngine engine = new DataChangedEngine(path, client, new DataChangedEngine.IDataRefresher() {
            @Override
            public void refresh(String zkPath, byte[] data, boolean firstTime) {
                refreshes.add(firstTime + ":" + CommonUtils.constructStrFromByte(data));
            }
        });

        engine.start();
        // poll without a wait: the first refresh must already have happened by the time start
        // returns.
        assertEquals("true:v1", refreshes.poll());
        client.setData(path, CommonUtils.getBytesFromStr("v2"));
        assertEquals("false:v2", refreshes.poll(WAIT_SECONDS, TimeUnit.SECONDS));

        engine.close();
        client.setData(path, CommonUtils.getBytesFromStr("v3"));
        // One second with no item counts as no refresh after close.
        assertNull(refreshes.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void childrenEngineRefreshesFirstTimeThenOnEachChangeUntilClosed() throws Exception {
        String path = "/engine/children";
        client.createPersistent(path + "/a", false);
        ChildrenChangedEngine engine = new ChildrenChangedEngine(path, client,
                new ChildrenChangedEngine.IChildrenRefresher() {
                    @Override
                    public void refresh(String zkRootPath, List<String> newChildrenList, boolean firstTime) {
                        refreshes.add(firstTime + ":" + sorted(newChildrenList));
                    }
                });

        engine.start();
        assertEquals("true:[a]", refreshes.poll());
        client.createPersistent(path + "/b", false);
        // awaitItem is used instead of a single poll, because repeated "false:[a]" items may
        // arrive before [a, b].
        awaitItem(refreshes, "false:[a, b]");

        engine.close();
        // Drops anything queued before close, so only a refresh caused by creating c could fail
        // the check.
        refreshes.clear();
        client.createPersistent(path + "/c", false);
        assertNull(refreshes.poll(1, TimeUnit.SECONDS));
    }
}
