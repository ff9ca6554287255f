/*
 * Base lifecycle for single-path ZooKeeper caches, moving from LATENT to STARTED in start and from
 * STARTED to CLOSED in close, each at most once. start registers a connection listener, records
 * whether the client is connected and releases a latch. If connected, it then creates the path if
 * absent and runs the subclass's initData and refreshAndWatch. refreshAndWatch is the shared entry
 * for re-reading and re-arming the watch; start, the Watcher and the connection listener all call
 * it. It does nothing unless the cache is started and connected.
 */
package com.ai.aif.csf.zookeeper.client.cache.abs;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.PathUtils;
import org.apache.curator.utils.ThreadUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCache implements Closeable {
	protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

	protected static enum State {
		LATENT, STARTED, CLOSED
	}
	
	protected final AtomicReference<State> state = new AtomicReference<State>(State.LATENT);
	protected final CuratorFramework client;
	protected final String path;
	/**
	 * Only a false-to-true change triggers a refresh, so one connection leads to one refresh.
	 */
	protected final AtomicBoolean isConnected  = new AtomicBoolean(false);

	/**
	 * Released in start only after isConnected is set, so a connection event arriving in between
	 * waits instead of acting on the old flag.
	 */
	private final CountDownLatch startedSignal = new CountDownLatch(1);

	protected AbstractCache(CuratorFramework client, String path) {
		this.client = client;
		this.path = PathUtils.validatePath(path);
	}

	/**
	 * 连接状态监听器
	 */
	protected ConnectionStateListener connectionStateListener = new ConnectionStateListener() {
		@Override
		public void stateChanged(CuratorFramework client, ConnectionState newState) {

			try {
				startedSignal.await();
			} catch(InterruptedException e) {
				// On interruption the flag is restored and the event is still handled.
				Thread.currentThread().interrupt();
				LOGGER.error("线程中断异常",e);
			}

			if (newState == ConnectionState.CONNECTED || newState == ConnectionState.RECONNECTED) {
				if(isConnected.compareAndSet(false, true)) {
					try {
						refreshAndWatch();
					} catch (Exception e) {
						ThreadUtils.checkInterrupted(e);
						LOGGER.error("重连后重新注册监听失败", e);
					}
				}
			} else {
				// Any other state clears the flag, so the next CONNECTED or RECONNECTED can win
				// the compareAndSet and refresh.
				isConnected.set(false);
			}
		}
	};

	/**
	 * 我们需要手动注册事件监听器，这样当数据发生更新时，我们可以手动刷新
	 */
	protected Watcher watcher = new Watcher() {
		@Override
		public void process(WatchedEvent event) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("[Halvard]路径" + path + "接收到事件：" + event);
			}
			try {
				// A ZooKeeper watch fires once, so each event re-issues the read with this watcher
				// to keep watching.
				refreshAndWatch();
			} catch(Exception e) {
				ThreadUtils.checkInterrupted(e);
				LOGGER.error("处理事件失败：" + event , e);
			}
		}
	};

	public void start() {
		// A second call, or a call after close, throws IllegalStateException.
		Preconditions.checkState(state.compareAndSet(State.LATENT, State.STARTED), "Cannot be started more than once");

		client.getConnectionStateListenable().addListener(connectionStateListener);
		isConnected.set(client.getZookeeperClient().isConnected());
		startedSignal.countDown();

		try {
			if (isConnected.get()) { //如果已经成功连接zk了，就要主动调用初始化与刷新功能，这样后续变化才会被实时推送
				makesurePathExist();
				
				initData();
				refreshAndWatch();
			} 
		} catch (Throwable t) {
			// A failure here is only logged; a refresh runs again once a non-connected state has
			// cleared the flag and the link comes back.
			LOGGER.error("初始化异常，很可能是连接问题，后续可以恢复", t);
		}
	}
	
	private void makesurePathExist() {
		try {
			// Check-then-create is not atomic; if another client creates the node in between, the
			// create fails and is only logged.
			if (client.checkExists().forPath(path) == null) {
				client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path);
			}
		} catch(Exception e) {
			LOGGER.error("检查或创建路径失败,path:" + path, e);
		}
	}

	public void close() throws IOException {
		// Only a started cache is closed; closing a latent or already closed cache does nothing.
		if (state.compareAndSet(State.STARTED, State.CLOSED)) {
			clear();

			client.clearWatcherReferences(watcher);
			client.getConnectionStateListenable().removeListener(connectionStateListener);

			connectionStateListener = null;
			watcher = null;
		}
	}

	/**
	 * 刷新数据与重新注册监听，如果没有此粒度的操作，连接之后无法再监听数据变化了
	 * @throws Exception
	 */
	public void refreshAndWatch() throws Exception {
		// A call made while disconnected is skipped; the connection listener refreshes when the
		// link returns.
		if (state.get() == State.STARTED && isConnected.get()) {
			refreshWithWatcher();
		}
	}

	/**
	 * Return the cache's path
	 *
	 * @return path
	 */
	public String getPath() {
		return path;
	}

	protected abstract void initData() throws Exception;

	protected abstract void refreshWithWatcher() throws Exception;

	protected abstract void clear();
}
