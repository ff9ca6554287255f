package com.ai.aif.csf.zookeeper.client.api;

import java.util.List;

/**
 * 永久子节点监听器
 */
public interface ChildrenChangeListener {
    /**
     * 子节点变化时回调，节点被删除时newChildrenList为null
     */
    public void childrenChanged(String parentPath, List<String> newChildrenList) throws Exception;
}
