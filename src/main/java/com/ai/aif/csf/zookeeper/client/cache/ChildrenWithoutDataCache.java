/*
 * Keeps the latest child-name list of one ZooKeeper path and hands it to registered listeners
 * after each successful background read. The base class's start runs initData for a first
 * synchronous read, then refreshAndWatch, which calls refreshWithWatcher to issue a watched
 * background getChildren. The callback stores the result and calls the listeners, and every watch
 * firing comes back through refreshAndWatch to repeat the read. While the node is missing, the
 * list is null and an exists watch waits for the node to reappear.
 */
package com.ai.aif.csf.zookeeper.client.cache;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.abs.AbstractCache;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.api.CuratorEventType;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.utils.ThreadUtils;
import org.apache.zookeeper.KeeperException;

public class ChildrenWithoutDataCache extends AbstractCache {
	/**
	 * Null until initData or a callback stores a list, and null again while the node is missing or
	 * after close.
	 */
	private final AtomicReference<List<String>> data = new AtomicReference<List<String>>(null);
	private final ListenerContainer<ChildrenChangeListener> listeners = new ListenerContainer<ChildrenChangeListener>();

	public ChildrenWithoutDataCache(CuratorFramework client, String path) {
		super(client, path);
	}

	/**
	 * Throws IllegalStateException once the cache is closed; listeners added here are dropped by
	 * clear on close.
	 */
	public ListenerContainer<ChildrenChangeListener> getListenable() {
		Preconditions.checkState(state.get() != State.CLOSED, "Closed");

		return listeners;
	}

	public List<String> getCurrentChildren() {
		return data.get();
	}

	@Override
	protected void initData() throws Exception {
		try {
			// This plain read sets no watch; watching begins only with refreshWithWatcher.
			List<String> children = client.getChildren().forPath(path);
			data.set(children);
		} catch (KeeperException.NoNodeException e) {
			// A missing node is stored as null instead of being thrown, so start still goes on to
			// refreshAndWatch, whose NONODE result arms the exists watch.
			LOGGER.error("节点不存在：" + path);
			data.set(null);
		}
	}

	@Override
	protected void refreshWithWatcher() throws Exception {
		client.getChildren().usingWatcher(watcher).inBackground(backgroundCallback).forPath(path);
	}

	private final BackgroundCallback backgroundCallback = new BackgroundCallback() {
		@Override
		public void processResult(CuratorFramework cf, CuratorEvent event) throws Exception {
			// In this class, EXISTS results come only from the checkExists issued in the NONODE
			// branch below; every other event here is a children read.
			if (event.getType() == CuratorEventType.EXISTS) {
				// The node came back before the exists watch below was set, so its children are
				// read again.
				if (event.getResultCode() == KeeperException.Code.OK.intValue()) {
					refreshAndWatch();
				}
			} else if (event.getResultCode() == KeeperException.Code.OK.intValue()) {
				// Listeners are called on every successful read, even if the list is the same as
				// before.
				data.set(event.getChildren());
				
				callListeners(event.getPath(), data.get());
			} else if (event.getResultCode() == KeeperException.Code.NONODE.intValue()) {
				LOGGER.info("路径:" + event.getPath() + "已经不存在，它的子节点监听者数据设置为null");

				// Listeners hear of the removal only once: if the list was already null, a
				// repeated NONODE stays silent.
				List<String> previous = data.getAndSet(null);
				if (previous != null) {
					// Passes the value just stored, which is null.
					callListeners(event.getPath(), data.get());
				}
				// A children read on a missing node sets no watch; an exists watch sees it created
				// again.
				client.checkExists().usingWatcher(watcher).inBackground(backgroundCallback).forPath(path);
			}
		}
	};

	/**
	 * Each listener's exception is caught and logged, so one failing listener does not stop the
	 * others; checkInterrupted restores the thread's interrupt flag if the failure was an
	 * interruption.
	 */
	private void callListeners(final String eventPath, final List<String> newChildren) {
		listeners.forEach(new Function<ChildrenChangeListener, Void>() {
			@Override
			public Void apply(final ChildrenChangeListener listener) {
				try {
					listener.childrenChanged(eventPath, newChildren);
				} catch (Exception e) {
					ThreadUtils.checkInterrupted(e);
					LOGGER.error("Calling listener", e);
				}
				return null;
			}
		});
	}

	@Override
	protected void clear() {
		data.set(null);
		listeners.clear();
	}
}
