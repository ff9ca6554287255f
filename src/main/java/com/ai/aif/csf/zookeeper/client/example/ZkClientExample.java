/*
 * A command-line demo. It gets the shared client for the connection string and attaches a data
 * engine and a children engine to one path. For each value it writes the value as the node's data,
 * adds an ephemeral sequential child holding it, and blocks until both refresh callbacks have
 * reported that value and that child. The callbacks run off the main thread and publish lastData
 * and lastChildren under LOCK, waking awaitRefreshes. Exit status 2 means bad usage; status 1
 * means any exception, including a refresh that does not arrive within WAIT_MS.
 */
package com.ai.aif.csf.zookeeper.client.example;

import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;
import com.ai.aif.csf.zookeeper.client.changer.engine.DataChangedEngine;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.List;

/**
 * 示例：监听节点的数据与子节点，逐个写入值并打印每次刷新<br>
 * 参数：连接串 节点路径 值1 [值2 ...]
 */
public class ZkClientExample {
    /**
     * Limit per value for awaitRefreshes, in milliseconds (ten seconds).
     */
    private static final long WAIT_MS = 10000;

    /**
     * Monitor that guards lastData and lastChildren, which the callbacks write and the main thread
     * reads; notifyAll on it wakes awaitRefreshes.
     */
    private static final Object LOCK = new Object();
    private static String lastData;
    private static List<String> lastChildren;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ZkClientExample <connectionString> <path> <value> [<value> ...]");
            System.exit(2);
        }
        String path = args[1];
        CuratorZkClient client = null;
        int status = 0;
        try {
            client = ZkClientHolder.getInstance(args[0]);
            DataChangedEngine dataEngine = new DataChangedEngine(path, client, new DataChangedEngine.IDataRefresher() {
                @Override
                public void refresh(String zkPath, byte[] data, boolean firstTime) {
                    String text = CommonUtils.constructStrFromByte(data);
                    System.out.println("data     " + zkPath + " firstTime=" + firstTime + " data=" + text);
                    synchronized (LOCK) {
                        lastData = text;
                        LOCK.notifyAll();
                    }
                }
            });
            ChildrenChangedEngine childrenEngine = new ChildrenChangedEngine(path, client,
                    new ChildrenChangedEngine.IChildrenRefresher() {
                        @Override
                        public void refresh(String zkRootPath, List<String> newChildrenList, boolean firstTime) {
                            System.out.println("children " + zkRootPath + " firstTime=" + firstTime + " children="
                                    + newChildrenList);
                            synchronized (LOCK) {
                                lastChildren = newChildrenList;
                                LOCK.notifyAll();
                            }
                        }
                    });
            // setData in the loop below needs an existing node, so the path is made before the
            // engines start.
            if (!client.isPathExist(path)) {
                client.createPersistent(path, false);
            }
            dataEngine.start();
            childrenEngine.start();

            for (int i = 2; i < args.length; i++) {
                client.setData(path, CommonUtils.getBytesFromStr(args[i]));
                // The server appends a counter to value-, so the returned path ends in something
                // like value-0000000003; only that last segment is passed on, because child lists
                // hold bare names.
                String child = client.createEphemeral(path + "/value-", true, CommonUtils.getBytesFromStr(args[i]));
                awaitRefreshes(args[i], child.substring(child.lastIndexOf('/') + 1));
            }

            dataEngine.close();
            childrenEngine.close();
        } catch (Exception e) {
            System.err.println("failed: " + e.getMessage());
            status = 1;
        } finally {
            if (client != null) {
                client.close();
            }
        }
        // exit is called only on failure; on success main simply returns.
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * 等待值与新子节点都已刷新
     */
    private static void awaitRefreshes(String value, String child) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        synchronized (LOCK) {
            // Loops because notifyAll fires on every refresh, including ones for other values;
            // lastChildren stays null until the first children refresh.
            while (!value.equals(lastData) || lastChildren == null || !lastChildren.contains(child)) {
                // Remaining time is recomputed on each pass, so repeated wake-ups cannot stretch
                // the total wait beyond WAIT_MS.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("no refresh for value " + value + " within " + WAIT_MS + " ms");
                }
                LOCK.wait(left);
            }
        }
    }
}
