package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.cache.DataCache;

/**
 * 永久数据监听器
 */
public interface DataChangeListener {
    /**
     * 节点数据变化时回调，节点被删除时newData为null
     */
    public void nodeChanged(String nodePath, DataCache.NodeData newData) throws Exception;
}
