/*
 * Caches the bytes and Stat of one ZooKeeper node and notifies listeners when the stored value
 * changes. After initData's first synchronous read, refreshWithWatcher sends a watched background
 * exists check. An OK result leads to a watched background getData whose result goes through
 * setNewData, while NONODE stores null. Each watch event re-enters through the base class's
 * refreshAndWatch, so the exists-then-getData chain repeats. NodeData equality ignores the Stat,
 * so a write that leaves the bytes unchanged notifies no one.
 */
package com.ai.aif.csf.zookeeper.client.cache;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.abs.AbstractCache;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.utils.PathUtils;
import org.apache.curator.utils.ThreadUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

public class DataCache extends AbstractCache {
	/**
	 * Null until the first read, while the node is missing, and after close.
	 */
	private final AtomicReference<NodeData> data = new AtomicReference<NodeData>(null);
	private final ListenerContainer<DataChangeListener> listeners = new ListenerContainer<DataChangeListener>();

	public DataCache(CuratorFramework client, String path) {
		super(client, path);
	}

	public NodeData getCurrentData() {
		return data.get();
	}

	@Override
	protected void initData() throws Exception {
		// The result is discarded; a node that is still missing is handled by the NoNodeException
		// catch below.
		client.checkExists().creatingParentContainersIfNeeded().forPath(path);

		try {
			Stat stat = new Stat();
			byte[] bytes = client.getData().storingStatIn(stat).forPath(path);
			// Unlike setNewData, this first value reaches no listeners.
			data.set(new NodeData(path, stat, bytes));
		} catch (KeeperException.NoNodeException e) {
			data.set(null);
		}
	}

	@Override
	protected void clear() {
		data.set(null);
		listeners.clear();
	}

	public ListenerContainer<DataChangeListener> getListenable() {
		Preconditions.checkState(state.get() != State.CLOSED, "Closed");
		return listeners;
	}

	@Override
	protected void refreshWithWatcher() throws Exception {
		// An exists watch, unlike one set through getData, is kept on a missing node, so a deleted
		// node's re-creation still fires it.
		client.checkExists().creatingParentContainersIfNeeded().usingWatcher(watcher).inBackground(backgroundCallback)
				.forPath(path);
	}

	private final BackgroundCallback backgroundCallback = new BackgroundCallback() {
		@Override
		public void processResult(CuratorFramework client, CuratorEvent event) throws Exception {
			processBackgroundResult(event);
		}
	};

	private void processBackgroundResult(CuratorEvent event) throws Exception {
		switch (event.getType()) {

		case GET_DATA: {
			// Other result codes leave the cached value as it was.
			if (event.getResultCode() == KeeperException.Code.OK.intValue()) {
				NodeData nodeData = new NodeData(path, event.getStat(), event.getData());
				setNewData(nodeData);
			}
			break;
		}

		case EXISTS: {
			if (event.getResultCode() == KeeperException.Code.NONODE.intValue()) {
				LOGGER.info("路径:" + event.getPath() + "已经不存在，它的数据监听者数据设置为null");
				setNewData(null); 
			} else if (event.getResultCode() == KeeperException.Code.OK.intValue()) {
				// The node exists, so its bytes are fetched with a further watch; the result comes
				// back as GET_DATA above.
				client.getData().usingWatcher(watcher).inBackground(backgroundCallback).forPath(path);
			}
			break;
		}

		default: {
			break;
		}
		}
	}

	private void setNewData(NodeData newData) throws InterruptedException {
		// getAndSet swaps in one step, so the comparison uses exactly the value that was replaced.
		NodeData previousData = data.getAndSet(newData);
		
		// Objects.equal accepts nulls: null to null is silent, while null to a value or back
		// notifies. Example: two reads of the same bytes at versions 3 and 4 are equal, so no
		// listener runs.
		if (!Objects.equal(previousData, newData)) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("[Halvard]路径" + path + "将设置新数据");
			}

			listeners.forEach(new Function<DataChangeListener, Void>() {
				@Override
				public Void apply(DataChangeListener listener) {
					try {
						// Passes data.get() rather than newData, so a listener gets whatever is
						// stored when it is called, which another callback may have replaced by
						// then.
						listener.nodeChanged(path, data.get());
					} catch (Exception e) {
						ThreadUtils.checkInterrupted(e);
						LOGGER.error("Calling listener", e);
					}
					return null;
				}
			});
		}
	}

	/**
	 * One read's path, Stat and bytes; the getters return the array and Stat as they are held,
	 * without copies.
	 */
	public static class NodeData implements Comparable<NodeData> {
		private final String path;
		private final Stat stat;
		private final byte[] data;

		public NodeData(String path, Stat stat, byte[] data) {
			this.path = PathUtils.validatePath(path);
			this.stat = stat;
			this.data = data;
		}

		@Override
		public int compareTo(NodeData rhs) {
			if (this == rhs) {
				return 0;
			}
			if ((rhs == null) || (getClass() != rhs.getClass())) {
				return -1;
			}

			return path.compareTo(rhs.path);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}

			NodeData childData = (NodeData) o;

			// equal iff path and data are equal; the stat is ignored
			if (path != null ? !path.equals(childData.path) : childData.path != null) {
				return false;
			}
			if (!Arrays.equals(data, childData.data)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so equal values hash alike.
			int result = path != null ? path.hashCode() : 0;
			result = 31 * result + Arrays.hashCode(data);
			return result;
		}

		public String getPath() {
			return path;
		}

		public Stat getStat() {
			return stat;
		}

		public byte[] getData() {
			return data;
		}

		@Override
		public String toString() {
			return "NodeData{" + "path='" + path + '\'' + ", stat=" + stat + ", data=" + Arrays.toString(data) + '}';
		}
	}
}
