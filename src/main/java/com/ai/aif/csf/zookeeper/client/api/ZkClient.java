/*
 * Declares the ZooKeeper client contract used across this code. It covers creating persistent or
 * ephemeral nodes, optionally sequential and with data or ACLs, and reading, writing and deleting
 * them. Forever listeners stay registered on a path, and their cached values back
 * getCachedChildren and getCachedData. Connection-state listeners and blocking waits report
 * whether the client is connected. Callers register a listener, read through the cache, and remove
 * the listener with the same path and instance.
 */
package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.data.ACL;

/**
 * zookeeper客户端
 */
public interface ZkClient {

    /**
     * 创建持久节点，返回创建成功的节点名
     */
    public String createPersistent(String path, boolean sequential) throws Exception;

    /**
     * The overloads add initial data, an ACL list, or both. With sequential set, the server
     * appends a counter, so the returned name can differ from path (in the tests, /nodes/a/s-
     * becomes /nodes/a/s- plus ten digits).
     */
    public String createPersistent(String path, boolean sequential, byte[] data) throws Exception;

    public String createPersistent(String path, boolean sequential, List<ACL> acls) throws Exception;

    public String createPersistent(String path, boolean sequential, byte[] data, List<ACL> acls) throws Exception;

    /**
     * 创建临时节点，返回创建成功的节点名
     */
    public String createEphemeral(String path, boolean sequential) throws Exception;

    /**
     * The same overloads as for persistent nodes. The tests show these nodes disappear once the
     * client that created them closes.
     */
    public String createEphemeral(String path, boolean sequential, byte[] data) throws Exception;

    public String createEphemeral(String path, boolean sequential, List<ACL> acls) throws Exception;

    public String createEphemeral(String path, boolean sequential, byte[] data, List<ACL> acls) throws Exception;

    public void setData(String path, byte[] data) throws Exception;

    public void delete(String path) throws Exception;

    /**
     * 删除节点及其所有子节点
     */
    public void deleteEvenHasChildren(String path) throws Exception;

    /**
     * 节点不存在时返回null
     */
    public List<String> getChildren(String path) throws Exception;

    /**
     * 返回当前子节点，并为路径注册永久子节点监听
     */
    public List<String> getChildrenAndRegisterForeverListener(String path, ChildrenChangeListener childrenListener);

    /**
     * 已注册监听的路径从缓存读取，否则从服务端读取
     */
    public List<String> getCachedChildren(String path) throws Exception;

    /**
     * Undoes a registration made by getChildrenAndRegisterForeverListener; pass the same path and
     * the same listener instance.
     */
    public void removeChildrenListener(String path, ChildrenChangeListener childrenListener);

    /**
     * 节点不存在时返回null
     */
    public byte[] getData(String path) throws Exception;

    /**
     * 返回当前数据，并为路径注册永久数据监听
     */
    public byte[] getDataAndRegisterForeverListener(String path, DataChangeListener dataListener);

    /**
     * 已注册监听的路径从缓存读取，否则从服务端读取
     */
    public byte[] getCachedData(String path) throws Exception;

    /**
     * Undoes a registration made by getDataAndRegisterForeverListener; pass the same path and the
     * same listener instance.
     */
    public void removeDataListener(String path, DataChangeListener dataListener);

    public boolean isPathExist(String path) throws Exception;

    public void addStateListener(ConnectionStateListener stateListener);

    /**
     * Counterpart of addStateListener, under the name as declared.
     */
    public void revomveStateListener(ConnectionStateListener stateListener);

    public boolean isConnected();

    /**
     * Waits at most maxWaitTime in the given units; the tests read true as connected. The
     * no-argument form returns nothing and has no time limit in its signature.
     */
    public boolean blockUntilConnected(int maxWaitTime, TimeUnit units) throws InterruptedException;

    public void blockUntilConnected() throws InterruptedException;

    public void close();

    /**
     * 连接的zk服务器地址
     */
    public String connectString();

    /**
     * 认证信息，可为空
     */
    public Passport getPassport();
}
