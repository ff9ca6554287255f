/*
 * Keeps a permanent data watch on one ZooKeeper node and forwards its bytes to an IDataRefresher.
 * start() reads the node while registering the listener, passes the bytes with firstTime true,
 * then opens a one-shot latch. Change callbacks wait on that latch, so later updates go out only
 * after the first refresh, always with firstTime false. close() removes the same listener
 * instance.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.google.common.base.Preconditions;

import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.common.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以永久监听的方式监听指定节点数据变化。每次变化会自动刷新数据
 */
public class DataChangedEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataChangedEngine.class);

    private final String path;
    private final IDataRefresher refresher;
    private final ZkClient client;

    /**
     * 保证在第一次刷新完成之前不处理数据变化事件
     */
    private final CountDownLatch startedSignal = new CountDownLatch(1);

    /**
     * 节点数据刷新引擎
     */
    public DataChangedEngine(String path, ZkClient client, IDataRefresher refresher) {
        PathUtils.validatePath(path);
        Preconditions.checkArgument(client != null, "ZkClient is null");
        Preconditions.checkArgument(refresher != null, "data refresher is null");
        this.path = path;
        this.client = client;
        this.refresher = refresher;
    }

    private final DataChangeListener dataListener = new DataChangeListener() {
        @Override
        public void nodeChanged(String nodePath, DataCache.NodeData newData) throws Exception {
            // A null NodeData is passed on as a null array, so refreshers must accept null data.
            DataChangedEngine.this.refresh(newData != null ? newData.getData() : null);
        }
    };

    /**
     * 通知数据变化
     */
    private void refresh(byte[] newData) {
        try {
            // Holds callbacks until start() finishes its first refresh; after that await returns
            // immediately. On interruption the flag is restored and the refresh still runs.
            startedSignal.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("线程中断异常", e);
        }
        refresher.refresh(path, newData, false);
    }

    /**
     * 开启数据引擎，为路径注册数据变化的监听器
     */
    public void start() {
        try {
            byte[] bytes = client.getDataAndRegisterForeverListener(path, dataListener);
            refresher.refresh(path, bytes, true);
        } finally {
            // In finally so that an exception from the initial read or refresh still releases
            // waiting callbacks rather than blocking them.
            startedSignal.countDown();
        }
    }

    /**
     * 关闭数据引擎
     */
    public void close() {
        client.removeDataListener(path, dataListener);
    }

    public interface IDataRefresher {
        public void refresh(String zkPath, byte[] data, boolean firstTime);
    }
}
