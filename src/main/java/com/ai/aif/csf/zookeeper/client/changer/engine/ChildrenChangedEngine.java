/*
 * Keeps a permanent children watch on one ZooKeeper path and forwards each child list to an
 * IChildrenRefresher. start() reads the current children while registering the listener and passes
 * them with firstTime true, then opens a one-shot latch. Listener callbacks wait on that latch, so
 * change events reach the refresher only after the initial refresh, always with firstTime false.
 * close() unregisters the same listener instance that start() registered.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.common.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 子节点刷新引擎<br>
 * 以永久监听的方式监听指定节点的子节点变化。每次变化会自动刷新子节点列表
 */
public class ChildrenChangedEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChildrenChangedEngine.class);

    private final String path;
    private final IChildrenRefresher refresher;
    private final ZkClient client;
    /**
     * 保证在第一次刷新完成之前不处理子节点变化事件
     */
    private final CountDownLatch startedSignal = new CountDownLatch(1);

    /**
     * 子节点刷新引擎
     */
    public ChildrenChangedEngine(String path, ZkClient client, IChildrenRefresher refresher) {
        PathUtils.validatePath(path);
        Preconditions.checkArgument(client != null, "ZkClient is null");
        Preconditions.checkArgument(refresher != null, "children refresher is null");
        this.path = path;
        this.client = client;
        this.refresher = refresher;
    }

    /**
     * Held in a field so the very same instance is passed to the register call in start() and to
     * the remove call in close().
     */
    private ChildrenChangeListener childrenListener = new ChildrenChangeListener() {
        @Override
        public void childrenChanged(String parentPath, List<String> newChildrenList) throws Exception {
            ChildrenChangedEngine.this.refresh(newChildrenList);
        }
    };

    /**
     * 通知子节点变化
     */
    private void refresh(List<String> newChildrenList) {
        try {
            // Blocks callback threads that arrive while start() is still running the first
            // refresh; once the latch is at zero, await returns at once. If interrupted, the
            // interrupt flag is restored and the refresh still goes ahead.
            startedSignal.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("线程中断异常", e);
        }
        refresher.refresh(path, newChildrenList, false);
    }

    /**
     * 开启子节点引擎，为路径注册子节点监听，转发给{@link IChildrenRefresher} 刷新子节点
     */
    public void start() {
        try {
            List<String> children = client.getChildrenAndRegisterForeverListener(path, childrenListener);
            refresher.refresh(path, children, true);
        } finally {
            // Done in finally so that a failed initial read or refresh still releases any waiting
            // callbacks instead of leaving them blocked.
            startedSignal.countDown();
        }
    }

    /**
     * 关闭子节点引擎
     */
    public void close() {
        client.removeChildrenListener(path, childrenListener);
    }

    public interface IChildrenRefresher {
        public void refresh(String zkRootPath, List<String> newChildrenList, boolean firstTime);
    }
}
